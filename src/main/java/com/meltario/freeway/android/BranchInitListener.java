/*
 * Callback that only writes a debug line under BranchManager's tag. It logs a fixed init-finished
 * message when the error argument is null, otherwise text taken from the error object.
 */
package com.meltario.freeway.android;

import a.a.b.e;
import a.a.b.i;

import com.core.lib.util.Logger;

class BranchInitListener implements e.g {
    final BranchManager owner;
    BranchInitListener(BranchManager owner) {
        this.owner = owner;
    }

    @Override
    public void a(a.a.a.a_2 referringParams, a.a.b.b.b_2 branchUniversalObject, i error) {
        if (error == null) {
            Logger.debug(BranchManager.tag, "Branch.io onInitFinished");
        } else {
            Logger.debug(BranchManager.tag, error.a());
        }
    }

}
