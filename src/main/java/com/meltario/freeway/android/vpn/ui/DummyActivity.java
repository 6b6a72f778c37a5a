/*
 * Short-lived activity that toggles the VPN when created. When the VPN layer asks for consent, it
 * either launches the consent intent at once or first shows a confirmation dialog. The dialog's OK
 * and Cancel buttons are StartVpnClickListener and CancelVpnClickListener, which read and write
 * the dialog and dismissOnPause fields directly. The activity finishes after the consent result,
 * after a connect finishes, on any touch, or on pause while the dialog is open.
 */
package com.meltario.freeway.android.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.core.lib.util.LogTag;
import com.meltario.freeway.android.AppUtils;
import com.meltario.freeway.android.AppUtils.Flags;
import com.meltario.freeway.android.BaseFreewayApplication;
import com.meltario.freeway.android.Fonts;
import com.meltario.freeway.res.R;

public class DummyActivity  extends VpnBaseActivity
{

	private static final String TAG = LogTag.create (LogTag.Module.COMMON_UI, "DummyActivity");

	Dialog dialog ;
	/**
	 * When true, onPause dismisses the dialog and finishes the activity.
	 */
	boolean dismissOnPause = true;
	private boolean needToShowDialog = true;
	
	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Sets readyToFinish so that, if the VPN is already connecting or disconnecting,
		// connectOrDisconnectVpn finishes this activity instead of leaving it open.
		prepareFinish();
		if(AppUtils.shouldUseHeadsUpNotification())
		{
			// The extra defaults to true, so the confirmation dialog is shown when the extra is
			// absent and outside heads-up mode.
			needToShowDialog = getIntent().getBooleanExtra("needToShowDialog", true);

			// Task : cancel notification shown for confirming vpn connection
			int notificationId = getIntent().getIntExtra("notificationId", 0);
			if (notificationId > 0) {
				AppUtils.cancelNotification(BaseFreewayApplication.getAppContext(), notificationId);
			}
		}
		connectOrDisconnectVpn();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		// super hands the result to VpnApiHandler.handleVpnActivityResult first; the activity then
		// finishes whatever the result code was.
		completeAndFinish();
	}
	
	final void completeAndFinish ()
	{
		Flags.IS_NOTIFICATION_DIALOG_OK_SELECTED.set(true);
		finish ();
	}
	
	@Override
	public void onDialogDismissed()
	{
	}
	
	@Override
	public void onDialogOk()
	{
		// nothing to do.
	}
	
	@Override
	public void onDialogCancelled()
	{
		// nothing to do.
	}

	@Override
	public void onConnectFinished()
	{
		Flags.IS_NOTIFICATION_DIALOG_OK_SELECTED.set(true);
		completeAndFinish ();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch finishes the activity; the event still goes on to the default handling.
		finish ();
		return super.onTouchEvent(event);
	}

	@Override
	public void onCustomDialogRequired(boolean dialogRequired)
	{
		//nothing to do
	}

	@Override
	public void onSdkDialogRequired(boolean dialogRequired)
	{
		//nothing to do
	}

	@Override
	public void onSystemDialogRequired(boolean dialogRequired)
	{
		//nothing to do
	}

	@Override
	public void onConsentRequired(Intent intent, Activity activity, int requestCode)
	{
		// Without a dialog, the system consent screen opens directly, and dismissOnPause is
		// cleared so the pause it causes does not finish this activity.
		if (!needToShowDialog) 
		{
			dismissOnPause = false;
			Flags.IS_SYSTEM_DIALOG_CONTINUE.set(true);
			activity.startActivityForResult (intent, requestCode);
		}
		else
		{
			dismissOnPause = true;
			dialog = new Dialog (activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_confirm_vpn_connect);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color. TRANSPARENT));
			// Back presses and outside touches do not close the dialog, so only its buttons or
			// onPause close it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			TextView heading = (TextView)dialog.findViewById(R.id.tv_vpn_connect_header);
			TextView message = (TextView)dialog.findViewById(R.id.tv_connect_vpn_message);
			Button ok = (Button)dialog.findViewById(R.id.btn_ok);
			Button cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		 message.setText(AppUtils.getString(R.string.connect_vpn_confirm_message));
			heading.setTypeface(Fonts.regular);
			message.setTypeface(Fonts.regular);

			ok.setTypeface(Fonts.medium);
			cancel.setTypeface(Fonts.medium);

			ok.setOnClickListener (new StartVpnClickListener (this, activity, intent, requestCode));
			cancel.setOnClickListener(new CancelVpnClickListener(this));
			dialog.setCancelable (false);
			dialog.setCanceledOnTouchOutside (false);
			dialog.show();	
		}
		
	} 

	@Override
	protected void onPause()
	{
		super.onPause();
		// dialog stays null on the direct-consent path, so this acts only when a dialog was built
		// and OK has not cleared dismissOnPause.
		if(null != dialog && dismissOnPause)
		{
			dialog.dismiss();
			finish();
		}
	}
}
