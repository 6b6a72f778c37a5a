/*
 * Wraps a private SharedPreferences file named "freeway_sdk" whose keys are the Key constant
 * names, so renaming a constant leaves its stored value unreachable.
 */
package com.meltario.freewaysdk.android.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own stored values.
 */
public class SdkPreferences {
	public enum Key {
		APP_ID, AUTH_TOKEN, USER_ID
	}

	private final SharedPreferences preferences;

	public SdkPreferences(Context context) {
		preferences = context.getSharedPreferences("freeway_sdk", Context.MODE_PRIVATE);
	}

	public String getString(Key key) {
		// null when the key was never stored.
		return preferences.getString(key.name(), null);
	}

	/** -1 when the value was never stored. */
	public int getInt(Key key) {
		return preferences.getInt(key.name(), -1);
	}

	public void putString(Key key, String value) {
		// apply writes to disk in the background; later reads see the new value at once.
		preferences.edit().putString(key.name(), value).apply();
	}
}
