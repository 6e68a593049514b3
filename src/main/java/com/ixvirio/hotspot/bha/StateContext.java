/*
 * Holds the mutable data that every blackhole avoidance state reads and writes: the Android
 * context, wifi manager, database, policy, current SSID, current state, and a traffic sample with
 * its timestamp. The constructor fetches the wifi service and creates the database once;
 * everything else is plain getters and setters with no checks. Blackhole creates one and stores
 * the running state in it, while the states update the SSID on connect and MeasuringTraffic stores
 * a sample on entry and reads it back when its timer finishes.
 */
package com.ixvirio.hotspot.bha;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.HotspotPolicy;

/**
 * @hide
 * @internal
 * The context is used to hold context-specific data available to all states.
 */
public class StateContext 
{
    private static final String TAG = StateContext.class.getCanonicalName();
    private Context mAndroidContext;
    private BlackholeDB mBlackholeDB;
    private SSID mSsid;
    private HotspotPolicy mPolicy;
    private WifiManager mWm;
    /**
     * Null means the state machine is stopped; Blackhole.isBlackholeAvoidanceRunning tests exactly
     * this.
     */
    private State mBlackholeState;
    private TrafficStats mTrafficStats;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis when the stored sample was taken.
     */
    private long mTrafficStatsTs;
    
    public StateContext(Context ctx, HotspotPolicy hp)
    {
        mAndroidContext = ctx;
        mWm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mBlackholeDB = new BlackholeDB(ctx);
        mSsid = null;
        mPolicy = hp;
        mBlackholeState = null;
        mTrafficStats = null;
        // -1 marks that no traffic sample has been taken yet.
        mTrafficStatsTs = -1;
    }
    
    public Context getContext() 
    {
        return mAndroidContext;
    }
    public HotspotPolicy getPolicy()
    {
        return mPolicy;
    }
    public WifiManager getWifiManager()
    {
        return mWm;
    }
    public SSID getSsid() 
    {
        return mSsid;
    }
    public void setSsid(SSID ssid) 
    {
        this.mSsid = ssid;
    }
    public BlackholeDB getBlackholeDB() 
    {
        return mBlackholeDB;
    }
    public State setBlackholeState(State blackholeState) 
    {
        this.mBlackholeState = blackholeState;
        // The stored state is returned so a caller can set and use it in one expression.
        return mBlackholeState;
    }
    public State getBlackholeState() 
    {
        return mBlackholeState;
    }
    public TrafficStats getTrafficStats() 
    {
        return mTrafficStats;
    }
    public void setTrafficStats(TrafficStats trafficStats) 
    {
        this.mTrafficStats = trafficStats;
    }
    public long getTrafficStatsTs() 
    {
        return mTrafficStatsTs;
    }
    public void setTrafficStatsTs(long trafficStatsTs) 
    {
        this.mTrafficStatsTs = trafficStatsTs;
    }    
}
