/*
 * Wraps a context and a message so the toast can be posted to a Handler as a Runnable; run must
 * execute on a thread with a Looper, which Toast.makeText needs.
 */
package com.meltario.freewaysdk.android.utils;

import android.content.Context;
import android.widget.Toast;

/** Tells the user, on the main thread, that the proxy could not be reached. */
class ProxyFailNotifier implements Runnable {
	private final Context context;
	private final String message;

	ProxyFailNotifier(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
