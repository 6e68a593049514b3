package com.ixvirio.hotspot.service;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most of the state below is static and lives as long as the class stays loaded in the process,
 * not as long as one service instance. The string constants are matched exactly against action
 * names, extras and settings keys, so a changed value stops matching anything still using the old
 * one.
 */
public class HotspotService extends Service {
    public static final String ACTION_DEVICE_IDENTIFIERS_UPDATE = "com.ixvirio.hotspot.service.action.DEVICE_IDENTIFIERS_UPDATE";
    public static final String ACTIVE_APP = "com.ixvirio.hotspot.ACTIVE_APP";

    private static final int ALIVE_CHECK_TIMEOUT = 30;
    
    /**
     * These one-letter codes are unique only within their own group. "A" is both ACCEPTED and
     * ALLOWED, "N" is NO_RESPONSE and NOT_ALLOWED, "D" is DECLINED and SIDE_LOADED, and "T" is
     * TRUE and UPDATED_SYSTEM_APP. A letter can only be read back with the field it was written to
     * in mind.
     */
    private static final String ANALYTICS_ACCEPTED = "A";    
    public static final String ANALYTICS_ALARM_EVENT = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent";
    public static final String ANALYTICS_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired";
    private static final String ANALYTICS_ALLOWED = "A";    
    private static final String ANALYTICS_DECLINED = "D";
    private static final String ANALYTICS_FALSE = "F";
    private static final String ANALYTICS_NO_RESPONSE = "N";
    private static final String ANALYTICS_NOT_ALLOWED = "N";
    private static final String ANALYTICS_OTHER_STORE = "O";
    private static final String ANALYTICS_PLAY_STORE = "P";
    private static final String ANALYTICS_RETRYING = "analytics-retrying";
    private static final String ANALYTICS_SIDE_LOADED = "D";    
    private static final String ANALYTICS_SYSTEM_APP = "S";          
    private static final String ANALYTICS_TRUE = "T";
    private static final String ANALYTICS_UNKNOWN = "Z";    
    private static final String ANALYTICS_UPDATED_SYSTEM_APP = "T";    

    private static final String BYPASS_BLACKLIST = "bypass-blackist";


    public static final String CANDIDATE_NETWORK = "com.ixvirio.hotspot.CANDIDATE_NETWORK";    
    public static final String CONNECTIVITY_EVENT_VPN = "com.ixvirio.hotspot.CONNECTIVITY_EVENT_VPN";


    private static final String CLEAR_BLACKLIST = "clear-blacklist";
    private static final String CURRENT_BSSID = "current-bssid";
    private static final String CURRENT_SSID = "current-ssid";

    public static final String DO_ALARM_TASK = "com.ixvirio.hotspot.AlarmTaskAction";
    public static final String DO_BLACKHOLE_SIGNIN = "com.ixvirio.hotspot.DO_BLACKHOLE_SIGNIN";
    public static final String DO_DISPLAY_TC = "com.ixvirio.hotspot.DO_DISPLAY_TC";
    public static final String DO_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.DO_ENABLE_WIFI_CONNECTION_ALARM";
    public static final String DO_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED";
    public static final String DO_LOGIN = "com.ixvirio.hotspot.DO_LOGIN";
    public static final String DO_LOGOUT = "com.ixvirio.hotspot.DO_LOGOUT";
    public static final String DO_MANUAL_LOGIN = "com.ixvirio.hotspot.DO_MANUAL_LOGIN";
    public static final String DO_NOTHING = "com.ixvirio.hotspot.DO_NOTHING";
    public static final String DO_OFT_SEEN_HOTSPOT_FLOW = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW";
    public static final String DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED";
    public static final String DO_REPORT_ALARM = "com.ixvirio.hotspot.DO_REPORT_ALARM";
    public static final String DO_SCAN = "com.ixvirio.hotspot.DO_SCAN";
    public static final String DO_UPDATE = "com.ixvirio.hotspot.DO_UPDATE";
    

    public static final String EXTRA_ALARM_TASK = "task";
    public static final String EXTRA_APP_ACTIVATION_TIME = "appActivationTime";
    public static final String EXTRA_APP_PACKAGE_NAME = "appPackageName";
    /**
     * LOGGED_IN_RESULT has the same value, "result".
     */
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_SSID = "ssid";


