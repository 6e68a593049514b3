/*
 * Scores Wi-Fi and mobile connection quality, stores the results and reports them for the hotspot
 * service. doQoSCheck is the entry point. It re-registers the one-shot signal listener, runs the
 * Wi-Fi check (echo-server ping, link speed, RSSI and history score) when associated, and then,
 * unless the Wi-Fi check fails or is suppressed, the mobile check (RSRQ times ping score on LTE,
 * or a bar-based score otherwise). calcQoSTrafficStats samples byte counters between checks to
 * store per-type data rates; a rate at or above the policy threshold suppresses the next check.
 * Scores, counters and timestamps all live in the "hotspotservice" SharedPreferences, keyed by the
 * constants below with a "wifi" or "mobile" suffix. The nested WifiQoEOverride serves policy
 * values from the parameter set of the selected algorithm version.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.ixvirio.curator.TelephonyManager;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

/*
 * Hotspot class to calculate QoE and report results to server
 */
public class HotspotQoE {

	/**
	 * Passed as NUMBER_OF_BARS + 1 levels to WifiManager.calculateSignalLevel, so Wi-Fi bars range
	 * from 0 to 4, matching the 0 to 4 range of getMobileSignalBars.
	 */
	public static final int NUMBER_OF_BARS = 4;
	private static final String TAG = "HotspotQoE";

	/**
	 * Upper bound on the ping count in sendQualityReport; a count of MAX_PINGS or more, or zero,
	 * is reported as 0.
	 */
	static final int MAX_PINGS = 20;
	/**
	 * Upper bound in milliseconds on the average ping in sendQualityReport; averages at or above
	 * it, or not above zero, are reported as 0.
	 */
	static final double MAX_PING = 10000.0;

	/**
	 * Minimum gap in ms between the last Wi-Fi reset (written by resetWiFiStats) and a Wi-Fi
	 * check, unless one-QoS-per-session mode is on; e.g. a reset 45 s ago makes the check return
	 * SKIPPED.
	 */
	private static final long MIN_TIME_SINCE_LAST_RESET = 60000L;
	/**
	 * Minimum gap in ms between two byte-counter samples in calculateStats; a shorter gap stores
	 * Integer.MAX_VALUE as the rate, so the next check is suppressed.
	 */
	private static final long MIN_TRAFFIC_TIME_WINDOW = 1000L;

	/**
	 * Last SignalStrength from the listener; getMobileSignalBars reads it and returns 0 bars while
	 * it is null.
	 */
	private SignalStrength mCachedSignalStrength = null;
	/**
	 * When true, doLteQosCheck runs no ping test and reuses the stored mobile ping score;
	 * setActive clears it only if policy allows mobile QoS.
	 */
	private boolean mPassive = true;

	// QoS check status
	private static final int OK = 0;
	/**
	 * Status codes returned by doWiFiQosCheck; SUPPRESSED (-1) is also the value doLteQosCheck
	 * returns when traffic is high, and runMobileQosChecks ignores any negative LTE score.
	 */
	private static final int SKIPPED = 1;
	private static final int NOT_ONLINE = 2;
	private static final int NETWORK_DOWN = 3;
	private static final int SUPPRESSED = -1;

	// Stats logging defines
	public static final String TYPE_WIFI = "wifi";
	/**
	 * Suffixes appended to the per-type preference keys, so Wi-Fi and mobile keep separate scores,
	 * counters and traffic samples.
	 */
	public static final String TYPE_MOBILE = "mobile";

	// Settings constants
	private static final String NEXT_QOS_REPORT_TIME = "next-qos-report-time";
	/**
	 * Keys without a trailing dash (link, bandwidth, congestion, RSRQ) hold one shared value; keys
	 * ending in a dash are always completed with TYPE_WIFI or TYPE_MOBILE.
	 */
	private static final String SETTINGS_PREV_LINK_SCORE = "prev_link_score";
	private static final String SETTINGS_PREV_BANDWIDTH_SCORE = "prev_bandwidth_score";
	private static final String SETTINGS_PREV_CONGESTION_SCORE = "prev_congestion_score";
	private static final String SETTINGS_PREV_RSRQ_SCORE = "prev_rsrq_score";
	private static final String SETTINGS_PREV_PING_SCORE = "prev_ping_score-";
	private static final String QOS_TEST_COUNT = "qos-test-count-";
	private static final String QOS_FAILURES = "qos-failures-";
	private static final String QOS_DATA_TRAFFIC_BYTES_TX = "qos-data-traffic-bytes-tx-";
	private static final String QOS_DATA_TRAFFIC_BYTES_RX = "qos-data-traffic-bytes-rx-";
	private static final String QOS_DATA_TRAFFIC_RECTIME = "qos-data-traffic-rectime-";
	private static final String QOS_CALCULATED_DATA_TRAFFIC = "qos-calculated-data-traffic-";
	private static final String QOS_BLOCKED = "qos-blocked-";
	private static final String LAST_RESET = "last-reset-";

