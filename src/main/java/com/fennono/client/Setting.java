/*
 * Reads and writes user settings in the preferences returned by DefaultPreferencesWrapper, each
 * under a private key with its own default. Every setter writes synchronously with commit(). Only
 * the wifi-only flag is also cached in static fields: the first read loads it and setOnlyWifi
 * refreshes it. Sleep mode is stored as an index from 0 to 5 that maps to a number of minutes and
 * to a description string. OnSettingChangeListener wraps the platform preference listener and
 * turns changes to four of the keys into typed callbacks.
 */
package com.fennono.client;

import android.content.Context;
import android.content.SharedPreferences;

public class Setting {

	// Preference Name
	private static final String ONLY_WIFI = "only_wifi";
	private static final String UPDATE = "update";
	private static final String EYES_PROTECTION = "eyes_protection";
	private static final String LAST_VOLUME = "last_volume";
	private static final String SOUND_STATE = "sound_state";
	private static final String SLEEP_MODE = "sleep_mode";

	// Private fields provide quick access to setting values
	private static boolean sIsOnlyWifi, sIsOnlyWifiCached;

	// Default Values
	private static final boolean DEFAULT_ONLY_WIFI = false;
	private static final boolean DEFAULT_UPDATE = true;
	private static final boolean DEFAULT_EYES_PROTECTION = false;
	/**
	 * Index 1, which sleepModeToTime turns into 5 minutes.
	 */
	private static final int DEFAULT_SLEEP_MODE = 1;

	/**
	 * The private constructor means only the static members are used.
	 */
	private Setting() {
		// empty
	}

	public static boolean isOnlyWifi(Context context) {
		// The flag marks that sIsOnlyWifi holds a loaded value; once it is true, later reads skip
		// the preferences lookup.
		if (!sIsOnlyWifiCached) {
			sIsOnlyWifi = DefaultPreferencesWrapper.getWrappedPreferences(context)
					.getBoolean(ONLY_WIFI, DEFAULT_ONLY_WIFI);
			sIsOnlyWifiCached = true;
		}
		
		return sIsOnlyWifi;
	}

	public static void setOnlyWifi(Context context, boolean isOnlyWifi) {
		// The value is committed first and then copied to the cache, so the next isOnlyWifi
		// returns it whether or not the cache was loaded before.
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putBoolean(ONLY_WIFI, isOnlyWifi).commit();
		sIsOnlyWifi = isOnlyWifi;
	}

	public static boolean isUpdateAllowed(Context context) {
		return DefaultPreferencesWrapper.getWrappedPreferences(context)
				.getBoolean(UPDATE, DEFAULT_UPDATE);
	}
	
	public static void setUpdateAllowed(Context context, boolean allow) {
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putBoolean(UPDATE, allow).commit();
	}

	public static boolean isEyesProtectionAllowed(Context context) {
		return DefaultPreferencesWrapper.getWrappedPreferences(context)
				.getBoolean(EYES_PROTECTION, DEFAULT_EYES_PROTECTION);
	}
	
	public static void setEyesProtectionAllowed(Context context, boolean allow) {
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putBoolean(EYES_PROTECTION, allow).commit();
	}

	public static int getSleepMode(Context context) {
		return DefaultPreferencesWrapper.getWrappedPreferences(context)
				.getInt(SLEEP_MODE, DEFAULT_SLEEP_MODE);
	}

	/**
	 * Returns milliseconds. For example, stored index 3 gives 20 minutes, which is 20 * 60 * 1000
	 * = 1,200,000 ms.
	 */
	public static long getSleepModeTime(Context context) {
		return sleepModeToTime(getSleepMode(context));
	}
	
	/**
	 * The index is stored without a check. A value outside 0 to 5 makes getSleepModeTime return 0
	 * and makes getSleepModeDescription throw.
	 */
	public static void setSleepMode(Context context, int index) {
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putInt(SLEEP_MODE, index).commit();
	}

	public static String getSleepModeDescription(Context context) {
		return sleepModeToDescription(context, getSleepMode(context));
	}
	
	/**
	 * Maps indexes 0 to 5 to 0, 5, 10, 20, 30 or 60 minutes; any other index gives 0, the same as
	 * index 0.
	 */
	public static long sleepModeToTime(int sleepMode) {
		int time;
		switch (sleepMode) {
		case 0:
			time = 0;
			break;
		case 1:
			time = 5;
			break;
		case 2:
			time = 10;
			break;
		case 3:
			time = 20;
			break;
		case 4:
			time = 30;
			break;
		case 5:
			time = 60;
			break;
		default:
			time = 0;
			break;
		}
		
		// The 1000L literal makes the final product a long. Index 5 gives 60 * 60 * 1000 =
		// 3,600,000 ms.
		return time * 60 * 1000L;
	}

