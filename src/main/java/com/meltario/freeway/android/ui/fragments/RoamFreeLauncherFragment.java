/*
 * Reuses LauncherFragment's splash layout and only swaps its text, returning roamfree_welcome from
 * getSplashText.
 */
package com.meltario.freeway.android.ui.fragments;

import com.meltario.freeway.core.R;

/**
 * The RoamFree launcher's splash, which welcomes the traveller.
 */
public class RoamFreeLauncherFragment extends LauncherFragment {

    @Override
    protected int getSplashText() {
        return R.string.roamfree_welcome;
    }
}
