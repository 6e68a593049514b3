/*
 * Holds one row of the evaluation history list, built once and read field by field by the
 * adapter's getView. The constructor sets the text lines, image resource id, record number and
 * five colours, and logs every value at LEVEL.
 */
package com.ixvirio.curator;

import android.graphics.Color;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

public class EvalHistoryData {

	private static final transient String TAG = "EvalHistoryData";	
	/**
	 * Log priority used by the constructor's trace of each new record.
	 */
	private static final transient int LEVEL = Log.DEBUG ;
	/**
	 * A null text field means the adapter hides that line in the row.
	 */
	final String title;
	final int imageId;
	final String label;
	final String line1;
	final String line2;
	final String detail;
	final String detail2;
	final String connection;
	/**
	 * Returned by the adapter as the item id for this row.
	 */
	final int recNo;
	
	/**
	 * The constructor always assigns all five colours, so these initial values are always
	 * overwritten.
	 */
	int connectionColour = Color.argb(255, 255, 255, 255);
	int detailColour = Color.argb(255, 255, 255, 255);
	int lineColour = Color.argb(255, 255, 255, 255);
	int titleColour = Color.argb(255, 255, 255, 255);
	int labelColour = Color.argb(255, 0, 0, 0);
	
	public EvalHistoryData(int recNo, int imageId, String title,  String line1, String line2,
			String detail,  String detail2, String label, String connection, 
			int connectionColour, int detailColour, int lineColour, int titleColour, int labelColour) {

		this.recNo = recNo;
		this.imageId = imageId;
		this.title = title;
		this.line1 = line1;
		this.line2 = line2;
		this.detail = detail;
		this.detail2 = detail2;
		this.label = label;
		this.connection = connection;
		this.connectionColour = connectionColour;
		this.titleColour = titleColour;
		this.detailColour = detailColour;
		this.lineColour = lineColour;
		this.labelColour = labelColour;
		Hotspot.hotspotLog(TAG , LEVEL, "Constructing eval history " +
				"data:" + recNo + "," + imageId + "," + title + "," + 
				line1 + "," + line2 + "," + detail + "," + detail2 + "," + label + "," + connection
				+ ",connectionColour = "+connectionColour
				+ ",detailColour = "+detailColour
				+ ",lineColour = "+lineColour
				+ ",titleColour = "+titleColour
				+ ",labelColour = "+labelColour);
	}	
	
}
