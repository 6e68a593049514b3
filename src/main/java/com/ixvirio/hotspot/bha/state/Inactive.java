package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeDB;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * @hide
 * @internal
 * Inactive means wifi is not connected.  A wifi connect leads to Idle, unless the user chose to
 * always disconnect from that network: then it is disconnected and the state stays Inactive.
 */
public class Inactive extends State
{
    private static final String TAG = Inactive.class.getCanonicalName();

    public Inactive(StateContext ctx)
    {
        super(ctx);
        Hotspot.hotspotLog(TAG, "BHA - Inactive State.");
        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE", Blackhole.STATE_INACTIVE, mCtx.getContext());
        }
    }

    /**
     * @hide
     * @internal
     * BlackholeInactive: wifiConnect -> Idle, or nothing for a disconnect-remembered network.
     */
    @Override
    public State wifiConnect(SSID ssid)
    {
        Hotspot.hotspotLog(TAG, 3, "Handled wifiConnect: " + this.getClass().getCanonicalName());
        mCtx.setSsid(ssid);
        if (mCtx.getBlackholeDB().manipulateBlackholeDB(ssid, 0, BlackholeDB.OP_LOOKUP) == Blackhole.ACTION_DISCONNECT_REMEMBER)
        {
            Hotspot.hotspotLog(TAG, "BHA - " + ssid.toString() + " is disconnect-remembered: disconnecting.");
            mCtx.getWifiManager().disconnect();
            return this;
        }
        return new Idle(mCtx);
    }

    @Override
    public boolean isInactive()
    {
        return true;
    }
}
