/*
 * Keeps a running tally of mobile, Wi-Fi and VPN byte counts in the "offload-bundle"
 * SharedPreferences file. It polls TrafficStats readings and adds only the growth since the
 * previous poll to persisted totals. getUpdatedCounterValues does that polling, and most session,
 * header and report methods call it first under the shared static lock, then get their answer by
 * subtracting a stored baseline from a total. Wi-Fi and VPN sessions are bracketed by start and
 * end methods that move those baselines. The aggregate methods split traffic into open and secure
 * buckets and into unknown, 3G and 4G buckets, then pass the results to an AnalyticsReporter. The
 * lock is reentrant, so a locked method can call the flush and the setters, which take the lock
 * again, without deadlocking.
 */
package com.ixvirio.hotspot.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Persisted values live in one preference file and the lock is static, so every reporter in the
 * process reads and updates the same totals. Only the registration flag, the Wi-Fi security flag,
 * the network-generation flag and the analytics reporter are held per instance, and none of them
 * is persisted.
 */
public class HotspotSessionReporter
{
    
    /**
     * Moves any traffic seen since the last poll into the stored totals, without forcing Wi-Fi
     * attribution, so nothing polled before shutdown is lost from the preference file.
     */
    public void onShutDown() {
        Hotspot.hotspotLog(TAG, "onShutDown");
        getUpdatedCounterValues(false);
    }
    
    /**
     * Immutable snapshot of the four totals produced by getUpdatedCounterValues. Because it is a
     * non-static inner class, each instance keeps a reference to the reporter that created it.
     */
    public class UpdatedCounters
    {
        
        long mMobileRx;
        long mMobileTx;

        long mWifiRx;
        long mWifiTx;
        
        /**
         * Arguments come in the order mobile Rx, mobile Tx, Wi-Fi Rx, Wi-Fi Tx, which is the order
         * used by the single construction in getUpdatedCounterValues.
         */
        public UpdatedCounters( long mRx, long mTx, long wRx, long wTx )
        {
            mMobileRx = mRx;
            mMobileTx = mTx;
            mWifiRx = wRx;
            mWifiTx = wTx;
        }
        
        @Override
        public String toString( )
        {
            // Prints Wi-Fi before mobile even though the constructor takes mobile first; for
            // example mobile (30, 40) and Wi-Fi (10, 20) give "WIFI:(10, 20); MOBILE:(30, 40)".
            return "WIFI:(" + mWifiRx + ", " + mWifiTx + "); MOBILE:(" + mMobileRx + ", " + mMobileTx + ")";
        }
        
        public long getWifiRx( )
        {
            return mWifiRx;
        }
 
        public long getWifiTx( )
        {
            return mWifiTx;
        }
        
        public long getMobileRx( )
        {
            return mMobileRx;
        }
        
        public long getMobileTx( )
        {
            return mMobileTx;
        }
    }
    
    private static final String TAG = "HotspotSessionReporter";
    /**
     * Static, so a single lock covers the preference-backed counters for every instance.
     * Reentrant, because locked methods call getUpdatedCounterValues and setSharedPrefLongValue,
     * and both lock again; each nested lock raises the hold count and its finally block lowers it.
     */
    private static final Lock updateCountersLock = new ReentrantLock(); 
    
    /**
     * Name of the preference file that holds every key declared below; each getter reopens it by
     * this name.
     */
    private final static String OFFLOAD_BUNDLE = "offload-bundle";
    /**
     * Accumulated mobile totals. Every flush increases them by that poll's mobile delta, whatever
     * the connection state.
     */
    private final static String OFFLOAD_MOBILE_DATA_RX = "mobile-data-rx";
    private final static String OFFLOAD_MOBILE_DATA_TX = "mobile-data-tx";
    /**
     * Baselines for getSessionUpdateMobileRx/Tx. Each call reports the total minus this value and
     * then moves the baseline up to the total.
     */
    private final static String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT = "mobile-data-rx-last-report";
    private final static String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT = "mobile-data-tx-last-report";
    /**
     * The 3G buckets grow only when mMobileDataIs4g is false at the moment
     * getSessionUpdateMobileRx/Tx runs.
     */
    private final static String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G = "mobile-data-tx-aggregate-3g";
    private final static String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G = "mobile-data-rx-aggregate-3g";
    private final static String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G = "mobile-data-tx-aggregate-4g";
    private final static String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G = "mobile-data-rx-aggregate-4g";
    /**
     * The unknown buckets grow while mMobileDataIs4g is still null, which is its value until
     * updateSessionStartValues or setMobile4G sets it.
     */
    private final static String OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK = "mobile-data-tx-aggregate-unk";
    private final static String OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK = "mobile-data-rx-aggregate-unk";

    /**
     * A second, independent pair of mobile baselines used by the aggregate-report methods. Because
     * it is separate, those methods and getSessionUpdateMobileRx/Tx each see the full growth
     * rather than consuming each other's deltas.
     */
    private final static String OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-tx-last-agg-report";
    private final static String OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT = "mobile-data-rx-last-agg-report";
    

    /**
     * Accumulated Wi-Fi totals. They advance only on polls where Wi-Fi is connected, the caller
     * forces it, or the secondary session start time is nonzero.
     */
    private final static String OFFLOAD_WIFI_DATA_RX = "wifi-data-rx";
    private final static String OFFLOAD_WIFI_DATA_TX = "wifi-data-tx";
    /**
     * Accumulated VPN totals. They grow by the same Wi-Fi deltas, but only while the VPN session
     * start time is nonzero.
     */
    private final static String OFFLOAD_VPN_DATA_RX = "vpn-data-rx";
    private final static String OFFLOAD_VPN_DATA_TX = "vpn-data-tx";
    /**
     * Per-security buckets. sessionEnded and updateAggregateTrafficStats add session traffic to
     * the secure pair or the open pair, chosen by mWifiDataIsSecure.
     */
    private final static String OFFLOAD_SECURE_WIFI_DATA_RX = "wifi-secure-data-rx";
    private final static String OFFLOAD_SECURE_WIFI_DATA_TX = "wifi-secure-data-tx";
    private final static String OFFLOAD_OPEN_WIFI_DATA_RX = "wifi-open-data-rx";
    private final static String OFFLOAD_OPEN_WIFI_DATA_TX = "wifi-open-data-tx";
    /**
     * Trackers store the raw live counter readings from the last poll. The next poll subtracts
     * them to find how much traffic is new.
     */
    private final static String OFFLOAD_WIFI_DATA_RX_TRACKER = "wifi-data-rx-tracker";
    private final static String OFFLOAD_WIFI_DATA_TX_TRACKER = "wifi-data-tx-tracker";
    private final static String OFFLOAD_MOBILE_DATA_RX_TRACKER = "mobile-data-rx-tracker";
    private final static String OFFLOAD_MOBILE_DATA_TX_TRACKER = "mobile-data-tx-tracker";
    /**
     * Wi-Fi session baselines. Session traffic is the Wi-Fi total minus these values.
     */
    private final static String OFFLOAD_WIFI_SESSION_START_DATA_RX = "wifi-session-start-data-rx";
    private final static String OFFLOAD_WIFI_SESSION_START_DATA_TX = "wifi-session-start-data-tx";
    /**
     * Start time of the current Wi-Fi session. It is reported in the end header and reset to 0 by
     * sessionEnded.
     */
    private final static String OFFLOAD_WIFI_SESSION_START_TIME = "wifi-session-start-time";
    /**
     * A nonzero value here is what sessionRunning tests, and that test makes every flush add Wi-Fi
     * deltas to the Wi-Fi totals.
     */
    private final static String OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME = "secondary-wifi-session-start-time";
    
