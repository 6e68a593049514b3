package com.ixvirio.hotspot.core;

/**
 * The one HotspotHttpUrl the engine sends everything through, so that the alive-check headers
 * added here go with the engine's next alive check (QoS, aggregate and network reports).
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
