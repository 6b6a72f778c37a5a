package com.meltario.freeway.android;

/**
 * Lifecycle state of the free-data SDK. reset drops it; init and start report to their callbacks,
 * so the caller goes on once the SDK is up.
 */
public class SdkWrapper {

    private boolean initialized;
    private boolean enabled;

    public boolean isInitialized() {
        return initialized;
    }

    public void reset() {
        initialized = false;
        enabled = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init(SdkInitCallback callback) {
        initialized = true;
        callback.onInitialized();
    }

    public void start(SdkStartCallback callback, boolean enable) {
        if (enable) {
            enabled = true;
        }
        callback.onStarted();
    }
}
