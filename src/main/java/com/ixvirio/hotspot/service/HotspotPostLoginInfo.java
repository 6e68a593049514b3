package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last post-login message (title, text, link), which VenueMessage shows again and tells a new
 * message from. It is kept in the service preferences under post-login-title, -message and -url.
 */
public class HotspotPostLoginInfo {

	private String mMessage = null;
	private String mTitle = null;
	private String mUrl = null;

	public String getMessage() {
		return mMessage;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getURL() {
		return mUrl;
	}

	/** Reads the saved message back. */
	public void restorePostLoginInfo() {
		SharedPreferences sp = HotspotService.getInstance().getSharedPreferences("hotspotservice",
				Context.MODE_PRIVATE);
		mMessage = sp.getString("post-login-message", null);
		mTitle = sp.getString("post-login-title", null);
		mUrl = sp.getString("post-login-url", null);
	}
}
