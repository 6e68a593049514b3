package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Typed access to the client policy, a property list. The default client policy ships as
 * R.raw.ds_default_client_policy; a downloaded policy, saved as POLICY_FILE in the app's files
 * directory, replaces its values key by key. A key is looked up in this order: the user's own value
 * (while the policy lists the key under "user-settable"), the registered overrides, the
 * downloaded policy, the default policy, and last the getter's default.
 */
public class HotspotPolicy {
	private static final String TAG = "HotspotPolicy";

	/** Where the downloaded policy is kept, in Context.getFilesDir(). */
	public static final String POLICY_FILE = "hotspot-policy.plist";
	/** The downloaded policy that was in force before the last reloadPolicy(). */
	private static final String OLD_POLICY_FILE = "hotspot-policy-old.plist";
	private static final String USER_VALUES = "hotspotpolicy";
	private static final String USER_SETTABLE = "user-settable";

	/**
	 * Supplies values that take the place of the policy's own, e.g. per QoE algorithm version.
	 */
	public interface PolicyOverride {
		/** Called after the policy has been reloaded. */
		void reloadPolicy();

		/** @return the value to use for key, or null to leave it to the policy */
		NSObject objectForKey(String key);
	}

	private static NSDictionary sDefaultPolicy;

	private final Context mContext;
	private final boolean mOld;
	private final List<PolicyOverride> mOverrides = new CopyOnWriteArrayList<PolicyOverride>();
	private volatile NSDictionary mPolicy;
	private String mName = "default";

	public HotspotPolicy(Context context) {
		this(context, false);
	}

	/**
	 * @param old true for the policy in force before the last reloadPolicy(), the baseline that a
	 *            reloaded policy is compared with
	 */
	public HotspotPolicy(Context context, boolean old) {
		mContext = context;
		mOld = old;
		mPolicy = read(policyFile(old ? OLD_POLICY_FILE : POLICY_FILE));
	}

	private File policyFile(String name) {
		return new File(mContext.getFilesDir(), name);
	}

	private static NSDictionary read(File f) {
		if (!f.exists()) {
			return null;
		}
		try {
			NSObject o = PropertyListParser.parse(f);
			if (o instanceof NSDictionary) {
				return (NSDictionary) o;
			}
			hotspotLog(TAG, "policy " + f + " is not a dictionary");
		} catch (Exception e) {
			hotspotLog(TAG, "cannot read policy " + f + ": " + e);
		}
		return null;
	}

	private NSDictionary defaultPolicy() {
		synchronized (HotspotPolicy.class) {
			if (sDefaultPolicy == null) {
				try (InputStream in = mContext.getResources().openRawResource(R.raw.ds_default_client_policy)) {
					sDefaultPolicy = (NSDictionary) PropertyListParser.parse(in);
				} catch (Exception e) {
					hotspotLog(TAG, "cannot read the default client policy: " + e);
					sDefaultPolicy = new NSDictionary();
				}
			}
			return sDefaultPolicy;
		}
	}

	private SharedPreferences userValues() {
		return mContext.getSharedPreferences(USER_VALUES, Context.MODE_PRIVATE);
	}

	/** The downloaded value, else the default one. */
	private NSObject policyValue(String key) {
		NSDictionary policy = mPolicy;
		NSObject o = (policy == null) ? null : policy.objectForKey(key);
		return (o != null) ? o : defaultPolicy().objectForKey(key);
	}

	private NSObject objectForKey(String key) {
		if (key == null) {
			return null;
		}
		SharedPreferences user = userValues();
		if (user.contains(key) && isUserSettable(key)) {
			return new NSNumber(user.getBoolean(key, false));
		}
		for (PolicyOverride override : mOverrides) {
			NSObject o = override.objectForKey(key);
			if (o != null) {
				return o;
			}
		}
		return policyValue(key);
	}

	public int getValueInteger(String key) {
		return getValueInteger(key, 0);
	}

	public int getValueInteger(String key, int defaultValue) {
		NSObject o = objectForKey(key);
		return (o instanceof NSNumber) ? ((NSNumber) o).intValue() : defaultValue;
	}

	public boolean getValueBoolean(String key) {
		return getValueBoolean(key, false);
	}

	public boolean getValueBoolean(String key, boolean defaultValue) {
		NSObject o = objectForKey(key);
		return (o instanceof NSNumber) ? ((NSNumber) o).boolValue() : defaultValue;
	}

	public double getValueDouble(String key) {
		return getValueDouble(key, 0.0);
	}