	/**
	 * Besides being stored, the current score written under this key is broadcast by
	 * setCurrentQosScore.
	 */
	private static final String SETTINGS_CURRENT_QOS_SCORE = "current-qos-score-";
	/**
	 * One-shot listener: each callback unregisters itself with LISTEN_NONE, so
	 * updateLteSignalStrength must register it again before every check for a fresh reading to
	 * arrive.
	 */
	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			try {
				HotspotService hs = HotspotService.getInstance();
				android.telephony.TelephonyManager telMan = (android.telephony.TelephonyManager) hs
						.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					// Unregistering first means only the first reading after registration is
					// processed; a failure here is only logged, and the reading is still used.
					telMan.listen(this, PhoneStateListener.LISTEN_NONE);
				} catch (Throwable t) {
					hotspotLog("HotspotQoE",
							"Throwable canceling Telephony Manager listener: "
									+ t.toString());
				}
				if (signalStrength != null) {
					hotspotLog("HotspotQoE", "LTE Signal Strength Updated");
					// Hands the reading to LteStrengthMonitor, whose RSRP/RSRQ/RSSNR/CQI getters
					// feed doLteQosCheck and the X-DS-LTE header built in buildLteQualityString.
					LteStrengthMonitor.setSignalStrength(signalStrength);
					// In eval mode the update goes through cacheSignalStrength, which also logs a
					// telemetry event on change; otherwise the cache is overwritten without any
					// event.
					if (hs.isEvalModeEnabled()){
						cacheSignalStrength (signalStrength);
					} else {
						mCachedSignalStrength = signalStrength;
					}
				} else {
					hotspotLog("HotspotQoE", "Null Signal Strength");
				}
			} catch (Throwable t) {
				hotspotLog("HotspotQoE",
						"Exception in signal strength callback: "
								+ t.toString());
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			try {
				HotspotService hs = HotspotService.getInstance();
				android.telephony.TelephonyManager telMan = (android.telephony.TelephonyManager) hs
						.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					telMan.listen(this, PhoneStateListener.LISTEN_NONE);
				} catch (Throwable t) {
					hotspotLog("HotspotQoE",
							"Throwable canceling Telephony Manager listener: "
									+ t.toString());
				}
				// A service-state change unregisters the listener and asks the service to run its
				// scheduler at once instead of waiting for the next scheduled run.
				hs.runSchedulerNow();
			} catch (Throwable t) {
				hotspotLog("HotspotQoE",
						"Exception in service state change callback: "
								+ t.toString());
			}
		}
	};

	/**
	 * Result of one ping test: the raw echo results plus the smoothed ping score. first is true
	 * when no earlier score was stored; the single-argument constructor builds a fallback that has
	 * a score but no echo results, with first left false.
	 */
	private static class PingTestResults {
		private boolean first;
		EchoResults echo_results;
		double ping_score;
		
		public PingTestResults(EchoResults er, double ps, boolean first) {
			echo_results = er;
			this.first = first;
			ping_score = ps;
		}
		
		public PingTestResults(double ps) {
			ping_score = ps;
			echo_results = null;
		}
		
		public boolean isFirst() {
			return this.first;
		}
	}


	/**
	 * Reads policy through setActive, so HotspotService must already exist; if that lookup throws,
	 * mPassive keeps its default of true and mobile checks stay passive.
	 */
	public HotspotQoE() {
		setActive();
	}
	
	/**
	 * Eval-mode telemetry: logs the current mobile score, the network type name and the last
	 * stored mobile data rate; any failure is only logged.
	 */
	private void addTelephonyEvent(){
		try { 
			HotspotService svc = HotspotService.getInstance();
	    	if (svc.isEvalModeEnabled() ){
	    		android.telephony.TelephonyManager telMan = (android.telephony.TelephonyManager)svc.getSystemService(Context.TELEPHONY_SERVICE);
	    		double mobileQoe = getMobileScore();
	    		hotspotLog("HotspotQoE",4,"Mobile score =" + mobileQoe);
	    		double calcDataRate = getQoSCalcDataTraffic(svc, TYPE_MOBILE);
	    		EvalModeManager.addMobileStatsEvent(svc.getContext(),TelephonyManager.networkTypeToName(telMan.getNetworkType()),mobileQoe,calcDataRate);
	    	}
	    } catch (Exception e) {
	    		hotspotLog("HotspotQoE","Exception in addTelephonyEvent: " + e.toString());
	    	}
	  
	}
	
	/**
	 * Eval-mode telemetry for Wi-Fi: logs the SSID with the score the IntelligentNetworkManager
	 * currently holds and the last stored Wi-Fi data rate.
	 */
	private void addWifiEvent(SSID currentSsid ){
		try { 
			HotspotService svc = HotspotService.getInstance();
	    	if (svc.isEvalModeEnabled() ){
	    		IntelligentNetworkManager imgr = svc.getIntelligentNetworkManager();
	    		double calcDataRate = getQoSCalcDataTraffic(svc, TYPE_WIFI);
	    		EvalModeManager.addWifiStatsEvent(svc.getContext(),currentSsid,imgr.currentWifiQoS(),calcDataRate);
	    	}
	    } catch (Exception e) {
	    		hotspotLog("HotspotQoE","Exception in addWifiEvent: " + e.toString());
	    	}
	  
	}
	
	/**
	 * Updates the cache and logs an event only on the first reading or when the GSM strength value
	 * changes; a reading that differs only in CDMA/EVDO fields leaves the cached object unchanged.
	 */
	private void cacheSignalStrength(SignalStrength signalStrength){
		  
		if (mCachedSignalStrength == null){
			mCachedSignalStrength = signalStrength;
			//log first mobile stats event
			addTelephonyEvent();
		}
		else if (mCachedSignalStrength.getGsmSignalStrength() != signalStrength.getGsmSignalStrength()){
			mCachedSignalStrength = signalStrength;
			addTelephonyEvent();
		}
	}
	
    /**
     * Get the signal bar number to display for mobile
     * GSM & Voice: 
     * >=16 bars    4 
     * >=8  bars    3 
     * >=4  bars    2 
     * >0   bars    1 
     * @return the number of bars (0-4)
     */
	public int getMobileSignalBars() {
		// Works from the cached reading only, so the result lags until the listener delivers
		// again; e.g. GSM asu 10 gives 3 bars, and CDMA with dBm -90 and Ec/Io -100 gives min(2,
		// 3) = 2 bars.
		int bars = 0;
		try {
			if (mCachedSignalStrength == null) {
				bars = 0;
			}
			else if (mCachedSignalStrength.isGsm()) {
				//GSM voice
				int asu = mCachedSignalStrength.getGsmSignalStrength();
				int levelDbm =0;
				// In Android's GSM ASU scale 99 means unknown, so it and any non-positive value
				// give 0 bars rather than falling into the ranges below.
				if ((asu <= 0)||(asu == 99)) {
					levelDbm = 0; 
				}else{
					if      (asu >= 16) levelDbm = 4; 
					else if (asu >= 8)  levelDbm = 3; 
					else if (asu >= 4)  levelDbm = 2; 
					else                levelDbm = 1; 
				}
				hotspotLog("HotspotQoE", "gsm:" + asu +"levelDbm=" + levelDbm);
				bars = levelDbm;
			}else{
				//CDMA can be voice or data
				//if evdo is in use use EvdoSnr value for determining quality
				//if default value -1 the cdmaDbm and cdmaEcio values are used to determine quality
				int snr = mCachedSignalStrength.getEvdoSnr();
				int cdmaDbm = mCachedSignalStrength.getCdmaDbm();
				int cdmaEcio= mCachedSignalStrength.getCdmaEcio();
				int levelDbm =0;
				// An EVDO SNR of -1 means the value is not available, so quality comes from plain
				// CDMA dBm and Ec/Io; getCdmaEcio is in tenths of a dB, so -90 is -9.0 dB.
				if (snr == -1) {
					//CDMA
					if (cdmaDbm >=-75) levelDbm = 4;
					else if (cdmaDbm >= -85) levelDbm = 3;
					else if (cdmaDbm >= -95) levelDbm = 2;
					else if (cdmaDbm >= -100) levelDbm = 1;
					else levelDbm = 0;
					hotspotLog("HotspotQoE","Mobile snr -1 : cdmaDbm:" + cdmaDbm +"levelDbm=" + levelDbm);
					int levelEcio =0;
					if (cdmaEcio >= -90) levelEcio = 4;
					else if (cdmaEcio >= -110) levelEcio = 3;
					else if (cdmaEcio >= -130) levelEcio = 2;
					else if (cdmaEcio >= -150) levelEcio = 1;
					else levelEcio = 0;
					hotspotLog("HotspotQoE", "Mobile snr -1 : cdmaEcio:" + cdmaEcio + "levelEcio=" + levelEcio);
					//use lower of Ecio and Dbm for level
					bars = levelDbm < levelEcio? levelDbm:levelEcio;
				}
				else{
					//EVDO: use the Snr value for the level
					int levelSnr =0;
					// EVDO SNR runs from 0 to 8; each pair of values maps to one bar level (e.g. 6
					// gives 3 bars), and anything outside 1 to 8 leaves 0 bars.
					if (snr >= 7 && snr <=8) levelSnr = 4;
					if (snr >= 5 && snr <=6) levelSnr = 3;
					if (snr >= 3 && snr <=4) levelSnr = 2;
					if (snr >= 1 && snr <=2) levelSnr = 1;
					bars = levelSnr;
					hotspotLog("HotspotQoE", "Mobile snr :" + snr + "level=" + bars);
				}
			}
		} catch (Throwable t) {
			// Any error while reading the cached signal is reported as no signal.
			bars = 0;
		}
		return bars;
		
	}
	
	/**
	 * Returns 0 when the device has no WifiManager or the lookup throws; otherwise the platform
	 * maps the RSSI onto 0 to 4.
	 */
	public int convertWifiRssiToSignalBars(int rssi) {
		int iconLevel = 0;
		try {
		    HotspotService hs = HotspotService.getInstance();
		    WifiManager wifiMan = (WifiManager)hs.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    // No WiFi on this platform
		    if (wifiMan != null) {
		        iconLevel = WifiManager.calculateSignalLevel(rssi, NUMBER_OF_BARS + 1);
		    } else {
		        hotspotLog(TAG, "We have no WiFi on this device");
		    }
		    
		} catch (Throwable t) {
		}
		return iconLevel;
	}

	/**
	 * Builds the comma-separated X-DS-LTE value in the field order shown in the format comment
	 * below. Returns null when there is no IntelligentNetworkManager or when any step throws, and
	 * sendQualityReport then sends no header. Locale.US keeps '.' as the decimal separator
	 * whatever the device locale.
	 */
	public String buildLteQualityString() {
		String lteQoSString = null;

		try {
			HotspotService hs = HotspotService
					.getInstance();
			IntelligentNetworkManager imgr = hs
					.getIntelligentNetworkManager();
                        HotspotStatistics hstats = hs.getHotspotStatistics();
			
                        if (imgr != null) {
				int myRsrp = LteStrengthMonitor.getLteRsrp();
				int myRsrq = LteStrengthMonitor.getLteRsrq();
				double myRssnr = LteStrengthMonitor.getLteRssnr();
				int myCqi = LteStrengthMonitor
						.getCalculatedLteCqi();
				
				//default to off(0)
				int screenState = 0;
				// Sent as 1 when the screen is on and 0 when it is off.
				screenState = HotspotUtil.isScreenOn(hs) ? 1: 0;
						double mqQoS = imgr.currentMobileQoS();
				double wqQoS = imgr.currentWifiQoS();
				
				TelephonyManager telMgr = new TelephonyManager(hs);
				int myLac = telMgr.getLac();
				int myCellID = telMgr.getCid();
				String mobileMcc = telMgr.getNetworkOperator();
				// A null operator string becomes empty, so the MCC field is blank instead of the
				// text "null".
				if (mobileMcc == null)
				    mobileMcc = "";
				
				long myMaxWiFiTx = hstats.getMaxWiFiTx();
				long myMaxWiFiRx = hstats.getMaxWiFiRx();
								
				// Generate the report
				// X-DS-LTE:"rsrp,rsrq,rssnr,cqi,Mobile QoS,WiFi QoS,Screen State,LAC,Cell ID,MCC,Wifi Max Tx,Wifi Max Rx"
				lteQoSString = String.format(Locale.US,
						"%d,%d,%.3f,%d,%.3f,%.3f,%d,%d,%d,%s,%d,%d", myRsrp,
						myRsrq, myRssnr, myCqi, mqQoS, wqQoS,
						screenState, myLac, myCellID, mobileMcc,  
						myMaxWiFiTx, myMaxWiFiRx);
			}
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in buildLteQualityString: "
					+ e.toString());
		}

		return lteQoSString;
	}

    /**
     * Builds the six-field, space-separated alive-check report: average ping, std-dev, ping count,
     * successes, link speed and score. A null EchoResults reports zeros for the four ping fields;
     * e.g. an average of 12000 ms exceeds MAX_PING and is sent as 0. Failures are only logged.
     */
    private void sendQualityReport(EchoResults er,double qos_score,int linkSpeed) {
	try {
	    double avg_ping = (er != null) ? er
		    .getLegacyAvg() : 0;
	    double stddev = (er != null) ? er
		    .getLegacyStddev() : 0;
	    int pings = (er != null) ? er
		    .getLegacyPings() : 0;
	    int success = (er != null) ? er
		    .getLegacySuccess() : 0;
				
	    // Out-of-range average pings and ping counts are zeroed here instead of sent as-is;
	    // std-dev and success count are sent unfiltered.
	    String rpt = String.format(Locale.US, "%.3f %.3f %d %d %d %.3f",
		    (avg_ping < MAX_PING && avg_ping > 0) ? avg_ping
			    : 0,
		    stddev,
		    (pings > 0 && pings < MAX_PINGS) ? pings : 0,
		    success, linkSpeed, qos_score);
	    
	    HotspotService hs = HotspotService.getInstance();
	    Hotspot hotspot = hs.getHotspot();
	    
	    String lteQoSStr = buildLteQualityString();
	    if (lteQoSStr != null) {
		    // The LTE header is attached before hotspotQoSReport runs and cleared right after it,
		    // so it goes out with this report only.
		    HotspotHttp.addAliveCheckHeader("X-DS-LTE", lteQoSStr);
		    hotspotLog(TAG, "X-DS-LTE: " + lteQoSStr);
	    }
	    
	    hotspotLog(TAG, "Alive check report:" + rpt);
	    hotspot.hotspotQoSReport(hs, rpt);
	    hs.setAliveCheckHeaders(null);
	    HotspotHttp.clearAliveCheckHeaders();
	    
	    HashMap<String, String> eventParameters = new HashMap<String, String>();

	    eventParameters.put("score", String.format(Locale.US, "%.1f", qos_score));
	    // Mirrors the score, rounded to one decimal, to analytics as a "qos report" event.
	    hs.getHotspotAnalytics().sendEvent("qos report",  eventParameters);  
	} catch (Exception e) {
	    hotspotLog(TAG, "Exception in sendQualityReport: " + e.toString());
	}
    }

    /**
     * Run a ping test
     * @param hs 
     * @param hotspot
     * @param hotspotPolicy
     * @param perfType
     * @param echoServerIp
     * @param runBandwidth
     * @param networkId
     * @return a <code>PingTestResults</code> object
     */
    private PingTestResults runPingTest(HotspotService hs, Hotspot hotspot,
	    HotspotPolicy hotspotPolicy, String perfType, InetAddress echoServerIp,
	    boolean runBandwidth, int networkId) {
	// Runs the ping/bandwidth burst and blends its score into the stored score for perfType as a
	// moving average, but does not store the result; callers decide whether to persist
	// ptr.ping_score. Any exception, including a null echoServerIp or a failing policy lookup,
	// returns null.
	PingTestResults ptr = null;

	boolean first = false;
	try {
	    hotspotLog(TAG, "Echo server IP: " + echoServerIp.getHostAddress());
	    EchoResults er = hotspot.hotspotPingTest(echoServerIp.getHostAddress(),
		    hotspotPolicy.getValueInteger("qos-ping-burst"), 1, runBandwidth, networkId);
	    
	    // The raw score for this run is congestion score times bandwidth score, e.g. 0.9 * 0.8 =
	    // 0.72.
	    double ping_score_local = er.congestionScore() * er.bandwidthScore();
	    // Only Wi-Fi runs persist the congestion and bandwidth components; mobile runs feed only
	    // the blended ping score.
	    if (perfType.equals(TYPE_WIFI)) {
		setPreviousCongestionScore(hs, er.congestionScore());
		setPreviousBandwidthScore(hs, er.bandwidthScore());
	    }
	    hotspotLog(TAG, String.format(Locale.US, "Congestion: %.3f, Bandwidth: %.3f: (%.1f Kbps)", er.congestionScore(), er.bandwidthScore(), er.bandwidth() / 1024.0));
	    
	    // A stored value of -1 (the default, and what resetQos writes for Wi-Fi) marks the first
	    // run, which seeds the average with this run's own score.
	    double ping_score = getPreviousPingScore(hs, perfType, -1.0);
	    if (ping_score < 0) {
		first = true;
		hotspotLog(TAG, "First ping");
		ping_score = ping_score_local;
	    }
	    
	    int ping_averaging_constant = hotspotPolicy.getValueInteger("qos-ping-averaging-constant");
	    hotspotLog(TAG, String.format(Locale.US, "ping_score = %.3f + (%.3f - %.3f) / %d",
			ping_score, ping_score_local, ping_score, ping_averaging_constant));
	    // Moves the stored score toward the new one by 1/constant of the gap; e.g. stored 0.6, new
	    // 0.9, constant 4 gives 0.6 + 0.3/4 = 0.675. On a first run the gap is zero, so the result
	    // equals the new score. A larger constant smooths more.
	    ping_score += (ping_score_local - ping_score) / ping_averaging_constant;
	    // Negative results are clamped to 0.
	    if (ping_score < 0) {
		ping_score = 0.0;
	    }
	    
	    ptr = new PingTestResults(er, ping_score, first);
	} catch (Exception e) {
	    hotspotLog(TAG, "Exception in runPingTest: " + e.toString());
	}
	return ptr;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private int getNetworkId(Network nw) {
	// Parses Network.toString(), which on M and later is the decimal network id, to pin the ping
	// test to that network. Returns -1 before M, for a null network (the NPE is caught) or for
	// non-numeric text.
	int nwId = -1;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    try {
		hotspotLog(TAG, "network Handle" + nw.getNetworkHandle());
		hotspotLog(TAG, "network Id" + nw.toString());
		nwId = Integer.parseInt(nw.toString());
	    } catch(NumberFormatException nfe) {
		// ignore
	    } catch (Exception e) {
		// ignore
	    }
	}
	
	return nwId;
    }
	
	/**
	 * Run a Wi-Fi QoE check
	 */
	private int doWiFiQosCheck(ScanList scanList, String ssidStr,
			String bssidStr) {

		// Returns SKIPPED, SUPPRESSED, NETWORK_DOWN, NOT_ONLINE, or the initial 0 (OK). The steps
		// run in order: online guard, minimum time since reset, traffic suppression, report
		// timing, ping test, link score, RSSI/history score, then a final connection recheck
		// before any score is stored. Any exception returns SKIPPED.
		int qos_status = 0;

		try {
			// Get the hotspot service instance
			HotspotService hs = HotspotService.getInstance();
			Hotspot hotspot = hs.getHotspot();
			HotspotPolicy hp = hs.getHotspotPolicy();
			int hss_status = hs.getCurrentStatus();
			
			long current_time = System.currentTimeMillis();
			SSID currentSsid = new SSID(ssidStr, bssidStr);
			SSID.AddSecurity(HotspotService.getInstance(), currentSsid);

			// Only do the QoS check when online (status 1) and not performing
			// a periodic alive check
			if (hss_status != 1
					|| hs.mDoingPeriodicAliveCheck == true) {
				hotspotLog(TAG,
						"doWiFiQosCheck skipping - status = "
								+ hss_status
								+ " ; periodic alive check = "
								+ (hs.mDoingPeriodicAliveCheck ? "true"
										: "false"));
				qos_status = SKIPPED;
				return qos_status;
			}
			
			//Ignore minimum duration between Qos Check
			//in one QoS per session mode
			if (!hs.getLowCostMode().getOneQosPerSessionEnabled()) {
				// Bail if we don't have enough time since the last reset
				long time_since_last_reset = current_time
						- getLastReset(hs, TYPE_WIFI);
				if (time_since_last_reset < MIN_TIME_SINCE_LAST_RESET) {
					hotspotLog(
							TAG,
							"Insufficient time since last reset: "
									+ (time_since_last_reset / 1000));
					IntelligentNetworkManager imgr = hs.getIntelligentNetworkManager();
					// When skipped for being too soon after a reset, the current Wi-Fi score is
					// re-set to its own value with this flag combination instead of being
					// recomputed.
					imgr.setCurrentWifiQoS(hs, imgr.currentWifiQoS(), false, true);
	
					qos_status = SKIPPED;
					return qos_status;
				}
			}

			// Cleared only after the guards above pass, so a skipped check leaves the flag as it
			// was.
			hs.mDoQoSCheckAtLoginComplete = false;

			// Suppress the QoE check when data traffic over WiFi
			// is above threshold
			double lastWifiCalcDataRate = getQoSCalcDataTraffic(hs, TYPE_WIFI);
			int wifi_suppress_threshold = hp
					.getValueInteger("qos-low-data-traffic-threshold");

			hotspotLog(
					TAG,
					String.format(
							Locale.US,
							"doWiFiQosCheck @ validating traffic data rate value %.3f Kbps is above %d",
							lastWifiCalcDataRate, wifi_suppress_threshold));
			// A rate at or above the policy threshold suppresses the check; e.g. threshold 100 and
			// a last rate of 250 Kbps returns SUPPRESSED and remembers 250. calculateStats writes
			// Integer.MAX_VALUE after a first or too-short sample, so the check after such a
			// sample is always suppressed.
			if (lastWifiCalcDataRate >= wifi_suppress_threshold) {
				IntelligentNetworkManager imgr = hs
						.getIntelligentNetworkManager();
				imgr.setCurrentWifiQoS(hs,
						imgr.currentWifiQoS(), true, false);
				hotspotLog(
						TAG,
						String.format(
								Locale.US,
								"doWiFiQosCheck skipping - current traffic data rate = %.3f is above suppression threshold",
								lastWifiCalcDataRate));
				qos_status = SUPPRESSED;
				
				addWifiEvent(currentSsid);
				//remember the last suppressed wifi data rate
				imgr.setLastSuppressedWifiDataRate(lastWifiCalcDataRate);
				
				return qos_status;
			}

            /**
             * determine if report should be sent based on the next
             * report time
             */
            long nextReportTime = nextQosReportTime(hs);
            // A report is due when now has reached the stored time; the stored default of 0, and
            // resetQosReportTime, make the next check send one.
            boolean sendReport = (current_time >= nextReportTime);
			
            hotspotLog(TAG, "doWiFiQosCheck now = " + current_time +
            		" ; nextReportTime = " + nextReportTime +
            		" send report = " + (sendReport ? "true" : "false"));
            if (sendReport) {
                // The next report time is pushed forward by keepalive-period seconds, e.g. 300
                // gives 300000 ms, before the test runs, so a failing test still spends this
                // report slot.
                long minReportInterval = hp.getValueInteger("keepalive-period")*1000;
                setNextQosReportTime(hs, current_time + minReportInterval);
                hotspotLog(TAG, "Sending report this time; next report in " + minReportInterval + "ms");
            } else {
                hotspotLog(TAG, "Skipping report this time (" + (nextReportTime - current_time) + "ms remaining)");
            }
		
            PingTestResults ptr = null;
	    // Run a ping test to the echo server
	    String echo_server = hs.getContext().getString(R.string.ds_echo_endpoint);
	    InetAddress echoServerIp = getIpAddress(echo_server);
	    // If the echo server does not resolve, the else branch treats it like a failed test:
	    // NETWORK_DOWN unless this is the initial test, which assumes a perfect ping score of 1.0.
	    if (echoServerIp != null) {
	    	int networkId = -1;
	    	// only for M+ devices
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    		ConnectivityManager cm = (ConnectivityManager) hs.getSystemService(Context.CONNECTIVITY_SERVICE);
				Network activeWifiNetwork = null;
				if (cm != null) {
					activeWifiNetwork = hs.getWiFiNetwork(cm);
				}
				networkId = getNetworkId(activeWifiNetwork);
	    	}
		ptr = runPingTest(hs, hotspot, hp, TYPE_WIFI, echoServerIp, true, networkId);
		if (ptr != null) {
		    hotspotLog(TAG, "Ping test ran " + (ptr.isFirst() ? "First time" : "Again"));
		    boolean set_ping_score = true;
		    // Invalid echo results: during the initial test QoS is marked blocked and the smoothed
		    // score is still stored; if QoS is already marked blocked the score is forced to 1.0;
		    // on a non-first run the check ends as NETWORK_DOWN; on a first, non-initial run
		    // nothing is stored.
		    if (!ptr.echo_results.valid()) {
			incQosFailures(hs, TYPE_WIFI);
			if (hs.getInitialQosTest()) {
			    hotspotLog(TAG, "Assuming QoS blocked");
			    setQosBlocked(hs, TYPE_WIFI, true);
			} else if (qosBlocked(hs, TYPE_WIFI)) {
			    hotspotLog(TAG, "Assuming wifi blocked");
			    ptr.ping_score = 1.0;
			} else if (!ptr.isFirst()){
			    ptr.ping_score = 0.0;
			    qos_status = NETWORK_DOWN;
			    return qos_status;
			} else {
			    set_ping_score = false;
			}
		    }
		    if (set_ping_score) {
			hotspotLog(TAG, "Setting previous ping score");
			setPreviousPingScore(hs, TYPE_WIFI, ptr.ping_score);
			hs.setInitialQosTest(false);
		    } else {
			hotspotLog(TAG, "Not setting previous ping score - as they were not valid & first");    
		    }
		} else {
		    // A null result means runPingTest threw; after the initial test this is NETWORK_DOWN,
		    // during it the check goes on with an assumed ping score of 1.0.
		    incQosFailures(hs, TYPE_WIFI);
		    if (hs.getInitialQosTest() == false) {
				addWifiEvent(currentSsid);
			qos_status = NETWORK_DOWN;
			return qos_status;
		    }
		    // This fallback has no echo results; the later null check, setCurrentWifiEchoResults
		    // and sendQualityReport all receive null in this case.
		    ptr = new PingTestResults(1.0);
		    hs.setInitialQosTest(false);
		}
	    } else {
		incQosFailures(hs, TYPE_WIFI);
		if (hs.getInitialQosTest() == false) {
			addWifiEvent(currentSsid);
		    qos_status = NETWORK_DOWN;
		    return qos_status;
		}
		ptr = new PingTestResults(1.0);
		hs.setInitialQosTest(false);
	    }
	    int wifi_link_speed = HotspotRadioControl.getWifiLinkSpeed(hs);
	    double link_score_local = 0.0;
	    // A link speed of zero or below is treated as unknown and given a neutral score of 1.0.
	    if (wifi_link_speed <= 0) {
		hotspotLog(TAG, String.format(Locale.US, "Invalid link speed (%d) - ignoring link speed score", wifi_link_speed));
		link_score_local = 1.0;
	    } else {
		link_score_local = hotspot.hotspotGetQosLinkScore(wifi_link_speed);
		hotspotLog(TAG, String.format(Locale.US, "Link score %.3f for speed %d", link_score_local, wifi_link_speed));
	    }
	    
	    // The link score is only persisted and recorded here; the Wi-Fi score itself comes from
	    // qosScore (RSSI and history), with the ping and link scores stored alongside it in
	    // statistics.
	    setPreviousLinkScore(hs, link_score_local);
	    
	    SSID ssid = new SSID(ssidStr);
	    // If the current BSSID is not in the scan list, the entry is null and qosScore returns 0.
	    ScanEntry se = scanList.entry(ssid, bssidStr);
	    double wifi_score = qosScore(scanList, se);
	    	    
	    
	    
	    // Double check we are still connected
	    int finalStatus = hs.getCurrentStatus();
	    // Rechecks status because the link may have dropped during the ping test; status 0 is
	    // still accepted while a periodic alive check runs, otherwise the check reports NOT_ONLINE
	    // and clears the Wi-Fi score.
	    if (finalStatus == 1
		    || (finalStatus == 0 && hs.mDoingPeriodicAliveCheck)) {
		hs.getIntelligentNetworkManager().setCurrentWifiQoS(hs, wifi_score);
		hs.getIntelligentNetworkManager().setCurrentWifiEchoResults(ptr.echo_results);
		setCurrentQosScore(hs, TYPE_WIFI, wifi_score);
		incQosTestCount(hs, TYPE_WIFI);
		
		// Per-BSSID congestion, bandwidth and score in the scan list are updated only when the
		// ping test produced real echo results.
		if (ptr.echo_results != null) {
		    double congestion_score = ptr.echo_results.congestionScore();
		    double bandwidth = ptr.echo_results.bandwidth();
		    double bandwidth_score = ptr.echo_results.bandwidthScore();
		    scanList.updateScores(new SSID(ssidStr), bssidStr, congestion_score, bandwidth, bandwidth_score, wifi_score);
		}
		hs.getHotspotStatistics().addQoeScore(ssidStr, bssidStr, current_time, "3", link_score_local, ptr.ping_score, wifi_score);
				
		hotspotLog(TAG, String.format(Locale.US, "qos_report=%s,%.3f,%.3f,%.3f", new SSID(ssidStr).toString(), ptr.ping_score, link_score_local, wifi_score));
		
		// Uses the decision made before the test, so at most one report goes out per keepalive
		// period.
		if (sendReport) {
                    sendQualityReport(ptr.echo_results, wifi_score, wifi_link_speed);
                }

                hotspotLog(TAG, String.format(Locale.US, "WiFi Score: %.3f", wifi_score));
                addWifiEvent(currentSsid);
			} else {
				hotspotLog(TAG,
						"doWiFiQoSCheck exiting - not online");
			// We disconnected and connected between the time we started
			// this
			// check and now
			qos_status = NOT_ONLINE;
			// Just clear out the wifi qos value
			hs.getIntelligentNetworkManager().setCurrentWifiQoS(hs, 0.0);
			addWifiEvent(currentSsid);
		}

		} catch (Exception e) {
			hotspotLog(TAG, "Exception in doWiFiQosCheck: " + e.toString());
			// Any exception is reported as SKIPPED, so runWiFiQosChecks treats it as passed and
			// neither blacklists nor disables Wi-Fi.
			qos_status = SKIPPED;
		}
		return qos_status;
	}

	/**
	 * Calculate a Wi-Fi QoE score based on RSSI and historical success Returns
	 * the score as well as sets the score
	 */
	public double qosScore(ScanList sl, ScanEntry entry) {
		// Score = 1 - e^(-0.1 * (rssi - floor)), clamped at 0, averaged with the scan list's
		// historic estimate when that is non-negative. E.g. floor -90 and RSSI -70 give 1 - e^-2 ≈
		// 0.865; with a historic 0.5 the result is about 0.68. A null or invalid entry, or any
		// exception, returns 0.
		double score = 0;

		try {
			if (entry == null 
					|| entry.ssid == null 
					|| !entry.ssid.isValid()) {
				hotspotLog(TAG, "Bad parameters");
				return score;
			}

			HotspotService hs = HotspotService.getInstance();
			int rssi_floor = ScanList.getRssiFloor(hs);

			hotspotLog(TAG, "Using " + rssi_floor + " as RSSI floor");

			double historic_score = -1.0;
			if (sl != null) {
				historic_score = sl.estimatedScore(entry.ssid, entry.bssid);
			}
			double rssi_score = (1 - Math.exp(-0.1 * (entry.rssi - rssi_floor)));
			rssi_score = Math.max(rssi_score, 0.0);
			if (historic_score < 0) {
				score = rssi_score;
			} else {
				score = (rssi_score + historic_score) / 2.0;
			}
			hotspotLog(
					TAG,
					String.format(
							Locale.US,
							"Calculated Wi-Fi Score as %.3f (Historic: %.3f, RSSI: %.3f)",
							score, historic_score, rssi_score));
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in qosScore: " + e.toString());
			score = 0;
		}

		return score;
	}

	/**
	 * Run an LTE QoE check
	 */
	private double doLteQosCheck() {

		// Returns the LTE score, -1 for SUPPRESSED, or -1 on exception, so callers cannot tell the
		// two apart and runMobileQosChecks ignores both. The score is RSRQ score times ping score.
		// Each component falls back to its stored value, or to the policy default, when it cannot
		// be measured.
		double lte_score = -1;

		try {
			// Get the hotspot service instance
			HotspotService hs = HotspotService.getInstance();
			Hotspot hotspot = hs.getHotspot();
			HotspotPolicy hp = hs.getHotspotPolicy();

			// Resolve the echo server
			String echo_server = hs.getContext()
					.getString(R.string.ds_echo_endpoint);
			InetAddress echoServerIp = getIpAddress(echo_server);
			double DEFAULT_RSRQ_SCORE = hp.getValueDouble("default-rsrq-score");
			double DEFAULT_PING_SCORE = hp.getValueDouble("default-ping-score");

			// Suppress the QoE check when data traffic over Mobile
			// is above threshold
			double lastCalcMobileDataRate = getQoSCalcDataTraffic(hs, TYPE_MOBILE);
			int mobile_suppress_threshold = hp
					.getValueInteger("qos-low-data-traffic-threshold");

			hotspotLog(
					TAG,
					String.format(
							Locale.US,
							"doLteQosCheck @ validating if traffic data rate value %.3f Kbps is above %d",
							lastCalcMobileDataRate, mobile_suppress_threshold));
			// Same suppression rule as Wi-Fi, using the mobile rate; the current mobile score is
			// re-set with the suppressed flag and the rate is remembered.
			if (lastCalcMobileDataRate >= mobile_suppress_threshold) {
				IntelligentNetworkManager imgr = hs
						.getIntelligentNetworkManager();
				double mobileQos = imgr.currentMobileQoS();
				imgr.setCurrentMobileQoS(hs, mobileQos, true);
				hotspotLog(
						TAG,
						"doLteQosCheck skipping - current traffic data rate = "
								+ lastCalcMobileDataRate
								+ " is above suppression threshold");
				lte_score = SUPPRESSED;
				
				//remember the last suppressed mobile data rate
				imgr.setLastSuppressedMobileDataRate(lastCalcMobileDataRate);
				
				return lte_score;
			}

			// Calculate the RSRQ score
			double rsrq_score_local;
			int rsrqValue = LteStrengthMonitor.getLteRsrq();

			// RSRQ is used only within -20 to -3 dB; score = 1 - e^(-0.3 * (rsrq + 19)), clamped
			// to [0, 1]. E.g. -10 gives 1 - e^-2.7 ≈ 0.933, and -19 or -20 gives 0. Out-of-range
			// readings reuse the last stored RSRQ score or the policy default.
			if (rsrqValue <= -3 && rsrqValue >= -20) {
				rsrq_score_local = Math
						.min(Math.max(
								(1 - Math.exp(-0.3 * (rsrqValue + 19))), 0.0),
								1.0);
				setPreviousRsrqScore(hs, rsrq_score_local);
			} else {
				hotspotLog(TAG, "doLteQosCheck: bad RSRQ value: " + rsrqValue);
				rsrq_score_local = getPreviousRsrqScore(hs, DEFAULT_RSRQ_SCORE);
			}
			hotspotLog(TAG, String.format(Locale.US,
					"doLteQosCheck: RSRQ Score = %.3f for RSRQ = %d",
					rsrq_score_local, rsrqValue));

			// Run a ping test to the echo server
			Network activeCellNetwork = null; 
			int networkId = -1;			
			boolean gotPingTestResults = false;
			PingTestResults ptr = null;
			
			// if we are passive then just use the ping score from the last run
			if (!mPassive) {
				// if connected to VPN use the previous ping score
				boolean useVpnNetwork = false; 
				VpnControllerPwf vpnc = hs.getVpnPwfController();
				if (vpnc != null) {
					if (vpnc.isVpnConnected()) {
						useVpnNetwork = true;
					}
				}

				boolean runBandwidth = true;

				if (useVpnNetwork) {
					hotspotLog(TAG,"doLteQosCheck - connected to VPN so use previous score.");
					// use previous value
					double ping_score_local = getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE);
					ptr = new PingTestResults(ping_score_local);
				} else if (echoServerIp != null) {
					// run ping test in a normal way

					// only for Marshmallow or higher 
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						// We get the cellular network object and get it's id to pin the connections to it
						activeCellNetwork = hs.getCellularNetwork();

						if (activeCellNetwork == null) {
							hotspotLog(TAG,"doLteQosCheck: cellnet is null, no cellular network detected, using old value");
							// use previous value
							double ping_score_local = getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE);
							ptr = new PingTestResults(ping_score_local);
						}
						else{
							networkId = getNetworkId(activeCellNetwork);
							ptr = runPingTest(hs, hotspot, hp, TYPE_MOBILE, echoServerIp, runBandwidth, networkId);
							if (ptr != null) {
								// Only a completed mobile test updates the stored mobile ping
								// score and sets gotPingTestResults.
								setPreviousPingScore(hs, TYPE_MOBILE, ptr.ping_score);
								gotPingTestResults = true;
							} else {
								// use previous value
								ptr = new PingTestResults(getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE));
							}
						}	    	
					}
					else if (enableHipriForAddress(hs, echoServerIp) == true) {
						//method for version < Marshmallow.
						ptr = runPingTest(hs, hotspot, hp, TYPE_MOBILE, echoServerIp, runBandwidth, networkId);
						if (ptr != null) {
							setPreviousPingScore(hs, TYPE_MOBILE, ptr.ping_score);
							gotPingTestResults = true;
						} else {
							// use previous value
							ptr = new PingTestResults(getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE));
						}
						//always disable the HIPRI.			 
						disableHipriFeature(hs);
					} else {
						hotspotLog(TAG, "doLteQosCheck: failed to enable HIPRI");
						// use previous value
						double ping_score_local = getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE);
						ptr = new PingTestResults(ping_score_local);
					}
				} else {
					hotspotLog(TAG, "doLteQosCheck: failed to get echo server IP address");
					// use previous value
					double ping_score_local = getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE);
					ptr = new PingTestResults(ping_score_local);
				}
			} else {
				hotspotLog(TAG,"doLteQosCheck: in passive mode; using previous score");
				// use previous value
				double ping_score_local = getPreviousPingScore(hs, TYPE_MOBILE, DEFAULT_PING_SCORE);
				ptr = new PingTestResults(ping_score_local);
			}

			// Finally calculate the LTE score
			IntelligentNetworkManager imgr = hs.getIntelligentNetworkManager();
			// E.g. an RSRQ score of 0.933 and a ping score of 0.8 give an LTE score of about
			// 0.746.
			lte_score = rsrq_score_local * ptr.ping_score;

			imgr.setCurrentMobileQoS(hs, lte_score);
			// Echo results and the mobile test count advance only when a real test ran; fallback
			// scores still update the current score.
			if (gotPingTestResults) {
				imgr.setCurrentMobileEchoResults(ptr.echo_results);

				// Increment number of successful QoS tests
				int newCount = incQosTestCount(hs, TYPE_MOBILE);
				hotspotLog(TAG, "New Mobile QoS Count: " + newCount);
			}
			setCurrentQosScore(hs, TYPE_MOBILE, lte_score);

			hotspotLog(TAG, String.format(Locale.US, "LTE Score: %.3f",
					lte_score));
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in doLteQosCheck: " + e.toString());
			lte_score = -1;
		}

		return lte_score;
	}
	
	
	
	/**
	 * Registers the one-shot listener for signal strengths; the reading arrives asynchronously, so
	 * the check that follows may still see the previous cached value. This is a no-op without
	 * phone-state permission.
	 */
	private void updateLteSignalStrength() {
		try {
			HotspotService hs = HotspotService.getInstance();
			if (hs.havePhoneStatePermission() == false) {
				hotspotLog(TAG, Log.ERROR, "Phone state permission missing");
				return;
			}
			android.telephony.TelephonyManager telMan = (android.telephony.TelephonyManager) hs
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				telMan.listen(mPhoneStateListener,
						PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			} catch (Throwable t) {
				hotspotLog(
						TAG,
						Log.ERROR,
						"Throwable trying to register for signal strength callbacks: "
								+ t.toString());
			}
		} catch (Exception ex) {
			hotspotLog(TAG, Log.ERROR,
					"Exception in updateLteSignalStrength: " + ex.toString());
		}
	}
	
	/**
	 * On LTE, runs doLteQosCheck and, when Wi-Fi is connected and the score is non-negative,
	 * records it against the current SSID/BSSID in the scan list. Otherwise it stores the
	 * bar-based mobile score. If LTE detection throws, the network is treated as non-LTE.
	 */
	private void runMobileQosChecks(HotspotService hs,ScanList sl,SSID ssid,boolean wifiConnected){
		boolean lte = false;
		try {
			TelephonyManager telMgr = new TelephonyManager(hs);
			lte = telMgr.isNetworkTypeLTE();        	
		} catch (Exception e) {
			hotspotLog(TAG, "Exception getting LTE state: " + e.toString());
		}
		
		// sets mobile score to last known connected cellular network state
		try {
			if (lte){
				double lteScore = doLteQosCheck();
				if (lteScore >= 0 && wifiConnected)
					sl.updateLteScore(ssid, ssid.getBssid(), lteScore);
				hotspotLog(TAG, "On LTE; score set");
			}
			else{
				double mobileNetworkScore = getMobileScore();
				hs.getIntelligentNetworkManager().setCurrentMobileQoS(hs, mobileNetworkScore);
				setCurrentQosScore(hs, TYPE_MOBILE, mobileNetworkScore);
				hotspotLog(TAG,"On non-LTE mobile; setting QoE to " + mobileNetworkScore);
			}
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in runMobileQosChecks: "+ e.toString());
		}
		
		
	}

	/**
	 * Returns true only when the Wi-Fi status is neither SUPPRESSED nor NETWORK_DOWN (OK, SKIPPED,
	 * NOT_ONLINE, or an exception here returning false aside). NETWORK_DOWN disables Wi-Fi for
	 * enterprise networks when enterprise radio control is on, and blacklists the network
	 * otherwise. SUPPRESSED also returns false, so doQoSCheck skips the mobile check after it.
	 */
	private boolean runWiFiQosChecks(HotspotService hs,ScanList sl,SSID currentSsId){
		try {
			// we have a wifi connection so run ping tests for qos
			hotspotLog(TAG, "Wifi connected ");
			int qosStatus = doWiFiQosCheck(sl, currentSsId.getHexSsid(),	currentSsId.getBssid());
			hotspotLog(TAG, "Wifi qos:" + (qosStatus == NETWORK_DOWN ? "Network Down"	: (qosStatus == SUPPRESSED ? "SUPPRESSED" : "OK")));
			HotspotRadioControl hc = hs.getHotspotRadioControl();
			if (!(qosStatus == SUPPRESSED)) {
				if (sl.isEnterprise(currentSsId) && hc.isRadioControlEnterpriseEnabled() && qosStatus == NETWORK_DOWN) {
					hotspotLog(TAG, Log.ERROR, "Disabling WiFi, Enterprise connection QoS reports the network is down");
	    			// Block WiFi from re-enabling
	    			hc.setWifiDisableConnectionPeriod();
	    			// Disable wifi
	    			hc.triggerDisableWifi(10);
					
				} else if (qosStatus == NETWORK_DOWN) {
					// WiFi at this point is deemed unusable; blacklisting
					hotspotLog(TAG, Log.ERROR,"Black listing because Qos --> NETWORK_DOWN");
					hs.addToBlacklist(currentSsId,currentSsId.getBssid());
				} else {
					return true;
				}

			}
			
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in runWiFiQosChecks: "	+ e.toString());
		}
		return false;

		
	}
	
	/**
	 * Used when not on Wi-Fi: zeroes the Wi-Fi score and, in eval mode, logs an event for a
	 * placeholder unknown SSID with a zero data rate.
	 */
	private void clearWifiQos(HotspotService hs){
		// not on wifi; set Wi-Fi QoS score to 0
		hotspotLog(TAG, "WiFi Not Connected; setting score to 0.0");
		try {
			IntelligentNetworkManager imgr = hs
					.getIntelligentNetworkManager();
			if (imgr != null) {
				imgr.setCurrentWifiQoS(hs, 0.0,false,false);
				if (hs.isEvalModeEnabled()){
					try {
					//only valid event we can make is with no currently connected wifi network
					EvalModeManager.addWifiStatsEvent(hs.getContext(),new SSID(SSID.toHex("<Unknown>"),"",false),imgr.currentWifiQoS(),0.0);
					}catch (Exception ex){
						//do not send the report but return score 0
						hotspotLog(TAG, 4, "Sending a blank wifi status");
					}
				}
			}
		} catch (Exception e) {
			hotspotLog(TAG,
					"Exception in clearWifiQos: " + e.toString());
		}
		
	}

	/**
	 * Entry point: skips everything when the service is missing, passive or auto-connect is off.
	 * Wi-Fi is checked only when both strings are non-null and the device reports a Wi-Fi
	 * connection. A failed or suppressed Wi-Fi check returns before the mobile check. Low-cost
	 * mode can disable both the signal registration and the mobile check.
	 */
	public void doQoSCheck(String ssidStr, String bssidStr) {
		
		HotspotService hs = HotspotService.getInstance();
		if (hs == null) {
			hotspotLog(TAG, "HotspotService unavailable");
			return;
		}
		
		if (hs.passiveMode()) {
			hotspotLog(TAG, "doQoSCheck @ passive mode, skipping");
			return;
		}
		
		if (!hs.autoConnectEnabled()) {
			hotspotLog(TAG, "doQoSCheck @ curator not enabled, skipping");
			return;
		}
		
		// Low cost mode check
		boolean mobileQosDisabled = hs.getLowCostMode().getQosForMobileDisabled();
		
		// collect the latest signal strengths only if mobile qos not disabled
		if (!mobileQosDisabled) {
			updateLteSignalStrength();
		}
		
		try {
			
			hotspotLog(TAG, Log.INFO, String.format(Locale.US, "doQoSCheck @ %s, mobileQosDisabled=%b", new Date().toString(), mobileQosDisabled));
			
			ScanList sl = new ScanList();
			SSID currentSsId = new SSID(ssidStr, bssidStr);
			
			// Assume we are not on wifi
			boolean wifi = false;
			
			// null is passed so carrier wifi is not looked for
			if (ssidStr != null
						&& bssidStr != null
						&& CoreUtils.isWifiConnected(hs, null)) {
					wifi = true;
				}

			// When Wi-Fi is absent the Wi-Fi score is cleared and the mobile check still runs.
			if (wifi) {
				if (!runWiFiQosChecks(hs, sl, currentSsId)) {
					// the wifi checks have not passed,
					// dont run the mobile checks
					return;
				}
			} else
				clearWifiQos(hs);

			// sets mobile score to last known cellular network state
			if (!mobileQosDisabled)
				runMobileQosChecks(hs, sl, currentSsId, wifi);
		} catch (Exception ex) {
			hotspotLog(TAG, "Exception in doQoSCheck(): ");
			hotspotLogStackTrace(TAG, ex);
		} catch (Throwable ex) {
			hotspotLog(TAG, "Throwable in doQoSCheck(): " + ex.toString());
			hotspotLogStackTrace(TAG, ex);
		}

	}
	
	/**
	 * Returns deflt when the service or policy is missing or the lookup throws.
	 */
	private boolean getBooleanFromPolicy(String key, boolean deflt) {
	try {
		HotspotService hs = HotspotService.getInstance();
			if (hs != null) {
				HotspotPolicy hp = hs.getHotspotPolicy();
				if (hp != null) {
					deflt = hp.getValueBoolean(key, deflt);
				}
			}
		} catch (Exception e) {
            hotspotLog(TAG, Log.ERROR, "failed to get " + key);
		}
		return deflt;
	}

	/**
	 * Get the QoS score for a mobile connection. This currently converts the bar
	 * number to a score weighted by the radio type; on LTE the current mobile
	 * QoS score is returned
	 */
	private double getMobileScore() {
		// Returns 0 unless three-button-mode is on. On LTE it returns the stored current mobile
		// score. Otherwise it returns bars/4 times a radio-type weight, with a floor of 0.25; e.g.
		// HSPA with 3 bars gives 0.75 * 0.8 = 0.6, and an unknown or unlisted type gives 0.25.
		HotspotService hs = HotspotService.getInstance();
		try {
			// if 3 button mode not enabled return 0;
			if (getBooleanFromPolicy("three-button-mode", false)) {
				double radioFactor = 0.0;
				TelephonyManager telMgr = new TelephonyManager(hs);

				switch (telMgr.getNetworkType()) {
				case android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN:
					radioFactor = 0;
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
					radioFactor = .3;
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
				case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
					radioFactor = .8; 
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
				case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
				case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
					radioFactor = .6;
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
					radioFactor = .2;
					break;
				case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
					return getCurrentQosScore(hs, TYPE_MOBILE);
				default:
					break;
				}
				// convert 0-4 signal bars to a fraction, give min 25
				double barRssi = (double) getMobileSignalBars() / 4;
				// The floor of 0.25 applies even with 0 bars, so any non-LTE mobile score in
				// three-button mode is at least 0.25.
				double rssi = Math.max(barRssi*radioFactor , .25);

				hotspotLog(TAG, 4, "Mobile Score " + rssi + " weight was" +radioFactor);
				return rssi;
			}
		} catch (Exception e) {
			hotspotLogStackTrace(TAG, e);
		}

		return 0.0;
	}
	
    /**
     * Returns Kbps from byte-counter deltas: (tx + rx bytes) * 8 / seconds / 1024. E.g. 128000
     * bytes in total over 2 s is 1024000 bits / 2 / 1024 = 500 Kbps.
     */
    private double calcDataRate (double timeDelta, long lastTx, long lastRx, long currentTx, long currentRx) {
        long dataRx = 0l;
        long dataTx = 0l;

	//handle counter overflow for RX and TX separately
	if (currentRx >= lastRx) {
	    // A counter lower than its last sample is taken as a restart from zero, so the current
	    // value itself is used as the delta instead of a negative difference.
	    dataRx = currentRx - lastRx;
	} else {
	    //previous value was near the overflow point
	    dataRx = currentRx;
	}
	if (currentTx >= lastTx) {
	    dataTx = currentTx - lastTx;
	} else {
	    //previous value was near the overflow point
	    dataTx = currentTx;
	}
        long dataDelta = (dataTx + dataRx) * 8; // bytes -> bits
	
        double kbits_sec = (dataDelta / timeDelta) / 1024.0;
	
        return kbits_sec;
    }
	
	/**
	 * Per-type sampling, with type Wi-Fi when ssidStr is non-null. A missing baseline stores one
	 * and sets the rate to Integer.MAX_VALUE. A gap of at least one second computes the rate and
	 * stores a new baseline. A shorter gap sets Integer.MAX_VALUE and keeps the old baseline.
	 */
	private void calculateStats(HotspotService hs, ScanList sl, TrafficStats trafficStats, String ssidStr, String bssidStr) {
		double timeDelta;
		long lastTx, lastRx;
		long currentRx, currentTx;
		
		boolean wifi = (ssidStr != null);
		
		String type = wifi ? TYPE_WIFI : TYPE_MOBILE;
		long current_time = System.currentTimeMillis();
		long last_rec_time = getQoSDataTrafficRecordTime(hs, type);
		
		// With no stored record time (0, the default), the current counters become the baseline
		// and the rate is set very high, so the next check of this type is suppressed.
		if (last_rec_time <= 0) {
		    hotspotLog(TAG, "Bad last record time for " + type + " QoS traffic: " + last_rec_time);
		    
		    if (wifi) {
		    	currentTx = trafficStats.getWifiTxBytes();
		    	currentRx = trafficStats.getWifiRxBytes();
		    } else {
		    	currentTx = trafficStats.getMobileTxBytes();
		    	currentRx = trafficStats.getMobileRxBytes();
		    }
		    
		    setQoSDataTrafficInfo(hs, type, current_time, currentTx, currentRx);
		    hotspotLog(TAG, type + " RX: " + currentRx + " TX: " + currentTx);
		    setQoSCalcDataTraffic(hs, type, Integer.MAX_VALUE);
		} else if (current_time - last_rec_time >= MIN_TRAFFIC_TIME_WINDOW) {
		    // Get the last number of bytes sent/received
		    lastTx = getQoSDataTrafficBytesTx(hs, type);
		    lastRx = getQoSDataTrafficBytesRx(hs, type);
		    
		    if (wifi) {
		    	currentTx = trafficStats.getWifiTxBytes();
		    	currentRx = trafficStats.getWifiRxBytes();
		    } else {
		    	currentTx = trafficStats.getMobileTxBytes();
		    	currentRx = trafficStats.getMobileRxBytes();
		    }
		    
		    hotspotLog(TAG, type + " RX: " + currentRx + " TX: " + currentTx);
		    
		    //If return values are not sane, skip calculation and do nothing
		    if (currentRx < 0 || currentTx < 0) {
				// unlikely to happen
				return;
		    }

		    
		    timeDelta = (current_time - last_rec_time) / 1000.0;
		    
		    double data_rate = calcDataRate(timeDelta, lastTx, lastRx, currentTx, currentRx);
		    
		    hotspotLog(TAG, String.format(Locale.US, "calculateStats @ %s: %s data rate: %.1f Kbps",
						  new Date(current_time).toString(),
						  type, data_rate));
		    
		    setQoSCalcDataTraffic(hs, type, data_rate); 
		    
		    if (wifi) {
				SSID ssid = new SSID(ssidStr);
			// Zeroing the TX (and below, the RX) arguments makes calcDataRate return the RX-only
			// and TX-only rates used for the per-BSSID peaks.
			double rx_data_rate = calcDataRate(timeDelta, 0l, lastRx, 0l, currentRx);
			double tx_data_rate = calcDataRate(timeDelta, lastTx, 0l, currentTx, 0l);
			sl.updatePeakDataRates(ssid, bssidStr, rx_data_rate, tx_data_rate);
		    }
		    
		    setQoSDataTrafficInfo(hs, type, current_time, currentTx, currentRx);
		} else {
		    hotspotLog(TAG, String.format(Locale.US, "calculateStats @ %s: insufficient time to calculate %s rate",
						  new Date(current_time).toString(),
						  type));
		    /* 
		     * if the data rate cannot be calculated in time 
		     * set the data rate to very high just to be safe,
		     * so the next qos check is suppressed
		     */
		    setQoSCalcDataTraffic(hs, type, Integer.MAX_VALUE); 
		}
	}
	
	/**
	 * Calculates the WiFi and mobile data traffic rates. The ssid and bssid
	 * are used to accumulate the peak rx and tx data rates against the
	 * current network in the ScanList. When not associated with wifi the
	 * WiFi data rate is set to 0.
	 */
	public void calcQoSTrafficStats(String ssidStr,String bssidStr) {
	
		hotspotLog(TAG, "calcQoSTrafficStats(" + ssidStr + ", " + bssidStr + ")");
		
		HotspotService hs = HotspotService.getInstance();
		
		if (hs == null) {
			hotspotLog(TAG, "HotspotService unavailable");
			return;
		}
		
		ScanList sl = new ScanList();
		TrafficStats trafficStats = new TrafficStats();
		
		// Update wi-fi statistics if associated
		if (CoreUtils.isWifiConnected(hs, null) && ssidStr != null && bssidStr != null) {
				hotspotLog(TAG, "Calculating WiFi traffic");
				calculateStats(hs, sl, trafficStats, ssidStr, bssidStr);
		} else {
				hotspotLog(TAG, "Forcing WiFi traffic to 0.0 (disconnected)");
				setQoSCalcDataTraffic(hs, TYPE_WIFI, 0.0);
		}
		
		hotspotLog(TAG, "Calculating mobile traffic");
		calculateStats(hs, sl, trafficStats, null, null);
	}
	
	/**
	 * Zeroes the Wi-Fi rate and writes a fresh baseline together with LAST_RESET, which starts the
	 * 60 s window during which doWiFiQosCheck skips.
	 */
	public void resetWiFiStats(HotspotService hs) {
	    	try {
		   	 	 setQoSCalcDataTraffic(hs, TYPE_WIFI, 0.0);
		   	     TrafficStats trafficStats = new TrafficStats();
		   	     long current_time = System.currentTimeMillis();
		   	     setQoSDataTrafficInfo(hs, TYPE_WIFI, current_time, trafficStats.getWifiTxBytes(), trafficStats.getWifiRxBytes(), true);
	    	} catch (Exception e) {
	    		hotspotLog(TAG, "Exception in resetWiFiStats: " + e.toString());
	    	}
	 }
	
	/**
	 * Same as resetWiFiStats for the mobile counters, also stamping the mobile LAST_RESET key.
	 */
	public void resetMobileStats(HotspotService hs) {
	    	try {
		   	 	 setQoSCalcDataTraffic(hs, TYPE_MOBILE, 0.0);
		   	     TrafficStats trafficStats = new TrafficStats();
		   	     long current_time = System.currentTimeMillis();
		   	     setQoSDataTrafficInfo(hs, TYPE_MOBILE, current_time, trafficStats.getMobileTxBytes(), trafficStats.getMobileRxBytes(), true);
	    	} catch (Exception e) {
	    		hotspotLog(TAG, "Exception in resetMobileStats: " + e.toString());
	    	}
	}
	
	/**
	 * Writes and broadcasts a Wi-Fi score of 0; the mobile score is left as it is.
	 */
	public void resetQosScore(Context context) {
	    	setCurrentQosScore(context, TYPE_WIFI, 0.0);
	    }
	    
	/**
	 * A stored time of 0 makes the next Wi-Fi check send a report.
	 */
	public void resetQosReportTime(Context context) {
	    	  setNextQosReportTime(context, 0);
	    	}
	
	public void resetQosFailures(Context context) {
	    	setQosFailures(context, TYPE_WIFI, 0);
	    }
	    
	/**
	 * Clears the Wi-Fi failure count and blocked flag, and writes the -1 sentinel so the next
	 * Wi-Fi ping test counts as the first and restarts the moving average.
	 */
	public void resetQos(Context context) {
	    	setQosFailures(context, TYPE_WIFI, 0);
		setPreviousPingScore(context, TYPE_WIFI, -1.0);
		setQosBlocked(context, TYPE_WIFI, false);
		}

	/**
	 * Returns 0 when unset or on error, which makes a report due at once.
	 */
	private long nextQosReportTime(Context context) {
		long networkSwitchTime = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			networkSwitchTime = settings.getLong(NEXT_QOS_REPORT_TIME, 0);
		} catch (Exception e) {
		}
		return networkSwitchTime;
	}

	private void setNextQosReportTime(Context context, long networkSwitchTime) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);		
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(NEXT_QOS_REPORT_TIME, networkSwitchTime);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set next QoS report time: " + e.toString());
		}
	}

	/**
	 * Stored as a float per type, so the double score loses precision between runs.
	 */
	private void setPreviousPingScore(Context context, String perfType, double ping_score) {
	    hotspotLog(TAG, "Setting previous ping score" + perfType + "=" + ping_score);
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_PREV_PING_SCORE + perfType, (float) ping_score);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set previous ping score: " + e.toString());
		}
	}

	/**
	 * Returns deflt when the key is missing, which runPingTest relies on by passing -1 to detect a
	 * first run.
	 */
	public float getPreviousPingScore(Context context, String perfType,
			double deflt) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getFloat(SETTINGS_PREV_PING_SCORE + perfType, (float) deflt);
		} catch (Exception e) {
			return (float) deflt;
		}
	}

	private void setPreviousLinkScore(Context context, double link_score) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_PREV_LINK_SCORE, (float) link_score);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set previous link score: " + e.toString());
		}
	}

	/**
	 * Returns -1 when no link score has been stored yet.
	 */
	public float getPreviousLinkScore(Context context) {
		try {
			return context.getSharedPreferences("hotspotservice", 0).getFloat(
				SETTINGS_PREV_LINK_SCORE, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	private void setPreviousBandwidthScore(Context context, double bandwidth_score) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_PREV_BANDWIDTH_SCORE, (float) bandwidth_score);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set previous bandwidth score: " + e.toString());
		}
	}

	public float getPreviousBandwidthScore(Context context) {
		try {
			return context.getSharedPreferences("hotspotservice", 0).getFloat(
				SETTINGS_PREV_BANDWIDTH_SCORE, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	private void setPreviousCongestionScore(Context context, double congestion_score) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_PREV_CONGESTION_SCORE, (float) congestion_score);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set previous congestion score: " + e.toString());
		}
	}

	public float getPreviousCongestionScore(Context context) {
		try {
			return context.getSharedPreferences("hotspotservice", 0).getFloat(
				SETTINGS_PREV_CONGESTION_SCORE, -1);
		} catch (Exception e) {
			return -1;
		}
	}

	private void setPreviousRsrqScore(Context context, double rsrq_score) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_PREV_RSRQ_SCORE, (float) rsrq_score);
			editor.apply();
			
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set previous RSRQ score: " + e.toString());
		}
	}

	public float getPreviousRsrqScore(Context context, double deflt) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getFloat(SETTINGS_PREV_RSRQ_SCORE, (float) deflt);
		} catch (Exception e) {
			return (float) deflt;
		}
	}
	
	/**
	 * Defaults to 0, so a type that has never been sampled is never suppressed.
	 */
	public double getQoSCalcDataTraffic (Context context, String type) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			
			return settings.getFloat(QOS_CALCULATED_DATA_TRAFFIC + type, 0.0f);
		} catch (Exception e) {
			return 0.0;
		}
	}
	
	private void setQoSCalcDataTraffic (Context context, String type, double calculatedDataRate) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(QOS_CALCULATED_DATA_TRAFFIC + type, (float) calculatedDataRate);
			editor.apply();
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set calculated data traffic: " + e.toString());
		}
	}
	
	/**
	 * Defaults to 0, so with no reset recorded the time since the last reset is very large and
	 * doWiFiQosCheck does not skip on it.
	 */
	public long getLastReset(Context context, String perfType) {
		long tum = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			tum = settings.getLong(LAST_RESET + perfType, 0);
		} catch (Exception e) {
		}
		return tum;
	}
	
	public long getQoSDataTrafficBytesTx(Context context, String type) {
		long tum = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			tum = settings.getLong(QOS_DATA_TRAFFIC_BYTES_TX + type, 0);
		} catch (Exception e) {
		}
		return tum;
	}
	
	private void setQoSDataTrafficInfo(Context context, String perfType, long record_time, long bytes_tx, long bytes_rx) {
	    setQoSDataTrafficInfo (context, perfType, record_time, bytes_tx, bytes_rx, false);
	}
	
	/**
	 * Writes both counters and the record time in one editor so they are applied together; reset
	 * also stamps LAST_RESET with the same time.
	 */
	private void setQoSDataTrafficInfo(Context context, String perfType, long record_time, long bytes_tx, long bytes_rx, boolean reset) {
	try {
	    SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putLong(QOS_DATA_TRAFFIC_BYTES_TX + perfType, bytes_tx);
	    editor.putLong(QOS_DATA_TRAFFIC_BYTES_RX + perfType, bytes_rx);
	    editor.putLong(QOS_DATA_TRAFFIC_RECTIME + perfType, record_time);
	    if (reset)
	    {
		editor.putLong(LAST_RESET + perfType, record_time);
	    }
		editor.apply();
	} catch (Exception e) {
		hotspotLog(TAG,"Failed to set data traffic info: " + e.toString());
	}
	}
	
	public long getQoSDataTrafficBytesRx(Context context, String type) {
		long tum = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			tum = settings.getLong(QOS_DATA_TRAFFIC_BYTES_RX + type, 0);
		} catch (Exception e) {
		}
		return tum;
	}
	
	public long getQoSDataTrafficRecordTime(Context context, String type) {
		long tum = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			tum = settings.getLong(QOS_DATA_TRAFFIC_RECTIME + type, 0);
		} catch (Exception e) {
		}
		return tum;
	}
			
	/**
	 * Persists the score and broadcasts it in an intent limited to this app's package, with extra
	 * "score-wifi" or "score-mobile" as a float.
	 */
	private void setCurrentQosScore(Context context, String perfType,
			double score) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(SETTINGS_CURRENT_QOS_SCORE + perfType,
					(float) score);
			editor.apply();
			
			Intent intent = new Intent(
					"com.ixvirio.hotspot.HotspotService.CurrentQosScore");
			intent.setPackage(context.getPackageName());
			String token = "score-" + perfType;
			intent.putExtra(token, (float) score);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to set current QoS Score: " + e.toString());
		}
	}
	
	private void setQosBlocked(Context context, String perfType,
			boolean blocked) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(QOS_BLOCKED + perfType, blocked);
			editor.apply();
		} catch (Exception e) {
			hotspotLog(TAG,
					"Failed to set QoS blocked: " + e.toString());
		}
	}

	/**
	 * Defaults to false, so QoS is treated as unblocked until the initial Wi-Fi test marks it.
	 */
	private boolean qosBlocked(Context context, String perfType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getBoolean(QOS_BLOCKED + perfType, false);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * The incrementers below are synchronized on this instance, so two increments through the same
	 * object do not lose a count.
	 */
	private synchronized void setQosFailures(Context context, String perfType, int count) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(QOS_FAILURES + perfType, count);
			editor.apply();
		} catch (Exception e) {
			hotspotLog(TAG,
					"Failed to set QoS failures: " + e.toString());
		}
	}
	
	/**
	 * Read-modify-write of the failure count; returns the new count, or 0 if preferences fail.
	 */
	public synchronized int incQosFailures(Context context, String perfType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			int count = settings.getInt(QOS_FAILURES + perfType, 0) + 1;
			editor.putInt(QOS_FAILURES + perfType, count);
			editor.apply();
			return count;
		} catch (Exception e) {
			hotspotLog(
					TAG,
					"Failed to set increment QoS failures: "
							+ e.toString());
			return 0;
		}
	}
	
	public synchronized int getQosTestCount(Context context, String perfType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getInt(QOS_TEST_COUNT + perfType, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same pattern as incQosFailures for successful tests; returns the new count or 0.
	 */
	private synchronized int incQosTestCount(Context context, String perfType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			SharedPreferences.Editor editor = settings.edit();
			int count = settings.getInt(QOS_TEST_COUNT + perfType, 0) + 1;
			editor.putInt(QOS_TEST_COUNT + perfType, count);
			editor.apply();
			return count;
		} catch (Exception e) {
			hotspotLog(
					TAG,
					"Failed to increment QoS test count: "
							+ e.toString());
			return 0;
		}
	}
	
	public synchronized int getQosFailures(Context context, String perfType) {
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getInt(QOS_FAILURES + perfType, 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Static so other components can read the stored score without an instance; returns 0 when it
	 * is unset or on error.
	 */
	public static float getCurrentQosScore(Context context, String perfType) {
		float score = 0;
		try {
			SharedPreferences settings = context.getSharedPreferences("hotspotservice", 0);
			return settings.getFloat(SETTINGS_CURRENT_QOS_SCORE + perfType, score);
		} catch (Exception e) {
			hotspotLog(TAG, "Exception in getCurrentQosScore: " + e.toString());
		}
		return score;
	}
	
	// Below functions for getting echo server and HIPRI enabled
	
    private InetAddress getIpAddress(String hostname) {
        // Resolves by name and returns null on any failure, which callers treat as an unreachable
        // echo server.
        InetAddress ia = null;

        try {
            ia = InetAddress.getByName(hostname);
        } catch (Exception ex) {
            hotspotLog(TAG, Log.ERROR, "could not connect to " + hostname);
        }

        return ia;
    }

    /**
     * Reflection call to the pre-M startUsingNetworkFeature(TYPE_MOBILE = 0, "enableHIPRI").
     * Returns -1 on M and later or on any failure; 0 and 1 are the platform's already-active and
     * started results.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    private int startUsingNetworkFeature(ConnectivityManager cm) {
	int result = -1;
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		try {
			Class<?> classToCall = cm.getClass();
			Object object = cm;
			Method getDeclaredMethod = classToCall.getMethod(
					"startUsingNetworkFeature",
					new Class[] { Integer.TYPE, String.class });
			if (getDeclaredMethod != null) {
				result = ((Integer) getDeclaredMethod.invoke(
						object,
						new Object[] { 0, "enableHIPRI" })).intValue();
			}
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to call startUsingNetworkFeature: "
					+ e.toString());
		}
	}
        return result;
    }

    /**
     * Reflection counterpart that stops the HIPRI feature; returns -1 on M and later or on
     * failure.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    private int stopUsingNetworkFeature(ConnectivityManager cm) {
	int result = -1;
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		try {
			Class<?> classToCall = cm.getClass();
			Object object = cm;
			Method getDeclaredMethod = classToCall.getMethod(
					"stopUsingNetworkFeature", new Class[] { Integer.TYPE,
							String.class });
			if (getDeclaredMethod != null) {
				result = ((Integer) getDeclaredMethod.invoke(
						object,
						new Object[] { 0, "enableHIPRI" })).intValue();
			}
		} catch (Exception e) {
			hotspotLog(TAG, "Failed to call stopUsingNetworkFeature: "
					+ e.toString());
		}
	}
        return result;
    }

    /**
     * Reflection call to requestRouteToHost on TYPE_MOBILE_HIPRI (5), with the IPv4 address packed
     * as an int; returns false on M and later or on failure.
     */
    @SuppressWarnings({ "deprecation", "unchecked" })
    private boolean requestRouteToHost(ConnectivityManager cm, int address) {
		boolean result = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			try {
				Class<?> classToCall = cm.getClass();
				Object object = cm;
				Method getDeclaredMethod = classToCall.getMethod(
						"requestRouteToHost", new Class[] { Integer.TYPE,
								Integer.TYPE });
				if (getDeclaredMethod != null) {
					result = ((Boolean) getDeclaredMethod.invoke(object,
							new Object[] { 5, address }))
							.booleanValue();
				}
			} catch (Exception e) {
				hotspotLog(TAG, "Failed to call requestRouteToHost: "
						+ e.toString());
			}
		}

		return result;
    }
    
    private boolean enableHipriForAddress(Context context, InetAddress echo_server_inet_addr) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean res = false;
        int resultInt;
        byte[] addr = echo_server_inet_addr.getAddress();
        int hostAddr = ((addr[3] & 0xff) << 24) + ((addr[2] & 0xff) << 16) + ((addr[1] & 0xff) << 8)  + (addr[0] & 0xff);        

        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        NetworkInfo.State networkState = networkInfo.getState();
        hotspotLog(TAG, "TYPE_MOBILE_HIPRI network state: " + networkState);
        // A HIPRI network that is already connected or connecting returns true at once, without
        // requesting a host route.
        if (networkState.compareTo(NetworkInfo.State.CONNECTED) != 0 && networkState.compareTo(NetworkInfo.State.CONNECTING) != 0) {
	    resultInt = startUsingNetworkFeature(manager);
	    hotspotLog(TAG, "startUsingNetworkFeature for enableHIPRI result: " + resultInt);
	    // Only results 0 and 1 continue; -1 and any other code return false without having started
	    // the feature.
	    switch (resultInt) {
	        case -1:
		    hotspotLog(TAG, "Wrong result of startUsingNetworkFeature, maybe problems");
		    return res;
	        case 0:
		    hotspotLog(TAG, "HIPRI already enabled");
		    break;
	        case 1:
		    hotspotLog(TAG, "HIPRI enabled successfully");
		    break;
	        default:
		    hotspotLog(TAG, "Unexpected result from enabling HIPRI: " + resultInt);
		    return res;
	    }
        } else {
	    return true;
	}
        
        // 30 secs for waiting 
        int counter = 0;
        // Polls once a second for up to 30 seconds until HIPRI is connected; an interrupt ends the
        // wait early. The route is requested either way.
        while (counter < 30) {
	    try {
	        networkState = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI).getState();
	        if (networkState.compareTo(NetworkInfo.State.CONNECTED) != 0) {
		    Thread.sleep(1000);
		    counter++;
	        } else {
		    hotspotLog(TAG, "HIPRI Connected");
		    break;	    
	        }
	    } catch (InterruptedException e) {
		    break;
	    }   
        }
        
        res = requestRouteToHost(manager, hostAddr);
        hotspotLog(TAG, "requestRouteToHost result: " + res);
        // A refused route stops the feature again, so a false result never leaves HIPRI enabled.
        if (!res) {
	        Log.e(TAG, "Wrong requestRouteToHost result: expected true, but was false");
	        stopUsingNetworkFeature(manager);
        }
        return res;
    }
    
    private void disableHipriFeature(Context context) {
    	ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	stopUsingNetworkFeature(manager);
    }
    
    public void setPassive() {
    	mPassive = true;
    }
    
    /**
     * Makes mobile checks active only if policy mobile-qos-allowed (default true) permits; an
     * exception leaves mPassive unchanged.
     */
    public void setActive() {
    	try {
    		HotspotService hs = HotspotService.getInstance();
			HotspotPolicy hp = hs.getHotspotPolicy();
			boolean lte_qos_allowed = hp.getValueBoolean("mobile-qos-allowed", true);
			if (lte_qos_allowed) {
				mPassive = false;
			} else {
				hotspotLog(TAG, "Mobile QoS Not Allowed by Policy");
				mPassive = true;
			}
    	} catch (Exception e) {
    		hotspotLog(TAG, "Exception in setActive: " + e.toString());
    	}
    }
    
    public boolean isPassive() { return mPassive; };

    /**
     * Policy override that stores one parameter dictionary per algorithm version and answers
     * lookups from the dictionary of the version named by qos-algorithm-version.
     */
    public static class WifiQoEOverride implements HotspotPolicy.PolicyOverride {
    	
    	private static final String TAG = "WifiQoEOverride";
    	
    	public static final int ALGORITHM_QOE_UNKNOWN = 0;
    	
    	private static final String VERSION = "version";
    	
    	private int mCurrentAlgorithm = ALGORITHM_QOE_UNKNOWN;
    	
    	private Hashtable<Integer, NSDictionary> mParameters =
	new Hashtable<Integer, NSDictionary>();
    	
    	/**
    	 * Rebuilds the map from scratch. Entries whose version is 0 or less are skipped; a
    	 * non-dictionary entry throws and leaves the map holding only the entries read so far. A
    	 * missing service leaves the map empty and the algorithm version unchanged.
    	 */
    	public synchronized void updatePolicy() {
	    try {
		mParameters.clear();
		HotspotService hotspotService = HotspotService.getInstance();
		if (hotspotService == null) {
		    hotspotLog(TAG, "HotspotService unavailable");
		    return;
		}
		HotspotPolicy hotspotPolicy = hotspotService.getHotspotPolicy();
		mCurrentAlgorithm = hotspotPolicy.getValueInteger(
		    "qos-algorithm-version", ALGORITHM_QOE_UNKNOWN);
		NSObject[] algorithmParameters = hotspotPolicy.getValueArray("qos-algorithm-parameters");
		if (algorithmParameters != null) {
		    for (NSObject parameters : algorithmParameters) {
			NSDictionary params = (NSDictionary) parameters;
			int algo = NSDictUtils.intValueForKey(params, VERSION);
				
			if (algo > 0) {
			    mParameters.put(algo, params);
			}
		    }
		}
	    } catch (Exception e) {
		hotspotLog(TAG, "Exception in updatePolicy: " + e.toString());
	    }
	}
    	
    	/**
    	 * No-op; the parameters change only when updatePolicy runs.
    	 */
    	@Override
    	public void reloadPolicy() {
    		// ignored
    	}

    	/**
    	 * Returns null when the key is absent or the lookup throws.
    	 */
    	private NSObject getPolicyValueAsObject(NSDictionary parameters, String key) {
    		try {
    			if (NSDictUtils.keyExists(parameters, key)) {
    				NSObject value = NSDictUtils.objectValueForKey(parameters, key);
    				return value;
    			}
    		} catch (Exception e) {
    		}
    		return null;
    	}
    	
    	@SuppressWarnings("javadoc")
    	@Override
    	public NSObject objectForKey(String key) {
    		try {
	    		NSDictionary params = mParameters.get(mCurrentAlgorithm);
	    		if (params == null) {
	    			return null;
	    		}
	    		return getPolicyValueAsObject(params, key);
    		} catch (Exception e) {
    		}
    		return null;
    	}
    }
}
