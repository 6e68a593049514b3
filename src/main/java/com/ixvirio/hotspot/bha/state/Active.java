package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * @hide
 * @internal
 * This state indicates it was determined that the IAP is a blackhole and wifi
 * disabling was attempted. User presence re-enables wifi and returns to Inactive;
 * a wifi connect returns to Idle.
 */
public class Active extends State
{
    private static final String TAG = Active.class.getCanonicalName();
    
    public Active(StateContext ctx) 
    {
        super(ctx);
        Hotspot.hotspotLog(TAG, "BHA - Active State.");
        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE", Blackhole.STATE_ACTIVE, mCtx.getContext());
        }
    }

    /** 
     * @hide
     * @internal
     * On user-present, we must attempt to re-enable wifi operation.
     */
    @Override
    public State userPresent()
    {
        // Stays in Active when the service is gone, so the next user-present event retries
        // enabling wifi.
        State s = this;
        Hotspot.hotspotLog(TAG, 3, "Handled userPresent: " + this.getClass().getCanonicalName());
        HotspotService service = HotspotService.getInstance();
        if( service != null ) 
        {
            // Leaves Active whether or not enabling wifi succeeds. The outstanding thread held
            // since Idle entered MeasuringTraffic is released below either way.
            if(service.getHotspotRadioControl().triggerEnableWifi(9, false))
        	{
        		Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi enabled, triggerEnableWifi success.");
        	}
        	else
        	{
        		Hotspot.hotspotLog(TAG, "X-Radio Blackhole Avoidance: WiFi not enabled, triggerEnableWifi failed.");
        	}
    	    
            // release the outstanding thread held while active
    	    service.decrementOutstandingThreads("BHA - leaving ACTIVE.");
            
            // new state
            s = new Inactive(mCtx);
        } 
        else 
        {
            Hotspot.hotspotLog(TAG, 5, "userPresent - user present but service has gone away.  Can't turn on radio.  Ignore it and wait for next opportunity.");
        }

        return s;
    }

    /** 
     * @hide
     * @internal
     * BlackholeActive: wifiConnect -> Idle
     */
    @Override
    public State wifiConnect(SSID ssid)
    {
        Hotspot.hotspotLog(TAG, 3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
        // The new SSID is stored before moving to Idle, so later login results are looked up
        // against it.
        mCtx.setSsid(ssid);
        HotspotService service = HotspotService.getInstance();
        if( service != null ) 
        {
            // No longer blocking the background thread - changing SSID
    	    service.decrementOutstandingThreads("BHA - leaving ACTIVE.");
        } 
        else 
        {
            Hotspot.hotspotLog(TAG, 5, "wifiConnect - service has gone away.  Just go to IDLE.");
        }

        // new state
        return new Idle(mCtx);
    }

    @Override
    public boolean isActive()
    {
        return true;
    }
 
}
