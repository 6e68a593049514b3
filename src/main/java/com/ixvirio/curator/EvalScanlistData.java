/*
 * Describes one scanned network row: its identity, display text, signal bars, rssi, and the
 * blacklisted, isInCVN and isSecure flags, plus a map of further entries in bssids. isConnected
 * compares ssid, with quotes removed, against the SSID that the wifi manager reports through the
 * running HotspotService. compareTo puts connected entries first, then isInCVN entries, then
 * non-blacklisted ones within isInCVN, and orders the rest by stronger rssi.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotService;

import java.util.concurrent.ConcurrentHashMap;

public class EvalScanlistData implements Comparable<EvalScanlistData>  {
	private static final String TAG = "EvalScanlistData";
	public String ssid;
	public String bssid;
	public int bars; // 0 to 4
	public String title;
	public String line;
	public String detail;
	public boolean blacklisted;
	public int rssi;
	public boolean isInCVN;
	public boolean isSecure;
	/**
	 * Created empty in the constructor; EvalScanlistAdapter counts its entries as extra access
	 * points.
	 */
	public ConcurrentHashMap<String,EvalScanlistData>bssids;
	
	private static final int BEFORE = -1;
	  private static final int EQUAL = 0;
	  private static final int AFTER = 1;
	
	public EvalScanlistData(String s, String b, int l, String ttl, String lne, String dtls, boolean blacklsd, boolean inCVN, boolean secure, int rssi_) {
		bssids = new ConcurrentHashMap<String,EvalScanlistData>();
		bars = l;
		title = ttl;
		line = lne;
		detail = dtls;
		ssid = s;
		bssid=b;
		blacklisted=blacklsd;
		rssi=rssi_;
		isInCVN=inCVN;
		isSecure = secure; 
	}
	
	/**
	 * Returns false when the service is not running, no SSID is reported, the reported SSID is
	 * only a pair of quotes, or anything throws. It queries the system on every call, including
	 * each call from compareTo.
	 */
	boolean isConnected() {
		try {
			// Get SSID of the connected access point
			HotspotService service = HotspotService.getInstance();
			if (service != null) {
				WifiManager wm = (WifiManager) service.getApplicationContext()
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wm.getConnectionInfo();
				if (wifiInfo != null) {
					String quotedSsidStr = wifiInfo.getSSID();
					if (quotedSsidStr != null
							&& !quotedSsidStr.contentEquals("\"\"")) {
						String ssidStr = SSID.removeQuotes(quotedSsidStr);
						if (ssidStr != null) {
							return (ssidStr.contentEquals(SSID
									.removeQuotes(ssid)));
						}
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG,"Exception in isConnected: "+e.toString());
		}
		return (false);
	}

	/**
	 * Connected comes before not connected, then isInCVN before not, then non-blacklisted before
	 * blacklisted within isInCVN, then higher rssi first, so -50 sorts before -70. Outside isInCVN
	 * blacklisting is ignored, and equal rssi returns 0.
	 */
	@Override
	public int compareTo(EvalScanlistData that) {
	    StringBuilder sb = new StringBuilder("");
	    int ret=0;
	    if (that.isInCVN) {
	        sb.append(that.ssid).append(" is in the cvn,");
	    }
        if (isInCVN) {
            sb.append(ssid).append(" is in the cvn,");
        }
	    if (that.isInCVN) {
	        sb.append(that.ssid).append(" is in the cvn,");
	    }
        if (that.blacklisted) {
            sb.append(that.ssid).append(" is blacklisted,");
        }
        if (blacklisted) {
            sb.append(ssid).append(" is blacklisted,");
        }
        sb.append(ssid).append(" rssi=").append(rssi).append(",");
        sb.append(that.ssid).append(" rssi=").append(that.rssi).append(".");
        // This class does not override equals, so this is an identity check and only the same
        // instance returns 0 here.
        if (this.equals(that)) { 
            ret=0;
        } else if (isConnected()) {
            ret= BEFORE; // connected comes first
        } else if (that.isConnected()) {
            ret= AFTER;
        } else if (isInCVN && !that.isInCVN) {
            ret= BEFORE; // ssids in the CVN come first
        } else if (that.isInCVN && !isInCVN) { 
            ret= AFTER;
        } else if (isInCVN && that.isInCVN) {
            if (!blacklisted && that.blacklisted) {
                ret= BEFORE; // within the CVN, non-blacklisted come first
            } else if (!that.blacklisted && blacklisted) {
                ret= AFTER;
            } else if (rssi > that.rssi) { // otherwise compared by rssi
                ret= BEFORE;
            } else if (that.rssi > rssi) {
                ret= AFTER;
            }
        } else if (rssi > that.rssi) {
            ret= BEFORE; // compare rssi
        } else if (that.rssi > rssi) {
            ret= AFTER;
        }
        return ret;
    }
	
}
