/*
 * Decides, on each evaluation pass, whether the device should stay on its current bearer or move
 * between WiFi and mobile data. evaluateNetwork reads thresholds from HotspotPolicy, records a
 * DECISION_RUNNING marker, and hands off to decideEvaluation. decideEvaluation branches on the
 * skipped flag, then the suppressed flag, then whether WiFi is connected. The mobile branch picks
 * the best managed or preferred scan entry and the WiFi branch inspects the current entry, and
 * both may call chooseBearer to compare QoS scores. The decision, best network and suppression
 * flags are kept in the "hotspotservice" SharedPreferences so the constructor can restore them,
 * while QoS scores and echo results arrive through the public setters.
 */
package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;

import android.content.Context;
import android.content.SharedPreferences;

import com.dd.plist.NSObject;
import com.ixvirio.curator.TelephonyManager;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.EchoResults;
import com.ixvirio.hotspot.core.SSID;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as a HotspotPolicy.PolicyOverride whose hooks are inert, so the decision logic below is
 * the real content of the class.
 */
public class IntelligentNetworkManager implements HotspotPolicy.PolicyOverride
{

	/**
	 * Does nothing when the policy is reloaded; fresh policy values are read on each call of
	 * evaluateNetwork and chooseBearer instead.
	 */
	@Override
	public void reloadPolicy() {


	}

	/**
	 * Returns null for every key.
	 */
	@Override
	public NSObject objectForKey(String key) {


		return null;
	}

	/**
	 * Best managed or preferred WiFi entry from the last evaluation made while on mobile. The
	 * constructor restores it from preferences, saveDecision persists it, and it becomes null when
	 * no managed network is found.
	 */
	private ScanEntry mBestNetwork = null;
	/**
	 * Copied from mDecision only when setDecision receives DECISION_RUNNING, so inside
	 * decideEvaluation it holds the outcome of the previous pass.
	 */
	private int mPreviousDecision = DECISION_UNKNOWN;
	/**
	 * Wall-clock milliseconds at which a switch to WiFi was chosen; -1 until the first such
	 * choice. It is measured against MAX_TIME_TO_SWITCH.
	 */
	private long mSwitchDecisionTime = -1L;
	/**
	 * Latest decision code, restored from preferences at construction; DECISION_UNKNOWN when
	 * nothing was saved.
	 */
	private int mDecision = DECISION_UNKNOWN;
	/**
	 * Text returned by lastDecision; it reads "Disabled" until the first setDecision call replaces
	 * it.
	 */
	private String mDecisionString = "Disabled";
	/**
	 * Set on every setDecision call, including DECISION_RUNNING; a value of 0 makes
	 * lastDecisionTime return the epoch.
	 */
	private long mLastTimeRun = 0L;
	/**
	 * Last bearer type returned by chooseBearer, or TYPE_WIFI whenever an evaluation finds the
	 * device already on WiFi.
	 */
	private int mLastBearerChosen = TYPE_UNKNOWN;
	private SwitchReporter mSwitchReporter= new SwitchReporter();
	/**
	 * Current WiFi and mobile scores compared in decideEvaluation. Both are seeded from HotspotQoE
	 * in the constructor and replaced through setCurrentWifiQoS, setCurrentMobileQoS and
	 * estimatedScore.
	 */
	private double mCurrentWifiQoS;
	private double mCurrentmobileQoS;
	/**
	 * Per-bearer flags that stop switching, and the WiFi skip flag. They are persisted by the QoS
	 * setters and restored by the constructor.
	 */
	private boolean mMobileSuppressed;
	private boolean mWiFiSuppressed;
	private boolean mWiFiSkipped;
	/**
	 * Stored and returned by the accessors at the end of the class; no decision logic reads them.
	 */
	private double mLastSuppressedWifiDataRate;
	private double mLastSuppressedMobileDataRate;

	/**
	 * Link metrics and echo results that are read only when building the switch reports.
	 */
	private double mCurrentRsrqScore;
	private double mCurrentLinkScore;
	private double mCurrentRssiScore;
	private EchoResults mCurrentMobileEchoResults;
	private EchoResults mCurrentWifiEchoResults;

	/**
	 * One minute in milliseconds; the hysteresis scan count is multiplied by it, and it is also
	 * the fallback minimum scan age.
	 */
	private static final int ONE_MINUTE = 60000;

	/**
	 * Grace period of 45 s after choosing WiFi, during which the device is given time to associate
	 * before the attempt counts as failed.
	 */
	private static final long MAX_TIME_TO_SWITCH = 45000L;
	/**
	 * SharedPreferences keys for the flags written by the QoS setters.
	 */
	private static final String WIFI_SUPPRESSED = "inm-wifi-suppressed";
	private static final String WIFI_SKIPPED = "inm-wifi-skipped";
	private static final String MOBILE_SUPPRESSED = "inm-mobile-suppressed";

	/**
	 * Decision codes. decisionString, notifyDecision and getEvalReasonFromINMDecision each map
	 * them with their own switch, so a new code needs a case in all three.
	 */
	private static final int DECISION_RUNNING = 0;
	private static final int DECISION_SUPPRESSED = 1;
	private static final int DECISION_NO_MANAGED = 2;
	private static final int DECISION_SWITCHING_TO_WIFI = 3;
	private static final int DECISION_MANAGED_LTE = 4;
	private static final int DECISION_MANAGED_NON_LTE = 5;
	private static final int DECISION_UNMANAGED = 6;
	private static final int DECISION_MANUALLY_SELECTED = 7;
	private static final int DECISION_BOTH_BAD = 8;
	private static final int DECISION_SWITCHING_TO_MOBILE = 9;
	private static final int DECISION_MANAGED_WIFI = 10;
	private static final int DECISION_LOGGING_IN = 11;
	private static final int DECISION_SKIPPED = 12;

	/**
	 * Keys under which saveDecision persists the decision and the serialized best network.
	 */
	private static final String INM_DECISION = "inm-previous-decision";
	private static final String INM_DECISION_BEST_NETWORK = "inm-previous-decision-best-network";

	/**
	 * Bearer types passed to and returned by chooseBearer.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_WIFI = 0;
	public static final int TYPE_MOBILE = 1;

	private static final String TAG = "IntelligentNetworkManager";
	/**
	 * Key for the user's connectivity slider value, stored as a float.
	 */
	private static final String CONNECTIVITY_PREFERENCE = "abc-connectivity-preference";

	/**
	 * Static map from BSSID to the first time that BSSID was chosen as best in eval mode, shared
	 * by all instances. A ConcurrentHashMap lets evalMessageOnHysteresis remove keys while
	 * iterating its keySet.
	 */
	private static ConcurrentHashMap<String, Long> firstSeenCache = new ConcurrentHashMap<String, Long>();

