package com.meltario.freeway.android;

import a.a.b.e;
import a.a.b.i;

import com.core.lib.util.Logger;

/**
 * Callback for loading the credits from Branch. The credits are then redeemed,
 * or pending credits are used to request a data topup.
 * 
 */
class CreditPointCallback implements e.f {
    final BranchManager manager;

    /**
     * Constructor
     * 
     * @param manager
     *            The branch manager.
     */
    CreditPointCallback(BranchManager manager) {
        this.manager = manager;
    }

    /**
     * With a result, the value of branch.f() is redeemed when hasPendingCredits accepts it.
     * Otherwise the flag is cleared and the credits are refreshed.
     */
    @Override
    public void a(boolean success, i error) {
        if ((error == null) && success) {
            int creditToRedeem = this.manager.branch.f();
            if (this.manager.hasPendingCredits(creditToRedeem)) {
                this.manager.redeemCredits(creditToRedeem);
            }
            else {
                this.manager.initRequested = false;
                this.manager.updateCredits();
            }
        }
        else {
            // Branch failed, but credits already saved as pending in preferences are still turned
            // into a topup.
            Logger.debug(BranchManager.tag, "getCreditPointFromBranch error :" + error);

            int pendingCredits = this.manager.preferences
                    .getInt(AppPreferences.PreferenceKey.PENDING_BRANCH_CREDIT_TO_REDEEM, true);
            // Zero or negative pending credits count as none.
            if (pendingCredits > 0) {
                this.manager.requestDataTopUp(pendingCredits);
            } else {
                this.manager.initRequested = false;
                this.manager.updateCredits();
            }
        }
    }
}
