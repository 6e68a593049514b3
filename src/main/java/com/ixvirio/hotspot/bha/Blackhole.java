package com.ixvirio.hotspot.bha;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.bha.state.Inactive;
import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotNotificationManager;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.R;

/**
 * Contains the blackhole avoidance manager. Owns the state context and the
 * receiver that feeds events into the blackhole avoidance state machine.
 */
public class Blackhole
{
    /* BHA States */
    public static final int STATE_INACTIVE         = 0x00;
    public static final int STATE_IDLE             = 0x01;
    public static final int STATE_MEASURINGTRAFFIC = 0x02;
    public static final int STATE_WARNINGUSER      = 0x03;
    public static final int STATE_ACTIVE           = 0x04;

    /* User Choices for Blackhole Prompt */
    public static final int ACTION_DISMISSED         = 0x00;
    public static final int ACTION_IGNORE            = 0x01;
    public static final int ACTION_DISCONNECT        = 0x02;
    public static final int ACTION_IGNORE_REMEMBER   = 0x03;
    public static final int ACTION_DISCONNECT_REMEMBER = 0x04;
    public static final int ACTION_BHA_IGNORE        = 0x05;   /* used by eval mode output */
    public static final int ACTION_BHA_TRAFFIC_SUFFICIENT = 0x06; /* used by eval mode output */
    public static final int ACTION_BHA_TRAFFIC_INSUFFICIENT = 0x07; /* used by eval mode output */

    private static final String TAG = Blackhole.class.getCanonicalName();
    /**
     * Created eagerly at class load, so every caller shares this one instance. init() must run
     * before any method that reads mCtx.
     */
    private static Blackhole instance = new Blackhole();
    private StateContext mCtx = null;
    private StateReceiver mReceiver = null;

    /**
     * Intent action when a blackhole has been identified
     */
    public static final String DO_BLACKHOLE_NOTIFY = "com.ixvirio.hotspot.bha.DO_BLACKHOLE_NOTIFY";

    /**
     * @hide
     * @internal
     * Intent action carrying the result of a blackhole notification.
     */
    public static final String NOTIFICATION_RESULT = "com.ixvirio.hotspot.bha.NOTIFICATION_RESULT";

    /**
     * default option when no blackhole intent is launched (dismiss or cancel)
     */
    public static final int NOTIFICATION_RESULT_NONE = 0x00;

    /**
     * remember this selection for the SSID
     */
    public static final int NOTIFICATION_RESULT_REMEMBER = 0x01;

    /**
     * ignore once for this SSID
     */
    public static final int NOTIFICATION_RESULT_IGNORE = 0x02;

    /**
     * disconnect from the SSID
     */
    public static final int NOTIFICATION_RESULT_DISCONNECT = 0x04;

    public static final String NOTIFICATION_EXTRA = "resultFlags";

    public static final String SERVICE_BLACK_HOLE_NOTIFY_STATE = "com.ixvirio.hotspot.bha.service.DoBlackholeNotify";

    /**
     * Intent action broadcast when the traffic measurement timer expires.
     */
    public static final String TRAFFIC_TIMER = "com.ixvirio.hotspot.bha.TRAFFIC_TIMER";

    /**
     * @hide
     * Singleton implementation.
     */
    private Blackhole()
    {
    }

    /**
     * @hide
     * Gets the singleton instance.
     */
    public static Blackhole getInstance()
    {
        return instance;
    }


    /**
     * @hide
     * @internal
     * Creates the state context and applies the policy to enable or disable
     * blackhole avoidance event processing.
     */
    public void init(Context ctx, HotspotPolicy hp)
    {
        Hotspot.hotspotLog(TAG, "init() - Blackhole Avoidance initialized.");
        // Each init() replaces the context, so state held by an earlier context is dropped.
        disableEventProcessing();
        mCtx = new StateContext(ctx,hp);
        // Applies the stored setting right away, so event processing starts here if policy enables
        // it.
        updatePolicy();
    }

    /**
     * @hide
     * @internal
     * Enables blackhole avoidance event processing.
     */
    public void enableEventProcessing()
    {
        // The receiver doubles as the running flag. A second call while running does nothing, so
        // the receiver is never registered twice.
        if (mReceiver == null)
        {
            // pick up the currently connected SSID
            SSID ssid = SSID.getCurrentSSID(mCtx.getContext());

            // create the new machine
            State s = new Inactive(this.mCtx);

            // if connected, go to idle
            if (null != ssid)
                s = s.wifiConnect(ssid);

            // set the state
            mCtx.setBlackholeState(s);
            
            // Enable event processing.
            mReceiver = new StateReceiver(this.mCtx);
            // The state is set before registering, so the first delivered event finds a machine to
            // act on.
            mReceiver.register();
        }
    }

