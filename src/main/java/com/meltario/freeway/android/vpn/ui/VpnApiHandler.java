/*
 * Process-wide singleton that links the app UI to VpnManager. It chooses whether to connect
 * directly, post a heads-up consent notification or launch DummyActivity, and it holds back
 * connecting behind an API 21 restart check. It also reports metadata before connecting and
 * handles the consent result for request code 222. Service start and stop callbacks are forwarded
 * to ServiceController. One optional ConnectionListener is told when a restart is required or
 * consent was not granted.
 */
package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.Logger;
import com.core.base.util.RuntimeFlags;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.BrandConfig;
import com.meltario.freeway.android.DialogBuilder;
import com.meltario.freeway.android.ServiceController;
import com.meltario.freeway.android.model.NotificationModel;
import com.meltario.freeway.android.notification.NotificationHelper;
import com.meltario.freeway.backgroundtask.BackgroundTaskHandler;
import com.meltario.freeway.config.VpnConfig;
import com.meltario.freeway.res.R;
import com.meltario.vpn.api.VpnConnectCallback;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.settings.VpnServiceCallback;
import com.meltario.vpn.settings.VpnStateCallback;

import java.util.HashMap;
import java.util.Map;

public class VpnApiHandler implements VpnServiceCallback
{

	public interface ConnectionListener
	{
		void onRestartRequired();
	}

	/**
	 * Created eagerly and returned by getInstance, so every caller shares one listener.
	 */
	private static VpnApiHandler INSTANCE = new VpnApiHandler ();

	/**
	 * Optional; each use checks for null, and RestartDialogClickListener reads it directly.
	 */
	ConnectionListener listener;

	public static VpnApiHandler getInstance()
	{
		return INSTANCE;
	}

	public void setListener(ConnectionListener listener)
	{
		this.listener = listener;
	}

	/** Check if restart is needed */
	public boolean needsDeviceRestart(AppPreferences settings)
	{
		// True only on API level 21, and only until the preference is cleared; the preference
		// counts as true when unset.
		return Build.VERSION.SDK_INT == 21
				&& settings.getBoolean(AppPreferences.PreferenceKey.IS_NEEDED_TO_SHOW_DEVICE_RESTART_MESSAGE, true);
	}

	/** Show confirmation dialog for restart. */
	public void showConfirmDialog (DialogBuilder builder, final AppPreferences localPrefs, String header, String message)
	{
		builder.showAlert(
			header,
			message,
			526,
			new RestartDialogClickListener (this, localPrefs)
		);
	}

	/**
	 * Call from UI to start a vpn connection wizard.
	 */
	public void startVpnConsent(Context context, AppPreferences appPreferences)
	{
		// Three routes: a prepared app connects directly, heads-up mode posts a consent
		// notification, and otherwise DummyActivity is launched.
		if (VpnManager.isPrepared(context))
		{
			// Passes request code -1 and null callbacks, unlike the 222 that VpnBaseActivity uses.
			connectVpn(context, appPreferences, -1, null, null);
		}
		else if (AppUtils.shouldUseHeadsUpNotification() && !TextUtils.equals(BrandConfig.getBrandName(context),AppUtils.getAppName(context)))
		{
			// Reached only in heads-up mode when the brand name differs from the app name.
			NotificationHelper.getInstance().showNotification(context, null, NotificationModel.NotificationType.HEADSUP_CONFIRM_VPN_PERMISSION);
		}
		else
		{
			Intent vpnIntent = new Intent();
			// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
			vpnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
					| Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			vpnIntent.setComponent(new ComponentName(context.getPackageName(), DummyActivity.class.getName()));
			context.startActivity (vpnIntent);
		}
	}

