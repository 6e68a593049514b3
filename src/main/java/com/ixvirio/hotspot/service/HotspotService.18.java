package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotSetLogFileName;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;

import java.io.File;
import java.util.List;

public class HotspotService extends Service{

    // Reference to the service instance
    private static Context mContext = null;

    // Helper objects for this service
    private HotspotSessionReporter mSessionReporter;
    private Hotspot mHotspot = null;
    private HotspotRadioControl mHotspotRadioControl = null;
    private WiFiManager mWm = null;
    private IntelligentNetworkManager mIntelligentNetworkManager = null;
    public boolean mEulaNoticeDisplayed = false;
    private String mCurrentSsid = null;
    private String mCurrentBssid = null;
    public boolean mDoingPeriodicAliveCheck = false;
    private AnalyticsReporter mAnalyticsReporter = null;
    private HotspotPolicy mHotspotPolicy = null;

    //---------------------------------------------------------------------------------------------------
    // Log (wrappers, shared prefs, qoe)
    //---------------------------------------------------------------------------------------------------
    private static String mLogName = null;


    /*
     * Print LTE in comma separated
     */
    public void printCommaSeparatedLTEStats(){
        // LTE statistics are logged only on an LTE network while a Wi-Fi SSID is recorded as
        // connected.
        if((mIntelligentNetworkManager != null) && HotspotRadioControl.isLTENetwork()){
            if((mCurrentSsid != null) && (mCurrentSsid.length() != 0)) { // only if connected

                boolean cur_secure=false;

                // If the security cannot be determined, cur_secure stays false and the stats are
                // logged as for an open network.
                try {
                    cur_secure = isSecure(mCurrentSsid, mCurrentBssid);
                }catch (SecurityUnknownException mse){
                    hotspotLog("HotspotService",6,"Security exception for "+mCurrentSsid);
                }
                // Log the lte signal for non-secure networks or during the periodic alive check
                if (!cur_secure || mDoingPeriodicAliveCheck) {
                    int cqi = LteStrengthMonitor.getLteCqi();
                    int rsrp = LteStrengthMonitor.getLteRsrp();
                    int rsrq = LteStrengthMonitor.getLteRsrq();
                    double rssnr = LteStrengthMonitor.getLteRssnr();
                    int rssi = LteStrengthMonitor.getLteRssi();
                    int asu = LteStrengthMonitor.getLteAsuLevel();

                    // The ASU value is turned into dBm by subtracting 140 and logged next to the
                    // reported RSRP for comparison. For example, an ASU of 50 gives -90.
                    int converted_rsrp = asu - 140;

                    int calculated_cqi = LteStrengthMonitor.getCalculatedLteCqi();

                    double filter_cqi = LteStrengthMonitor.getFilteredLteCqi();
                    double filter_rsrq = LteStrengthMonitor.getFilteredLteRsrq();

                    // The output is alternating name,value pairs in a fixed order. Keep the order
                    // if the log is parsed as CSV.
                    hotspotLog("LTE-Diagnostics", "CQI," + cqi + ",RSRP," + rsrp + ",RSRQ," + rsrq + ",RSSNR," + rssnr + ",RSSI," + rssi + ",calcRSRP," + converted_rsrp + ",calcCQI," + calculated_cqi +",filtCQI,"+filter_cqi+",filtRSRQ,"+filter_rsrq);
                }//secure
            }
        }
    }






    /**
     * Delete a network (wrapper), optionally adding the current QoE score to the log message.
     * @param  cand is the configuration of the network to delete
     * @param  logOnline if true, the current QoE score is logged as well
     * @return the result of the WiFiManager removal
     */
    private int removeNetwork(WifiConfiguration cand)
    {
        return removeNetwork(cand, false);
    }

    private int removeNetwork(WifiConfiguration cand, boolean logOnline)
    {
        // When logOnline is set, the current Wi-Fi QoE score is appended to the log line.
        hotspotLog("HotspotService", "Removed network netId = " + cand.networkId
                + " ssid = " + cand.SSID
                + (logOnline  ? (" QoE: " + HotspotQoE.getCurrentQosScore(this, "wifi")) : ""));


        return mWm.removeNetwork(cand.networkId);

    }



