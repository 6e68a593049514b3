package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.bha.BlackholeDB;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * @hide
 * @internal
 * WarningUser notifies the user that the network gives no traffic and waits for the answer
 * from the blackhole dialog.  The outstanding thread taken when Idle was left is held until
 * this state ends.
 * Transitions:
 *   - (notification result) store a remembered choice; disconnect goes to Inactive, otherwise Idle.
 *   - (login-success) Then go to idle.
 *   - (wifi-disconnect) Then go to inactive.
 */
public class WarningUser extends State
{
    private static final String TAG = WarningUser.class.getCanonicalName();

    public WarningUser(StateContext ctx)
    {
        super(ctx);
        Hotspot.hotspotLog(TAG, "BHA - WarningUser State.");
        Blackhole.getInstance().showNotification();
        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE", Blackhole.STATE_WARNINGUSER, mCtx.getContext());
        }
    }

    /**
     * Removes the warning and releases the outstanding thread.
     */
    private void leave()
    {
        Blackhole.getInstance().hideNotification();
        BlackholeActivity.clearBlackholeDialog();
        HotspotService service = HotspotService.getInstance();
        if( service != null )
        {
            service.decrementOutstandingThreads("BHA - leaving WarningUser.");
        }
        else
        {
            Hotspot.hotspotLog(TAG, 5, "leaving WarningUser - service has gone away.");
        }
    }

    /**
     * @hide
     * @internal
     * WarningUser: notificationResult -> Inactive (disconnect) or Idle
     */
    @Override
    public State notificationResult(int resultFlags)
    {
        Hotspot.hotspotLog(TAG, 3, "Handled notificationResult " + resultFlags + ": " + this.getClass().getCanonicalName());
        boolean remember = (resultFlags & Blackhole.NOTIFICATION_RESULT_REMEMBER) != 0;
        int action = Blackhole.ACTION_DISMISSED;
        if ((resultFlags & Blackhole.NOTIFICATION_RESULT_DISCONNECT) != 0)
        {
            action = remember ? Blackhole.ACTION_DISCONNECT_REMEMBER : Blackhole.ACTION_DISCONNECT;
        }
        else if ((resultFlags & Blackhole.NOTIFICATION_RESULT_IGNORE) != 0)
        {
            action = remember ? Blackhole.ACTION_IGNORE_REMEMBER : Blackhole.ACTION_IGNORE;
        }
        // Only a remembered choice is stored; Idle and Inactive look it up on the next connection.
        if (action == Blackhole.ACTION_IGNORE_REMEMBER || action == Blackhole.ACTION_DISCONNECT_REMEMBER)
        {
            mCtx.getBlackholeDB().manipulateBlackholeDB(mCtx.getSsid(), action, BlackholeDB.OP_STORE);
        }
        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_ACTION", action, mCtx.getContext());
        }
        leave();
        if (action == Blackhole.ACTION_DISCONNECT || action == Blackhole.ACTION_DISCONNECT_REMEMBER)
        {
            mCtx.getWifiManager().disconnect();
            return new Inactive(mCtx);
        }
        return new Idle(mCtx);
    }

    /**
     * @hide
     * @internal
     * WarningUser: loginSuccess -> Idle
     */
    @Override
    public State loginSuccess()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled loginSuccess: " + this.getClass().getCanonicalName());
        leave();
        return new Idle(mCtx);
    }

    /**
     * @hide
     * @internal
     * WarningUser: wifiDisconnect -> Inactive
     */
    @Override
    public State wifiDisconnect()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
        leave();
        return new Inactive(mCtx);
    }
}
