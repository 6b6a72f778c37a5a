/*
 * Constructed with a Context; it declares no fields or methods.
 */
package com.meltario.freeway.backgroundtask;

import android.content.Context;

public class BackgroundTaskManager {

	public BackgroundTaskManager(Context context) {
	}
}
