/*
 * Represents one access point seen in a Wi-Fi scan: its SSID, BSSID, capability string, signal
 * strength and timestamp, plus managed, portal, preferred, private and blacklisted state. An entry
 * is built either from scan data or from the JSON string made by serialize, and in both paths the
 * SSID's security can be derived from the capability string. compareTo ranks entries for choosing
 * a network: the connected network first, then managed ones, then non-blacklisted among managed,
 * then stronger RSSI. Blacklist state changes go through setBlacklistedUntil, which
 * updateBlackList also uses, so the state constant and the expiry time stay in step.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanEntry implements Comparable<ScanEntry> {
    private static final String TAG = "ScanEntry";
    private static final int BEFORE = -1;
    private static final int EQUAL =   0;
    private static final int AFTER =   1;

    // "blacklisted" is a three-valued state.
    public final static int PERMANENTLY_BLACKLISTED = -1;
    public final static int NOT_BLACKLISTED = 0;
    public final static int BLACKLISTED = 1;

    public SSID ssid;
    public String bssid;
    public String capabilities;
    public int rssi;
    public long timestamp;
    public boolean inserted;
    /**
     * Boxed so that null means unknown; isManaged and isPortal read null as false, and serialize
     * omits null values.
     */
    public Boolean managed;
    public Boolean portal;

    /**
     * Holds one of the three constants above; isBlacklisted treats both permanent and timed
     * blacklisting as blacklisted.
     */
    private int blacklisted;
    private long blacklistedUntil;

    private boolean privateNetwork = false;
    private boolean preferred = false;

    // when this AP was first seen in a scan
    private long firstSeen;

    // 802.11 capabilities string, e.g. [ESS-WPA2-CCMP]
    public ScanEntry(SSID _ssid, String _bssid, String _caps, int _rssi, long _timestamp) {
        firstSeen = 0;
        blacklistedUntil = 0;
        ssid = _ssid;
        bssid = _bssid;
        capabilities = _caps;
        rssi = _rssi;
        timestamp = _timestamp;
        managed = null;
        portal = null;
        blacklisted = NOT_BLACKLISTED;

        // Security is inferred only when the SSID does not already know it and capabilities exist.
        // With null capabilities and unknown security, isSecure later throws
        // SecurityUnknownException.
        if ((ssid.secure() == null) && (capabilities != null)) {
            ssid.setSecurity(secureCapabilities());
        }
    }

    // ScanEntry can be re-constructed from the JSONObject string produced by serialize()
    public ScanEntry (String serialized) {
        try {
            JSONObject o = new JSONObject(serialized);
            ssid = new SSID(o.getString("ssid"));
            bssid = o.getString("bssid");
            capabilities = o.getString("capabilities");
            rssi = o.getInt("rssi");
            timestamp = o.getLong("timestamp");
            // managed and portal are optional in the JSON; a missing key makes getBoolean throw
            // JSONException, which maps back to null (unknown).
            try {
                managed = (boolean) o.getBoolean("managed");
            } catch (JSONException ignored) {
                managed = null;
            }
            try {
                portal = o.getBoolean("portal");
            } catch (JSONException ignored) {
                portal = null;
            }
            // never blacklisted when coming from serialized string.
            blacklisted = NOT_BLACKLISTED;

            // Unlike the scan constructor, this path always recomputes security from capabilities;
            // firstSeen and blacklistedUntil keep their default of 0.
            ssid.setSecurity(secureCapabilities());
        } catch (Exception e) {
            // Any failure, including a missing required key such as bssid or rssi, surfaces as
            // IllegalArgumentException without the original cause attached.
            throw new IllegalArgumentException("Bad serialized data");
        }
    }

	public String serialize() {
        try {
            JSONObject o = new JSONObject();
            // The SSID is written in its hex form, and the String constructor passes that string
            // straight back into new SSID.
            o.put("ssid", ssid.getHexSsid());
            o.put("bssid", bssid);
            o.put("capabilities", capabilities);
            o.put("rssi", rssi);
            o.put("timestamp", timestamp);
            if (managed != null) {o.put("managed", managed);}
            if (portal != null) {o.put("portal", portal);}

            return o.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to serialize");
        }
	}

    // the first time this ScanEntry was observed in scanning; 0 until set.
    public long getFirstSeen() {
        return firstSeen;
    }

    public ScanEntry setFirstSeen(long t) {
        firstSeen = t;
        return this;
    }

    // time until which this entry is blacklisted; 0 if not, negative if permanently.
    public long getBlacklistedUntil() {
        return blacklistedUntil;
    }

    /**
     * Worked cases with now = 1000: t = 2000 or t = 1000 gives BLACKLISTED until that time; t =
     * 500 has already expired, so the entry becomes NOT_BLACKLISTED and 0 is stored; t = 0 clears
     * the blacklist; any negative t gives PERMANENTLY_BLACKLISTED and the negative value is kept.
     */
    public ScanEntry setBlacklistedUntil(long t, long now) {
        if (t > 0) {
            if (t >= now) {
                blacklisted = BLACKLISTED;
            } else {
                blacklisted = NOT_BLACKLISTED;
                t = 0;
            }
        } else {
            if (t == 0) {
                blacklisted = NOT_BLACKLISTED;
            } else {
                blacklisted = PERMANENTLY_BLACKLISTED;
            }
        }

        blacklistedUntil = t;

        return this;
    }

    public boolean isBlacklisted() {
        return (blacklisted != NOT_BLACKLISTED);
    }

    /**
     * The table is keyed by hex SSID, so every BSSID broadcasting the same SSID inherits the same
     * expiry. An SSID absent from the table keeps its current state.
     */
    public ScanEntry updateBlackList(HashMap<String, Long> table, long now) {
        final String hexString = ssid.getHexSsid();
        if (table.containsKey(hexString)) {
            setBlacklistedUntil(table.get(hexString), now);
            Hotspot.hotspotLog(TAG, "Inheriting blacklisted status for " + hexString + "/" + bssid);
        }

        return this;
    }

    public boolean isSecure ()
        throws SecurityUnknownException
    {
        Boolean is_secure = ssid.secure();
        if (is_secure == null)
            throw new SecurityUnknownException();
        else
            return is_secure;
    }

    // true if capabilities contain "WEP" or "WPA"
    private boolean secureCapabilities() {
        // A plain substring test: [ESS-WPA2-CCMP] counts as secure because it contains WPA, while
        // an open network showing only [ESS] does not.
        return ((capabilities.contains("WEP")) || (capabilities.contains("WPA")));
    }

    public ScanEntry setManaged(boolean managed) {
        this.managed = managed;
        return this;
    }

    public boolean isManaged() {
        return (managed != null) ? managed : false;
    }

    public boolean isPortal() {
        return (portal != null) ? portal : false;
    }

    public ScanEntry setPortal(boolean portal) {
        this.portal = portal;
        return this;
    }

    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }

    public ScanEntry setPreferred(boolean preferred) {
        this.preferred = preferred;
        return this;
    }

    public boolean isPreferred() {
        return this.preferred;
    }

    public void setPrivate(boolean priv) {
        privateNetwork = priv;
    }

    public boolean getPrivate() {
        return privateNetwork;
    }

    @Override
    public final java.lang.String toString () {
        // Locale.US keeps the numeric fields formatted the same regardless of the device locale.
        return String.format(Locale.US, "%d,%s,%s,%d,'%s',%s,%s,%s, %s",
                             timestamp, bssid, ssid, rssi, capabilities,
                             isManaged() ? "Y" : "N",
                             isPortal() ? "Y" : "N",
                             inserted ? "Y" : "N",
                             preferred ? "Y" : "N"
                             );
    }

    // true if this entry matches the currently connected Wi-Fi network
    boolean isConnected() {
        try {
            HotspotService hs = HotspotService.getInstance();
            // Looks up the current connection through the HotspotService singleton on every call.
            // compareTo calls this for both entries, so each comparison queries the Wi-Fi manager
            // twice.
            WifiManager wm = (WifiManager)(hs.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            WifiInfo wi = wm.getConnectionInfo();
            SSID wiSSID = hs.getCurrentSsid(wi);
            if (wiSSID != null) {
                Hotspot.hotspotLog(TAG, Log.INFO, 
                                   "comparing ssids" 
                                   + wiSSID.toString() 
                                   + " to " 
                                   + ssid.toString());

                return wiSSID.compareTo(ssid, 1);
            }
        } catch (Exception ex) {
        }
        // Reached when the current SSID is null or any exception was thrown while querying; both
        // cases count as not connected.
        return false;
    }

    @Override
    public int compareTo(ScanEntry obj2) {
        // two references to the same object are always "equal"
        if (equals(obj2)) {
            return EQUAL;
        }

        // already connected network wins by definition (unless both are already connected, in
        // which case this is true by elimination below)
        final boolean network1isConnected = isConnected();
        final boolean network2isConnected = obj2.isConnected();

        if (network1isConnected && !network2isConnected) {
            return BEFORE;
        } else if (network2isConnected && !network1isConnected) {
            return AFTER;
        }

        // if one is CVN managed and the other is not, CVN managed wins.
        final boolean network1isCVN = isManaged();
        final boolean network2isCVN = obj2.isManaged();

        if (network1isCVN && !network2isCVN) {
            return BEFORE;
        } else if (network2isCVN && !network1isCVN) {
            return AFTER;
        }

        // if both are CVN Managed, then non-blacklisted managed networks always win over
        // blacklisted ones.
        if (network1isCVN) {
            // Reached only when both entries are managed, because the mixed cases returned above;
            // among unmanaged entries, blacklisting does not affect the order.
            final boolean network1isBlacklisted = this.isBlacklisted();
            final boolean network2isBlacklisted = obj2.isBlacklisted();

            if (!network1isBlacklisted && network2isBlacklisted) return BEFORE;
            if (!network2isBlacklisted && network1isBlacklisted) return AFTER;
        }

        // stronger RSSI wins
        if (rssi > obj2.rssi) {
                return BEFORE;
        } else if (obj2.rssi > rssi) {
                return AFTER;
        }

        return EQUAL;
    }
}
