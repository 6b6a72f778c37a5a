/*
 * Declares the type with a constructor that ignores its context and keeps no state.
 */
package com.meltario.freeway.android;

import android.content.Context;

public class DeviceInfoManager {

    public DeviceInfoManager(Context context) {
    }
}
