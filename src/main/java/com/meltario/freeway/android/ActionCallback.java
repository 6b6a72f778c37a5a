package com.meltario.freeway.android;

import a.a.b.e;
import a.a.b.i;

import org.json.JSONObject;

/**
 * Branch callback that notifies the listener whether the call finished
 * without an error.
 *
 */
class ActionCallback implements e.e_2 {
    final BranchManager manager;
    final BranchManager.ResultListener listener;

    /**
     * Constructor
     * 
     * @param manager
     *            The branch manager.
     * @param listener
     *            To get notify about the result.
     */
    ActionCallback(BranchManager manager, BranchManager.ResultListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * The JSON payload is ignored. Success means only that no error object came back, and a null
     * listener is allowed.
     */
    @Override
    public void a(JSONObject jsonObject, i error) {
        if (this.listener != null) {
            this.listener.onResult(error == null);
        }
    }
}