    public static void initLog(Context c)
    {
        // mLogName is set only by setLogFileName. Once initialization succeeds, later calls do
        // nothing, and a failed initialization is retried.
        if (mLogName == null)
        {
            Resources   r = c.getResources();
            Hotspot.setLoggingEnabled(r.getBoolean(R.bool.ds_logging));
            initLog(c, c.getString(R.string.app_name));
        }
    }

    /**
     * If a version change is detected, log files are renamed using the current time in seconds.
     * @param c the context
     * @param service the application name the log file name is derived from
     */
    protected static void initLog(Context c, String service)
    {
        try
        {
            // Get the last version, and store the new one.
            String prev_version = getLastVersion(c);
            // No stored version means this is a first run. Logs still get rotated, which moves
            // aside any file already in the storage root.
            boolean new_install = prev_version.isEmpty();
            if (new_install || !prev_version.equals(Hotspot.hotspotVersion()))
            {
                // The suffix is the current time in whole seconds. For example, "x.txt" becomes
                // "x_1234567890.txt". Both files rotated below share the same suffix.
                Long currSecondsSince1970 = (Long) (System.currentTimeMillis()/1000);  // get current time in seconds
                String log_file_w_ext = getLogFileName(c, service);
                // replace() swaps every ".txt" in the name, not just the extension.
                String dest_file_w_dir = log_file_w_ext.replace(".txt", "_" + currSecondsSince1970.toString() + ".txt");
                moveLogInSDRoot(log_file_w_ext, dest_file_w_dir);

                log_file_w_ext = "ds_eval_mode.txt";
                dest_file_w_dir = log_file_w_ext.replace(".txt", "_" + currSecondsSince1970.toString() + ".txt");
                moveLogInSDRoot(log_file_w_ext, dest_file_w_dir);

                // The version is stored only after both renames. If anything above throws, the
                // catch skips this line and convertLogFileName, so rotation and naming are retried
                // on the next call.
                setLastVersion(c, Hotspot.hotspotVersion());
            }

            // Set the log file name.
            convertLogFileName(c, service);
        }
        catch (Exception e)
        {
            hotspotLog("HotspotService", "Exception in initLog: " + e.toString());
        }
    }

    private static void convertLogFileName(Context c, String service_name)
    {
        // An empty service name falls back to this fixed name.
        String lc_log_name = "error_in_config";
        if (service_name.length() > 0)
        {
            // This is the same transform as getLogFileName but without ".txt". For example, "My
            // App" becomes "my_app".
            lc_log_name = service_name.toLowerCase().replace(" ", "_");
        }


        setLogFileName(c, lc_log_name);

        hotspotLog("HotspotService", Log.INFO,"convertLogFileName: normal log file name: " + lc_log_name);
    }

    private static String getLogFileName(Context c, String raw_name)
    {
        return raw_name.toLowerCase().replace(" ", "_") + ".txt";
    }


    // Set the log file that we want to use.
    private static void setLogFileName(Context c, String name)
    {
        hotspotSetLogFileName(c, name);
        mLogName = name;
        hotspotLog("HotspotService", Log.INFO,"setLogFileName: " + name);
    }

    private static void setLastVersion(Context c, String version)
    {
        // LAST_VERSION lives in the same "hotspotservice" prefs name as the other keys in this
        // class.
        new PrefsHelper(c, "hotspotservice", false).put("LAST_VERSION", version);
    }

    private static String getLastVersion(Context c)
    {
        // A default of "" marks a version that was never stored. initLog treats that as a new
        // install.
        return new PrefsHelper(c, "hotspotservice", true).get("LAST_VERSION", "");
    }

