/*
 * Constructed with a Context; it declares no fields or methods.
 */
package com.meltario.freeway.backgroundtask;

import android.content.Context;

public class BackgroundTaskScheduler {

	public BackgroundTaskScheduler(Context context) {
	}
}