	/**
	 * Restores state from the same "hotspotservice" preferences file that the setters write.
	 * mPreviousDecision stays unknown until the first evaluateNetwork call snapshots mDecision.
	 */
	public IntelligentNetworkManager(Context context)
	{
		// Get restored state
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

		mDecision = sp.getInt(INM_DECISION, DECISION_UNKNOWN);
		String bestNetwork = sp.getString(INM_DECISION_BEST_NETWORK, null);
		mBestNetwork = null;
		if (bestNetwork != null)
		{
			// Rebuilds the entry from the string that mBestNetwork.serialize() produced in
			// saveDecision.
			mBestNetwork = new ScanEntry(bestNetwork);
		}
		hotspotLog(TAG, "Restoring decision: " + decisionString(mDecision, (mBestNetwork != null ? mBestNetwork.ssid.toString() : "<unknown>")));
		// Seeds both scores from HotspotQoE so the first evaluation has values before any setter
		// is called.
		mCurrentWifiQoS = HotspotQoE.getCurrentQosScore(context, "wifi");
		mCurrentmobileQoS = HotspotQoE.getCurrentQosScore(context, "mobile");
		// Every flag defaults to false when it was never saved.
		mMobileSuppressed = sp.getBoolean(MOBILE_SUPPRESSED, false);
		mWiFiSuppressed = sp.getBoolean(WIFI_SUPPRESSED, false);
		mWiFiSkipped = sp.getBoolean(WIFI_SKIPPED, false);



	}

	/**
	 * Gives a readable bearer name for log lines only; any value other than the two known types
	 * reads "Unknown".
	 */
	private String typeName(int type)
	{
		String s;
		switch (type)
		{
			case TYPE_WIFI:
				s = "WiFi";
				break;
			case TYPE_MOBILE:
				s = "Mobile";
				break;
			default:
				s = "Unknown";
				break;
		}
		return s;
	}
	public int getLastBearerChosen() {
		return mLastBearerChosen;
	}
	/**
	 * Pick which bearer we should be on
	 * */
	private int chooseBearer(HotspotService svc, double wifiQoe, double mobileQoe, int type, double padding)
	{

		// mobileRank = 2 * slider * mobileQoe and wifiRank = wifiQoe, with padding added to
		// whichever bearer is current. A switch happens only when the other rank is strictly
		// higher. Example: slider 0.5, mobile 0.6, wifi 0.65, padding 0.1 and current mobile give
		// mobileRank 0.7 against wifiRank 0.65, so mobile is kept.
		HotspotPolicy policy = svc.getHotspotPolicy();
		boolean roamingOnly;
		roamingOnly = policy.getValueBoolean("connectivity-roaming-only", false);
		boolean roamingOverride = policy.getValueBoolean("connectivity-roaming-override",false);
		boolean isRoaming = svc.getRoaming();

		double val,wifiRank,mobileRank;
		// In roaming-only mode while not roaming, no ranks are computed and the passed-in type is
		// returned and recorded unchanged.
		if(roamingOnly && !isRoaming) {


			hotspotLog(TAG, 4, String.format(Locale.US, "Selected %s: Roaming-only mode on but not roaming. Keep current bearer."
					,typeName(type)));

		}
		else {
			// When roaming with override enabled, the policy value "connectivity-roaming" (0.25 by
			// default) replaces the user slider. A value of 0.25 halves the mobile score.
			if(roamingOverride && isRoaming)
				val = policy.getValueDouble("connectivity-roaming",0.25);
			else val=connectivityPreference();

			// The factor 2 makes a slider of 0.5 neutral, with mobileRank equal to mobileQoe.
			// Values above 0.5 favour mobile and values below favour WiFi.
			mobileRank = 2 * val * mobileQoe;

			wifiRank = wifiQoe;
			// Only a known current type receives the padding. With an unknown type and equal
			// ranks, TYPE_UNKNOWN is returned.
			switch (type)
			{
				case TYPE_WIFI:
					wifiRank += padding;
					break;
				case TYPE_MOBILE:
					mobileRank += padding;
					break;
				default:
					hotspotLog(TAG, 5, "Unexpected current bearer type: " + type);
					break;
			}
			// On a tie the current bearer is kept
			if (mobileRank > wifiRank) type = TYPE_MOBILE;
			else if (wifiRank > mobileRank) type = TYPE_WIFI;

			hotspotLog(TAG, 4,
					String.format(Locale.US, "Selected %s: mobilerank = %.3f, wifirank = %.3f, slider = %.3f, roaming = %s, roamingMode = %s",
							typeName(type), mobileRank, wifiRank, val, (isRoaming ? "true" : "false")
							, (roamingOnly ? "roaming-only" : (roamingOverride? "roaming-override" : "off"))));
		}
		// Recorded so callers can read the outcome through getLastBearerChosen.
		mLastBearerChosen = type;
		return type;
	}

	/**
	 * Asks the service's HotspotQoE for the score of one entry within the given scan list.
	 */
	private double estimatedScore(ScanList sl, ScanEntry se)
	{
		HotspotService hostspot = HotspotService.getInstance();
		HotspotQoE qoe = hostspot.getHotspotQoE();
		return qoe.qosScore(sl, se);
	}

	/**
	 * Add a network to the current hotspot service.
	 * */
	private boolean addWiFiNetwork(ScanList sl, ScanEntry se)
	{
		// Returns true if the network was already configured or an entry was added. Returns false
		// for a null entry, or when an exception occurs before any add succeeds.
		boolean ans = false;
		HotspotService service = HotspotService.getInstance();
		if (se != null)
		{
			boolean requiresAuthentication = false;
			boolean isWpa = false;
			// An entry whose capabilities contain "WPA" or "WEP" counts as requiring
			// authentication; null capabilities are treated as open.
			if (se.capabilities != null)
			{
				isWpa = se.capabilities.contains("WPA");
				boolean isWep = se.capabilities.contains("WEP");
				requiresAuthentication = isWpa | isWep;
			}

			// For an already configured network the entry is only enabled, and the scan list's
			// inserted marker is not changed.
			if (service.isNetworkConfigured(se.ssid, requiresAuthentication))
			{
				ans = true;
				hotspotLog(TAG, "Attempt to add existing network: " + ssidToString(se.ssid));
				HotspotRadioControl.enableNetworkEntry(service, se.ssid);
			}
			else
			{
				hotspotLog(TAG, "addWiFiNetwork(sl, " + ssidToString(se.ssid) + ")");
				// Only one network is kept inserted at a time, so any earlier insertion is removed
				// before a new one is added.
				SSID inserted = sl.insertedSsid();
				if (inserted != null)
				{
					// Previously-added network
					hotspotLog(TAG, "Removing previously inserted network: " + inserted.toString());
					service.removeNetwork(inserted);
				}
        // Both handles are declared outside the try so the finally block can close whichever ones
        // were opened.
        HotspotDB dbs = null;
        EncProfileDB encp = null;
				try
				{
					dbs = new HotspotDB(service);
          // A database that fails to open is set to null, so its lookup is skipped and it is not
          // closed later.
          if(!dbs.dbOpen()) {
            hotspotLog(TAG, 5, "addWiFiNetwork() - ProfileDB not open.  Won't check it.");
            dbs = null;
          }
          // The encrypted-profile database is consulted only for networks that need
          // authentication.
          if(requiresAuthentication) {
            encp = new EncProfileDB(service);
            if(!encp.dbOpen(true)) {
              hotspotLog(TAG, 5, "addWiFiNetwork() - EncProfileDB not open.  Won't check it.");
              encp = null;
            }
          }

					// Lookups run in this order: the profile database, then the encrypted profile,
					// then an open entry. Each success marks the SSID as inserted so later passes
					// can find it through insertedSsid.
					if (dbs != null)
					{
						HotspotProfile hp = dbs.getProfile(se.ssid, requiresAuthentication);

						if (hp != null)
						{
							HotspotRadioControl.addNetworkEntry(service, hp, false);
							sl.markInserted(se.ssid);
							ans = true;
						}

					}
					if (!ans && encp != null) {
						HotspotEncProfile hep = encp.getEncProfile(se.ssid);
						if (hep != null)
						{
							HotspotRadioControl.addNetworkEntry(service,hep,false,false,isWpa);
							sl.markInserted(se.ssid);
							ans = true;
						}
					}
					// When neither database yields a profile, an open entry is added. This also
					// happens for networks flagged as requiring authentication.
					if (!ans)
					{
						HotspotRadioControl.addOpenNetworkEntry(service, se.ssid, false);
						sl.markInserted(se.ssid);
						ans = true;
					}
				}
				catch (Exception e)
				{
					// The exception is only logged, and the method returns whatever ans held when
					// it was thrown.
					hotspotLog(TAG, "Exception trying to enable " + ssidToString(se.ssid) + ": " + e.toString());
				}
				finally
				{
          // Closes happen in the finally block, so they also run after an exception.
          if(encp!=null) {
            encp.dbClose();
          }
          if(dbs != null) {
            dbs.dbClose();
          }
				}
			}
		}
		return ans;
	}

