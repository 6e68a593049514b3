package com.ixvirio.hotspot.bha.state;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.TrafficStats;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.HotspotRadioControl;
import com.ixvirio.hotspot.service.HotspotService;

/**
 * @hide
 * @internal
 * The MeasuringTraffic state measures wifi traffic in the background after a login
 * failure while the screen is off.
 * Transitions:
 *   - (timer finished)
 *     - if enough traffic (or counters were reset), go to idle state.
 *     - if NOT enough traffic, disable wifi and go to active state.
 *   - (wifi-disconnect) Then go to inactive.
 *   - (user-present) Then go the warningUser state.
 *   - (login-success) Then go to the idle state.
 * 
 * Internal behavior:
 *   - start the traffic timer and take the initial traffic sample now.
 */
public class MeasuringTraffic extends State
{
    // Logging identifier
    private static final String TAG = MeasuringTraffic.class.getCanonicalName();

    public MeasuringTraffic(StateContext ctx) 
    {
        super(ctx);
        Hotspot.hotspotLog(TAG, "BHA - Measuring Traffic State.");

        Context context = mCtx.getContext();

        // take the initial traffic sample
        mCtx.setTrafficStats(new TrafficStats());
        // The sample and its timestamp are stored together. trafficTimerFinished() divides the
        // byte delta by the time between them.
        mCtx.setTrafficStatsTs(System.currentTimeMillis());

        // stats update interval plus 10 seconds
        int waitPeriodMs = mCtx.getPolicy().getValueInteger("stats-update-interval") * 1000 + 10000;

        long alarmTime = System.currentTimeMillis() + waitPeriodMs;
        
        // create alarm to pop after the measurement period
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The action, package and request code are the same on every entry, so FLAG_UPDATE_CURRENT
        // reuses one pending intent and set() replaces any earlier alarm for it.
        PendingIntent pi = getAlarmPendingIntent(context);
        // RTC_WAKEUP fires at the wall-clock time even while the device sleeps, which matters
        // because this state is entered with the screen off.
        am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
        Hotspot.hotspotLog(TAG, "BHA - traffic timer started.  Waiting " + waitPeriodMs + "ms.");

        HotspotService service = HotspotService.getInstance();
        if(service != null && service.isEvalModeEnabled()) {
            EvalModeManager.processBlackhole("BHA_STATE_CHANGE", Blackhole.STATE_MEASURINGTRAFFIC, mCtx.getContext());
        }
    }

    /**
     * Gets the intent that will pop an alarm when the traffic timer finishes.
     *  
     * @param context
     * @return
     */
    private PendingIntent getAlarmPendingIntent(Context context)
    {
        Intent intent = new Intent(Blackhole.TRAFFIC_TIMER).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the traffic timer alarm when leaving this state before it pops.
     */
    private void cancelTrafficTimer()
    {
        Context context = mCtx.getContext();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmPendingIntent(context));
    }
    
    /** 
     * @hide
     * @internal
     * MeasuringTraffic: loginSuccess -> Idle
     */
    @Override
    public State loginSuccess()
    {
        Hotspot.hotspotLog(TAG, 3, "Handled loginSuccess: " + this.getClass().getCanonicalName());
        cancelTrafficTimer();
      
        // Releases the outstanding thread that Idle took before entering this state.
        HotspotService service = HotspotService.getInstance();
        if( service != null ) 
        {
            // No longer blocking the background thread - back to idle, no timer.
            service.decrementOutstandingThreads("BHA - leaving MeasuringTraffic.");
        } 
        else 
        {
            Hotspot.hotspotLog(TAG, 5, "loginSuccess - service has gone away.  Just go to IDLE.");
        }
        
        return new Idle(mCtx);
    }

    /** 
     * @hide
     * @internal
     * BlackholeMeasuringTraffic: loginFailed -> nothing.
     */
    @Override
    public State loginFailed()
    {
        // Further login failures while measuring are ignored; the running timer decides.
        return this;
    }
    
    /** 
     * @hide
     * @internal
     * BlackholeMeasuringTraffic: wifiDisconnect -> inactive
     */
    @Override
    public State wifiDisconnect()
    {
        Hotspot.hotspotLog(TAG,  3, "Handled wifiDisconnect: " + this.getClass().getCanonicalName());
        cancelTrafficTimer();
        
        HotspotService service = HotspotService.getInstance();
        if( service != null ) 
        {
            // signal complete
            service.decrementOutstandingThreads("BHA - leaving MeasuringTraffic.");
        } 
        else 
        {
            Hotspot.hotspotLog(TAG, 5, "loginSuccess - service has gone away.  Just go to INACTIVE.");
        }
        
        return new Inactive(mCtx);
    }

    /** 
     * @hide
     * @internal
     * Measuring Traffic: userPresent -> WarningUser
     * The screen has turned on, so the user can be warned directly.
     */
    @Override
    public State userPresent()
    {
        Hotspot.hotspotLog(TAG,  3, "Handled userPresent: " + this.getClass().getCanonicalName());
        cancelTrafficTimer();
        // No decrement here. The outstanding thread taken on entry stays held while the user is
        // warned.
        return new WarningUser(mCtx);
    }

