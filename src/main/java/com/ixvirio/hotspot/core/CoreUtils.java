package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers shared by the core and the service.
 */
public class CoreUtils
{
	/**
	 * True when Wi-Fi is the connected network and the supplicant has completed its association.
	 *
	 * @param info the connection info to check, or null to read the current one
	 */
	public static boolean isWifiConnected(Context context, WifiInfo info)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (ni == null || !ni.isConnected())
		{
			return false;
		}
		if (info == null)
		{
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			info = wm == null ? null : wm.getConnectionInfo();
		}
		return info != null && info.getSupplicantState() == SupplicantState.COMPLETED;
	}

	/**
	 * The lower-case hex of the string's UTF-8 bytes, the form SSIDs are kept in ("Cafe" gives
	 * "43616665").
	 */
	public static String hexString(String s)
	{
		return hex(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The reverse of hexString.
	 */
	public static String unhexString(String hex)
	{
		return new String(SSID.fromHex(hex), StandardCharsets.UTF_8);
	}

	/**
	 * The lower-case hex MD5 of the string's UTF-8 bytes, or null for null.
	 */
	public static String md5(String s)
	{
		if (s == null)
		{
			return null;
		}
		try
		{
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when a scan result's capabilities (e.g. "[WPA2-PSK-CCMP][ESS]") name any encryption.
	 */
	public static boolean hasSecureCapabilities(String capabilities)
	{
		return capabilities != null && capabilities.matches(".*(WEP|WPA|PSK|EAP|SAE|OWE).*");
	}

	static String hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
		{
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
