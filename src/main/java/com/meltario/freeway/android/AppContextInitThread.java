/*
 * Runs AppUtils.initWithContext on a separate thread, passing it the application context of the
 * given app.
 */
package com.meltario.freeway.android;

class AppContextInitThread extends Thread {
    final BaseFreewayApplication app;

    AppContextInitThread(BaseFreewayApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        AppUtils.initWithContext(app.getApplicationContext());
    }
}