    /**
     * Two sentinels stored where an activation time is expected. A real time must be neither 0 nor
     * -1, and these checks must come before the value is treated as a timestamp.
     */
    public static final long LEGACY_APP_ACTIVATION_TIME = 0;
    public static final long UNKNOWN_APP_ACTIVATION_TIME = -1;


    public static final String HOTSPOT_SERVICE_ACCUMULATED_WAIT_TIME = "hotspot-service-accumulated-wait-time";
    /**
     * Same string as SETTINGS_CONNECTION_COUNT; keep the two identical.
     */
    public static final String OFFLOAD_WIFI_CONNECTION_COUNT = "wifi-connection-count";
    public static final String HOTSPOT_SERVICE_CREATION_TIME = "hotspot-service-creation-time";
    public static final String HOTSPOT_STATUS = "com.ixvirio.hotspot.HOTSPOT_STATUS";
    public static final String LAST_UPDATE_TIME = "last-update-time";    
    public static final String LOCATION_BSSID = "location-bssid";
    /**
     * Same value as EXTRA_RESULT, so both name one extra.
     */
    private static final String LOGGED_IN_RESULT = "result";
    private static final String MANUAL_CONNECT = "manual-connect";
    /**
     * An int holding milliseconds. It is widened to long when compared with long millisecond
     * times.
     */
    private static final int MAX_FIX_AGE = 60000; // 1 min
    /**
     * The product is in seconds, 30 × 24 × 60 × 60 = 2,592,000 for 30 days. MAX_FIX_AGE and
     * TWO_MINUTES are in milliseconds, so multiply by 1000 before comparing against them.
     */
    private static final int MAX_REPORTING_INTERVAL = 30 * 24 * 60 * 60;    
    private static final long MAX_SCAN_AGE = 30000;    
    public static final String MOBILE_CONNECTED_ACTION = "com.ixvirio.hotspot.MOBILE_CONNECTED_ACTION";
    public static final String NOTIFICATION_CLEAR = "com.ixvirio.hotspot.ACTION.CLEAR_NOTIFICATION";
    public static final String NOTIFICATION_DISPLAY = "com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION";
    
    private static final String REENABLE_ABC = "reenable-abc";
    private static final String REPORT_FAILURES = "report-failures";

    public static final String OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.OFT_SEEN_HOTSPOT";

    public static final int LOCATION_UPDATE_MIN_DISTANCE = 10;
    /**
     * Read as milliseconds, 30000 is 30 seconds, the same span as MAX_SCAN_AGE.
     */
    public static final int LOCATION_UPDATE_MIN_TIME = 30000;
    
    /**
     * 2 × 60 × 1000 = 120000 milliseconds.
     */
    private static final long TWO_MINUTES = 120000;

    public static final String SERVICE_ACTIVE_APP = "com.ixvirio.hotspot.HotspotService.ActiveApp";
    public static final String SERVICE_ADD_BLACKLIST = "com.ixvirio.hotspot.HotspotService.AddBlacklist";
    public static final String SERVICE_AIRPLANE_MODE_CHANGE = "com.ixvirio.hotspot.HotspotService.AirplaneModeChange";
    public static final String SERVICE_ALARM_TASK = "com.ixvirio.hotspot.HotspotService.AlarmTask";
    public static final String SERVICE_AP_STATE = "com.ixvirio.hotspot.HotspotService.APState";

