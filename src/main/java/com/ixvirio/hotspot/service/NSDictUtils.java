package com.ixvirio.hotspot.service;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

/**
 * Typed reads from a property-list dictionary.
 */
public class NSDictUtils {
	/**
	 * @return the number stored under key as an int; 0 when the key is absent or not a number
	 */
	public static int intValueForKey(NSDictionary dict, String key) {
		NSObject o = objectValueForKey(dict, key);
		return (o instanceof NSNumber) ? ((NSNumber) o).intValue() : 0;
	}

	public static boolean keyExists(NSDictionary dict, String key) {
		return dict != null && dict.containsKey(key);
	}

	/**
	 * @return the value stored under key, or null
	 */
	public static NSObject objectValueForKey(NSDictionary dict, String key) {
		return (dict == null) ? null : dict.objectForKey(key);
	}
}
