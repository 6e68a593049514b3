package com.ixvirio.hotspot.core;

import java.util.HashMap;

/**
 * The outcome of one ping test (Hotspot.hotspotPingTest): the echo round trips that came back and
 * the bandwidth measured, with the scores the QoS check multiplies together.
 */
public class EchoResults
{
	/** A mean round trip (plus its deviation) up to this many ms does not lower the score. */
	private static final double GOOD_RTT_MS = 100.0;
	/** A bandwidth of this many bits per second or more scores 1. */
	private static final double GOOD_BANDWIDTH = 1024.0 * 1024.0;

	private final int mPings;
	private final int mSuccess;
	private final double mAvg;
	private final double mStddev;
	private final double mBandwidth;

	/**
	 * @param pings echo requests sent
	 * @param rtts round trips, in ms, of the replies that came back
	 * @param bandwidth bits per second, or a negative value when no bandwidth test ran
	 */
	public EchoResults(int pings, double[] rtts, double bandwidth)
	{
		mPings = pings;
		mSuccess = rtts.length;
		double sum = 0, sq = 0;
		for (double r : rtts)
		{
			sum += r;
		}
		mAvg = mSuccess > 0 ? sum / mSuccess : 0;
		for (double r : rtts)
		{
			sq += (r - mAvg) * (r - mAvg);
		}
		mStddev = mSuccess > 0 ? Math.sqrt(sq / mSuccess) : 0;
		mBandwidth = bandwidth;
	}

	/** True when at least one echo came back. */
	public boolean valid()
	{
		return mSuccess > 0;
	}

	/** The share of echoes that came back, lowered when the round trips are slow or uneven. */
	public double congestionScore()
	{
		if (mPings <= 0)
		{
			return 0;
		}
		double delay = mAvg + mStddev;
		return ((double) mSuccess / mPings) * (delay > GOOD_RTT_MS ? GOOD_RTT_MS / delay : 1.0);
	}

	/** 1 when no bandwidth test ran, so it leaves the ping score alone. */
	public double bandwidthScore()
	{
		return mBandwidth < 0 ? 1.0 : Math.min(1.0, mBandwidth / GOOD_BANDWIDTH);
	}

	/** Bits per second, 0 when no bandwidth test ran. */
	public double bandwidth()
	{
		return Math.max(0, mBandwidth);
	}

	public double getLegacyAvg()
	{
		return mAvg;
	}

	public double getLegacyStddev()
	{
		return mStddev;
	}

	public int getLegacyPings()
	{
		return mPings;
	}

	public int getLegacySuccess()
	{
		return mSuccess;
	}

	/** The values for the switch reports. */
	public HashMap<String, Object> map()
	{
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("pings", mPings);
		m.put("success", mSuccess);
		m.put("avg", mAvg);
		m.put("stddev", mStddev);
		m.put("bw", bandwidth());
		m.put("cscr", congestionScore());
		m.put("bscr", bandwidthScore());
		return m;
	}
}