    public static final String SERVICE_BLACKLIST_CURRENT = "com.ixvirio.hotspot.HotspotService.BlacklistCurrent";
    public static final String SERVICE_BOOT_COMPLETED = "com.ixvirio.hotspot.HotspotService.BootCompleted";
    public static final String SERVICE_CELL_SERVICE_STATE = "com.ixvirio.hotspot.HotspotService.CellServiceState";
    public  static final String SERVICE_CLEAR_BLACKLIST = "com.ixvirio.hotspot.HotspotService.ClearBlacklist";
    public static final String SERVICE_CONNECT_TO = "com.ixvirio.hotspot.HotspotService.ConnectTo";
    public static final String SERVICE_CURRENT_QOS_SCORE = "com.ixvirio.hotspot.HotspotService.CurrentQosScore";
    public static final String SERVICE_DELETE_BLACKLIST = "com.ixvirio.hotspot.HotspotService.DeleteBlacklist";
    /**
     * A separate string from ACTION_DEVICE_IDENTIFIERS_UPDATE. The two are not interchangeable.
     */
    public static final String SERVICE_DEVICE_IDENTIFIERS_UPDATED = "com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated";
    public static final String SERVICE_DISABLE_NETWORK = "com.ixvirio.hotspot.HotspotService.DisableNetwork";
    /**
     * Uses the qa namespace, not the HotspotService. prefix the other SERVICE_ actions share.
     */
    public static final String SERVICE_DISABLE_WIFI_QA_MODE = "com.ixvirio.hotspot.qa.TRIGGER_DISABLE_WIFI";
    public static final String SERVICE_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.DisconnectOccurred";
    public static final String SERVICE_DISPLAY_TC = "com.ixvirio.hotspot.HotspotService.DisplayTC";
    public static final String SERVICE_ENABLE_WIFI_CONNECTION_ALARM = "com.ixvirio.hotspot.HotspotService.EnableWifiConnectionAlarm";
    public static final String SERVICE_EULA_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.EULANoticeCleared";    
    public static final String SERVICE_EULA_SCREEN_STATE = "com.ixvirio.hotspot.HotspotService.EulaScreenState";
    public static final String SERVICE_INVALID_CARRIER = "com.ixvirio.hotspot.HotspotService.InvalidCarrier";    
    public static final String SERVICE_LOCATION = "com.ixvirio.hotspot.HotspotService.LocationAvail";
    public static final String SERVICE_LOGIN = "com.ixvirio.hotspot.HotspotService.Login";
    public static final String SERVICE_LOGOUT = "com.ixvirio.hotspot.HotspotService.Logout";
    public static final String SERVICE_MOBILE_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.NetworkState";
    public static final String SERVICE_OFT_SEEN_HOTSPOT = "com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow";
    public static final String SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED = "com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared";    
    public static final String SERVICE_POOR_SIGNAL_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired";
    public static final String SERVICE_POWER_CONNECTED = "com.ixvirio.hotspot.HotspotService.PowerConnected";
    public static final String SERVICE_POWER_DISCONNECTED = "com.ixvirio.hotspot.HotspotService.PowerDisconnected";
    public static final String SERVICE_REPORT_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.ReportAlarmFired";
    /**
     * Unlike most SERVICE_ actions, this one does not use the HotspotService. prefix. The value
     * must stay exactly as written to keep matching.
     */
    public static final String SERVICE_SCANLIST_CHANGED = "com.ixvirio.hotspot.SCANLIST_CHANGED";
    /**
     * This one also lacks the HotspotService. prefix.
     */
    public static final String SERVICE_SCHEDULER_ALARM_EVENT = "com.ixvirio.hotspot.SchedulerAlarmEvent";
    public static final String SERVICE_SCHEDULER_ALARM_FIRED = "com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired";
    public static final String SERVICE_SIGNAL_STRENGTH = "com.ixvirio.hotspot.HotspotService.SignalStrength";
    public static final String SERVICE_START_EXTERNAL_TRIGGER_TIMER = "com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer";    
    public static final String SERVICE_SYSTEM_SHUTTING_DOWN = "com.ixvirio.hotspot.HotspotService.SystemShutdown";
    public static final String SERVICE_TRIGGER_DISABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerDisableWifi";
    public static final String SERVICE_TRIGGER_ENABLE_WIFI = "com.ixvirio.hotspot.HotspotService.TriggerEnableWifi";    
    public static final String SERVICE_UPDATE_PROFILE = "com.ixvirio.hotspot.HotspotService.StartProfileUpdate";
    public static final String SERVICE_UPDATE_UI_VIEW_PAGES = "com.ixvirio.hotspot.HotspotService.UpdateUIViewPages";    
    public static final String SERVICE_USER_ACTIVITY = "com.ixvirio.hotspot.HotspotService.UserActivity";    
    public static final String SERVICE_VPN_PERMISSION_RESPONSE = "com.ixvirio.hotspot.HotspotService.VpnPermissionResponse";    
    public static final String SERVICE_VPN_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.VpnState";
    public static final String SERVICE_WIFI_NETWORK_STATE_CHANGE = "com.ixvirio.hotspot.HotspotService.WifiNetworkState";
    public static final String SERVICE_WIFI_STATE = "com.ixvirio.hotspot.HotspotService.WiFiState";

