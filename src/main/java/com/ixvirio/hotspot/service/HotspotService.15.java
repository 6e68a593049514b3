package com.ixvirio.hotspot.service;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service {

  private Hotspot mHotspot = null;

  private WiFiManager mWm = null;

  private static Context mContext = null;

  private boolean mDisconnectOccurred = false;

  private Timer mConnectToTimer = null;

  private String mCurrentSsid = null;

  private String mCurrentBssid = null;

  private String mTCSsid = null;

  private String mTCBssid = null;

  private AtomicBoolean mSignupInProgress = new AtomicBoolean(false);

  private HotspotPolicy mHotspotPolicy = null;

  private Hotspot.DeviceIdentifiers mDeviceIdentifiers = new Hotspot.DeviceIdentifiers();

  public boolean isCurrentConnectionSecure() throws SecurityUnknownException {

    Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");

    // The lookup order is the scan list entry, then the configured network whose status is
    // CURRENT, then the system service. With no current SSID, or no configured list, the result is
    // false.
    if (mCurrentSsid != null) {
      SSID cmpSSID = new SSID(mCurrentSsid);

      if (!isCarrierPreferred(cmpSSID)) {
        // The scan list lookup needs a BSSID, so an unknown one makes the security unknown rather
        // than false.
        if (mCurrentSsid == null || mCurrentBssid == null) {
          throw new SecurityUnknownException();
        }
        ScanList sl = getScanList();
        ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
        if (se != null) {
          return se.isSecure();
        }
        List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
        if (configuredNets != null) {
          for (WifiConfiguration cfg : configuredNets) {
            if (cfg == null || cfg.SSID == null) {
              continue;
            }
            if (cfg.status != WifiConfiguration.Status.CURRENT) {
              continue; // only the current connection counts
            }
            return isSecureConfiguration(cfg);
          }

          Hotspot.hotspotLog("HotspotService", "Failed to discover whether current connection secure");

          return isSecureFromSystemService();
        }
      } else {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "Carrier Preferred - assumed open");
        return false; // assume open
      }
    }

    return false;
  }

  public synchronized void trimPreferredList(int maxPreferredListSize, boolean removeCVNNetworks) {
    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    // A limit of -1 forces trimming regardless of list size. The size check only decides whether
    // to trim at all. With a limit of 20 and 25 entries, every qualifying entry is removed, not
    // just 5.
    boolean trim = configuredNets != null
        && (maxPreferredListSize == -1 || configuredNets.size() > maxPreferredListSize);

    if (!trim) {
      return;
    }

    Hotspot.hotspotLog("HotspotService", Log.INFO, "trimPreferredList: "
        + configuredNets.size() + " entries");

    for (WifiConfiguration cfg : configuredNets) {
      // Secure configurations are never trimmed.
      if (cfg == null || cfg.SSID == null || isSecureConfiguration(cfg)) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      SSID ssid = new SSID(cmpssid, false);

      Hotspot.hotspotLog("HotspotService", Log.INFO, "trimPreferredList: Checking wifi cfg: "
          + cfg.SSID + ", hex: " + cmpssid);
      boolean remove = false;
      // Only open networks known to the profile database and not carrier-preferred are removed.
      // The current one is removed only when removeCVNNetworks is set and passive mode or CVN is
      // disabled.
      if (isInProfileDb(ssid, false) && !isCarrierPreferred(ssid)) {
        if (cfg.status == WifiConfiguration.Status.CURRENT) {
          if (removeCVNNetworks && (passiveMode() || cvnDisabled())) {
            remove = true;
          } else {
            remove = false;
          }
        } else {
          remove = true;
        }
      }
      if (remove) {
        if (removeNetwork(cfg) < 0) {
          Hotspot.hotspotLog("HotspotService", Log.WARN, "Couldn't remove " + cfg.SSID
              + " from preferred list.");
        }
      }
    }
  }

  public boolean isCarrierPreferred(String ssidWithQuotes) {
    Hotspot.hotspotLog("HotspotService",
        "Warning: isCarrierPreferred called with String ssid");
    return isCarrierPreferred(new SSID(ssidWithQuotes));
  }

  public boolean isCarrierPreferred(SSID ssid) {
    // The policy value is a comma-separated list, and each item is trimmed, so "a, b" matches both
    // "a" and "b". A null or blank value means no network is carrier-preferred.
    String listString = mHotspotPolicy.getValueString("preferred-partners-networks");
    if (listString == null || listString.trim().length() == 0) {
      return false;
    }

    String list[] = listString.trim().split(",");
    for (int i = 0; i < list.length; i++) {
      if (ssid.equals(list[i].trim())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSecureConfiguration(WifiConfiguration cfg) {
    // KeyMgmt.NONE counts as secure only with a pre-shared key or at least one WEP key. Any other
    // key management counts as secure.
    if (cfg.allowedKeyManagement.get(KeyMgmt.NONE)) {
      /* WEPed? */
      boolean presharedKey = cfg.preSharedKey != null;
      boolean wepKeys = false;
      for (String k : cfg.wepKeys) {
        if (k != null) {
          wepKeys = true;
          break;
        }
      }
      return (presharedKey || wepKeys);
    } else {
      return true; // any other key management is treated as secure
    }
  }

  public void removeCurrentNetwork() {
    WifiInfo wi = mWm.getConnectionInfo();
    if (wi != null) {
      Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wi.getNetworkId()
          + " ssid = " + wi.getSSID());
      mWm.removeNetwork(wi.getNetworkId());
      reconnect();
      getScanList().clearInserted();
    }
  }

  public void removeNetwork(SSID ssid) {
    if (ssid != null) {
      // Unknown security is treated as open.
      Boolean secure = ssid.secure();
      if (secure != null) {
        removeNetwork(ssid, secure.booleanValue());
      } else {
        Hotspot.hotspotLog("HotspotService",
            "Warning: removing network without security (assuming open)");
        removeNetwork(ssid, false);
      }
    }
  }

  public void removeNetwork(SSID ssid, Boolean secure) {
    if (ssid != null) {
      if (secure != null) {
        removeNetwork(ssid, secure.booleanValue());
      } else {
        // A null security falls back to the security recorded in ssid itself.
        removeNetwork(ssid);
      }
    }
  }

  public void removeNetwork(SSID ssid, boolean secure) {
    removeNetwork(ssid, secure, false);
  }

  public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
    if (ssid == null) {
      return;
    }

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
      return;
    }

    boolean reconnect = false;
    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      SSID connSSID = new SSID(mWifiInfo);

      // When connected but the SSID is empty, nothing is removed at all.
      if (connSSID != null && connSSID.length() != 0) {
        String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

        try {
          // A reconnect is scheduled only when the connected network matches both ssid and
          // security. If its security is unknown, nothing reconnects.
          if (ssid.equals(connSSID) && secure == isSecure(connSSID, connBSSID)) {
            Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
            reconnect = true;
          }
        } catch (SecurityUnknownException e) {
          Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
        }
      } else {
        return;
      }
    }

    for (WifiConfiguration cfg : configuredNets) {
      if (cfg == null || cfg.SSID == null) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      if (wildcard) {
        // Wildcard mode is a prefix match on the hex SSID, so "ab" also removes "abcd" entries of
        // the same security.
        if (cmpssid.startsWith(ssid.getString())
            && secure == isSecureConfiguration(cfg)) {
          removeNetwork(cfg);
          Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + cmpssid
              + ")");
        }
      } else {
        if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
          removeNetwork(cfg);
          Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
        }
      }
    }

    ScanList sl = getScanList();
    SSID inserted = sl.insertedSsid();
    // A removed SSID must not stay marked as inserted in the scan list.
    if (inserted != null && inserted.equals(ssid)) {
      sl.clearInserted();
    }
    // Reconnect waits until all removals are done, so the device does not rejoin a configuration
    // about to be removed.
    if (reconnect) {
      Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
      reconnect();
    }
  }

  private void reapplyBlacklist() {
    SSID current_ssid = null;
    String current_bssid = null;
    boolean disconnected = false;

    // The connection is read before taking the lock. The reconnect at 306 happens after releasing
    // it.
    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      current_bssid = mWifiInfo.getBSSID();
      current_ssid = new SSID(mWifiInfo);
    }

    synchronized (this) {
      List<ScanEntry> scanlist = getFilteredScanResults();

      if (scanlist == null) {
        return;
      }

      for (ScanEntry res : scanlist) {
        if (res == null) {
          continue;
        }
        if (res.ssid == null) {
          continue;
        }

        if (isInBlacklist(res.ssid, res.bssid)) {
          Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
          // Blacklisted networks are removed as open configurations only.
          removeNetwork(res.ssid, false);
          Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString()
              + " secure: false QoE: " + HotspotQoE.getCurrentQosScore(this, WIFI_SERVICE));
          // A disconnect is needed only when both SSID and BSSID match the current connection.
          if (current_ssid != null && current_bssid != null
              && current_bssid.equals(res.bssid) && current_ssid.equals(res.ssid)) {
            Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
            disconnected = true;
          }
        }
      }
    }

    if (disconnected) {
      reconnect();
    }
  }

  public void deleteFromBlacklist(String ssidString, String bssid) {
    try {
      deleteFromBlacklist(new SSID(ssidString), bssid);
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService",
          "Exception in deleteFromBlacklist(String,String): " + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid) {
    try {
      getScanList().clearBlacklist(ssid, ssid.getBssid());
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): "
          + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid, String bssid) {
    try {
      // A null bssid falls back to the BSSID stored in ssid.
      String useBssid = bssid != null ? bssid : ssid.getBssid();
      getScanList().clearBlacklist(ssid, useBssid);
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService",
          "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
    }
  }

  public boolean isInBlacklist(SSID ssid) {
    boolean result = false;
    try {
      // Any exception, including a null ssid, yields "not blacklisted".
      result = getScanList().isBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInBlacklist(String ssid1, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isBlacklisted(new SSID(ssid1), bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInBlacklist(SSID ssid, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(String ssid1, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(new SSID(ssid1), bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(SSID ssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public void clearExpiredBlacklistEntries() {
    Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
    ScanList sl = getScanList();
    sl.clearExpiredBlacklisting();
  }

  public boolean clearBlacklist() {
    Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
    ScanList sl = getScanList();
    boolean result = sl.clearBlacklist();
    Hotspot.hotspotLog("HotspotService", "clearBlacklist");
    // Clearing the blacklist also clears the TC state and re-enables every network entry.
    clearTCState();
    enableAllNetworkEntries();
    return result;
  }

  public boolean isCurrentConnectionBlacklisted() {
    // Blacklist bypass and passive mode both report the current connection as not blacklisted.
    if (bypassBlacklist() || passiveMode()) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (passive mode): false"));
      return false;
    }

    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (!CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (wifi connected): false"));
      return false;
    }
    SSID cmpSSID = new SSID(mWifiInfo);

    String cmpBSSID = cmpSSID.getBssid();

    if (cmpBSSID == null) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (bssid): false"));
      return false;
    }

    boolean isBlacklisted = isInBlacklist(cmpSSID, cmpBSSID);

    Hotspot.hotspotLog("HotspotService",
        String.format("isCurrentConnectionBlacklisted: %b", isBlacklisted));

    return isBlacklisted;
  }

  private void cancelConnectionTimer() {
    if (mConnectToTimer != null) {

      try {
        Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
        mConnectToTimer.cancel();
      } catch (Exception e) {
        return;
      } finally {
        mConnectToTimer = null;
        // This finally runs even on the early return, so a cancelled pending timer releases the
        // count taken at 508 exactly once. A timer that has already fired has nulled the field in
        // its own finally, so this method skips it.
        decrementOutstandingThreads("Connect To Timer Cancel");
      }
    }
  }

  private void startConnectionTimer(final String ssid, final String bssid) {
    cancelConnectionTimer();
    Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
    mConnectToTimer = new Timer();
    mConnectToTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        try {
          final WifiInfo mWifiInfo = mWm.getConnectionInfo();

          // Any Wi-Fi connection at fire time counts as success, even one to a different network
          // than the ssid being attempted.
          if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
            Hotspot.hotspotLog("HotspotService",
                "connectTo() made a connection to " + getCurrentSsid(mWifiInfo));
            return;
          }
          /*
           * Report the failed login
           */
          Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);

          // The timeout path runs in order: flag the disconnect, report the failure, then
          // blacklist the pair.
          mDisconnectOccurred = true;

          Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
          // Restricting the LOGIN_FAILED broadcast to this package keeps other apps from receiving
          // it.
          i.setPackage(mContext.getPackageName());
          i.putExtra("ssid", ssid);
          i.putExtra("bssid", bssid);
          handleHotspotState(1, i);

          // Add it to the black list
          Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
          addToBlacklist(ssid, bssid);

        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: "
              + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          // Cancelling the Timer from inside its own task lets its thread end. Nulling the field
          // keeps cancelConnectionTimer from releasing the count a second time.
          if (mConnectToTimer != null) {
            mConnectToTimer.cancel();
            mConnectToTimer = null;
          }
          decrementOutstandingThreads("Connection Timer");
        }
      }
    }, 30000); // 30 seconds

    incrementOutstandingThreads("Connection Timer");
  }

  /**
   * Runs the connection attempt on its own thread so the caller does not block.
   */
  private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {

    Thread t = new Thread() {

      @Override
      public void run() {

        try {
          Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
          _connectTo(ssid, bssid, bypassBlacklist);
        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService",
              "Throwable in connectTo thread: " + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          decrementOutstandingThreads("Connect To");
        }
      }
    };

    // The count is raised before start() so the thread's finally can never lower it below the
    // value it had before this call.
    incrementOutstandingThreads("Connect To");
    t.start();
  }

  private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {

    Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

    if (ssid == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
      return;
    } else if (bssid == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
      return;
    }

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
      return;
    }

    this.setBypassBlacklist(bypassBlacklist);

    // The timer starts before the blacklist removal and the enable. It also runs on the
    // not-configured path, so that path too times out and gets blacklisted after 30 s if no
    // connection appears.
    startConnectionTimer(ssid, bssid);

    if (mTCSsid != null && mTCBssid != null && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
      Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
      HotspotNotificationManager.getInstance().hideTCNotification();
    }

    // A user-chosen connect is not blocked by an earlier blacklisting of this ssid/bssid pair.
    if (isInBlacklist(ssid, bssid)) {
      Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
      deleteFromBlacklist(ssid, bssid);
    }

    if (isNetworkConfigured(ssid)) {
      for (WifiConfiguration cfg : configuredNets) {
        if (cfg == null || cfg.SSID == null) {
          continue;
        }
        String cmpSsid = HotspotUtil.hexSSID(cfg.SSID);
        // ssid is compared with the hexSSID form of each configured SSID, so it only matches when
        // given in that same form.
        if (!ssid.equals(cmpSsid)) {
          continue;
        }
        Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid
            + " " + bssid);
        // Only the first matching configuration is enabled, and all others are disabled with it.
        mWm.enableNetwork(cfg.networkId, true /* disableOthers */);
        return;
      }
    } else {
      HotspotProfile prof = new HotspotProfile();
      prof.ssid = ssid;
      HotspotRadioControl.addNetworkEntry(mContext, prof, true);
      Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
      return;
    }
  }

  /**
   * Disables the network on its own thread so the caller does not block.
   */
  private void doDisableNetwork(final String ssid, final String bssid) {

    Thread t = new Thread() {

      @Override
      public void run() {

        try {
          Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
          _disableNetwork(ssid, bssid, false);
        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService",
              "Throwable in disable network thread: " + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          decrementOutstandingThreads("Disable Network");
        }
      }
    };

    incrementOutstandingThreads("Disable Network");
    t.start();
  }

  private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {

    // The permanent blacklisting happens first, so it stands even when there is no configured list
    // to remove from.
    getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();

    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "No configured nets!?");
      return;
    }

    if (!keepTCNotification) {
      // The TC notification is hidden and the TC network cleared only when ssid is the TC network
      // and keepTCNotification is false.
      if (mTCSsid != null && ssid != null && mTCSsid.equals(ssid)) {
        Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
        HotspotNotificationManager.getInstance().hideTCNotification();
        setTCNetwork(null, null, null, 0);
      }
    }

    boolean disconnectOccurred = false;
    for (WifiConfiguration cfg : configuredNets) {
      if (cfg == null || cfg.SSID == null) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      if (ssid.equals(cmpssid)) {
        // Every configuration with a matching SSID is removed, whatever its security. Reconnect
        // runs once after the loop, not once per removal.
        removeNetwork(cfg, true);
        disconnectOccurred = true;
      }
    }

    if (disconnectOccurred) {
      reconnect();
    }
  }

  String _getTC(String ssid, String bssid) {
    // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
    bssid = bssid.replaceAll(":", "");
    return mHotspot.hotspotGetTC(ssid.getBytes(), bssid);
  }

  boolean _acceptTC(String _ssid, String bssid) {
    bssid = bssid.replaceAll(":", "");

    SSID ssid = new SSID(_ssid, bssid);

    // The TC network is cleared before the accept attempt, so it stays cleared even when the
    // accept fails.
    setTCNetwork(null, null, null, 0);

    boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid);

    if (success) {
      /*
       * Take the security of the inserted entry from the scan list entry.
       */
      ScanList sl = getScanList();
      ScanEntry se = sl.entry(ssid, bssid);
      // If the scan entry's security is unknown, the SSID keeps whatever security it already had.
      if (se != null) {
        try {
          ssid.setSecurity(se.isSecure());
        } catch (SecurityUnknownException e) {
        }
      }

      // Passing null makes deleteFromBlacklist use the BSSID stored in ssid, here the colon-free
      // one.
      deleteFromBlacklist(ssid, null);
      HotspotNotificationManager.getInstance().hideNotification(true);
      Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.fullString());
      sl.markInserted(ssid);
    }

    return success;
  }

  private void doHotspotRegister(int type) {
    // Without a device id, registration is skipped and only a warning is logged.
    if (mDeviceIdentifiers.deviceId == null) {
      Hotspot.hotspotLog(
          "HotspotService",
          Log.WARN,
          "doHotspotRegister - invoked with a null device id.  Has the SDK been properly initialized?  Bailing out.");
      return;
    }

    try {
      // Registering requires the signup flag; without it the thrown exception is only logged and
      // nothing is registered.
      if (!mSignupInProgress.get()) {
        throw new Exception("doHotspotRegister: called without signup in progress");
      }

      Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotRegister" + type);
      mHotspot.hotspotRegister(type);
      // The count is raised only when hotspotRegister returns without throwing.
      incrementOutstandingThreads("Hotspot Register");
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", e.toString());
      Hotspot.hotspotLogStackTrace("HotspotService", e);
    }
  }
}