	public double getValueDouble(String key, double defaultValue) {
		NSObject o = objectForKey(key);
		return (o instanceof NSNumber) ? ((NSNumber) o).doubleValue() : defaultValue;
	}

	/**
	 * @return the string stored under key, a number in text form, or null when absent
	 */
	public String getValueString(String key) {
		NSObject o = objectForKey(key);
		if (o instanceof NSString) {
			return ((NSString) o).getContent();
		}
		return (o instanceof NSNumber) ? o.toString() : null;
	}

	/**
	 * @return the array stored under key, or null
	 */
	public NSObject[] getValueArray(String key) {
		NSObject o = objectForKey(key);
		return (o instanceof NSArray) ? ((NSArray) o).getArray() : null;
	}

	/**
	 * @return the dictionary stored under key as Java values (Integer, Double, Boolean, String,
	 *         Object[], HashMap), or null
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getDictionaryValues(String key) {
		NSObject o = objectForKey(key);
		return (o instanceof NSDictionary) ? (Map<String, Object>) o.toJavaObject() : null;
	}

	/**
	 * @return the dictionaries held in the dictionary under key, by their keys; entries that are
	 *         not dictionaries are left out. Null when there is no such dictionary.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, HashMap<String, Object>> getDictOfDicts(String key) {
		Map<String, Object> dict = getDictionaryValues(key);
		if (dict == null) {
			return null;
		}
		HashMap<String, HashMap<String, Object>> ret = new HashMap<String, HashMap<String, Object>>();
		for (Map.Entry<String, Object> e : dict.entrySet()) {
			if (e.getValue() instanceof HashMap) {
				ret.put(e.getKey(), (HashMap<String, Object>) e.getValue());
			}
		}
		return ret;
	}

	/**
	 * @return the strings of the array stored under key in the dictionary under dictKey; empty when
	 *         either is missing
	 */
	public ArrayList<String> getArrayOfStringsFromDict(String dictKey, String key) {
		ArrayList<String> ret = new ArrayList<String>();
		Map<String, Object> dict = getDictionaryValues(dictKey);
		Object list = (dict == null) ? null : dict.get(key);
		if (list instanceof Object[]) {
			for (Object s : (Object[]) list) {
				ret.add(String.valueOf(s));
			}
		}
		return ret;
	}

	/**
	 * @return true when the policy's "user-settable" array names key
	 */
	public boolean isUserSettable(String key) {
		NSObject o = policyValue(USER_SETTABLE);
		if (o instanceof NSArray) {
			for (NSObject k : ((NSArray) o).getArray()) {
				if (k instanceof NSString && ((NSString) k).getContent().equals(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the user's value for key. It lasts across restarts and counts while the policy lets
	 * the user set the key.
	 */
	public void setValueBoolean(String key, boolean value) {
		userValues().edit().putBoolean(key, value).apply();
		hotspotLog(TAG, "user value " + key + " = " + value);
	}

	/**
	 * Reads the downloaded policy again, after keeping the one read before as the baseline that
	 * HotspotPolicy(context, true) returns, then tells the overrides.
	 */
	public synchronized void reloadPolicy() {
		if (!mOld) {
			File old = policyFile(OLD_POLICY_FILE);
			try {
				if (mPolicy != null) {
					PropertyListParser.saveAsXML(mPolicy, old);
				} else {
					old.delete();
				}
			} catch (Exception e) {
				hotspotLog(TAG, "cannot keep the previous policy: " + e);
			}
		}
		mPolicy = read(policyFile(mOld ? OLD_POLICY_FILE : POLICY_FILE));
		for (PolicyOverride override : mOverrides) {
			override.reloadPolicy();
		}
	}

	/**
	 * Names the policy after the area the device is in ("default" when unknown); the name is
	 * shown with the policy.
	 */
	public void setPolicyName(String name) {
		mName = name;
	}

	public void addOverride(PolicyOverride override) {
		mOverrides.add(override);
	}

	public String dumpDefaultClientPolicy() {
		return "default client policy: " + defaultPolicy().toXMLPropertyList();
	}

	/**
	 * The values in force, without the overrides.
	 */
	@Override
	public String toString() {
		NSDictionary values = defaultPolicy().clone();
		NSDictionary policy = mPolicy;
		if (policy != null) {
			values.putAll(policy);
		}
		for (Map.Entry<String, ?> e : userValues().getAll().entrySet()) {
			if (e.getValue() instanceof Boolean && isUserSettable(e.getKey())) {
				values.put(e.getKey(), e.getValue());
			}
		}
		return "policy '" + mName + "'" + (mOld ? " (previous)" : "") + ": " + values.toASCIIPropertyList();
	}
}
