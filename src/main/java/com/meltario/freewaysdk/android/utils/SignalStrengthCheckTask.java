/*
 * run fetches TelephonyManager from CoreApplication's context and logs the current level through
 * FreewayLog. getSignalStrength exists only from API 28. On older devices, or when the context or
 * service is missing, the logged level is -1.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.common.core.app.CoreApplication;
import com.core.lib.util.LogTag;

/** Reads the cellular signal level (0 none .. 4 great) and logs it for the native side. */
class SignalStrengthCheckTask implements Runnable {
	private static final String TAG = LogTag.create(LogTag.Module.SDK_LIB, "SignalStrength");

	@Override
	public void run() {
		Context context = CoreApplication.getContext();
		TelephonyManager telephony = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
		SignalStrength strength = telephony != null && Build.VERSION.SDK_INT >= 28 ? telephony.getSignalStrength() : null;
		// -1 lies outside the 0 to 4 range of getLevel, so it marks a level that could not be
		// read.
		FreewayLog.logInfo(TAG, MeltarioUtils.rLOgMessage, "signal level: " + (strength != null ? strength.getLevel() : -1));
	}
}
