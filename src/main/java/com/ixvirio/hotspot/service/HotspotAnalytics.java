package com.ixvirio.hotspot.service;

import java.util.Map;

/**
 * Usage events the service reports; HotspotUtil.selectHotspotAnalytics picks the implementation.
 */
public interface HotspotAnalytics {

	/** Records the named event with its parameters for the next report. */
	void sendEvent(String event, Map<String, String> parameters);

	/** The events recorded so far have been delivered. */
	void eventsSent();

	/** The service is stopping. */
	void endSession();
}
