/*
 * Reads APP_AUTH_TOKEN from the AppPreferences held by ServiceLocator and returns null when none
 * is registered. The token is read again on every call, so a changed token is seen at once.
 */
package com.meltario.freewaysdk.android.base;

import com.common.core.di.ServiceLocator;
import com.meltario.freeway.android.AppPreferences;

/**
 * The host app's own auth token, used in place of the SDK's when a custom token is set.
 */
public class AuthTokenProvider {
	public static String getCustomToken() {
		AppPreferences preferences = ServiceLocator.get(AppPreferences.class);
		return preferences != null ? preferences.getString(AppPreferences.PreferenceKey.APP_AUTH_TOKEN, true) : null;
	}
}
