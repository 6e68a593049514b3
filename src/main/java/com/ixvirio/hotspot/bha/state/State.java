package com.ixvirio.hotspot.bha.state;

import com.ixvirio.hotspot.bha.StateContext;
import com.ixvirio.hotspot.core.SSID;

/**
 * @hide
 * @internal
 * A state of the blackhole avoidance machine. Each event returns the state to move to; a state
 * that does not handle an event stays where it is.
 */
public abstract class State
{
    protected StateContext mCtx;

    public State(StateContext ctx)
    {
        mCtx = ctx;
    }

    public State userPresent()
    {
        return this;
    }

    public State loginSuccess()
    {
        return this;
    }

    public State loginFailed()
    {
        return this;
    }

    public State wifiConnect(SSID ssid)
    {
        return this;
    }

    public State wifiDisconnect()
    {
        return this;
    }

    public State trafficTimerFinished()
    {
        return this;
    }

    /**
     * The user's answer to the blackhole dialog, as Blackhole.NOTIFICATION_RESULT_* flags.
     */
    public State notificationResult(int resultFlags)
    {
        return this;
    }

    public boolean isIdle()
    {
        return false;
    }

    public boolean isActive()
    {
        return false;
    }

    public boolean isMeasuringTraffic()
    {
        return false;
    }

    public boolean isInactive()
    {
        return false;
    }
}
