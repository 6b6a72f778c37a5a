/*
 * Handles the OK button of DummyActivity's confirmation dialog: it launches the system VPN consent
 * activity and closes the dialog.
 */
package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltario.freeway.android.AppUtils.Flags;

class StartVpnClickListener implements View.OnClickListener
{
	final Activity activity;
	final Intent intent;
	final int requestCode;
	final DummyActivity dummyActivity;

	StartVpnClickListener(DummyActivity dummyActivity, Activity activity, Intent intent, int requestCode)
	{
		this.dummyActivity = dummyActivity;
		this.activity = activity;
		this.intent = intent;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(View v)
	{
		// Cleared before the consent launch so that the pause it causes does not make
		// DummyActivity.onPause finish the activity that is waiting for the result.
		dummyActivity.dismissOnPause = false;
		activity.startActivityForResult (intent, requestCode);
		Flags.IS_SYSTEM_DIALOG_CONTINUE.set(true);
		dummyActivity.dialog.dismiss ();
	}
}