	/**
	 * Remove WiFi network from hotspot service.
	 */
	private boolean removeWiFiNetwork()
	{
		// Removes whatever network the service is currently on and always reports success.
		HotspotService service = HotspotService.getInstance();
		service.removeCurrentNetwork();
		return true;
	}

	/**
	 * Delegates to the SSID overload using the entry's SSID.
	 */
	private boolean removeWiFiNetwork(ScanList sl, ScanEntry se)
	{
		return removeWiFiNetwork(sl, se.ssid);
	}

	/**
	 * Remove managed network from current connection logic.
	 */
	private boolean removeWiFiNetwork(ScanList sl, SSID ssid)
	{
		// Always returns true, whatever removeNetwork did.
		HotspotService svc = HotspotService.getInstance();
		svc.removeNetwork(ssid);
		return true;
	}

	/**
	 * Select the managed or preferred WiFi network with the highest RSSI from the passed in list
	 * and return its scan info. Returns null if the list contains a private network.
	 */
	private ScanEntry selectBestNetwork(List<ScanEntry> scanList)
	{
		// Starting at Integer.MIN_VALUE lets the first candidate win. Because the test is >=, a
		// tie goes to the later entry: with two entries at -60, the second is chosen.
		ScanEntry best = null;
		int topRssi = Integer.MIN_VALUE;
		if (scanList != null)
		{
			Iterator<ScanEntry> it = scanList.iterator();
			ScanEntry se;
			while (it.hasNext())
			{
				se = it.next();
				// Any private network ends the search with null, even if a managed candidate was
				// already found, and the caller then takes the no-managed path.
				if (se.getPrivate())
				{
					hotspotLog(TAG, "Found a private network" + ssidToString(se.ssid));
					return null;
				}
				else if ((se.isManaged() || se.isPreferred()) && se.rssi >= topRssi)
				{
					hotspotLog(TAG,
							   "Found a managed network " + ssidToString(se.ssid) + " with rssi:" +
							   se.rssi);
					best = se;
					topRssi = se.rssi;
				}
			}
		}
		return best;
	}

	private long getMinScanEntryAge()
	{
		// -1 means no value has been found yet. An active hysteresis block gives ONE_MINUTE *
		// scans (3 scans give 180000 ms) and an inactive block gives 0. A missing block, or an
		// exception, falls back to the global "min-scan-entry-age", which defaults to 60000.
		long MIN_SCAN_ENTRY_AGE = -1;
		HotspotService service = HotspotService.getInstance();
		HotspotPolicy policy = service.getHotspotPolicy();
		double connPref = connectivityPreference();
		try
		{
			HashMap<String, Object> block = HysteresisHelper.findHysteresisBlock(policy, connPref);
			if (block != null)
			{
				// A missing key unboxes null and throws; the catch below then leaves the -1
				// sentinel in place.
				boolean isActive = (Boolean) block.get("is-hysteresis-active");
				if (isActive)
				{
					hotspotLog(TAG, "Found block for " + connPref);
					int numScans = (Integer) block.get("hysteresis-when-active-number-of-required-scans");
					MIN_SCAN_ENTRY_AGE = ONE_MINUTE * numScans;
				}
				else
				{
					hotspotLog(TAG, "Warning: motion detection disabled by policy");
					MIN_SCAN_ENTRY_AGE = 0;
				}
			}
		}
		catch (Exception e)
		{
			hotspotLog(TAG, "Exception looking for matching policy block: " + e.toString());
		}
		if (MIN_SCAN_ENTRY_AGE < 0)
		{
			hotspotLog(TAG, "No wifi-hystersis block found; looking for global scan entry age in policy");
			MIN_SCAN_ENTRY_AGE = policy.getValueInteger("min-scan-entry-age", ONE_MINUTE);
		}
		// Integer division, so 90000 ms is logged as 90 seconds.
		hotspotLog(TAG, "Using " + (MIN_SCAN_ENTRY_AGE / 1000) + " seconds for minimum scan age");
		return MIN_SCAN_ENTRY_AGE;
	}

	/**
	 * Public entry point for one evaluation pass. Thresholds are re-read from policy on every
	 * call, and any exception is logged rather than thrown.
	 */
	public void evaluateNetwork()
	{
		try
		{
			HotspotService service = HotspotService.getInstance();
			HotspotPolicy policy = service.getHotspotPolicy();


			HotspotStatistics stats = service.getHotspotStatistics();

			double MIN_MOBILE_SCORE = policy.getValueDouble("min-mobile-score");
			double MIN_WIFI_SCORE = policy.getValueDouble("min-wifi-score");
			double CURRENT_CONN_PAD = policy.getValueDouble("current-conn-pad");

			// Computed and logged even when the pass then stops early because WiFi is off.
			long MIN_SCAN_ENTRY_AGE = getMinScanEntryAge();
			hotspotLog(TAG, "Evaluating networks...");
			WiFiManager wm = service.getWiFiManager();
			// A disabled WiFi radio ends the pass before DECISION_RUNNING is recorded, so the
			// previous decision and the QoS report stay untouched. A null WiFiManager does not
			// stop the pass.
			if(wm != null && !wm.isWifiEnabled()) {
				hotspotLog(TAG,"WiFi Disabled; skipping evaluation");
				return;
			}
			boolean isCurrentWifi = CoreUtils.isWifiConnected(service.getContext(), null);
			ScanList sl = new ScanList();
			long now = System.currentTimeMillis();
			// Recording RUNNING first copies mDecision into mPreviousDecision, which the
			// switch-to-WiFi timeout check in decideEvaluation depends on.
			setDecision(DECISION_RUNNING, null, isCurrentWifi);
			hotspotLog(TAG,4,sl.toString() + "," + isCurrentWifi + "," + CURRENT_CONN_PAD + "," + MIN_SCAN_ENTRY_AGE + "," + now + "," + MIN_WIFI_SCORE + "," + MIN_MOBILE_SCORE);
			decideEvaluation(sl, isCurrentWifi, service, CURRENT_CONN_PAD, MIN_SCAN_ENTRY_AGE, now, MIN_WIFI_SCORE, MIN_MOBILE_SCORE, stats);
			// Runs only after a decision path completes, not after the early return or an
			// exception.
			updateLteQualityReport();
		} catch (Exception e) {
			hotspotLogStackTrace(TAG,e);
		}
		finally
		{
			hotspotLog(TAG, "Evaluation Complete");
		}

	}

