/*
 * Runs an SMS Retriever session for a context that must implement SmsCallback. register stores
 * that context as the callback, starts the retriever and registers the receiver, and unregister
 * undoes these steps. canStartSmsRetriever is false from register until unregister, or until a
 * non-success status reaches the receiver.
 */
package com.meltario.freeway.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.core.lib.util.LogTag;
import com.core.lib.util.Logger;

public class SmsRetrieverHelper {
	/**
	 * Shared by the receiver and by the start listeners in this package.
	 */
	static final String logTag = LogTag.create(LogTag.Module.SPON_LIB, "SmsReceiver");

	private Context context = null;
	SmsRetrieverHelper.SmsCallback callback = null;
	boolean canStartSmsRetriever = true;
	protected BroadcastReceiver smsReceiver = new SmsBroadcastReceiver(this);

	public boolean getCanStartSmsRetriever() {
		return canStartSmsRetriever;
	}

	public void register(Context context) {
		Logger.debug(logTag, "register Sms Broadcast Receiver called. mContext: " + this.context + " mCanStartSmsRetriever: "
				+ canStartSmsRetriever + " smsCallback: " + callback + " context: " + context);
		if (context != null) {
			// Cleared before starting; the receiver sets it back on a timeout or any other
			// non-success status.
			canStartSmsRetriever = false;
			// Registered once: a second registration would deliver each SMS twice.
			boolean registered = this.context != null;
			this.context = context;
			// Throws ClassCastException if the context does not implement SmsCallback.
			callback = (SmsRetrieverHelper.SmsCallback) context;
			// Must follow the assignment above, since startSmsRetriever reads this.context.
			startSmsRetriever();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
			if (!registered) {
				context.registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
			}
		}
	}

	public void unregister() {
		Logger.debug(logTag, "unregister Sms Broadcast Receiver called. mContext: " + context + " smsCallback: " + callback);
		canStartSmsRetriever = true;
		if (context != null) {
			// Nulling the context lets the next register call register the receiver again.
			callback = null;
			context.unregisterReceiver(smsReceiver);
			context = null;
		}
	}

	private void startSmsRetriever() {
		Logger.debug(logTag, "start Sms Retriever called.");
		Task<Void> task = SmsRetriever.getClient(context).startSmsRetriever();
		task.addOnSuccessListener(new SmsStartSuccessListener(this));
		task.addOnFailureListener(new SmsStartFailureListener(this));
	}

	public interface SmsCallback {
		void onOtpReceived(String otpCode);
	}
}
