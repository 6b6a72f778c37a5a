/*
 * Handles taps on heads-up notification buttons. A do-not-show-again broadcast turns off the
 * turn-on-offer preference, and any intent carrying a positive notificationId has that
 * notification cancelled through AppUtils.
 */
package com.meltario.freeway.android.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;

public class ActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null && intent.getAction() != null) {
			if ("com.meltario.do.not.show.again".equalsIgnoreCase(intent
					.getAction()))
				ServiceLocator.get(AppPreferences.class).putBoolean(
						AppPreferences.PreferenceKey.SHOW_TURN_ACTIVE_OFFER_MSG, false, true);
			int notificationId = intent.getIntExtra("notificationId", 0);
			// notificationId defaults to 0 when the extra is absent, so in that case nothing is
			// cancelled.
			if (notificationId > 0) {
				AppUtils.cancelNotification(context, notificationId);
			}
		}
	}
	
	/**
	 * Registers broad cast receiver for click action of Headsup notifications
	 */
	public static void register(Context context) {
		// Registered only at run time, and only when heads-up notifications are in use; each call
		// adds a new receiver instance.
		if (context != null && AppUtils.shouldUseHeadsUpNotification()) {
			IntentFilter mFilter = new IntentFilter();
			mFilter.addAction("com.meltario.do.not.show.again");
			mFilter.addAction("com.meltario.cancel.notification");
			context.registerReceiver(new ActionReceiver(), mFilter);
		}
	}
}