	/**
	 * The branches take precedence in this order: the skipped flag, then suppression for the
	 * current bearer, then not on WiFi, then already on WiFi.
	 */
	private void decideEvaluation(ScanList sl, boolean isCurrentWifi, HotspotService service, double CURRENT_CONN_PAD, long MIN_SCAN_ENTRY_AGE, long now, double MIN_WIFI_SCORE, double MIN_MOBILE_SCORE, HotspotStatistics stats)
	{
    LowCostMode lcm = service.getLowCostMode();
    hotspotLog(TAG,4,"evaluating decision");
		// While skipped or suppressed, no network change is made, and a scan is scheduled only
		// when the device is on mobile.
		if (mWiFiSkipped)
    {
      setDecision(DECISION_SKIPPED, null, isCurrentWifi);
      if(!isCurrentWifi) {
		service.scheduleScanTask(false);
	  }
    }
		else if (switchingSuppressed(isCurrentWifi))
		{
			hotspotLog(TAG,4,"evaluating switching suppressed");
			setDecision(DECISION_SUPPRESSED, null, isCurrentWifi);
			if(!isCurrentWifi) {
				service.scheduleScanTask(false);
			}
		}
		else if (!isCurrentWifi)
		{
			hotspotLog(TAG,4,"evaluating not on wifi");
			// Only entries that getActive returns for the minimum scan age are candidates for best
			// network.
			List<ScanEntry> seList = sl.getActive(MIN_SCAN_ENTRY_AGE);
			ScanEntry best = selectBestNetwork(seList);

			// Eval mode: report motion-detection hysteresis for the best network
      if(service.isEvalModeEnabled()) {
        evalMessageOnHysteresis(sl, best, MIN_SCAN_ENTRY_AGE, now);
      }
      if (mBestNetwork != null)
      {
        hotspotLog(TAG,"Previous decision: " + decisionString(mPreviousDecision, ssidToString(mBestNetwork.ssid)));
      }
      else
      {
        hotspotLog(TAG,"Previous decision: " + decisionString(mPreviousDecision, null));
      }
			// The previous pass chose WiFi, but the device is still on mobile. Within 45 s the
			// decision is repeated and the method returns before scheduling a scan. Example: a
			// switch at t and now at t+30000 leave it unchanged; at t+50000, with the same SSID
			// still best, the network is blacklisted.
			if (mPreviousDecision == DECISION_SWITCHING_TO_WIFI && mBestNetwork != null)
			{
				if (now - mSwitchDecisionTime <= MAX_TIME_TO_SWITCH)
				{

					hotspotLog(TAG,"Leaving decision unchanged; not enough time since previous decision");
					setDecision(DECISION_SWITCHING_TO_WIFI, mBestNetwork.ssid, isCurrentWifi);
					return;
				}
				else if (best != null && mBestNetwork.ssid.equals(best.ssid))
				{
					// We failed to switch
					// Remove previous network from list, add to blacklist
					removeWiFiNetwork(sl, mBestNetwork.ssid);
					sl.setBlacklisted(mBestNetwork.ssid, mBestNetwork.bssid);

					hotspotLog(TAG, "Failed to associate with " + mBestNetwork.ssid.fullString() + "; blacklisted");
          if(service.isEvalModeEnabled()) {
              EvalModeManager.processFeatureAction("BLACKLISTING_INM",mBestNetwork.ssid,service.getBaseContext());
          }
					seList = sl.getActive(MIN_SCAN_ENTRY_AGE);
					best = selectBestNetwork(seList);
				}
			}


			double bestQosScore = 0.00;
			HotspotQoE qoe = service.getHotspotQoE();
			if (best != null)
			{
				// When QoS is passive on LTE and mobile QoS is not disabled, an active check is
				// run first so the mobile score used below is current.
				if (qoe.isPassive() && HotspotRadioControl.isLTENetwork() && !lcm.getQosForMobileDisabled())
				{
					hotspotLog(TAG, "Running active QoS to get mobile data");
					qoe.setActive();
					qoe.doQoSCheck(null, null);
				}
				hotspotLog(TAG, "Best WiFi network: " + ssidToString(best.ssid) + "/" + best.bssid);
				// The estimated score replaces the current WiFi score. The entry becomes
				// mBestNetwork, which the next setDecision persists.
				bestQosScore = estimatedScore(sl, best);
				mCurrentWifiQoS =bestQosScore;
				mBestNetwork = best;
				stats.addSeenCvnNetwork(best.ssid, now);
			}
			else
			{
				hotspotLog(TAG, "No managed networks found");
				mBestNetwork = null;
			}
			// Read after the optional active check rather than before it.
			double mobileQoS = mCurrentmobileQoS;

			// A previously inserted network that is no longer the best is removed.
			SSID inserted = sl.insertedSsid();
			if (inserted != null && best != null && !inserted.equals(best.ssid))
			{
				hotspotLog(TAG, "Current best network not the same as inserted " + ssidToString(best.ssid) + " != " + inserted.toString());
				removeWiFiNetwork(sl, inserted);
			}
			VenueMessage.clearProximityPersistentVenueMessages(seList);
			// True when ads opt-in is off, when connectivity opt-in is off, or when opt-in is on
			// but the user disallows messages. A network found in any of these cases is ignored
			// and handled like no managed network.
			boolean optInOverrideConnectivity = (!service.getOptInAdsEnabled() ||
												 !service.getOptInConnectivityEnabled() ||
												 (service.getOptInEnabled() &&
												  !VenueMessage.messagesAllowedByUser(service)));
			if (best == null)
			{
				setDecision(DECISION_NO_MANAGED, null, isCurrentWifi);
        if(!lcm.getOneQosPerSessionEnabled()) {
          service.passiveQosTest();
        }
				if (inserted != null)
				{
					removeWiFiNetwork(sl, inserted);
				}
				service.setDnsServers();

				VenueMessage.processScanList(service, seList);
			}
			else
			{
				if (optInOverrideConnectivity)
				{
					hotspotLog(TAG, 4, "Connectivity is not enabled.  Ignoring found network of " + best.ssid.fullString());
					if (VenueMessage.messagesAllowedByUser(service))
					{
						service.announceCandidateNetwork(best.ssid);
					}
					setDecision(DECISION_NO_MANAGED, null, isCurrentWifi);
          if(!lcm.getOneQosPerSessionEnabled()) {
            service.passiveQosTest();
          }
					if (inserted != null)
					{
						removeWiFiNetwork(sl, inserted);
					}
					service.setDnsServers();
					VenueMessage.processScanList(service, seList);
				}
				else
				{
					// The current type is passed as mobile, so the padding favours staying on
					// mobile. For example, with slider 0.5, WiFi 0.7, mobile 0.65 and padding 0.1,
					// mobile wins 0.75 to 0.7.
					if (chooseBearer(service, bestQosScore, mobileQoS, TYPE_MOBILE, CURRENT_CONN_PAD) == TYPE_WIFI)
					{
						reportSwitchToWifi(bestQosScore);
						setDecision(DECISION_SWITCHING_TO_WIFI, best.ssid, isCurrentWifi);
						// Set after setDecision, so the next pass can measure the 45 s grace
						// period from here.
						mSwitchDecisionTime = now;
						addWiFiNetwork(sl, best);
                                                mSwitchReporter.flagForCVNNonSelection();
                                        }

					else
					{
						// The LTE and non-LTE paths differ only in the decision code recorded;
						// each removes the candidate network and processes venue messages.
						if (HotspotRadioControl.isLTENetwork())
						{
              if(!lcm.getOneQosPerSessionEnabled()) {
                service.passiveQosTest();
              }
							removeWiFiNetwork(sl, best);
							setDecision(DECISION_MANAGED_LTE, best.ssid, isCurrentWifi);
							VenueMessage.processScanList(service, seList);
						}
						else
						{
              if(!lcm.getOneQosPerSessionEnabled()) {
                service.passiveQosTest();
              }
							setDecision(DECISION_MANAGED_NON_LTE, best.ssid, isCurrentWifi);
							removeWiFiNetwork(sl, best);
							VenueMessage.processScanList(service, seList);
						}
					}
				}
			}
			// Reached on every mobile path except the early return within the grace period.
			service.scheduleScanTask(false);
		}
		else // We're on WiFi
		{
			hotspotLog(TAG,4,"evaluating already on wifi");
			// Recorded as WiFi whatever the outcome, without calling chooseBearer.
			mLastBearerChosen = TYPE_WIFI;
			// Status 0 is treated as a login in progress; nothing else is done and venue
			// processing is skipped.
			if(service.getCurrentStatus() == 0) {
				setDecision(DECISION_LOGGING_IN, null, isCurrentWifi);
			}
			else
			{
				ScanEntry current = service.currentNetworkEntry();
				// With no entry, or an entry that is neither managed nor preferred, the inserted
				// marker is cleared and scanning is cancelled.
				if (current == null)
				{
					setDecision(DECISION_UNMANAGED, null, isCurrentWifi);
					sl.clearInserted();
          if(!lcm.getQosForNonManagedDisabled()) {
            service.singleQosTest();
          }
					service.cancelScanTask();
				}
				else if (!current.isManaged() && !current.isPreferred())
				{
					setDecision(DECISION_UNMANAGED, current.ssid, isCurrentWifi);
					sl.clearInserted();
          if(!lcm.getQosForNonManagedDisabled()) {
            service.singleQosTest();
          }
					service.cancelScanTask();
				}
				else if (!current.inserted)
				{
					setDecision(DECISION_MANUALLY_SELECTED, current.ssid, isCurrentWifi);
					sl.clearInserted(); // Clear off previous one if any
          if(!lcm.getQosForNonManagedDisabled()) {
            if (lcm.getOneQosPerSessionEnabled())
            {
              service.singleQosTest(false);
            }
            else
            {
              service.passiveQosTest();
            }
          }
				}
				else
				{
					double mobileQoS = mCurrentmobileQoS;
					double wifiQoS = mCurrentWifiQoS;
					hotspotLog(TAG, String.format(Locale.US,"Already on WiFi; wifi=%.3f, mobile=%.3f", wifiQoS, mobileQoS));
					// Exact equality of the two doubles, or both scores under their minimums,
					// keeps the current network.
					if ((wifiQoS == mobileQoS) || (wifiQoS < MIN_WIFI_SCORE && mobileQoS < MIN_MOBILE_SCORE))
					{
						setDecision(DECISION_BOTH_BAD, null, isCurrentWifi);
					}
					else if (wifiQoS < MIN_WIFI_SCORE)
					{
						removeWiFiNetwork();
						setDecision(DECISION_SWITCHING_TO_MOBILE, null, isCurrentWifi);
						reportSwitchToMobile();
						stats.addFailedNetwork(current.ssid,current.bssid,4);
					}
					else if (chooseBearer(service, wifiQoS, mobileQoS, TYPE_WIFI, CURRENT_CONN_PAD) == TYPE_MOBILE)
					{
						// Switch to mobile
						// With passive QoS on LTE, run an active test first to verify the decision
						HotspotQoE qoe = service.getHotspotQoE();
						// When QoS is passive on LTE, the switch is re-checked with an active
						// test, unless only one QoS test per session is allowed, in which case the
						// switch happens directly.
						if (qoe.isPassive() && HotspotRadioControl.isLTENetwork())
						{
              if (lcm.getOneQosPerSessionEnabled()) {
                removeWiFiNetwork();
                setDecision(DECISION_SWITCHING_TO_MOBILE, null, isCurrentWifi);
                reportSwitchToMobile();
                stats.addFailedNetwork(current.ssid, current.bssid, 4);
              }
              else {
                hotspotLog(TAG, "Running active QoS to verify decision");
                qoe.setActive();
                qoe.doQoSCheck(current.ssid.getString(), current.bssid);
                // Reads the member fields rather than the locals, so scores stored during the
                // active check are the ones compared.
                if (chooseBearer(service, mCurrentWifiQoS, mCurrentmobileQoS, TYPE_WIFI, CURRENT_CONN_PAD) == TYPE_MOBILE) {
                  removeWiFiNetwork();
                  setDecision(DECISION_SWITCHING_TO_MOBILE, null, isCurrentWifi);
                  reportSwitchToMobile();
                  stats.addFailedNetwork(current.ssid, current.bssid, 4);
                } else {
                  setDecision(DECISION_MANAGED_WIFI, current.ssid, isCurrentWifi);
                }
                service.passiveQosTest();
              }
						}
						else
						{
							removeWiFiNetwork();
							setDecision(DECISION_SWITCHING_TO_MOBILE, null, isCurrentWifi);
							reportSwitchToMobile();
							stats.addFailedNetwork(current.ssid,current.bssid,4);
						}
					}
					else
					{
						setDecision(DECISION_MANAGED_WIFI, current.ssid, isCurrentWifi);
            if(!lcm.getOneQosPerSessionEnabled()) {
              service.passiveQosTest();
            }
					}
				}
				// Runs for every on-WiFi outcome except a login in progress.
				hotspotLog(TAG, "Checking scan list for venue messages");
				VenueMessage.processScanList(service, sl, MIN_SCAN_ENTRY_AGE);
			}
		}

	}

