/*
 * Checks AmountSelector.selectAmounts on two kinds of input: plain lists of numbers and objects
 * carrying code, name, amount and data. The ranges helper builds range JSON from min, max and step
 * triples, and values reduces each result to its amounts so whole lists can be compared. Each case
 * passes an amount list, optional ranges and a cap, then compares the resulting values in order.
 */
package com.meltario.freeway.android.amount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AmountSelector's rules for plain and detailed amounts: inclusive ranges, steps over the list, the balance cap. */
@RunWith(RobolectricTestRunner.class)
public class AmountSelectorTest {

    /**
     * Reads the arguments three at a time. ranges(20, 40, 1) gives [{"min":20,"max":40,"step":1}].
     * A count that is not a multiple of three runs past the end of the array and throws.
     */
    private static JSONArray ranges(int... minMaxStep) throws Exception {
        JSONArray ranges = new JSONArray();
        for (int i = 0; i < minMaxStep.length; i += 3) {
            ranges.put(new JSONObject().put("min", minMaxStep[i]).put("max", minMaxStep[i + 1]).put("step", minMaxStep[i + 2]));
        }
        return ranges;
    }

    private static List<Double> values(List<AmountSelector.AmountItem> items) {
        List<Double> values = new ArrayList<>();
        for (AmountSelector.AmountItem item : items) {
            values.add(item.getValue());
        }
        return values;
    }

    /**
     * The third and fifth arguments are held at 0 and 1. A cap of -1 puts no limit on the amounts,
     * as the first case shows.
     */
    private static List<Double> select(JSONArray amounts, JSONArray ranges, int cap) {
        return values(new AmountSelector().selectAmounts(amounts, ranges, 0, cap, 1));
    }

    @Test(timeout = 10000)
    public void plainAmountsFollowTheRangesStepAndCap() throws Exception {
        JSONArray amounts = new JSONArray(Arrays.asList(10, 20, 30, 40, 50));
        assertEquals(Arrays.asList(20.0, 30.0, 40.0), select(amounts, ranges(20, 40, 1), -1));
        // The cap is inclusive of values under it: with cap 35, the amount 40 is dropped from the
        // range 20–40.
        assertEquals(Arrays.asList(20.0, 30.0), select(amounts, ranges(20, 40, 1), 35));
        // The step walks the list's indexes 0, 2, 4.
        assertEquals(Arrays.asList(10.0, 30.0, 50.0), select(amounts, ranges(0, 100, 2), -1));
        // A range starting above the highest amount adds nothing; ranges add in their order.
        assertEquals(Arrays.asList(40.0, 50.0, 10.0), select(amounts, ranges(60, 90, 1, 40, 50, 1, 0, 10, 1), -1));
        // Without ranges the amounts are listed up to the cap, stopping at the first above it.
        assertEquals(Arrays.asList(10.0, 20.0), select(new JSONArray(Arrays.asList(10, 20, 30, 15, 50)), null, 25));
        assertEquals(Arrays.asList(10.0, 20.0, 30.0, 40.0, 50.0), select(amounts, null, 100));
        // A range without a step moves on one index at a time.
        assertEquals(Arrays.asList(20.0, 30.0), select(amounts, new JSONArray().put(new JSONObject().put("min", 20).put("max", 30)), -1));
    }

    @Test(timeout = 10000)
    public void detailedAmountsCarryTheirCodeNameAndDataOnlyForTypeOne() throws Exception {
        JSONArray amounts = new JSONArray();
        for (int amount : new int[]{100, 500, 1000, 2000}) {
            amounts.put(new JSONObject().put("code", "c" + amount).put("name", "AirTime").put("amount", amount).put("data", amount * 30L));
        }
        // The cap is inclusive: 1000 stays and 2000 is dropped. Data is amount × 30, so the 500
        // item carries 15,000.
        List<AmountSelector.AmountItem> items = new AmountSelector().selectAmounts(amounts, ranges(100, 2900, 1), 0, 1000, 1);
        assertEquals(Arrays.asList(100.0, 500.0, 1000.0), values(items));
        assertEquals("c500", items.get(1).getCode());
        assertEquals("AirTime", items.get(1).getName());
        assertEquals(15000L, items.get(1).getData());

        // With the fifth argument 0 instead of 1, the items carry no name. The cap -1 lets 2000
        // through.
        items = new AmountSelector().selectAmounts(amounts, ranges(400, 2900, 1), 0, -1, 0);
        assertEquals(Arrays.asList(500.0, 1000.0, 2000.0), values(items));
        assertNull(items.get(0).getName());
        // Without ranges only the cap filters them.
        assertEquals(Arrays.asList(100.0, 500.0), values(new AmountSelector().selectAmounts(amounts, null, 0, 600, 1)));
        assertEquals(Arrays.asList(100.0, 500.0, 1000.0, 2000.0), values(new AmountSelector().selectAmounts(amounts, null, 0, 5000, 1)));
        // A step of 0 advances one index at a time, like a missing step, giving 500 and 1000
        // within 400–1000.
        assertEquals(Arrays.asList(500.0, 1000.0), values(new AmountSelector().selectAmounts(amounts, ranges(400, 1000, 0), 0, -1, 1)));
    }
}
