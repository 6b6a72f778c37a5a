/*
 * Checks the package manager's enabled setting for the VPN service component.
 */
package com.core.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.common.core.app.CoreApplication;
import com.meltario.vpn.service.FreewayVpnService;

public class RuntimeFlags {

    /** False once the VPN service component has been disabled on this device. */
    public static boolean isVpnServiceEnabled() {
        Context context = CoreApplication.getContext();
        // Only COMPONENT_ENABLED_STATE_DISABLED gives false; the default and user-disabled states
        // count as enabled. Needs a CoreApplication context, else this throws.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, FreewayVpnService.class))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }
}