	/**
	 * Records when each best BSSID was first seen and purges cached BSSIDs that are absent from
	 * the scan list. Returns true and reports motion detection while firstSeen + minScanAge is
	 * still in the future. Example: first seen at 100000 with an age of 180000 reports until
	 * 280000.
	 */
	private boolean evalMessageOnHysteresis(ScanList sl, ScanEntry best, long minScanAge, long currentTime ) {
		long firstSeen;
		if(best == null) return false;
		hotspotLog(TAG,4,"evaluating hysteresis");

		// Keyed by BSSID, so another access point of the same SSID starts its own timer.
		if (!firstSeenCache.containsKey(best.bssid)) {
			hotspotLog(TAG,4,"evaluating Hysteresis : adding cache SSID + " + ssidToString(best.ssid));
			firstSeen = currentTime;
			firstSeenCache.put(best.bssid,firstSeen);
		}

		else {
			hotspotLog(TAG,4,"evaluating Hysteresis : retrieving cache SSID + " + ssidToString(best.ssid));
			firstSeen = firstSeenCache.get(best.bssid);

		}

		// clean up
		for(String bssid: firstSeenCache.keySet()) {
			if(!sl.isInScanList(bssid)) {
				firstSeenCache.remove(bssid);
				hotspotLog(TAG,4,"evaluating Hysteresis : removing from cache BSSID + " + bssid);
			}
			else {
				hotspotLog(TAG,4,"evaluating Hysteresis : keeping in cache BSSID + " + bssid);

			}
		}

		try {
			// A zero minimum age, meaning hysteresis is off in policy, never reports.
			if(minScanAge > 0) {
				hotspotLog(TAG, 4, "evaluating Hysteresis : possible");
				hotspotLog(TAG, 4, "evaluating  best seen :" + firstSeen);
				hotspotLog(TAG, 4, "evaluating AGE:" + minScanAge);
				hotspotLog(TAG, 4, "evaluating NOW:" + currentTime);
				if (firstSeen + minScanAge > currentTime) {
					hotspotLog(TAG, 4, "evaluating Hysteresis : true");
					hotspotLog(TAG, 4, "evaluating  firstSeen + age >" + currentTime);
					EvalModeManager.processReason(HotspotService.getInstance().getBaseContext(), EvalModeReason.REASON_MOTION_DETECTION, best.ssid, currentTime, connectivityPreference());
					return true;
				} else {
					// A firstSeen of 0 counts as unset and is backdated by one minute once the
					// hysteresis period has passed.
					if (best.getFirstSeen() == 0) {
						best.setFirstSeen(currentTime - ONE_MINUTE);
						sl.updateFirstSeen(best);
					}
				}
			}
			else {
				hotspotLog(TAG,4,"evaluating AGE:" + minScanAge);
				hotspotLog(TAG,4,"evaluating NOW:" + currentTime);
			}
		} catch (Exception e) {
			hotspotLog(TAG,4,"evaluating hysteresis exception");
			hotspotLogStackTrace(TAG, e);
		}
		return false;
	}

