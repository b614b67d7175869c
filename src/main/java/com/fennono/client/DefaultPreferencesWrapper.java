package com.fennono.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The one place the app's settings are stored: the application's default SharedPreferences.
 */
public class DefaultPreferencesWrapper {

	private DefaultPreferencesWrapper() {
	}

	public static SharedPreferences getWrappedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}
}
