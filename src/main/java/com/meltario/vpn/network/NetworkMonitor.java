/*
 * Builds a UsageInfo snapshot of the current connection from the system connectivity and telephony
 * services: whether it is mobile data, the operator code, the country code and whether it is
 * metered. A missing context, a missing network or a disconnected network gives null instead of a
 * partial snapshot.
 */
package com.meltario.vpn.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.common.core.app.CoreApplication;
import com.meltario.vpn.UsageInfo;

public class NetworkMonitor {

    /** The active network, or null when there is none. */
    public static UsageInfo getUsageInfo() {
        Context context = CoreApplication.getContext();
        if (context == null)
            return null;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected())
            return null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only TYPE_MOBILE counts as mobile data; Wi-Fi, Ethernet and other types report false.
        boolean wwan = network.getType() == ConnectivityManager.TYPE_MOBILE;
        String carrier = telephony != null ? telephony.getNetworkOperator() : null;
        String region = telephony != null ? telephony.getNetworkCountryIso() : null;
        // A missing or empty operator or country value becomes the string "-1", so UsageInfo never
        // receives null or an empty string for either of them.
        return new UsageInfo(wwan, carrier == null || carrier.isEmpty() ? "-1" : carrier,
                region == null || region.isEmpty() ? "-1" : region, connectivity.isActiveNetworkMetered());
    }
}