    private static final String SETTINGS_ADS_ENABLED = "ads-enabled";
    private static final String SETTINGS_ANNOUNCED_CANDIDATE_NETWORK_BSSID = "announced-candidate-network-bssid";
    private static final String SETTINGS_ANNOUNCED_CANDIDATE_NETWORK_SECURITY = "announced-candidate-network-security";
    private static final String SETTINGS_ANNOUNCED_CANDIDATE_NETWORK_SSID = "announced-candidate-network-ssid";
    public static final String SETTINGS_AUTO_CONNECT = "auto-connect";
    public static final String SETTINGS_BUNDLE = "hotspotservice";
    /**
     * Same key string as OFFLOAD_WIFI_CONNECTION_COUNT, so both constants address one stored
     * entry. Changing only one of them would split the count across two keys.
     */
    public static final String SETTINGS_CONNECTION_COUNT = "wifi-connection-count";
    private static final String SETTINGS_CONNECTIVITY_ENABLED = "connectivity-enabled";
    public static final String SETTINGS_CPID = "cpid";
    private static final String SETTINGS_CURRENT_STATUS = "current-status";
    public static final String SETTINGS_DEVICE_ID = "device-id";
    private static final String SETTINGS_DEVICE_IDENTIFIER = "device-identifier";
    private static final String SETTINGS_DEVICE_IDENTIFIER_NEW = "device-identifier-new";
    private static final String SETTINGS_DEVICE_PROPERTIES_NEED_UPDATE = "device-properties-need-update";
    public static final String SETTINGS_DISABLE_WIFI_COUNT = "disable-wifi-count";
    public static final String SETTINGS_ENABLE_WIFI_COUNT = "enable-wifi-count";
    public static final String SETTINGS_ENABLE_WIFI_FAILURE_DELAY = "enable-wifi-failure-delay";
    public static final String SETTINGS_EULA_NOTICE_DISPLAYED = "eula-notice-displayed";    
    public static final String SETTINGS_EULA_SCREEN_DISPLAYED = "eula-screen-displayed";
    public static final String SETTINGS_FAILED_QOS_BSSID = "failed-qos-bssid";
    public static final String SETTINGS_FIRST_SCAN_PROCESSED = "first-scan-processed";
    public static final String SETTINGS_GLOBAL_TC_ACCEPTED = "global-tc-accepted";
    public static final String SETTINGS_HND_CLIENT = "hnd-client-enabled";
    public static final String SETTINGS_HND_SERVER = "hnd-server-enabled";
    private static final String SETTINGS_LAST_ACTIVE_APP_ACTIVATION_TIME = "last-active-app-activation-time";
    private static final String SETTINGS_LAST_ACTIVE_APP_PACKAGE_NAME = "last-active-app-package-name";
    public static final String SETTINGS_LAST_AGGREGATE_REPORT = "last-aggregate-report";
    public static final String SETTINGS_LAST_QOS_COUNT_MOBILE = "last-qos-count-mobile";
    public static final String SETTINGS_LAST_QOS_COUNT_WIFI = "last-qos-count-wifi";
    public static final String SETTINGS_NEXT_AGGREGATE_REPORT = "next-aggregate-report";        
    public static final String SETTINGS_NEXT_EULA_NOTIFICATION_TIME = "next-eula-notification-time";        
    public static final String SETTINGS_NEXT_SCAN_TIME = "next-scan-time";
    public static final String SETTINGS_NOTIFICATIONS = "notifications-enabled";
    public static final String SETTINGS_PASSIVE_MODE = "passive";
    public static final String SETTINGS_PHONE_NUMBER = "phonenumber";
    public static final String SETTINGS_PHONE_NUMBER_HASH = "pnhash";
    private static final String SETTINGS_PREVIOUS_STATUS = "previous-status";
    public static final String SETTINGS_RADIO_CONTROL = "radio-control-enabled";
    public static final String SETTINGS_RADIO_CONTROL_MONITOR_ALARM_TIME = "radio-control-monitor-alarm-time";
    public static final String SETTINGS_REPORT_LOCATIONS = "report-locations";        
    public static final String SETTINGS_TRY_NEW_NETWORKS = "try_new_networks";
    public static final String SETTINGS_USER_WIFI_DISABLING_ALARM_TIME = "user-wifi-disabling-alarm-time";
    private static final String SETTINGS_VPN_TRIGGERED_CURRENT_SESSION = "vpn-triggered-current-session";
    private static final String SINGLE_QOS = "single-qos";

