/*
 * Inflates the splash layout and sets its text view from the string resource id that getSplashText
 * returns, so a subclass changes only the words by overriding that one method.
 */
package com.meltario.freeway.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltario.freeway.core.R;

/**
 * The launcher's splash: the app's name while it loads.
 */
public class LauncherFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        ((TextView) view.findViewById(R.id.splash_text)).setText(getSplashText());
        return view;
    }

    /**
     * Returns a resource id, not text; setText(int) resolves it, so a value that is not a string
     * id fails when the view is built.
     */
    protected int getSplashText() {
        return R.string.app_name;
    }
}
