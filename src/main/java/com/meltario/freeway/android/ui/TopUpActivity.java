/*
 * Sends one request for the amounts on creation. Its callback hands the reply to showAmounts,
 * which formats each selected amount and fills the list.
 */
package com.meltario.freeway.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.core.lib.net.model.Response;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.ApiCallback;
import com.meltario.freeway.android.amount.AmountSelector;
import com.meltario.freeway.android.api.RequestExecutor;
import com.meltario.freeway.ui.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the top-up amounts on offer: AmountSelector picks them from the server's amounts, within
 * its ranges and up to the user's balance limit (magnifyBalance, -1 for none).
 */
public class TopUpActivity extends UiState {

    private ListView amountList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);
        amountList = findViewById(R.id.amount_list);
        try {
            RequestExecutor.topUpAmounts(new ApiCallback<JSONObject>(null, dialogBuilder, this, false) {
                @Override
                protected void onSuccess(int statusCode, Response<JSONObject> response) {
                    // A failed or empty reply leaves the list with no adapter, so the screen stays
                    // empty.
                    if (response != null && response.data != null) {
                        showAmounts(response.data);
                    }
                }
            }, new JSONObject(), new RequestExecutor.ApiResponseHandler(preferences, true, false));
        } catch (InterruptedException e) {
            Logger.error(e);
        }
    }

    private void showAmounts(JSONObject reply) {
        // optJSONArray gives null for a missing key, and optInt gives -1 when magnifyBalance is
        // absent; AmountSelector receives these defaults as they are.
        List<AmountSelector.AmountItem> items = new AmountSelector().selectAmounts(reply.optJSONArray("amounts"),
                reply.optJSONArray("amountRanges"), 0, reply.optInt("magnifyBalance", -1), 1);
        List<String> rows = new ArrayList<>();
        for (AmountSelector.AmountItem item : items) {
            // Locale.US keeps a dot as the decimal separator whatever the device language: 5 shows
            // as 5.00 and 12.5 as 12.50.
            String amount = String.format(Locale.US, "%.2f", item.getValue());
            // A null or empty name shows the amount alone; otherwise the row reads like "Gold
            // 12.50".
            rows.add(TextUtils.isEmpty(item.getName()) ? amount : item.getName() + " " + amount);
        }
        amountList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
