package com.ixvirio.hotspot.core;

/**
 * The HotspotHttpUrl the engine runs its alive checks through (network test, QoS and aggregate
 * reports), so that the alive-check headers added here go with the next one.
 */
public class HotspotHttp
{
	private static final HotspotHttpUrl sHttp = new HotspotHttpUrl();

	static IHotspotHttp http()
	{
		return sHttp;
	}

	public static void addAliveCheckHeader(String name, String value)
	{
		synchronized (Hotspot.syncObject())
		{
			sHttp.addAliveCheckHeader(name, value);
		}
	}

	public static void clearAliveCheckHeaders()
	{
		synchronized (Hotspot.syncObject())
		{
			sHttp.clearAliveCheckHeaders();
		}
	}
}