    /**
     * A nonzero value marks a VPN session as running; vpnSessionEnd writes 0.
     */
    private final static String OFFLOAD_VPN_SESSION_START_TIME = "vpn-session-start-time";
    /**
     * VPN session baselines, subtracted from the VPN totals by getVpnHeader and
     * getSessionVpnUpdateRx/Tx.
     */
    private final static String OFFLOAD_VPN_SESSION_START_DATA_RX = "vpn-session-start-data-rx";
    private final static String OFFLOAD_VPN_SESSION_START_DATA_TX = "vpn-session-start-data-tx";
    
    private final static String OFFLOAD_MOBILE_SESSION_START_DATA_RX = "mobile-session-start-data-rx";
    private final static String OFFLOAD_MOBILE_SESSION_START_DATA_TX = "mobile-session-start-data-tx";
    
    private final static String OFFLOAD_WIFI_SESSION_START_BSSID = "wifi-session-start-bssid";
    /**
     * Holds the session network as one comma-joined string of name, BSSID and security; the format
     * is written and parsed by setWifiSessionStartSsid and getWifiSessionStartSsid.
     */
    private final static String OFFLOAD_WIFI_SESSION_START_SSID = "wifi-session-start-ssid";
    private final static String OFFLOAD_WIFI_SESSION_START_SEQUENCE = "wifi-session-start-sequence";
    
    /**
     * Connection counters, incremented once for each session start in updateSessionStartValues and
     * reset by clearAggregateSessionStats.
     */
    private final static String OFFLOAD_WIFI_CONNECTIONS = "wifi-connections";
    private final static String OFFLOAD_SECURE_WIFI_CONNECTIONS = "secure-wifi-connections";

    
    /**
     * Usage summaries per period. Every flush adds its deltas to all three periods, and only the
     * public reset methods bring them back to 0.
     */
    private final static String USAGE_SUMMARY_DAILY_MOBILE_RX = "usage-summary-daily-mobile-rx";
    private final static String USAGE_SUMMARY_DAILY_MOBILE_TX = "usage-summary-daily-mobile-tx";
    private final static String USAGE_SUMMARY_DAILY_WIFI_RX = "usage-summary-daily-wifi-rx";
    private final static String USAGE_SUMMARY_DAILY_WIFI_TX = "usage-summary-daily-wifi-tx";
    
    private final static String USAGE_SUMMARY_WEEKLY_MOBILE_RX = "usage-summary-weekly-mobile-rx";
    private final static String USAGE_SUMMARY_WEEKLY_MOBILE_TX = "usage-summary-weekly-mobile-tx";
    private final static String USAGE_SUMMARY_WEEKLY_WIFI_RX = "usage-summary-weekly-wifi-rx";
    private final static String USAGE_SUMMARY_WEEKLY_WIFI_TX = "usage-summary-weekly-wifi-tx";
    
    private final static String USAGE_SUMMARY_MONTHLY_MOBILE_RX = "usage-summary-monthly-mobile-rx";
    private final static String USAGE_SUMMARY_MONTHLY_MOBILE_TX = "usage-summary-monthly-mobile-tx";
    private final static String USAGE_SUMMARY_MONTHLY_WIFI_RX = "usage-summary-monthly-wifi-rx";
    private final static String USAGE_SUMMARY_MONTHLY_WIFI_TX = "usage-summary-monthly-wifi-tx";

    private Context mContext;
    /**
     * Held in memory only, so a new instance starts as open Wi-Fi until updateSessionStartValues
     * or setSecurityType runs.
     */
    private boolean mWifiDataIsSecure = false;
    /**
     * When false, every getSession* and aggregate-report getter returns 0 without flushing or
     * moving any baseline.
     */
    private boolean mRegistered = false;
    /**
     * Three states: null selects the unknown mobile buckets, true the 4G buckets and false the 3G
     * buckets.
     */
    private Boolean mMobileDataIs4g = null;
    /**
     * Used only by updateAggregateTrafficStats, which publishes totals through it.
     */
    private AnalyticsReporter mAnalyticsReporter = null;
    
    /**
     * Leaves registration off and no analytics reporter set; the other constructors or
     * setRegistration supply these.
     */
    HotspotSessionReporter( Context context )
    {
        mContext = context;
    }

