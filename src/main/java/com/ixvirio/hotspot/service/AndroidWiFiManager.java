/*
 * Wraps the platform WifiManager behind the WiFiManager interface. Most methods catch exceptions,
 * log them through Hotspot.hotspotLog and return a fallback value: null, false, -1 or
 * INVALID_NETWORK_ID. addNetwork, enableNetwork and removeNetwork each finish with
 * saveConfiguration, which calls the platform only up to API 24 and otherwise just reports
 * success. addNetwork rewrites the SSID format by API level before adding. Scan calls run only
 * when HotspotService reports scan permission, and the access-point state is read through
 * reflection.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * AndroidWiFiManager implements generic WiFiManager interface for Android
 *
 */
public class AndroidWiFiManager implements WiFiManager {
	private static final String TAG = "AndroidWiFiManager";
	private WifiManager mWm;

	public AndroidWiFiManager(Context ctx) {
		// The application context is used so this object does not hold the caller's context, such
		// as an activity.
		mWm = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

    private boolean saveConfiguration() {
        boolean ret = false;

        try {
            // API 24 and below calls the platform save and returns its result; above 24 this
            // returns true without saving. An exception gives false.
            if (Build.VERSION.SDK_INT <= 24) {
                if (mWm.saveConfiguration()) {
                    ret = true;
                } else {
                    Hotspot.hotspotLog(TAG, "Saving configuration failed");
                }
            } else {
                // saveConfiguration is not called above API 24
                ret = true;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in saveConfiguration: " + e.toString());
        }

        return ret;
    }

    /** {@inheritDoc} */
	public void terminate() {
		// do nothing for Android
	}

    /** {@inheritDoc} */
	public int addNetwork(WifiConfiguration cfg) {
        // Returned unchanged if an exception is thrown or if the network was added but saving
        // failed.
        int ret = WifiConfiguration.INVALID_NETWORK_ID;

        try {
            // Above API 24 the SSID is sent in quoted form: a value that is already quoted is
            // kept, and a value that parses as an SSID is replaced by its string form wrapped in
            // quotes, for example abc becoming "abc". A value that fails to parse is kept as it
            // is.
            if (Build.VERSION.SDK_INT > 24) {
                String ssid = cfg.SSID;
                // An empty SSID gives last = -1 and charAt(0) throws, as does a null SSID; the
                // outer catch then returns INVALID_NETWORK_ID without adding anything.
                int last = ssid.length()-1;
                if (ssid.charAt(0) == '"' && ssid.charAt(last) == '"') {
                    Hotspot.hotspotLog(TAG, "(Oreo) Not changing quoted SSID: " + ssid);
                } else {
                    try {
                        // Try to parse the SSID as a hex SSID; if that works,
                        // use its string form in quotes.
                        SSID _ssid = new SSID(ssid);
                        ssid = String.format(Locale.US, "\"%s\"", _ssid.toString());
                        Hotspot.hotspotLog(TAG, "(Oreo) Changing hex SSID: " + cfg.SSID);
                    } catch (Exception e) {
                        // Not a hex string
                        Hotspot.hotspotLog(TAG, "(Oreo) Not changing SSID: " + ssid);
                    }
                }
                cfg.SSID = ssid;
                Hotspot.hotspotLog(TAG, "(Oreo) Using SSID: '" + cfg.SSID + "'");
            } else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ) {
                // Do SSID fixup for Lollipop
                String ssid = cfg.SSID;
                int last = ssid.length()-1;
                if (ssid.charAt(0) == '"' && ssid.charAt(last) == '"') {
                    ssid = ssid.substring(1,last);
                    Hotspot.hotspotLog(TAG, "(Lollipop) Changing quoted SSID: " + cfg.SSID);
                } else {
                    try {
                        // Try to parse the SSID as a hex SSID; if that works,
                        // use its string form.
                        SSID _ssid = new SSID(ssid);
                        ssid = _ssid.toString();
                        Hotspot.hotspotLog(TAG, "(Lollipop) Changing hex SSID: " + cfg.SSID);
                    } catch (Exception e) {
                        // Not a hex string
                        Hotspot.hotspotLog(TAG, "(Lollipop) Not changing SSID: " + ssid);
                    }
                }
                cfg.SSID = ssid;
                Hotspot.hotspotLog(TAG, "(Lollipop) Replaced SSID with '" + cfg.SSID + "'");
            }

            int result = mWm.addNetwork(cfg);
            // A non-negative id means the network was added, but the id is returned only if saving
            // also succeeds; otherwise the caller gets INVALID_NETWORK_ID even though the network
            // exists.
            if (result >= 0) {
                Hotspot.hotspotLog(TAG, "Added " + result);
                if (saveConfiguration()) {
                    ret = result;
                } else {
                    Hotspot.hotspotLog(TAG, "Failed to save configuration for " + result);
                }
            } else {
                // A negative platform result is passed through as is.
                ret = result;
            }

        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in addNetwork: " + e.toString());
        }

        return ret;
	}

    /** {@inheritDoc} */
	public int enableNetwork(int netId, boolean disableOthers) {
		int ret = -1;

		try {
			// Returns 0 only when both steps succeed; because of short-circuiting, no save is
			// attempted when enabling fails.
			if (mWm.enableNetwork(netId, disableOthers) && saveConfiguration()) {
				ret = 0;
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in enableNetwork: " + e.toString());
		}

		return ret;
	}

    /** {@inheritDoc} */
	public int removeNetwork(int netId) {
		int ret = 0;

		try {
            // The save runs even when removal fails; failure of either step, or an exception,
            // yields -1.
            if (!mWm.removeNetwork(netId)) {
            	ret = -1;
            }
			if (!saveConfiguration()) {
				ret = -1;
			}
		} catch (Exception e) {
			ret = -1;
			Hotspot.hotspotLog(TAG, "Exception in removeNetwork: " + e.toString());
		}

		return ret;
	}

    /** {@inheritDoc} */
	public void startScan() {
		try {
            // Without scan permission no scan starts and no error is logged.
            if (HotspotService.getInstance().haveScanPermission()) {
                mWm.startScan();
            }
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in startScan: " + e.toString());
		}
	}

    /** {@inheritDoc} */
	public List<ScanResult> getScanResults() {
		List<ScanResult> ret = null;
		try {
            // Returns null both when permission is missing and on an exception, so callers must
            // handle null as well as an empty list.
            if (HotspotService.getInstance().haveScanPermission()) {
                ret = mWm.getScanResults();
            }
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getScanResults: " + e.toString());
		}
		return ret;
	}
	
    /** {@inheritDoc} */
	public List<WifiConfiguration> getConfiguredNetworks() {
		List<WifiConfiguration> ret = null;
		try {
			// Null on exception; callers cannot tell that apart from a null platform result.
			ret = mWm.getConfiguredNetworks();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getConfiguredNetworks: " + e.toString());
		}
		return ret;
	}

	/** {@inheritDoc} */
	public void disconnect() {
		try {
			mWm.disconnect();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in disconnect: " + e.toString());
		}		
	}
    /** {@inheritDoc} */
	public void reassociate() {
		try {
			mWm.reassociate();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in reassociate: " + e.toString());
		}		
	}
    /** {@inheritDoc} */
	public void reconnect() {
		try {
			mWm.reconnect();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in reconnect: " + e.toString());
		}		
	}
    /** {@inheritDoc} */
	public WifiInfo getConnectionInfo() {
		WifiInfo ret = null;
		try {
			ret = mWm.getConnectionInfo();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in getConnectionInfo: " + e.toString());
		}			
		return ret;
	}

    /** {@inheritDoc} */
	public WifiManager.WifiLock createWifiLock(int lockType, String tag) {
		WifiManager.WifiLock ret = null;
		try {
			ret = mWm.createWifiLock(lockType, tag);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in createWifiLock: " + e.toString());
		}			
		return ret;
	}

    /** {@inheritDoc} */
	public boolean setWifiEnabled(boolean enable) {
		boolean ret = false;
		try {
			ret = mWm.setWifiEnabled(enable);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in setWifiEnabled: " + e.toString());
		}			
		return ret;
	}

    /** {@inheritDoc} */
	public boolean isWifiEnabled() {
		boolean ret = false;
		try {
			ret = mWm.isWifiEnabled();
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isWifiEnabled: " + e.toString());
		}			
		return ret;
	}

    /** {@inheritDoc} */
	public boolean isWifiApEnabled() {
		boolean ret = false;
		
		try {
			// getWifiApState and the two state constants are looked up on the runtime class. A
			// missing method throws NoSuchMethodException, which the outer catch turns into false;
			// a missing constant returns false at once.
			Class<?> c = mWm.getClass();
			Method function = c.getMethod("getWifiApState");
			
			Field field = null;
			int enabling = 0;
			try {
				field = c.getField("WIFI_AP_STATE_ENABLING");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLING");
				return ret;
			}
			try {
				// getInt reads a static field, so the object argument is ignored.
				enabling = field.getInt(c);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
				return ret;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
				return ret;
			}

			int enabled = 0;
			try {
				field = c.getField("WIFI_AP_STATE_ENABLED");
			} catch (NoSuchFieldException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: NoSuchFieldException: WIFI_AP_STATE_ENABLED");
				return ret;
			}
			try {
				enabled = field.getInt(c);
			} catch (IllegalArgumentException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalArgumentException: getInt");
				return ret;
			} catch (IllegalAccessException e) {
				Hotspot.hotspotLog(TAG, "isWifiApEnabled: IllegalAccessException: getInt");
				return ret;
			}
			
			int state =  (Integer)function.invoke(mWm);
			// The access point counts as on when it is either fully enabled or still enabling.
			ret =  (state == enabled) || (state == enabling);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "Exception in isWifiApEnabled: " + e.toString());
		}			
		return ret;
	}
}
