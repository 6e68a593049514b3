package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HotspotUtil;

/**
 * @hide
 * @internal
 * Idle means we are connected and waiting.  A login failure for an SSID without a
 * stored user selection leads to WarningUser if the screen is on, otherwise to
 * MeasuringTraffic.  A wifi disconnect returns to Inactive.
 */
public class Idle extends State
{
    private static final String TAG = Idle.class.getCanonicalName();

    public Idle(StateContext ctx) 
    {
        super(ctx);
        Hotspot.hotspotLog(TAG, "BHA - Idle State.");
        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE", Blackhole.STATE_IDLE, mCtx.getContext());
        }
    }
        
    /** 
     * @hide
     * @internal
     * BlackholeIdle: userPresent -> nothing.
     */
    @Override
    public State userPresent()
    {
        return this;
    }

    /** 
     * @hide
     * @internal
     * BlackholeIdle: loginSuccess -> nothing.
     */
    @Override
    public State loginSuccess()
    {
        return this;
    }
    
    /** 
     * @hide
     * @internal
     * BlackholeIdle: loginFailed -> WarningUser or MeasuringTraffic
     */
    @Override
    public State loginFailed()
    {
        State s = this;
        Hotspot.hotspotLog(TAG,  3, "Handled loginFailed: " + this.getClass().getCanonicalName());
        // see if any user blackhole selections for this network exist. If not, handle the blackhole
        int userSelection = mCtx.getBlackholeDB().manipulateBlackholeDB(mCtx.getSsid(), 0, 4);
        // A result of 0 means there is no stored user selection for this SSID. Any other value
        // skips the warning, and the state stays Idle.
        if( userSelection == 0 ) 
        {
            // Both branches increment the outstanding-thread count on leaving Idle. The states
            // that follow release it when they end, not here.
            HotspotService service = HotspotService.getInstance();
            // With the screen on, the user can answer a prompt now. With the screen off, a timed
            // traffic measurement decides instead.
            if(HotspotUtil.isScreenOn(mCtx.getContext())) 
            {
                // handle the current state: user fg dialog needed
                if(service != null) 
                {
                    service.incrementOutstandingThreads("BHA - WarningUser.");
                }
                s =  new WarningUser(mCtx);
                Hotspot.hotspotLog(TAG,  "BHA - screen is on, will warn user.");
            } 
            else 
            {
                // screen is off: measure traffic in the background
                if(service != null) 
                {
                    service.incrementOutstandingThreads("BHA - MeasuringTraffic.");
                }
                s =  new MeasuringTraffic(mCtx);
                Hotspot.hotspotLog(TAG,  "BHA - screen is off, will measure traffic.");
            }
        } 
        else 
        {
            HotspotService service = HotspotService.getInstance();
            if(service != null && service.isEvalModeEnabled()) {
                EvalModeManager.processBlackhole("BHA_ACTION", Blackhole.ACTION_BHA_IGNORE, mCtx.getContext());
            }
            Hotspot.hotspotLog(TAG,  "BHA - Idle State: " + mCtx.getSsid().toString() + " is ignore-remembered.");
        }

        return s;
    }

    /** 
     * @hide
     * @internal
     * BlackholeIdle: wifiDisconnect -> inactive
     */
    @Override
    public State wifiDisconnect()
    {
        Hotspot.hotspotLog(TAG,  3, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
        // Idle holds no outstanding thread, so nothing is released on this transition.
        return new Inactive(mCtx);
    }

    /** 
     * @hide
     * @internal
     * nothing should happen in Idle: wifiConnect -> Idle
     */
    @Override
    public State wifiConnect(SSID ssid)
    {
        Hotspot.hotspotLog(TAG,  3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
        // Updates the tracked SSID without a state change, so a connect to another network while
        // Idle is used for the next login result.
        mCtx.setSsid(ssid);
        return this;
    }

    @Override
    public boolean isIdle()
    {
        return true;
    }

}