    public HotspotSessionReporter(Context context, boolean registered) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = null;
    }
    
    public HotspotSessionReporter(Context context, boolean registered, AnalyticsReporter analyticsReporter) {
        mContext = context;
        mRegistered = registered;
        mAnalyticsReporter = analyticsReporter;
    }    
    
    /**
     * Every lockUpdateCounter call in this class is paired with this call in a finally block, so
     * the hold count returns to its previous value even when a step throws.
     */
    private void unLockUpdateCounter( )
    {
        updateCountersLock.unlock( );
    }
    
    private void lockUpdateCounter( )
    {
        updateCountersLock.lock( );
    }
    
    /**
     * Performs one poll. It reads the live counters, subtracts the stored trackers to get the
     * deltas, adds the deltas to the persisted totals, stores the new trackers and returns the
     * updated totals. forceWifi adds Wi-Fi deltas to the Wi-Fi totals even when no connection or
     * session is detected; the session-start methods pass true so traffic is counted before a new
     * baseline is taken.
     */
    public HotspotSessionReporter.UpdatedCounters getUpdatedCounterValues( boolean forceWifi  )
    {
        
        HotspotSessionReporter.UpdatedCounters retValue = null;
        
        lockUpdateCounter( );
        try
        {
            // A new TrafficStats object is created on every call, so each poll reads fresh values
            // and none are cached between calls.
            TrafficStats mStats = new TrafficStats( );
        
            // The connection, session and VPN states are sampled once at the start, so the whole
            // poll uses one consistent set of decisions even if the state changes partway through.
            boolean wifiConnected = CoreUtils.isWifiConnected( mContext,  null );
            boolean wifiSessionRunning = sessionRunning( );
            boolean vpnConnected = vpnSessionRunning( );
            
            long pmRxValue = getMobileRxValue( );
            long pmTxValue = getMobileTxValue( );
            
            long pwRxValue = getWifiRxValue( );
            long pwTxValue = getWifiTxValue( );
            long pvRxValue = getVpnRxValue( );
            long pvTxValue = getVpnTxValue( );

            // Trackers default to 0 when missing, so on a first run the whole current reading
            // counts as new traffic.
            long mRxt = getMobileRxValueTracker( );
            long mTxt = getMobileTxValueTracker( );
            long wRxt = getWifiRxValueTracker( );
            long wTxt = getWifiTxValueTracker( );

            long mobileReceived = mStats.getMobileRxBytes( );
            long mobileSent = mStats.getMobileTxBytes( );
            long wifiReceived = mStats.getWifiRxBytes( );
            long wifiSent = mStats.getWifiTxBytes( );
            
            Hotspot.hotspotLog( TAG, 4, "CURRENT STATS VALUES " + mobileReceived + ' ' + mobileSent + ' ' + wifiReceived + ' ' + wifiSent );
            Hotspot.hotspotLog( TAG, 4, "SAVED STATS VALUES " + pmRxValue + ' ' + pmTxValue + ' ' + pwRxValue + ' ' + pwTxValue + ' ' + pvRxValue + ' ' + pvTxValue );

            // A live reading below its tracker means the counter went backwards. The tracker is
            // then treated as 0 and the whole reading counts as new traffic. For example, tracker
            // 9000 and reading 400 give a delta of 400 instead of -8600.
            if( mobileReceived < mRxt ) 
            {
                Hotspot.hotspotLog( TAG, "mobileReceived < mRxt: " + mobileReceived + ' ' + mRxt );
                mRxt = 0;
            }
            if( mobileSent < mTxt ) 
            {
                Hotspot.hotspotLog( TAG, 5, "mobileSent < mTxt: " + mobileSent + ' ' + mTxt );
                mTxt = 0;
            }
            if( wifiReceived < wRxt ) 
            {
                Hotspot.hotspotLog( TAG, 5, "wifiReceived < wRxt: " + wifiReceived + ' ' + wRxt );
                wRxt = 0;           
            }
            if( wifiSent < wTxt ) 
            {
                Hotspot.hotspotLog( TAG, 5, "wifiSent < wTxt: " + wifiSent + ' ' + wTxt );
                wTxt = 0;
            }
    
            // With the clamping above, each delta is at least 0 whenever the live readings are not
            // negative. For example, tracker 1000 and reading 1500 give a delta of 500.
            final long mRxdiff = mobileReceived - mRxt;
            final long mTxdiff = mobileSent - mTxt;
            final long wRxdiff = wifiReceived - wRxt;
            final long wTxdiff = wifiSent - wTxt;
    
            Hotspot.hotspotLog( TAG, 3, "DELTAS " + mRxdiff + ' ' + mTxdiff + ' ' + wRxdiff + ' ' + wTxdiff + ", wifiConnected = " + wifiConnected + ", forceWifi = " + forceWifi + ", wifiSessionRunning = " + wifiSessionRunning + ", vpnConnected = " + vpnConnected );
    
            // Mobile totals take their deltas unconditionally, while the Wi-Fi and VPN totals
            // below are gated by state.
            pmRxValue += mRxdiff;
            pmTxValue += mTxdiff;
            
            // If none of the three conditions holds, the Wi-Fi delta is not added here. Because
            // the tracker still moves forward below, that traffic never reaches the Wi-Fi totals.
            // For example, with 300 bytes of delta while disconnected and unforced, the Wi-Fi
            // total stays unchanged.
            if ( wifiConnected || forceWifi || wifiSessionRunning )
            {
                pwRxValue += wRxdiff;
                pwTxValue += wTxdiff;
                // The earlier write uses apply and the last write in the group uses commit, so the
                // group is flushed synchronously once.
                setWifiRxValue( pwRxValue, false );
                setWifiTxValue( pwTxValue, true );
            }
            
            if( vpnConnected )
            {
                // The VPN totals take the Wi-Fi deltas rather than the mobile deltas, and their
                // gate is independent of the Wi-Fi condition above.
                pvRxValue = pvRxValue + wRxdiff;
                pvTxValue = pvTxValue + wTxdiff;
                setVpnRxValue( pvRxValue, false );
                setVpnTxValue( pvTxValue, true );
            }
            
            // The trackers always advance to the current readings. That is what ensures the same
            // bytes are never counted by two polls.
            setMobileRxValue( pmRxValue, false );
            setMobileTxValue( pmTxValue, false );
            setMobileRxValueTracker( mobileReceived, false );
            setMobileTxValueTracker( mobileSent, false );
            setWifiRxValueTracker( wifiReceived, false );
            setWifiTxValueTracker( wifiSent, true );
            
            // The usage summaries take all four deltas, including Wi-Fi deltas that the Wi-Fi
            // totals skipped above.
            updateUsageSummaryStats( mRxdiff, mTxdiff, wRxdiff, wTxdiff );
            
            Hotspot.hotspotLog( TAG, 4, "ADJUSTED STATS VALUES " + pmRxValue + ' ' + pmTxValue + ' ' + pwRxValue + ' ' + pwTxValue + ' ' + pvRxValue + ' ' + pvTxValue );
    
            // When the Wi-Fi condition was false, the Wi-Fi values returned here are the saved
            // totals, unchanged.
            retValue = new HotspotSessionReporter.UpdatedCounters( pmRxValue, pmTxValue, pwRxValue, pwTxValue);
        }
        finally
        {
            unLockUpdateCounter( );
        }
        
        return retValue;
    }

    /**
     * Returns 0 when the key has never been written; the same default applies to every getter in
     * this class.
     */
    private long getWifiRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_DATA_RX, 0 );
    }
    
    /**
     * The one-argument deprecated setters always pass commit = true, so each of their writes is
     * synchronous.
     */
    @Deprecated
    private void setWifiRxValue( long count )
    {
        setWifiRxValue(count, true);
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValue( long count,  boolean commit )
    {
        // Routed through setSharedPrefCountValue, so a negative count is stored as 0. With commit
        // false the write uses apply.
        setSharedPrefCountValue( OFFLOAD_WIFI_DATA_RX, count, commit );
    }
    
    private long getWifiTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_DATA_TX, 0 );
    }
    
    @Deprecated
    private void setWifiTxValue( long count )
    {
        setWifiTxValue( count, true );
    }
    
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_DATA_TX, count,  commit );
    }
    
    private long getVpnRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_VPN_DATA_RX, 0 );
    }
    
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_VPN_DATA_RX, count, commit );
    }

    private long getVpnTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_VPN_DATA_TX, 0 );
    }
        
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_VPN_DATA_TX, count, commit );
    }

    /**
     * Secure bucket; it grows only in sessionEnded and updateAggregateTrafficStats while
     * mWifiDataIsSecure is true.
     */
    private long getSecureWifiRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_SECURE_WIFI_DATA_RX, 0 );
    }

    @Deprecated
    private void setSecureWifiRxValue( long count )
    {
    	setSecureWifiRxValue( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_SECURE_WIFI_DATA_RX, count, commit );
    }

    private long getSecureWifiTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_SECURE_WIFI_DATA_TX, 0 );
    }

    @Deprecated
    private void setSecureWifiTxValue( long count )
    {
    	setSecureWifiTxValue( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_SECURE_WIFI_DATA_TX, count, commit );
    }
    
    /**
     * Open bucket; it grows only in those same two methods while mWifiDataIsSecure is false.
     */
    private long getOpenWifiRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_OPEN_WIFI_DATA_RX, 0 );
    }

    @Deprecated
    private void setOpenWifiRxValue( long count )
    {
    	setOpenWifiRxValue( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_OPEN_WIFI_DATA_RX, count, commit );
    }

    private long getOpenWifiTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_OPEN_WIFI_DATA_TX, 0 );
    }

    @Deprecated
    private void setOpenWifiTxValue( long count )
    {
    	setOpenWifiTxValue( count, true );

    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setOpenWifiTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_OPEN_WIFI_DATA_TX, count, commit );
    }
    

    /**
     * Raw live Wi-Fi reading from the last poll; resetStats overwrites it with the current
     * reading.
     */
    private long getWifiRxValueTracker( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_DATA_RX_TRACKER, 0 );
    }
    
    @Deprecated
    private void setWifiRxValueTracker( long count )
    {
    	setWifiRxValueTracker( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiRxValueTracker( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_DATA_RX_TRACKER, count, commit );
    }
    
    private long getWifiTxValueTracker( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_DATA_TX_TRACKER, 0 );
    }
    
    @Deprecated
    private void setWifiTxValueTracker( long count )
    {
    	setWifiTxValueTracker( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiTxValueTracker( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_DATA_TX_TRACKER, count, commit );
    }

    /**
     * Total used as the minuend by both mobile reporting paths.
     */
    private long getMobileRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX, 0 );
    }
    
    @Deprecated
    private void setMobileRxValue( long count )
    {
    	setMobileRxValue( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX, count, commit );
    }

    private long getMobileTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX, 0 );
    }
    
    @Deprecated
    private void setMobileTxValue( long count )
    {
    	setMobileTxValue( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX, count, commit );
    }

    /**
     * Adds the same four deltas to the daily, weekly and monthly counters. All twelve are read
     * before any is written, so a single call updates the three periods consistently.
     */
    private void updateUsageSummaryStats( long mobileRxDelta, long mobileTxDelta, long wifiRxDelta, long wifiTxDelta )
    {
        
        long daily_mobile_RX = getUsageSummaryDailyMobileRX();
        long daily_mobile_TX = getUsageSummaryDailyMobileTX();
        long daily_wifi_RX = getUsageSummaryDailyWifiRX();
        long daily_wifi_TX = getUsageSummaryDailyWifiTX();
        
        long daily_mobileRX_New = daily_mobile_RX + mobileRxDelta;
        long daily_mobileTX_New = daily_mobile_TX + mobileTxDelta;

        long daily_wifiRX_New = daily_wifi_RX + wifiRxDelta;
        long daily_wifiTX_New = daily_wifi_TX + wifiTxDelta;
        
        long weekly_mobile_RX = getUsageSummaryWeeklyMobileRX();
        long weekly_mobile_TX = getUsageSummaryWeeklyMobileTX();
        long weekly_wifi_RX = getUsageSummaryWeeklyWifiRX();
        long weekly_wifi_TX = getUsageSummaryWeeklyWifiTX();
        
        long weekly_mobileRX_New = weekly_mobile_RX + mobileRxDelta;
        long weekly_mobileTX_New = weekly_mobile_TX + mobileTxDelta;

        long weekly_wifiRX_New = weekly_wifi_RX + wifiRxDelta;
        long weekly_wifiTX_New = weekly_wifi_TX + wifiTxDelta;
        
        long monthly_mobile_RX = getUsageSummaryMonthlyMobileRX();
        long monthly_mobile_TX = getUsageSummaryMonthlyMobileTX();
        long monthly_wifi_RX = getUsageSummaryMonthlyWifiRX();
        long monthly_wifi_TX = getUsageSummaryMonthlyWifiTX();
        
        long monthly_mobileRX_New = monthly_mobile_RX + mobileRxDelta;
        long monthly_mobileTX_New = monthly_mobile_TX + mobileTxDelta;

        long monthly_wifiRX_New = monthly_wifi_RX + wifiRxDelta;
        long monthly_wifiTX_New = monthly_wifi_TX + wifiTxDelta;
        
        // These writes use setSharedPrefLongValue directly, without clamping, so the sums are
        // stored exactly as computed. Only the final monthly Wi-Fi Tx write commits.
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_MOBILE_RX, daily_mobileRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_MOBILE_TX, daily_mobileTX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_WIFI_RX, daily_wifiRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_WIFI_TX, daily_wifiTX_New, false);
        
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_MOBILE_RX, weekly_mobileRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_MOBILE_TX, weekly_mobileTX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_WIFI_RX, weekly_wifiRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_WIFI_TX, weekly_wifiTX_New, false);
        
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_MOBILE_RX, monthly_mobileRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_MOBILE_TX, monthly_mobileTX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_WIFI_RX, monthly_wifiRX_New, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_WIFI_TX, monthly_wifiTX_New, true);
        
        Hotspot.hotspotLog( TAG, "updateUsageSummaryStats dailyWifiTXNew: " + daily_wifiTX_New + ", dailyWifiRXNew: " + daily_wifiRX_New + ", wifiTxDelta: " + wifiTxDelta + ", wifiRxDelta: " + wifiRxDelta );
    }

    /**
     * Zeroes the daily counters. Each write takes the lock on its own, so a concurrent flush can
     * land between them. Callers decide when a period rolls over; nothing in this class schedules
     * it.
     */
    public void resetUsageSummaryDaily()
    {
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_MOBILE_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_MOBILE_TX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_WIFI_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_DAILY_WIFI_TX, 0, true);
    }

    public void resetUsageSummaryWeekly()
    {
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_WIFI_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_WEEKLY_WIFI_TX, 0, true);
    }

    public void resetUsageSummaryMonthly()
    {
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_WIFI_RX, 0, false);
        setSharedPrefLongValue( USAGE_SUMMARY_MONTHLY_WIFI_TX, 0, true);
    }

    /**
     * The public summary getters read persisted values without flushing first, so traffic since
     * the last poll is not yet included.
     */
    public long getUsageSummaryDailyMobileRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_DAILY_MOBILE_RX, 0 );
    }

    public long getUsageSummaryDailyMobileTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_DAILY_MOBILE_TX, 0 );
    }

    public long getUsageSummaryDailyWifiRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_DAILY_WIFI_RX, 0 );
    }

    public long getUsageSummaryDailyWifiTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_DAILY_WIFI_TX, 0 );
    }

    public long getUsageSummaryWeeklyMobileRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_WEEKLY_MOBILE_RX, 0 );
    }

    public long getUsageSummaryWeeklyMobileTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_WEEKLY_MOBILE_TX, 0 );
    }

    public long getUsageSummaryWeeklyWifiRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_WEEKLY_WIFI_RX, 0 );
    }

    public long getUsageSummaryWeeklyWifiTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_WEEKLY_WIFI_TX, 0 );
    }

    public long getUsageSummaryMonthlyMobileRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_MONTHLY_MOBILE_RX, 0 );
    }

    public long getUsageSummaryMonthlyMobileTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_MONTHLY_MOBILE_TX, 0 );
    }

    public long getUsageSummaryMonthlyWifiRX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_MONTHLY_WIFI_RX, 0 );
    }

    public long getUsageSummaryMonthlyWifiTX()
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( USAGE_SUMMARY_MONTHLY_WIFI_TX, 0 );
    }

    /**
     * Raw live mobile reading from the last poll; a later reading below it triggers the reset
     * handling in getUpdatedCounterValues.
     */
    private long getMobileRxValueTracker( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_TRACKER, 0 );
    }
    
    @Deprecated
    private void setMobileRxValueTracker( long count )
    {
    	setMobileRxValueTracker( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueTracker( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_TRACKER, count, commit );
    }
    
    private long getMobileTxValueTracker( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_TRACKER, 0 );
    }
    
    @Deprecated
    private void setMobileTxValueTracker( long count )
    {
    	setMobileTxValueTracker( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueTracker( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_TRACKER, count, commit  );
    }

    /**
     * Wi-Fi Rx baseline captured at session start and moved forward by sessionEnded and
     * updateAggregateTrafficStats.
     */
    private long getWifiSessionStartRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_SESSION_START_DATA_RX, 0 );
    }
    
    @Deprecated
    private void setWifiSessionStartRxValue( long count )
    {
    	setWifiSessionStartRxValue( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_SESSION_START_DATA_RX, count, commit );
    }
    
    private long getWifiSessionStartTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_SESSION_START_DATA_TX, 0 );
    }
    
    @Deprecated
    private void setWifiSessionStartTxValue( long count )
    {
    	setWifiSessionStartTxValue( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_SESSION_START_DATA_TX, count, commit  );
    }
    
    /**
     * Times are stored with setSharedPrefLongValue, so unlike counts they are not clamped at 0.
     */
    private long getWifiSessionStartTime( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_SESSION_START_TIME, 0 );
    }
    
    /**
     * Despite the parameter name, this value is a time written to the start-time key, and it
     * commits synchronously.
     */
    @Deprecated
    private void setWifiSessionStartTime( long count )
    {
    	setWifiSessionStartTime( count, true );
    }
    
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartTime( long when, boolean commit )
    {
        setSharedPrefLongValue( OFFLOAD_WIFI_SESSION_START_TIME, when, commit  );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setSecondaryWifiSessionStartTime( long when, boolean commit )
    {
        // Writing a nonzero value here turns on the sessionRunning test; sessionEnded writes 0.
        setSharedPrefLongValue( OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME, when, commit  );
    }

    /**
     * Read only by sessionRunning, whose result decides Wi-Fi attribution in each poll.
     */
    private long getSecondaryWifiSessionStartTime( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_SECONDARY_WIFI_SESSION_START_TIME, 0 );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartTime( long when, boolean commit )
    {
        // Writing a nonzero value marks the VPN session as running, and every later poll then adds
        // Wi-Fi deltas to the VPN totals.
        setSharedPrefLongValue( OFFLOAD_VPN_SESSION_START_TIME, when, commit  );
    }
    
    /**
     * Read by vpnSessionRunning; a missing key reads as 0, meaning not running.
     */
    private long getVpnSessionStartTime( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_VPN_SESSION_START_TIME, 0 );
    }
    
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartTxValue( long count, boolean commit )
    {
        // VPN Tx baseline, set to the current VPN total at both start and end.
        setSharedPrefCountValue( OFFLOAD_VPN_SESSION_START_DATA_TX, count, commit  );
    }
    
    private long getVpnSessionStartTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_VPN_SESSION_START_DATA_TX, 0 );
    }
    
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setVpnSessionStartRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_VPN_SESSION_START_DATA_RX, count, commit  );
    }
    
    private long getVpnSessionStartRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_VPN_SESSION_START_DATA_RX, 0 );
    }
    
    private long getMobileSessionStartRxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_SESSION_START_DATA_RX, 0 );
    }
    
    @Deprecated
    private void setMobileSessionStartRxValue( long count )
    {
    	setMobileSessionStartRxValue( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartRxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_SESSION_START_DATA_RX, count, commit );
    }
    
    private long getMobileSessionStartTxValue( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_SESSION_START_DATA_TX, 0 );
    }
    
    @Deprecated
    private void setMobileSessionStartTxValue( long count )
    {
    	setMobileSessionStartTxValue( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileSessionStartTxValue( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_SESSION_START_DATA_TX, count, commit );
    }
    
    /**
     * Baseline for getSessionUpdateMobileRx; kept separate from the aggregate-report baseline
     * below.
     */
    private long getMobileRxValueLastReport( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, 0 );
    }

    @Deprecated
    private void setMobileRxValueLastReport( long count )
    {
    	setMobileRxValueLastReport( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReport( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_LAST_REPORT, count, commit );
    }

    /**
     * Baseline for getAndUpdateMobileRxSessionDataByAggregateReport, moved up to the mobile Rx
     * total whenever that method reports a nonzero delta.
     */
    private long getMobileRxValueLastReportedByAggregateReport( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, 0 );
    }

    @Deprecated
    private void setMobileRxValueLastReportedByAggregateReport( long count )
    {
        setMobileRxValueLastReportedByAggregateReport( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueLastReportedByAggregateReport( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_LAST_REPORT_BY_AGGREGATE_REPORT, count, commit );
    }
    
    private long getMobileTxValueLastReportedByAggregateReport( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, 0 );
    }

    @Deprecated
    private void setMobileTxValueLastReportedByAggregateReport( long count )
    {
        setMobileTxValueLastReportedByAggregateReport( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReportedByAggregateReport( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_LAST_REPORT_BY_AGGREGATE_REPORT, count, commit );
    }



    private long getMobileTxValueLastReport( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, 0 );
    }
    
    @Deprecated
    private void setMobileTxValueLastReport( long count )
    {
        setMobileTxValueLastReport( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueLastReport( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_LAST_REPORT, count, commit );
    }
 
    /**
     * The public aggregate getters return cumulative bucket values filled by
     * getSessionUpdateMobileRx/Tx and zeroed by clearAggregateSessionStats.
     */
    public long getMobileRxValueAggregateUnknown( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, 0 );
    }

    @Deprecated
    private void setMobileRxValueAggregateUnknown( long count )
    {
        setMobileRxValueAggregateUnknown( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregateUnknown( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_UNK, count, commit );
    }
    
    public long getMobileTxValueAggregateUnknown( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, 0 );
    }

    @Deprecated
    private void setMobileTxValueAggregateUnknown( long count )
    {
        setMobileTxValueAggregateUnknown( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregateUnknown( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_UNK, count, commit );
    }

    public long getMobileRxValueAggregate3G( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, 0 );
    }

    @Deprecated
    private void setMobileRxValueAggregate3G( long count )
    {
        setMobileRxValueAggregate3G( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate3G( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_3G, count, commit );
    }
    
    public long getMobileTxValueAggregate3G( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, 0 );
    }

    @Deprecated
    private void setMobileTxValueAggregate3G( long count )
    {
        setMobileTxValueAggregate3G( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate3G( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_3G, count, commit );
    }

    public long getMobileRxValueAggregate4G( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, 0 );
    }

    @Deprecated
    private void setMobileRxValueAggregate4G( long count )
    {
        setMobileRxValueAggregate4G( count, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileRxValueAggregate4G( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_RX_AGGREGATE_4G, count, commit );
    }
    
    public long getMobileTxValueAggregate4G( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, 0 );
    }

    /**
     * Changes only the in-memory flag; from then on it decides whether the getSession* and
     * aggregate-report getters do any work or return 0.
     */
    public void setRegistration( boolean registered )
    {
        mRegistered = registered;
    }

    @Deprecated
    private void setMobileTxValueAggregate4G( long count )
    {
        setMobileTxValueAggregate4G( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setMobileTxValueAggregate4G( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_MOBILE_DATA_TX_AGGREGATE_4G, count, commit );
    }

    /**
     * Starts VPN accounting. It first flushes with forced Wi-Fi attribution, then stores the start
     * time and captures the current VPN totals as baselines, so only traffic after this point
     * counts toward the session.
     */
    public void vpnSessionStart( long when )
    {
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( true );
            // A when of 0 stores 0, which vpnSessionRunning reads as not running, so VPN totals
            // would not grow.
            setVpnSessionStartTime( when, false );
            setVpnSessionStartRxValue( getVpnRxValue( ), false );
            setVpnSessionStartTxValue( getVpnTxValue( ), true );
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, 6, "vpnSessionStart - " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
    }
    
    /**
     * Returns the VPN session traffic as "rx tx", computed as the VPN totals minus their baselines
     * after a flush. For example, totals of 5200 and 1300 with baselines of 4000 and 1000 give
     * "1200 300". Returns "" if a step throws.
     */
    public String getVpnHeader( )
    {
        String retval = "";
        
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( false );
            
            long rxdiff = getVpnRxValue() - getVpnSessionStartRxValue( );
            long txdiff = getVpnTxValue() - getVpnSessionStartTxValue( );
    
            retval = rxdiff + " " + txdiff;
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, "getVpnHeader - " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
        
        return retval;
    }
    
    /**
     * Ends VPN accounting after a final forced flush. Clearing the start time stops VPN totals
     * from growing, and moving the baselines up to the totals makes the VPN diff read 0 until the
     * next start.
     */
    public void vpnSessionEnd( )
    {
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( true );
            setVpnSessionStartTime( 0L, false );
            setVpnSessionStartTxValue( getVpnTxValue() , false );
            setVpnSessionStartRxValue( getVpnRxValue() , true );
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, 6, "vpnSessionEnd - " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
    }
    
    /**
     * A session start time of 0, or a missing key, means no VPN session.
     */
    public boolean vpnSessionRunning( )
    {
        return getVpnSessionStartTime( ) != 0L;
    }

    /**
     * Only marks the secondary session as running. It neither flushes nor takes baselines;
     * updateSessionStartValues does that work.
     */
    void sessionStart(long when) {
            lockUpdateCounter();
            try {
                setSecondaryWifiSessionStartTime(when, true);
            } catch (Exception e) {
                Hotspot.hotspotLog(TAG, 6, "sessionStart - " + e.toString());
            }
            finally
            {
                unLockUpdateCounter();
            }
    }
    
    private boolean sessionRunning( )
    {
        return getSecondaryWifiSessionStartTime( ) != 0L;
    }
    
    /**
     * Begins a new Wi-Fi session when the network changes or force is set. The network is stored
     * together with the flags, and the pending traffic is flushed first so it is not attributed to
     * the new session. A null ssid is ignored entirely.
     */
    public void updateSessionStartValues( long when, SSID ssid, boolean wifiDataIsSecure, boolean force, boolean mobileDataIs4g )
    {

        if( ssid == null )
        {
            Hotspot.hotspotLog( TAG, "ssid AND bssid null, bypassing updateSessionStartValues" );
            return;
        }

        SSID pSsid = getWifiSessionStartSsid( );
        // The new-session branch runs when force is set, when no network is stored, or when
        // compareTo against the stored network returns false. Otherwise the call does nothing, and
        // a repeat call for the same network keeps the old baselines.
        if( force || pSsid == null || ! ssid.compareTo( pSsid, 7 ) )
        {
            lockUpdateCounter( );
            try
            {
                // The forced flush sends every pending Wi-Fi delta to the totals before those
                // totals are copied into the baselines below.
                getUpdatedCounterValues( true );
                setWifiSessionStartSsid( ssid, false );
                
                setWifiSessionStartTime( when, false );
                setWifiSessionStartTxValue( getWifiTxValue( ), false );
                setWifiSessionStartRxValue( getWifiRxValue( ), true );
                // Both flags live only in memory; later bucket choices in sessionEnded,
                // updateAggregateTrafficStats and getSessionUpdateMobileRx/Tx read them.
                mWifiDataIsSecure = wifiDataIsSecure;
                mMobileDataIs4g = mobileDataIs4g;
                
                if( wifiDataIsSecure )
                {
                    // Each accepted session start increments exactly one of the two connection
                    // counters, chosen by the security flag.
                    setSecureWifiConnections( getSecureWifiConnections( ) + 1, true );
                }
                else
                {
                    setWifiConnections( getWifiConnections( ) + 1, true );
                }
                
            }
            catch( Exception e )
            {
                Hotspot.hotspotLog( TAG, "Exception in updateSessionStartValues: " + e.toString( ) );
            }
            finally
            {
                unLockUpdateCounter( );
            }
        }
    }
    
    /**
     * Closes the Wi-Fi session. After a final forced flush it adds the session's traffic to the
     * open or secure bucket, clears the stored network and both start times, and moves the
     * baselines up to the totals, so a later diff starts from 0.
     */
    public void sessionEnded( )
    {
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( true );
            
            // The diff is computed before the baselines are moved. For example, a total of 8000
            // against a baseline of 5000 adds 3000 to the chosen bucket.
            long rxdiff = getWifiRxValue( ) - getWifiSessionStartRxValue( );
            long txdiff = getWifiTxValue( ) - getWifiSessionStartTxValue( );
            
            setWifiSessionStartSsid( null, false );
            setWifiSessionStartTime( 0L, false );
            // Writing 0 here makes sessionRunning false, so later polls add Wi-Fi deltas only when
            // Wi-Fi is connected or forced.
            setSecondaryWifiSessionStartTime( 0L, true );
            
            if( mWifiDataIsSecure )
            {
                // In the secure branch both writes commit, while the open branch applies the first
                // write and commits the second.
                setSecureWifiTxValue( getSecureWifiTxValue( ) + txdiff, true );
                setSecureWifiRxValue( getSecureWifiRxValue( ) + rxdiff, true );
            }
            else
            {    
                setOpenWifiTxValue( getOpenWifiTxValue( ) + txdiff, false );
                setOpenWifiRxValue( getOpenWifiRxValue( ) + rxdiff, true );
            }
            
            setWifiSessionStartTxValue( getWifiTxValue( ), false );
            setWifiSessionStartRxValue( getWifiRxValue( ), true );
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, "Exception in sessionEnded: " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
    }
    
    /**
     * Returns "start ssid bssid rx tx" for the current session after a flush, using "(null)" for
     * both network fields when none is stored. For example, start time 1000, no network, a 500 Rx
     * diff and a 200 Tx diff give "1000 (null) (null) 500 200". Returns "" on error.
     */
    public String getSessionEndHeader( )
    {
        String retVal = "";
        
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( false );
            long rxdiff = getWifiRxValue( ) - getWifiSessionStartRxValue( );
            long txdiff = getWifiTxValue( ) - getWifiSessionStartTxValue( );
    
            SSID ssid = getWifiSessionStartSsid( );
            
            retVal = "" + getWifiSessionStartTime( ) + " " + ( ssid != null ? ssid.toString( ) : "(null)" ) + " " + ( ssid != null ? ssid.getBssid( ) : "(null)" ) + " " + rxdiff + " " + txdiff;
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, "Exception in getSessionEndHeader: " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
        
        return retVal;
    }

    /**
     * Same diff as the end header but only "rx tx". Nothing is rebaselined, so repeated calls
     * return the growing session total.
     */
    public String getSessionUpdateHeader( )
    {
        String retVal = "";
        
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( false );
            long rxdiff = getWifiRxValue( ) - getWifiSessionStartRxValue( );
            long txdiff = getWifiTxValue( ) - getWifiSessionStartTxValue( );

            retVal = rxdiff + " " + txdiff;
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, "Exception in getSessionUpdateHeader: " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
        
        return retVal;
    }
    
    /**
     * Flushes counters, adds the session traffic since the baselines to the open or secure bucket
     * chosen by the in-memory flag, moves the baselines to the totals, and publishes the aggregates.
     * Any exception is logged and swallowed.
     */
    public void updateAggregateTrafficStats( boolean cvnDisabled ) 
    {
        // Because the baselines are moved up to the totals here, a later sessionEnded or a repeat
        // of this call adds only traffic recorded after this point, so no session bytes land in a
        // bucket twice.
        lockUpdateCounter( );
        try
        {
            getUpdatedCounterValues( false );
            long rxdiff = getWifiRxValue( ) - getWifiSessionStartRxValue( );
            long txdiff = getWifiTxValue( ) - getWifiSessionStartTxValue( );
            
            if( mWifiDataIsSecure )
            {
                setSecureWifiTxValue( getSecureWifiTxValue( ) + txdiff, false );
                setSecureWifiRxValue( getSecureWifiRxValue( ) + rxdiff, true );
            }
            else
            {    
                setOpenWifiTxValue( getOpenWifiTxValue( ) + txdiff, false );
                setOpenWifiRxValue( getOpenWifiRxValue( ) + rxdiff, true );
            }
            setWifiSessionStartTxValue( getWifiTxValue( ), false );
            setWifiSessionStartRxValue( getWifiRxValue( ), true );
           
            // The return values are discarded. When registered, each call runs another flush; when
            // not registered, they do nothing.
            getSessionUpdateRx( );
            getSessionUpdateTx( );
            
            // These publish cumulative bucket values and counts, not deltas since the last report;
            // they keep growing until clearAggregateSessionStats.
            mAnalyticsReporter.setValue( "srorx", getOpenWifiRxValue( ) );
            mAnalyticsReporter.setValue( "srotx", getOpenWifiTxValue( ) );
            
            mAnalyticsReporter.setValue( "srsrx", getSecureWifiRxValue( ) );
            mAnalyticsReporter.setValue( "srstx", getSecureWifiTxValue( ) );

            mAnalyticsReporter.setValue( "sroct", getWifiConnections( )); 
            mAnalyticsReporter.setValue( "srsct", getSecureWifiConnections( ) );
            
            
            // Both branches call the aggregate-report getters, which move their mobile baselines
            // up to the totals whenever the delta is nonzero.
            if( cvnDisabled )
            {
                mAnalyticsReporter.setValue( "srmurx", getAndUpdateMobileRxSessionDataByAggregateReport( ));
                mAnalyticsReporter.setValue( "srmutx", getAndUpdateMobileTxSessionDataByAggregateReport( ));
            }
            else
            {
                mAnalyticsReporter.setValue( "srmurx", getAndUpdateMobileRxSessionDataByAggregateReport( ));
                mAnalyticsReporter.setValue( "srmutx", getAndUpdateMobileTxSessionDataByAggregateReport( ));
                
	            // The else branch then calls setValue again with the same two keys, now passing
	            // the unknown-bucket totals, followed by the 3G and 4G buckets under their own
	            // keys.
	            mAnalyticsReporter.setValue( "srmurx", getMobileRxValueAggregateUnknown( ) );
	            mAnalyticsReporter.setValue( "srmutx", getMobileTxValueAggregateUnknown( ) );
	            
	            mAnalyticsReporter.setValue( "srm3rx", getMobileRxValueAggregate3G( ) );
	            mAnalyticsReporter.setValue( "srm3tx", getMobileTxValueAggregate3G( ) );
	            
	            mAnalyticsReporter.setValue( "srm4rx", getMobileRxValueAggregate4G( ) );
	            mAnalyticsReporter.setValue( "srm4tx", getMobileTxValueAggregate4G( ));
            }
                            
        }
        catch( Exception e )
        {
            Hotspot.hotspotLog( TAG, "Exception in updateAggregateTrafficStats: " + e.toString( ) );
        }
        finally
        {
            unLockUpdateCounter( );
        }
    }
    
    /**
     * Zeroes the buckets, the connection counts and the mobile generation aggregates under one
     * lock, committing only on the final write. Totals, trackers, session baselines and
     * last-report baselines are left untouched.
     */
    public void clearAggregateSessionStats()
    {
        lockUpdateCounter( );

        try
        {
	        setOpenWifiRxValue( 0L, false );
	        setOpenWifiTxValue( 0L, false );
	        
	        setSecureWifiRxValue( 0L, false );
	        setSecureWifiTxValue( 0L, false );
	        
	        setSecureWifiConnections( 0L, false );
	        setWifiConnections( 0L, false );
	
	        setMobileRxValueAggregateUnknown( 0L, false );
	        setMobileTxValueAggregateUnknown( 0L, false );
	        setMobileRxValueAggregate3G( 0L, false );
	        setMobileTxValueAggregate3G( 0L, false );
	        setMobileRxValueAggregate4G( 0L, false );
	        setMobileTxValueAggregate4G( 0L, true );
        }
        finally { unLockUpdateCounter(); }
    }

    /**
     * Returns the current Wi-Fi session Rx traffic after a flush, or 0 when not registered. It
     * reads without moving any baseline.
     */
    public long getSessionUpdateRx( )
    {
        long val = 0;
        
        if( mRegistered )
        {        
            lockUpdateCounter( );
            
            try
            {
                getUpdatedCounterValues( false );
                val = getWifiRxValue( ) - getWifiSessionStartRxValue( );
            }
            finally
            {
                unLockUpdateCounter( );
            }

            // A total below its baseline is reported as 0. For example, a total of 100 against a
            // baseline of 250 returns 0 rather than -150.
            if (val < 0) { val = 0; }
        }
        
        return val;
    }
    
    public long getSessionUpdateTx( )
    {
        long val = 0;
        
        if( mRegistered )
        {
            lockUpdateCounter( );
            
            try
            {
                getUpdatedCounterValues( false );
                val = getWifiTxValue( ) - getWifiSessionStartTxValue( );
            }
            finally
            {
                unLockUpdateCounter( );
            }

            if (val < 0) { val = 0; }
        }
        
        return val;
    }
    
    /**
     * The VPN counterpart reads the VPN totals against the VPN session baselines; it is also zero
     * when not registered and clamped at 0.
     */
    public long getSessionVpnUpdateRx( )
    {   
        long val = 0;
        if( mRegistered )
        {        
            lockUpdateCounter( );
            
            try
            {
                getUpdatedCounterValues( false );
                val = getVpnRxValue() - getVpnSessionStartRxValue( ) ;
            }
            finally
            {
                unLockUpdateCounter( );
            }
            if (val < 0) { val = 0; }
        }
        
        return val;
    }
    
    public long getSessionVpnUpdateTx( )
    {
        long val = 0;
        
        if( mRegistered )
        {
            lockUpdateCounter( );
            
            try
            {
                getUpdatedCounterValues( false );    
                val = getVpnTxValue() - getVpnSessionStartTxValue( );
            }
            finally
            {
                unLockUpdateCounter( );
            }

            if (val < 0) { val = 0; }
        }
        return val;
    }
    
    /**
     * Returns the mobile Rx growth since this method last reported and moves that baseline forward
     * by the same amount. For example, total 5000 and baseline 3000 return 2000 and store 5000; a
     * second call with no new traffic returns 0 and writes nothing.
     */
    public long getAndUpdateMobileRxSessionDataByAggregateReport() 
    {
        long val = 0;
        if( mRegistered )
        {
            lockUpdateCounter( );
            try
            {
                getUpdatedCounterValues( false );
                
                val = getMobileRxValue( ) - getMobileRxValueLastReportedByAggregateReport( );

                // A negative delta means the total fell below the baseline, for example after
                // resetStats zeroed it. The whole current total is then reported and becomes the
                // baseline: total 1000 against baseline 3000 returns 1000 and stores 1000.
                if( val < 0 ) 
                {
                    val = getMobileRxValue( );
                    setMobileRxValueLastReportedByAggregateReport( val, true );
                }
                else if( val > 0 )
                {
                    setMobileRxValueLastReportedByAggregateReport( getMobileRxValueLastReportedByAggregateReport( ) + val, true );
                }
            }
            finally
            {
                unLockUpdateCounter( );
            }            
        }
        
        return val;
    }

    /**
     * Returns the mobile Rx growth since the last call, advances its own baseline, and adds the
     * same amount to the unknown, 4G or 3G bucket chosen by the current mMobileDataIs4g. Traffic
     * therefore lands in whichever bucket is selected when this method runs, not when the traffic
     * happened.
     */
    public long getSessionUpdateMobileRx( )
    {
        long val = 0;
        
        if( mRegistered )
        {
            lockUpdateCounter( );
    
            try
            {
                getUpdatedCounterValues( false );
                
                val = getMobileRxValue( ) - getMobileRxValueLastReport( );

                if( val < 0 ) 
                {
                    val = getMobileRxValue( );
                    setMobileRxValueLastReport( val, false );
                }
                else if( val > 0 )
                {
                    setMobileRxValueLastReport( getMobileRxValueLastReport( ) + val, false );
                }

                // Checking null first matters, because unboxing a null Boolean in the else-if test
                // would throw.
                if( mMobileDataIs4g == null )
                {
                    setMobileRxValueAggregateUnknown( getMobileRxValueAggregateUnknown( ) + val, false );
                }
                else if( mMobileDataIs4g )
                {
                    setMobileRxValueAggregate4G( getMobileRxValueAggregate4G( ) + val, false );
                }
                else
                {
                    setMobileRxValueAggregate3G( getMobileRxValueAggregate3G( ) + val, true );
                }
            }
            catch( Exception e )
            {
                // On an exception the method returns 0, but writes made before the failure, such
                // as the baseline move, remain in place.
                Hotspot.hotspotLog( TAG, "Exception in getSessionUpdateMobileRx: " + e.toString( ) );
                val = 0;
            }
    
            finally
            {
                unLockUpdateCounter( );
            }            
        }
        
        return val;
    }
    
    /**
     * Mirrors the Rx aggregate-report getter for Tx. Unlike that method, an exception here is
     * logged and the method returns 0 instead of propagating.
     */
    public long getAndUpdateMobileTxSessionDataByAggregateReport() 
    {
        long val = 0;
        if( mRegistered )
        {
            lockUpdateCounter( );
            try
            {
                getUpdatedCounterValues( false );
                
                val = getMobileTxValue( ) - getMobileTxValueLastReportedByAggregateReport( );

                if( val < 0 ) 
                {
                    val = getMobileTxValue( );
                    setMobileTxValueLastReportedByAggregateReport( val, true );
                }
                else if( val > 0 )
                {
                    setMobileTxValueLastReportedByAggregateReport( getMobileTxValueLastReportedByAggregateReport( ) + val, true );
                }
            }
            catch( Exception e )
            {
                Hotspot.hotspotLog( TAG, "Exception in getAndUpdateMobileTxSessionDataByAggregateReport: " + e.toString( ) );
                val = 0;
            }
            
            finally
            {
                unLockUpdateCounter( );
            }            
        }
        
        return val;
    }
    
    /**
     * Tx counterpart of getSessionUpdateMobileRx, with the same baseline rule, the same bucket
     * selection and the same return of 0 on an exception.
     */
    @SuppressLint("Unused")
    public long getSessionUpdateMobileTx( )
    {
        long val = 0;
        
        if( mRegistered )
        {
            lockUpdateCounter( );
    
            try
            {
                getUpdatedCounterValues( false );
                
                val = getMobileTxValue( ) - getMobileTxValueLastReport( );

                if( val < 0 ) 
                {
                    val = getMobileTxValue( );
                    setMobileTxValueLastReport( val, false );
                }
                else if( val > 0 )
                {
                    setMobileTxValueLastReport( getMobileTxValueLastReport( ) + val, false );
                }

                if( mMobileDataIs4g == null )
                {
                    setMobileTxValueAggregateUnknown( getMobileTxValueAggregateUnknown( ) + val, false );
                }
                else if( mMobileDataIs4g )
                {
                    setMobileTxValueAggregate4G( getMobileTxValueAggregate4G( ) + val, false );
                }
                else
                {
                    setMobileTxValueAggregate3G( getMobileTxValueAggregate3G( ) + val, true );
                }
            }
            catch( Exception e )
            {
                Hotspot.hotspotLog( TAG, "Exception in getSessionUpdateMobileTx: " + e.toString( ) );
                val = 0;
            }
    
            finally
            {
                unLockUpdateCounter( );
            }
        }
            
        return val;
    }

    /**
     * Zeroes the Wi-Fi and mobile totals and sets every tracker to the current live reading, so
     * the next poll sees only traffic after this call. Baselines, VPN totals, buckets and
     * summaries keep their values, so the aggregate-report getters take their negative-delta path
     * on their next call.
     */
    public void resetStats()
    {
        
        TrafficStats mStats = new TrafficStats( );
        
        setWifiRxValue( 0L, false );
        setWifiTxValue( 0L, false );
        setMobileRxValue( 0L, false );
        setMobileTxValue( 0L, true );
        

        // Without these tracker updates, the next poll would add the whole traffic since the
        // previous poll back into the freshly zeroed totals.
        setWifiRxValueTracker( mStats.getWifiRxBytes( ), false );
        setWifiTxValueTracker( mStats.getWifiTxBytes( ), false );
        setMobileRxValueTracker( mStats.getMobileRxBytes( ), false );
        setMobileTxValueTracker( mStats.getMobileTxBytes( ), true );
    }

    @Deprecated
    private void setWifiConnections( long count )
    {
    	setWifiConnections( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiConnections( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_WIFI_CONNECTIONS, count, commit );
    }
    
    /**
     * Count of open-network session starts; published together with the buckets by
     * updateAggregateTrafficStats.
     */
    private long getWifiConnections( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_WIFI_CONNECTIONS, 0 );
    }
    
    @Deprecated
    private void setSecureWifiConnections( long count )
    {
    	setSecureWifiConnections( count, true );
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setSecureWifiConnections( long count, boolean commit )
    {
        setSharedPrefCountValue( OFFLOAD_SECURE_WIFI_CONNECTIONS, count, commit );
    }
    
    private long getSecureWifiConnections( )
    {
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        return prefs.getLong( OFFLOAD_SECURE_WIFI_CONNECTIONS, 0 );
    }

    /**
     * Changes only which bucket the next sessionEnded or updateAggregateTrafficStats uses; the
     * connection counters are not touched.
     */
    public void setSecurityType( boolean secure )
    {
        mWifiDataIsSecure = secure;
    }

    /**
     * When registered, the flush here brings the totals up to date, but mobile traffic is assigned
     * to a bucket only inside getSessionUpdateMobileRx/Tx, using whatever flag is current when
     * they run.
     */
    public void setMobile4G( boolean is4g )
    {
        Hotspot.hotspotLog( TAG, "setMobile4G " + is4g );
        getSessionUpdateRx( );
        getSessionUpdateTx( );
        mMobileDataIs4g = is4g;
    }    
    
    @Deprecated
    private void setWifiSessionStartSsid( SSID ssid )
    {
    	setWifiSessionStartSsid( ssid, true );
    }
    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
    private void setWifiSessionStartSsid( SSID ssid, boolean commit )
    {
        // Stores the network as "name,bssid,secure", for example "home,b1,true", with the literal
        // "null" when the security is unknown.
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        SharedPreferences.Editor sharedPreferenceEditor = prefs.edit();

        if( ssid != null )
        {
            Boolean secure = ssid.secure();
            String value = String.format("%s,%s,%s", ssid.getString(), ssid.getBssid(), secure == null ? "null" : secure ? "true" : "false" );
            sharedPreferenceEditor.putString( OFFLOAD_WIFI_SESSION_START_SSID, value );
        }
        else
        {
            // Putting a null string removes the key, so getWifiSessionStartSsid then returns null
            // and the next updateSessionStartValues treats it as a new session.
            sharedPreferenceEditor.putString( OFFLOAD_WIFI_SESSION_START_SSID, null );            
        }
        if( commit )
        {
            sharedPreferenceEditor.commit();
        }
        else
        {
            sharedPreferenceEditor.apply();
        }
    }
    
    /**
     * Rebuilds the stored network from its three comma-separated parts and returns null when the
     * key is missing.
     */
    private SSID getWifiSessionStartSsid( )
    {
        SSID ssid = null;
        
        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
        
        String s =  prefs.getString( OFFLOAD_WIFI_SESSION_START_SSID, null );
        if( s != null )
        {
            String[] bits = s.split( "," );
            // A name or BSSID that contains a comma splits into more than three parts, so null is
            // returned, which updateSessionStartValues treats as no stored network.
            if( bits.length == 3 )
            {
                ssid = new SSID( bits[ 0 ], bits[ 1 ] );
                // Any third part other than "true" or "false", such as the literal "null", leaves
                // the security unset on the rebuilt object.
                if( bits[ 2 ].equals( "true" ) )
                {
                    ssid.setSecurity( true );
                }
                else if( bits[ 2 ].equals( "false" ) )
                {
                    ssid.setSecurity(false);
                }
            }
        }
        return ssid;        
    }

    /**
     * The count setters use this to store negative values as 0; for example, -5 is written as 0.
     * Times and summary values bypass it.
     */
    private void setSharedPrefCountValue( String name, long count, boolean commit)
    {
    	if (count < 0L) {
    		count = 0L;
    	}
    	setSharedPrefLongValue( name, count, commit);
    }

    /**
     * @noinspection ConstantConditions
     */
    @SuppressLint("CommitPrefEdits")
	private void setSharedPrefLongValue(String name, long value, boolean commit)
	{
    	// Every write takes the shared lock and opens its own editor, so each call is a separate
    	// edit.
    	lockUpdateCounter();
    	try {
	        SharedPreferences prefs = mContext.getSharedPreferences( OFFLOAD_BUNDLE, 0 );
	        SharedPreferences.Editor sharedPreferenceEditor = prefs.edit();
	        sharedPreferenceEditor.putLong(name, value);
	        // commit writes to disk synchronously before returning. apply updates the in-memory
	        // preferences at once and writes to disk in the background, so a later read in this
	        // process already sees the new value.
	        if (commit) {
	            sharedPreferenceEditor.commit();
	        } else {
	            sharedPreferenceEditor.apply();
	        }
    	}
    	finally
    	{
    		unLockUpdateCounter();
    	}
	}

}
