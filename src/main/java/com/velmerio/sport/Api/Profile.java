/*
 * Keeps the selected gym's id and name in static fields that mirror the app's default shared
 * preferences. Each getter loads its value from preferences on first use, and each setter updates
 * the field and writes it back immediately. The preferences object is created once and reused, and
 * User also uses it. ImgInfo turns one JSON image record into plain fields.
 */
package com.velmerio.sport.Api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velmerio.sport.MyApp;

import org.json.JSONObject;

public class Profile {
	/**
	 * Set on the first call to _perferences() and reused after that.
	 */
	private static SharedPreferences mPerferences = null;

	private  static String GYMId ;
	public static String getGYMId() {
		// Null means not loaded yet. If nothing is stored, the value stays null and preferences
		// are read again on the next call.
		if (GYMId == null) {
			GYMId = _perferences().getString("GYMId", null);
		}
		return GYMId;
	}
	public static void setGYMId(String gYMId) {
		GYMId = gYMId;
		// commit() writes to disk synchronously on the calling thread.
		Profile._perferences().edit().putString("GYMId", GYMId).commit();
	}
	private  static String GYMName ;
	public static String getGYMName() {
		if (GYMName == null) {
			GYMName = _perferences().getString("GYMName", null);
		}
		return GYMName;
	}
	public static void setGYMName(String gYMName) {
		GYMName = gYMName;
		Profile._perferences().edit().putString("GYMName", GYMName).commit();
	}
	public static SharedPreferences _perferences() {
		// The first call builds the preferences from the application context, so
		// MyApp.getContext() must already be available.
		if (mPerferences == null) {
			mPerferences = PreferenceManager
					.getDefaultSharedPreferences(MyApp.getContext());
		}
		return mPerferences;
	}
	public static class ImgInfo {
		public String ImgUrl;
		public String ImgUrl_small;
		public int MessageId;
		/**
		 * Missing keys become an empty string or 0 instead of throwing.
		 */
		public ImgInfo(JSONObject o){
			ImgUrl = o.optString("ImgUrl");
			ImgUrl_small = o.optString("ImgUrl_small");
			MessageId = o.optInt("MessageId");
		}
	}
}
