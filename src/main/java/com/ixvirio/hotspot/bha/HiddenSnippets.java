/*
 * Static helpers that query Android system services about wifi: the current network's SSID through
 * WifiManager, whether the wifi network is connected through ConnectivityManager, and whether
 * airplane mode is on through the settings provider. Each method takes a Context, shares nothing
 * with the others but the log tag, and reports failure as null or false rather than throwing.
 */
package com.ixvirio.hotspot.bha;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Method;

public class HiddenSnippets 
{
    private static String TAG = "HiddenSnippets";
	
    /**
     * @internal
     */
	public static SSID getCurrentSSID(Context context)
	{
		SSID ssid = null;
		WifiManager wm = null;
		// Get the current SSID.
        wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // The result is null only when WifiManager is unavailable; otherwise an SSID is built
            // from whatever connection info is reported.
            ssid = new SSID(wm.getConnectionInfo());
        }
		return ssid;
	}
	
    /**
     * @internal
     */
	public static boolean isWifiConnected(Context context)
	{
		boolean returnvalue = false;
		Hotspot.hotspotLog(TAG, "isWifiConnected ");
    	
    	ConnectivityManager cm =
    	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	       
    	Hotspot.hotspotLog(TAG, "isWifiConnected object retreived");
    	if(null != cm)
    	{
    		 NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		 // Without a wifi NetworkInfo the method keeps its false default.
    		 if(null != mWifi)
    			 returnvalue = mWifi.isConnected();
    	}
    	else
    	{
    		Hotspot.hotspotLog(TAG, "error!");
    	}
    	
    	return returnvalue;
	}
	
    /**
     * @internal
     */
	public static boolean isAirplaneMode(Context context)
	{
		int on = 0;
		
		try {
			// Reflection reads the airplane-mode key from Settings.Global and calls its getInt
			// without a default, so an unset key or a missing class throws into the fallback
			// below.
			Class<?> sg = Class.forName("android.provider.Settings$Global");
			String sn = (String) sg.getDeclaredField("AIRPLANE_MODE_ON").get(null);
			Method m = sg.getDeclaredMethod("getInt", ContentResolver.class, String.class);
			on = (Integer)m.invoke(null, context.getContentResolver(), sn);
		} catch (Exception e1) {
			/* If we can't call that, fall back to the system settings value. */
			try {
				// The Settings.System fallback runs only below API 17; on newer versions a failure
				// leaves on at 0, so false is returned.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
					on = android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
				}
			} catch (Exception e2) {	
			
			}
		
		}
		
		// Any nonzero setting value counts as airplane mode on.
		if(on != 0)
			return true;
		else
			return false;
	}
		
}
