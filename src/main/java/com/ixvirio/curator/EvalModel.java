/*
 * Holds the status rows in mData and fills them from quality and traffic readings. setWifiQoS and
 * setCellularQoS write each row's two text lines, icon type and bar count, using buildTraffic,
 * buildQuality and the bar converters. All text comes from string resources through the static
 * mContext, which must be set before these methods run, and the caller's index must lie inside
 * mData. Negative readings produce the evaluating label.
 */
package com.ixvirio.curator;

import android.content.Context;

import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.Hotspot;

public class EvalModel {
	private static final transient String TAG = "EvalModel";

	protected static transient Context mContext;
	/**
	 * Values 1, 2 and 4 are distinct bits.
	 */
	static public transient int EVAL_STATUS = 1;
	static public transient int EVAL_SCANLIST = 2;
	static public transient int EVAL_HISTORY = 4;

	/**
	 * These match the type values 1 and 2 tested in EvalListViewAdapter's getIcon and
	 * addBackgroundToImage.
	 */
	static public final transient int MOBILE_ICON = 1;
	static public final transient int WIFI_ICON = 2;

	protected EvalStatusData[] mData;

	/**
	 * The thresholds split 0..1 into thirds: 0.2 gives icon_wifi, 0.5 gives icon_abc and 0.9 gives
	 * icon_lte. Values outside the range fall into the end bands.
	 */
	protected int convertPreferenceToImage(double preference) {
		if (preference < 0.33) {
			return (R.drawable.icon_wifi);
		} else if (preference < 0.67) {
			return (R.drawable.icon_abc);
		} else {
			return (R.drawable.icon_lte);
		}
	}

	/**
	 * The thresholds are strict, so exactly 0.75 gives 3 bars and 0.10 gives 0; negative qos also
	 * gives 0.
	 */
	protected int convertWifiQosToBars(double qos) {
		if (qos > 0.75) {
			return (4);
		}
		if (qos > 0.50) {
			return (3);
		}
		if (qos > 0.25) {
			return (2);
		}
		if (qos > 0.10) {
			return (1);
		}
		return (0);
	}

	/**
	 * This scale is lower than the wifi one, so 0.5 gives 3 bars here but 2 on the wifi scale.
	 */
	protected int convertCellularQosToBars(double qos) {
		if (qos > 0.60) {
			return (4);
		}
		if (qos > 0.40) {
			return (3);
		}
		if (qos > 0.20) {
			return (2);
		}
		if (qos > 0.01) {
			return (1);
		}
		return (0);
	}

	/**
	 * Traffic at or above Integer.MAX_VALUE gets the being-measured label. Other non-negative
	 * traffic is shown as 60 × traffic / 8, rounded to whole kB, so 80 gives 600 kB. Negative
	 * traffic gets the evaluating label.
	 */
	protected String buildTraffic(double traffic) {
		if (traffic >= 0) {
		    if (traffic >= Integer.MAX_VALUE) {
		        return(mContext.getResources().getString(
		                R.string.eval_label_traffic_avg)
		                + ": "
		                + mContext.getResources().getString(R.string.eval_label_being_measured)); 
		            
		    }
			return (String.format(
					"%s: %.0f kB",
					mContext.getResources().getString(
							R.string.eval_label_traffic_avg),
					(60. * traffic / 8.)));
		}
		return (mContext.getResources().getString(
				R.string.eval_label_traffic_avg)
				+ ": "
				+ mContext.getResources().getString(R.string.eval_label_evaluating));
	}
	
	/**
	 * Traffic above the throughput threshold forces qos to 1.0, so the row shows 4 bars and high
	 * quality whatever qos was passed. This method formats traffic itself, so a value at or above
	 * Integer.MAX_VALUE is printed as a number instead of the being-measured label.
	 */
	public void setWifiQoS(double qos, double traffic, final int WIFI_LOC) { 
		Hotspot.hotspotLog(TAG,"setWifiQoS qos="+qos+" traffic="+traffic);
		
		if (traffic >= 0) {
            mData[WIFI_LOC].line2 = String.format(
                    "%s: %.0f kB",
                    mContext.getResources().getString(
                            R.string.eval_label_traffic_avg),
                    (60. * traffic / 8.));
            // The threshold is truncated to int before comparing, so traffic 10.5 against a
            // threshold of 10.9 counts as above.
            if (traffic > HotspotConnectivityActions.getInstance().getThroughputThreshold().intValue()) {
                    qos=1.0;
            }
		} else {
	        mData[WIFI_LOC].line2 = mContext.getResources().getString(R.string.eval_label_traffic_avg)
	                + ": "
	                + mContext.getResources().getString(R.string.eval_label_evaluating);
		}
		
	    // update image
	    mData[WIFI_LOC].imageType=WIFI_ICON;
	    mData[WIFI_LOC].bars=convertWifiQosToBars(qos);
	    mData[WIFI_LOC].line1=buildQuality(qos);
	}

		/**
		 * Follows the same steps as setWifiQoS, but takes its text from buildTraffic and its bars
		 * from the cellular scale.
		 */
		public void setCellularQoS(double qos, double traffic, final int CELLULAR_LOC) {
		Hotspot.hotspotLog(TAG,"setCellularQoS qos="+qos+" traffic="+traffic);
		
		 mData[CELLULAR_LOC].line2 = buildTraffic(traffic);
         if (traffic > HotspotConnectivityActions.getInstance().getThroughputThreshold().intValue()) {
                 qos=1.0;
         }
         
		// update image
	    mData[CELLULAR_LOC].imageType=MOBILE_ICON;
	    mData[CELLULAR_LOC].bars=convertCellularQosToBars(qos);
	    mData[CELLULAR_LOC].line1=buildQuality(qos);
	}
	
	/**
	 * Negative qos gives evaluating, below 0.05 gives none, below 0.35 gives low, above 0.67 gives
	 * high and anything else gives medium, so 0.67 itself is medium.
	 */
	protected String buildQuality(double qos) {
		if (qos >= 0) {
			if (qos < 0.05) {
				return (mContext.getResources().getString(
						R.string.eval_label_quality)
						+ ": "
						+ mContext.getResources().getString(
								R.string.eval_label_none));
			} else
				if (qos < 0.35) {
					return (mContext.getResources().getString(
							R.string.eval_label_quality)
							+ ": "
							+ mContext.getResources().getString(
									R.string.eval_label_low));
				} else {
					if (qos > 0.67) {
						return (mContext.getResources().getString(
								R.string.eval_label_quality)
								+ ": "
								+ mContext.getResources().getString(
										R.string.eval_label_high));
					} else {
						return (mContext.getResources().getString(
								R.string.eval_label_quality)
								+ ": "
								+ mContext.getResources().getString(
										R.string.eval_label_medium));
					}
				}
		}
		return (mContext.getResources().getString(R.string.eval_label_quality)
				+ ": "
				+ mContext.getResources().getString(R.string.eval_label_evaluating));
	}

	

}
