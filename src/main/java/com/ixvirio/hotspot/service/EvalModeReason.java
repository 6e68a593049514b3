package com.ixvirio.hotspot.service;

/**
 * Why the intelligent network manager decided what it did, as recorded in eval mode. Each reason
 * carries the decision and the explanation shown on the eval history page.
 */
public enum EvalModeReason {
	REASON_RUNNING("Evaluating", "Network evaluation running"),
	REASON_SUPPRESSED_WIFI("Stay on Wi-Fi", "Switching suppressed by traffic"),
	REASON_SUPPRESSED_MOBILE("Stay on mobile", "Switching suppressed by traffic"),
	REASON_NO_MANAGED("Stay on mobile", "No managed Wi-Fi networks"),
	REASON_SWITCHING_TO_WIFI("Switch to Wi-Fi", "Managed Wi-Fi better than mobile"),
	REASON_MANAGED_MOBILE("Stay on mobile", "Managed Wi-Fi available; mobile is better"),
	REASON_UNMANAGED("Stay on Wi-Fi", "Connected to unmanaged Wi-Fi"),
	REASON_MANUALLY_SELECTED("Stay on Wi-Fi", "Wi-Fi selected manually"),
	REASON_BOTH_BAD_WIFI("Stay on Wi-Fi", "Networks equal or both bad"),
	REASON_BOTH_BAD_MOBILE("Stay on mobile", "Networks equal or both bad"),
	REASON_SWITCHING_TO_MOBILE("Switch to mobile", "Mobile better than Wi-Fi"),
	REASON_MANAGED_WIFI("Stay on Wi-Fi", "Connected to managed Wi-Fi"),
	REASON_LOGGING_IN("Stay on Wi-Fi", "Login in progress"),
	REASON_SKIPPED("No decision", "Evaluation skipped"),
	REASON_UNKNOWN("No decision", "Unknown"),
	REASON_MOTION_DETECTION("Wait", "Motion detected; best network seen too recently");

	final String decision;
	final String reason;

	EvalModeReason(String decision, String reason) {
		this.decision = decision;
		this.reason = reason;
	}
}
