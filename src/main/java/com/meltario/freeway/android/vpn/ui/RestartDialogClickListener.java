/*
 * Click handler for VpnApiHandler's device-restart alert; it also tells any listener a restart is
 * required and reports that the VPN did not start.
 */
package com.meltario.freeway.android.vpn.ui;

import android.view.View;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.backgroundtask.BackgroundTaskHandler;

class RestartDialogClickListener implements DialogBuilder.ClickListener
{
	final VpnApiHandler handler;
	final AppPreferences settings;

	RestartDialogClickListener(VpnApiHandler handler, AppPreferences settings)
	{
		this.handler = handler;
		this.settings = settings;
	}

	@Override
	public void onClick(View v)
	{
		// Clearing this makes needsDeviceRestart return false, so the alert is not shown again and
		// later connects go ahead.
		settings.putBoolean(AppPreferences.PreferenceKey.IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE, false, true);

		if (handler.listener != null)
		{
			handler.listener.onRestartRequired();
		}
		ServiceLocator.get(BackgroundTaskHandler.class).onVpnNotStarted();
	}
}