    // Action sent by the Curator Service when a slider policy update occurred.
    public static final String SLIDER_POLICY_UPDATED = "com.ixvirio.curator.Action.SLIDER_POLICY_UPDATED";
    /**
     * These extras use a different namespace from the action above them. The keys must match
     * exactly what the sender puts into the intent.
     */
    private static final String SLIDER_POLICY_UPDATED_CONFIG = "com.ixvirio.offloader.curatorService.extra.HYSTERESIS_CONFIGURATION";
    private static final String SLIDER_POLICY_UPDATED_POS = "com.ixvirio.offloader.curatorService.extra.SLIDER_POSITION";
    
    private static final int START_ID_NONE = 0;
    private static final String TC_BSSID = "tc-bssid";    
    private static final String TC_MSG = "tc-msg";    
    private static final String TC_SCAN_STRIKES = "tc-scan-strikes";      
    private static final String TC_SSID = "tc-ssid";   
    private static final String TC_URL = "tc-url";    

    private static final String USAGE_SUMMARY_DAY_TASK = "usageSummary.Day";
    private static final String USAGE_SUMMARY_MONTH_TASK = "usageSummary.Month";
    
    private static final String USAGE_SUMMARY_WEEK_TASK = "usageSummary.Week";

    private static final String VPN_REGISTERED = "com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED";
    
    

    /**
     * Tri-state: 1 accepted, -1 declined, 0 unknown. Because unknown is 0, a sign test separates
     * accepted from declined but treats unknown as neither.
     */
    public static final int GLOBAL_TC_ACCEPTED = 1;
    public static final int GLOBAL_TC_DECLINED = -1;
    public static final int GLOBAL_TC_UNKNOWN = 0;
    
    /**
     * Statuses run -1 to 8. -1 is the error value, and the status fields also start there.
     */
    public static final int HOTSPOT_STATUS_ERROR = -1;    
    public static final int HOTSPOT_STATUS_LOGGING_IN = 0;
    public static final int HOTSPOT_STATUS_ONLINE = 1;
    public static final int HOTSPOT_STATUS_NO_ACCOUNT = 2;
    public static final int HOTSPOT_STATUS_FAILED = 3;
    public static final int HOTSPOT_STATUS_LOGGING_OUT = 4;
    public static final int HOTSPOT_STATUS_LOGGED_OUT = 5;
    public static final int HOTSPOT_STATUS_NO_CONNECTIVITY = 6;
    public static final int HOTSPOT_STATUS_CELLULAR = 7;
    public static final int HOTSPOT_STATUS_TEST_STARTED = 8;
    
    public static final int MDN_PLAIN_TEXT = 0;
    public static final int MDN_HASHED = 1;
    public static final int MDN_ADVERT_ID = 2;
    public static final int MDN_RANDOM = 3;
    /**
     * 999 is kept well away from the sequential modes 0-3, so new modes can take 4 onward without
     * colliding with it.
     */
    public static final int MDN_NEVER = 999;
    
    /**
     * The QoS mode values are 0 to 2; anything outside this range matches none of them.
     */
    static final int QOS_MODE_CVN_ONLY = 0;
    static final int QOS_MODE_LONG_PERIOD = 1;
    static final int QOS_MODE_SHORT_PERIOD = 2;

    // Message codes for the service thread's handler.
    static final int ON_START_MSG = 0;
    static final int ON_RECEIVE_MSG = 1;
    /**
     * Message codes must stay distinct from each other so the handler can tell them apart.
     */
    static final int STOP_LOOPER_MSG = 2;
    
    private static final String TAG                      = "HotspotService";

    /**
     * The numbering does not follow the listing order. LOGOUT_FAILED is 5, below LOGOUT_STARTED at
     * 6, and LOGIN_NEED_TC_ACCEPT is 11. A new code must avoid every value already taken here,
     * including 100-102 below.
     */
    private static final int LOGIN_STARTED              = 0;
    private static final int LOGIN_FAILED               = 1;
    private static final int LOGIN_NO_ACCOUNT           = 2;
    private static final int LOGIN_NONE_REQUIRED        = 3;
    private static final int LOGIN_SUCCESSFUL           = 4;
    private static final int LOGIN_NEED_TC_ACCEPT       = 11;
    private static final int LOGOUT_STARTED             = 6;
    private static final int LOGOUT_SUCCESSFUL          = 7;
    private static final int LOGOUT_FAILED              = 5;
    /**
     * Equal to LOGIN_FAILED and to HOTSPOT_STATUS_ONLINE. These code sets overlap in value, so one
     * int cannot carry codes from more than one set.
     */
    private static final int MOBILE_CONNECTED_CODE      = 1;
    /**
     * Health-check codes sit in their own 100-102 range, clear of the 0-11 login and test codes.
     */
    private static final int NETWORK_HEALTHCHECK_STARTED = 100;
    private static final int NETWORK_HEALTHCHECK_FAILED = 101;
    private static final int NETWORK_HEALTHCHECK_SUCCESSFUL = 102;
    private static final int TEST_SUCCESSFUL            = 8;
    private static final int TEST_FAILED                = 9;
    private static final int TEST_STARTED               = 10;

