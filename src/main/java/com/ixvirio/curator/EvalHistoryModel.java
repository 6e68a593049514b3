/*
 * Keeps a singleton model of evaluation events for a history screen: two live status rows (mobile
 * and Wi-Fi) in mData, and a list of past events keyed by event id. init() resolves display
 * colours, binds a context and loads the ten latest events. statusChanged() then pulls newer
 * events plus a few older ones, refreshes both status rows from the latest Wi-Fi and mobile status
 * events, and tells the view to update. Each event passes through processRow(), which turns it
 * into an EvalHistoryData and re-indexes the history newest first, so getPosition() and getCount()
 * serve list adapters by position. getNext() pages further back in time.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixvirio.evalmode.EvalEventData;
import com.ixvirio.evalmode.EvalProviderHelper;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class EvalHistoryModel extends EvalModel {

	private static final String TAG = "EvalHistoryModel";

    /**
     * Slot indexes into mData: the mobile row is position 0 and the Wi-Fi row position 1, which is
     * the order getStatusPosition() hands them to adapters.
     */
    private static final int CELLULAR_LOC = 0;
    private static final int WIFI_LOC = 1;

    /**
     * Shared instance, built lazily by getInstance(); initialised records whether init() has run
     * and is set at its very start.
     */
    private static EvalHistoryModel mInstance = null;
    private static boolean initialised = false;

	/**
	 * Converted events keyed by event id; a put with an id already present replaces the earlier
	 * entry, so loading the same event twice does not duplicate it.
	 */
	private TreeMap<Integer,EvalHistoryData> mHistory;
	/**
	 * Keys of mHistory in descending order, rebuilt by indexData() after every processRow():
	 * element 0 is the newest id and the last element the oldest, which getLatest() and getNext()
	 * use as paging anchors.
	 */
	private ArrayList<Integer>      mHistoryIndex;
    /**
     * Highest and lowest event ids seen by checkBounds(); the extreme starting values mean that no
     * record has been seen yet, and clear() does not reset them.
     */
    private int newestRec = Integer.MIN_VALUE;
    private int oldestRec = Integer.MAX_VALUE;

    // Display colours, set from resources in init()
    private static transient int BALANCED;
    /**
     * These stay 0 until init() resolves them, and the constructor copies LIGHT and DARKEST into
     * the default rows, so colours must be resolved before the instance is built.
     */
    private static transient int ORANGE;
    private static transient int GREEN;
    private static transient int WIFI;
    private static transient int CELLULAR;
    private static transient int LIGHTEST;
    private static transient int LIGHT;
    private static transient int DARK;
    private static transient int DARKEST;
    private static transient int PREF_BALANCED;
    private static transient int PREF_WIFI;
    private static transient int PREF_CELLULAR;

    private static final int LEVEL = 3;

	/**
	 * Builds both status rows with placeholder text and zero bars, plus empty history structures.
	 * It reads resource strings through mContext and uses the colour fields, so it relies on
	 * init() having set both; init() reaches it through getInstance() only after doing so.
	 */
	private EvalHistoryModel() {
				
		// Initialise status data view
		mData = new EvalStatusData[2];
		
		// Default Wi-Fi row, shown until populateWifiStatus() receives its first event.
		mData[WIFI_LOC] = new EvalStatusData(2,
				convertWifiQosToBars(0),
                "Wi-Fi ",
                mContext.getResources().getString(R.string.eval_label_quality) + ": " +
                mContext.getResources().getString(R.string.eval_label_unknown),
				mContext.getResources().getString(R.string.eval_label_traffic_avg) + ": " +
                mContext.getResources().getString(R.string.eval_label_unknown),
                "ssid unknown",
				"Inactive",
				"Wi-Fi - waiting for first update",
                null,
                LIGHT, LIGHT, LIGHT, LIGHT, DARKEST, 2, false, false);
		
		// Default mobile row, shown until populateCellularStatus() receives its first event.
		mData[CELLULAR_LOC] = new EvalStatusData(1,
				convertCellularQosToBars(0),
                "Mobile",
                mContext.getResources().getString(R.string.eval_label_quality) + ": " +
                        mContext.getResources().getString(R.string.eval_label_unknown),
				mContext.getResources().getString(R.string.eval_label_traffic_avg) + ": " +
                        mContext.getResources().getString(R.string.eval_label_unknown),
				"operator unknown" + "\n" + "(protocol unknown)",
                null,
				"Mobile - waiting for first update",
				"Inactive",
                LIGHT, LIGHT, LIGHT, LIGHT, DARKEST, 1, false, false);

        // Initialise history data view
        mHistory = new TreeMap<Integer,EvalHistoryData> ();
        mHistoryIndex = new ArrayList<Integer> ();
	}    

	/**
	 * Get singleton instance of model
	 */
	public static EvalHistoryModel getInstance(Context ctx) {
		// Only a call made while the flag is unset runs init(); later calls just return the shared
		// instance.
		if (!initialised) init(ctx);
		return getInstance();
	}
	
	public static EvalHistoryModel getInstance() {
		// Calling before init() is allowed but logged at ASSERT level; the exception is thrown and
		// caught here only to get a stack trace into the log, and execution carries on to create
		// or return the instance.
		if (!initialised) {
			Hotspot.hotspotLog(TAG, Log.ASSERT, "get instance called before init");
			try { 
				throw new Exception("get instance called before init");
			} catch (Exception e) { 
				Hotspot.hotspotLogStackTrace(TAG, e);
			}
		}
		if(mInstance == null) {
			mInstance = new EvalHistoryModel();
		}
		return mInstance;
	}

	/**
	 * Fills the Wi-Fi row from a Wi-Fi status event; a null event leaves the row unchanged.
	 */
	private void populateWifiStatus(EvalEventData wifiEventData) {
		
		if (wifiEventData != null) {
			String bearer = wifiEventData.bearer;
            // A null bearer becomes a placeholder that does not equal "WiFi", so the row then
            // shows as disconnected.
            if (bearer == null) bearer = "<Unknown>";
			Hotspot.hotspotLog(TAG, Log.DEBUG, "populateWifiStatus bearer=" + bearer);
            Hotspot.hotspotLog(TAG, Log.DEBUG, wifiEventData.isCvn ?
                    mContext.getResources().getString(R.string.eval_label_connected_to_cvn) :
                    mContext.getResources().getString(R.string.eval_label_connected));
			mData[WIFI_LOC].label = "Wi-Fi";
			mData[WIFI_LOC].title = null;
			// Bearer "WiFi" in any case means connected, with separate text when isCvn is set; any
			// other bearer shows the disconnected text.
			mData[WIFI_LOC].detail = bearer.equalsIgnoreCase("WiFi") ? 
                    (wifiEventData.isCvn ? 
                            mContext.getResources().getString(R.string.eval_label_connected_to_cvn) :
                            mContext.getResources().getString(R.string.eval_label_connected)
                    ) :
                    mContext.getResources().getString(R.string.eval_label_disconnected);
            mData[WIFI_LOC].detail2 = wifiEventData.evalSsid == null ? "" : wifiEventData.evalSsid;
			mData[WIFI_LOC].connection = null;
			// Both branches of the isCvn test give GREEN, so connected rows are green whether or
			// not they are in a CVN, and disconnected rows are DARK.
			mData[WIFI_LOC].connectionColour = bearer.equalsIgnoreCase("WiFi") ?
                    (wifiEventData.isCvn ?
                            GREEN :
                            GREEN
                            ) : DARK;
            mData[WIFI_LOC].detailColour = bearer.equalsIgnoreCase("WiFi") ?
                    (wifiEventData.isCvn ?
                            GREEN :
                            GREEN
                            ) : DARK;
			mData[WIFI_LOC].titleColour = DARKEST;
			mData[WIFI_LOC].lineColour = LIGHT;
			// Hands signal strength and throughput to the inherited setWifiQoS for the Wi-Fi slot.
			setWifiQoS(wifiEventData.signalStrength, wifiEventData.throughput, WIFI_LOC);
		}
	}

	/**
	 * Fills the mobile row from a mobile status event. Bearer "Cellular" in any case marks the row
	 * active, with green connection and detail text, a darkest title and light lines; any other
	 * bearer, including a missing one, greys it out as inactive. A null event changes nothing.
	 */
	private void populateCellularStatus(EvalEventData cellularEventData) {
		
		if (cellularEventData != null) {
			String bearer = cellularEventData.bearer;
			if (bearer == null) {
				bearer = "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">";
			}
			mData[CELLULAR_LOC].label = "Mobile";
			mData[CELLULAR_LOC].title = null;
            // A missing operator name shows as the localised unknown label in angle brackets.
            mData[CELLULAR_LOC].detail = cellularEventData.operatorName == null ?
                    "<" + mContext.getResources().getString(R.string.eval_label_unknown) + ">" : cellularEventData.operatorName;
            mData[CELLULAR_LOC].detail2 = null;
			mData[CELLULAR_LOC].connection = bearer.equalsIgnoreCase("Cellular") ?
                    mContext.getResources().getString(R.string.eval_label_active) :
                    mContext.getResources().getString(R.string.eval_label_inactive);
            mData[CELLULAR_LOC].connectionColour = bearer.equalsIgnoreCase("Cellular") ? GREEN : DARK;
            mData[CELLULAR_LOC].titleColour = bearer.equalsIgnoreCase("Cellular") ? DARKEST : DARK;
			mData[CELLULAR_LOC].detailColour = bearer.equalsIgnoreCase("Cellular") ?
                    GREEN : DARK;
			mData[CELLULAR_LOC].lineColour = bearer.equalsIgnoreCase("Cellular") 
                ? LIGHT : DARK;
			// Signal strength and throughput go to the inherited setCellularQoS for the mobile
			// slot.
			setCellularQoS(cellularEventData.signalStrength, cellularEventData.throughput, CELLULAR_LOC);
		}
	}

	/**
	 * Widens the newest/oldest id range to include recNo; the first id seen replaces both starting
	 * values, so after ids 42 then 17, newestRec is 42 and oldestRec is 17.
	 */
	private void checkBounds(int recNo) {
	    if (newestRec == Integer.MIN_VALUE) newestRec = recNo; 
        if (oldestRec == Integer.MAX_VALUE) oldestRec = recNo; 
	    if (recNo > newestRec) {
	        newestRec = recNo;
	    }
        if (recNo < oldestRec) {
            oldestRec = recNo;
        }
	}
	
    /**
     * Formats an epoch-millisecond time with a short date and a medium time in the device's
     * default locale.
     */
    private String formatDate(long dtime) {
        Date date = new Date(dtime);
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.MEDIUM, Locale.getDefault());
        return df.format(date);
    }

	/**
	 * Maps a connection preference to a label: below 0.33 gives Wi-Fi, above 0.67 gives mobile,
	 * and everything else gives best. The values 0.33 and 0.67 themselves fall in the middle band,
	 * so 0.5 and 0.67 both give the best label. Strings come from the HotspotService instance
	 * rather than mContext.
	 */
	private String formatPreference(double cPref) {	
		return (cPref < 0.33) ? 
		        HotspotService.getInstance().getString(R.string.eval_wifi_text) :
		        ((cPref > 0.67) ? HotspotService.getInstance().getString(R.string.eval_cellular_text) :
		            HotspotService.getInstance().getString(R.string.eval_best_text));
	}

	/**
	 * Uses the same thresholds as formatPreference() and returns the matching colour, so a row's
	 * label and colour agree.
	 */
	private int formatPreferenceColour(double cPref) {	
		return (cPref < 0.33) ? 
				PREF_WIFI :
			((cPref > 0.67) ? PREF_CELLULAR	:
			     PREF_BALANCED);
	}

	/**
	 * Rebuilds the position index from scratch: keys 3, 12 and 7 in mHistory give [12, 7, 3], so
	 * position 0 holds the highest id. An exception is logged and leaves the index partly filled.
	 */
	private void indexData() {
	    mHistoryIndex.clear();
	    try {
	        for (Integer recNo : mHistory.descendingKeySet()) {
	            mHistoryIndex.add(recNo);
	        }
	    } catch (Exception e) {
	        Hotspot.hotspotLog(TAG, "Exception in indexData: " + e.toString());
	    }
	}
	
    /**
     * Returns a quality string for a mobile reading. When traffic exceeds the threshold from
     * HotspotConnectivityActions, qos is replaced by 1 before buildQuality(), so heavy traffic is
     * reported as full quality.
     */
    public String getCellularQoS(double traffic, double qos) {
        String qStr;
        Hotspot.hotspotLog(TAG, Log.DEBUG, "setCellularQoS qos=" + qos + " traffic=" + traffic);
        if (traffic > HotspotConnectivityActions.getInstance().getThroughputThreshold()) {
            qos = 1;    // Max capacity
        }
        qStr = buildQuality(qos);
        return qStr;
    }

	/**
	 * Converts one event into an EvalHistoryData, stores it under its event id and re-indexes. The
	 * event type picks the row text: decisions show decision and reason, and system changes show
	 * intent and description. Mobile and Wi-Fi stats show a quality line and a traffic line in the
	 * stats colour. Any other type falls back to the decision fields plus the system description.
	 * Every row carries the formatted time, a preference label and its colour.
	 */
	private void processRow(EvalEventData evalEventData) {
	    checkBounds(evalEventData.evalEventId);
	    Hotspot.hotspotLog(TAG, Log.DEBUG, "process row : got event type " + evalEventData.evalEventType);
        EvalHistoryData newData = evalEventData.evalEventType == EvalEventData.EVAL_MSG_TYPE_DECISION ?
                new EvalHistoryData(evalEventData.evalEventId, R.drawable.wifi_0,
                        evalEventData.evalEventDecision,
                        evalEventData.evalEventReason,
                        null, 
                        formatDate(evalEventData.evalEventTime),
                        evalEventData.evalSsid,
                        null,
                        formatPreference(evalEventData.evalConnPref), 
                        formatPreferenceColour(evalEventData.evalConnPref), 
                        LIGHT, LIGHT, LIGHT, DARK)
               : evalEventData.evalEventType == EvalEventData.EVAL_MSG_TYPE_SYSTEM_CHANGE ?
                   new EvalHistoryData(evalEventData.evalEventId, R.drawable.wifi_0,
                           evalEventData.evalSystemIntent,
                           evalEventData.evalSystemDesc,
                           null, 
                           formatDate(evalEventData.evalEventTime),
                           evalEventData.evalSsid,
                           null, 
                           formatPreference(evalEventData.evalConnPref), 
                           formatPreferenceColour(evalEventData.evalConnPref), 
                           LIGHT, LIGHT, LIGHT, DARK) :
                    (evalEventData.evalEventType == EvalEventData.EVAL_MSG_TYPE_MOBILE_STATS ?
                        new EvalHistoryData(evalEventData.evalEventId, R.drawable.wifi_0,
                                "Mobile Status",
                                getCellularQoS(evalEventData.throughput, 
                                        evalEventData.signalStrength),
                                buildTraffic(evalEventData.throughput),
                                formatDate(evalEventData.evalEventTime),
                                evalEventData.operatorName,
                                "(" + evalEventData.mobileProtocol + ")", 
                                formatPreference(evalEventData.evalConnPref), 
                                formatPreferenceColour(evalEventData.evalConnPref), 
                                LIGHT, CELLULAR, CELLULAR, DARK) :
                        (evalEventData.evalEventType == EvalEventData.EVAL_MSG_TYPE_WIFI_STATS ?
                            new EvalHistoryData(evalEventData.evalEventId, R.drawable.wifi_0,
                                    "Wi-Fi Status",
                                    buildQuality(evalEventData.signalStrength),
                                    buildTraffic(evalEventData.throughput),
                                    formatDate(evalEventData.evalEventTime),
                                    evalEventData.evalSsid,
                                    null,
                                    formatPreference(evalEventData.evalConnPref),
                                    formatPreferenceColour(evalEventData.evalConnPref),
                                    LIGHT, WIFI, WIFI, DARK) :
                            new EvalHistoryData(evalEventData.evalEventId, R.drawable.wifi_0,
                                    evalEventData.evalEventDecision,
                                    evalEventData.evalEventReason,
                                    evalEventData.evalSystemDesc, 
                                    formatDate(evalEventData.evalEventTime),
                                    evalEventData.evalSsid,
                                    "EVAL_MSG_TYPE_DECISION",
                                    formatPreference(evalEventData.evalConnPref),
                                    formatPreferenceColour(evalEventData.evalConnPref),
                                    LIGHT, LIGHT, LIGHT, DARK)
                                )
                        );
        // Re-indexing after each row keeps getPosition() in step with mHistory, at the cost of a
        // full rebuild per event.
        mHistory.put(evalEventData.evalEventId, newData);
        indexData();
	}

	/**
	 * Binds the shared context, resolves colours, and seeds the history with the ten latest
	 * events. The flag is set first, so the getInstance() call below does not log the before-init
	 * assertion. An exception stops the remaining steps and is only logged, with the flag still
	 * set.
	 */
	public static void init(Context ctx) {
		
		initialised = true;

		mContext = ctx;
		
		try {
            // A null argument falls back to the HotspotService context.
            if (mContext == null) {
                mContext = HotspotService.getInstance().getContext();
            }
			ORANGE = ContextCompat.getColor(mContext, R.color.eval_orange);
			GREEN = ContextCompat.getColor(mContext, R.color.eval_green);

			WIFI = ContextCompat.getColor(mContext, R.color.eval_wifi);
			CELLULAR = ContextCompat.getColor(mContext, R.color.eval_mobile);
			BALANCED = ContextCompat.getColor(mContext, R.color.eval_balanced);

			// The preference colours reuse the Wi-Fi, mobile and balanced colour resources.
			PREF_WIFI = ContextCompat.getColor(mContext, R.color.eval_wifi);
			PREF_CELLULAR = ContextCompat.getColor(mContext, R.color.eval_mobile);
			PREF_BALANCED = ContextCompat.getColor(mContext, R.color.eval_balanced);
			
			LIGHTEST = ContextCompat.getColor(mContext, R.color.eval_lightest_grey);
			LIGHT = ContextCompat.getColor(mContext, R.color.eval_light_grey);
			DARK = ContextCompat.getColor(mContext, R.color.eval_dark_grey);
			DARKEST = ContextCompat.getColor(mContext, R.color.eval_darkest_grey);
			
			// Colours are resolved before this point because getInstance() may construct the
			// singleton here, and the constructor reads LIGHT and DARKEST.
			List<EvalEventData> data = EvalProviderHelper.getLatestEvents(ctx, 10);
			// Process decisions
			if (data != null) for (EvalEventData evalEventData : data) {
			        getInstance().processRow(evalEventData);
			}

        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
	}
	
	/**
	 * Brings the history up to date. An empty history loads the ten latest events; otherwise only
	 * events newer than the newest stored id (index element 0) are fetched. It then calls
	 * getNext(5) in every case, so each refresh also extends the list five events backwards.
	 */
	private void getLatest() {
	    try {
            List<EvalEventData> evalEntries = null;
            // If no event previously processed then get the last 10 to populate the screen
            // otherwise just get any newer events that have arrived
            if (mHistory.size() == 0) {
                evalEntries = EvalProviderHelper.getLatestEvents(mContext, 10);
            } else {
                int lastItem = mHistoryIndex.get(0);
                evalEntries = EvalProviderHelper.getLatestEventsFromId(mContext, lastItem);
            }
            if (evalEntries != null) for (EvalEventData evalEntry : evalEntries) {
                // Process entry into history
                processRow(evalEntry);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }

        // Now get some older ones as well
        getNext(5);
	}

	public void getNext10() {
		getNext(10);
	}
	
	/**
	 * Loads up to num events older than the oldest stored id, which is the last element of the
	 * index; with an empty history it loads the num latest events instead. A failure is logged,
	 * and rows processed before it are kept.
	 */
	public void getNext(int num) {
        try {
            List<EvalEventData> evalEntries = null;
            // If no event previously processed then get the latest num to populate the screen
            // otherwise just get any older events 
            if (mHistory.size() == 0) {
                evalEntries = EvalProviderHelper.getLatestEvents(mContext, num);
            } else {
                int lastItem = mHistoryIndex.size()-1;
                evalEntries = EvalProviderHelper.getOlderEventsFromId(mContext, num, mHistoryIndex.get(lastItem));
            }
            if (evalEntries != null) for (EvalEventData evalEntry : evalEntries) {
                // Process entry into history
                processRow(evalEntry);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        };
	}
	
    /**
     * Refresh entry point for a view. It initialises on first use when a context is given, updates
     * the history, refreshes whichever status rows have a latest event, then calls view.update
     * with EVAL_HISTORY. An exception is logged and skips the remaining steps, including the view
     * update.
     */
    public void statusChanged(Context ctx, Modelable view) {
        try {
            if ((!initialised) && (ctx != null)) init(ctx);
            getLatest();
            // get data
            EvalEventData wifiEventData = EvalProviderHelper.getLatestWifiStatus(ctx);
            EvalEventData cellularEventData = EvalProviderHelper.getLatestMobileStatus(ctx);
            if (wifiEventData != null) {
                populateWifiStatus(wifiEventData);
            }
            if (cellularEventData != null) {
                populateCellularStatus(cellularEventData);
            }
            view.update(EvalModel.EVAL_HISTORY);
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace(TAG, e);
        }
    }

    /**
     * Returns a status row by position, or null for positions past the end.
     */
    public EvalStatusData getStatusPosition(int position) {
        if(position >= mData.length) {
            return null;
        }
        else {
            Hotspot.hotspotLog(TAG, Log.DEBUG, "Get position[" + position + "]::status=" + mData[position].title);
            return mData[position];
        }
    }

	/**
	 * Translates a list position to an event id through the descending index, so position 0 is the
	 * newest event; positions past the end return null.
	 */
	public EvalHistoryData getPosition(int position) {
		if(position >= mHistoryIndex.size()) {
			return null;
		}
		else {
		    int pos = mHistoryIndex.get(position);
		    Hotspot.hotspotLog(TAG, Log.DEBUG, "Get position[" + position + "]:time=" + mHistory.get(pos).detail + " :status=" + mHistory.get(pos).title);
		    return mHistory.get(pos);
		}
	}

	public int getCount() {
		return mHistoryIndex.size();
	}
	
	/**
	 * Number of status rows; the constructor creates two.
	 */
	public int statusSize() {
		return mData.length;
	}
		
	/**
	 * Empties the history and its index only; the status rows and the newest/oldest id range keep
	 * their values. The next getLatest() or getNext() then sees an empty history and reloads the
	 * latest events.
	 */
	public void clear() {
		mHistory.clear();
		mHistoryIndex.clear();
	}
}
