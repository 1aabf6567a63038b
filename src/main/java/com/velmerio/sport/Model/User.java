/*
 * Holds a user's name, avatar, profile text, sex and id, filled from JSON. instanse() always hands
 * back one shared, lazily created User, while otherInstanse() builds a new one each time. The
 * shared user's id is persisted through Profile's preferences, and another user's id lives only in
 * memory.
 */
package com.velmerio.sport.Model;

import com.velmerio.sport.Api.Profile;

import org.json.JSONObject;

public class User {
	private static User user = null;
	public static User instanse() {
		if (user == null)
			user = new User();
		return user;
	}
	public static User otherInstanse() {
		return new User();
	}
	private User() {
	}
	/**
	 * Missing fields become "" or 0. If "UserId" is absent, the current id is kept instead of
	 * being reset to 0.
	 */
	public void setUser(JSONObject o) {
		Name = o.optString("Name");
		Avatar_small = o.optString("Avatar_small");
		mProfile = o.optString("Profile");
		Sex = o.optInt("Sex",0);
		if (o.has("UserId")) {
			this.UserId = o.optInt("UserId",0);
		}
	}

	public String Name;
	public String Avatar_small;
	public String mProfile;
	public int Sex;

	private int UserId;

	/**
	 * 0 means not loaded. The value is read from preferences, and it stays 0 while nothing is
	 * stored.
	 */
	public int getMyUserId() {
		if (UserId == 0) {
			UserId = Profile._perferences().getInt("UserId", 0);
		}
		return UserId;
	}

	public void setMyUserId(int UserId) {
		this.UserId = UserId;
		Profile._perferences().edit().putInt("UserId", this.UserId).commit();
	}
	/**
	 * Returns the in-memory id only, with no preference lookup.
	 */
	public int getOtherUserId() {
		return UserId;
	}

	public void setOtherUserId(int userId) {
		UserId = userId;
	}

}
