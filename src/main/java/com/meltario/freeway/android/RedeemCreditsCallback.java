package com.meltario.freeway.android;

import a.a.b.e;
import a.a.b.i;

import com.core.lib.util.Logger;

/**
 * Callback for redeeming credits from Branch. On success the redeemed credits
 * are added to the pending ones and a data topup is requested.
 * 
 */
class RedeemCreditsCallback implements e.f {
    final BranchManager manager;
    final int creditToRedeem;

    /**
     * Constructor
     * 
     * @param manager
     *            The branch manager.
     * @param creditToRedeem
     *            The credit(s) to redeem.
     */
    RedeemCreditsCallback(BranchManager manager, int creditToRedeem) {
        this.manager = manager;
        this.creditToRedeem = creditToRedeem;
    }

    @Override
    public void a(boolean success, i error) {
        if ((error == null) && success) {
            // The topup asks for the total returned by addPendingCredits, so earlier unredeemed
            // credits are included, not only this redemption.
            int totalCredits = this.manager.addPendingCredits(this.creditToRedeem);

            this.manager.requestDataTopUp(totalCredits);
        }
        else {
            // On failure nothing is added to the pending credits.
            Logger.debug(BranchManager.tag, "redeemCreditsFromBranch error :"
                + error);
            this.manager.initRequested = false;
            this.manager.updateCredits();
        }
    }
}
