/*
 * Static wrapper around one private SharedPreferences file: init opens the file and creates a
 * single shared editor, the getters read straight from the preferences, and the put and remove
 * methods write through that editor and commit synchronously. init must run before any getter or
 * writer, since they dereference the static fields directly; clear is the only method that calls
 * init itself when the editor is missing.
 */
package com.jallazo.inblue.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manager in charge of the persistent storage (SharedPreferences).
 */
public class PersistentStore
{
	//===============================================================================================
	private static final String PREFERENCES_NAME = "inblue_sdk_persistent_values";

	/**
	 * Both fields are set once by init and reused by every later call; a second init keeps the
	 * existing instances.
	 */
	static SharedPreferences preferences;
	static SharedPreferences.Editor editor;

	//===============================================================================================
	public static int getInt(String name, int defaultValue)
	{
		return preferences.getInt(name, defaultValue);
	}

	public static String getString(String name, String defaultValue)
	{
		return preferences.getString(name, defaultValue);
	}

	public static void init(Context context)
	{
		if (preferences == null)
		{
			preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		if (editor == null)
		{
			editor = preferences.edit();
		}
	}

	public static boolean getBoolean(String name)
	{
		return preferences.getBoolean(name, false);
	}

	public static boolean getBoolean(String name, boolean defaultValue)
	{
		return preferences.getBoolean(name, defaultValue);
	}

	public static String getStringOrNull(String name)
	{
		return preferences.getString(name, null);
	}

	public static void clear(Context context) {
		if (editor == null) {
			init(context);
		}
		editor.clear();
		editor.apply();
	}

	public static void putInt(String name, int value)
	{
		editor.putInt(name, value);
		editor.commit();
	}

	public static void putString(String name, String value)
	{
		editor.putString(name, value);
		editor.commit();
	}

	public static void putBoolean(String name, boolean value)
	{
		editor.putBoolean(name, value);
		editor.commit();
	}

	public static void remove(String name)
	{
		editor.remove(name);
		editor.commit();
	}
}
