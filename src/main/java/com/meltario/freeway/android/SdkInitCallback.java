/*
 * Receives the report from SdkWrapper.init and only logs it under the Authenticator's tag.
 */
package com.meltario.freeway.android;

import com.core.lib.util.Logger;

class SdkInitCallback {

    final Authenticator owner;

    SdkInitCallback(Authenticator owner) {
        this.owner = owner;
    }

    void onInitialized() {
        Logger.debug(Authenticator.tag, "sdk initialized");
    }
}
