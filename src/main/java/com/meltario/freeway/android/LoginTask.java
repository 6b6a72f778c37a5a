/*
 * Does one login on whatever thread runs it. It first resets the owner's update time and, for the
 * ROAMFREE brand only, registers the token. It then logs in, records the resulting account state
 * and posts PostResultRunnable to the message center's handler.
 */
package com.meltario.freeway.android;

/**
 * Runs the login steps and posts the result back through the message
 * center's handler.
 */
class LoginTask implements Runnable {
    final String token;
    final String accountId;
    final AppUtils.OfferTabType tabType;
    final PurchaseManager.LoginCallback callback;
    final PurchaseManager owner;

    LoginTask(PurchaseManager owner, String token, String accountId,
              AppUtils.OfferTabType tabType, PurchaseManager.LoginCallback callback) {
        this.owner = owner;
        this.token = token;
        this.accountId = accountId;
        this.tabType = tabType;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Zeroed before login so that the owner's last update time starts fresh for this account.
        this.owner.lastUpdateTime = 0L;

        if(BrandConfig.isPhilippinesBrand()) {
            TokenRegistry.getInstance().register(token);
        }

        this.owner.login(accountId, token, tabType);
        AccountStateTracker.getInstance().update(
                this.owner.accountData, this.owner.getAccountState());

        // Posting makes the callback and the login listener run on the handler's thread rather
        // than on this one.
        this.owner.messageCenter.getHandler()
                .post(new PostResultRunnable(this));
    }
}