    private static Context mContext = null;
    private static HotspotService mServiceContext = null;
    

    private static String mLogName = null;
    /**
     * A single static monitor shared by every instance. Waiting and notifying must use this same
     * object.
     */
    private static Object mThreadWaitObj = new Object();
    
    private int EWFN_CPID;
    /**
     * Starts at -1, the same value as HOTSPOT_STATUS_ERROR, so before any status is stored the
     * current and previous status both read as ERROR.
     */
    private static int mCurrentStatus = -1;
    private static int mPreviousStatus = -1;
    /**
     * Static, so these flags are shared by every instance of the service in the process and keep
     * their value across instances.
     */
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
    private static AtomicBoolean mVpnStateChange = new AtomicBoolean(false);
    /**
     * HashMap is not synchronized. Since this map is static and shared, any access from more than
     * one thread needs outside locking.
     */
    static Map<String,Integer> IntentMap    = new HashMap<String, Integer>();
    /**
     * Starts true, so the service counts as scanning until this is first cleared.
     */
    static boolean             mIsScanning  = true;
    /**
     * final only fixes the reference. The flag inside can still be set and cleared.
     */
    private static final AtomicBoolean wasSignalled = new AtomicBoolean(false);

    private Thread               mServiceThread        = null;

    private HotspotConnectionHistory mHotspotConnectionHistory = null;
    private Hotspot              mHotspot              = null;
    private HotspotScheduler     mHotspotScheduler     = null;
    private HotspotRadioControl  mHotspotRadioControl  = null;
    private HotspotSessionReporter mSessionReporter;

    private Handler              mHandler               = null;
    private HotspotBroadcastReceiver mBroadcastReceiver;
    private DeferredJobService   mLoginJobService;
    private DeferredJobService   mSchedulerJobService;
    private VpnControllerPwf     mVpnControllerPwf      = null;

    private boolean              mDoHotspotLogin        = false;
    private boolean              mDoHotspotLogout       = false;
    private AtomicBoolean        mLocationAvail         = new AtomicBoolean(false);
    /**
     * Plain, non-volatile fields, unlike the AtomicBoolean flags. A write made on one thread is
     * not guaranteed to be seen by another without synchronization.
     */
    private boolean              mServiceStopRequested  = false;
    /**
     * Both running flags start true before any service thread exists. A loop guarded by them runs
     * until they are cleared, not until something sets them.
     */
    private boolean              mServiceThreadRunning  = true;
    private boolean              mServiceLooperRunning  = true;
    /**
     * Starts false, so anything gated on readiness waits until it is explicitly set.
     */
    private boolean              mServiceReady          = false;
    private boolean              mTestNetwork           = false;
    private boolean              mIntentDisabledWifi    = false; // Did HS disable wifi intentionally?
    private boolean              mInitialQoSTest        = false; // Has a QoS test been requested at start?
    public  boolean              mDoQoSCheckAtLoginComplete = false;

    private WiFiManager          mWm                    = null;
    private LocationManager      mLm                    = null;
    private Location             mLastFix               = null;
    
    private Alarm   mUsageSummaryDailyUpdateAlarm;
    private Alarm   mUsageSummaryWeeklyUpdateAlarm;
    private Alarm   mUsageSummaryMonthlyUpdateAlarm;    
    
    private NetworkInfo mVpnStateChangeInfo;
    private Network mVpnStateChangeNet;
    /**
     * Boxed Boolean, so null is a third state besides true and false. Unboxing it while null
     * throws NullPointerException.
     */
    private Boolean mVpnStateChangeFlag;
    private NetworkInfo mNetworkStateChangeInfo;

}