	/**
	 * Uses the same indexes as sleepModeToTime but, unlike it, throws IllegalArgumentException for
	 * any value outside 0 to 5.
	 */
	public static String sleepModeToDescription(Context context,
			int sleepMode) {

		int desResId;

		switch (sleepMode) {
		case 0:
			desResId = R.string.sleep_mode_never;
			break;
		case 1:
			desResId = R.string.sleep_mode_5;
			break;
		case 2:
			desResId = R.string.sleep_mode_10;
			break;
		case 3:
			desResId = R.string.sleep_mode_20;
			break;
		case 4:
			desResId = R.string.sleep_mode_30;
			break;
		case 5:
			desResId = R.string.sleep_mode_60;
			break;
		default:
			throw new IllegalArgumentException("Invalid sleep mode: "
					+ sleepMode);
		}

		return context.getString(desResId);
	}

	/**
	 * The caller supplies the fallback, so no default volume is fixed here.
	 */
	public static int getLastVolume(Context context, int defaultVolume) {
		return DefaultPreferencesWrapper.getWrappedPreferences(context).getInt(
				LAST_VOLUME, defaultVolume);
	}
	
	public static void setLastVolumn(Context context, int volume) {
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putInt(LAST_VOLUME, volume).commit();
	}

	/**
	 * Sound counts as on when it has never been set.
	 */
	public static boolean isSoundOn(Context context) {
		return DefaultPreferencesWrapper.getWrappedPreferences(context)
				.getBoolean(SOUND_STATE, true);
	}
	
	public static void setSoundState(Context context, boolean state) {
		DefaultPreferencesWrapper.getWrappedPreferences(context).edit()
				.putBoolean(SOUND_STATE, state).commit();
	}

	/**
	 * Reads, flips and writes the value as two separate preference operations, then returns the
	 * value just stored.
	 */
	public static boolean toggleSoundState(Context context) {
		boolean newState = !isSoundOn(context);
		setSoundState(context, newState);

		return newState;
	}

	/**
	 * Pass the same listener object to unregisterOnSettingChangeListener to stop the callbacks.
	 */
	public static void registerOnSettingChangeListener(
			Context context, OnSettingChangeListener listener) {

		DefaultPreferencesWrapper
				.getWrappedPreferences(context)
				.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static void unregisterOnSettingChangeListener(
			Context context, OnSettingChangeListener listener) {
		
		DefaultPreferencesWrapper
				.getWrappedPreferences(context)
				.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Unlike {@link SharedPreferences.OnSharedPreferenceChangeListener},
	 * listen on {@link #onSharedPreferenceChanged(SharedPreferences, String)}
	 * will receive only the change of setting.
	 */
	public static abstract class OnSettingChangeListener
			implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * This method is final, so subclasses handle only the typed callbacks. Each value is read
		 * again from sp with the same default the getters use. Changes to last_volume, sound_state
		 * or any other key reach no callback.
		 */
		@Override
		public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			if (ONLY_WIFI.equals(key)) {
				onOnlyWifiChanged(sp.getBoolean(ONLY_WIFI, DEFAULT_ONLY_WIFI));
			} else if (UPDATE.equals(key)) {
				onUpdateChanged(sp.getBoolean(UPDATE, DEFAULT_UPDATE));
			} else if (EYES_PROTECTION.equals(key)) {
				onEyesProtectionChanged(sp.getBoolean(
						EYES_PROTECTION, DEFAULT_EYES_PROTECTION));
			} else if (SLEEP_MODE.equals(key)) {
				onSleepModeChanged(sp.getInt(SLEEP_MODE, DEFAULT_SLEEP_MODE));
			}
		}

		/**
		 * Each callback gets the value now stored; for example, onSleepModeChanged gets the raw
		 * index, not milliseconds.
		 */
		public abstract void onOnlyWifiChanged(boolean isOnlyWifi);
		public abstract void onUpdateChanged(boolean allow);
		public abstract void onEyesProtectionChanged(boolean allow);
		public abstract void onSleepModeChanged(int mode);
	}
}
