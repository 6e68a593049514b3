// Stand-in for the Private WiFi VPN SDK (no registry serves it): the services the VPN offers, with
// their settings and whether each is active.
package com.privatewifi.pwfvpnsdk.services.pojo;

import java.util.Arrays;
import java.util.List;

public final class GetServicesResponse {
	private GetServicesResponse() {
	}

	public static class Service {
		private final String mId;
		private final List<ServiceSetting> mSettings;
		private int mActive;

		public Service(String id, ServiceSetting... settings) {
			mId = id;
			mSettings = Arrays.asList(settings);
		}

		public String getId() {
			return mId;
		}

		public List<ServiceSetting> getSettings() {
			return mSettings;
		}

		/** 1 if active, 0 if not. */
		public int getActive() {
			return mActive;
		}

		public void setActive(int active) {
			mActive = active;
		}

		@Override
		public String toString() {
			return "Service{id=" + mId + ", active=" + mActive + ", settings=" + mSettings + "}";
		}
	}

	public static class ServiceSetting {
		private final String mId;

		public ServiceSetting(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}

		@Override
		public String toString() {
			return "ServiceSetting{id=" + mId + "}";
		}
	}

	public static class RangeServiceSetting extends ServiceSetting {
		private final RangeInfo mRangeInfo;
		private final int mCurrentValue;

		public RangeServiceSetting(String id, int min, int max, int currentValue) {
			super(id);
			mRangeInfo = new RangeInfo(min, max);
			mCurrentValue = currentValue;
		}

		public RangeInfo getRangeInfo() {
			return mRangeInfo;
		}

		public int getCurrentValue() {
			return mCurrentValue;
		}
	}

	public static class RangeInfo {
		private final int mMin;
		private final int mMax;

		public RangeInfo(int min, int max) {
			mMin = min;
			mMax = max;
		}

		public int getMin() {
			return mMin;
		}

		public int getMax() {
			return mMax;
		}
	}
}
