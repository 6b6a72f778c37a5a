/*
 * Runs AppUtils.initInBackground on its own thread once started, without passing the app to it.
 */
package com.meltario.freeway.android;

class BackgroundInitThread extends Thread {

    final BaseFreewayApplication app;

    BackgroundInitThread(BaseFreewayApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        AppUtils.initInBackground();
    }
}
