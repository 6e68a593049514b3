package com.ixvirio.hotspot.responses;

/**
 * What HotspotTCActions reports back to the screen that showed a hotspot's terms.
 */
public interface HotspotTCResponses {

	/** The terms were accepted and the network is being joined. */
	void onConnect();

	/** The terms flow is over; the screen may close. */
	void onFinishActivity();
}
