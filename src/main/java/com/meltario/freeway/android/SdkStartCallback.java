/*
 * SdkWrapper.start calls this after it has recorded the SIM operator; onStarted logs, then asks
 * the owning Authenticator to send the authentication request.
 */
package com.meltario.freeway.android;

import com.core.lib.util.Logger;

/**
 * Once the SDK has started, the authentication that waited for it is sent.
 */
class SdkStartCallback {

    final Authenticator owner;

    SdkStartCallback(Authenticator owner) {
        this.owner = owner;
    }

    void onStarted() {
        Logger.debug(Authenticator.tag, "sdk started, sending auth request");
        owner.sendAuthRequest();
    }
}
