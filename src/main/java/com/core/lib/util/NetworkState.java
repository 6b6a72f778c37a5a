/*
 * Reports whether the active network is connected.
 */
package com.core.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.core.app.CoreApplication;

public class NetworkState {

    public static boolean isAvailable() {
        // Gives false, not an exception, before CoreApplication has a context or when no
        // connectivity service exists.
        Context context = CoreApplication.getContext();
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
