/*
 * Declares a class whose only method, stopTimer, returns without doing anything.
 */
package com.meltario.freeway.android;

public class WhatsAppManager {

    // No refresh timer of this manager is started in this app, so there is nothing to stop.
    public void stopTimer() {
    }
}