	/**
	 * Turns a null SSID into "<UNKNOWN>" so log and decision text never fail.
	 */
	private String ssidToString(SSID ssid)
	{
		return (ssid == null) ? "<UNKNOWN>" : ssid.fullString();
	}

	/**
	 * RUNNING updates only the in-memory value, so a restart restores the last real decision. The
	 * best network is written only when non-null, which leaves any earlier stored value in place.
	 */
	private void saveDecision(int decision)
	{
		mDecision = decision;
		if (decision != DECISION_RUNNING)
		{
			HotspotService service = HotspotService.getInstance();
			if (service != null)
			{
				SharedPreferences sp = service.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				spe.putInt(INM_DECISION, decision);
				if (mBestNetwork != null)
				{
					try
					{
						spe.putString(INM_DECISION_BEST_NETWORK, mBestNetwork.serialize());
					}
					catch (Exception e)
					{
						hotspotLog(TAG, "Exception saving best network: " + e.toString());
					}
				}
        // apply() writes the change asynchronously, so the method does not wait for the disk.
        spe.apply();
      }
			else
			{
				hotspotLog(TAG, "Error saving previous decision (service was null?)");
			}
		}
	}

	/**
	 * Synchronized with lastDecision and lastDecisionTime so readers see a consistent string and
	 * time. The RUNNING snapshot must happen before saveDecision overwrites mDecision.
	 */
	private synchronized void setDecision(int decision, SSID ssid, boolean isCurrentWifi)
	{
		mLastTimeRun = System.currentTimeMillis();
		if (decision == DECISION_RUNNING)
		{
			mPreviousDecision = mDecision;
		}
		else
		{
			hotspotLog(TAG, "set decision (" + decision + ") ssid=" + ssidToString(ssid) + (isCurrentWifi ? " Wifi" : "Mobile"));
			// Notifications and eval-mode reasons are sent only for real decisions, never for the
			// RUNNING marker.
			notifyDecision(decision, ssidToString(ssid), isCurrentWifi);
			HotspotService service = HotspotService.getInstance();
			if(service.isEvalModeEnabled()) {

				EvalModeReason evalReason = getEvalReasonFromINMDecision(decision, isCurrentWifi);
                                EvalModeManager.processReason(HotspotService.getInstance().getBaseContext(), evalReason, ssid, mLastTimeRun, connectivityPreference());

			}
		}
		// Persist the decision
		saveDecision(decision);

		// Update the decision text
		if (ssid == null)
		{
			mDecisionString = decisionString(decision, "<UNKNOWN>");
		}
		else
		{
			mDecisionString = decisionString(decision, ssidToString(ssid));
		}
		hotspotLog(TAG, "DECISION: " + mDecisionString);
	}

	public synchronized String lastDecision()
	{
		// Returns a copy taken under the same lock as setDecision.
		return new String(mDecisionString);
	}

	public synchronized Date lastDecisionTime()
	{
		return new Date(mLastTimeRun);
	}

	public void setCurrentWifiQoS(Context context, double newQoS)
	{
		setCurrentWifiQoS(context, newQoS, false, false);
	}

	/**
	 * Stores the score and both flags and persists the flags. The two-argument overload clears
	 * both flags.
	 */
	public void setCurrentWifiQoS(Context context, double newQoS, boolean suppressed, boolean skipped)
	{
		hotspotLog(TAG, String.format(Locale.US,"Setting WiFi Score to %.3f (%ssuppressed)", newQoS, suppressed ? "" : "not "));
		mCurrentWifiQoS = newQoS;
		mWiFiSuppressed = suppressed;
		mWiFiSkipped = skipped;
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(WIFI_SUPPRESSED, suppressed);
		spe.putBoolean(WIFI_SKIPPED, skipped);
		spe.apply();
	}

	public double currentWifiQoS()
	{
		return mCurrentWifiQoS;
	}

	public void setCurrentMobileQoS(Context context, double newQoS)
	{
		setCurrentMobileQoS(context, newQoS, false);
	}

