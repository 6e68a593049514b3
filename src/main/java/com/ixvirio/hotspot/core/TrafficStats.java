package com.ixvirio.hotspot.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

/**
 * A snapshot of the byte counters since boot, split into mobile and Wi-Fi. Mobile bytes are read
 * from the policy's mobile interfaces when it names any, otherwise from the platform's mobile
 * counters; Wi-Fi bytes are the rest of the device's traffic.
 */
public class TrafficStats
{
	private static String sMobileInterfaces = null;
	private static HashMap<String, HashMap<String, Object>> sStatsPolicies = null;

	private final long mMobileRx;
	private final long mMobileTx;
	private final long mWifiRx;
	private final long mWifiTx;

	public TrafficStats()
	{
		String ifaces = mobileInterfaces();
		long rx = 0;
		long tx = 0;
		if (ifaces == null || ifaces.trim().isEmpty())
		{
			rx = android.net.TrafficStats.getMobileRxBytes();
			tx = android.net.TrafficStats.getMobileTxBytes();
		}
		else
		{
			for (String iface : ifaces.split(","))
			{
				rx += Math.max(0, interfaceBytes(iface.trim(), true));
				tx += Math.max(0, interfaceBytes(iface.trim(), false));
			}
		}
		mMobileRx = Math.max(0, rx);
		mMobileTx = Math.max(0, tx);
		mWifiRx = Math.max(0, android.net.TrafficStats.getTotalRxBytes() - mMobileRx);
		mWifiTx = Math.max(0, android.net.TrafficStats.getTotalTxBytes() - mMobileTx);
	}

	/**
	 * @param interfaces comma-separated names of the mobile data interfaces, e.g. "rmnet0,rmnet1";
	 *        null or empty uses the platform's mobile counters
	 */
	public static void setMobileInterfaces(String interfaces)
	{
		sMobileInterfaces = interfaces;
	}

	/**
	 * @param policies per device model (Build.MODEL), settings that replace the general ones; the
	 *        only one read is "mobile-interfaces"
	 */
	public static void setAllStatsPolicies(HashMap<String, HashMap<String, Object>> policies)
	{
		sStatsPolicies = policies;
	}

	private static String mobileInterfaces()
	{
		HashMap<String, HashMap<String, Object>> policies = sStatsPolicies;
		HashMap<String, Object> policy = policies == null ? null : policies.get(Build.MODEL);
		if (policy != null && policy.get("mobile-interfaces") instanceof String)
		{
			return (String) policy.get("mobile-interfaces");
		}
		return sMobileInterfaces;
	}

	/** 0 when the counter cannot be read (no such interface, or no stats service to ask). */
	private static long interfaceBytes(String iface, boolean rx)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 31)
			{
				return rx ? android.net.TrafficStats.getRxBytes(iface) : android.net.TrafficStats.getTxBytes(iface);
			}
			try (BufferedReader r = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/statistics/" + (rx ? "rx_bytes" : "tx_bytes"))))
			{
				return Long.parseLong(r.readLine().trim());
			}
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public long getWifiRxBytes()
	{
		return mWifiRx;
	}

	public long getWifiTxBytes()
	{
		return mWifiTx;
	}

	public long getMobileRxBytes()
	{
		return mMobileRx;
	}

	public long getMobileTxBytes()
	{
		return mMobileTx;
	}
}
