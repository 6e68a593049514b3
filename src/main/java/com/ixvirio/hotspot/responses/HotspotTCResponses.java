package com.ixvirio.hotspot.responses;

/**
 * What HotspotTCActions reports back to the screen that showed a hotspot's terms.
 */
public interface HotspotTCResponses {

	/** The service is bound and the network joined or being joined: the terms can be answered. */
	void onConnect();

	/** The terms flow is over; the screen may close. */
	void onFinishActivity();
}