	/**
	 * Scores below the policy's "min-mobile-score" are raised to it, so scores set here never fall
	 * below the minimum. Example: with a minimum of 0.2, a score of 0.1 is stored as 0.2.
	 */
	public void setCurrentMobileQoS(Context context, double newQoS, boolean suppressed)
	{
		HotspotService service = HotspotService.getInstance();
		double MIN_MOBILE_SCORE = service.getHotspotPolicy().getValueDouble("min-mobile-score");
		if (newQoS >= MIN_MOBILE_SCORE)
		{
			hotspotLog(TAG, String.format(Locale.US,"Setting Mobile Score to %.3f", newQoS));
			mCurrentmobileQoS = newQoS;
		}
		else
		{
			hotspotLog(TAG, String.format(Locale.US,"Forcing Mobile Score to %.3f", MIN_MOBILE_SCORE));
			mCurrentmobileQoS = MIN_MOBILE_SCORE;
		}
		mMobileSuppressed = suppressed;
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(MOBILE_SUPPRESSED, suppressed);
    spe.apply();
  }

	public double currentMobileQoS()
	{
		return mCurrentmobileQoS;
	}


	/**
	 * Reports suppression only for the bearer currently in use.
	 */
	private boolean switchingSuppressed(boolean isWifi)
	{
		return isWifi ? mWiFiSuppressed : mMobileSuppressed;
	}

	/**
	 * Policy Update
	 */
	public void updatePolicy()
	{
		// Hands the latest policy to a ScanList through policyUpdated; nothing happens when there
		// is no service instance.
		hotspotLog(IntelligentNetworkManager.TAG, "updatePolicy() called");
		HotspotService svc = HotspotService.getInstance();
		// Pass the new policy on to the scan list
		if (svc != null)
		{
			ScanList sl = new ScanList();
			sl.policyUpdated(svc.getHotspotPolicy());
		}
	}

	public SwitchReporter switchReporter()
	{
		return mSwitchReporter;
	}

	/**
	 * Uses the service instance as the Context.
	 */
	private double connectivityPreference()
	{
		return connectivityPreference(HotspotService.getInstance());
	}

	/**
	 * A float stored by setConnectivityPreference takes precedence. Otherwise the policy value
	 * "intelligent-network-selection-mode-default" names another policy key, and that key's double
	 * is the default.
	 */
	public static double connectivityPreference(Context ctx)
	{
		HotspotPolicy policy = new HotspotPolicy(ctx);
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		String sliderPrefStr = policy.getValueString("intelligent-network-selection-mode-default");
		// Narrowed to float because the preferences store the slider as a float, so some double
		// precision is lost.
		float sliderPrefNum = (float)policy.getValueDouble(sliderPrefStr);
		return (double)prefs.getFloat(CONNECTIVITY_PREFERENCE, sliderPrefNum);
	}

	/**
	 * Stores the slider value that connectivityPreference reads back, narrowed to float.
	 */
	public static void setConnectivityPreference(Context ctx, double val)
	{
		SharedPreferences prefs = ctx.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putFloat(CONNECTIVITY_PREFERENCE, (float)val);
    prefedit.apply();
	}

	public ScanEntry bestWiFiNetwork()
	{
		return mBestNetwork;
	}

	/**
	 * A compile-time constant, so it can be used by the field initializers above its declaration.
	 */
	private static final int DECISION_UNKNOWN = -1;


	public void setCurrentWifiEchoResults(EchoResults e)
	{
		mCurrentWifiEchoResults = e;
	}

	public void setCurrentMobileEchoResults(EchoResults e)
	{
		mCurrentMobileEchoResults = e;
	}

	public void setCurrentRsrqScore(double score)
	{
		mCurrentRsrqScore = score;
	}

	public void setCurrentLinkScore(double score)
	{
		mCurrentLinkScore = score;
	}

	public void setCurrentRssiScore(double score)
	{
		mCurrentRssiScore = score;
	}

