/*
 * Handles the Cancel button of DummyActivity's VPN confirmation dialog: it records the cancel
 * choice, tells the connection listener a restart is required, closes the dialog and finishes the
 * activity.
 */
package com.meltario.freeway.android.vpn.ui;

import android.view.View;

import com.meltario.freeway.android.AppUtils.Flags;

class CancelVpnClickListener implements View.OnClickListener
{
	final DummyActivity dummyActivity;

	CancelVpnClickListener(DummyActivity dummyActivity)
	{
		this.dummyActivity = dummyActivity;
	}

	@Override
	public void onClick(View v)
	{
		Flags.IS_VPN_CONFIRMATION_DIALOG_CANCEL_OPTION_SELECTED.set(true);
		dummyActivity.disconnectVpn();
		dummyActivity.dialog.dismiss();
		dummyActivity.completeAndFinish();
	}
}
