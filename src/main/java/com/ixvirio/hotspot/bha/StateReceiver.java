/*
 * Turns broadcasts into events of the blackhole state machine. Each action is passed to the
 * current State held by the StateContext, and whatever State that call returns is stored back.
 * System broadcasts arrive through the context, while login results arrive through
 * LocalBroadcastManager; unregister removes both registrations.
 */
package com.ixvirio.hotspot.bha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.core.Hotspot;

/**
 * @hide
 * @internal
 * Feeds wifi connects and disconnects, user presence, login results, the traffic timer and the
 * answer of the blackhole dialog into the state machine held by the StateContext.
 */
public class StateReceiver extends BroadcastReceiver
{
    private static final String TAG = StateReceiver.class.getCanonicalName();
    private static final String LOGIN_FAILED = "com.ixvirio.hotspot.LOGIN_FAILED";
    private static final String LOGIN_SUCCESSFUL = "com.ixvirio.hotspot.LOGIN_SUCCESSFUL";
    private static final String LOGIN_NONE_REQUIRED = "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED";
    private StateContext mCtx;

    public StateReceiver(StateContext ctx)
    {
        mCtx = ctx;
    }

    /**
     * Registers with the context and, for the engine's login results, which the service takes the
     * same way, with the app's LocalBroadcastManager.
     */
    public void register()
    {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Blackhole.TRAFFIC_TIMER);
        filter.addAction(Blackhole.NOTIFICATION_RESULT);
        Context context = mCtx.getContext();
        // API 33 and later require an export flag for this registration; RECEIVER_NOT_EXPORTED
        // accepts broadcasts only from this app and the system.
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(this, filter);
        // Login results are broadcast locally, so the context registration would never see them.
        IntentFilter logins = new IntentFilter(LOGIN_FAILED);
        logins.addAction(LOGIN_SUCCESSFUL);
        logins.addAction(LOGIN_NONE_REQUIRED);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, logins);
    }

    public void unregister()
    {
        // Context.unregisterReceiver throws if register was never called.
        mCtx.getContext().unregisterReceiver(this);
        LocalBroadcastManager.getInstance(mCtx.getContext()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        State s = mCtx.getBlackholeState();
        Hotspot.hotspotLog(TAG, 3, "BHA - received " + action + " in " + s.getClass().getSimpleName());
        // The final else catches LOGIN_SUCCESSFUL and LOGIN_NONE_REQUIRED, so both count as a
        // successful login.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
        {
            NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Only connected and fully disconnected states count; a missing extra or any other
            // state leaves the machine where it is.
            if (ni != null && ni.isConnected())
                s = s.wifiConnect(HiddenSnippets.getCurrentSSID(context));
            else if (ni != null && ni.getState() == NetworkInfo.State.DISCONNECTED)
                s = s.wifiDisconnect();
        }
        else if (Intent.ACTION_USER_PRESENT.equals(action))
            s = s.userPresent();
        else if (Blackhole.TRAFFIC_TIMER.equals(action))
            s = s.trafficTimerFinished();
        else if (Blackhole.NOTIFICATION_RESULT.equals(action))
            s = s.notificationResult(intent.getIntExtra(Blackhole.NOTIFICATION_EXTRA, Blackhole.NOTIFICATION_RESULT_NONE));
        else if (LOGIN_FAILED.equals(action))
            s = s.loginFailed();
        else
            s = s.loginSuccess();
        // Storing the returned state is what makes a transition take effect; a state that ignores
        // the event returns itself.
        mCtx.setBlackholeState(s);
    }
}
