/*
 * Declares a class whose constructor accepts a Context and keeps nothing from it.
 */
package com.meltario.freeway.android;

import android.content.Context;

public class RewardManager {

    public RewardManager(Context context) {
    }
}
