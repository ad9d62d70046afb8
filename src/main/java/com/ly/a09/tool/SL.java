/*
 * Stores strings, ints and booleans in one private SharedPreferences file named "zzjh", reached
 * through the static activity reference MartialArtsLegendActivity.act on every call. Reads fall
 * back to the caller's default when a key is absent, and each write commits one value
 * synchronously. That activity field must be set before any call.
 */
package com.ly.a09.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmevel.mt.MartialArtsLegendActivity;

public class SL {
	
	public static String readString(String key, String defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}

	/**
	 * The second parameter is the value stored, not a default; the boolean result of commit is
	 * discarded.
	 */
	public static void writeString(String key, String defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, defValue);
		editor.commit();
	}

	public static int readInt(String key, int defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		return preferences.getInt(key, defValue);
	}

	public static void writeInt(String key, int defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, defValue);
		editor.commit();
	}

	public static boolean readBoolean(String key, boolean defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		return preferences.getBoolean(key, defValue);
	}

	public static void writeBoolean(String key, boolean defValue) {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, defValue);
		editor.commit();
	}

	/**
	 * Removes every key in "zzjh", so later reads of any key return their defaults.
	 */
	public static void removeAll() {
		SharedPreferences preferences = MartialArtsLegendActivity.act.getSharedPreferences("zzjh", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
