/*
 * Both checks go through activeNetwork, which yields null when the connectivity service or an
 * active network is missing, and null reads as neither connected nor roaming. The no-argument
 * isConnected uses CoreApplication's context.
 */
package com.meltario.freeway.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.common.core.app.CoreApplication;

/**
 * The device's data connection: whether there is one, and whether it is roaming.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        return isConnected(CoreApplication.getContext());
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isRoaming();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo describes only the default network, so another network that is up
        // does not count.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
