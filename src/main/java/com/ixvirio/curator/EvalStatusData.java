package com.ixvirio.curator;

/**
 * One status row of the eval screens (general, mobile or Wi-Fi). The models update the fields in
 * place; a null text field makes the adapter hide that line.
 */
public class EvalStatusData {
	int imageType; // EvalModel.MOBILE_ICON or WIFI_ICON
	int bars; // 0 to 4
	/** A drawable shown instead of the bars icon when not 0. */
	int imageId;
	String label;
	String line1;
	String line2;
	String detail;
	String detail2;
	String title;
	String connection;
	int connectionColour;
	int detailColour;
	int lineColour;
	int titleColour;
	int labelColour;
	int conType; // 1 mobile, 2 Wi-Fi, 3 general
	boolean isConnected;
	boolean isInCvn;

	public EvalStatusData(int imageType, int bars, String label, String line1, String line2,
			String detail, String detail2, String title, String connection,
			int connectionColour, int detailColour, int lineColour, int titleColour, int labelColour,
			int conType, boolean isConnected, boolean isInCvn) {
		this.imageType = imageType;
		this.bars = bars;
		this.label = label;
		this.line1 = line1;
		this.line2 = line2;
		this.detail = detail;
		this.detail2 = detail2;
		this.title = title;
		this.connection = connection;
		this.connectionColour = connectionColour;
		this.detailColour = detailColour;
		this.lineColour = lineColour;
		this.titleColour = titleColour;
		this.labelColour = labelColour;
		this.conType = conType;
		this.isConnected = isConnected;
		this.isInCvn = isInCvn;
	}
}