    private static String atSDRoot(String basename)
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + basename;
    }

    private static void moveLogInSDRoot(String src_basename, String dest_basename)
    {
        File src = new File(atSDRoot(src_basename));
        File dest = new File(atSDRoot(dest_basename));

        // An existing destination is never overwritten. Two rotations within the same second keep
        // the first copy, and a missing source is a no-op.
        if (src.exists() && !dest.exists())
        {
            boolean success = src.renameTo(dest);
            if (success) src.delete();
        }
    }

    public String getLogFileName()
    {
        // Same name as the static getLogFileName(c, app_name). mContext must be set before this is
        // called.
        return mContext.getString(R.string.app_name).toLowerCase().replace(" ", "_") + ".txt";
    }

    //---------------------------------------------------------------------------------------------------
    // isInProfileDb stuff
    //---------------------------------------------------------------------------------------------------

    // Falls back to the security of the current connection when the security is unknown
    protected boolean isInProfileDbAlt(SSID ssid, String bssid)
    {
        boolean ret = false;
        try
        {
            ret = isInProfileDb(ssid, bssid);
        }
        catch (SecurityUnknownException e)
        {
            // Only when the queried network is the current connection can the current connection's
            // security stand in. Both ssid and bssid must match, and bssid must be non-null.
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid))
            {
                try
                {
                    boolean secure = isCurrentConnectionSecure();
                    ret = isInProfileDb(ssid, secure);
                }
                catch (SecurityUnknownException e2)
                {
                    hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
                    ret = false;
                }
            }
            else
            {
                hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
                ret = false;
            }
        }
        return ret;
    }//isInProfileDbAlt

    //---------------------------------------------------------------------------------------------------
    // Network connection paths
    //---------------------------------------------------------------------------------------------------

    // isConnectedSsidManaged
    // 1. Are we configuring this network so we know about it
    // 2. Do we have this network in our profileDb
    private boolean isConnectedSsidManaged(SSID ssid, String bssid)
    {
        return isConnectedSsidManaged(ssid, bssid, false);
    }

    private boolean isConnectedSsidManaged(SSID ssid, String bssid, boolean use_inserted)
    {
        // Managed by default. This holds only when a scan entry exists and is managed or
        // preferred, and the network is inserted.
        boolean manage = true;

        ScanList sl = getScanList();
        ScanEntry se = sl.entry(ssid, bssid);
        boolean inserted = false;
        if (use_inserted)
        {
            // The network counts as inserted if its scan entry is flagged, or if it is
            // the SSID that the scan list recorded as inserted.
            if (se != null && se.inserted)
            {
                inserted = true;
            }
            else
            {
                SSID insSSID = sl.insertedSsid();
                if (ssid.equals(insSSID))
                {
                    inserted = true;
                }//equals
            }
        }//use_inserted
        else
        {
            // Without use_inserted, every network counts as inserted, so only the scan entry and
            // the profileDb decide.
            inserted = true;
        }

        // No scan entry, an entry that is neither managed nor preferred, or not inserted:
        // fall back to the profileDb with the same secure flag
        if ((se == null) || (!se.isManaged() && !se.isPreferred()) || !inserted)
        {
            boolean in_profile = false;

            // Gets the secure flag for ssid
            SSID secured_ssid = SSID.AddSecurity(mContext, ssid);

            // A null secure flag means the security is unknown. The bssid overload may then throw,
            // and any exception leaves in_profile false, so the network counts as unmanaged.
            Boolean secure = secured_ssid.secure();
            if (secure == null)
            {
                try
                {
                    in_profile = isInProfileDb(secured_ssid, bssid);
                }
                catch (Exception e)
                {

                }
            }
            else
            {
                in_profile = isInProfileDb(secured_ssid, secure.booleanValue());
            }

            // With use_inserted set, a network that is not inserted is never managed, even if it
            // is in the profileDb.
            if (!in_profile || !inserted)
            {
                manage = false;
            }
        }
        return manage;
    }

    public boolean isMobile4G(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = cm.getActiveNetworkInfo();
        if ((net_info != null) && (net_info.getType() == ConnectivityManager.TYPE_MOBILE))
        {
            // Subtype 13 is TelephonyManager.NETWORK_TYPE_LTE. Any other mobile subtype returns
            // false.
            if (net_info.getSubtype() == 13)
            {
                return true;
            }//TYPE_LTE
        }
        return false;
    }



    //---------------------------------------------------------------------------------------------------
    // shared prefs
    //---------------------------------------------------------------------------------------------------

    public long getShared(String id, long default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getLong(id, default_value);
    }


    public boolean getShared(String id, boolean default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(id, default_value);
    }

    public String getShared(String id, String default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getString(id, default_value);
    }

    @SuppressLint("CommitPrefEdits")
    public void putShared(String id, long value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(id, value);
        // This overload always commits immediately and never hands back an editor.
        spe.commit();
    }//putSharedLong

    public SharedPreferences.Editor putShared(String id, boolean value)
    {
        return putShared(id, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, boolean value, SharedPreferences.Editor spe, boolean apply)
    {
        // Batching works like this: pass a null editor with apply false to get an editor back, and
        // pass it to further calls. The last call, with apply true, commits synchronously and
        // returns null.
        if (spe != null)
        {
            spe.putBoolean(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putBoolean(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    public SharedPreferences.Editor putShared(String id, int value)
    {
        return putShared(id, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, int value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            spe.putInt(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            spe.putInt(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//putSharedInt

    public SharedPreferences.Editor putShared(String id, String value)
    {
        return putShared(id, value, null, true);

    }//putSharedString

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, String value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            spe.putString(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            spe.putString(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//putSharedString

    // Saves a string, or removes the key for a null value; commits when asked, otherwise returns the editor

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor saveString(String key, String value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            saveString(spe, key, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            saveString(spe, key, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//saveStringPref

    private void saveString(SharedPreferences.Editor spe, String key, String value)
    {
        // A null value removes the key, so later reads return the caller's default.
        if (value == null)
        {
            spe.remove(key);
        } else
        {
            spe.putString(key, value);
        }
    }//saveString

    //---------------------------------------------------------------------------------------------------
    // Service notification
    //---------------------------------------------------------------------------------------------------

    public final void setEulaNoticeDisplayed(boolean displayed)
    {
        mEulaNoticeDisplayed = displayed;
    }

    public final boolean isEulaNoticeDisplayed()
    {
        return mEulaNoticeDisplayed;
    }

    public void postServiceNotification(String text, int msgid, int flags)
    {
        HotspotNotificationManager.getInstance().postNotification(text, msgid, flags);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnRegistered(boolean regd)
    {
        // This uses the static mContext rather than this service, so mContext must already be set.
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", regd);
        spe.commit();
    }

    public boolean getVpnRegistered()
    {
        // Use 2-ary variant of getBoolean() here: if the key is missing,
        // we get false
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", false);
    }

    //---------------------------------------------------------------------------------------------------
    // Misc service tasks
    //---------------------------------------------------------------------------------------------------


    /**
     * Start a wifi scan for another class to consume
     *
     */
    public void initWifiScan()
    {
        // From API 23 a scan needs location permission. Without it, no scan is started and nothing
        // is logged.
        if (haveLocationPermission() || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) )
        {
            WiFiManager w = HotspotRadioControl.selectWiFiManager(mContext);
            if (w != null)
            {
                hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
                w.startScan();
            }
        }
    }


    @SuppressLint("CommitPrefEdits")
    private void setEulaScreenDisplayedState(boolean displayed)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("eula-screen-displayed", displayed);
        prefedit.commit();
    }


    private boolean getEulaScreenDisplayedState()
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("eula-screen-displayed", false);
    }


    private void onEulaChange(final Intent intent)
    {
        int state = getGlobalTCState();
        // 1 means accepted and -1 means declined. Any other value is the initial, undecided state.
        if (state == 1)
        {
            hotspotLog("HotspotService", "User has accepted the EULA -- RPT_TOS_EVENT");
            // The acceptance time is recorded in milliseconds since 1970.
            mAnalyticsReporter.setValue("tos", System.currentTimeMillis());

            // Remove notification.
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();

            // Check to see if there is something we can sign up for.
            checkAutoSignup();
        } else
        {
            if (state == -1)
            {
                hotspotLog("HotspotService", "User has DECLINED the EULA ");
                HotspotNotificationManager.getInstance().hideGlobalTCNotification();
            }
            else
            {
                hotspotLog("HotspotService", "EULA state is initial (neither accepted nor declined) ");

                // A missing extra counts as not displayed, which leads to the status bar
                // notification being shown.
                boolean eula_screen_is_displayed = intent.getBooleanExtra("displayed", false);
                hotspotLog("HotspotService", "EULA screen is " + (eula_screen_is_displayed ? "" :"not ") + "displayed");

                // Track whether or not the EULA screen is displayed. If it is not, we show
                // a notification in the status bar.
                setEulaScreenDisplayedState(eula_screen_is_displayed);

                // No need for the EULA screen up timer anymore.  Cancel it.
                cancelEULANoticeAlarm();

                if (eula_screen_is_displayed)
                {
                    hotspotLog("HotspotService", "Hiding EULA notification");
                    HotspotNotificationManager.getInstance().hideGlobalTCNotification();

                }
                else
                {
                    hotspotLog("HotspotService", "Showing EULA notification");
                    HotspotNotificationManager.getInstance().showGlobalEULA();
                }

                // Reset the session stats after the prefs are set.
                mSessionReporter.resetStats();

                if(mHotspot != null) {
                    mHotspot.hotspotEasywifiNetworkEnableLocally();
                } else {
                    hotspotLog("HotspotService", Log.WARN, "onEulaChange - Can't call hotspotEasywifiNetworkEnableLocally.");
                }

                if(mHotspotRadioControl != null) {
                    // The periodic radio check is scheduled only when there is no WiFiManager or
                    // Wi-Fi is off, and the check is enabled.
                    if (((mWm == null) || (! mWm.isWifiEnabled())) && (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()))
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                } else {
                    hotspotLog("HotspotService", Log.WARN, "onEulaChange - Can't call schedulePeriodicRadioControlCheck.");
                }
            }
        }

        return;
    }

    //------------------------------------------------------------------------
    // Opt-In
    //------------------------------------------------------------------------


    public void enableServices(boolean ads, boolean connectivity)
    {

        // Connectivity can only be enabled together with ads. Turning ads off turns both off.
        if (ads)
        {
            setOptInAdsEnabled(true);

            if (connectivity)
            {
                setOptInConnectivityEnabled(true);

                SSID currentSsid  = SSID.getCurrentSSID(this);
                SSID announcedSsid = getAnnouncedCandidateNetwork();

                // Auto-connect is tried only when Wi-Fi is not connected and an announced network
                // is stored.
                if (currentSsid == null && announcedSsid != null)
                {
                    hotspotLog("HotspotService", Log.INFO, "enableServices - Looking for announced ssid of " + announcedSsid.fullString());

                    ScanList scanList = getScanList();
                    List<ScanEntry> activeScanEntries = scanList.getActive();

                    if (activeScanEntries != null && activeScanEntries.size() > 0)
                    {
                        for (ScanEntry se : activeScanEntries)
                        {
                            SSID ssid = se.ssid;
                            if (ssid.equals(announcedSsid))
                            {
                                hotspotLog("HotspotService", Log.INFO, "enableServices - Found AP that matches our announced network in active scanlist.  Attempting connection.");
                                doConnectTo(ssid.getHexSsid(), ssid.getBssid(), false);
                                // Only the first active entry matching the announced network is
                                // tried.
                                break;
                            }
                        }
                    } else
                    {
                        hotspotLog("HotspotService", Log.INFO, "enableServices - No active scan entries.  Can't match announced ssid.");
                    }
                } else
                {
                    hotspotLog("HotspotService", Log.INFO, "enableServices - No announced ssid or already connected to wifi.  Do nothing.");
                }
            } else
            {
                setOptInConnectivityEnabled(false);
            }
        } else
        {
            setOptInAdsEnabled(false);
            setOptInConnectivityEnabled(false);
        }
        // The announcement is cleared on every path, so it is used at most once, and after any
        // connect attempt.
        clearAnnouncedCandidateNetwork();
    }


    boolean getOptInEnabled()
    {
        Resources r = getResources();
        return r.getBoolean(R.bool.ds_optin_enabled);
    }

    private boolean getOptInAdsEnabledDefault()
    {
        Resources r = getResources();

        return mHotspotPolicy.getValueBoolean("ads-enabled-default", r.getBoolean(R.bool.ds_optin_ads_enabled_default));
    }

    private void setOptInAdsEnabled(boolean enabled)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putBoolean("ads-enabled", enabled);
        se.commit();
    }


    boolean getOptInAdsEnabled()
    {
        boolean enabled = true;
        // When opt-in is disabled, the service counts as enabled whatever is stored. Otherwise the
        // stored choice wins over the policy value, which wins over the resource default.
        if (getOptInEnabled())
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            if (sp.contains("ads-enabled"))
            {
                enabled = sp.getBoolean("ads-enabled", true);
            } else
            {
                enabled = getOptInAdsEnabledDefault();
            }
        }
        return enabled;
    }


    private boolean getOptInConnectivityEnabledDefault()
    {
        Resources r = getResources();

        return mHotspotPolicy.getValueBoolean("connectivity-enabled-default", r.getBoolean(R.bool.ds_optin_connectivity_enabled_default));
    }

    private void setOptInConnectivityEnabled(boolean enabled)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putBoolean("connectivity-enabled", enabled);
        se.commit();
    }

    boolean getOptInConnectivityEnabled()
    {
        boolean enabled = true;
        // Same precedence as getOptInAdsEnabled: opt-in off means enabled, then the stored choice,
        // then the policy, then the resource default.
        if (getOptInEnabled())
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            if (sp.contains("connectivity-enabled"))
            {
                enabled = sp.getBoolean("connectivity-enabled", true);
            } else
            {
                enabled = getOptInConnectivityEnabledDefault();
            }
        }
        return enabled;
    }

    private void clearAnnouncedCandidateNetwork()
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.remove("announced-candidate-network-ssid");
        se.remove("announced-candidate-network-bssid");
        se.remove("announced-candidate-network-security");
        se.commit();
    }

    // Used by announceCandidateNetwork() - Opt-in flow.
    private void setAnnouncedCandidateNetwork(SSID ssid)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putString("announced-candidate-network-ssid", ssid.getHexSsid());
        se.putString("announced-candidate-network-bssid", ssid.getBssid());
        // The security must be known here. putBoolean takes a primitive, so a null secure() cannot
        // be stored.
        se.putBoolean("announced-candidate-network-security", ssid.secure());
        se.commit();
    }

    SSID getAnnouncedCandidateNetwork()
    {
        SSID ssid = null;
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String s_ssid = sp.getString("announced-candidate-network-ssid", null);
        String s_bssid = sp.getString("announced-candidate-network-bssid", null);
        boolean s_security = sp.getBoolean("announced-candidate-network-security", false);

        // Both ssid and bssid must be stored to rebuild the network. A missing security flag reads
        // as not secure.
        if (s_ssid != null && s_bssid != null)
        {
            // The stored ssid is the hex form written by setAnnouncedCandidateNetwork.
            ssid = new SSID(s_ssid, s_bssid, s_security);
        }
        return ssid;
    } //getAnnouncedCandidateNetwork

    // Advertise opportunity to associate to a network.
    void announceCandidateNetwork(SSID ssid)
    {
        Intent i = new Intent("com.ixvirio.hotspot.CANDIDATE_NETWORK");
        // setPackage limits the broadcast to receivers in this application.
        i.setPackage(getPackageName());
        i.putExtra("ssid", ssid.getReadableSsid());
        sendBroadcast(i);

        // The broadcast carries the readable SSID, while the prefs keep the hex SSID, BSSID and
        // security for enableServices.
        setAnnouncedCandidateNetwork(ssid);
    }//announceCandidateNetwork

}//class HotspotService
