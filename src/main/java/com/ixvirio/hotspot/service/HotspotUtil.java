/*
 * Collects static helpers for the hotspot service: SSID conversion, package and system queries,
 * lookups in string resources, random serial numbers, date formatting and intent logging. They
 * share no state, and each call stands alone. Several of the platform queries fall back to a
 * default instead of throwing when the query fails: null for a system property, true for screen
 * state and 0 for the target API.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utility class for the Hotspot service.
 */
public class HotspotUtil {
	private static final String TAG = "HotspotUtil";

    /** Get an SSID, transforming as necessary from the Android displayable form to
     * the Hotspot internal form. */
    public static String hexSSID(String rawSSID) {
        String ssid;

        if (rawSSID == null) {
            ssid = "";
        } else {
            if (rawSSID.length() >= 2 && rawSSID.substring(0, 1).equals("\"")) {
                ssid = CoreUtils.hexString(rawSSID.substring(1, rawSSID.length() - 1));
            } else {
                ssid = rawSSID;
            }
        }
        return ssid;
    }

	/**
	 * Only the com.ixvirio.databooster package looks for peers. Any other installed
	 * com.ixvirio package counts as one. Every other host package gets false.
	 */
	public static boolean isPeerAppInstalled(Context ctx) {
		boolean isPeerAppInstalled = false;
		String ourPkg = ctx.getPackageName();
		if(ourPkg.equals("com.ixvirio.databooster")) {
			PackageManager pm = ctx.getPackageManager();
			// Flags 0 requests basic PackageInfo only; the loop stops at the first matching
			// package.
			List<PackageInfo> pkgs = pm.getInstalledPackages(0);
			for (PackageInfo pkg : pkgs) {
				if (pkg.packageName.startsWith("com.ixvirio")
						&& (! pkg.packageName.equals(ourPkg))) {
					isPeerAppInstalled = true;
					break;
				}
			}
		}
		return isPeerAppInstalled;
	}
	
	public static long timeNow() {
		return System.currentTimeMillis();
	}
	
	/**
	 * The resource holds a comma-separated list. Each entry is trimmed and compared
	 * case-sensitively with ssid, which is not trimmed, and StringTokenizer skips empty entries,
	 * so "A, B,,C" matches A, B and C.
	 */
	public static boolean isStaticallyBlacklisted(Context ctx, String ssid) {
		String ssids = ctx.getString(R.string.ds_statically_blacklisted_ssids);
		if (ssids != null && ssids.length() != 0 && ssids.trim().length() != 0) {
			StringTokenizer strok = new StringTokenizer(ssids, ",");
			while(strok.hasMoreTokens()) {
				String next_ssid = strok.nextToken().trim();
				if(next_ssid.equals(ssid)) return true;
			}
		}
		return false;
	}

	/**
	 * Reads a system property by reflection on android.os.SystemProperties; any of the caught
	 * reflection failures leaves the result null.
	 */
	public static String getAndroidSystemProperty(String key) {
		String value = null;
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			value = (String)get.invoke(null, key);
		} catch(IllegalArgumentException ire) {
		} catch(ClassNotFoundException cnfe) {
		} catch(NoSuchMethodException nsme) {
		} catch(IllegalAccessException iae) {
		} catch(InvocationTargetException ite) {
		}
		return value;
	}
	
	/**
	 * Assumes the screen is on when no power service is available.
	 */
	public static boolean isScreenOn(Context ctx) {
		boolean screenOn = true;
		Object powerService = ctx.getSystemService(Context.POWER_SERVICE);
		if (powerService != null) {
			PowerManager pm = (PowerManager)powerService;
			screenOn = pm.isScreenOn();
		}
		return screenOn;
	}

    // Picks the analytics implementation named in the configuration.
    public static HotspotAnalytics selectHotspotAnalytics(Context context) {
        String cl = context.getString(R.string.ds_hotspot_analytics_class);

        if (cl != null) {
            // Matching is by substring, so any configured class name that does not contain
            // NullHotspotAnalytics selects AliveCheckAnalytics.
            if (cl.contains("NullHotspotAnalytics")) {
                return new NullHotspotAnalytics(context);
            } else {
                return new AliveCheckAnalytics(context);
            }
        } else {
            return new NullHotspotAnalytics(context);
        }
    }

    /**
     * The first digit is drawn from 1 to 9, so the number has no leading zero and always has
     * serialLength digits; for 3 it yields a value from 100 to 999. serialLength must be at least
     * 1, and beyond 18 digits the value can exceed Long.MAX_VALUE, which makes parseLong throw
     * NumberFormatException.
     */
    public static long generateRandom(int serialLength) {
        Random random = new Random();
        char[] serial = new char[serialLength];
        serial[0] = (char) ((int) random.nextInt(9) + (int) '1');
        for(int i = 1; i < serialLength; i++)
            serial[i] = (char)((int)random.nextInt(10) + (int)'0');

        return Long.parseLong(new String(serial));
    }
    
    /**
     * Formats in the device's default time zone and locale, since neither the formatter nor the
     * Calendar is given one.
     */
    public static String getDateString(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * Appends extras in keySet order as "[ key: value, ... ]": with extras a=1 and b=2 the buffer
     * gets "[ a: 1, b: 2 ]", the comma following every entry but the last.
     */
    public static void printIntentExtras(Intent intent, StringBuilder buffer) {
        buffer.append('[');
        
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            int size = keys.size();
            int keyCount = 0;
            for (String key : keys) {
                buffer.append(' ');
                buffer.append(key);
                buffer.append(": ");
                buffer.append(extras.get(key));
                if(keyCount < size - 1) {
                    buffer.append(',');
                }
                keyCount++;
            }
            buffer.append(" ]");
        }
        
    }
    
    /**
     * Returns 0 if the package lookup fails, and logs the target and device API levels in either
     * case.
     */
    static int targetApi(Context ctx) {
    	int targetApi = 0;
    	try {
	    	PackageManager pm = ctx.getPackageManager();
	    	ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), 0);
	    	targetApi = ai.targetSdkVersion;
    	} catch(Exception e) {
    		Hotspot.hotspotLog(TAG, "Exception getting target API version: "+e.toString());
    	}
    	Hotspot.hotspotLog(TAG, "Target API: "+targetApi+"; Device API: "+Build.VERSION.SDK_INT);
    	return targetApi;
    }
}
