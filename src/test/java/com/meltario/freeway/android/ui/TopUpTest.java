/*
 * Checks that the top-up screen lists only amounts inside its range and at or below the balance
 * limit, reading the rows from the list adapter. The test authenticates and settles pending work
 * first, then lowers the server's limit between reads, and shownAmounts opens a fresh screen for
 * each read.
 */
package com.meltario.freeway.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.meltario.freeway.android.AppTestSupport;
import com.meltario.freeway.android.Authenticator;
import com.meltario.freeway.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The top-up screen lists the server's amounts that fall in its ranges, up to the user's balance limit. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest extends AppTestSupport {

    /**
     * Launches a new TopUpActivity on each call, so a limit changed on the server between calls is
     * seen; a null adapter yields an empty list instead of failing.
     */
    private List<String> shownAmounts() {
        TopUpActivity topUp = launch(new Intent(RuntimeEnvironment.getApplication(), TopUpActivity.class));
        ListAdapter adapter = ((ListView) topUp.findViewById(R.id.amount_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.valueOf(adapter.getItem(i)));
        }
        return rows;
    }

    @Test
    public void theAmountsInRangeAreListedUpToTheBalanceLimit() {
        // The amounts come from the signed-in catalogue, so authentication and settle must run
        // before the first read.
        Authenticator.getInstance().sendAuthRequest();
        settle();
        // Server amounts 50..2000, range 100..1000: no limit, then a limit of 500.
        assertEquals(Arrays.asList("AirTime 100.00", "AirTime 200.00", "AirTime 500.00", "AirTime 1000.00"), shownAmounts());
        // With a limit of 500, 1000 drops out; 500 itself stays, so the limit is inclusive.
        server.setMagnifyBalance(500);
        assertEquals(Arrays.asList("AirTime 100.00", "AirTime 200.00", "AirTime 500.00"), shownAmounts());
        // A limit of 40 is below the smallest in-range amount of 100, so no row is listed.
        server.setMagnifyBalance(40);
        assertTrue(shownAmounts().isEmpty());
    }
}
