package com.ixvirio.evalmode;

import android.database.Cursor;

/**
 * One row of the eval log, as EvalProvider stores it. Which fields are set depends on the type:
 * decisions carry decision and reason, system changes carry intent and description, and the two
 * stats types carry bearer, signal strength (0-1) and throughput.
 */
public class EvalEventData {

	public static final int EVAL_MSG_TYPE_DECISION = 1;
	public static final int EVAL_MSG_TYPE_SYSTEM_CHANGE = 2;
	public static final int EVAL_MSG_TYPE_MOBILE_STATS = 3;
	public static final int EVAL_MSG_TYPE_WIFI_STATS = 4;

	public int evalEventId;
	public int evalEventType;
	public long evalEventTime;
	public String evalEventDecision;
	public String evalEventReason;
	public String evalSystemIntent;
	public String evalSystemDesc;
	public String evalSsid;
	public double evalConnPref;
	public String operatorName;
	public String mobileProtocol;
	/** The active bearer when the event was recorded: "WiFi", "Cellular" or null. */
	public String bearer;
	public double signalStrength;
	public double throughput;
	public boolean isCvn;

	EvalEventData(Cursor c) {
		evalEventId = c.getInt(c.getColumnIndexOrThrow(EvalProvider.COL_ID));
		evalEventType = c.getInt(c.getColumnIndexOrThrow(EvalProvider.COL_TYPE));
		evalEventTime = c.getLong(c.getColumnIndexOrThrow(EvalProvider.COL_TIME));
		evalEventDecision = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_DECISION));
		evalEventReason = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_REASON));
		evalSystemIntent = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_SYSTEM_INTENT));
		evalSystemDesc = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_SYSTEM_DESC));
		evalSsid = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_SSID));
		evalConnPref = c.getDouble(c.getColumnIndexOrThrow(EvalProvider.COL_CONN_PREF));
		operatorName = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_OPERATOR));
		mobileProtocol = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_PROTOCOL));
		bearer = c.getString(c.getColumnIndexOrThrow(EvalProvider.COL_BEARER));
		signalStrength = c.getDouble(c.getColumnIndexOrThrow(EvalProvider.COL_SIGNAL));
		throughput = c.getDouble(c.getColumnIndexOrThrow(EvalProvider.COL_THROUGHPUT));
		isCvn = c.getInt(c.getColumnIndexOrThrow(EvalProvider.COL_CVN)) != 0;
	}
}
