package com.raldelix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings as strings in the default SharedPreferences. A key never set
 * reads as "".
 */
public class MySharedPreferences {

	public String getValue(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, "");
	}

	public void setValue(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes to storage before returning, so this call blocks its thread for the write.
		editor.commit();
	}
}