	/**
	 * Builds the current metrics plus the WiFi estimate into one map and passes it with the mobile
	 * echo map, or null when none exists, to the SwitchReporter.
	 */
	private void reportSwitchToWifi(double wQoeScore)
	{
		HashMap<String, Object> mobileMap =
				(mCurrentMobileEchoResults == null) ? null : mCurrentMobileEchoResults.map();
		if (mCurrentMobileEchoResults == null)
		{
			hotspotLog(TAG, "recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
		}
		double historicScore = 0.0;
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("mscr", mCurrentmobileQoS);
		map.put("mrsrq", mCurrentRsrqScore);
		map.put("wescr", wQoeScore);
		map.put("rssi", mCurrentRssiScore);
		map.put("whsrc", historicScore);
		mSwitchReporter.recordSwitchToWifi(map, mobileMap);
	}

	/**
	 * Like the WiFi report, but passes both echo maps, each null when its results are missing.
	 */
	private void reportSwitchToMobile()
	{
		HashMap<String, Object> mobileMap =
				(mCurrentMobileEchoResults == null) ? null : mCurrentMobileEchoResults.map();
		if (mCurrentMobileEchoResults == null)
		{
			hotspotLog(TAG, "recordSwitchToMobile(): mCurrentMobileEchoResults is null.");
		}
		HashMap<String, Object> wifiMap =
				(mCurrentWifiEchoResults == null) ? null : mCurrentWifiEchoResults.map();
		if (mCurrentWifiEchoResults == null)
		{
			hotspotLog(TAG, "recordSwitchToMobile(): mCurrentWifiEchoResults is null.");
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mscr", mCurrentmobileQoS);
		map.put("mrsrq", mCurrentRsrqScore);
		map.put("wscr", mCurrentWifiQoS);
		map.put("wlnk", mCurrentLinkScore);
		mSwitchReporter.recordSwitchToMobile(map, mobileMap, wifiMap);
	}

	/**
	 * Increments one of four analytics counters by quarter of the mobile score: below 0.25, below
	 * 0.50, below 0.75, and the rest. Example: 0.6 increments "ltemd".
	 */
	private void updateLteQualityReport()
	{
		HotspotService service = HotspotService.getInstance();
		AnalyticsReporter r = service.getAnalyticsReporter();
		if (r != null)
		{
			if (mCurrentmobileQoS < 0.25)
			{
				r.incValue("ltemn");
			}
			else if (mCurrentmobileQoS < 0.50)
			{
				r.incValue("ltemb");
			}
			else if (mCurrentmobileQoS < 0.75)
			{
				r.incValue("ltemd");
			}
			else
			{
				r.incValue("ltemg");
			}
		}
	}

	/**
	 * Posts a status notification only when the policy key "inm-notifications-enabled" is true,
	 * which defaults to false. The icon depends on whether the decision is RUNNING and whether
	 * WiFi is connected. Codes without a case are logged as unexpected.
	 */
	private void notifyDecision(int newDecision, String ssid, boolean isCurrentWifi)
	{
		HotspotService svc = HotspotService.getInstance();
		HotspotPolicy policy = svc.getHotspotPolicy();
		boolean notificationsEnabled = policy.getValueBoolean("inm-notifications-enabled", false);
		if (notificationsEnabled)
		{
			int iconResId;
			if (newDecision == DECISION_RUNNING)
			{
				iconResId = R.drawable.ds_status_anim_updating;
			}
			else if (isCurrentWifi)
			{
				iconResId = R.drawable.ds_status_online;
			}
			else
			{
				iconResId = R.drawable.ds_status_offline;
			}

			switch (newDecision)
			{
				case DECISION_RUNNING:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_evaluating), iconResId, 0);
					break;
				case DECISION_SUPPRESSED:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_suppressed), iconResId, 0);
					break;
				case DECISION_NO_MANAGED:
					String msg = svc.getString(R.string.ds_inm_no_managed);
					hotspotLog(TAG, "Msg = " + msg);
					svc.postServiceNotification(msg, iconResId, 0);
					break;
				case DECISION_SWITCHING_TO_WIFI:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_switching_to_wifi) + ssid,
												iconResId,
												0);
					break;
				case DECISION_MANAGED_LTE:
				case DECISION_MANAGED_NON_LTE:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_mobile_managed), iconResId, 0);
					break;
				case DECISION_UNMANAGED:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_unmanaged), iconResId, 0);
					break;
				case DECISION_MANUALLY_SELECTED:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_manual_wifi) + ssid, iconResId, 0);
					break;
				case DECISION_BOTH_BAD:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_no_difference), iconResId, 0);
					break;
				case DECISION_SWITCHING_TO_MOBILE:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_switching_to_mobile), iconResId, 0);
					break;
				case DECISION_MANAGED_WIFI:
					svc.postServiceNotification(svc.getString(R.string.ds_inm_managed_wifi) + ssid, iconResId, 0);
					break;
				case DECISION_LOGGING_IN:
					// Do nothing.
					break;
				default:
					hotspotLog(TAG, "ERROR: Unexpected decision: " + newDecision);
					break;
			}
		}
	}

	/**
	 * Builds the human-readable form used for logs and lastDecision; codes that include an SSID
	 * append the given text.
	 */
	private String decisionString(int which, String ssid)
	{
		String s;
		switch (which)
		{
			case DECISION_RUNNING:
				s = "Running...";
				break;
			case DECISION_SUPPRESSED:
				s = "Switching suppressed by traffic";
				break;
			case DECISION_NO_MANAGED:
				s = "No managed WiFi networks; staying on mobile";
				break;
			case DECISION_SWITCHING_TO_WIFI:
				s = "Trying to switch to " + ssid;
				break;
			case DECISION_MANAGED_LTE:
				s = "Managed WiFi available (" + ssid + "); staying on LTE";
				break;
			case DECISION_MANAGED_NON_LTE:
				s = "Managed WiFi available (" + ssid + "); staying on non-LTE";
				break;
			case DECISION_UNMANAGED:
				s = "Staying on unmanaged WiFi " + ssid;
				break;
			case DECISION_MANUALLY_SELECTED:
				s = "Staying on manually selected WiFi " + ssid;
				break;
			case DECISION_BOTH_BAD:
				s = "Not switching (equal or both networks bad)";
				break;
			case DECISION_SWITCHING_TO_MOBILE:
				s = "Switching to mobile";
				break;
			case DECISION_MANAGED_WIFI:
				s = "Staying on managed WiFi " + ssid;
				break;
			case DECISION_LOGGING_IN:
				s = "Switching suppressed; login in progress";
				break;
			case DECISION_SKIPPED:
        s = "Skipped";
        break;
        default:
				s = "Unknown";
				break;
		}
		return s;
	}

	/**
	 * Suppressed and both-bad decisions are split by bearer, and both the LTE and non-LTE managed
	 * cases map to the same mobile reason.
	 */
	public EvalModeReason getEvalReasonFromINMDecision(int decision, boolean isCurrentWifi) {

		EvalModeReason reason ;
		switch (decision)
		{
			case DECISION_RUNNING:
				reason = EvalModeReason.REASON_RUNNING;
				break;
			case DECISION_SUPPRESSED:
				reason = (isCurrentWifi)? EvalModeReason.REASON_SUPPRESSED_WIFI : EvalModeReason.REASON_SUPPRESSED_MOBILE ;
				break;
			case DECISION_NO_MANAGED:
				reason = EvalModeReason.REASON_NO_MANAGED;
				break;
			case DECISION_SWITCHING_TO_WIFI:
				reason = EvalModeReason.REASON_SWITCHING_TO_WIFI;
				break;
			case DECISION_MANAGED_LTE:
				reason = EvalModeReason.REASON_MANAGED_MOBILE;
				break;
			case DECISION_MANAGED_NON_LTE:
				reason = EvalModeReason.REASON_MANAGED_MOBILE;
				break;
			case DECISION_UNMANAGED:
				reason = EvalModeReason.REASON_UNMANAGED;
				break;
			case DECISION_MANUALLY_SELECTED:
				reason = EvalModeReason.REASON_MANUALLY_SELECTED;
				break;
			case DECISION_BOTH_BAD:
				reason = (isCurrentWifi)? EvalModeReason.REASON_BOTH_BAD_WIFI : EvalModeReason.REASON_BOTH_BAD_MOBILE;
				break;
			case DECISION_SWITCHING_TO_MOBILE:
				reason = EvalModeReason.REASON_SWITCHING_TO_MOBILE;
				break;
			case DECISION_MANAGED_WIFI:
				reason = EvalModeReason.REASON_MANAGED_WIFI;
				break;
			case DECISION_LOGGING_IN:
				reason = EvalModeReason.REASON_LOGGING_IN;
				break;
			case DECISION_SKIPPED:
				reason = EvalModeReason.REASON_SKIPPED;
				break;
			default:
				reason = EvalModeReason.REASON_UNKNOWN;
				break;
		}
		return reason;
	}


	/**
	 * Returns "<operator>(<type name>)" from the platform telephony service, using the helper
	 * class that shares its simple name, hence the fully qualified cast. Returns "Unknown" if any
	 * call throws, and "No Network" when the service is null.
	 */
	public String getMobileNetworkDescription() {

		Object tobj;
		String ans;
		tobj = HotspotService.getInstance().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		if(tobj != null){
			try {
				android.telephony.TelephonyManager tMan = (android.telephony.TelephonyManager) tobj;
				StringBuilder sb = new StringBuilder(tMan.getNetworkOperatorName()).append('(')
								   .append(TelephonyManager.networkTypeToName(tMan.getNetworkType()))
								   .append(')');

				ans = sb.toString();
			}
			catch (Throwable t) {

				hotspotLog(TAG,"Throwable in TM call: " + t.toString());
				ans = "Unknown";
			}
		} else {
			ans = "No Network";
		}
		return ans;
	}

	/**
	 * Plain storage for the data rates last seen when switching was suppressed.
	 */
	public void setLastSuppressedWifiDataRate(double trafficDataRate) {
		mLastSuppressedWifiDataRate = trafficDataRate;
	}

	public void setLastSuppressedMobileDataRate(double trafficDataRate) {
		mLastSuppressedMobileDataRate = trafficDataRate;
	}

	public double getLastSuppressedWifiDataRate() {
		return mLastSuppressedWifiDataRate;
	}

	public double getLastSuppressedMobileDataRate() {
		return mLastSuppressedMobileDataRate;
	}
}
