/*
 * Takes a Context at construction but neither stores nor uses it.
 */
package com.meltario.freeway.android;

import android.content.Context;

public class BonusManager {

    public BonusManager(Context context) {
    }
}
