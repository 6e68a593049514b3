// Stand-in for the Private WiFi VPN SDK (no registry serves it): a usage session, kept by the API
// service from each activation to its deactivation.
package com.privatewifi.pwfvpnsdk.services.pojo;

public final class UsageResponse {
	private UsageResponse() {
	}

	public static class Session {
		private final String mDeviceId;
		private final long mStart;
		private final long mEnd;

		public Session(String deviceId, long start, long end) {
			mDeviceId = deviceId;
			mStart = start;
			mEnd = end;
		}

		/** 0 while the session runs. */
		public long getEnd() {
			return mEnd;
		}

		@Override
		public String toString() {
			return "Session{deviceId=" + mDeviceId + ", start=" + mStart + ", end=" + mEnd + "}";
		}
	}
}