    /** 
     * @hide
     * @internal
     * After a timer, compare the measured data traffic to the policy
     * threshold and take no action if it's sufficient or disable
     * wifi if it is NOT sufficient.
     */
    @Override
    public State trafficTimerFinished()
    {
        Hotspot.hotspotLog(TAG,  3, "Handled trafficTimerFinished: " + this.getClass().getCanonicalName());
        // Compares the sample stored on entry with a fresh one taken now.
        TrafficStats trafficStatsPrev = mCtx.getTrafficStats();
        long trafficStatsTsPrev = mCtx.getTrafficStatsTs();
        TrafficStats trafficStatsCurr = new TrafficStats();
        long trafficStatsTsCurr = System.currentTimeMillis();
        long kbpsLimit;

        /* Get the current byte counts, and the difference in bytes. */        
        long wRxPrev = trafficStatsPrev.getWifiRxBytes();
        long wTxPrev = trafficStatsPrev.getWifiTxBytes();
        long wRxCurr = trafficStatsCurr.getWifiRxBytes();
        long wTxCurr = trafficStatsCurr.getWifiTxBytes();
        long wRxDiff,wTxDiff;
        
        wRxDiff = wRxCurr - wRxPrev;
        wTxDiff = wTxCurr - wTxPrev;
        
        // Example: 900000 bytes in total over 72 s gives 900000 * 8 / 1024 = 7031.25 kbit, and
        // 7031.25 / 72 ≈ 97.7 kbps. That is below the default 100, so wifi is disabled.
        HotspotService service = HotspotService.getInstance();
        State s = this;
        /* Confirm the byte counters are counting up.  If they're not, assume the counters were reset and don't shut down wifi. */
        if ((wRxDiff >= 0) && (wTxDiff >= 0))
        {        
            /* Byte difference -> bits.  Bits -> Kilobits. */
            double kbitsRecvdPrev = ((double) wRxDiff + wTxDiff) * 8 / 1024;
            /* Millisecond difference -> seconds */
            double secondsPrev = (double)(trafficStatsTsCurr - trafficStatsTsPrev) / 1000;
            /* Kilobits / sec */
            double kbps = kbitsRecvdPrev / secondsPrev;       

            /* Pull the low-data threshold from policy, defaulting to 100kbps. */
            Integer qosDataLimit = mCtx.getPolicy().getValueInteger("qos-low-data-traffic-threshold");
            // A missing policy value falls back to 100 kbps. The comparison below is strict, so
            // traffic exactly at the limit counts as sufficient.
            if (qosDataLimit == null)
            {
                kbpsLimit = 100;
            }
            else
            {
                kbpsLimit = qosDataLimit;
            }
            
            /* If traffic is insufficient, disable wifi. */
            if (kbps < kbpsLimit) 
            {
                if(service != null) 
                {
                    HotspotRadioControl radioControl = service.getHotspotRadioControl();
                    // Moves to Active even when disabling wifi fails, keeping the outstanding
                    // thread held. Active releases it on user-present or wifi-connect.
                    if(radioControl.triggerDisableWifi(11))
                    {
                        Hotspot.hotspotLog(TAG, "Traffic level of " + kbps + " not sufficient: disabled wifi.");
                        if(service.isEvalModeEnabled()) {
                            EvalModeManager.processBlackhole("BHA_ACTION", Blackhole.ACTION_BHA_TRAFFIC_INSUFFICIENT, mCtx.getContext());
                        }
                    }
                    else
                        Hotspot.hotspotLog(TAG, "Traffic level of " + kbps + " not sufficient but failed to disable wifi.");
                    s = new Active(mCtx);
                }
            } 
            else 
            {
                Hotspot.hotspotLog(TAG, "Traffic level of " + kbps + " is sufficient: taking no action.");
                if(service != null && service.isEvalModeEnabled()) {
                    EvalModeManager.processBlackhole("BHA_ACTION", Blackhole.ACTION_BHA_TRAFFIC_SUFFICIENT, mCtx.getContext());
                }
                // Releases the thread Idle took before entering this state, since Idle holds none.
                if( service != null ) {
                    // No longer blocking the background thread - back to idle, no timer.
                    service.decrementOutstandingThreads("BHA - leaving MeasuringTraffic.");
                } else {
                    Hotspot.hotspotLog(TAG, 5, "trafficTimerFinished - service has gone away.  Just go to IDLE.");
                }
                s = new Idle(mCtx);
            }
        }
        else
        {
            // Either counter going backwards counts as a reset and is treated as sufficient
            // traffic, so wifi is never disabled on such counts.
            Hotspot.hotspotLog(TAG, "Traffic level corrupt (data reset?).  Assume sufficient traffic.");
            if(service != null && service.isEvalModeEnabled()) {
                EvalModeManager.processBlackhole("BHA_ACTION", Blackhole.ACTION_BHA_TRAFFIC_SUFFICIENT, mCtx.getContext());
            }
            if( service != null ) {
                // No longer blocking the background thread - back to idle, no timer.
                service.decrementOutstandingThreads("BHA - leaving MeasuringTraffic.");
            } else {
                Hotspot.hotspotLog(TAG, 5, "trafficTimerFinished - service has gone away.  Just go to IDLE.");
            }
            s = new Idle(mCtx);
        }
        return s;
    }
    
    @Override
    public boolean isMeasuringTraffic()
    {
        return true;
    }

}