    /**
     * @hide
     * @internal
     * Stops event processing and releases the state context.
     */
    public void destroy()
    {
        Hotspot.hotspotLog(TAG,  "destroy() - Blackhole Avoidance cleanup.");
        // Must run before mCtx is cleared, because disabling reads mCtx to reset the state.
        disableEventProcessing();
        mCtx = null;
    }

    /**
     * @hide
     * @internal
     * Disables blackhole avoidance event processing.
     */
    public void disableEventProcessing()
    {
        // Does nothing when processing is already off, so repeated calls are harmless.
        if (mReceiver != null)
        {
            // Dismiss any blackhole dialog that may exist.
            BlackholeActivity.clearBlackholeDialog();

            // Dismiss any notification that may exist.
            hideNotification();

            // Unregister from receiver events.
            mReceiver.unregister();
            // The receiver is unregistered before the state is nulled below, so no event reaches
            // an empty machine. A later enable builds a fresh machine.
            mReceiver = null;
            
            // destroy the old machine
            mCtx.setBlackholeState(null);
        }
    }

    /**
     * @hide
     * @internal
     * Re-loads policy values for blackhole avoidance. Policy not automatically reloaded.
     */
    public void updatePolicy()
    {
        if(isBlackholeAvoidanceEnabled())
        {
            // User has enabled blackhole avoidance.  Start event processing.
            enableEventProcessing();
        }
        else
        {
            // User not enabled our blackhole avoidance: stop event processing.
            disableEventProcessing();
        }
    }

    /**
     * @hide
     * @internal
     * Determines if blackhole avoidance is enabled in policy.
     */
    public boolean isBlackholeAvoidanceEnabled()
    {
        // A missing policy key counts as disabled.
        return mCtx.getPolicy().getValueBoolean("blackhole-avoidance", false);
    }

    /**
     * @hide
     * @internal
     * Stores the user's blackhole avoidance setting in policy.
     *
     * @param enabled True to enable BHA.
     */
    public void setBlackholeAvoidanceEnabled(boolean enabled)
    {
        // Only stores the value. Event processing changes only when updatePolicy() is called
        // afterwards.
        mCtx.getPolicy().setValueBoolean("blackhole-avoidance", enabled);
        if(enabled)
        {
            // User has overridden to enable blackhole avoidance.
            Hotspot.hotspotLog(TAG, "Enabled blackhole avoidance based on user configuration");
        }
        else
        {
            // User has overridden to disable blackhole avoidance.
            Hotspot.hotspotLog(TAG, "Disabled blackhole avoidance based on user configuration");
        }
    }

    /**
     * @hide
     * @internal
     * Returns the Blackhole Context object.
     */
    public final StateContext getContext()
    {
        return mCtx;
    }

    /**
     * @hide
     * @internal
     * Returns true if blackhole avoidance is running on the device.
     */
    public boolean isBlackholeAvoidanceRunning()
    {
        // False after destroy(), when there is no context, and while processing is disabled, when
        // the state is cleared.
        return mCtx != null && mCtx.getBlackholeState() != null;
    }

    /**
     * @hide
     * @internal
     * Clears all the blackhole sign-in entries for this device.
     */
    public void clearSigninEntries()
    {
        new BlackholeDB(mCtx.getContext()).manipulateBlackholeDB(null,0,6);
    }

    /**
     * @hide
     * @internal
     * Hide any outstanding blackhole notifications.  Does nothing if none are present.
     */
    public void hideNotification()
    {
        // This is the same id 107 that showNotification() posts under, so it removes that
        // notification.
        HotspotNotificationManager.getInstance().hideNotification(107);
    }

    /**
     * @hide
     * @internal
     * Sends the blackhole avoidance notification to the user. When clicked, a broadcast
     * intent DO_BLACKHOLE_NOTIFY is sent with the SSID of the blackhole AP in the
     * "ssid" extra.
     */
    public void showNotification()
    {
        // Requires a current SSID, because ssid.getString() below dereferences it.
        SSID ssid = mCtx.getSsid();
        NotificationManager nm = (NotificationManager)mCtx.getContext().
                                 getSystemService(Context.NOTIFICATION_SERVICE);

        // create the intent to broadcast when clicked
        Intent intent = new Intent(Blackhole.DO_BLACKHOLE_NOTIFY)
                        .setPackage(mCtx.getContext().getPackageName());
        intent.putExtra("ssid", ssid.getString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending broadcast. A newer call
        // replaces the "ssid" extra rather than adding a second intent.
        PendingIntent notificationIntent = PendingIntent.getBroadcast(mCtx.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String message = mCtx.getContext().getString(R.string.ds_blackhole_message_body);
        String header = mCtx.getContext().getString(R.string.ds_blackhole_message_header);
        int icon = R.drawable.ds_status_alert;

        // display the notification dialog
        HotspotNotificationManager.getInstance().sendDisplayIntent(
            107, header, icon, message, null, 0L, notificationIntent, null, true, true);

    }

}
