/*
 * Base activity for VPN screens. It reads AppPreferences on creation and toggles the VPN according
 * to its current state. Connects go through VpnApiHandler with request code 222, with this
 * activity as both the connect callback and the state callback. Consent results come back through
 * onActivityResult and go to handleVpnActivityResult. Subclasses supply the dialog callbacks.
 */
package com.meltario.freeway.android.vpn.ui;

import android.content.Intent;
import android.os.Bundle;

import com.common.core.di.ServiceLocator;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.AppPreferences;
import com.meltario.freeway.android.ui.UiState;
import com.meltario.vpn.api.VpnConnectCallback;
import com.meltario.vpn.api.VpnManager;
import com.meltario.vpn.api.VpnState;
import com.meltario.vpn.settings.VpnStateCallback;

public abstract class VpnBaseActivity extends UiState implements VpnConnectCallback, VpnStateCallback
{
	private static final String TAG = LogTag.create (LogTag.Module.COMMON_UI, "FreewayVpnBaseActivity");

	/**
	 * Set by prepareFinish and cleared the first time a toggle finds the VPN mid-transition.
	 */
	private boolean readyToFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = ServiceLocator.get (AppPreferences.class);
	}

	public void setVpnListener(VpnApiHandler.ConnectionListener listener)
	{
		VpnApiHandler.getInstance().setListener(listener);
	}

	public void connectOrDisconnectVpn()
	{
		Logger.debug(TAG, "connectOrDisConnectVpn");

		VpnState state = VpnManager.getState();
		if (state == VpnState.IDLE)
		{
			connectVpn ();
		}
		else if (state == VpnState.CONNECTING || state == VpnState.DISCONNECTING)
		{
			// While the VPN is connecting or disconnecting nothing is started; the activity
			// finishes only if prepareFinish was called.
			if (readyToFinish)
			{
				Logger.debug(TAG, "finishing SmbvpnBaseActivity");
				readyToFinish = false;
				finish ();
			}
		}
		else if (state == VpnState.CONNECTED)
		{
			VpnManager.disconnect();
		}
		else
		{
			// Any other state is treated like IDLE and connects.
			connectVpn ();
		}
	}

	protected void prepareFinish()
	{
		readyToFinish = true;
	}
	
	private void connectVpn()
	{
		// 222 is the only request code that handleVpnActivityResult acts on.
		VpnApiHandler.getInstance().connectVpn(this, preferences, 222, this, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		VpnApiHandler.getInstance().handleVpnActivityResult(requestCode, resultCode, data, this);
	}

	public void disconnectVpn()
	{
		// Only notifies VpnApiHandler's listener that a restart is required; no VpnManager method
		// is called.
		VpnApiHandler.getInstance().notifyRestartRequired();
	}

	public abstract void onCustomDialogRequired(boolean dialogRequired);

	public abstract void onSdkDialogRequired(boolean dialogRequired);

	public abstract void onSystemDialogRequired(boolean systemDialog);

	public abstract void onDialogDismissed();

	public abstract void onDialogOk();

	public abstract void onDialogCancelled();
}