	/**
	 * Call from UI to connect
	 * 
	 * @param context Context for the application
	 * @param appPreferences preferences to read the app details from
	 * @param vpnRequestCode request code for the vpn consent activity
	 * @param connectCallback connectCallback for connection change. @link VpnConnectCallback
	 * @param stateCallback stateCallback for state callbacks. @link VpnStateCallback
	 */
	public void connectVpn(Context context, AppPreferences appPreferences, int vpnRequestCode, VpnConnectCallback connectCallback, VpnStateCallback stateCallback)
	{
		Logger.debug("VpnApiHandler", "connectVpn is called");
		if(needsDeviceRestart(appPreferences))
		{
			// With no usable current activity the alert cannot be shown, so the VPN is reported as
			// not started.
			if (AppUtils.isActivityUnavailable(BaseFreewayApplication.currentActivity))
			{
				ServiceLocator.get(BackgroundTaskHandler.class).onVpnNotStarted();
			}
			else
			{
				showConfirmDialog(BaseFreewayApplication.currentActivity.dialogBuilder, appPreferences, AppUtils.getString(R.string.dialog_header_alert),
						AppUtils.getString(R.string.restart_device_to_use_sponsored_data));
			}
		}
		else
		{
			// Metadata and the product name are reported before the connect call.
			reportPerAppMetaData(appPreferences);
			reportProductName();
			// This instance is passed as the service callback, so onServiceStarted and
			// onServiceStopped reach ServiceController.
			VpnManager.connect(context, vpnRequestCode, appPreferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true), this, connectCallback,
					stateCallback);
		}
	}

	/**
	 * Method to Report Product name
	 *
	 */
	public void  reportProductName()
	{
		Map<String, String> perAppMetaDataMap = new HashMap<String, String>();
		perAppMetaDataMap.put("productName", "FREEWAY");

		VpnManager.reportProductInfo(perAppMetaDataMap);
	}

	/**
	 * Report Per APP meta data to SDK
	 */
	public void reportPerAppMetaData(AppPreferences appPreferences)
	{
		// The flag is set before reporting, so later calls skip the whole block, including the
		// per-app mode check below.
		if (!VpnConfig.isMetaDataReported())
		{
			Logger.debug("VpnApiHandler", "Value is set");
			VpnConfig.setMetaDataReported(true);
			Map<String, String> perAppMetaDataMap = new HashMap<String, String>();
			perAppMetaDataMap.put("perAppMetaDataActiveStatus",
						String.valueOf(appPreferences.getBoolean(AppPreferences.PreferenceKey.IS_PER_APP_META_DATA, true)));

			VpnManager.reportPerAppMetaData(perAppMetaDataMap);

			// Device-wide VPN, which counts as true when unset, turns per-app mode off where it is
			// supported.
			if (appPreferences.getBoolean(AppPreferences.PreferenceKey.DEVICE_WIDE_VPN, true) && VpnConfig.isPerAppModeSupported())
			{
				VpnManager.setPerAppMode(false);
			}
		}
	}

	/** Check for result processing. */
	public void handleVpnActivityResult(int requestCode, int resultCode, Intent data, Context context)
	{
		Logger.info("VpnApiHandler", "onActivityResult : Request : " + requestCode + "\nResult = " + resultCode + "\nData = " + data);
		// Only 222 is handled; that is the code VpnBaseActivity passes to connectVpn.
		switch (requestCode)
		{
			case 222:

				if (resultCode == Activity.RESULT_OK)
				{
					// Consent granted: start the VPN service when runtime flags allow it,
					// otherwise report that the VPN did not start.
					if (RuntimeFlags.isVpnServiceEnabled())
					{
						VpnManager.startService(context);
						Logger.debug("VpnApiHandler",
								"Starting Service from onActivityResult");
					}
					else
					{
						ServiceLocator.get(BackgroundTaskHandler.class).onVpnNotStarted();
					}
				}
				//vpn dialog cancelled
				else
				{
					// Any result other than RESULT_OK, such as refused consent, notifies the
					// listener and reports the VPN as not started.
					if (listener != null)
					{
						listener.onRestartRequired();
					}
					ServiceLocator.get(BackgroundTaskHandler.class).onVpnNotStarted();
				}
			default:
				break;
		}
	}

	@Override
	public void onServiceStarted()
	{
		Logger.debug("VpnApiHandler", "onServiceStarted is called");
		// Both service callbacks only log and forward to ServiceController.
		ServiceController.getInstance().onServiceStarted();
	}

	@Override
	public void onServiceStopped()
	{
		Logger.debug("VpnApiHandler", "onServiceStopped is called");
		ServiceController.getInstance().onServiceStopped();
	}

	public void notifyRestartRequired()
	{
		// Reached from DummyActivity's cancel path through VpnBaseActivity.disconnectVpn.
		if (listener != null)
		{
			listener.onRestartRequired();
		}
	}
}
