/*
 * Subclasses implement onAppBarStateChanged; onOffsetChanged is final, so the tracking kept in
 * current cannot be bypassed.
 */
package com.meltario.freeway.android.ui.fragments;

import android.support.design.widget.AppBarLayout;

/**
 * Turns an AppBarLayout's scroll offset into a state (fully expanded, fully collapsed or in
 * between) and reports each change of state once.
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

    public enum State {
        EXPANDED, COLLAPSED, IDLE
    }

    /**
     * Starts as IDLE, so a first offset partway along reports nothing; the first report comes on
     * reaching either end.
     */
    private State current = State.IDLE;

    @Override
    public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        State state;
        if (verticalOffset == 0) {
            state = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            state = State.COLLAPSED;
        } else {
            state = State.IDLE;
        }
        if (state != current) {
            current = state;
            onAppBarStateChanged(appBarLayout, state);
        }
    }

    public abstract void onAppBarStateChanged(AppBarLayout appBarLayout, State state);
}
