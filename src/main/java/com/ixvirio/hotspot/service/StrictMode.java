package com.ixvirio.hotspot.service;

/**
 * Relaxes android.os.StrictMode for the calling thread. The platform class is looked up by name,
 * so a platform without it reports ClassNotFoundException instead of failing to link.
 */
public class StrictMode {
	/**
	 * Lets the calling thread use the disk and the network.
	 */
	public void permitAll() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
		android.os.StrictMode.setThreadPolicy(
				new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
}
