package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;
import static com.ixvirio.hotspot.core.Hotspot.hotspotLogStackTrace;
import static com.ixvirio.hotspot.core.Hotspot.hotspotSetLogFileName;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.ixvirio.common.PrefsHelper;
import com.ixvirio.curator.TelephonyManager;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.bha.Blackhole;
import com.ixvirio.hotspot.bha.BlackholeActivity;
import com.ixvirio.hotspot.core.AnalyticsReporter;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotHttp;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import com.ixvirio.hotspot.core.HotspotSessionReporter;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.core.TrafficStats;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the state below is static and lives as long as the class stays loaded in the process,
 * not as long as one service instance. The string constants are matched exactly against action
 * names, extras and settings keys, so a changed value stops matching anything still using the old
 * one.
 *
 * Android service that builds the core Hotspot object in completeStartup and passes start intents
 * to its message queue for processing.
 *
 * Service used to provide the CVN service.
 *
 * Service whose single worker thread handles flagged requests (login, logout, network test,
 * location, network, VPN and Wi-Fi changes) in a fixed order, and stops the service once no work
 * remains.
 *
 * This service receives intents requesting actions.
 *
 * mContext and mServiceContext are static and shared by all users of the class.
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

	/** Context */
    /* context to work with */
    /** Shared context reference. */
    // service object
    /** Application context. */
    /**
     * Static context used by most of the preference accessors. Those accessors fail, and log,
     * while it is unset.
     */
    // Reference to the service instance
    private static Context mContext = null;
    private static HotspotService mServiceContext = null;
    

    //---------------------------------------------------------------------------------------------------
    // Log (wrappers, shared prefs, qoe)
    //---------------------------------------------------------------------------------------------------
    private static String mLogName = null;
    /** Object the service thread waits on for new work. */
    /**
     * A single static monitor shared by every instance. Waiting and notifying must use this same
     * object.
     */
    private static Object mThreadWaitObj = new Object();
    
    private int EWFN_CPID;
	// Last broadcasted connection status.
    /**
     * Static and starts at -1. VPN-driven teardown in handleVpnStateChange happens only when this
     * is 1.
     */
    /**
     * Static, so the value is shared by every instance of the service within the process.
     */
    /**
     * Starts at -1, the same value as HOTSPOT_STATUS_ERROR, so before any status is stored the
     * current and previous status both read as ERROR.
     */
    private static int mCurrentStatus = -1;
    private static int mPreviousStatus = -1;
	/**
	 * Static, so these flags are shared by every instance of the service. NetworkState sets both
	 * of them, while WifiNetworkState sets only this one.
	 */
    /**
     * Static, so these flags are shared by every instance of the service in the process and keep
     * their value across instances.
     */
    private static AtomicBoolean mNetworkStateChange = new AtomicBoolean(false);
	// To track whether we see mobile and WiFi state changes
    private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
    // VPN state change details.
    /**
     * Static, so the marker is shared across instances; handleVpnStateChange always sets it back
     * to false when done.
     */
    private static AtomicBoolean mVpnStateChange = new AtomicBoolean(false);
    /**
     * HashMap is not synchronized. Since this map is static and shared, any access from more than
     * one thread needs outside locking.
     */
    static Map<String,Integer> IntentMap    = new HashMap<String, Integer>();
    /**
     * Static and starts true. Only eval mode changes it, so outside eval mode isScanning always
     * returns true.
     */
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
	/** State information **/
    /* hotspot apis */
    /* cached objects */
	// Hotspot core interface.
    // application modules
	// Background service of the Hotspot SDK.
    private Hotspot              mHotspot              = null;
	// Hotspot service enable/scheduling services.
    private HotspotScheduler     mHotspotScheduler     = null;
    private HotspotRadioControl  mHotspotRadioControl  = null;
    /* Session reporting */
    // Helper objects for this service
    private HotspotSessionReporter mSessionReporter;

    private Handler              mHandler               = null;
	/** Intent Broadcast receiver set up when service goes active */
    private HotspotBroadcastReceiver mBroadcastReceiver;
    private DeferredJobService   mLoginJobService;
    // when we run the jobscheduler, we cache a reference to it so we can tell
    // the scheduler when we're done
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

    /* wifi manager */
    /** controls the wifi radio */
    private WiFiManager          mWm                    = null;
    /* location manager */
    private LocationManager      mLm                    = null;
    /** Last location fix. */
    private Location             mLastFix               = null;
    
    private Alarm   mUsageSummaryDailyUpdateAlarm;
    private Alarm   mUsageSummaryWeeklyUpdateAlarm;
    private Alarm   mUsageSummaryMonthlyUpdateAlarm;    
    
    private NetworkInfo mVpnStateChangeInfo;
    // vpn related
    private Network mVpnStateChangeNet;
    /**
     * Tri-state: null means no flag-based VPN event is pending. It is cleared together with the
     * two fields above after every handling.
     */
    /**
     * Boxed Boolean, so null is a third state besides true and false. Unboxing it while null
     * throws NullPointerException.
     */
    private Boolean mVpnStateChangeFlag;
	// Network info from the latest network state change
    private NetworkInfo mNetworkStateChangeInfo;

    /** Set when a disconnect occurred. */
	private boolean mDisconnectOccurred = false;
    /* flag indicating whether a profile update is in progress */
	// Used to determine if the profile update task is already running
	// and to block new profile update requests from being submitted.
	private AtomicBoolean mProfileUpdateRunning = new AtomicBoolean(false);
	private HotspotStatistics mHotspotStatistics = null;
	private IntelligentNetworkManager mIntelligentNetworkManager = null;
	private HysteresisHelper mWifiConnectivityOverride = null;
	private HotspotQoE.WifiQoEOverride mWifiQoEOverride = null;
    /** Assess quality of currently associated network */
	private HotspotQoE mHotspotQoE = null;
	public boolean mEulaNoticeDisplayed = false;
    // Keep track of various portions of our program that have worker threads
    // running
	private AtomicInteger mOutstandingThreads = new AtomicInteger(0);
	private Timer mConnectToTimer = null;
	private HotspotConnectivityStateStore mConnStore = null;
	private HotspotOftSeenStore mOftSeenStore = null;
    /** used to clear the failed AP list */
	private boolean mClearBlacklist = false;
	private boolean mProcessingFix = false;
    /** identifies the current network */
	private String mCurrentSsid = null;
    /**
     * Stored together with mCurrentSsid and persisted under "current-bssid".
     */
	private String mCurrentBssid = null;
    /** location BSSID, persisted in preferences */
	private String mLocationBssid = null;
    /** The name of the network we temporarily enabled. */
    /** Current (incomplete) terms and conditions agreement */
	private String mTCSsid = null;
    /** The BSSID of the network we temporarily enabled. */
    /**
     * A pending agreement exists only while both mTCSsid and this field are set.
     */
	private String mTCBssid = null;
	private Bundle mTCBundle = null;
    /**
     * Number of consecutive scans in which the pending agreement network was not seen.
     */
	private int mTCScanStrikes = 0;
	private Thread mAutoSignupThread = null;
	private AtomicBoolean mSignupInProgress = new AtomicBoolean(false);
	private long mAliveCheckStart = 0L;
    /**
     * When true, doHotspotLogin runs an alive check on the current session instead of starting a
     * new one.
     */
	public boolean mDoingPeriodicAliveCheck = false;
	private boolean mDoingPassiveModeReport = false;
	private boolean mEvalModeAvailable = false;
    // When set, start requests are ignored.
	private boolean stopFlag = false;
    /**
     * Holds the id of the most recent onStart call.
     */
	private AtomicInteger mStartId = new AtomicInteger(0);
	private boolean mLoginRunning = false;
    /* test network (alive check) */
	private Timer mAliveCheckTimer = null;
    /**
     * Non-null while an alive check is running; the timer task clears it.
     */
	private Thread mAliveCheckThread = null;
    /* aggregation reporting */
    /** Aggregate stats reporting thread */
	private Thread mReportThread = null;
	private HotspotAnalytics mAnalytics = null;
    /* Analytics reporting */
	private AnalyticsReporter mAnalyticsReporter = null;
    /** Post login round trip supplemental information */
	HotspotPostLoginInfo mPostLoginInfo = new HotspotPostLoginInfo();
	/**
	 * Starts at 1, so the first APState intent after construction is dropped and the second is
	 * handled.
	 */
	private int numAPStateChangeReceived = 1;
    /** HotspotPolicy */
    /** Core stack policy control */
	private HotspotPolicy mHotspotPolicy = null;
	private Geocoder mGeocoder = null;
	private Thread mMessageQueueThread = null;
    /**
     * onStart enqueues on this without a null check, so it must exist before the first start
     * request.
     */
	HotspotMQueue mMq = null;
    /* list of alive check headers */
	private HashMap<String, String> mAliveCheckHeaders = null;
	private HotspotNetworkCallback mNetworkCallback = null;
    // low cost mode related
	private LowCostMode mLowCostMode = null;

	/**
	 * Device identification information.
	 */
	private Hotspot.DeviceIdentifiers mDeviceIdentifiers = new Hotspot.DeviceIdentifiers();

    /* lock for the aggregate report thread */
	/**
	 * Fair semaphore with one permit, acting as a FIFO mutex around aggregate reports.
	 */
	private Semaphore mAggregateReportLock = new Semaphore(1, true);
	// Released by the message queue thread when it halts.
    // Signaled when the message queue looper thread terminates.
	/**
	 * Starts with zero permits, so an acquire blocks until something releases it.
	 */
	private Semaphore mServiceStopLock = new Semaphore(0, true);

	/** Forwards location updates to setFix(); a disabled provider clears the fix */
	private LocationListener mLocListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			HotspotService.this.setFix(l);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// A disabled provider clears the fix rather than keeping a stale location.
			HotspotService.this.setFix(null);
		}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	boolean mLoginSuccess = false;
	/**
	 * Each scan has its own lock, which also serves as the monitor for its retry wait. Scans of
	 * different kinds therefore never block each other.
	 */
	final Object vpnNetworkLock = new Object();
	final Object wifiNetworkLock = new Object();
	final Object cellularLock = new Object();
	SchedulerForScanList mScanListScheduler = new SchedulerForScanList(false);
	private final UpdateDbMonitor updateDbMonitor = new UpdateDbMonitor();
	private final Object UPDATE_LOCK = new Object();
	SchedulerForPeriodicLogin mPeriodicLoginScheduler = new SchedulerForPeriodicLogin(false);

	public static void init(Context applicationContext) {
		VpnControllerPwf.vpnInit(applicationContext);
	}

	/**
	 * Broadcast a request for a device identifiers update.
	 *
	 * @param context
	 *            valid context
	 */
	private static void requestIdentifiersUpdate(Context context) {
		final Intent i = new Intent("com.ixvirio.hotspot.service.action.DEVICE_IDENTIFIERS_UPDATE");
		// Limiting the broadcast to this package keeps other apps from receiving it.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

	/**
	 * Set local device identifiers to improve accuracy of HS reporting and
	 * signup capability. This should be called by the application using the
	 * HotspotService
	 *
	 * @param ctx
	 *            activity context
	 * @param identifiers
	 *            device identifiers to set
	 */
	@SuppressLint("CommitPrefEdits")
	public static void setIdentifiers(Context ctx,
			Hotspot.DeviceIdentifiers identifiers) {
		if (identifiers == null) {
			return;
		}

		// Deal with nulls
		if ((identifiers.imei != null)
				&& (identifiers.imei.equals("0") || identifiers.imei.length() == 0)) {
			identifiers.imei = null;
		}
		if ((identifiers.meid != null)
				&& (identifiers.meid.equals("0") || identifiers.meid.length() == 0)) {
			identifiers.meid = null;
		}

		// Move hex-prefixed or over-long IMEI values to the MEID field
		if (identifiers.imei != null) {
			// Empty or "0" values were nulled above, so substring(0, 1) always has a character to
			// read here. A value starting with A-F, e.g. "A1000009...", is taken as an MEID.
			if (identifiers.imei.substring(0, 1).matches("[A-Fa-f]")) {
				identifiers.meid = identifiers.imei;
				identifiers.imei = null;
			} else if (identifiers.imei.length() > 16) {
				identifiers.meid = identifiers.imei;
				identifiers.imei = null;
			}
		}

		// Catch case where an IMEI ends up in MEID field instead
		if (identifiers.meid != null
				&& !identifiers.meid.substring(0, 1).matches("[A-Fa-f]")
				&& identifiers.meid.length() <= 16) {
			identifiers.imei = identifiers.meid;
			identifiers.meid = null;
		}

		if (identifiers.iccid != null && identifiers.iccid.isEmpty()) {
			identifiers.iccid = null;
		}
		if (identifiers.wifiMac != null) {
			// Colons are stripped and letters lowercased, e.g. "AA:BB:CC:00:11:22" becomes
			// "aabbcc001122".
			identifiers.wifiMac = identifiers.wifiMac.replaceAll(":", "")
					.toLowerCase();
			if (identifiers.wifiMac.isEmpty()) {
				identifiers.wifiMac = null;
			}
		}
		if (identifiers.operatorName != null && identifiers.operatorName.isEmpty()) {
			identifiers.operatorName = null;
		}
		if (identifiers.phoneNumber != null && identifiers.phoneNumber.isEmpty()) {
			identifiers.phoneNumber = null;
		}
		if (identifiers.androidId != null && identifiers.androidId.isEmpty()) {
			identifiers.androidId = null;
		}
		if (identifiers.advertId != null && identifiers.advertId.isEmpty()) {
			identifiers.advertId = null;
		}

		// Default null value to false
		if (identifiers.limitTracking == null) {
			identifiers.limitTracking = false;
		}

		// For local storage (cache), write out new identifiers and trigger update
		final SharedPreferences sp = ctx.getSharedPreferences(
				"hotspotservice", 0);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("device-identifier-new", identifiers.toJson().toString());
		spe.commit();

		// The merged result is used only to decide whether to start the service; this method does
		// not store it.
		final Hotspot.DeviceIdentifiers merged = new Hotspot.DeviceIdentifiers();
		// The service is started only when the advert ID or tracking limit was added or changed.
		if (meldDeviceIdentifiers(getIdentifiers(ctx, true), identifiers, merged)) {
			Hotspot.hotspotLog("HotspotService", 4,
					"setIdentifiers - update finished.  Attempting to jumpstart service.");
			final Intent i = new Intent(
					"com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated");
			i.setPackage(ctx.getPackageName());
			ctx.startService(i);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void setCurrentIdentifiers(Hotspot.DeviceIdentifiers identifiers) {
		final SharedPreferences sp = mContext.getSharedPreferences(
				"hotspotservice", 0);
		final SharedPreferences.Editor spe = sp.edit();
		spe.putString("device-identifier", identifiers.toJson().toString());
		spe.commit();
	}

	/**
	 * Obtain the stored current and new device identifiers.
	 *
	 * @param context
	 *            activity context
	 * @return array of current and new device identifiers
	 */
	private static Hotspot.DeviceIdentifiers[] getIdentifiers(Context context) {
		// Index 0 holds the current identifiers, index 1 the new ones.
		return new Hotspot.DeviceIdentifiers[] {
				getIdentifiers(context, true), getIdentifiers(context, false) };
	}

	private static Hotspot.DeviceIdentifiers getIdentifiers(Context context,
			boolean current) {
		final SharedPreferences sp = context.getSharedPreferences(
				"hotspotservice", 0);

		String json = sp.getString(
				(current) ? "device-identifier" : "device-identifier-new", null);
		// A missing or unparsable entry yields an empty DeviceIdentifiers, never null, so callers
		// can read fields directly.
		if (json != null) {
			try {
				return new Hotspot.DeviceIdentifiers(new JSONObject(json));
			}
			catch (JSONException je) {
				Hotspot.hotspotLog("HotspotService",
						"Exception from JSON conversion: " + je.toString());
			}
		}

		return new Hotspot.DeviceIdentifiers();
	}

	/**
	 * Meld current device identifiers with newly provided ones, populating destination
	 * without mucking with current and new device identifers. Update the ad tracking
	 * identifier and ad tracking limit if either was previously not stored or if there
	 * was a change.
	 *
	 * @param currentIdentifiers
	 *            device identifiers from previous poll
	 * @param newIdentifiers
	 *            recently obtained device identifiers
	 * @param meldDst
	 *            the destination for melded identifiers
	 * @return true if details should be posted to server,<br>
	 *         false otherwise
	 */
	private static boolean meldDeviceIdentifiers(
			Hotspot.DeviceIdentifiers currentIdentifiers,
			Hotspot.DeviceIdentifiers newIdentifiers,
			Hotspot.DeviceIdentifiers meldDst) {
		boolean needPropertiesUpdate = false;

		// Hardware and operator values always come from the new identifiers;
		// androidId, advertId and limitTracking keep the current value when
		// the new one is null.
		meldDst.imei = newIdentifiers.imei;
		meldDst.meid = newIdentifiers.meid;
		meldDst.iccid = newIdentifiers.iccid;
		meldDst.wifiMac = newIdentifiers.wifiMac;
		meldDst.operatorName = newIdentifiers.operatorName;
		meldDst.phoneNumber = newIdentifiers.phoneNumber;
		// Case table for the advert ID and limitTracking. If current is set and new is null,
		// current is kept with no update. If current is set and differs, new is taken and an
		// update is flagged. If current is null and new is set, new is taken and an update is
		// flagged. If both are null or equal, current is kept. Example: current "x", new "y" gives
		// "y" and true; current "x", new null gives "x" and false.
		if (currentIdentifiers.androidId != null
				&& newIdentifiers.androidId == null) {
			meldDst.androidId = currentIdentifiers.androidId;
		} else {
			meldDst.androidId = newIdentifiers.androidId;
		}
		if (currentIdentifiers.advertId != null
				&& newIdentifiers.advertId == null) {
			meldDst.advertId = currentIdentifiers.advertId;
		} else if (currentIdentifiers.advertId != null
				&& !currentIdentifiers.advertId
						.equals(newIdentifiers.advertId)) {
			meldDst.advertId = newIdentifiers.advertId;
			needPropertiesUpdate = true;
		} else if (currentIdentifiers.advertId == null
				&& newIdentifiers.advertId != null) {
			meldDst.advertId = newIdentifiers.advertId;
			needPropertiesUpdate = true;
		} else {
			meldDst.advertId = currentIdentifiers.advertId;
		}

		if (currentIdentifiers.limitTracking != null
				&& newIdentifiers.limitTracking == null) {
			meldDst.limitTracking = currentIdentifiers.limitTracking;
		} else if (currentIdentifiers.limitTracking != null
				&& !currentIdentifiers.limitTracking
						.equals(newIdentifiers.limitTracking)) {
			meldDst.limitTracking = newIdentifiers.limitTracking;
			needPropertiesUpdate = true;
		} else if (currentIdentifiers.limitTracking == null
				&& newIdentifiers.limitTracking != null) {
			meldDst.limitTracking = newIdentifiers.limitTracking;
			needPropertiesUpdate = true;
		} else {
			meldDst.limitTracking = currentIdentifiers.limitTracking;
		}

		return needPropertiesUpdate;
	}

	/****************************************************************************
	 * Set the login Job Service *
	 ****************************************************************************/
	public void setLoginJobService(DeferredJobService js) {
		mLoginJobService = js;
	}

	/****************************************************************************
	 * Set the Scheduler Job Service *
	 ****************************************************************************/
	public void setSchedulerJobService(DeferredJobService js) {
		mSchedulerJobService = js;
	}

	/****************************************************************************
	 * Initialise an Intent map *
	 ****************************************************************************/
	private void initialiseIntentMap() {
		// The map is static and filled only once while empty; later instances reuse it. Login
		// codes are 0-11 and health-check codes are 100-102.
		if (IntentMap.size() == 0) {
			IntentMap.put("com.ixvirio.hotspot.LOGIN_STARTED", 0);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED",
					100);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_FAILED", 1);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED",
					101);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT", 2);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED",
					3);
			IntentMap.put("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL",
					102);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT",
					11);
			IntentMap.put("com.ixvirio.hotspot.LOGIN_SUCCESSFUL", 4);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_FAILED", 5);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_STARTED", 6);
			IntentMap.put("com.ixvirio.hotspot.LOGOUT_COMPLETED", 7);
			IntentMap.put("com.ixvirio.hotspot.ALIVE", 8);
			IntentMap.put("com.ixvirio.hotspot.NOT_ALIVE", 9);
			IntentMap.put("com.ixvirio.hotspot.ALIVE_STARTED", 10);
		}
	}

	/****************************************************************************
	 * Stop the service call *
	 ****************************************************************************/
	private boolean stopService(int stopId) {
		// The stop request is recorded even when the id does not match the latest start.
		mServiceStopRequested = true;

		// Note: if this isn't from the last invocation of onStart(), then
		// the call will fail, in which case we need to wait for the next call
		// to come.
		if (stopId != mStartId.get()) {
			return false;
		}

		Hotspot.hotspotLog("HotspotService", 4,
				"stopService: trying to stop service now (id=" + stopId + ")");
		if (stopSelfResult(stopId)) {
			Hotspot.hotspotLog("HotspotService", 4,
					"stopService - Successfully invoked stopSelfResult("
							+ stopId + ")");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The idea behind this routine is to act as a large message queue wait
	 * queue.
	 */
	private void serviceMessageLooper() {

		// Various things use messaging handled by this looper.  Rather than
		// have a thread for each set, create one for the lot.
		if (!completeStartup()) {
			Hotspot.hotspotLog("HotspotService", 5,
					"Startup not complete.  Set service not ready.");
			mServiceReady = false;
		} else {
			// Ensure auto signups kick in immediately
			checkAutoSignup();
		}

		do {
			try {
				// Message codes: 0 is a start intent, 1 is a broadcast, 2 is stop (logged only),
				// and anything else is logged as unknown.
				final HotspotMQueue.HotspotMQueueMsg msg = mMq.dequeue(-1L);
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: msg=" + msg);
				if (msg == null) {
					// Should never occur
					Hotspot.hotspotLog("HotspotService",
							"serviceMessageLooper: empty message?");
					// In a do-while loop, continue still checks mServiceLooperRunning.
					continue;
				}
				if (msg.what == 0) {
					// Start message
					mServiceStopRequested = false;
					final Intent i = (Intent) msg.obj;

					// After an identifiers update, retry the startup before
					// handling the intent; skip the intent if it still fails.
					if ("com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated".equals(
							i.getAction())) {
						Hotspot.hotspotLog("HotspotService", 4,
								"serviceMessageLooper - retrying completeStartup.");
						if (!completeStartup()) {
							mServiceReady = false;
							decrementOutstandingThreads("ON_START_MSG (stopping service)");
							continue;
						}
						mServiceReady = true;
					}

					onHandleIntent(i, msg.arg1);
					decrementOutstandingThreads("ON_START_MSG");
				} else if (msg.what == 1) {
					// Broadcast receive message
					mBroadcastReceiver.handleIntent(mContext, (Intent) msg.obj);
					decrementOutstandingThreads("ON_RECEIVE_MSG");
				} else if (msg.what == 2) {
					// Stop message
					Hotspot.hotspotLog("HotspotService", "ServiceHandler: stopping");
				} else {
					Hotspot.hotspotLog("HotspotService",
							"ServiceHandler: unknown messsage type: "
									+ msg.what);
				}

			} catch (Throwable t) {
				Hotspot.hotspotLog("HotspotService", "serviceMessageLooper: "
						+ t.toString());
			}

			// Loop until mServiceLooperRunning is cleared
		} while (mServiceLooperRunning);
	}

	/**
	 * @brief Add user credentials for hotspot use
	 * @param id
	 * @param username
	 * @param password
	 */
	public boolean serviceCredentialAdd(int id, String username, String password) {
		return mHotspot.hotspotCredentialAdd(id, username, password);
	}

	/**
	 * @brief Delete user credentials from hotspot use
	 * @param id
	 */
	public boolean serviceCredentialDelete(int id) {
		// The credential-delete handling runs whether or not the delete succeeded, and the
		// delete's own result is returned.
		boolean ret = mHotspot.hotspotCredentialDelete(id);
		handleCredentialDelete(id);
		return ret;
	}

	/**
	 * @brief Return list of credentials to the caller
	 */
	public List<Map<String, Object>> serviceCredentialList() {
		DSServerRequest serverRequest = new DSServerRequest();
		return serverRequest.credentialList();
	}

	/**
	 * Service object we return to API binders.
	 */

	@Override
	public IBinder onBind(Intent intent) {

		Hotspot.hotspotLog("HotspotService", "onBind");
		// This is balanced by decrementOutstandingThreads in onUnbind.
		incrementOutstandingThreads("onBind");

		// A new stub is built for each onBind. Every call that needs the core returns -1, false or
		// null while mHotspot is null.
		IHotspotService.Stub service = new IHotspotService.Stub() {

			public boolean isReady() {
				if (mHotspot == null) {
					return false;
				} else {
					return true;
				}
			}

			public String uuid() {
				if (mHotspot != null) {
					return mHotspot.hotspotUuid();
				}
				return null;
			}

			public String version() {
				return Hotspot.hotspotVersion();
			}

			public boolean canLogout() {
				return mHotspot != null ? mHotspot.hotspotCanLogout() : false;
			}

			public void login() {
				Hotspot.hotspotLog("HotspotService", "api login");
				HotspotService.this.setHotspotLogin("Login API");
			}

			public void testNetwork() {
				HotspotService.this.setTestNetwork();
			}

			public void logout() {
				HotspotService.this.setHotspotLogout();
			}

			public int accountExists(String username, String password) {
				return mHotspot != null ? mHotspot.hotspotAccountExists(username, password) : -1;
			}

			public boolean accountAddDevice() {
				return mHotspot != null ? mHotspot.hotspotAccountAddDevice() : false;
			}

			public int accountCreate(String username, String password, boolean eula) {
				return mHotspot != null ? mHotspot.hotspotAccountCreate(username, password, eula) : -1;
			}

			public int accountEdit(int account_flags) {
				return mHotspot != null ? mHotspot.hotspotAccountEdit(account_flags) : -1;
			}

			public boolean credentialAdd(int provider, String username, String password) {
				return mHotspot != null ? serviceCredentialAdd(provider, username, password) : false;
			}

			public boolean credentialDelete(int id) {
				return mHotspot != null ? serviceCredentialDelete(id) : false;
			}

			public boolean credentialEdit(int id, String username, String password) {
				return mHotspot != null ? mHotspot.hotspotCredentialEdit(id, username, password) : false;
			}

			public List<HashMap<String, Object>> locationSearch(String query, double latitude, double longitude,
					double minLatitude, double minLongitude, double maxLatitude, double maxLongitude, int score_floor,
					int results_max, int page, boolean details, int screen_width, int screen_height, int cluster_dist) {

				// This is unsupported and always returns null, so callers must handle null.
				Hotspot.hotspotLog("HotspotService", "locationSearch called (unsupported)");

				return null;
			}

			public HashMap<String, Object> metaData(String bssid, int options) {
				Hotspot.hotspotLog("HotspotService", "metaData called (unsupported)");

				return null;
			}

			public float metaDataUpload(String bssid, int options, String market_text, String market_telephone,
					int rating, List<String> tags, String log_message, String reason, String contact, int sync) {
				// This is unsupported and always returns 0.0.
				Hotspot.hotspotLog("HotspotService", "metaDataUpload called (unsupported)");

				return (float) 0.0;
			}

			public String hotspotMessage() {
				return mHotspot != null ? mHotspot.hotspotHotspotMessage() : null;
			}

			public boolean getEasyWiFiNetworkEnabled() {
				return Hotspot.hotspotEasywifiNetworkIsEnabled(HotspotService.this);
			}

			public boolean setEasyWiFiNetworkEnabled(boolean on_state, boolean account_destruction_complete) {
				boolean result = false;
				if (mHotspot != null) {
					// Enabling returns the core's own result. Disabling reports true whenever the
					// core exists.
					if (on_state) {
						result = mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID,
								account_destruction_complete);
					} else {
						mHotspot.hotspotEasywifiNetworkDisable();
						result = true;
					}
				}
				return result;
			}

			/**
			 * @return If Hotspot Device radio control is enabled
			 */
			public boolean isRadioControlEnabled() {
				return mHotspotRadioControl != null ? mHotspotRadioControl.isRadioControlOn() : false;
			}

			/**
			 * Turns radio control on or off.
			 */
			public void setRadioControlEnabled(boolean on) {
				if (mHotspotRadioControl != null) {
					mHotspotRadioControl.turnRadioControl(on);
				}
			}

			public boolean getCommunityMessageEnabled() {
				return mHotspot != null ? mHotspot.hotspotCommunityMessageIsEnabled() : false;
			}

			public boolean setCommunityMessageEnabled(boolean on_state) {
				boolean result = false;
				if (mHotspot != null) {
					if (on_state) {
						// The account flag (1 for on, 0 for off) is edited first, and the message
						// is toggled only if that edit returns 0. True needs both steps to
						// succeed. A toggle that fails after a good edit leaves the account flag
						// changed.
						if (mHotspot.hotspotAccountEdit(1) == 0) {
							if (mHotspot.hotspotCommunityMessageEnable()) {
								result = true;
							}
						}
					} else {
						if (mHotspot.hotspotAccountEdit(0) == 0) {
							if (mHotspot.hotspotCommunityMessageDisable()) {
								result = true;
							}
						}
					}
				}
				return result;
			}

			public boolean registrationIsComplete() {
				return (getRegState() == 150);
			}

			public boolean mapIsBroken() {
				return mHotspot != null ? mHotspot.hotspotMapIsBroken() : false;
			}

			public List<Map<String, Object>> history() {
				Hotspot.hotspotLog("HotspotService", "history called (unsupported)");

				return null;
			}

			public List<Map<String, Object>> credentialList() {
				return mHotspot != null ? serviceCredentialList() : null;
			}

			public List<Map<String, Object>> providerList(String threeG) {

				if (mHotspot != null) {
					DSServerRequest sr = new DSServerRequest();
					return sr.providerList(threeG);
				}

				return null;
			}

			public void hideServiceNotification() {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().hideNotification(false);
				}
			}

			public void showServiceNotification() {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().showNotification();
				}
			}

			public void postServiceNotification(String text, int icon, int flags) {
				if (mHotspot != null) {
					HotspotNotificationManager.getInstance().postNotification(text, icon, flags);
				}
			}

			public void setLocationFix(Location l) {
				HotspotService.this.setFix(l);
			}

			public void clearLocationFix() {
				// Passing null to setFix clears the fix.
				HotspotService.this.setFix(null);
			}

			public boolean isBlacklisted(String ssid_string, String bssid) {
				boolean result = false;
				if (mHotspot != null) {
					ScanList sl = getScanList();
					result = sl.isBlacklisted(new SSID(ssid_string), bssid);
				}
				return result;
			}

			public void setRegistration(int state) {
				if (mHotspot != null) {
					mHotspot.hotspotSetRegistration(HotspotService.this, state);
				}
			}

			public void register(int mode) {
				if (mHotspot != null) {
					// Registration runs only when startSignup returns true.
					if (startSignup()) {
						doHotspotRegister(mode);
					}
				}
			}

			public void connectTo(String ssid_string, String bssid, boolean bypassBlacklist) {
				if (mHotspot != null) {
					// The manual-connect flag is set before the connect starts.
					HotspotService.this.setManualConnect(true);
					doConnectTo(ssid_string, bssid, bypassBlacklist);
				}
			}

			public void disableNetwork(String ssid_string, String bssid) {
				if (mHotspot != null) {
					doDisableNetwork(ssid_string, bssid);
				}
			}

			public String getTC(String ssid_string, String bssid) {
				return mHotspot != null ? _getTC(ssid_string, bssid) : null;
			}

			public boolean acceptTC(String ssid_string, String bssid) {
				return mHotspot != null ? _acceptTC(ssid_string, bssid) : false;
			}

			public boolean isInProfileDB(String ssidString, String bssid) {
				boolean isWispr = false;
				if (mHotspot != null) {
					ScanList sl = getScanList();
					SSID ssid = new SSID(ssidString, bssid);

					if (ssid.isValid()) {
						try {
							// An invalid SSID or unknown security yields false rather than an
							// exception.
							isWispr = isInProfileDb(ssid, sl.entry(ssid).isSecure());
						} catch (SecurityUnknownException e) {
							Hotspot.hotspotLog("HotspotService", "Unable to determine security for " + ssidString);
						}
					}
				}
				return isWispr;
			}

			public void emptyPreferredList(int maxEntries, boolean includingCurrentNetwork) {
        HotspotService.this.trimPreferredList(maxEntries, includingCurrentNetwork);
			}

		};

		return service;
	}

	public boolean onUnbind(Intent intent) {
		if (mHotspot == null) {
			Hotspot.hotspotLog("HotspotService", "onUnbind: no hotspot object");

		}
		checkServiceThread();
		decrementOutstandingThreads("onUnbind");
		// Returning false means the system will not call onRebind for later binds.
		return false;
	}
	
	public ScanList getScanList() {
	  // A fresh ScanList is returned on every call.
	  return new ScanList();
	}

	private boolean initializeDeviceId(int deviceIdMode, Hotspot.DeviceIdentifiers ids) {
		boolean changed = false;

		// This is the same preferences file that setSimLockCarrierCodes writes.
		SharedPreferences sp = this.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		String deviceId = sp.getString("device-id", null);

		switch (deviceIdMode) {
			case 2:
				// Use the advertising ID
				Hotspot.hotspotLog("HotspotService", "(ADVERT) Using ad ID as device ID");
				// The ad ID is used even when a saved ID exists, so a new ad ID is reported as a
				// change.
				ids.deviceId = ids.advertId;
				break;
			case 3:
				// Random device-id. Generate one if we haven't already done so
				if (deviceId == null) {
					Hotspot.hotspotLog("HotspotService", "(RANDOM) Using random UUID as device ID");
					ids.deviceId = UUID.randomUUID().toString();
				} else {
					Hotspot.hotspotLog("HotspotService", "(RANDOM) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
			case 999:
				// Use Android provided ID
				if (deviceId == null) {
					Hotspot.hotspotLog("HotspotService", "(NEVER) Using AnroidID as device ID");
					ids.deviceId = ids.androidId;
				} else {
					Hotspot.hotspotLog("HotspotService", "(NEVER) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
			default:
				// Prefer device id based on imei
				if (deviceId == null) {
					if (ids.imei != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using IMEI as device ID");
						ids.deviceId = ids.imei;
					} else if (ids.meid != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using MEID as device ID");
						ids.deviceId = ids.meid;
					} else if (ids.wifiMac != null) {
						Hotspot.hotspotLog("HotspotService", "(default) Using WiFi MAC as device ID");
						ids.deviceId = ids.wifiMac;
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "(default) Using saved device ID as device ID");
					ids.deviceId = deviceId;
				}
				break;
		}

		// Only a non-null ID that differs from the saved one counts as a change. In the default
		// mode with no IMEI, MEID or MAC, ids.deviceId is left as passed in and false is returned.
		// This method reads the saved ID but never writes it back.
		if (ids.deviceId != null) {
			if (!ids.deviceId.equals(deviceId)) {
				changed = true;
			}
		}

		return changed;
	}

	private void setSimLockCarrierCodes() {
		// Sim lock
		String codes = mHotspotPolicy.getValueString("sim-lock-carrier-codes");
		// A missing policy value leaves any previously stored codes untouched. commit writes
		// synchronously.
		if (codes != null) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			SharedPreferences.Editor se = sp.edit();
			se.putString("sim-lock-carrier-codes", codes);
			se.commit();
		}
	}

	private Hotspot.CoreConfiguration initializeCoreConfig() {
		// Set up out core configuration parameters.
		Hotspot.CoreConfiguration config = new Hotspot.CoreConfiguration();
		// Upload mode defaults to 0 when the policy lacks it. maxGreyShade has no default here.
		config.logUploadMode = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
    config.maxGreyShade = mHotspotPolicy.getValueInteger("max-grey-shade");
    return config;
	}

	public void onCreate() {
		super.onCreate();

		mContext = getApplicationContext();

		initLog(mContext);

		Hotspot.hotspotLog("HotspotService", 4, "onCreate - start, " + mContext);

		mServiceStopRequested = false;

		stopFlag = false;
		mDoQoSCheckAtLoginComplete = false;

		mEvalModeAvailable = isEvalModeSupported();

		// If this fails, nothing below is created. Policy, reporters, scheduler and the looper
		// stay null, and only stopFlag records the failure.
		if (!selectWiFiManager()) {
			Hotspot.hotspotLog("HotspotService", "onCreate unable to set WiFiManager: stopFlag set");
			stopFlag = true;
			stopSelf();
		} else {
			// This is set only on the success path, unlike mContext, which initLog needs before
			// the check.
			mServiceContext = this;

			setHotspotServiceCreationTime((new Date()).getTime());
			setHotspotServiceAccumulatedWaitTime(0);

			mHotspotPolicy = new HotspotPolicy(this);
			mAnalyticsReporter = new AnalyticsReporter(this);
			mLowCostMode = new LowCostMode(mHotspotPolicy);

			mHotspotRadioControl = new HotspotRadioControl();
			mSessionReporter = new HotspotSessionReporter(this, isSignupComplete(this), mAnalyticsReporter);
			mHotspotScheduler = new HotspotScheduler();

			EWFN_CPID = mHotspotPolicy.getValueInteger("ewfn-cpid");

			TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
			TrafficStats.setAllStatsPolicies(mHotspotPolicy.getDictOfDicts("traffic-stats"));

			ApplicationInfo ai = mContext.getApplicationInfo();
			if (ai != null) {
				// FLAG_SYSTEM is bit 0, so comparing the masked flags with 1 is the same as
				// testing them for nonzero.
				if ((ai.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 1) {
					// installed as a system app
					HotspotRadioControl.disableWifiWatchdog(mContext);
				}
			}

			restoreStateOnCreate();

			mAnalytics = HotspotUtil.selectHotspotAnalytics(mContext);

			// The policy RSSI limits are applied only while both bounds read 1. Any other stored
			// range is kept.
			if (mHotspotRadioControl.getRssiMin() == 1 && mHotspotRadioControl.getRssiMax() == 1) {
				mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
					mHotspotPolicy.getValueInteger("rssi-limit-max"));
			}

			mLm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			mBroadcastReceiver = new HotspotBroadcastReceiver();
			mBroadcastReceiver.register();

			mMq = new HotspotMQueue();

			boolean cvnDisabled = cvnDisabled();
			if (!cvnDisabled) {
				Hotspot.hotspotLog("HotspotService", "CVN enabled");
			} else {
				Hotspot.hotspotLog("HotspotService", "CVN disabled");
			}

			Hotspot.hotspotLog("HotspotService", 4, mHotspotPolicy.dumpDefaultClientPolicy());
			Hotspot.hotspotLog("HotspotService", 4, mHotspotPolicy.toString());

			// Initialize, if necessary, the VPN controller.
			initVPNController();

			handleDefaultStartupValues();

			// GPS use is controlled by policy
			if (mHotspotPolicy.getValueBoolean("connection-history-location-use-gps")) {
				Hotspot.hotspotLog("HotspotService", "GPS available for use");
			} else {
				Hotspot.hotspotLog("HotspotService", "GPS NOT available for use");
			}

			mHandler = new Handler();

			mHotspotStatistics = new HotspotStatistics();

			mHotspotQoE = new HotspotQoE();

			// Start reading the wifi quality override policy
			mWifiQoEOverride = new HotspotQoE.WifiQoEOverride();
			// Each override loads its policy values before it is added, so the policy never
			// consults an unloaded override.
			mWifiQoEOverride.updatePolicy();
			mHotspotPolicy.addOverride(mWifiQoEOverride);

			mIntelligentNetworkManager = new IntelligentNetworkManager(this);
			mIntelligentNetworkManager.updatePolicy();
			mHotspotPolicy.addOverride(mIntelligentNetworkManager);

			// Set up the scheduler alarm, scheduling from now.
			mHotspotScheduler.setPreviousSchedulerRunTime();
			setSchedulerAlarm();
			mHotspotScheduler.setNextSchedulerRunTime();

			// This can be run synchronously.
			bootStrapSchedulerTasks();

			// Initialize Blackhole singleton
			Blackhole.getInstance().init(mContext, mHotspotPolicy);

			// Usage Summary schedulers
			mUsageSummaryDailyUpdateAlarm = new Alarm(this, "usageSummary.Day");
			mUsageSummaryWeeklyUpdateAlarm = new Alarm(this, "usageSummary.Week");
			mUsageSummaryMonthlyUpdateAlarm = new Alarm(this, "usageSummary.Month");

			// ready to init the Usage Summary & schedule alarms
			initUsageSummary();

			// The looper thread is started last, after every field above has been assigned.
			mMessageQueueThread = new Thread(new Runnable() {
				public void run() {
					try {
						mServiceLooperRunning = true;
						serviceMessageLooper();
					} catch (Throwable t) {
						Hotspot.hotspotLog("HotspotService", "Throwable in message looper: " + t.toString());
						Hotspot.hotspotLogStackTrace("HotspotService", t);
					} finally {
						mMessageQueueThread = null;
						mServiceLooperRunning = false;
						// Released in finally so that a thread waiting on mServiceStopLock wakes
						// even when the looper ends by a Throwable. The fair semaphore starts at
						// 0, so each halt frees exactly one waiter.
						mServiceStopLock.release();
						Hotspot.hotspotLog("HotspotService", 4, "Message queue thread is halting.");
					}
				}
			});

			mMessageQueueThread.start();

			Hotspot.hotspotLog("HotspotService", 4, "onCreate - end");
		}
	}

	// Schedules the Usage Summary alarms
	public void initUsageSummary() {

		Hotspot.hotspotLog("HotspotService", "Initializing usage summary alarms");

		scheduleDailyAlarm();
		scheduleWeeklyAlarm();
		scheduleMonthlyAlarm();

	}

	private void scheduleDailyAlarm() {
		if (UsageSummary.getDailyEnabled(this)) {
			// The daily counters are reset before arming, so each call starts a fresh 86400 s
			// period. The alarm is one-shot and fires once.
			mSessionReporter.resetUsageSummaryDaily();

			long t = 86400; // 1 day in seconds
			mUsageSummaryDailyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleDailyAlarm: Daily Usage notifications not enabled");
		}
	}

	private void scheduleWeeklyAlarm() {
		if (UsageSummary.getWeeklyEnabled(this)) {
			mSessionReporter.resetUsageSummaryWeekly();

			// 86400 * 7 = 604,800 s, one week.
			long t = 86400 * 7;
			mUsageSummaryWeeklyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleWeeklyAlarm: Weekly Usage notifications not enabled");
		}
	}

	private void scheduleMonthlyAlarm() {
		if (UsageSummary.getMonthlyEnabled(this)) {
			mSessionReporter.resetUsageSummaryMonthly();

			// This is a fixed 28 days, 86400 * 28 = 2,419,200 s, not a calendar month. The product
			// fits in an int.
			long t = 86400 * 28;
			mUsageSummaryMonthlyUpdateAlarm.oneshotAlarm(t);
			Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Done");
		} else {
			Hotspot.hotspotLog("HotspotService", "scheduleMonthlyAlarm: Monthly Usage notifications not enabled");
		}
	}

    /**
     * The suppression covers the synchronous commit calls in this method, whose boolean results
     * are not checked.
     */
    @SuppressLint("CommitPrefEdits")
    private boolean completeStartup() {
        boolean   result = true;
        int       regState;
        boolean   passiveMode;

        Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - start");

        // Allocate and initialize the database and core object.
        if (mHotspot != null) {
            // A repeat call only marks the service ready and reuses the existing core, so the
            // setup below runs once per Hotspot object.
            Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - end (already have a Hotspot object)");
            mServiceReady = true;
        }
        else {
            passiveMode = passiveMode();

            regState = getRegState();

            try {
                String domain   = mContext.getString(R.string.ds_devapi_endpoint);
                String wsapi    = mContext.getString(R.string.ds_webapi_endpoint);
                String dns      = mContext.getString(R.string.ds_dns_domain);
                String cur      = mContext.getString(R.string.ds_curation_domain);
                String profile  = mContext.getString(R.string.ds_profile_endpoint);
                String map      = mContext.getString(R.string.ds_mapapi_endpoint);
                String echo     = mContext.getString(R.string.ds_echo_endpoint);
                String luid     = mContext.getString(R.string.ds_license);

                // Only the first four endpoints go into the server list, for example
                // "https|a|b|c|d". Profile, map and echo are only logged.
                String servers = "https|" + domain
                                 + "|" + wsapi
                                 + "|" + dns
                                 + "|" + cur;

                // This RuntimeException is not an IllegalStateException, so the catch below does
                // not handle it. It propagates out of completeStartup with mServiceReady still
                // false.
                if (luid == null || luid.isEmpty() || domain == null || domain.isEmpty()) {
                    throw new RuntimeException("license or server domain absent. Have you placed the config file in assets/config?");
                }

                // Ask the DeviceId module to fill in the latest device id values.
                requestIdentifiersUpdate(mContext);

                // Meld the current and new identifiers.
                Hotspot.DeviceIdentifiers ids[] = getIdentifiers(this);
                Hotspot.DeviceIdentifiers meldedIds = new Hotspot.DeviceIdentifiers();
                // The melded identifiers are used whether or not this returns true. A true result
                // also marks the device properties for update and stores the melded set as
                // current.
                if (meldDeviceIdentifiers(ids[0], ids[1], meldedIds)) {
                    setDevicePropertiesNeedUpdate(mContext, true);
                    setCurrentIdentifiers(meldedIds);
                }
                mDeviceIdentifiers = meldedIds;

                Hotspot.hotspotLog("HotspotService", Log.INFO, mDeviceIdentifiers.toString());

                if (initializeDeviceId(getEncryptOption(), mDeviceIdentifiers)) {
                    // The device id has changed. Need to re-register.
                    Hotspot.hotspotLog("HotspotService", "Device ID has changed; need to re-register");
                    registrationStateChanged("unknown", false);
                }

                Hotspot.CoreConfiguration config = initializeCoreConfig();
                mHotspot = new Hotspot(mContext, luid, mDeviceIdentifiers, config, servers, passiveMode);

                // Save the device id in the service preferences.
                SharedPreferences sharedPref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sharedPref.edit();
                edit.putString("device-id", mDeviceIdentifiers.deviceId);
                edit.commit();

                setSimLockCarrierCodes();

                // Log the server addresses
                String msg = String.format("Configured Servers:\n\nDomain: %s\nWSAPI: %s\nDNS: %s\nCuration: %s\nProfile: %s\nMap: %s\nEcho: %s\n",
                                           domain, wsapi, dns, cur, profile, map, echo);
                Hotspot.hotspotLog("HotspotService", msg);
            }
            catch (IllegalStateException e) {
                Hotspot.hotspotLog("HotspotService", "completeStartup - couldn't create Hotspot object.");
                // Returning false leaves mHotspot null and mServiceReady false, so a later call
                // retries the whole construction. Radio, history and store setup after this point
                // are skipped.
                mHotspot = null;

                return(false);
            }

            setPassiveMode(passiveMode);

            if (passiveMode) {
                Hotspot.hotspotLog("HotspotService", "Passive mode");
                // mHotspotRadioControl, mHotspotPolicy and mContext are dereferenced without null
                // checks, so they must be set before completeStartup runs. mWm is the only one
                // checked.
                mHotspotRadioControl.turnRadioControl(false);
            }

            // When history is enabled but location permission is missing, or history is disabled,
            // any existing history is disabled and its database removed. With no object, the
            // static method removes the database.
            if ((mHotspotRadioControl.isRadioControlLocationHistoryEnabled() == true) && haveLocationPermission()) {

                Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
                // The same policy value is passed for both capacity arguments.
                mHotspotConnectionHistory = new HotspotConnectionHistory(mHotspotPolicy.getValueInteger("connection-history-capacity"), mHotspotPolicy.getValueInteger("connection-history-capacity"), false, false, Hotspot.deviceId());
                if (cvnDisabled()) {
                    handleConnectionHistoryConnectionStateChange(null);
                }
                mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();

            } else if (mHotspotConnectionHistory != null) {
                mHotspotConnectionHistory.setDisabled(true);
                mHotspotConnectionHistory.removeDatabase();
            } else {
                HotspotConnectionHistory.removeDatabase(mServiceContext);
            }

            // Pick up saved values as needed.
            SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

            // Open the network connectivity state store.
            mConnStore = new HotspotConnectivityStateStore(mContext);
            // A failed open leaves mConnStore null, so every user must check for null.
            if (mConnStore.dbOpen() == false) {
                mConnStore = null;
            }

            // Get the oft-seen store from HND.
            mOftSeenStore = HND.getInstance().getStore();

            // The displayed flag is reset and persisted only when the notification is clearable
            // and a EULA notice is still needed.
            if (mContext.getResources().getBoolean(R.bool.ds_eula_notification_clearable)) {
                if (HotspotNotificationManager.getInstance().eulaNotifyNeeded()) {
                    mEulaNoticeDisplayed = false;
                    SharedPreferences.Editor spe = pref.edit();
                    spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
                    spe.commit();
                }
            }

            mGeocoder = new Geocoder(mContext);

            // Schedule the first scan if WiFi is enabled and autoconnect is enabled and we're not connected.
            boolean         wifiConnected  = CoreUtils.isWifiConnected(mContext, null);
            boolean         autoConnect    = autoConnectEnabled();

            // A scan is scheduled only when WiFi is on, not connected and autoconnect is enabled.
            // When already connected, the scan state is initialised instead.
            if (mWm != null && mWm.isWifiEnabled() && !wifiConnected && autoConnect) {
                Hotspot.hotspotLog("HotspotService", "onCreate scheduling scanning");
                scheduleScanTask(true);
            }
            else {
                if (wifiConnected) {
                    initWifiScan();
                }
                Hotspot.hotspotLog("HotspotService", String.format("onCreate not scheduling scanning (wifi %s, autoconnect %s)",
                                                      wifiConnected ? "connected" : "disconnected",
                                                      autoConnect ? "enabled" : "disabled"));
            }

            setDnsServers();

            if (getDevicePropertiesNeedUpdate(mContext)) {
                // regState was read before registrationStateChanged could run on a device id
                // change, so this switch sees the earlier value. Only 150 sends an update. 151
                // keeps the flag for later, and any other value clears the flag without sending.
                switch (regState) {

                  case 150:
                      if (startSignup()) {
                          mHotspot.updateDeviceProperties();
                          incrementOutstandingThreads("Hotspot Register (Update)");
                      }
                      else {
                          Hotspot.hotspotLog("HotspotService", "Unable to start signup session; one already in progress?");
                      }
                      break;

                  case 151:
                      // Leave the device properties update flag set.
                      break;

                  default:
                      setDevicePropertiesNeedUpdate(mContext, false);
                      break;
                }
            }

            mServiceReady = true;

            Hotspot.hotspotLog("HotspotService", Log.INFO, "completeStartup - end");
        }

        return(result);
    }

    // Pager decisions based on passive mode etc.
    private void updateUI() {
        // Normal pages are chosen only when CVN is not disabled and the policy "passive" value is
        // 0 or less. Otherwise passive pages are used.
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <=0 ) {
            updateUI(null, "normal-pages");
        }
        else {
            updateUI(null, "passive-pages");
        }
    }

    // Pager decisions based oldPolicy vs current in hotspotPolicy.
    private void updateUI(HotspotPolicy oldPolicy) {
        if (!cvnDisabled() && mHotspotPolicy.getValueInteger("passive") <=0 ) {
            updateUI(oldPolicy, "normal-pages");
        }
        else {
            updateUI(oldPolicy, "passive-pages");
        }
    }

    /**
     * Broadcasts the page list for the given pager key only when it differs from the old policy's
     * list. The intent is restricted to this app's package.
     */
    private void updateUI(HotspotPolicy oldPolicy, String keyViewPagerPages) {
        String[] ppm;

        Hotspot.hotspotLog("HotspotService", "Pager = " + keyViewPagerPages);

        // If an oldPolicy was passed in, use it, else the old page list is empty and is compared with the current one.
        ArrayList<String> oldPolicyPagerPagesModeNormal;
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for oldPolicy... " + ((oldPolicy == null) ? "No old policy" : "old policy set"));
        if (oldPolicy == null) {
            oldPolicyPagerPagesModeNormal = new ArrayList<String>();
        }
        else {
            oldPolicyPagerPagesModeNormal = oldPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        }
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for oldPolicy contains" + oldPolicyPagerPagesModeNormal.size());

        // Get the pages from the current policy. If they are unchanged, nothing is sent.
        Hotspot.hotspotLog("HotspotService", "Getting KEY_VIEW_PAGER for mHotspotPolicy... ");
        ArrayList<String> pagerPagesModeNormal = mHotspotPolicy.getArrayOfStringsFromDict("view-pager-pages", keyViewPagerPages);
        Hotspot.hotspotLog("HotspotService", "KEY_VIEW_PAGER for policy contains" + pagerPagesModeNormal.size());

        // With no old policy the old list is empty, so the broadcast goes out whenever the current
        // list is non-empty. For example, an old list of [] against a current list of ["a","b"]
        // sends ["a","b"], while [] against [] sends nothing.
        if (oldPolicyPagerPagesModeNormal.equals(pagerPagesModeNormal) == false) {
                ppm = new String[pagerPagesModeNormal.size()];
                ppm = pagerPagesModeNormal.toArray(ppm);

                Intent i = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages");
                i.setPackage(mContext.getPackageName());
                i.putExtra("view-pager-pages", ppm);
                mContext.sendBroadcast(i);
                Hotspot.hotspotLog("HotspotService", "Config update - sent SERVICE_UPDATE_UI_VIEW_PAGES");
        }
        else {
                Hotspot.hotspotLog("HotspotService", "Config update - KEY_VIEW_PAGER remains unchanged");
        }
    }

    /**
     * The two values are only logged. The pager is refreshed with no old policy, so any non-empty
     * page list is broadcast.
     */
    private void handleDefaultStartupValues() {
        int     passiveStateFromPolicy = 0;
        boolean disabledStateFromPolicy = false;

            // Retrieve passive and disabled values and set view pager correctly as appropriate.
        passiveStateFromPolicy = mHotspotPolicy.getValueInteger("passive");
        disabledStateFromPolicy = cvnDisabled();
        Hotspot.hotspotLog("HotspotService", "Pager mode passive=" + passiveStateFromPolicy
                                         + " disabled=" + disabledStateFromPolicy);
        updateUI();
    }

    private void initVPNController() {
        // Creates the controller at most once, and only when the VPN policy is enabled.
        if (mVpnControllerPwf == null && isVpnPolicyEnabled() == true) {
            mVpnControllerPwf = new VpnControllerPwf(mContext);
            mVpnControllerPwf.vpnCreate();
        }
    }

    private void deinitVPNController() {
        // A second call finds the field null and does nothing.
        if(mVpnControllerPwf != null) {
            mVpnControllerPwf.vpnDestroy();
            mVpnControllerPwf = null;
        }
    }

    @Override
    public void onDestroy() {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "onDestroy - start");

        Blackhole.getInstance().destroy();

        deinitVPNController();

        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
            mBroadcastReceiver = null;
        }

        if (mServiceThread != null) {
            // Cleared before the signal so the thread sees the stop request when it wakes.
            mServiceThreadRunning = false;

            // Just in case the service thread is blocked, give it a kick.
            signalWaitObject();

        }

        try {
            // Waits up to 5 seconds for the looper to release the semaphore, which starts with no
            // permits. On timeout or interrupt, teardown continues anyway, so the stores below can
            // be closed while the looper is still running.
            if (!mServiceStopLock.tryAcquire(5, TimeUnit.SECONDS)) {
                Hotspot.hotspotLog("HotspotService", Log.WARN, "onDestroy - timeout while waiting for message looper stop.  Just die.");
            }
        }
        catch (InterruptedException e) {
            Hotspot.hotspotLog("HotspotService", Log.WARN, "onDestroy - interrupted while waiting for message looper stop.  Just die.");
        }

        if (mConnStore != null) {
            mConnStore.dbClose();
            mConnStore = null;
        }
        if (mOftSeenStore != null) {
            mOftSeenStore.dbClose();
            mOftSeenStore = null;
        }

        if (mWm != null) {
            mWm.terminate();
            mWm = null;
        }

        if (mAnalytics != null) {
            mAnalytics.endSession();
        }

        if (mHotspotConnectionHistory != null) {
            mHotspotConnectionHistory.close();
            mHotspotConnectionHistory = null;
        }
        if (mHotspotScheduler != null) {
            // The schedule is saved before the reference is dropped.
            mHotspotScheduler.saveSchedule(true);
            mHotspotScheduler = null;
        }
        if (mHotspotRadioControl != null) {
            mHotspotRadioControl = null;
        }
        if (mIntelligentNetworkManager != null) {
            mIntelligentNetworkManager = null;
        }
        if (mWifiConnectivityOverride != null) {
            mWifiConnectivityOverride = null;
        }
        if (mLowCostMode != null) {
            mLowCostMode = null;
        }
        if (mHotspotPolicy != null) {
            mHotspotPolicy = null;
        }

        // Shut down the core.
        if (mHotspot != null) {
            // State is saved before deinit, while the core is still usable.
            mHotspot.hotspotSaveState();
            mHotspot.hotspotDeinit();
            mHotspot = null;
        }

        mServiceContext = null;

        Hotspot.hotspotLog("HotspotService", Log.INFO, "onDestroy - end");

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        try {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart - begin id = " + startId);

            try {
                // If the service is trying to be stopped at this point, just ignore the start message.
                if (stopFlag == true) {
                    Hotspot.hotspotLog("HotspotService", "onStart: stopFlag set");
                    return;
                }

                // We should always get an intent during start up. If we didn't, we shouldn't really start.
                if (intent == null) {
                    Hotspot.hotspotLog("HotspotService", "onStart: null intent");
                    return;
                }

                // Explicit requirement for service intent.
                String pkg = intent.getPackage();
                // Only intents explicitly addressed to this package are accepted. An intent with
                // no package set is dropped even if it comes from this app.
                if (pkg == null || !pkg.equals(getPackageName())) {
                    Hotspot.hotspotLog("HotspotService", Log.WARN, "onStart: foreign intent received from " + ((pkg != null) ? pkg : "null"));
                    return;
                }

                String action = intent.getAction();

                Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart: action = " + ((action != null) ? action : "null") + ", id = " + startId);

                // If carrier is not allowed, ignore all actions except processing an EULA response.
                if (action == null ||
                    action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState") ||
                    HotspotRadioControl.isCarrierAllowed(this)) {
                    // Put it on the queue for processing.
                    incrementOutstandingThreads("ON_START_MSG");

                    // The message carries what 0, the start id in arg1 and the intent in obj. The
                    // outstanding count is raised before enqueueing.
                    HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
                    msg.arg1 = startId;
                    msg.obj = (Object) intent;
                    msg.what = 0;

                    mMq.enqueue(msg);
                }
                else {
                    // Carrier not allowed, remove all notifications for now.
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    HotspotNotificationManager.getInstance().hideTCNotification();
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                }
            }
            catch (Exception e) {
                // Exceptions are logged and swallowed so the finally block still records the start
                // id.
                Hotspot.hotspotLog("HotspotService", "onStart: " + e.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
        }
        finally {
            // Runs for every start request, including ones ignored because of stopFlag, a null
            // intent, a foreign package or an exception, so mStartId always holds the latest id
            // received.
            mStartId.set(startId);

            Hotspot.hotspotLog("HotspotService", Log.INFO, "onStart - end id = " + startId);
        }
    }

    private void doAlarmTask(Intent intent) {
        // A missing "task" extra gives null here. The equals calls below then throw, unless the
        // feature is disabled or all usage summary notifications are off.
        String task = intent.getStringExtra("task");

        Hotspot.hotspotLog("HotspotService", Log.INFO, "doAlarmTask: " + task + " called");

        if (UsageSummary.isFeatureEnabled(this)) {
            SharedPreferences pref = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

            // All usage summary notifications turned off
            boolean notificationNone = pref.getBoolean("usage_summary_none", false);
            if (notificationNone) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: None started");
            }
            else if (task.equals("usageSummary.Day")) {
                if (UsageSummary.getDailyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Daily");
                    HotspotNotificationManager.getInstance().sendUsageSummaryDailyUpdateNotification(mSessionReporter);
                    // Each period's alarm is rescheduled only after its notification is shown. A
                    // suppressed period does not schedule its next alarm.
                    scheduleDailyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Daily suppressed");
                }
            }
            else if (task.equals("usageSummary.Week")) {
                if (UsageSummary.getWeeklyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Weekly");
                    HotspotNotificationManager.getInstance().sendUsageSummaryWeeklyUpdateNotification(mSessionReporter);
                    scheduleWeeklyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Weekly suppressed");
                }
            }
            else if (task.equals("usageSummary.Month")) {
                if (UsageSummary.getMonthlyEnabled(this)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Show Monthly");
                    HotspotNotificationManager.getInstance().sendUsageSummaryMonthlyUpdateNotification(mSessionReporter);
                    scheduleMonthlyAlarm();
                }
                else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Monthly suppressed");
                }
            }
            else {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: All false?");
            }
        }
        else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "Usage Summary notifications: Old Alarm fired but now feature disabled");
        }
    }

    private void handleVpnIntent(Intent intent) {
        // Record the VPN state change details.
        mVpnStateChange.set(true);
        // The network extra is read only on API 22 and later. On older releases mVpnStateChangeNet
        // keeps its previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mVpnStateChangeNet  = (Network)intent.getParcelableExtra("android.net.extra.NETWORK");
        }
        mVpnStateChangeInfo = (NetworkInfo)intent.getParcelableExtra("networkInfo");
        if (intent.hasExtra("result")) {
            // A null flag means the intent had no "result" extra, which is distinct from false.
            mVpnStateChangeFlag = intent.getBooleanExtra("result", false);
        } else {
            mVpnStateChangeFlag = null;
        }
    }

	/**
	 * Dispatches one start intent by its action string. Every branch that returns normally ends
	 * with checkServiceThread and signalWaitObject, except the early returns noted below. An
	 * exception is only logged, and the final signal is then skipped.
	 */
	protected void onHandleIntent(Intent intent, int startId) {

		try {
			SharedPreferences prefs = getSharedPreferences("hotspotservice", 0);
			mEulaNoticeDisplayed = prefs.getBoolean("eula-notice-displayed", false);

			String action = intent.getAction();
			// Re-read from preferences on every intent. The global EULA is shown each time until
			// T&C are accepted or the notice flag is persisted as true.
			if (!getGlobalTCAccepted() && !mEulaNoticeDisplayed) {
				HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
				hotspotNotificationManager.showGlobalEULA();
			}

			// An intent without an action is handled as a Login request.
			if (action == null) {
				Hotspot.hotspotLog("HotspotService", "null action");
				action = "com.ixvirio.hotspot.HotspotService.Login";
			}


			if (handleAggregateReport()) {
				hotspotAggregateReport();
			}

			Hotspot.hotspotLog("HotspotService", "onHandleIntent: " + action);

			int regState = getRegState();

			// ActiveApp and AnalyticsAlarmFired bypass this check, so they still run when this app
			// is not the active SDK. The check applies only after T&C acceptance and with reg
			// state 150 or 151.
			if (!action.equals("com.ixvirio.hotspot.HotspotService.ActiveApp")
					&& !action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")
					&& getGlobalTCAccepted()
					&& (regState == 151 || regState == 150)
					&& !checkAndUpdateActiveApp()) {
				Hotspot.hotspotLog("HotspotService", 4, "onHandleIntent - We are not active SDK.  Signaling service stop.");
				mServiceReady = false;
				checkServiceThread();
				signalWaitObject();
				return;
			}


			if (action.equals("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired")) {
				// While dozing, the scheduler run is deferred to a job rather than run at once.
				if (isDozing()) {
					scheduleDeferredJob(2);
				} else
					runSchedulerNow(false);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Login")) {

				// On an upgrade login, the current session is disconnected before the blacklist
				// bypass and the login are set.
				if (intent.getBooleanExtra("upgrade", false))
					mHotspot.hotspotDisconnect(true);
				boolean bypass = intent.getBooleanExtra("manual_login", false);
				setBypassBlacklist(bypass);

				Hotspot.hotspotLog("HotspotService", "external login set bypassBlacklist to " + bypass);

				setHotspotLogin("Service Login");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AlarmTask")) {
				String task = intent.getStringExtra("task");
				Hotspot.hotspotLog("HotspotService", 4, "SERVICE ALARM TASK : " + task);
				doAlarmTask(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.Logout")) {
				setHotspotLogout();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisconnectOccurred")) {
				setDisconnectOccurred();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartProfileUpdate")) {
				setProfileUpdate();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.LocationAvail")) {
				setLocationAvail();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.NetworkState")) {
				mNetworkStateChange.set(true);
				mMobileStateChange.set(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.VpnState")) {
				handleVpnIntent(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.WifiNetworkState")) {

				// A missing extra leaves the field null and nothing else happens. Only CONNECTING,
				// CONNECTED and DISCONNECTED raise the change flag.
				mNetworkStateChangeInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				if (mNetworkStateChangeInfo != null) {
					NetworkInfo.DetailedState nwState = mNetworkStateChangeInfo.getDetailedState();
					if (mHotspotPolicy.getValueBoolean("eval-mode-on")
							&& getGlobalTCAccepted()) {
						EvalModeManager.processOsNetworkInfo(nwState, HotspotService.this);
					}
					if (nwState.equals(NetworkInfo.DetailedState.CONNECTING)
							|| nwState.equals(NetworkInfo.DetailedState.CONNECTED)
							|| nwState.equals(NetworkInfo.DetailedState.DISCONNECTED)) {
						Hotspot.hotspotLog("HotspotService", "Setting mNetworkStateChange to true");
						mNetworkStateChange.set(true);
					} else {
						Hotspot.hotspotLog("HotspotService", "Ignoring WiFi state change: " + nwState.toString());
					}
				}
			}
			else if (action.equals("com.ixvirio.hotspot.HotspotService.WiFiState")) {
				// Without the extra, WIFI_STATE_UNKNOWN is passed on to eval mode and to the
				// connectivity manager.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// inform the eval mode manager that the WiFi state has changed from the intent.
				if (mHotspotPolicy.getValueBoolean("eval-mode-on") && getGlobalTCAccepted()) {
					EvalModeManager.processWifiOnOff(state, HotspotService.this);
				}

				HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
				hcm.setWiFiState(state);

				runSchedulerNow(true);

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ClearBlacklist")) {
				clearBlacklist();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BlacklistCurrent")) {

				boolean permanent = intent.getBooleanExtra("permanent", false);
				blacklistCurrentConnection(permanent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AddBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean permanent = intent.getBooleanExtra("permanent", false);

				Hotspot.hotspotLog("HotspotService",
						"Processing intent SERVICE_ADD_BLACKLIST");

				// Only when both values are null is the current connection used. A permanent
				// request disables the network instead of blacklisting it.
				if (ssid == null && bssid == null) {
					blacklistCurrentConnection(permanent);
				} else if (permanent) {
					doDisableNetwork(ssid, bssid);
				} else {
					Hotspot.hotspotLog("HotspotService", "Black listing because requested to do so by an intent");
					addToBlacklist(ssid, bssid);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ConnectTo")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				boolean bypassBlacklist = intent.getBooleanExtra("blacklist", false);
				doConnectTo(ssid, bssid, bypassBlacklist);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisableNetwork")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				doDisableNetwork(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeleteBlacklist")) {
				String ssid = intent.getStringExtra("ssid");
				String bssid = intent.getStringExtra("bssid");
				deleteFromBlacklist(ssid, bssid);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DisplayTC")) {
				// All three T&C values must already be stored, otherwise this action does nothing.
				// The SSID is kept in hex form and unhexed only for display.
				if (mTCSsid != null && mTCBssid != null && mTCBundle != null) {
					Hotspot.hotspotLog("HotspotService", "Black listing because displaying T&C");
					addToBlacklist(mTCSsid, mTCBssid);

					HotspotNotificationManager hotspotNotificationManager = HotspotNotificationManager.getInstance();
					int statusAlert = R.drawable.ds_status_alert;

					String notificationTitle = selectMessage(R.string.ds_old_hotspot_tc_notification, R.string.ds_hotspot_tc_notification);
					hotspotNotificationManager.displayTCNotification(notificationTitle, CoreUtils.unhexString(mTCSsid), statusAlert, mTCBundle);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.UserActivity")) {
				boolean wake = intent.getBooleanExtra("wake_service", false);
				if (wake)
					mHotspot.hotspotEasywifiNetworkEnableLocally();

				// Signup, VPN registration and reg state are cleared before checkAutoSignup, so
				// auto signup starts from an unregistered state.
				if (hasNumberChanged()) {
					setSignupComplete(false);
					setVpnRegistered(false);
					clearRegState();
					checkAutoSignup();
				}
				checkRCWifiTiggers();
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled())
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();

				WifiInfo wi = mWm.getConnectionInfo();
				// A supplicant in the DISCONNECTED state gets a reconnect. Any other state, or a
				// null WifiInfo, runs the scheduler instead.
				if (wi != null && wi.getSupplicantState() == SupplicantState.DISCONNECTED) {
					reconnect();
				} else {
					runSchedulerNow(true);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EulaScreenState")) {
				onEulaChange(intent);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ReportAlarmFired")) {
				Hotspot.hotspotLog("HotspotService", "Passive mode: need to send a report");
				mDoingPassiveModeReport = true;
				setTestNetwork();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SystemShutdown")) {
				mSessionReporter.onShutDown();
				mHotspotRadioControl.onShutDown();
				resetState();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.BootCompleted")) {
				resetState();
				setFirstScanProcessed(false);
				setReportFailures(1);

				ScanList sl = getScanList();
				sl.clear();
				trimPreferredList(-1, true);

				// The stored registration status is cleared at boot unless the reg state is 150.
				if (getGlobalTCAccepted() && getRegState() != 150) {
					SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
					SharedPreferences.Editor spe = sp.edit();
					saveString(spe, "registration-status", null);
					spe.commit();
				}

				if (getGlobalTCAccepted() && mOftSeenStore.isNotificationPending()) {
					HND.getInstance().cancelHNDNotificationAndDialog();
				}

				Resources r = mContext.getResources();

				// With this resource set, auto-connect is forced back to true on every boot.
				if (r.getBoolean(R.bool.ds_use_adaptive_auto_connect_setting)) {
					SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
					SharedPreferences.Editor spe = sp.edit();
					spe.putBoolean("auto-connect", true);
					spe.commit();
				}
				Hotspot.hotspotLog("HotspotService", "Boot complete: clearing blacklist");
				clearBlacklist();

				// need to initialize the radio control alarms.
				if (getGlobalTCAccepted()) {
					mHotspotRadioControl.rebootRadioMonitorAlarm();
				}

				// need to reset the WiFi application disabled period.
				mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();

				// Captured before any triggerEnableWifi call in this branch. The check further
				// down reads the live state again, because enable-at-reboot may have changed it.
				boolean wifiDisabled = mWm == null || !mWm.isWifiEnabled();
				// need to reset the WiFi enabled attempt period.
				if (mHotspotConnectionHistory != null)
					mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();

				// check if we need to schedule the periodic radio control scans.
				if ((getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
						mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
						mHotspotRadioControl.isRadioControlUserDisablingEnabled()) && wifiDisabled &&
						mHotspotRadioControl.isRadioControlPeriodicCheckEnabled() && !mHotspotRadioControl.triggerEnableWifi(2, false)) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}

				if (getGlobalTCAccepted() && mHotspotPolicy.getValueBoolean("wifi-control-enable-at-reboot")
						&& mHotspotRadioControl.isRadioControlOn()) {
					mHotspotRadioControl.triggerEnableWifi(8, false);
				}

				// if the WiFi is still disabled and the periodic check flag is
				// enabled.
				if (getGlobalTCAccepted() && (mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()) {
					mHotspotRadioControl.schedulePeriodicRadioControlCheck();
				}

				// The EULA notice flag is reset and persisted at boot so the notice can be shown
				// again, and its alarm is then re-armed.
				setEulaScreenDisplayedState(false);
				mEulaNoticeDisplayed = false;

				SharedPreferences sp = getSharedPreferences("hotspotservice", 0);
				SharedPreferences.Editor spe = sp.edit();
				spe.putBoolean("eula-notice-displayed", mEulaNoticeDisplayed);
				spe.commit();

				rebootEULANoticeAlarm();

			} else if (action.equals("com.ixvirio.hotspot.HotspotService.OftSeenHotspotNoticeCleared")) {
				Hotspot.hotspotLog("HotspotService", "SERVICE_OFT_SEEN_HOTSPOT_NOTICE_CLEARED: resetting notification ");
				// clear the notification state and set the last sent {ssid,bssid}.
				mOftSeenStore.setNotificationPending(null, null, false);
				mOftSeenStore.setLastSentIntent(mOftSeenStore.getPendingNotificationSSID(),
						mOftSeenStore.getPendingNotificationBSSID(), System.currentTimeMillis());
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.EULANoticeCleared")) {
				scheduleEULANoticeAlarm();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerConnected")) {
				// The app enables Wi-Fi only when it is off and radio control is on. Power-event
				// bookkeeping follows only when the enable succeeds.
				if ((mWm == null || !mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: Power connected, attempting to enable WiFi");
					if (mHotspotRadioControl.triggerEnableWifi(2, false)) {
						if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
							mHotspotRadioControl.initializeRadioControlPowerDisconnectedScans();

						mHotspotRadioControl.setWifiEnabledAtPowerEvent(true);
						if (mHotspotRadioControl.isRadioControlUSBChargerEnabled())
							mHotspotRadioControl.initializeRadioControlScans();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.PowerDisconnected")) {
				// Proceeds when Wi-Fi is on or mWm is null. Wi-Fi is disabled only if the app
				// enabled it at a power event and it is not connected.
				if ((mWm == null || mWm.isWifiEnabled()) && mHotspotRadioControl.isRadioControlOn()) {

					if (HotspotRadioControl.isWifiAppEnabled(mContext) && mHotspotRadioControl.wifiEnabledAtPowerEvent() &&
							!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was enabled by app and power event");
						if (mHotspotPolicy.getValueBoolean("wifi-control-check-battery-level-on-power-disconnect")) {
							// A null receiver registers nothing. The call returns the sticky
							// battery intent.
							Intent batteryState = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							// Scale is read into a double so the division is not integer division.
							// For example, level 15 and scale 100 give 15.0 percent, not 0.
							double scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

							// If level or scale is missing, nothing changes, and the
							// enabled-at-power-event flag stays true.
							if (level >= 0 && scale > 0) {
								double percentCharged = (level / scale) * 100;

								if (percentCharged <= mHotspotPolicy.getValueInteger("radio-control-battery-level-threshold")) {
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, disabling WiFi, battery level below threshold");
									// The disabled-at-power-event flag is set before the disable
									// is triggered.
									mHotspotRadioControl.setWifiDisabledAtPowerEvent(true);
									mHotspotRadioControl.triggerDisableWifi(2);
									mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
									if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
										mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();

									mHotspotRadioControl.cancelRadioControlScans();
								} else
									Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected, not disabling WiFi, battery level above threshold");
							}
						} else {
							Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected");
							Hotspot.hotspotLog("HotspotService", String.format("X-Radio: %s is false, not disabling wifi", "wifi-control-check-battery-level-on-power-disconnect"));

							mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
							if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect"))
								mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();

							mHotspotRadioControl.cancelRadioControlScans();
						}
					} else {
						Hotspot.hotspotLog("HotspotService", "X-Radio: Power disconnected: Wifi was connected or was not enabled by app or was not enabled at power connected");
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerEnableWifi") && mHotspotRadioControl.isRadioControlOn()) {
				boolean external = intent.getBooleanExtra("external", false);
				int type = intent.getIntExtra("type", -1);

				if (mHotspotRadioControl.triggerEnableWifi(type, external) && (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
						mHotspotRadioControl.isRadioControlSignalStrengthEnabled())) {
					mHotspotRadioControl.initializeRadioControlScans();
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.TriggerDisableWifi") && mHotspotRadioControl.isRadioControlOn()) {
				// Records that this disable came from an intent and not from an internal trigger.
				mIntentDisabledWifi = true;
				mHotspotRadioControl.triggerDisableWifi(11);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.StartExternalTriggerTimer")) {
				// Sets the scans left before the external trigger expires. For example, a valid
				// limit of 3 and a missed limit of 2 give 3 + 2 - 1 = 4 scans.
				int scans = mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
						mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") - 1;
				mHotspotRadioControl.setRemainingExternalTriggerScans(scans);
				mHotspotRadioControl.setInitialExternalTriggerScans(scans);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.SignalStrength") && mHotspotRadioControl.isRadioControlOn()) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo active = cm.getActiveNetworkInfo();
				boolean isGSM = false;
				boolean isLTE = false;

				// With WiMAX active, signal strength is ignored. The service signals and returns.
				if (active != null && active.getType() == ConnectivityManager.TYPE_WIMAX) {
					checkServiceThread();
					signalWaitObject();
					return;
				}

				// The fallbacks are tried in order. A missing class aborts the action. An unknown
				// network type falls back to the phone type, leaving isLTE false. Any other
				// failure reads the network type from the platform TelephonyManager.
				TelephonyManager tm = null;
				try {
					tm = new TelephonyManager(mContext);
					isGSM = tm.isNetworkTypeGSM();
					isLTE = tm.isNetworkTypeLTE();
				} catch (ClassNotFoundException ex) {
					checkServiceThread();
					signalWaitObject();
					return;
				} catch (TelephonyManager.NetworkTypeUnknownException nte) {
					try {
						isGSM = tm.isPhoneTypeGSM();
					} catch (TelephonyManager.PhoneTypeUnknownException pte) {
						checkServiceThread();
						signalWaitObject();
						return;
					}
				} catch (Throwable ex) {
					Object tObj = getSystemService(Context.TELEPHONY_SERVICE);
					if (tObj != null) {
						// walk down android API and try again.
						android.telephony.TelephonyManager realtm = (android.telephony.TelephonyManager) tObj;
						isGSM = false;
						isLTE = false;
						switch (realtm.getNetworkType()) {
							case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
								isGSM = true;
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
							case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
								isGSM = true;
								break;
							// CDMA-family types, and any type not listed here, leave both flags
							// false, so the CDMA extra is read.
							case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
							case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
								break;
							case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
								isGSM = true;
								isLTE = true;
								break;
						}
					}

				}

				// Each radio type reads its own extra, and every one defaults to -1 when absent.
				int asu = -1;
				if (isLTE) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for LTE device");
					asu = intent.getIntExtra("LteRsrp", -1);
				} else if (isGSM) {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for GSM device");
					asu = intent.getIntExtra("GsmSignalStrength", -1);
				} else {
					Hotspot.hotspotLog("HotspotService", "X-Radio Received signal strength for CDMA device");
					asu = intent.getIntExtra("CdmaDbm", -1);
				}

				// Without cell service, Wi-Fi is enabled whatever the signal level is. Thresholds
				// are compared only while cell service exists.
				if (!mHotspotRadioControl.isCellService(mContext, mHotspotPolicy)) {
					if (mHotspotRadioControl.triggerEnableWifi(3, false)) {
						if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
								mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
							mHotspotRadioControl.initializeRadioControlScans();
						}
					}
				} else if (isLTE) {
					// LTE compares an RSRP reading, so it uses its own threshold key.
					if (asu < mHotspotPolicy.getValueInteger("radio-control-lte-rsrp-signal-threshold")) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				} else {
					if (asu < mHotspotPolicy.getValueInteger("radio-control-signal-strength-threshold")) {
						Hotspot.hotspotLog("HotspotService", "X-Radio Signal is less than threshold");
						mHotspotRadioControl.doPeriodicCheck();
					}
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.RadioControlPoorSignalAlarmFired")
					&& mHotspotRadioControl.isRadioControlOn()) {
				int type = intent.getIntExtra("type", -1);
				if (type == 3) {
					mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
				} else if (type == 4 ||
						type == 5) {

					if (mHotspotRadioControl.checkTelephonySignal()) {
						if (mHotspotRadioControl.triggerEnableWifi(type, false)) {
							if (mHotspotRadioControl.isRadioControlStateOutServiceEnabled() ||
									mHotspotRadioControl.isRadioControlSignalStrengthEnabled()) {
								mHotspotRadioControl.initializeRadioControlScans();
							}
						}
					} else {
						mHotspotRadioControl.triggerWifiIfNoCellService(mContext);
					}
				} else {
					Hotspot.hotspotLog("HotspotService", "X-Radio Poor Signal Alarm Fired, unknown type");
				}
				// Reported for every alarm type, including unknown ones.
				mHotspotRadioControl.signalLowAlarmTriggered();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.APState")) {
				// every other AP state intent is filtered out
				if (numAPStateChangeReceived != 0) {
					// This return skips the checkServiceThread and signalWaitObject calls at the
					// end.
					numAPStateChangeReceived = 0;
					return;
				}

				// set it back to one to get ready for the next intent.
				numAPStateChangeReceived = 1;

				boolean enabled = intent.getBooleanExtra("enabled", false);
				if (enabled) {
					if (mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(false);
				} else {
					if (!HotspotRadioControl.isAirplaneMode(mContext) && mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(true);
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AirplaneModeChange")) {
				boolean state = intent.getBooleanExtra("state", false);
				if (state) {
					if (mHotspotRadioControl.isRadioControlOn())
						mHotspotRadioControl.setRadioControl(false);
				} else if (mHotspotRadioControl.isRadioControlOn())
					mHotspotRadioControl.setRadioControl(true);
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired")) {
				sendAnalytics();
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.DeviceIdentifiersUpdated")) {
				Hotspot.hotspotLog("HotspotService", 4, "Received service jumpstart from a device identifiers update.");
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.ActiveApp")) {
				Hotspot.hotspotLog("HotspotService", 4, "Received active app sticky broadcast.");
				String appPackageName = intent.getStringExtra("appPackageName");
				long appActivationTime = intent.getLongExtra("appActivationTime", -1L);

				// Losing active-app status only clears mServiceReady here. The intent still
				// reaches the final signal.
				if (!checkAndUpdateActiveApp(appPackageName, appActivationTime)) {
					Hotspot.hotspotLog("HotspotService", 4, "onHandleIntent - We are not active app.  Must shutdown.");
					mServiceReady = false;
				}
			} else if (action.equals("com.ixvirio.hotspot.HotspotService.VpnPermissionResponse")) {
				if (mVpnControllerPwf != null) {
					int result = intent.getIntExtra("result", 0);

					boolean connectionAvailable = false;

					// The response counts as having a connection only while Wi-Fi is connected and
					// a VPN trigger is recorded.
					if (CoreUtils.isWifiConnected(mContext, null) && getVpnTriggered() != null) {
						Hotspot.hotspotLog("HotspotService", 4, "Received response from VPN permission activity.");
						connectionAvailable = true;
					} else {
						Hotspot.hotspotLog("HotspotService", 4, "Received response from VPN permission activity but vpn wifi appears to be gone.");
					}
					mVpnControllerPwf.handlePermissionResponse(result, connectionAvailable);
				} else
					Hotspot.hotspotLog("HotspotService", 5, "Received response from VPN permission activity, but vpn not controller not running.");
			} else if (action.equals("com.ixvirio.hotspot.bha.service.DoBlackholeNotify")) {
				// clear the notification.
				Blackhole.getInstance().hideNotification();
				// The blackhole notification is hidden before the dialog for the same SSID is
				// shown.
				BlackholeActivity.showBlackholeDialog(mContext, intent.getStringExtra("ssid"));
			}
			checkServiceThread();
			signalWaitObject();

		} catch (Exception ex) {
			Hotspot.hotspotLogStackTrace("HotspotService", ex);
		}
	}

    @SuppressLint("CommitPrefEdits")
    private void setActiveAppDetail(String appPackageName, long appActivationTime) {
        // the "appActivationTime" is really the timestamp that the application was first installed.
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString("last-active-app-package-name", appPackageName);
        spe.putLong("last-active-app-activation-time", appActivationTime);
        spe.commit();
    }

    private Pair<String, Long> getActiveAppDetail() {
        Pair<String, Long> appDetail;
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String appPackageName = sp.getString("last-active-app-package-name", null);
        long appActivationTime = sp.getLong("last-active-app-activation-time", -1);
        // Both keys must be present; a missing name or a time of -1 yields null, which callers
        // treat as "no stored active app".
        if (appPackageName == null || appActivationTime == -1) {
            appDetail = null;
        } else {
            appDetail = Pair.create(appPackageName, appActivationTime);
        }
        return appDetail;
    }

    // An app counts as enabled unless the PackageManager or its own ApplicationInfo says otherwise.
    private boolean isAppEnabled(PackageManager pm, PackageInfo pi, String packageName) {
        // The PackageManager setting decides first. In the default state the package's own
        // ApplicationInfo.enabled is used, and an explicit ENABLED or any unknown value counts as
        // enabled.
        boolean isEnabled = true;

        Boolean enabled = null;

        // prefer to get the state from the package itself
        ApplicationInfo ai = pi.applicationInfo;
        if (ai != null) {
            enabled = ai.enabled;
        }

        int enabledSetting = pm.getApplicationEnabledSetting(packageName);
        switch (enabledSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                // if we have no packageInfo state for this, then it is enabled.
                // otherwise use that state
                isEnabled = (enabled != null) ? enabled : true;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                isEnabled = false;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
            default:
                break;
        }
        return isEnabled;
    }

    private String findLegacyApp(PackageManager pm) {
        // Returns the first installed, enabled package named in the policy's "legacy-apps" array,
        // in the order getInstalledPackages lists them. Each array entry must be an NSString, or
        // the cast throws.
        NSObject[] objArray = mHotspotPolicy.getValueArray("legacy-apps");

        // short-circuit for no legacy apps defined
        if (objArray == null) {
            return null;
        }

        Set<String> legacyApps = new HashSet<String>();
        for (int i = 0; i < objArray.length; i++) {
            NSString str = (NSString) objArray[i];
            if (str != null)
                legacyApps.add(str.toString());
        }

        List<PackageInfo> packagesList = pm.getInstalledPackages(0);
        for (Iterator<PackageInfo> packagesIt = packagesList.iterator(); packagesIt
                .hasNext();) {
            PackageInfo pi = packagesIt.next();
            String packageName = pi.packageName;
            if (legacyApps.contains(packageName)
                    && isAppEnabled(pm, pi, packageName)) {
                return packageName;
            }
        }
        return null;
    }


    private boolean checkAndUpdateActiveApp() {
        return checkAndUpdateActiveApp(getActiveAppDetail(), null);
    }

    private boolean checkAndUpdateActiveApp(String appPackageName,
                                            long appActivationTime) {
        return checkAndUpdateActiveApp(getActiveAppDetail(),
                Pair.create(appPackageName, appActivationTime));
    }

    /**
     * Picks the active app among cooperating apps and returns whether this package is it. Stored
     * details apply when newDetail is null; newDetail overrides them. An exception anywhere leaves
     * the result at its last value, which is true if it is thrown before the package-name
     * comparison.
     */
    private boolean checkAndUpdateActiveApp(Pair<String, Long> activeAppDetail,
                                            Pair<String, Long> newDetail) {
        boolean isCurrentApp = true;
        long appActivationTime;
        String appPackageName;
        try {
            if ((activeAppDetail == null) && (newDetail == null)) {
                appPackageName = null;
                appActivationTime = -1;
            } else if (newDetail == null) {
                appPackageName = activeAppDetail.first;
                appActivationTime = activeAppDetail.second;
            } else {
                appPackageName = newDetail.first;
                appActivationTime = newDetail.second;
            }

            String thisPackageName = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            PackageInfo thisPackage = pm.getPackageInfo(thisPackageName, 0);

            // our install time will be used if we determine we are going to be the active app.
            long thisInstallTime = thisPackage.firstInstallTime;

            // check if we are the current active app
            isCurrentApp = thisPackageName.equals(appPackageName);

            // now, (edge-case) we should verify that the active app is still present and enabled,
            // for instance if it has been disabled through some external mechanism since it was last checked.
            PackageInfo activeApp = null;
            if (isCurrentApp) {
                // don't do the relatively costly invocation below if we've determined that we are current
                activeApp = thisPackage;
            } else if (appPackageName != null) {
                try {
                    activeApp = pm.getPackageInfo(appPackageName, 0);
                    if (activeApp != null && !isAppEnabled(pm, activeApp, appPackageName)) {
                        activeApp = null;
                    }
                } catch (Exception e) {
                    activeApp = null;
                }
            }

            boolean advertiseOurselves = false;

            findLegacyApp(pm);
            String legacyApp = findLegacyApp(pm);

            // figure out if we want to advertise our active app.
            if (legacyApp == null) {
                // A time of -1 means nothing is stored and 0 is the time given to legacy apps. So
                // when no legacy app is installed and enabled, either value lets this package take
                // over.
                if ((appActivationTime == -1) || (appActivationTime == 0)) {
                    // no valid active app details are stored, so we need to advertise ourselves.
                    advertiseOurselves = true;
                } else if (!isCurrentApp &&
                        ((activeApp == null)
                                || (thisInstallTime < appActivationTime))) {
                    // We advertise ourselves if they aren't current, but either
                    //     0. The activeApp has gone away (or become disabled)
                    //                      We will become active
                    //     1. Our install time is earlier than the
                    //              last active app (i.e. our app has a better/earlier/older claim).
                    advertiseOurselves = true;
                }
            }

            if (advertiseOurselves) {
                // if we're active, then we're definitely still the active app!
                isCurrentApp = true;

                setActiveAppDetail(thisPackageName, thisInstallTime);
                Intent i = new Intent("com.ixvirio.hotspot.ACTIVE_APP");
                i.putExtra("appPackageName", thisPackageName);
                i.putExtra("appActivationTime", thisInstallTime);
                // Sticky, so receivers that register later still get the latest active app.
                mContext.sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Setting self (" + thisPackageName + ") "
                                + "to be active. Replacing "
                                + ((appPackageName == null) ? "null" : appPackageName)
                                + " with activation = " + appActivationTime);
            } else if ((legacyApp != null) && ((activeAppDetail == null) ||
                    (!activeAppDetail.first.equals(legacyApp)))) {
                // An installed, enabled legacy app always wins over this package, whatever the
                // install times.
                isCurrentApp = false;
                // legacy apps will stick to this time of reference
                final long assumedLegacyAppActivationTime = 0;

                setActiveAppDetail(legacyApp, assumedLegacyAppActivationTime);
                Intent i = new Intent("com.ixvirio.hotspot.ACTIVE_APP");
                i.putExtra("appPackageName", legacyApp);
                i.putExtra("appActivationTime", assumedLegacyAppActivationTime);
                mContext.sendStickyBroadcast(i);

                Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Setting legacy app " + legacyApp + " to be active. Replacing "
                                + ((appPackageName == null) ? "null" : appPackageName)
                                + " with activation = " + appActivationTime);
            } else {
                // we may have determined the app details from scratch. Save them for later.
                if ((activeAppDetail == null) || !activeAppDetail.first.equals(appPackageName)) {
                    setActiveAppDetail(appPackageName, appActivationTime);
                    Hotspot.hotspotLog("HotspotService", 4, "checkAndUpdateActiveApp - Saving active app details: "
                                    + ((appPackageName == null) ? "null" : appPackageName)
                                    + " with activation = " + appActivationTime);
                }
            }
        } catch (Exception e) {
        }
        return isCurrentApp;
    }

    /**
     * One-letter install source. T is an updated system app, S a system app, D an app with no
     * installer recorded (such as a sideload), P an install from Google Play, O any other
     * installer, and Z any failure.
     */
    private String appInstaller() {
        String s = "Z";
        try {
            Context appContext = getApplicationContext();
            String pkgName = appContext.getPackageName();
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);

            // Tested before FLAG_SYSTEM because an updated system app carries both flags, and the
            // reverse order would report it as S.
            if ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                s = "T";
            } else if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                s = "S";
            } else {
                String installer = pm.getInstallerPackageName(pkgName);
                // getInstallerPackageName() produces the package name
                // of what is doing the install. For sideloads this
                // is null. The most common is "com.android.vending"
                // which is the Google Play store.
                if ((installer == null) || (installer.length() <= 0)) {
                    s = "D";
                } else if (installer.equals("com.android.vending")) {
                    s = "P";
                } else {
                    s = "O";
                }
            }
        } catch (Exception e) {
            s = "Z";
        }
        return s;
    }

    public boolean haveLocationPermission() {
        boolean result = true;
        // Runtime permissions start at API 23. Below that, permissions are granted at install and
        // this returns true.
        if(Build.VERSION.SDK_INT > 22) {
            if(checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }
    public boolean haveScanPermission() {
        boolean result = true;
        if(Build.VERSION.SDK_INT > 22) {
            // Scanning is allowed with either fine or coarse location; both must be missing to
            // return false.
            if((checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                result = false;
            }
        }
        return result;
    }

    public boolean havePhoneStatePermission() {
        // This only applies to >=23 (Android 6.0). With the older versions, you get this
        // when you install the app if you have permissions.
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null while mServiceContext is unset, so callers must check for it.
     */
    public static HotspotService getInstance() {
        return mServiceContext;
    }

    public Hotspot getHotspot() {
        return mHotspot;
    }

    public HotspotPolicy getHotspotPolicy() {
        return mHotspotPolicy;
    }

    public HotspotAnalytics getHotspotAnalytics() {
        // Lazily created on first call without synchronization, so two threads calling at once may
        // each create one.
        if (mAnalytics == null) {
            mAnalytics = HotspotUtil.selectHotspotAnalytics(getInstance());
        }
        return mAnalytics;
    }

    public AnalyticsReporter getAnalyticsReporter() {
        return mAnalyticsReporter;
    }

    public WiFiManager getWiFiManager() {
        if (mWm == null)
            selectWiFiManager();
        return mWm;
    }

    public HotspotScheduler getHotspotScheduler() {
        return mHotspotScheduler;
    }
    public HotspotSessionReporter getHotspotSessionReporter() {
        return mSessionReporter;
    }

    public final Context getContext() {
        return mContext;
    }

    public HashMap<String, String> getAliveCheckHeaders() {
        return mAliveCheckHeaders;
    }

    public void setAliveCheckHeaders(HashMap<String, String> headers) {
        mAliveCheckHeaders = headers;
    }

    /**
     * Hands out the main looper, so work posted through it runs on the UI thread.
     */
    public Looper getServiceLooper() {
        return getMainLooper();
    }

    public LocationManager getLocationManager() {
        return mLm;
    }

    public LocationListener getLocationListener() {
        return mLocListener;
    }

    public HotspotRadioControl getHotspotRadioControl() {
        return mHotspotRadioControl;
    }

    public VpnControllerPwf getVpnPwfController() {
        return mVpnControllerPwf;
    }

    public HotspotConnectionHistory getHotspotConnectionHistory() {
        return mHotspotConnectionHistory;
    }

    public IntelligentNetworkManager getIntelligentNetworkManager() {
        return mIntelligentNetworkManager;
    }

    public HotspotQoE getHotspotQoE() {
        return mHotspotQoE;
    }

    public HotspotQoE.WifiQoEOverride getWifiQoEOverride() {
        return mWifiQoEOverride;
    }

    public HysteresisHelper getWifiConnectivityOverride() {
        return mWifiConnectivityOverride;
    }

    /**
     * Built from the endpoint resource: with an endpoint of x, the result is "alive." + x + "/"
     * under the http scheme.
     */
    public String getAliveServiceUrl() {
        String domain = mContext.getString(R.string.ds_devapi_endpoint);
        String url = "http://alive." + domain + "/";
        return url;
    }

    public String getCurrentBssid() {
        return mCurrentBssid;
    }

    public String getCurrentSsid() {
        return mCurrentSsid;
    }

    public HotspotStatistics getHotspotStatistics() {
        return mHotspotStatistics;
    }

    public LowCostMode getLowCostMode() {
        return mLowCostMode;
    }

    /**
     * commit() writes synchronously, so the value is on disk before this returns.
     */
    @SuppressLint("CommitPrefEdits")
    public void setHotspotServiceCreationTime(long ts) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-creation-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceCreationTime() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        // Defaults to 0 when no creation time has been stored.
        return prefs.getLong("hotspot-service-creation-time", 0);
    }

    @SuppressLint("CommitPrefEdits")
    public void setHotspotServiceAccumulatedWaitTime(long ts) {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("hotspot-service-accumulated-wait-time", ts);
        prefedit.commit();
    }

    public long getHotspotServiceAccumulatedWaitTime() {
        SharedPreferences prefs = mContext.getSharedPreferences(
                "hotspotservice", Context.MODE_PRIVATE);
        return prefs.getLong("hotspot-service-accumulated-wait-time", 0);
    }

    private void bootStrapSchedulerTasks() {
        // bootstrap any scheduler activity now
        long scheduleTime;

        // Nothing is scheduled unless auto-connect is enabled. Each task is queued only when it
        // reports a valid next time, so a task can opt out by returning INVALID_SCHEDULE_TIME.
        if (autoConnectEnabled()) {
            // first our statistics server update task
            HotspotScheduler.HotspotSchedulableTask statstask = new HotspotStatsUpdateTask();
            if (statstask != null) {
                scheduleTime = statstask.getNextScheduleTime();
                if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                    HotspotScheduler.HotspotSchedulerItem item = statstask.getSchedulerItem();
                    mHotspotScheduler.rescheduleItem(item, scheduleTime);
                    Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                    + statstask.getType()
                                    + " for " + item.getScheduledTime());
                }
            }

            // Second start the throughput test checker
            if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
                mHotspotStatistics.scheduleThroughputTest();
            }

            // then the HND task
            HotspotScheduler.HotspotSchedulableTask check = new HotspotHNDTask();
            scheduleTime = check.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = check.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, scheduleTime);
                Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                + check.getType()
                                + " for " + item.getScheduledTime());
            }

            // get the service health check going, if necessary
            HotspotScheduler.HotspotSchedulableTask healthCheck = new ServiceHealthCheckTask();
            scheduleTime = healthCheck.getNextScheduleTime();
            if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
                HotspotScheduler.HotspotSchedulerItem item = healthCheck.getSchedulerItem();
                mHotspotScheduler.rescheduleItem(item, scheduleTime);
                Hotspot.hotspotLog("HotspotService", "bootStrapSchedulerTasks scheduling "
                                + healthCheck.getType()
                                + " for " + item.getScheduledTime());
            }
        }
    }

    /**
     * The security type is set before the counters are read so they are attributed correctly. If
     * the type cannot be determined, the counters are not read at all.
     */
    private void doStatsUpdate() {
        try {
            boolean isCurrentSecure = isCurrentConnectionSecure();
            mSessionReporter.setSecurityType(isCurrentSecure);
            mSessionReporter.getUpdatedCounterValues(false);
        } catch (SecurityUnknownException e) {
            Hotspot.hotspotLog("HotspotService", "Failed to get security type for current network; skipping");
        }
    }

    public void runSchedulerNow() {
        runSchedulerNow(false);
    }

    public void runSchedulerNow(boolean forceScanProcessing) {
        try {
            // schedulerJobFinished() below runs whether or not terms were accepted or the
            // scheduler ran, so the deferred job is always offered a chance to complete.
            if (getGlobalTCAccepted()) {
                if (mHotspotScheduler == null) {
                    Hotspot.hotspotLog("HotspotService", "runSchedulerNow: No hotspot scheduler?");
                } else {
                    // The isRunning() guard keeps a second caller from evaluating the queue while
                    // a run is in progress.
                    if (mHotspotScheduler.isRunning()) {
                        // we're already running, so don't bother
                    } else {
                        Hotspot.hotspotLog("HotspotService", "runSchedulerNow: Running the scheduler now");
                        // record the scheduler run times
                        mHotspotScheduler.setPreviousSchedulerRunTime();
                        mHotspotScheduler.setNextSchedulerRunTime();

                        // Forcing scan processing queues the scan-list task for the current time,
                        // so this run's evaluation picks it up.
                        if (forceScanProcessing) {
                            // create a task to process the known networks list and reschedule it
                            HotspotScanListTask scantask = new HotspotScanListTask();
                            long now = System.currentTimeMillis();
                            HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
                            mHotspotScheduler.rescheduleItem(item, now);
                        }

                        // now run it
                        mHotspotScheduler.evaluateTaskQueue();

                        // Set and schedule our next scheduler run
                        setSchedulerAlarm();
                    }
                }
            }
            schedulerJobFinished();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in runSchedulerNow: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    //===========================================================================
    // FUNC: schedulerJobFinished
    //===========================================================================
    public void schedulerJobFinished() {
        // mark this alarm job as done
        if (!mHotspotScheduler.isRunning()) {
            if (mSchedulerJobService != null) {
                mSchedulerJobService.jobFinished(2);
                mSchedulerJobService = null;
            }
        }
    }

    //===========================================================================
    // FUNC: selectWiFiManager
    //===========================================================================
    private synchronized boolean selectWiFiManager() {
        // Returns true when a manager is already set. Otherwise reflection is tried, then tried
        // again once the platform WifiManager is confirmed to exist, and the result reports
        // whether either attempt succeeded.
        if (mWm != null) {
            Hotspot.hotspotLog("HotspotService", "wifi manager already set");
        } else {
            // first try to get the wifi manager via reflection
            mWm = HotspotRadioControl.selectWiFiManager(mContext);

            // if reflection doesn't work, check the android api,
            // then give reflection one more chance
            if (mWm == null) {
                Hotspot.hotspotLog("HotspotService", "Could not get WiFi Manager via reflection - checking via android api");
                Object wObj = getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wObj != null) {
                    WifiManager wmgr = (WifiManager) wObj;
                    Hotspot.hotspotLog("HotspotService", 4, "wifi state is :" + wmgr.getWifiState());
                    // at this point, we either can't or won't use this
                    Hotspot.hotspotLog("HotspotService", 4, "not using real wifi manager - will probably die horridly now - but will give refection one more chance");
                    mWm = HotspotRadioControl.selectWiFiManager(mContext);
                } else {
                    Hotspot.hotspotLog("HotspotService", "There really is no WiFi Manager");
                }
            }
            return (mWm != null);
        }

        return true;
    }

    /**
     * Statically blacklisted SSIDs return null without touching the database.
     */
    private HotspotProfile getProfile(HotspotDB db, SSID ssid, boolean followAliases) {
        // short circuit for blacklisted ssids
        if (HotspotUtil.isStaticallyBlacklisted(mContext, ssid.toString())) {
            return null;
        } else {
            return db.getProfile(ssid, followAliases);
        }
    }


    /**
     * Open failures propagate to the caller, unlike the public overload, which logs them and
     * returns null.
     */
    private synchronized HotspotDB openHotspotDB(boolean confirmedDamaged) {
        HotspotDB db = new HotspotDB(mContext, confirmedDamaged);
        if (confirmedDamaged) {
            db.dbOpen(0);
        } else {
            db.dbOpen();
        }
        return db;
    }

    private HotspotDB openHotspotDB() {
        return openHotspotDB(false);
    }

    /**
     * A damaged or writable request uses dbOpen(0); otherwise the default open is used.
     */
    public synchronized HotspotDB openHotspotDB(boolean confirmedDamaged, boolean writeableDB) {
        HotspotDB db = new HotspotDB(mContext, confirmedDamaged);
        try {
            if (confirmedDamaged || writeableDB) {
                db.dbOpen(0);
            } else {
                db.dbOpen();
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "openHotspotDB: " + e.toString());
            db = null;
        }
        return db;
    }

    /**
     * Only a configured external database that is no longer available triggers a repair; an
     * internal database is not checked here.
     */
    public void verifyProfileDb() {
        Hotspot.hotspotLog("HotspotService", "verifyProfileDb()");
        HotspotDB db = new HotspotDB(this);

        // if they have an external profile, make sure it's there.
        // if it's absent, we fix it.
        if (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext)) {
            repairDb(db);
        }
    }

    /**
     * Rebuilds the profile database under the profile-update lock. The caller's HotspotDB is
     * closed here, and the reopened one stays local to this method.
     */
    public void repairDb(HotspotDB db) {
        if (db == null) {
            Hotspot.hotspotLog("HotspotService", "NULL database passed to repair; ignoring");
            return;
        }

        Hotspot.hotspotLog("HotspotService", "repairDb()");

        // don't bother if the initial dbOpen was corrupt, a profile db download is in progress,
        // or the external db is wanted but not available
        if (db.initialDbCorrupt() ||
                HotspotDB.isDownloadingProfileDB() ||
                (db.usingExternal() && !HotspotDB.isExternalDbAvailable(mContext))) {
            return;
        }

        // if someone else is already updating it, they'll handle this
        if (acquireProfileUpdateLock()) {
            try {
                Hotspot.hotspotLog("HotspotService", "Profile database corrupt/missing, rebuilding");

                db.dbClose();

                // An external database is restored from backup, or deleted if that fails, then
                // reopened normally. An internal one is reopened in damaged mode to rebuild it.
                if (db.usingExternal()) {
                    // try to restore the backup; if that fails, delete the external db
                    if (!HotspotDB.restoreBackup(mContext)) {
                        HotspotDB.deleteExternalDb(mContext);
                    }
                    db = openHotspotDB();
                } else {
                    // internal db: rebuild it
                    db = openHotspotDB(true);
                }

                // clear the error counter
                db.clearErrors();

                // After the rebuild, the update check and the managed-flag refresh run so the scan
                // list reflects the new profile contents.
                doDbUpdateCheck();

                ScanList sl = getScanList();

                // notify ScanList to reevaluate who is managed
                sl.updateManagedFlags();
            } catch (Throwable t) {
                Hotspot.hotspotLog("HotspotService", "Throwable setting up initial db: " + t.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", t);
            } finally {
                // Clearing the flag releases the lock; it sits in finally so that a throw during
                // the rebuild cannot leave it held.
                mProfileUpdateRunning.set(false);
            }
        } else {
            Hotspot.hotspotLog("HotspotService",
                    "Failed to acquire lock on profileDb - assume it is being updated0");
        }

    }

    //==============================================================================
    // FUNCTION: isLightDeviceIdleMode
    //==============================================================================
    // only available on API 24 and later
    @TargetApi(24)
    private boolean isLightDeviceIdleMode(PowerManager pm) {
        // Looked up by reflection and guarded by the SDK check. On older releases or any
        // reflection failure this reports false, meaning not in light idle.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Method m = pm.getClass().getMethod("isLightDeviceIdleMode");
                return (boolean) m.invoke(pm);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to get light idle mode: " + e.toString());
            }
        }
        return false;
    }

    /**
     * @brief Check for Marshmallow Doze mode.
     * @return true if in deep or light idle mode, false if the user has indicated to ignore
     * battery optimizations or if not in doze mode. Always false if API level is less than 23.
     */
    private boolean isDozing() {
        boolean doze = false;
        if (Build.VERSION.SDK_INT >= 23) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // An app that ignores battery optimizations is never treated as dozing, even while the
            // device is idle.
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Hotspot.hotspotLog("HotspotService", "DOZE: Ignoring battery optimizations");
            } else {
                // Check for deep idle mode.
                doze = pm.isDeviceIdleMode();
                if (doze) {
                    Hotspot.hotspotLog("HotspotService", "DOZE: In deep idle mode");
                } else {
                    // Light idle is checked only when the device is not in deep idle; either one
                    // counts as dozing.
                    doze = isLightDeviceIdleMode(pm);
                    if (doze) {
                        Hotspot.hotspotLog("HotspotService", "DOZE: In light idle mode");
                    } else {
                        Hotspot.hotspotLog("HotspotService", "DOZE: Not in idle mode");
                    }
                }
            }
        }
        return doze;
    }

    /**
     * @brief Schedule job to run later.
     * @param task job ID (task) to schedule.
     * @return true if successful, false otherwise.
     */
    @TargetApi(23)
    private boolean scheduleDeferredJob(int task) {
        boolean ok = false;
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // A job with this ID may already be pending, so the request is dropped rather than
        // rescheduled; before API 24 the only way to find it is to scan every pending job.
        if (Build.VERSION.SDK_INT < 24) {
            List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
            for (JobInfo ji : jobs) {
                if (ji.getId() == task) {
                    Hotspot.hotspotLog("HotspotService", "Job for task " + task + " already pending; ignoring extra request");
                    return ok;
                }
            }
        } else {
            // Direct lookup on API level 24 and higher.
            if (jobScheduler.getPendingJob(task) != null) {
                Hotspot.hotspotLog("HotspotService", "Job for task " + task + " already pending; ignoring extra request");
                return ok;
            }
        }

        JobInfo.Builder builder =
                new JobInfo.Builder(task, new ComponentName(getPackageName(),
                        DeferredJobService.class.getName()));
        // Zero latency on any network type means the job can run as soon as any network is up.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(0);
        int result = jobScheduler.schedule(builder.build());
        // The outstanding-thread count goes up only when the scheduler accepts the job, so a
        // failed schedule leaves the count unchanged.
        if (result > 0) {
            incrementOutstandingThreads("DeferredJobService");
        }
        ok = (result > 0);
        return ok;
    }

    /**
     * @brief Return a valid SSID object for the current Wi-Fi connection.
     * @param inf WifiInfo object.
     * @return an SSID object or null on error.
     * @note Without location permission on API levels above 25, the WifiInfo object does not
     * contain the SSID. In this case, a Network object is obtained and the extra info from the
     * associated NetworkInfo object is used as the SSID.
     */
    SSID getCurrentSsid(WifiInfo inf) {
        if (inf != null) {
            // Without location permission above API 25 the WifiInfo has no SSID, so it is taken
            // from the Wi-Fi network's NetworkInfo instead.
            if (haveLocationPermission() || Build.VERSION.SDK_INT <= 25) {
                return new SSID(inf);
            } else {
                try {
                    ConnectivityManager cm =
                            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network network = getWiFiNetwork(cm);
                    if (network != null) {
                        NetworkInfo ni = cm.getNetworkInfo(network);
                        Hotspot.hotspotLog("HotspotService", "Extra info: " + ni);
                        String ssid = ni.getExtraInfo();
                        if (ssid != null) {
                            Hotspot.hotspotLog("HotspotService", "Extra info: " + ssid);
                            // The extra info may come wrapped in quotes, which would otherwise
                            // become part of the SSID bytes.
                            ssid = SSID.removeQuotes(ssid);
                            // This fixed BSSID is not the all-zero value rejected by
                            // doHotspotLogin, so a login can still go ahead on this path.
                            return new SSID(ssid.getBytes(), "020000000000", null);
                        }
                    }
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService", "Exception getting current SSID: " + e.toString());
                }
            }
        }
        return null;
    }

    /**
     * @brief Perform the login process.
     * @return true if the login was started or the health check passed, false otherwise.
     */
    private boolean doHotspotLogin() {
        try {
            if (!getGlobalTCAccepted()) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login. Need to Accept Global TC.");
                return false;
            }

            if (!getOptInAdsEnabled() || !getOptInConnectivityEnabled() ||
                    (getOptInEnabled() && !VenueMessage.messagesAllowedByUser(this))) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login. Connectivity not enabled.");
                HotspotNotificationManager.getInstance().hideNotification(true); // Clear sign-in.
                return false;
            }

            // While dozing, login is handed to deferred job 1; repeated requests while that job is
            // pending add no more jobs.
            if (isDozing()) {
                Hotspot.hotspotLog("HotspotService", "DOZE: In idle mode; ignoring login request");
                scheduleDeferredJob(1); // deferred login job
                return false;
            }

            boolean loginSuccess = false;

            WifiInfo inf = mWm.getConnectionInfo();
            SSID ssid = getCurrentSsid(inf);
            String bssid = ssid != null ? ssid.getBssid() : null;

            // An empty SSID or a missing or all-zero BSSID ends the attempt before any session or
            // bearer state is touched.
            if (ssid == null || ssid.toString().length() == 0 ||
                    bssid == null || bssid.equals("000000000000")) {
                Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Aborting login for null/bad ssid or bssid.");
                return false;
            }

            Date d = new Date();

            Hotspot.hotspotLog("HotspotService", Log.INFO, String.format(
                    "doHotspotLogin() - started at %s for %s, periodicAliveCheck=%b", d.toString(),
                    ssid.fullString(), mDoingPeriodicAliveCheck));

            // A pending T&C network blocks login only if the current SSID matches it and it is
            // still in the scan list. In every other case its blacklist entry and T&C state are
            // cleared, and login goes on.
            if (mTCSsid != null && mTCBssid != null) {
                // Check if they have not accepted T&C for this network yet. If they are
                // reconnecting to it, then we do not attempt a login.
                ScanList sl = getScanList();
                SSID tc = new SSID(mTCSsid, mTCBssid);
                if (ssid.getString().equals(mTCSsid) && sl.isInScanList(tc)) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - Not doing login for reconnect " +
                            "to T&C network - wait for acceptance");
                    boolean secure = false;
                    try {
                        secure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin - Failed to get security type for report");
                    }
                    // Session start times are in whole seconds since the epoch.
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, secure, false,
                            isMobile4G(mContext));
                    return false;
                }
                deleteFromBlacklist(mTCSsid, mTCBssid);
                setTCNetwork(null, null, null, 0);
            }

            if (mLowCostMode.getLoginForNonManagedDisabled()) {
                // In low cost mode, log in only to networks that are managed or preferred in the
                // scan list, or that are found in the profile db.
                ScanList sl = getScanList();
                ScanEntry se = sl.entry(ssid, ssid.getBssid());

                // A network counts as unmanaged when it is missing from the scan list or is
                // neither managed nor preferred there.
                final boolean unmanaged = se == null || (!se.isManaged() && !se.isPreferred());

                // Second chance to detect a managed network via the profile db.
                boolean inProfile = false;
                // From here on, ssid carries security info, and the login below uses it.
                ssid = SSID.AddSecurity(mContext, ssid);
                Boolean secure = ssid.secure();
                // When security is unknown, the profile lookup goes by BSSID; any exception there
                // counts as not in the profile db.
                if (secure == null) {
                    try {
                        inProfile = isInProfileDb(ssid, ssid.getBssid());
                    } catch (Exception e) {
                    }
                }
                else {
                    inProfile = isInProfileDb(ssid, secure);
                }

                if ( unmanaged && !inProfile) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode skipping hotspot login for " +
                            "unmanaged wifi: " + ssid.fullString());

                    // Skipping login ends any periodic alive check, so its scheduled login and QoS
                    // test are cancelled with it.
                    if (mDoingPeriodicAliveCheck) {
                        mDoingPeriodicAliveCheck = false;
                        cancelPeriodicLogin();
                        cancelQosTest();
                    }
                    if (se != null) {
                        VenueMessage.processConnectedAccessPoint(se);
                    } else {
                        VenueMessage.processConnectedAccessPoint(ssid);
                    }

                    // Confirm that we have an initial db available.
                    if (HotspotDB.isExternalDbAvailable(this)) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode: on unmanaged " +
                                "wifi and confirmed that we have an initial db.  Either one was already there " +
                                "or we downloaded a fresh one.");
                    } else {
                        Hotspot.hotspotLog("HotspotService", Log.WARN, "doHotspotLogin() - low cost mode: on unmanaged " +
                                "wifi but unable to confirm that we have an initial db.  Did a download " +
                                "attempt fail?");
                    }

                    HotspotNotificationManager.getInstance().hideNotification(true); // Clear sign-in.

                    // In low cost mode, do location reporting.
                    buildLocationAccessPointLogAndUpload();

                    boolean connectionSecure = false;
                    try {
                        connectionSecure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin - Failed to get security type for report");
                    }
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, connectionSecure, false, isMobile4G(mContext));
                    return false;
                }

                if (se == null || !se.inserted) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - low cost mode: found managed wifi," +
                            " but perhaps it was manually connected.  Do login anyway.");
                }
            }

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi becomes the default bearer so that login traffic goes over it. A null Network
            // means Wi-Fi has already dropped, so the connection is blacklisted.
            if (Build.VERSION.SDK_INT >= 21) {
                // Acquire a reference to the WiFi Network object and make it the
                // default bearer. A null reference indicates that the network is
                // no longer connected.
                Network wifiNet = getWiFiNetwork(cm);
                if (wifiNet == null) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get Network object; blacklisting");
                    blacklistCurrentConnection(false);
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    return false;
                }
                if (!setDefaultBearer(cm, wifiNet)) {
                    Hotspot.hotspotLog("HotspotService", "Failed to set the default bearer to Wi-Fi network; aborting");
                    HotspotNotificationManager.getInstance().hideNotification(true);
                    return false;
                }
            }
            // The lite health check clears the bearer in finally, even if the check throws. The
            // full login path leaves the bearer set; reportPortalConnected clears it.
            if (mDoingPeriodicAliveCheck && mLowCostMode.getLiteNetworkHealthCheckEnabled()) {
                try {
                    loginSuccess = NetworkHealthCheck.getInstance().performCheck(this,
                            mLowCostMode, ssid.getHexSsid(), ssid.getBssid());
                } finally {
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (!setDefaultBearer(cm, null)) {
                            Hotspot.hotspotLog("HotspotService", "Failed to clear default bearer state");
                        }
                    }
                }
            } else {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }

                // For a new login, any earlier session is disconnected and ended first, so that
                // its data is not merged into the session started here.
                if (!mDoingPeriodicAliveCheck) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - calling disconnect and session " +
                            "end for any previous session to be safe.");
                    mHotspot.hotspotDisconnect(false);
                    mHotspot.hotspotSaveState();
                    mSessionReporter.sessionEnded();
                    mSessionReporter.vpnSessionEnd();

                    boolean secure = false;
                    try {
                        secure = isCurrentConnectionSecure();
                    } catch (SecurityUnknownException e) {
                        Hotspot.hotspotLog("HotspotService", Log.INFO,
                                "doHotspotLogin() - Failed to get security type for report");
                    }

                    Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotLogin() - resetting session start values; begin session.");
                    long ts = System.currentTimeMillis() / 1000;
                    mSessionReporter.updateSessionStartValues(ts, ssid, secure, false, isMobile4G(mContext));
                }

                // Headers are rebuilt from scratch on every attempt. They go in this order:
                // configured headers, switch reports (new login only), roaming, then LTE quality.
                HotspotHttp.clearAliveCheckHeaders();

                // First add the configured alive check headers, if any.
                if (mAliveCheckHeaders != null) {
                    for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                        HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                    }
                }

                // Now handle the switch headers for a new login. Record any switch event that
                // is missing, then add the latest switch reports.
                if (!mDoingPeriodicAliveCheck) {
                    SwitchReporter swr = mIntelligentNetworkManager.switchReporter();
                    if (!swr.switchToLtePresent()) {
                        // Assume a switch event. It's possible that multiple switches occurred,
                        // but only the most recent is reported.
                        swr.recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.OS_DISCONNECT);
                    }
                    if (!swr.switchToWifiPresent()) {
                        swr.recordEvent(SwitchReporter.Switch.TO_WIFI, SwitchReporter.Reason.RECONNECT);
                    }
                    String switchReportL = swr.getLastReportLte();
                    String switchReportW = swr.getLastReportWiFi();
                    // Null or empty switch reports are left out rather than sent as empty headers.
                    if (switchReportL != null && !switchReportL.equals("")) {
                        HotspotHttp.addAliveCheckHeader("X-DS-SWITCHM", switchReportL);
                    }
                    if (switchReportW != null && !switchReportW.equals("")) {
                        HotspotHttp.addAliveCheckHeader("X-DS-SWITCHW", switchReportW);
                    }
                }

                // Now add the roaming header value.
                HotspotHttp.addAliveCheckHeader("X-DS-ROAMING", getRoaming() ? "1":"0");

                // Now build the QoE header when on an LTE network.
                if (HotspotRadioControl.isLTENetwork()) {
                    String qual = mHotspotQoE.buildLteQualityString();
                    if (qual != null) {
                        HotspotHttp.addAliveCheckHeader("X-DS-LTE", qual);
                    }
                }

                // Set up the DNS servers for the periodic alive check.
                if (mDoingPeriodicAliveCheck) {
                    setDnsServers();
                }

                mHotspot.hotspotLogin(ssid, ssid.getBssid());
                // True means the login was started, not that it succeeded.
                loginSuccess = true;
            }

            return loginSuccess;
        }
        catch (Throwable t) {
            Hotspot.hotspotLog("HotspotService", "Throwable in doHotspotLogin: " + t.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", t);
            HotspotNotificationManager.getInstance().hideNotification(true);
        }

        return false;
    }

    @SuppressLint("CommitPrefEdits")
    private void handleNumberUpgrade() {
        // One-time migration of a phone number stored in clear text to a hashed one.
        String spn = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE)
                .getString("phonenumber", null);
        if (spn != null) {
            String cpn = getPhoneNumber();
            // The clear-text number is removed and the hash is stored through the same editor, so
            // both changes are committed together.
            SharedPreferences.Editor spe = saveString("phonenumber", null, null, false);
            // The hash is stored only if the saved number still matches the current one. Otherwise
            // no hash is left, and hasNumberChanged will then store the current hash and report a
            // change.
            if (cpn != null && cpn.equals(spn)) {
                // The number matched the one stored, convert from clear to hashed.
                saveString("pnhash", CoreUtils.md5(cpn), spe, false);
            }
            spe.commit();
        }
    }

    /**
     * @return if the phoneNumber has changed
     */
    @SuppressLint("CommitPrefEdits")
    private boolean hasNumberChanged() {
        boolean ret = false;

        // In airplane mode no number can be read, so this reports no change and does not touch the
        // stored hash.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            return false; // No action when we are in airplane mode.
        }

        handleNumberUpgrade();

        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        String savedpn = sp.getString("pnhash", null);
        String currentpn = CoreUtils.md5(getPhoneNumber());

        // Outcomes: both missing means changed only if signup is incomplete; saved missing but
        // current present stores it and reports a change; saved present but current missing is
        // treated as unchanged and keeps the old hash; two different hashes store the new one and
        // report a change.
        if (savedpn == null && currentpn == null) {
            if (!isSignupComplete(mContext)) {
                ret = true;
            }
        } else if (savedpn == null || currentpn == null) {
            if (savedpn == null && currentpn != null) {
                SharedPreferences.Editor spe = sp.edit();
                spe.putString("pnhash", currentpn);
                spe.commit();
                ret = true;
            }
        } else if (!savedpn.equals(currentpn)) {
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("pnhash", currentpn);
            spe.commit();
            ret = true;
        }

        return ret;
    }

    /**
     * Attempts to take control of the signup process.
     * @return true if signup can proceed, false if a signup is already in progress.
     */
    private boolean startSignup() {
        // Only one caller can win the swap from false to true. Each true return must be paired
        // with finishSignup, or every later signup is skipped.
        boolean locked = mSignupInProgress.compareAndSet(false, true);
        if (locked) {
            Hotspot.hotspotLog("HotspotService", "Signup started");
        }
        return locked;
    }

    /**
     * Performs bookkeeping work to end the signup process.
     * @param complete true if signup is complete, false if it is still pending.
     */
    private void finishSignup(boolean complete) {
        Hotspot.hotspotLog("HotspotService", "Exiting signup process (" + (complete ? "complete" : "incomplete") + ")");
        mSignupInProgress.set(false);
    }

    private synchronized void checkAutoSignup() {

        boolean signupComplete = isSignupComplete(mContext);
        if (signupComplete) {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup() - signup complete");
        } else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup() - signup not complete");

            int status = getCurrentStatus();

            if (HotspotRadioControl.isAirplaneMode(mContext)) {
                Hotspot.hotspotLog("HotspotService", "checkAutoSignup: in airplane mode; skipping");
                return;
            }

            // Status -1 means the status is not yet initialized. In low cost mode it goes on to
            // the signup check; otherwise it starts a login on Wi-Fi or a network test off Wi-Fi,
            // and never signs up.
            if (status == -1) { // uninitialized
                if (mLowCostMode.getLoginForNonManagedDisabled()) {
                    // In low cost mode, go on to the signup check.
                    Hotspot.hotspotLog("HotspotService", "checkAutoSignup: ignoring uninitialized state in low cost mode");
                } else {
                    // Start the login if we are on a wi-fi connection.
                    if (CoreUtils.isWifiConnected(this, mWm.getConnectionInfo())) {
                        // If a login is already running, no second one is started, and the method
                        // returns either way.
                        if (!mLoginRunning) {
                            Hotspot.hotspotLog("HotspotService", "checkAutoSignup: starting login on WiFi");
                            setHotspotLogin("Initial");
                        }
                        return;
                    }
                    // Initiate hotspot test network when not on wifi and status is uninitialized.
                    Hotspot.hotspotLog("HotspotService", "checkAutoSignup: testing network (not on WiFi)");
                    setTestNetwork();
                    return;
                }
            } else if (status != 1 && status != 7) {
                boolean bail = true;
                if (mLowCostMode.getLoginForNonManagedDisabled()) {
                    WifiInfo inf = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(this, inf)) {

                        SSID ssid = getCurrentSsid(inf);

                        boolean inProfile = false;
                        ssid = SSID.AddSecurity(this, ssid);
                        Boolean secure = ssid.secure();
                        if (secure == null) {
                            try {
                                inProfile = isInProfileDb(ssid, ssid.getBssid());
                            } catch (Exception e) {
                            }
                        }
                        else {
                            inProfile = isInProfileDb(ssid, secure);
                        }

                        if (!inProfile) {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup - low cost mode: allow signup attempt" +
                                    " to proceed on non-cvn wifi connection.");

                            bail = false;
                        }
                    }
                }

                if (bail) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO, "checkAutoSignup: not online; skipping (status = " +
                                    status + ")");
                    return;
                }
            }

            if (startSignup()) {

                Boolean autoSignUp = mContext.getResources().getBoolean(R.bool.ds_auto_signup);
                Hotspot.hotspotLog("HotspotService", "Signup is " + (signupComplete ? "complete" : "incomplete"));
                // A new thread is started only if none is running. Its finally block resets the
                // field and takes back the count added below.
                if (!signupComplete && autoSignUp != null && autoSignUp.booleanValue() &&
                        mAutoSignupThread == null) {
                    mAutoSignupThread = new Thread() {
                        public void run() {
                            try {
                                Hotspot.hotspotLog("HotspotService", "Auto-signup started");
                                doAutoSignup();
                                Hotspot.hotspotLog("HotspotService", "Auto-signup completed");
                            } catch (Throwable t) {
                                Hotspot.hotspotLog("HotspotService", "Throwable in auto-signup thread: " + t.toString());
                                Hotspot.hotspotLogStackTrace("HotspotService", t);
                            } finally {
                                mAutoSignupThread = null;
                                decrementOutstandingThreads("Signup");
                            }

                        }
                    };

                    // The count goes up before start() so the thread's decrement cannot run first.
                    incrementOutstandingThreads("Signup");
                    mAutoSignupThread.start();
                } else {
                    // No auto-signup to run; handle a changed CPID.
                    if (cpidChanged()) {
                        handleCpidChange();
                    }
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Sign up in progress; skipping this request");
            }
        }
    }

    @TargetApi(21)
    private void reportPortalConnected(boolean connected) {
        if (Build.VERSION.SDK_INT >= 21) {
            Network net = getDefaultBearer();
            // With no default bearer set, there is nothing to report or clear.
            if (net == null) {
                return;
            }
            Hotspot.hotspotLog("HotspotService", "Post-login attempt to clear sign in notification");

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Marshmallow and later can report the network as good or bad; Lollipop can only
            // report it as bad, which triggers a re-evaluation.
            if (Build.VERSION.SDK_INT >= 23) {
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() +
                        " as " + (connected ? "good" : "bad"));
                cm.reportNetworkConnectivity(net, connected);
            } else {
                Hotspot.hotspotLog("HotspotService", "Reporting " + net.toString() + " as bad to trigger re-evaluation)");
                cm.reportBadNetwork(net);
            }

            // Clear the default bearer that was set for the login.
            Network proposedNetwork = null;
            // This clears the default bearer that doHotspotLogin set for the full login path.
            if (!setDefaultBearer(cm, proposedNetwork)) {
                Hotspot.hotspotLog("HotspotService", "reportPortalConnected: Failed to clear default bearer state");
            }
        }
    }
    public boolean isLoggedInToWifi() { return mLoginSuccess; }
    private void setLoggedInToWifi(boolean successFlag) { mLoginSuccess = successFlag; }

    public boolean isLoggingInToWifi() { return mLoginRunning; }

    /**
     * Handles one hotspot event code from the intent and turns it into a status. Along the way it
     * updates the blacklist, notifications, sessions, VPN and QoS, then publishes the status as a
     * sticky HOTSPOT_STATUS broadcast. Action to status: 0 and 100 give 0; 1 and 101 give 3; 2
     * gives 2; 3, 4 and 102 give 1, or 6 when Wi-Fi is already gone; 5, 9 and 11 give 3; 6 gives
     * 4; 7 gives 5; 8 gives 1 or 7; 10 gives 8; any other code gives -1. Exceptions are logged and
     * never rethrown.
     */
    @SuppressLint("CommitPrefEdits")
    private void handleHotspotState(int action, Intent intent) {

        int status;

        try {
            // Runs before the auto-connect check, so the connection timer is cancelled even for
            // events that are otherwise ignored.
            cancelConnectionTimer();

            String ssid = intent.getStringExtra("ssid");
            String bssid = intent.getStringExtra("bssid");
            SSID s = null;
            // Stays the literal text "null" unless both ssid and bssid are present. The
            // notification texts below use it as it is.
            String ss = "null";
            HotspotNotificationManager hnm = HotspotNotificationManager
                    .getInstance();

            if (ssid != null && bssid != null) {
                s = new SSID(ssid);
                // A failed security lookup marks the network as not secure instead of aborting the
                // whole handler.
                try {
                    s.setSecurity(isSecure(ssid, bssid));
                } catch (Exception e) {
                    s.setSecurity(false);
                }
                ss = s.toString();
            }

            hotspotLog("HotspotService", "handleHotspotState: ssid=" + ssid + "; bssid=" + bssid);
            long aliveLatency = -1;

            // With auto-connect off, nothing is recorded or broadcast, but the finally block still
            // runs for this action.
            if (!autoConnectEnabled()) {
                hotspotLog("HotspotService",
                        "handleHotspotState: curator is disabled ignoring: ssid=" + ss + "; bssid=" + bssid + "; state=" + action);
                return;
            }

            int n;

            ScanList sl = getScanList();

            switch (action) {
                case 100: // network health check started
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt started.");
                    // In one-QoS-per-session mode, the start of a health check cancels any
                    // scheduled QoS test.
                    if (mLowCostMode.getOneQosPerSessionEnabled()) {
                        cancelQosTest();
                    }
                    status = 0;
                    break;
                case 0: // login started
                    status = 0;
                    setLoggedInToWifi(false);

                    //evalmode event purpose: LOGIN_STARTED
                    if(isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_STARTED", s, mContext);
                    }
                    setCurrentNetwork(ssid, bssid);

                    n = R.drawable.ds_status_anim_updating;
                    String msg = mContext.getString(R.string.ds_wifi_logging_in);
                    if (s != null) {
                        // The logging-in notification and the QoS score reset are skipped for
                        // permanently blacklisted networks, for periodic alive checks and in
                        // passive mode.
                        if (!isInPermanentBlacklist(s) && !mDoingPeriodicAliveCheck) {
                            if (!passiveMode()) {
                                postServiceNotification(msg,
                                        n,
                                        0);
                                mHotspotQoE.resetQosScore(this);
                            }
                        }
                    }
                    mDisconnectOccurred = false;
                    break;

                // A failed health check falls through into the full login-failure handling,
                // including blacklisting and session teardown.
                case 101: // network health check failed
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt failed.  Handle as LOGIN_FAILED...");
                    // fall through
                case 1: // login failed
                    // In Doze a login failure is not acted on. A deferred retry is scheduled and
                    // the method returns without blacklisting, notifying or broadcasting, while
                    // the finally block still releases the thread count.
                    if (isDozing()) {
                        hotspotLog("HotspotService", "DOZE: In idle mode; ignoring login failure (scheduling retry)");
                        scheduleDeferredJob(1);
                        mDoingPeriodicAliveCheck = false;
                        return;
                    }

                    setLoggedInToWifi(false);

                    //evalmode event purpose: LOGIN_FAILED
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_FAILED", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    // Policy values 1 and 2 turn log upload on. Any other value, including the
                    // default 0 when the key is absent, turns it off so the flag from an earlier
                    // failure does not linger.
                    n = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
                    if (n == 1 || n == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);
                    } else {
                        // Make sure the upload log required is reset to false by default.
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if (s != null) {
                        mHotspotStatistics.addFailedNetwork(s, bssid,
                                1);
                    }

                    mLoginRunning = false;
                    mDoQoSCheckAtLoginComplete = false;

                    status = 3;
                    // A failure reported after a disconnect posts no notification.
                    if (!mDisconnectOccurred) {
                        String postMsg;

                        String s2 = s != null ? ss : mContext.getString(R.string.ds_wifi_login_failed_suffix_no_ssid);

                        postMsg = String.format(mContext.getString(R.string.ds_wifi_login_failed), s2);

                        n = R.drawable.ds_status_no_account;
                        postServiceNotification(postMsg, n,
                                1);
                    }
                    // The managed flag comes from the scan list entry when there is one, otherwise
                    // from the profile database. If security can't be determined it stays false,
                    // which leads to periodic login being scheduled.
                    boolean inProfile = false;
                    if (s != null) {
                        try {
                            ScanEntry se = sl.entry(s, bssid);
                            if (se != null) {
                                inProfile = se.isManaged();
                            } else {
                                inProfile = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e1) {
                            hotspotLog("HotspotService", "Failed to get security info for " + ss);
                        }
                    }

                    // Periodic login is cancelled only for a managed network in active mode. Every
                    // other failure keeps retrying periodically.
                    if (inProfile && !passiveMode()) {
                        hotspotLog("HotspotService", "LOGIN_FAILED: Canceling periodic login");
                        cancelPeriodicLogin();
                    } else {
                        hotspotLog("HotspotService", "LOGIN_FAILED: Scheduling periodic login");
                        schedulePeriodicLogin();
                    }

                    hotspotLog("HotspotService", Log.INFO, String.format("LOGIN FAILED - mDisconnectOccurred: %b, bypassBlacklist: %b, currentStatus: %d",
                                                           mDisconnectOccurred, bypassBlacklist(), mCurrentStatus));
                    // Blacklisting happens only when no disconnect occurred, or when one did and
                    // the current network's config is disabled. With the "blacklisted" extra, the
                    // network is disabled unless it is already permanently blacklisted. Otherwise
                    // only managed or carrier-preferred networks are blacklisted, and never while
                    // bypass is set.
                    if (!mDisconnectOccurred || (mDisconnectOccurred && isConfigDisabled(mCurrentSsid, false))) {
                        if (intent.getBooleanExtra("blacklisted", false)) {
                            if (!isInPermanentBlacklist(ssid, bssid))
                                _disableNetwork(ssid, bssid, false);
                        } else {
                            if (!bypassBlacklist()) {
                                if (inProfile || isCarrierPreferred(ssid)) {
                                    hotspotLog("HotspotService", "Adding to blacklist as disconnect occured (LOGIN FAILED)");
                                    addToBlacklist(ssid, bssid);
                                }
                            }
                        }
                        if (mDoingPeriodicAliveCheck) {
                            mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_MOBILE, SwitchReporter.Reason.LOGIN_FAILURE);
                        }
                    }
                    // Bypass covers a single login result and is reset after every failure.
                    setBypassBlacklist(false);

                    mHotspotQoE.resetQos(this);

                    // && binds tighter than ||. The session is torn down either when the status is
                    // 0 right after a previous status of 1, or when a periodic alive check finds
                    // the status at 6.
                    if (mCurrentStatus == 0 && mPreviousStatus == 1 ||
                        mDoingPeriodicAliveCheck && mCurrentStatus == 6)
                    {
                        if (mVpnControllerPwf != null) {
                            mVpnControllerPwf.vpnDisconnect();
                        }
                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - calling disconnect and session end.  Got a login failed with current status of online.");
                        mHotspot.hotspotDisconnect(false);
                        mHotspot.hotspotSaveState();
                        mSessionReporter.sessionEnded();

                        mSessionReporter.vpnSessionEnd();
                    }

                    // When the status is already 6 or 7, this returns before the status broadcast,
                    // so status 3 is neither stored nor sent. The periodic flag is cleared here
                    // because the reset after the broadcast is skipped on this path.
                    if (mCurrentStatus != 7 && mCurrentStatus != 6) {
                        break;
                    }

                    mDoingPeriodicAliveCheck = false;
                    return;

                case 4: // login successful
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", s, mContext);
                    }

                    // The portal is recorded only while Wi-Fi is still up. Login success then
                    // continues into the no-login-required handling.
                    if ((CoreUtils.isWifiConnected(mContext, null)) && (s!= null)) {
                        sl.setPortal(s, bssid);
                    }
                    // fall through

                case 3: // no login required
                    setLoggedInToWifi(true);
                    if (isEvalModeEnabled() && action == 3) {
                        EvalModeManager.processHotspotAction("LOGIN_NONE_REQUIRED", s, mContext);
                    }

                    // check any auto login statement to send to server.
                    try {
                        HotspotAutoCredentialHandler ach =
                                HotspotAutoCredentialHandler.getInstance();
                        ach.handleNetworkUp();
                    } catch (Exception e) {
                        hotspotLogStackTrace("HotspotService", e);
                    }

                    mLoginRunning = false;

                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    // A success that arrives after Wi-Fi dropped becomes status 6. Periodic login
                    // and QoS are stopped and a stale current network is cleared. If the status is
                    // already 6 or 7 it returns without broadcasting, so the same offline state is
                    // not published twice.
                    if (!CoreUtils.isWifiConnected(mContext, null)) {
                        hotspotLog("HotspotService", "No longer connected - ignoring");
                        // Possibly dropped off the net so ignore.
                        hotspotLog("HotspotService", "LOGIN: Canceling periodic login (wifi not connected)");
                        cancelPeriodicLogin();
                        if (mLowCostMode.getOneQosPerSessionEnabled()) {
                            cancelQosTest();
                            setSingleQosRun(false);
                        } else {
                            passiveQosTest();
                        }
                        mDoingPeriodicAliveCheck = false;
                        if (mCurrentSsid != null || mCurrentBssid != null) {
                            hotspotLog("HotspotService", "Missed a disconnect: current SSID/BSSID still set to: " +
                                                 CoreUtils.unhexString(mCurrentSsid) + "/" + mCurrentBssid);
                            setCurrentNetwork(null, null);
                        }
                        status = 6;

                        if (mCurrentStatus != 7 && mCurrentStatus != 6) {
                            break;
                        }

                        return;
                    }

                    // Reached only while Wi-Fi is connected.
                    mHotspot.hotspotSaveState();

                    /* connected, save network state */
                    setCurrentNetwork(ssid, bssid);

                    ScanEntry se = sl.entry(s, bssid);
                    if (s != null) {
                        sl.setLastConnect(s, bssid);
                        hotspotLog("HotspotService", "getting network entry - Login required ssid not null - from scanlist");
                        if (se == null) {
                            hotspotLog("HotspotService", "Connected to a network that is not in scan list?");
                            mHotspotStatistics.addLoginNetwork(s, false);
                        } else {
                            mHotspotStatistics.addLoginNetwork(s, se.isManaged());
                        }
                    }

                    // Periodic login, the QoS stat reset and the connection counter apply only to
                    // a fresh login in active mode with bypass off. Alive-check confirmations and
                    // passive mode leave them alone.
                    if (bypassBlacklist() == false && !mDoingPeriodicAliveCheck && !passiveMode()) {

                        mHotspotQoE.resetQosReportTime(this);
                        mHotspotQoE.resetWiFiStats(this);

                        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
                            SharedPreferences prefs = mContext.getSharedPreferences("hotspotservice",
                                    Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefedit = prefs.edit();
                            prefedit.putInt("wifi-connection-count",
                                    prefs.getInt("wifi-connection-count", 0) + 1);
                            // commit() writes synchronously; the SuppressLint on the method covers
                            // this editor.
                            prefedit.commit();
                        }
                        hotspotLog("HotspotService", "LOGIN: Scheduling periodic login");
                        schedulePeriodicLogin();
                    } else {
                        hotspotLog("HotspotService", Log.INFO, String.format("bypassBlacklist=%b, periodicAlive=%b, passiveMode=%b",
                                                                bypassBlacklist(), mDoingPeriodicAliveCheck, passiveMode()));
                        hotspotLog("HotspotService", "LOGIN: Not scheduling periodic login");
                    }
                    // Once logged in, the network held back for terms acceptance is removed from
                    // the blacklist, and the pending T&C state is cleared just below.
                    if ((mTCSsid != null) && (mTCBssid != null)) {
                        hotspotLog("HotspotService", "Removing " + mTCSsid
                                + "/" + mTCBssid + " from blacklist");
                        deleteFromBlacklist(mTCSsid, mTCBssid);
                    }

                    setTCNetwork(null, null, null, 0);
                    if (!mDoingPeriodicAliveCheck) {
                        // The GPS task runs only for a new connection, not for an alive-check
                        // confirmation.
                        new HotspotLoginGPSTask(bssid).executeWithThread();
                    }
                    hnm.hideTCNotification();

                    status = 1;

                    if (cvnDisabled() == false)
                        handleConnectionHistoryConnectionStateChange(null);

                    if (passiveMode() == false) {
                        int statusOnlineIcon = R.drawable.ds_status_online;
                        String message;
                        String wflMessage = mContext
                                .getString(R.string.ds_wifi_logged_in);
                        String cvnMessage = mContext
                                .getString(R.string.ds_wifi_logged_in_cvn_suffix);
                        String nonCvnMessage = mContext
                                .getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                        String suffix;

                        // Managed networks get the cvn suffix and icon. Others show the SSID text,
                        // which is "null" when the intent lacked ssid or bssid.
                        if (se != null && se.isManaged()) {

                            statusOnlineIcon = R.drawable.ds_status_online_cvn;
                            suffix = cvnMessage;

                        } else {

                            if (ss != null && !ss.isEmpty()) {
                                suffix = ss;
                            } else {
                                suffix = nonCvnMessage;
                            }
                        }

                        message = String.format(wflMessage, suffix);

                        postServiceNotification(message, statusOnlineIcon,
                                2);
                    }

                    if (s != null) {
                        deleteFromBlacklist(s, bssid);

                        VenueMessage.refreshPostLoginMessage(s, bssid, true, true);

                        // A NullPointerException from analytics is logged and swallowed so the
                        // rest of the success path still runs.
                        HashMap<String, String> haparms = new HashMap<String, String>();
                        haparms.put("ssid", ssid);
                        try {
                            mAnalytics.sendEvent("wifi connected", haparms);
                        } catch (NullPointerException npe) {
                            Hotspot.hotspotLogStackTrace("HotspotService", npe);
                        }
                    }

                    try {
                        mAnalytics.eventsSent();
                        mAliveCheckHeaders = null;
                        HotspotHttp.clearAliveCheckHeaders();
                    } catch (NullPointerException npe) {
                        Hotspot.hotspotLogStackTrace("HotspotService", npe);
                    }

                    if (mVpnControllerPwf != null)
                    {
                        if (getVpnRegistered())
                        {
                            SSID ssidObj = new SSID(ssid);
                            if (isVpnNetworkAllowed(ssidObj, bssid))
                            {
                                if (mVpnControllerPwf.isVpnConnected())
                                {
                                    // With the tunnel already up, a new VPN session is started
                                    // only for a non-periodic login with no session running. This
                                    // covers moving to another access point while the VPN stayed
                                    // connected.
                                    if (!mDoingPeriodicAliveCheck && !mSessionReporter.vpnSessionRunning())
                                    {
                                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState - did we switch bss at a large venue?  Restart vpn session tracking.");
                                        mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                                    }
                                    else
                                    {
                                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState - already connected to vpn.");
                                    }
                                }
                                else
                                {
                                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState - calling vpnConnect() for network " + CoreUtils.unhexString(ssid));

                                    // On API 24 and later, this registers a request for a trusted,
                                    // unrestricted VPN network. The broadcast PendingIntent is
                                    // limited to this package, and request code 0 with
                                    // FLAG_UPDATE_CURRENT reuses the same PendingIntent across
                                    // logins.
                                    if (Build.VERSION.SDK_INT >= 24)
                                    {
                                        Intent _intent = new Intent("com.ixvirio.hotspot.CONNECTIVITY_EVENT_VPN");
                                        _intent.setPackage(mContext.getPackageName());

                                        ConnectivityManager _cm =
                                                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                                        NetworkRequest.Builder _builder = new NetworkRequest.Builder();

                                        _builder.addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                                                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

                                        _cm.requestNetwork(_builder.build(),
                                                PendingIntent.getBroadcast(mContext, 0, _intent, PendingIntent.FLAG_UPDATE_CURRENT));
                                    }

                                    // Records the SSID that triggered the VPN before vpnConnect()
                                    // is called.
                                    setVpnTriggered(ssid);

                                    mVpnControllerPwf.vpnConnect();
                                }
                            }
                            else
                            {
                                // On a network not allowed for VPN, the trigger is cleared and any
                                // tunnel is torn down.
                                setVpnTriggered(null);
                                mVpnControllerPwf.vpnDisconnect();
                            }
                        }
                        else if (getRegState() == 150)
                        {
                            hotspotLog("HotspotService", Log.WARN, "handleHotspotState - WARNING: Attemting to connect to VPN without being registered.  Will retry registration.");

                            Thread t = new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Each missing piece ends the retry with only a log line.
                                        // Registration is attempted only after the account check
                                        // returns 0.
                                        String uname = getAutoSignupUsername();
                                        if (uname == null)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: no username.");
                                            return;
                                        }
                                        // Built as the stored username followed by the suffix from
                                        // resources.
                                        String email = uname + mContext.getString(R.string.ds_auto_signup_username_suffix);

                                        String password = getAutoSignupPassword();
                                        if (password == null)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: bad password.");
                                            return;
                                        }

                                        if (mHotspot.hotspotAccountExists(email, password) != 0)
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: user get failed.");
                                            return;
                                        }

                                        if (registerForVpn())
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: successful.");
                                        }
                                        else
                                        {
                                            hotspotLog("HotspotService", Log.INFO, "VPN registration retry: failed.");
                                        }
                                    }
                                    finally
                                    {
                                        decrementOutstandingThreads("VPN Registration Retry");
                                    }
                                }
                            });

                            // Counted before start(), so the thread's own decrement in its finally
                            // block can never run ahead of this increment.
                            incrementOutstandingThreads("VPN Registration Retry");

                            t.start();
                        }
                    }

                    // The first successful login with no profile database creates it. After that,
                    // each login runs either the lite update or the full profile update.
                    if (HotspotDB.databaseFileExists(this)) {
                        if (mLowCostMode.getLiteProfileUpdateEnabled()) {
                            ProfileUpdate.getInstance().performUpdate(this, mLowCostMode);
                        } else {
                            setProfileUpdate();
                        }
                    } else {
                        HotspotDB.setupDatabase(this);
                    }
                    break;

                case 5: // logout failed
                    // Uses status 3 but keeps the online icon.
                    status = 3;
                    n = R.drawable.ds_status_online;
                    String wlfMessage = mContext
                            .getString(R.string.ds_wifi_logout_failed)
                            + " " + ss;
                    postServiceNotification(wlfMessage, n,
                            2);
                    break;

                // Both logged-out codes post the same text. Code 6 gives status 4 and forgets the
                // current network and QoS state; code 7 gives status 5 and keeps them.
                case 6: // logged out
                    setLoggedInToWifi(false);
                    status = 4;
                    n = R.drawable.ds_status_anim_updating;
                    String wloMessage = mContext
                            .getString(R.string.ds_wifi_logged_out)
                            + " " + ss;
                    postServiceNotification(wloMessage, n,
                            1);
                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos(this);
                    break;

                case 7: // logged out
                    setLoggedInToWifi(false);
                    status = 5;
                    n = R.drawable.ds_status_anim_updating;
                    wloMessage = mContext
                            .getString(R.string.ds_wifi_logged_out)
                            + " " + ss;
                    postServiceNotification(wloMessage, n,
                            1);
                    break;

                case 2: // login failed, no account
                    setLoggedInToWifi(false);

                    //evalmode
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_NO_ACCOUNT", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    n = mHotspotPolicy.getValueInteger("upload-logs-server-mode", 0);
                    if (n == 1 || n == 2) {
                        Hotspot.setRequireUploadLogToServer(mContext, true);
                    } else {
                        // Make sure the upload log required is reset to false by default.
                        Hotspot.setRequireUploadLogToServer(mContext, false);
                    }

                    if (s != null) {
                        mHotspotStatistics.addFailedNetwork(s, bssid,
                                2);
                    }

                    mLoginRunning = false;

                    mDoQoSCheckAtLoginComplete = false;

                    status = 2;

                    // Same lookup as for a login failure: scan list first, then the profile
                    // database, false on unknown security.
                    inProfile = false;

                    if (s != null) {
                        try {
                            ScanEntry entry = sl.entry(s, bssid);
                            if (entry != null) {
                                inProfile = entry.isManaged();
                            } else {
                                inProfile = isInProfileDb(ssid, bssid);
                            }
                        } catch (SecurityUnknownException e1) {
                            hotspotLog("HotspotService", "Failed to get security info for " + ss);
                        }
                    }

                    // Unlike a plain login failure, periodic login is left untouched when a
                    // disconnect occurred.
                    if (!mDisconnectOccurred) {
                        if (inProfile && !passiveMode()) {
                            hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Canceling periodic login");
                            cancelPeriodicLogin();
                        } else {
                            hotspotLog("HotspotService", "LOGIN_NO_ACCOUNT: Scheduling periodic login");
                            schedulePeriodicLogin();
                        }
                    }

                    String wnaMessage;
                    int wnaIcon = R.drawable.ds_status_no_account;

                    wnaMessage = String.format(mContext.getString(
                            R.string.ds_wifi_no_account), ss);

                    postServiceNotification(wnaMessage, wnaIcon,
                            1);

                    // A network with no account is blacklisted whether or not it is managed,
                    // unless bypass is set.
                    if (bypassBlacklist() == false) {
                        hotspotLog("HotspotService", "Black listing because login no account");
                        addToBlacklist(ssid, bssid);
                    }

                    setBypassBlacklist(false);

                    setCurrentNetwork(null, null);
                    mHotspotQoE.resetQos(this);

                    // The session is ended only when the status was 1 at this point.
                    if (mCurrentStatus == 1) {
                        if (mVpnControllerPwf != null) {
                            mVpnControllerPwf.vpnDisconnect();
                        }
                        hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - calling disconnect and session end.  Got a login no account with current status of online.");
                        mHotspot.hotspotDisconnect(false);
                        mHotspot.hotspotSaveState();
                        mSessionReporter.sessionEnded();

                        mSessionReporter.vpnSessionEnd();
                    }

                    break;

                case 11: // terms and conditions must be accepted
                    setLoggedInToWifi(false);
                    if (isEvalModeEnabled()) {
                        EvalModeManager.processHotspotAction("LOGIN_NEED_TC_ACCEPT", s, mContext);
                    }

                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    hotspotLog("HotspotService", "LOGIN_NEED_TC_ACCEPT");

                    status = 3;
                    mLoginRunning = false;

                    // Before signup completes, a T&C network is only blacklisted, with status 3.
                    // No toast, notification or network disable happens.
                    if (!isSignupComplete(mContext)) {
                        hotspotLog("HotspotService", "Blacklist T&C network before signup is complete");
                        addToBlacklist(ssid, bssid);
                        break;
                    }
                    final Bundle b = new Bundle();
                    b.putString("ssid", ssid);
                    b.putString("bssid", bssid);
                    // Shown through mHandler so it runs on that handler's looper thread, which
                    // Toast requires.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = selectMessage(R.string.ds_old_wifi_available_check_notice, R.string.ds_wifi_available_check_notice);
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (Throwable t) {
                                Hotspot.hotspotLogStackTrace("HotspotService", t);
                            }
                        }
                    });

                    String rawmsg = _getTC(ss, bssid);
                    if (rawmsg != null) {
                        // The raw text is split on \001: the first token is the message and an
                        // optional second token is the URL. An empty string throws
                        // NoSuchElementException, which is logged, and the bundle then holds only
                        // ssid and bssid.
                        StringTokenizer tok = new StringTokenizer(rawmsg, "\001");
                        String url = null;
                        try {
                            String tcmsg = tok.nextToken();
                            if (tok.hasMoreTokens())
                                url = tok.nextToken();
                            if (tcmsg != null)
                                b.putString("msg", tcmsg);
                            if (url != null) {
                                b.putString("url", url);
                            }
                        } catch (NoSuchElementException e1) {
                            hotspotLog("HotspotService", "invalid message from DNS: " + rawmsg);
                        } catch (Exception e1) {
                            hotspotLog("HotspotService", "Exception processing DNS message: " + rawmsg + " => " + e1.toString());
                        }
                    }

                    // Cleared again by setTCNetwork(null, null, null, 0) on a later successful
                    // login.
                    setTCNetwork(ssid, bssid, b, 0);

                    hotspotLog("HotspotService", "Calling postServiceNotification with bundle " + b);
                    int icon = R.drawable.ds_hotspot_terms_icon;

                    String tcMessage = selectMessage(R.string.ds_old_hotspot_tc_notification, R.string.ds_hotspot_tc_notification);
                    hnm.displayTCNotification(tcMessage, s.toString(), icon, b);

                    // A network not yet blacklisted is disabled. One already blacklisted gets a
                    // not-connected notification and the current network is forgotten.
                    if (isInBlacklist(s) == false) {
                        _disableNetwork(ssid, bssid, true);
                    } else {
                        n = R.drawable.ds_status_offline;
                        String wncmessage = mContext
                                .getString(R.string.ds_wifi_not_connected);
                        postServiceNotification(wncmessage, n, 0);
                        setCurrentNetwork(null, null);
                    }
                    break;

                case 10:
                    status = 8;
                    break;

                case 8: // alive check finished
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }

                    mAliveCheckThread = null;
                    mAliveCheckHeaders = null;
                    HotspotHttp.clearAliveCheckHeaders();

                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mAliveCheckTimer = null;
                    }

                    // Status 1 while still connected, with latency measured from mAliveCheckStart:
                    // for a start at 1000 ms and a finish at 1350 ms, alivelatency is 350.
                    // Otherwise status 7 and no latency.
                    WifiInfo wi = mWm.getConnectionInfo();
                    if (CoreUtils.isWifiConnected(mContext, wi)) {
                        status = 1;
                        aliveLatency = System.currentTimeMillis() - mAliveCheckStart;
                    } else {
                        status = 7;
                    }

                    // A network that passes an alive check is taken off the blacklist.
                    if (isCurrentConnectionBlacklisted()) {
                        hotspotLog("HotspotService", "Network is alive - clear its blacklist");
                        deleteFromBlacklist(new SSID(wi), null);
                    }

                    // The online notification is re-posted only when terms are accepted globally,
                    // the mode is active, easywifi is enabled and auto-connect is still on.
                    if (ssid != null && status == 1 &&
                            getGlobalTCAccepted() && !passiveMode() &&
                            mHotspot.hotspotEasywifiNetworkIsEnabled() &&
                            autoConnectEnabled()) {
                        inProfile = false;

                        if (s != null) {
                            try {
                                ScanEntry entry = sl.entry(s, bssid);
                                if (entry != null) {
                                    inProfile = entry.isManaged();
                                } else {
                                    inProfile = isInProfileDb(ssid, bssid);
                                }
                            } catch (SecurityUnknownException e1) {
                                hotspotLog("HotspotService", "Failed to get security info for " + ss);
                            }
                        }

                        int statusOnlineIcon = R.drawable.ds_status_online;
                        String message;
                        String wflMessage = mContext.getString(R.string.ds_wifi_logged_in);
                        String cvnMessage = mContext.getString(R.string.ds_wifi_logged_in_cvn_suffix);
                        String nonCvnMessage = mContext.getString(R.string.ds_wifi_logged_in_non_cvn_suffix);
                        String suffix;

                        if (inProfile) {
                            suffix = cvnMessage;
                            statusOnlineIcon = R.drawable.ds_status_online_cvn;
                        } else {
                            if (ss != null && !ss.isEmpty()) {
                                suffix = ss;
                            } else {
                                suffix = nonCvnMessage;
                            }
                        }

                        message = String.format(wflMessage, suffix);

                        postServiceNotification(message, statusOnlineIcon,
                                2);
                    }

                    try {
                        mAnalytics.eventsSent();
                    } catch (Exception e) {
                        hotspotLog("HotspotService", 6, "Reflection failed for analytics ");
                    }
                    break;

                case 9: // alive test failed
                    setLoggedInToWifi(false);
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        reportPortalConnected(true);
                    }
                    mAliveCheckThread = null;
                    if (mAliveCheckTimer != null) {
                        mAliveCheckTimer.cancel();
                        mAliveCheckTimer = null;
                    }
                    status = 3;
                    // Blacklisted only when no disconnect occurred, Wi-Fi is still connected and
                    // bypass is off.
                    if (mDisconnectOccurred == false) {
                        /*
                         * making sure Wifi still connected in case we missed a
                         * disconnect event
                         */
                        if (CoreUtils.isWifiConnected(mContext, null)
                                && !bypassBlacklist()) {
                            addToBlacklist(ssid, bssid);
                            hotspotLog("HotspotService",
                                    "Adding to blacklist as disconnect occured (TEST_FAILED)");
                        }
                    }
                    break;

                case 102: // network health check successful
                    hotspotLog("HotspotService", Log.INFO, "NetworkHealthCheck attempt successful.");
                    mLoginRunning = false;
                    status = 1;
                    break;

                default:
                    setLoggedInToWifi(false);
                    status = -1;
                    break;
            }

            Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
            // Read before the periodic flag is cleared near the end, so receivers can tell whether
            // this event came from a periodic alive check.
            i.putExtra("periodic", mDoingPeriodicAliveCheck);

            // On any status of 1, pending X-Radio scan sequences are cancelled; -1 is the value
            // meaning no sequence is running.
            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);

                boolean external = false;
                if (mHotspotRadioControl.isRadioControlScreenLockingEnabled() && mHotspotRadioControl.remainingScreenUnlockScans() != -1) {
                    hotspotLog("HotspotService", "X-Radio Cancelling screen unlock timeout scan sequence");
                    mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
                }
                // An external trigger sequence marks this connection as external for the
                // broadcast. A pending connecting response clears both the scanning and the
                // connecting response flags.
                if (mHotspotRadioControl.remainingExternalTriggerScans() != -1) {
                    external = true;
                    hotspotLog("HotspotService", "X-Radio Cancelling external trigger timeout scan sequence");
                    mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
                    if (HotspotRadioControl.getExternalTriggerNeedsConnectingResponse()) {
                        HotspotRadioControl.setExternalTriggerNeedsScanningResponse(false);
                        HotspotRadioControl.setExternalTriggerNeedsConnectingResponse(false);
                    }
                }
                // The Wi-Fi calling sequence and offload stats apply only to a new connection, not
                // to an alive-check confirmation.
                if (!mDoingPeriodicAliveCheck) {
                    i.putExtra("doWiFiCallingSequence", true);
                    i.putExtra("external", external);

                    updateOffloadStats();
                }

                if (mHotspotPolicy.getValueBoolean("wifi-control-use-connection-timeout-at-power-connect-disconnect")) {
                    if (mHotspotRadioControl.remainingPowerDisconnectScans() != -1) {
                        hotspotLog("HotspotService", "X-Radio Cancelling power disconnected timeout scan sequence");
                        mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
                    }
                }
                if (mHotspotRadioControl.remainingRadioControlScans() != -1) {
                    hotspotLog("HotspotService", "X-Radio Cancelling timeout scan sequence");
                    mHotspotRadioControl.cancelRadioControlScans();
                }
            }

            // The passive mode report ends when an alive check finishes or fails.
            if (action == 8 || action == 9) {
                mDoingPassiveModeReport = false;
            }

            // Stored before the auto-signup check and before the broadcast is sent.
            setCurrentStatus(status);

            if (status == 1 || status == 7) {
                checkAutoSignup();
            }

            // Looked up from the current network as it stands after the switch. Events that
            // cleared it (2, 6, and the offline branch of 3 and 4) therefore report not managed.
            boolean isManaged = false;
            if (mCurrentSsid != null && mCurrentBssid != null) {
                try {
                    ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid));
                    if (se != null) {
                        isManaged = se.isManaged();
                    } else {
                        isManaged = isInProfileDb(mCurrentSsid, mCurrentBssid);
                    }
                    hotspotLog("HotspotService", Log.INFO, String.format("handleHotspotState() - wifi %s, %s is %s.", mCurrentSsid, mCurrentBssid, isManaged?"managed":"not managed"));
                } catch (SecurityUnknownException e) {
                    hotspotLog("HotspotService", "SecurityUnknownException from " + mCurrentSsid + "/" + mCurrentBssid);
                }
            }

            // QoS starts only for fresh logins (3 or 4) on managed networks: one passive test when
            // one-per-session is on, otherwise periodic active tests.
            if (mDoingPeriodicAliveCheck == false && isManaged == true        && (action == 4 || action == 3)) {
                if (mLowCostMode.getOneQosPerSessionEnabled()) {
                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - scheduling one (passive) QoS");

                    singleQosTest(false);
                }
                else {
                    hotspotLog("HotspotService", Log.INFO, "handleHotspotState() - scheduling periodic (active) QoS");

                    activeQosTest();
                }
            }

            i.putExtra("status", status);
            i.putExtra("manualconnect", manualConnect());
            i.putExtra("passive", passiveMode());

            if (mCurrentSsid != null) {
                i.putExtra("ssid", mCurrentSsid);
            }
            if (mCurrentBssid != null) {
                i.putExtra("bssid", mCurrentBssid);
            }

            // The cvn extra is added only for login events while a current network is set.
            if (mCurrentSsid != null && mCurrentBssid != null &&
                    (action == 4 || action == 3)) {
                i.putExtra("cvn", isManaged);
            }

            // Present only when action 8 found Wi-Fi still connected.
            if (aliveLatency > -1) {
                i.putExtra("alivelatency", aliveLatency);
            }

            if (status == 1) {
                mOftSeenStore.setLastConnected(ssid, bssid);
            }

            // Sticky, so receivers registered later still get the last status.
            mContext.sendStickyBroadcast(i);

            final StringBuilder sb = new StringBuilder(256);

            sb.append("Hotspot Status - ");

            HotspotUtil.printIntentExtras(i, sb);

            hotspotLog("HotspotService", Log.INFO, sb.toString());

            // Cleared only after the broadcast and the QoS decision, since both read the flag for
            // this same event.
            switch (action) {

                case 1:
                case 3:
                case 4:
                case 11:
                case 101:
                case 102:
                    mDoingPeriodicAliveCheck = false;
                    break;
            }

            verifyProfileDb();
        } catch (Exception e) {
            hotspotLog("HotspotService", "Exception in handleHotspotState: " + e.toString());
            hotspotLogStackTrace("HotspotService", e);
            // If handling fails for any action other than a login start or a health check start
            // while the status is still 0, the status is reset to -1. That way the published state
            // does not stay at "logging in" after the handler stopped part way.
            if (action != 0    &&
                action != 100 &&
                mCurrentStatus == 0) {
                setCurrentStatus(-1);
            }
        } finally {
            // For every action except 0, 6, 10 and 100, this decrements the outstanding-thread
            // count and finishes the pending login job. Because it sits in finally, it runs on
            // every exit: the early returns inside the switch, the auto-connect return and a
            // caught exception. A new action code has to be placed on the right side of this list.
            if (action != 0 && action != 6 && action != 10 && action != 100) {
                try {
                    decrementOutstandingThreads("handleHotspotState - " + action);
                    checkServiceThread();
                    if(mLoginJobService != null) {
                        mLoginJobService.jobFinished(1);
                        mLoginJobService = null;
                    }
                } catch(Exception e) {
                    hotspotLogStackTrace("HotspotService", e);
                }
            }
        }
    }

    private void updateOffloadStats() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        // The counter is stored with commit(), so it is written before the method goes on.
        int count = sp.getInt("wifi-connection-count", 0) + 1;

        spe.putInt("wifi-connection-count", count);

        spe.commit();

        if(count == -666) {
            HotspotRatingActivity.showNotification(this);
        }

        mSessionReporter.getUpdatedCounterValues(false);
    }

    /**
     * Perform a hotspot logout if we are logged into a hotspot.
     */
    private boolean doHotspotLogout() {
        try {
            Hotspot.hotspotLog("HotspotService","doHotspotLogout");

            // Logout is attempted only when the hotspot says it can log out. Any exception is
            // logged and reported as false.
            if(mHotspot.hotspotCanLogout()) {
                mHotspot.hotspotLogout(mWm.getConnectionInfo());
                return true;
            }
        } catch(Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return false;
    }

    private void buildLocationAccessPointLogAndUpload() {
        // Upload only when at least one access point was written to the log.
        if(buildLocationAccessPointLog()) {
            Hotspot.hotspotLog("HotspotService",
                               Log.INFO,
                               "buildLocationAccessPointLogAndUpload - Attempting log upload.");
            mHotspot.hotspotLocationLogUpload();
        }
    }

    private boolean buildLocationAccessPointLog() {
        boolean logUpdated = false;
        AccessPointDB db = new AccessPointDB();

        if(db.dbOpen(this)) {
            try {
                Map<String,AccessPointItem> list = db.getAll();

                // A null map means nothing to upload. The finally block still closes the db.
                if(list == null) {
                    Hotspot.hotspotLog("HotspotService",
                                       Log.INFO,
                                       "buildLocationAccessPointLog - no access points to upload.");
                    return false;
                }

                int list_size = list.size();
                int skipped_count = 0;
                int modified_count = 0;
                int purged_count = 0;
                // An entry is deleted after it is written to the log, or at once if it is
                // unsuitable. A suitable entry whose update returns false stays in the db for a
                // later pass. purged_count counts only the deletes that succeed.
                for(AccessPointItem api : list.values()) {
                    boolean delete = false;
                    if(api.isSuitableForLog()) {
                        SSID ssid = new SSID(api.getSsid(), api.getBssid(), api.getSecure());
                        Location loc = api.getLocation();
                        if(mHotspot.hotspotLocationAPUpdate(loc.getLatitude(),
                                                            loc.getLongitude(),
                                                            loc.getAltitude(),
                                                            loc.getAccuracy(),
                                                            api.getRssi(),
                                                            api.getSecure(),
                                                            ssid,
                                                            ssid.getBssid())) {
                            ++modified_count;
                            logUpdated = true;
                            delete = true;
                        }
                    } else {
                        ++skipped_count;
                        delete = true;
                    }

                    if(delete && db.delete(api.getSsid(), api.getBssid())){
                        ++purged_count;
                    }
                }

                Hotspot.hotspotLog("HotspotService",
                                   Log.INFO,
                                   String.format(Locale.US,
                                                 "buildLocationAccessPointLog - %d items available, %d items skipped, %d items written, %d items purged from db.",
                                                 list_size,
                                                 skipped_count,
                                                 modified_count,
                                                 purged_count));
            } finally {
                db.dbClose();
            }
        } else {
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                               "buildLocationAccessPointLog - unable to open access point db.");
        }

        return logUpdated;
    }

    /**
     * Build and send location report
     *
     * @param results Array of scan results to process
     */
    private void buildLocationReport(List<ScanEntry> results) {
        final String FN = "buildLocationReport: ";
        String scanlist = "";

        if (results == null) {
            /* nothing to report */
            return;
        }

        /* skip without location permission */
        if (haveLocationPermission() == false) {
            Hotspot.hotspotLog("HotspotService", FN + "no location permission");
            return;
        }

        /* Don't do anything if disabled or if we don't have GPS fix */
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        // Reporting is on unless the preference is set false. The fix must carry an accuracy no
        // larger (in metres, lower is better) than the policy's gps-min-accuracy.
        if (sp.getBoolean("report-locations", true) == false ||
            mLastFix.hasAccuracy() == false ||
            mLastFix.getAccuracy() > mHotspotPolicy.getValueInteger("gps-min-accuracy")) {
            /* bail if disabled or can't hit accuracy required */
            return;
        }

        /* cancel the gps request */
        cancelGPSTask("buildLocationReport");

        /* build up list of APs */
        int numResults = results.size();
        for (int i = 0; i < numResults; i++) {
            ScanEntry r = results.get(i);
            // Entries are joined with ':' and the last one has no separator, e.g.
            // "h1,b1,-60,1:h2,b2,-70,0".
            String last = ":";
            boolean lastone = ((i + 1) == numResults);
            int secure = 0;

            if (lastone)
                last = "";

            /* mark secured networks */
            if (CoreUtils.hasSecureCapabilities(r.capabilities)) {
                secure = 1;
            }

            /* SSID, bssid, rssi, secure, and then colon or nothing */
            try {
                String ssid = r.ssid.getHexSsid();
                // An empty hex SSID is sent as "empty" so the first field is never blank.
                if (ssid.length() == 0) {
                    ssid = "empty";
                }
                scanlist += ssid + "," + r.bssid + "," + r.rssi + "," + secure + last;
            } catch (NullPointerException e) {
                Hotspot.hotspotLog("HotspotService", "Null pointer processing scan list entry (skipping)");
            }
        }

        try {
            long lastUpdate = lastUpdateTime();

            // A stored time of 0 means no report yet, so there is no throttle. Otherwise 300000 ms
            // = 5 minutes must pass since the last report.
            if (lastUpdate != 0) {
                long current = System.currentTimeMillis();

                /* Limit location updates to once per 5 minutes */
                if (current <= (lastUpdate + 300000)) {
                    return;
                }
            }

            Hotspot.hotspotLog("HotspotService", "location report from " + mLastFix +
                               " with list " + scanlist +
                               " ssid " + mCurrentSsid + " bssid " + mCurrentBssid);

            mHotspot.hotspotLocationUpdate(mLastFix.getLatitude(),
                                           mLastFix.getLongitude(),
                                           mLastFix.getAltitude(),
                                           mLastFix.getAccuracy(),
                                           scanlist,
                                           new SSID(mCurrentSsid),
                                           mCurrentBssid);

            // The throttle time is recorded only after the update call returns without throwing.
            setLastUpdateTime(System.currentTimeMillis());
        } catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "location report exception: " + e);
        }
    }

    /**
     * Returns the active scan list entries.
     *
     * @return The active scan entries, or null without scan permission.
     */
    private List<ScanEntry> getFilteredScanResults() {
        final String FN = "getFilteredScanResults: ";
        List<ScanEntry> ret = null;

        Hotspot.hotspotLog("HotspotService", "getFilteredScanResults() called");

        if (haveScanPermission() == false) {
            Hotspot.hotspotLog("HotspotService", FN + "no scan (location) permission");
        } else {
            ret = getScanList().getActive();
        }

        return ret;
    }

    public ScanEntry currentNetworkEntry() {
        ScanEntry retval;
        SSID ssid = null;
        String bssid = null;
        int rssi = -100;

        // Cached values are used only when both SSID and BSSID are set. In that case rssi stays at
        // the default of -100.
        if (mCurrentSsid != null && mCurrentBssid != null) {
            ssid = new SSID(mCurrentSsid, mCurrentBssid);
            bssid = mCurrentBssid;
        } else {
            /* fall back to the current connection info */
            WifiManager wm = (WifiManager)
                getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                ssid = getCurrentSsid(wi);
                bssid = ssid.getBssid();
                rssi = wi.getRssi();
            }
        }
        /* Get the capabilities of the network from the scan list, if the location
         * permission has been granted, or if the platform is Build.VERSION_CODES.N_MR1 or below.
         * Otherwise construct the capabilities string based on the ssid passed in. */
        if (!haveLocationPermission() && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String caps = "";
            try {
                boolean secure = isSecureFromSystemService(ssid.toString());
                if (secure)
                    caps = "PSK";
            } catch (SecurityUnknownException e) {
            }
            retval = new ScanEntry(ssid, bssid, caps, rssi, System.currentTimeMillis());
        } else {
            ScanList sl = getScanList();
            Hotspot.hotspotLog("HotspotService", "current network entry - returning value from scanlist ssid="
                    + ssid + " , bssid=" + bssid);
            retval = sl.entry(ssid, bssid);
        }
        return retval;
    }

    /**
     * Checks that we should be doing a scan because of a user action.
     */
    private void checkRCWifiTiggers() {
        if(mHotspotRadioControl.isRadioControlScreenLockingEnabled()) {
            // A null manager is treated like Wi-Fi being off.
            if(mWm == null || !mWm.isWifiEnabled()) {
                Hotspot.hotspotLog("HotspotService","X-Radio Enabled WiFi - user activity");

                if(mHotspotRadioControl.triggerEnableWifi(1,false)) {
                    // Remaining unlock scans = valid limit + missed limit - 1, e.g. 3 + 2 - 1 = 4.
                    mHotspotRadioControl.setRemainingScreenUnlockScans(mHotspotPolicy.getValueInteger("scan-list-hysteresis-valid-limit") +
                                                                       mHotspotPolicy.getValueInteger("scan-list-hysteresis-missed-limit") -1);
                    mHotspotRadioControl.initializeRadioControlScans();
                }
            }
        }
    }

    /**
     * Updates the ScanList from the scan results held by the OS.
     *
     * @return
     *     true if the newest result is under 30 seconds old, false if it
     *     couldn't be updated or is stale
     */
    boolean processScanResults() {
        List<ScanResult> results = null;
        boolean ret = false; /* assume failed for now */

        try {
            results = mWm.getScanResults();
            if (results != null) {
                ScanList sl = getScanList();
                long maxTimestamp = sl.update(results);
                HotspotConnectivityActions.getInstance().setScanList(sl.getActive());
                HotspotConnectivityActions.getInstance().scanlistTriggered();
                // The newest timestamp is divided by 1000 before it is subtracted from the wall
                // clock in milliseconds. A result counts as fresh only when ScanList.update
                // returned a timestamp (anything but -1) and the derived age is under 30 * 1000 =
                // 30000 ms.
                long age = (System.currentTimeMillis() - (maxTimestamp / 1000));
                if (maxTimestamp != -1 && age < 30 * 1000) {
                    ret = true;
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "Null scan list");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return ret;
    }

    /** Process incoming scan results; optionally request a new scan. */
    public void doProcessScanResults() {
        final String FN = "doProcessScanResults: ";
        // API 23 and later check location permission at run time; up to 22 scan results are
        // processed without it.
        if (haveLocationPermission() == false && Build.VERSION.SDK_INT > 22) {
            Hotspot.hotspotLog("HotspotService",
                               "No location permission: cannot process scan results");
        } else {
            Hotspot.hotspotLog("HotspotService", FN + "called");

            // Fresh results are enough; no OS scan is requested.
            if (processScanResults() == true) {
                return;
            }

            /* no fresh results, have the OS generate them */
            Hotspot.hotspotLog("HotspotService", "Requesting scan from OS");
            /* OS request scan */
            new ScanUpdater().getUpdatedScanInfo(this);

            // The outcome of this second pass is not checked; whatever the OS has by now goes into
            // the scan list.
            processScanResults();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void sendAggregateReport() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        long reportDiff = 0;
        boolean secure;
        int totalQoSCountWifi;
        int totalQoSCountMobile;
        int ret;

        // Seconds since the last successful report, or 0 if none is stored. For example, a report
        // 3,600,000 ms ago gives rdiff = 3600.
        if (prefs.getLong("last-aggregate-report", 0) > 0) {
            reportDiff = (System.currentTimeMillis() -
                prefs.getLong("last-aggregate-report", 0)) / 1000;
        }
        mAnalyticsReporter.setValue("rdiff", reportDiff);

        // The alive-check headers are global HotspotHttp state. They are cleared, filled and sent
        // under Hotspot.syncObject() so that nothing else holding that lock can mix its own
        // headers into this report.
        synchronized (Hotspot.syncObject()) {
            HotspotHttp.clearAliveCheckHeaders();

            if (mAliveCheckHeaders != null) {
                for (Map.Entry<String, String> e : mAliveCheckHeaders.entrySet()) {
                    HotspotHttp.addAliveCheckHeader(e.getKey(), e.getValue());
                }
            }

            // Mode 0 takes precedence: the passive check applies only when the CVN is enabled and
            // auto-connect is on.
            if((cvnDisabled() || !autoConnectEnabled())) {
                /* Mode 0 - default */
                mAnalyticsReporter.setValue("mode", 0L);
            } else {
                if (passiveMode()) {
                    /* Mode 2 - passive */
                    mAnalyticsReporter.setValue("mode", 2L);
                } else {
                    /* Mode 1 - active */
                    mAnalyticsReporter.setValue("mode", 1L);
                }
            }

            /* Add offload stats to standard user analytics */
            mSessionReporter.updateAggregateTrafficStats(cvnDisabled());

            /* Build the HND report updating the analytics report */
            HotspotHNDReport.updateHndAggregateReport(mContext);

            if(mHotspotConnectionHistory != null) {
                mAnalyticsReporter.setValue("hscap",
                                            mHotspotConnectionHistory.currentCapacity());
                mAnalyticsReporter.setValue("hsscap",
                                            mHotspotConnectionHistory.currentCapacityWithSecurity());
            }

            totalQoSCountWifi = mHotspotQoE.getQosTestCount(this, "wifi");
            totalQoSCountMobile = mHotspotQoE.getQosTestCount(this, "mobile");
            // QoS counts are reported as deltas since the last successful report, e.g. a total of
            // 12 against a stored 9 gives qosw = 3. The baselines are saved only on success, so a
            // failed report's tests are counted again next time.
            mAnalyticsReporter.setValue("qosw", totalQoSCountWifi -
                    prefs.getInt("last-qos-count-wifi", 0));
            mAnalyticsReporter.setValue("qosm", totalQoSCountMobile -
                    prefs.getInt("last-qos-count-mobile", 0));

            mAnalyticsReporter.setValue("android", Long.valueOf(Build.VERSION.SDK_INT));
            // The preference is scaled by 100 and truncated, e.g. 0.755 becomes 75.
            mAnalyticsReporter.setValue("cpref", (long)(100.0 * IntelligentNetworkManager.connectivityPreference(this)));

            /* Report zero for counters not set in this period */
            mAnalyticsReporter.setToZeroIfNotPresent("rctua", "rctpwr", "rctcvg",
                                                     "rctls3", "rctls4", "rctrmg", "rctloc",
                                                     "rcdua", "rcdpwr", "rcdcvg",
                                                     "rcdls3", "rcdls4", "rcdrmg", "rcdloc",
                                                     "rccua", "rccpwr", "rcccvg",
                                                     "rcclsg", "rccrmg", "rccloc",
                                                     "ndnts", "ndntt", "ndnty",
                                                     "ndntn", "ndntl", "ndccnt");

            HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", mAnalyticsReporter.getJSON());
            ret = mHotspot.hotspotAggregateReport(mContext, false);
        }

        long delay;
        // On failure only the headers are cleared. Analytics values, HND counters, session stats
        // and the saved QoS baselines stay as they are, so the next attempt reports the whole
        // period. The delay comes from the retry interval.
        if (ret < 0) {
            /* Aggregate request failed. */
            HotspotHttp.clearAliveCheckHeaders();
            Hotspot.hotspotLog("HotspotService", "Aggregate report failed");
            delay = getReportingInterval(true);
        } else {
            /*
             * Success
             */
            mAnalyticsReporter.clear();
            HotspotHttp.clearAliveCheckHeaders();

            HotspotHNDReport.clearHndCounters(mContext);
            mSessionReporter.clearAggregateSessionStats();
            // Dropping the stored headers after success keeps them from being attached to the next
            // report.
            mAliveCheckHeaders = null;

            if (cvnDisabled()) {
                try {
                    secure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException e) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info");
                    secure = false;
                }
                // Session start values use seconds, not milliseconds.
                long time = System.currentTimeMillis() / 1000;
                mSessionReporter.updateSessionStartValues(time,
                        new SSID(mCurrentSsid, mCurrentBssid, secure),
                        secure,
                        true,
                        isMobile4G(mContext));
            }

            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong("last-aggregate-report", System.currentTimeMillis());
            prefedit.putInt("last-qos-count-mobile", totalQoSCountMobile);
            prefedit.putInt("last-qos-count-wifi", totalQoSCountWifi);
            prefedit.commit();

            delay = getReportingInterval(false);

            setTestNetwork();
        }
        Hotspot.hotspotLog("HotspotService", "Schedule for delay " + delay);
        // The delay is in seconds, e.g. 3600 schedules the next report at now + 3,600,000 ms.
        updatePassiveModeReportTime(System.currentTimeMillis() + delay * 1000);
    }

    private boolean isRetrying() {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        return sp.getBoolean("analytics-retrying", false);
    }

    private void setRetrying(boolean enable) {
        SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("analytics-retrying", enable);
        spe.apply();
    }

    private void sendAnalytics() {

        try {
            if(mHotspot != null) {
                /*
                 * Analytics contents, one character per field (string)
                 *
                 * Fields in order:
                 *   installer
                 *   carrier allowed
                 *   Terms and Conditions state
                 *   Location permission
                 *   Venue update notify
                 *   Venue Search
                 *   constant 'A'
                 *   Opt-In Ads setting
                 *   Opt-In Connectivity setting
                 *   "-" followed by Build.VERSION.SDK_INT
                 */

                String analytics = "";

                /* the installer */
                analytics = appInstaller();

                /*
                 * Carrier field:
                 *   'A' if allowed,
                 *   'N' if not allowed
                 *   'Z' if unknown
                 */
                Boolean disconnect = HotspotRadioControl.isCarrierAllowed(this, true);
                // Null means carrier status unknown (Z); true maps to A and false to N.
                if(disconnect == null) {
                    analytics += "Z";
                } else {
                    analytics += disconnect ? "A" : "N";
                }

                /*
                 * Terms and Conditions state:
                 *   'A' if accepted
                 *   'D' if declined
                 *   'N' otherwise
                 */
                switch(getGlobalTCState()) {
                // Though default comes first, 1 and -1 still match their own cases; any other
                // value gives N.
                default:
                    analytics += "N";
                    break;
                case 1: /* TC_ACCEPT */
                    analytics += "A";
                    break;
                case -1: /* TC_DECLINE */
                    analytics += "D";
                    break;
                }

                /*
                 * Location permission field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += haveLocationPermission() ? "T" : "F";

                /*
                 * Venue update notify field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += VenueMessage.notificationsAllowed(this) ? "T" : "F";

                /*
                 * Venue Search field:
                 *   'T' if true
                 *   'F' if false
                 */
                analytics += VenueMessage.featureEnabled(this) ? "T" : "F";

                /*
                 * Constant field
                 */
                analytics += "A";

                /*
                 * Opt-In Ads setting:
                 *   'T' if enabled
                 *   'F' if disabled
                 */
                analytics += getOptInAdsEnabled() ? "T" : "F";

                /*
                 * Opt-In Connectivity setting:
                 *   'T' if enabled
                 *   'F' if disabled
                 */
                analytics += getOptInConnectivityEnabled() ? "T" : "F";

                /*
                 * Android version
                 */
                analytics += String.format(Locale.US, "-%d", Build.VERSION.SDK_INT);

                Hotspot.hotspotLog("HotspotService", "sendAnalytics: " + analytics);
                // A failed send sets the retry alarm and marks retrying. A success after retries
                // restores the normal alarm and clears the mark. A success without earlier retries
                // leaves the alarm as it is.
                if(!mHotspot.hotspotSendAnalytics(analytics)) {
                    AnalyticsAgent.setRetryAlarm(this);
                    setRetrying(true);
                } else if(isRetrying()) {
                    AnalyticsAgent.setAlarm(this);
                    setRetrying(false);
                }
            } else {
                Hotspot.hotspotLog("HotspotService", "sendAnalytics: (null hotspot object; can't send)");
                AnalyticsAgent.setRetryAlarm(this);
                setRetrying(true);
            }
        } catch(Exception e) {
            Hotspot.hotspotLog("HotspotService", "sendAnalytics: Exception: " + e.toString());
            AnalyticsAgent.setRetryAlarm(this);
            setRetrying(true);
        }
    }

    /**
     * Sends the aggregate report to the server on a background thread.
     */
    private synchronized void hotspotAggregateReport() {
        Hotspot.hotspotLog("HotspotService", Log.DEBUG, "starting hotspot aggregate report");

        // Nothing is sent until the terms have been accepted.
        if (!getGlobalTCAccepted()) {
            /* Don't send before the EULA is accepted. */
            Hotspot.hotspotLog("HotspotService", Log.DEBUG, "Not sending aggregate (EULA not accepted)");
            return;
        }

        /* if there's already a report in progress, only allow one */
        if (mReportThread == null && mAggregateReportLock.tryAcquire()) {
                mReportThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            sendAggregateReport();
                        } catch (Throwable t) {
                            Hotspot.hotspotLogStackTrace("HotspotService", t);
                        } finally {
                            mAggregateReportLock.release();
                            mReportThread = null;
                            decrementOutstandingThreads("Aggregate Report");
                        }
                    }
                };
                // The count goes up before start(), so the decrement in the thread's finally block
                // can never run ahead of it.
                incrementOutstandingThreads("Aggregate Report");
                mReportThread.start();
            } else {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "hotspotAggregateReport - report already in progress.  Skipping subsequent request.");
        }
    }

    // -------------------------------------------------------------------------
    // Network connection management
    // -------------------------------------------------------------------------

    private void hotspotTestNetwork() {
        try {
            if (mAliveCheckThread == null) {
                if (handleAggregateReport()) {
                    hotspotAggregateReport();
                }

                mAliveCheckThread = mHotspot.hotspotTestNetwork(mContext);
                mAliveCheckTimer = new Timer();
                // One-shot timer, 30 s after the check starts. It interrupts the alive-check
                // thread if it is still set, cancels the timer and clears mAliveCheckThread. Until
                // it fires, hotspotTestNetwork ignores further calls.
                mAliveCheckTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if (mAliveCheckThread != null) {
                                    Hotspot.hotspotLog("HotspotService", "Interrupting alive check thread");
                                    mAliveCheckThread.interrupt();
                                }
                            } catch (Exception e) {
                            } finally {
                                if (mAliveCheckTimer != null) {
                                    mAliveCheckTimer.cancel();
                                }
                                mAliveCheckThread = null;
                                decrementOutstandingThreads("Test Network");
                            }
                        }
                    }, 30 * 1000);
                // This pairs with the single decrement in the timer task, so each check is counted
                // once however early its thread ends.
                incrementOutstandingThreads("Test Network");
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public boolean isNetworkAlreadyEnabled(SSID ssid, boolean isSecure) {
        boolean retval = false;
        List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
        if (nets != null) {
            /* Look for an enabled entry with the same SSID and security. */

            for (WifiConfiguration cfg : nets) {
                if (cfg != null && cfg.SSID != null) {
                    // Disabled entries are skipped. isNetworkConfigured below ignores status.
                    if (cfg.status != WifiConfiguration.Status.DISABLED) {
                        /*
                         * It first checks if the SSIDs match, and then if both
                         * networks have the same security type.
                         */
                        if (ssid.equals(HotspotUtil.hexSSID(cfg.SSID)) &&
                            isSecureConfiguration(cfg) == isSecure) {
                            retval = true;
                            break;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Check if a network was already configured.
     *
     * @param ssid
     *     The comparison ssid.
     * @param security
     *     The comparison security.
     * @return
     *     True if the network is in the configured list, otherwise false.
     */
    public boolean isNetworkConfigured(SSID ssid, boolean security) {
        boolean result = false;
        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if (cfg != null && cfg.SSID != null
                            && ssid.equals(HotspotUtil.hexSSID(cfg.SSID))
                            && isSecureConfiguration(cfg) == security) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
        return result;
    }

    /**
     * Matches on SSID alone, so cmpSsid must be in the form hexSSID produces. A null cmpSsid
     * throws, and the catch below turns that into false.
     */
    boolean isNetworkConfigured(String cmpSsid) {
        boolean ret = false;

        try {
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    if ((cfg == null) || (cfg.SSID == null)) {
                        continue;
                    }

                    String ssid = HotspotUtil.hexSSID(cfg.SSID);

                    if (cmpSsid.equals(ssid)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        return ret;
    }

    private void enableAllNetworkEntries() {
        try {
            /* Re-enable every disabled configured network. */
            List<WifiConfiguration> mConfiguredNets = mWm.getConfiguredNetworks();
            if (mConfiguredNets != null) {
                for (WifiConfiguration cfg : mConfiguredNets) {
                    // Entries that are not disabled are left alone. enableNetwork with false does
                    // not disable the other networks.
                    if (cfg.status != WifiConfiguration.Status.DISABLED) {
                        continue;
                    }
                    Hotspot.hotspotLog("HotspotService", "enabledAll: enabling " + cfg.networkId +
                                 " (" + cfg.SSID + ")");
                    mWm.enableNetwork(cfg.networkId, false);
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

	/**
	 * Only one caller can win the compare-and-set. It returns false while the lock is held, and it
	 * is not reentrant. A caller that gets true must call releaseProfileUpdateLock, or all later
	 * profile updates stay blocked.
	 */
	public final boolean acquireProfileUpdateLock() {
		return mProfileUpdateRunning.compareAndSet(false, true);
	}

	/**
	 * This clears the flag unconditionally, so a call from a non-holder also frees the lock.
	 */
	public final void releaseProfileUpdateLock() {
		mProfileUpdateRunning.set(false);
	}

	/**
	 * Returns true if the profile update task is currently running.
	 *
	 * @return true if profile update task is currently running.
	 */
	public boolean isProfileUpdateRunning() {
		return mProfileUpdateRunning.get();
	}

	/**
	 * Returns whether or not a specific network is secure.
	 *
	 * @return true if the network is secure.
	 *
	 * @throws SecurityUnknownException if we don't know if the connection is secure or not.  
	 *         This does not mean that it is insecure.
	 */
	
	public boolean isSecure(String ssid, String bssid) throws SecurityUnknownException {
		return isSecure(new SSID(ssid), bssid);
	}
	
	/**
	 * Returns whether or not a specific network is secure.
	 *
	 * @param ssid SSID of network to query.
	 * @param bssid BSSID of network to query.
	 *
	 * @return true if the network is secure.
	 *
	 * @throws SecurityUnknownException if we don't know if the connection is secure or not.  
	 *         This does not mean that it is insecure.
	 */
	public boolean isSecure(SSID ssid, String bssid)
	    throws SecurityUnknownException {
		// Any exception from the scan-list lookup is logged and falls through to the
		// system-service query, just as a missing entry does.
		try {
			ScanList sl = getScanList();
			Hotspot.hotspotLog("HotspotService", "verifying if " + ssid + "/" + bssid +
				   " is secure");
			// Carrier-preferred networks are reported as open before the scan entry is consulted,
			// even when that entry is marked secure.
			if (isCarrierPreferred(ssid)) {
				Hotspot.hotspotLog("HotspotService", 4,
					   "Network " + ssid + "Carrier Preferred - assumed open");
				return false;
			}
			ScanEntry se = sl.entry(ssid, bssid);
			if (se != null) {
				return se.isSecure();
			}
			Hotspot.hotspotLog("HotspotService", "isSecure(" + ssid.toString() + ", " + bssid + ") - network not found");
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}

		// In the case where we don't have a scan entry for the network, ask the android
		// wifi service.

		return isSecureFromSystemService(ssid.toString());
	}

	/**
	 * Blacklists the currently connected network.
	 * If doPermBlackListing is true the network is disabled instead of being
	 * added to the temporary blacklist.
	 * 
	 * @param doPermBlackListing
	 *            true if we should blacklist the network permanently.
	 * 
	 */
	public void blacklistCurrentConnection(boolean doPermBlackListing) {
		try {
			Hotspot.hotspotLog("HotspotService", "blacklistCurrentConnection(" + doPermBlackListing + ")");
			// Get current wifi connection info
			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
			    Context.WIFI_SERVICE);
			WifiInfo inf = wm.getConnectionInfo();
			if (CoreUtils.isWifiConnected(mContext, inf)) {
				SSID ssid = getCurrentSsid(inf);
				String bssid = inf.getBSSID();
				if (bssid != null) {
					// The separators are removed, so "aa:bb:cc:dd:ee:ff" is passed on as
					// "aabbccddeeff".
					bssid = bssid.replaceAll(":", "");
				}
				if (doPermBlackListing) {
					doDisableNetwork(ssid.getString(), bssid);
				} else {
					addToBlacklist(ssid, bssid);
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	/**
	 * Check if autoconnect is enabled in the hotspot service.
	 *
	 * @return true it it is.
	 */
	public boolean autoConnectEnabled() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		boolean autoconnectSetting = prefs.getBoolean("auto-connect", true);
		boolean autoWithoutNotifications = true;
		boolean autoWithoutLocation = true;
		if (mHotspotPolicy != null) {
			autoWithoutNotifications = mHotspotPolicy.getValueBoolean("autoconnect-without-notifications", true);
			autoWithoutLocation = mHotspotPolicy.getValueBoolean("autoconnect-without-location", true);
		} else {
			Hotspot.hotspotLog("HotspotService", "autoConnectEnabled: Unable to get policy values (no policy object)");
		}
		// Auto-connect needs the stored preference. Missing location permission or blocked
		// notifications disable it only when the matching policy value is false. Both policy
		// values default to true, so with no policy object only the preference decides.
		boolean result = (autoconnectSetting && (haveLocationPermission() || autoWithoutLocation) && (VenueMessage
				.notificationsAllowed(this) || autoWithoutNotifications));
		Hotspot.hotspotLog("HotspotService", "autoConnectEnabled => " + result);
		return result;
	}
	
	/**
	 * Change the value of auto connect flag.
	 *
	 * @param state new state of the auto connect flag.
	 */
	@SuppressLint("CommitPrefEdits")
	public void setAutoConnectEnabled(boolean state) {
		// The old flag is the effective state, which includes policy and permission checks, while
		// the new flag is the raw requested value. The preference is written with commit(), which
		// is synchronous, so the re-check in handleAutoConnectChange reads the new value.
		boolean oldFlag = autoConnectEnabled();
		boolean newFlag = state;
		SharedPreferences sp = getSharedPreferences("hotspotservice", MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("auto-connect", state);
		spe.commit();
		handleAutoConnectChange(oldFlag, newFlag);
	}
	
	protected String selectMessage(int old, int recent) {
		// Devices at API level 9 or lower get the old string resource. For example, SDK_INT 9
		// selects old and 10 selects recent.
		return getString(android.os.Build.VERSION.SDK_INT <= 9 ? old : recent);
	}

	private void handleAutoConnectChange(boolean oldFlag, boolean newFlag) {
		try {
			// Only a change of state acts here. true to true and false to false do nothing.
			if (oldFlag) {
				if (!newFlag) {
					// Auto-connect has been disabled.
					// Cancel all scheduled tasks except the stats update task.
					mHotspotScheduler.cancelAllScheduleItemExcluding(new String[] {
							HotspotStatsUpdateTask.TYPE});

					// Clean up the network list to remove any temporary entries
					trimPreferredList(-1, false);
					
					/* clear Venue Message notification */
					HotspotNotificationManager.getInstance().hideNotification(true);
					// Clear TC notification
					HotspotNotificationManager.getInstance().hideTCNotification();

					if (!persistentPostLoginMessages()) {
						// Clear post-login notification.
						HotspotNotificationManager.getInstance().hidePostLoginNotification();
					}
				}
			} else {
				if (newFlag) {
					// Auto connect is now enabled
					bootStrapSchedulerTasks();

					// Scheduler tasks are bootstrapped before this check, so they stay scheduled
					// even when policy or missing permissions keep the effective auto-connect
					// state off and this returns.
					if (!autoConnectEnabled()) {
						Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange: curator is disabled, returning");
						return;
					}

					if (mWm != null && mWm.isWifiEnabled()) {
						if (!CoreUtils.isWifiConnected(mContext, null)) {
							Hotspot.hotspotLog("HotspotService", "handleAutoConnectChange scheduling scanning");
							// Reschedule the scan to make sure we have entries refreshed immediately
							scheduleScanTask(true);

							int icon = R.drawable.ds_status_offline;
							// Show the not-connected notification.
							String message = selectMessage(R.string.ds_old_wifi_not_connected,
									R.string.ds_wifi_not_connected);
							postServiceNotification(message, icon, 0);
						} else {
							Hotspot.hotspotLog("HotspotService",
									4,
									"handleAutoConnectChange: autoLogin is now enabled and we are on wifi.  We will initiate a hotspot login if needed.");
							if (!mLowCostMode.getLoginForNonManagedDisabled()) {
								// This prevents a second login while one is running or after one
								// has succeeded for this connection.
								if (!mLoginSuccess && !mLoginRunning) {
									setHotspotLogin("Autoconnection enabled");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}
	
	@SuppressLint("CommitPrefEdits")
	private void handleNetworkNotConnected() {
		try {
			Hotspot.hotspotLog("HotspotService", "handleNetworkNotConnected rescheduling scanning");
			// Reschedule the scan
			scheduleScanTask(true);
			// Registration state 151 clears the stored registration status and resets the signup
			// and VPN registration flags.
			if (getRegState() == 151) {
				SharedPreferences prefs = getSharedPreferences("hotspot", MODE_PRIVATE);
				SharedPreferences.Editor prefedit = prefs.edit();
				prefedit.remove("registration-status");
				prefedit.commit();
				setSignupComplete(false);
				setVpnRegistered(false);
			}
			Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
			i.putExtra("status", 6);
			boolean manual = manualConnect();
			i.putExtra("manualconnect", manual);
			Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);

			// The broadcast is sticky, so receivers registered later still get the last status.
			mContext.sendStickyBroadcast(i);
			Hotspot.hotspotLog("HotspotService", "No connectivity");					

			HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();

			int icon = R.drawable.ds_status_offline;
			String message = selectMessage(R.string.ds_old_wifi_not_connected,
					R.string.ds_wifi_not_connected);
			postServiceNotification(message, icon, 0);
			
			// Clear notification
			hnm.hideNotification(101);
			
			if (!persistentPostLoginMessages()) {
				// Clear post-login notification.
				hnm.hidePostLoginNotification();
			}
			
			trimPreferredList(-1, true);

			setCurrentNetwork(null, null);
			mHotspotQoE.resetQos(this);

			// Hotspot and session teardown runs only when the last broadcast status was 1.
			// mCurrentStatus is static, so it is shared by all instances of the service.
			if (mCurrentStatus == 1) {
				if (mVpnControllerPwf != null)
					mVpnControllerPwf.vpnDisconnect();
				Hotspot.hotspotLog("HotspotService", 4,
						"handleNetworkNotConnected() - calling disconnect and session end.  Got a disconnect when current status was online.");
				mHotspot.hotspotDisconnect(false);
				mHotspot.hotspotSaveState();
				mSessionReporter.sessionEnded();
				mSessionReporter.vpnSessionEnd();
			}

			// network disconnected from cvn profile. doing intelligent selection again
			setVpnTriggered(null);
			setDisconnectOccurred();

			// mWm is used without the null check that handleAutoConnectChange applies.
			if (mWm.isWifiEnabled()) {
				if (HotspotRadioControl.isWifiAppEnabled(mContext)
						&& (mHotspotRadioControl.isRadioControlOn() == true)) {
					if (!CoreUtils.isWifiConnected(mContext, null)) {
						Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
						if(mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
							// wifi enable period has not been set for this connection attempt,
							// set WiFi connection time to 'zero' and begin timing.
							mHotspotRadioControl.setWifiEnableConnectionPeriod();
						}
					}
					
					if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
						mHotspotRadioControl.initializeRadioControlScans();
					} 
				}
			}
				
			// The status is set last so that the earlier mCurrentStatus == 1 test sees the status
			// from before this disconnect.
			setCurrentStatus(6);
		} catch (Exception e) {
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		}
	}

	/**
	 * mHotspotRadioControl, mIntelligentNetworkManager and mSessionReporter must be set before
	 * this is called. Failures are declared as NullPointerException and propagate to the caller.
	 */
	private void handleNetworkConnectToWifi(WifiInfo inf) throws NullPointerException {
		boolean isInCvn = false;

		// wifi AP connected - stop AP connection period
		mHotspotRadioControl.wifiConnected(mContext);

		// Clear AP disconnected period for X-Radio feature
		mHotspotRadioControl.clearWifiEnableConnectionPeriod();
		
		// Updates mLastBssid from Location History
		if(mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
			if(cvnDisabled() == true) {
				handleConnectionHistoryConnectionStateChange(inf, true);
			}
			doWifiRadioDisableCheck();
			
			HND.getInstance().cancelHNDNotificationAndDialog();
		}
		
		SSID ssid = getCurrentSsid(inf);

		String hndSsid = HotspotHNDReport.getHndSsid(mContext);
		// An SSID object is compared here with a plain String.
		if (hndSsid != null && ssid.equals(hndSsid)) {
			Hotspot.hotspotLog("HotspotService", "Found HND Network for Reporting - Incr HND SETTINGS_HND_CONNECTIONS count");
			HotspotHNDReport.incCounter(mContext, "hnd-connections");
		}

		// See if we are connecting to an previously inserted entry.
		// If so, remove it.
		ScanList sl = getScanList();
		SSID inserted = sl.insertedSsid();
		// An inserted entry is removed only when it is not the network just joined. The joined one
		// is kept.
		if (inserted != null && !inserted.equals(ssid)) {
			Hotspot.hotspotLog("HotspotService", "handleNetworkConnectToWifi: Removing inserted network " +
				   inserted.toString());
			removeNetwork(inserted, inserted.secure());
		}

		// Scan results need location permission above API 22. Without it, the scan-table lookup
		// and refresh are skipped.
		if (haveLocationPermission() ||
		    android.os.Build.VERSION.SDK_INT <= 22/* android.os.Build.VERSION_CODES.LOLLIPOP_MR1 */) {
			Hotspot.hotspotLog("HotspotService", "current network entry - not in scanlist - process scan results");
			ScanEntry se = null;
			if ((ssid != null) && (ssid.getBssid() != null)) {
				se = sl.entry(ssid, ssid.getBssid());
			}
			if (se == null) {
				Hotspot.hotspotLog("HotspotService", "Connected network not in scan table; updating now");
				doProcessScanResults();
			}
		}
		// TODO: use something to see if this actually for sure
		// is a community network or not.
		if (isInProfileDbAlt(ssid, ssid.getBssid()) ||
		    getInstance().isCarrierPreferred(ssid)) {
			isInCvn = true;
		}
		if (isInCvn == false) {
			mIntelligentNetworkManager.switchReporter().recordEvent(SwitchReporter.Switch.TO_WIFI,
										SwitchReporter.Reason.REMEMBERED_NETWORK);
		}

		// Wifi connection, clear current hnd insert network value
		HotspotHNDReport.clearNetwork(mContext);

		if (cvnDisabled() == true) {
			// Because mCurrentSsid and mCurrentBssid are overwritten inside this block, the
			// duplicate check below then sees the new network as already current. It returns
			// before the blacklist and login handling whenever the BSSID is non-null.
			if (((ssid.getBssid() != null) && (mCurrentBssid != null)
					&& !mCurrentBssid.equals(ssid.getBssid()))
					|| ((mCurrentSsid != null) && (!ssid.equals(mCurrentSsid))))
			{
				Hotspot.hotspotLog("HotspotService", 4,
					   "handleNetworkConnectToWifi() - cvnDisabled.  Calling session end for any previous thing.");
				mSessionReporter.sessionEnded();
				mSessionReporter.vpnSessionEnd();
				boolean isSecure = false;
				mCurrentBssid = ssid.getBssid();
				mCurrentSsid = ssid.getString();
				try {
					isSecure = isCurrentConnectionSecure();
				} catch (SecurityUnknownException se) {
					// Unknown security is recorded as not secure for the session.
					isSecure = false;
					Hotspot.hotspotLog("HotspotService", "Failed to get security for current network");
				}
				Hotspot.hotspotLog("HotspotService", 4,
					   "handleNetworkConnectToWifi() - cvnDisabled.  Resetting session start values here.");
				// The session start time is given in seconds, not milliseconds.
				mSessionReporter.updateSessionStartValues(
						System.currentTimeMillis() / 1000,
					new SSID(mCurrentSsid, mCurrentBssid, isSecure),
						isSecure,
					false, isMobile4G(mContext));
			}
		}
			
		String newBssid = ssid.getBssid();
		// Only an exact repeat of both SSID and BSSID is ignored. A null BSSID never counts as a
		// repeat, so such events are always processed.
		if ((newBssid != null) && (mCurrentBssid != null) &&
		    mCurrentBssid.equals(newBssid) &&
		    (mCurrentSsid != null) &&
		    ssid.equals(mCurrentSsid)) {
			Hotspot.hotspotLog("HotspotService", "Ignoring connection event for current Wi-Fi network");
			// Don't report connects for already connected networks
			return;
		}
		// If we got a connection notification but we're already connected to a
		// wifi network.  This shouldn't happen.  Call disconnected and removed
		// session start info so it these are resat.
		if ((mCurrentBssid != null) ||
		    (mCurrentSsid != null)) {
			boolean diffBssid;
			// A stored null BSSID differs from any non-null new BSSID. Two nulls count as the same
			// BSSID.
			if (mCurrentBssid == null)
				diffBssid = ((newBssid != null) ? true : false);
			else
				diffBssid = !mCurrentBssid.equals(newBssid);
			boolean diffSsid = ((mCurrentSsid == null) || !ssid.equals(mCurrentSsid));
			if (diffBssid || diffSsid) {
				String s = "";
				if (diffBssid && !diffSsid) {
					s= "handleNetworkConnectToWifi() - Got a connect event for a new bssid with the same ssid with no disconnect.  Probably at a multiple bss venue.";
					Hotspot.hotspotLog("HotspotService", 4,
							   s);
				} else {
					s= "handNetworkConnectToWifi() - Got a connect event for a new ssid with no disconnect.  Did something go wrong?";
					Hotspot.hotspotLog("HotspotService", 5, s);
				}
				if (mCurrentStatus == 1) {
					// The VPN is torn down only when the SSID changed. A BSSID-only change, such
					// as roaming between access points with one SSID, keeps the VPN but still ends
					// the hotspot session.
					if (diffSsid && mVpnControllerPwf != null) {
						mVpnControllerPwf.vpnDisconnect();
					}
					Hotspot.hotspotLog("HotspotService", 4,
						   "handleNetworkConnectToWiFi() - calling disconnect and session end.  Got a connect to new wifi when we had current status of online.");
					mHotspot.hotspotDisconnect(false);
					mHotspot.hotspotSaveState();
					mSessionReporter.sessionEnded();
					mSessionReporter.vpnSessionEnd();
				}
			}
		}
		try {
			/** check if current network is permanently black listed ssid */
			if (isInPermanentBlacklist(ssid)) {
				int icon = R.drawable.ds_status_offline;
				String message = selectMessage(R.string.ds_old_wifi_not_connected,
						R.string.ds_wifi_not_connected);
				postServiceNotification(message, icon, 0); // network not supported
				Hotspot.hotspotLog("HotspotService", "Network State Change, Login, Permanent Blacklist");
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setHotspotLogin("Permanent Blacklist");
			} else if (isInBlacklist(ssid, ssid.getBssid())) {
				/** check if blacklist network, set bypass flag, attempt login */
				setBypassBlacklist(true);
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setHotspotLogin("Blacklist");
			} else if (ssid.getBssid() != null) {
				/** all other networks, do intelligent selection */
				setCurrentNetwork(ssid.getString(), ssid.getBssid());
				setBypassBlacklist(false);
				Hotspot.hotspotLog("HotspotService", "conn event login - " + bypassBlacklist());
				setHotspotLogin("Connectivity Event");
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception handling WiFi event: " + e.toString());
		}
	}

	private void handleNetworkDisconnectFromWifi(WifiInfo inf) throws NullPointerException {
		
		Hotspot.hotspotLog("HotspotService", "WIFI NETWORK DISCONNECT");

		// Reschedule immediately if we are not connected to wifi
		// Otherwise, let the normal schedule timer handle the scanning
		
		if (!CoreUtils.isWifiConnected(mContext, null)){
			Hotspot.hotspotLog("HotspotService", "handleNetworkDisconnectFromWifi rescheduling scanning now");
			scheduleScanTask(true);
		}
		// The pending profile update is dropped, and mLoginRunning is reset so the next connect
		// can start a login.
		mHotspotScheduler.cancelScheduleItem(HotspotProfileUpdateTask.TYPE);
		mLoginRunning = false;
		// In one-QoS-per-session mode, the single-run flag is reset so the next session can run
		// its own test.
		if (mLowCostMode.getOneQosPerSessionEnabled()) {
			cancelQosTest();
			setSingleQosRun(false);
		} else {
			passiveQosTest();
		}
		HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
		// Show the not-connected notification.
		String message = selectMessage(R.string.ds_old_wifi_not_connected,
				R.string.ds_wifi_not_connected);
		int icon = R.drawable.ds_status_offline;
		postServiceNotification(message, icon, 0);
		// Clear post-login notification.
		if (!persistentPostLoginMessages()) {
			hnm.hidePostLoginNotification();
		}

		setCurrentNetwork(null, null);
		mHotspotQoE.resetQos(this);

		if (mCurrentStatus == 1) {
			if (mVpnControllerPwf != null)
				mVpnControllerPwf.vpnDisconnect();
			Hotspot.hotspotLog("HotspotService", 4,
				   "handleNetworkDisconnectFromWiFi() - calling disconnect and session end.  Got a wifi disconnect when we had current status of online.");
			mHotspot.hotspotDisconnect(false);
			mHotspot.hotspotSaveState();
			mSessionReporter.sessionEnded();
			mSessionReporter.vpnSessionEnd();
		}

		// Reset VPN trigger to null when we disconnected from cvn network.
		// so we can going through vpn trigger processing again.
		setVpnTriggered(null);
		setDisconnectOccurred();

		Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
		i.putExtra("status", 6);
		boolean manual = manualConnect();
		i.putExtra("manualconnect", manual);
		Hotspot.hotspotLog("HotspotService", "Added manualconnect=" + manual);
		mContext.sendStickyBroadcast(i);
		Hotspot.hotspotLog("HotspotService", "No connectivity (cellular maybe reconnecting)");

		if (mWm.isWifiEnabled()) {
			cancelGPSTask("handleNetworkDisconnectFromWifi");
			if (HotspotRadioControl.isWifiAppEnabled(mContext)
					&& (mHotspotRadioControl.isRadioControlOn() == true)) {
				if (!CoreUtils.isWifiConnected(mContext, null)) {
					Hotspot.hotspotLog("HotspotService", "X-Radio: wifi AP disconnected");
					if(mHotspotRadioControl.getWifiEnableConnectionPeriod() == -1) {
						// wifi enable period has not been set for this connection attempt,
						// set WiFi connection time to 'zero' and begin timing.
						mHotspotRadioControl.setWifiEnableConnectionPeriod();
					}
				}
			}
				
			if (mHotspotRadioControl.remainingRadioControlScans() == -1) {
				mHotspotRadioControl.initializeRadioControlScans();
			}
		}
		setCurrentStatus(6);
		// The mobile network monitor is set up only on API 24 (N) and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			setupMobileNetworkMonitor();
		}
	}

	/**
	 * The default is true, but mHotspotPolicy is dereferenced without a null check, unlike in
	 * autoConnectEnabled.
	 */
	boolean persistentPostLoginMessages() {
		return mHotspotPolicy.getValueBoolean("persistent-post-login-message", true);
	}

	private void handleNetworkConnectOther(WifiInfo inf, int type) throws NullPointerException {

		// Reschedule scanning immediately
		
		Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther rescheduling scanning now");
		scheduleScanTask(true);

		HotspotConnectivityManager hcm = HotspotConnectivityManager.getInstance();
		if (hcm.getState() == NetworkInfo.State.CONNECTED) {
			NetworkInfo active = hcm.getInfo();
			if (active != null) {
				if (active.getType() == type) {
					// Status 7 is broadcast only when it changes and the active network is of the
					// given type. This avoids repeated sticky broadcasts.
					if (mCurrentStatus != 7) {
						Intent i = new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS");
						i.putExtra("status", 7);
						setCurrentStatus(7);
						mContext.sendStickyBroadcast(i);
					}
				}
			}
			mSessionReporter.setMobile4G(isMobile4G(mContext));
			Hotspot.hotspotLog("HotspotService", "Cellular network");
			// Make sure we are not just in transition.
			if (!CoreUtils.isWifiConnected(mContext, inf)) {
				HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
				String message = selectMessage(R.string.ds_old_wifi_not_connected,
						R.string.ds_wifi_not_connected);
				int icon = R.drawable.ds_status_offline;
				postServiceNotification(message, icon, 0);
				// Clear post-login notification.
				if (!persistentPostLoginMessages()) {
					hnm.hidePostLoginNotification();
				}
				mHotspotQoE.resetQos(this);
				
				if (mCurrentStatus == 1) {
					if (mVpnControllerPwf != null)
						mVpnControllerPwf.vpnDisconnect();
					Hotspot.hotspotLog("HotspotService", 4,
						   "handleNetworkConnectOther() - calling disconnect and session end.  Disconnected from wifi when current status was online.");
					mHotspot.hotspotDisconnect(false);
					mHotspot.hotspotSaveState();
					mSessionReporter.sessionEnded();
					mSessionReporter.vpnSessionEnd();
				}

				// Reset VPN trigger to null when we disconnected from cvn network.
				// so we can going through vpn trigger processing again.
				// TODO: for wifi,mobile and then wifi.. or should
				// probably make this work for cases that we have
				// currentBssid but no wifi connection
				setVpnTriggered(null);
				setDisconnectOccurred();
				// Wifi connection does not trigger network "removed"
				// need clear inserted network if we are connected
				if (mCurrentSsid != null) {
					ScanList sl = getScanList();
					SSID inserted = sl.insertedSsid();
					// Here the inserted entry is removed only when it is the network that was
					// current.
					if (inserted != null && inserted.equals(mCurrentSsid)) {
						Hotspot.hotspotLog("HotspotService", "handleNetworkConnectOther: Removing inserted network"
								+ inserted.toString());
						removeNetwork(inserted, inserted.secure());
					}
				}
				setCurrentNetwork(null, null);

			}
			// The blacklist bypass is cleared on every connected event, whether or not Wi-Fi
			// teardown ran.
			setBypassBlacklist(false);
		}
	}

	/**
	 * Gets a VPN network by parsing all networks for VPN transport type 
	 * 
	 * @param cm - connectivity manager instance
	 * @param numRetries - number of retries after a failure
	 *
	 * @return VPN Network if found, null otherwise
	 */
	
    @TargetApi(23)
    @WorkerThread
	private Network getVpnNetworkByParsingAllNetworks(ConnectivityManager cm, int numRetries)
    {    	
    	// The whole scan runs under vpnNetworkLock, so only one VPN scan runs at a time. The wait
    	// below releases this monitor for up to one second, which lets another caller scan during
    	// the delay. The recursive retry re-enters the same monitor, since Java monitors are
    	// reentrant.
    	synchronized (vpnNetworkLock) 
    	{
	    	Network rv = null;
			try 
			{					
					HotspotNetworkBind.logAllNetworkCapabilities(this);
					NetworkCapabilities cap;
					Network[] allNets = cm.getAllNetworks();
					// Find first VPN network that is not a WiFi P2P network
					// and is not restricted
					for (Network net : allNets) 
					{
						Hotspot.hotspotLog(TAG, Log.INFO, "getVpnNetwork - net desc" + net.toString());
						cap = cm.getNetworkCapabilities(net);
						
						Hotspot.hotspotLog(TAG, Log.INFO, "getVpnNetwork - net cap" + cap.toString());
						// getNetworkCapabilities returns null for a network that has gone away
						// since getAllNetworks. The NullPointerException that follows lands in the
						// catch below, which discards any partial result and retries.
						if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
								&& !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) 
						{
							// The first matching network wins. Later matches are only logged, so
							// the result depends on the order getAllNetworks returns.
							if (rv == null) 
							{
								Hotspot.hotspotLog(TAG, Log.INFO,
										"getVpnNetwork - Vpn Network = "
												+ net.toString());
								rv = net;
							} 
							else 
							{
								Hotspot.hotspotLog(TAG, Log.WARN,
										"Found multiple Vpn networks, selected "
												+ rv.toString() + " ignoring "
												+ net.toString());
							}
						}
					}
			} catch (Exception e) // In case we hit NPE or some exceptions whose
									// source is beyond our control
			{
				Hotspot.hotspotLogStackTrace(TAG, e);
				rv = null;
				// Try few more times before giving up 
	            if(numRetries > 0)
	            {	
	            	try 
	            	{
	            		// This is a timed wait on the lock, not a sleep, so the monitor is
	            		// released during the delay. An interrupt ends the wait early, and the
	            		// retry still runs.
	            		vpnNetworkLock.wait(1000);
	            	}catch (Exception ex) 
	            	{
						Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");					
					}
	            	rv = getVpnNetworkByParsingAllNetworks(cm, --numRetries);
	            }		
			}
			
			return rv;
		}
    }
    

    /**
	 * Gets a WiFi network by parsing all networks. Used on Marshmallow
	 * (API 23) instead of network callbacks. This method will find the first
	 * WiFi network that is not a WiFi P2P network and is neither a VPN nor
	 * restricted.
	 * 
	 * @param cm - connectivity manager instance
	 * @param retries - number of retries after a failure
	 * 
	 * @return Wifi Network if found, null otherwise
	 */
    @TargetApi(23)
	@Nullable @WorkerThread
	private Network getWifiNetworkByParsingAllNetworks(
			ConnectivityManager cm, int retries) 
	{
    	synchronized (wifiNetworkLock) 
    	{
    	
	    	Network rv = null;
			try 
			{
				
					HotspotNetworkBind.logAllNetworkCapabilities(this);
					NetworkCapabilities cap;
					Network[] allNets = cm.getAllNetworks();
					// Find first WiFi network that is not a WiFi P2P network
					// and has NOT_VPN and NOT_RESTRICTED capabilities
					for (Network net : allNets) 
					{
						Hotspot.hotspotLog(TAG, Log.INFO, "getWiFiNetwork :: net desc" + net.toString());
						cap = cm.getNetworkCapabilities(net);
						Hotspot.hotspotLog(TAG, Log.INFO,
								"getWiFiNetwork :: net cap" + cap.toString());
						if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
								&& !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) 
						{
							if (rv == null) 
							{
								Hotspot.hotspotLog(TAG, Log.INFO,
										"getWiFiNetwork ::  Wifi Network = "
												+ net.toString());
								rv = net;
							} else {
								Hotspot.hotspotLog(TAG, Log.INFO,
										"Found multiple WiFi networks, selected "
												+ rv.toString() + " ignoring "
												+ net.toString());
							}
						}
					}
            }catch (Exception e) // In case we hit NPE or some exceptions whose
									// source is beyond our control
			{
				Hotspot.hotspotLogStackTrace(TAG, e);
				rv = null;
				// Try few more times before giving up 
	            if(retries > 0)
	            {	
	            	try 
	            	{
	            		// This is a timed wait like the VPN scan's, so it releases wifiNetworkLock
	            		// for up to one second. An interrupt ends it early, and the retry still
	            		// runs.
	            		wifiNetworkLock.wait(1000);
	            	}catch (Exception ex) 
	            	{
						Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");					
					}
	            	rv = getWifiNetworkByParsingAllNetworks(cm, --retries);
	            }		
			}
			return rv;
		}
    }
    

    /**
	 * Gets a cellular network by parsing all networks. Used on Marshmallow
	 * (API 23) instead of network callbacks. This method will find the first
	 * cellular network that meets the search criteria; these are the ones
	 * requested in getCellularNetworkUsingNetworkCallback below.
	 * 
	 * @param cm - connectivity manager instance
	 * @param retries - number of retries after a failure
	 * 
	 * @return Cellular Network if found, null otherwise
	 */
@TargetApi(23)
@Nullable @WorkerThread
private Network getCellularNetworkByParsingAllNetworks(
ConnectivityManager cm, int retries) {
// Unlike the WiFi and VPN scans, this one also retries when the scan finds no match, not only on
// an exception. With retries = 0, as getCellularNetwork passes, it makes exactly one attempt.
synchronized(cellularLock){
		try {
			Network rv = null;
		    Network[] allNets = cm.getAllNetworks();
		    // Find a cellular network that has INTERNET and NOT_VPN capabilities
		    for (Network net : allNets) {

		    	Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork :: net desc" + net.toString());
                NetworkCapabilities cap = cm.getNetworkCapabilities(net);
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {

                	if (rv == null) {
                		Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Cellular Network = " + net.toString());
                        rv = net;	
                	}
                	else
                	{
                        Hotspot.hotspotLog(TAG, Log.INFO,
                                "Found multiple Cellular networks, selected " + rv.toString() + " ignoring " + net.toString());                		
                	}
                }
		    }
	            
			// A null result falls through to the retry path below rather than returning at once.
			if(rv!=null)
				return rv;
		}catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		//On error Try few more times before giving up 
			if(retries > 0)
			{
				try {
					// This waits only on a retry. It releases cellularLock for up to one second
					// before the next scan.
					cellularLock.wait(1000);
				} catch (InterruptedException ex) 
				{
					Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");
				}
				return getCellularNetworkByParsingAllNetworks(cm, --retries);
			}		

			return null;
	}
}


	/**
	 * Gets a WiFi network using network callbacks. Network callbacks were
	 * introduced in Lollipop (API 21). They provide a way to get a network
	 * object that can be used to create a socket bound to a specified network.
	 * 
	 * For the request, we ask for NOT_VPN and drop the WIFI_P2P, TRUSTED and
	 * SUPL capabilities.
	 * 
	 * @param cm - connectivity manager instance
	 *         
	 * @return Wifi Network
	 */
    @TargetApi(21)
	@Nullable @WorkerThread
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm)
    {
		Network rv = null;
    	try 
    	{
    		
			if (mNetworkCallback == null) 
			{
				Hotspot.hotspotLog(TAG,
						"getWiFiNetwork: Creating callback");
				try 
				{
					mNetworkCallback = new HotspotNetworkCallback();
				} catch (Exception e) 
				{
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"Failed to create Network callback");
					Hotspot.hotspotLogStackTrace(TAG, e);
					return rv;
				}
			} else 
			{
				Hotspot.hotspotLog(TAG,
						"getWiFiNetwork: Re-using old callback");
			}
		} catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		} // End catch
		
		try
		{
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				NetworkRequest req = new NetworkRequest.Builder()
						.addTransportType(
								NetworkCapabilities.TRANSPORT_WIFI)
						.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)
						.build();
				// The callback stays registered in mNetworkCallback after this call. Only
				// setDefaultBearer(cm, null) unregisters it and sets it back to null, and that
				// happens only when a default bearer was set.
				cm.requestNetwork(req, mNetworkCallback);
			}
		}catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		
		try 
		{
			// This blocks even when requestNetwork above threw. The result is whatever network()
			// returns afterwards, possibly null.
			mNetworkCallback.block();
		} 
		catch (InterruptedException ie) 
		{
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace(TAG, ie);
		}
		catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		} // End catch		
	    
		Hotspot.hotspotLog(TAG, "Leaving getWiFiNetwork");
		rv = mNetworkCallback.network();
		
		return rv;
    }
    

/**
 * Gets a cellular network using network callbacks. See notes for
 * getWiFiNetworkUsingNetworkCallback above.
 * 
 * For the request, we choose capabilities that signify a normal mobile IP
 * session.
 * 
 *  @param cm - connectivity manager instance
 * 
 * @return Cellular Network
 */
@TargetApi(21)
@Nullable @WorkerThread
public Network getCellularNetworkUsingNetworkCallback(ConnectivityManager cm){
	Network rv = null;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	{			
		HotspotNetworkCallback networkCallback = new HotspotNetworkCallback();
		try 
		{
			Hotspot.hotspotLog(TAG,"getCellularNetwork: Creating callback");
			NetworkRequest req = new NetworkRequest.Builder()
					.addTransportType(
							NetworkCapabilities.TRANSPORT_CELLULAR)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					.build();
	
			cm.requestNetwork(req, networkCallback);
			networkCallback.block();
			rv = networkCallback.network();
			// This callback is local and is unregistered once its network has been read, unlike
			// the WiFi callback, which is kept in mNetworkCallback.
			cm.unregisterNetworkCallback(networkCallback);	
		}catch (InterruptedException e) 
		{
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			}
		catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
			}
		Hotspot.hotspotLog(TAG, "Leaving getCellularNetwork");
	}
	return rv;
}



	/**
	 * Gets the Vpn network on the device, if any. If the device is below
	 * Lollipop (API 21), will return a null Network object.
	 * 
	 * 
	 * @param cm
	 *            - connectivity manager instance
	 * 
	 * @return Vpn Network
	 */
	@TargetApi(21)
	@Nullable
	private Network getVpnNetwork(ConnectivityManager cm) 
	{
		Network rv = null;
		try 
		{			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{			
				rv = getVpnNetworkByParsingAllNetworks(cm,1);
			}
		} 
		catch (Exception e) 
		{
			rv = null;
		} // End catch
		
		return rv;
	}


/**
 * Gets the WiFi network on the device, if any. Uses either network callbacks,
 * introduced in Lollipop (API 21) or a network scan, for Marshmallow (API 23).
 * 
 * If the device is below Lollipop (API 21), will return a null Network object.
 * 
 * @return Wifi Network
 */
@TargetApi(21)
@Nullable
Network getWiFiNetwork(ConnectivityManager cm) 
{
	Network rv = null;
	try 
	{
			
			// Only exactly API 23 scans all networks; every other level uses a callback. A retry
			// count of 1 means at most two scans, one second apart.
			rv = Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? 
					getWifiNetworkByParsingAllNetworks(cm, 1) :
					getWiFiNetworkUsingNetworkCallback(cm);
	}catch (Exception e) 
	{
		rv = null;
	} // End catch
	return rv;
}
	

	/**
	 * Gets the cellular network on the device, if any. Uses either
	 * network callbacks, introduced in Lollipop (API 21) or a network scan,
	 * for Marshmallow (API 23).
	 * 
	 * If the device is below Lollipop (API 21), will return a null Network object.
	 * 
	 * 
	 * @return Cellular Network
	 */
	@TargetApi(21)
	@Nullable
	Network getCellularNetwork() {
		Network rv = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Passing 0 allows a single scan with no retry, even when no cellular network is
			// found.
			rv = Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? 
					getCellularNetworkByParsingAllNetworks(cm,0) :
                    getCellularNetworkUsingNetworkCallback(cm);
		} catch (Exception e) 
		{
			rv = null;
		} // End catch
		return rv;
	}
    
	
	/**
	 * Gets the default bearer on the device, if any. 
	 * 
	 * If the device is below Lollipop (API 21), will return a null Network object.
	 * 
	 * @return default bearer network, or null
	 */    
	@SuppressLint("NewApi")
	@Nullable
	private Network getDefaultBearer()
	{
		Network rv = null;
		
		// API 23 and later use getBoundNetworkForProcess; API 21 and 22 use the deprecated static
		// call. Below 21 the result is always null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);	
			if (cm != null) 
			{
				rv = cm.getBoundNetworkForProcess();
			}							
		} 		
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			rv = ConnectivityManager.getProcessDefaultNetwork();
		}
		
		return rv;
	}

/**
 * Sets the default network interface if indicated. Depending on
 * device type, does this slightly differently.
 * 
 * @param cm
 * @param proposedNetwork
 *          - Network to label as default, or null to clear default network
 * 
 * @return success / failure status
 * 
 */
@SuppressLint("NewApi")
private boolean setDefaultBearer(ConnectivityManager cm, Network proposedNetwork)
{
	boolean success = true; // Expect success
	// Below Lollipop nothing is bound, and the call still reports success.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
	{
		// No-op below Lollipop
		success = true;
	}
	// Valid network handle passed in
	else if (proposedNetwork != null) 
	{
		// A null NetworkInfo means the proposed network is not known to the system. Nothing is
		// bound and the result is false.
		NetworkInfo ni = cm.getNetworkInfo(proposedNetwork);
		if (ni != null)
		{
			Hotspot.hotspotLog(TAG, "setDefaultBearer: Proposed network state: "
					+ ni.getState() + "; detailed state: " + ni.getDetailedState());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				success = cm.bindProcessToNetwork(proposedNetwork);
			} 
			else 
			{
				success = ConnectivityManager
						.setProcessDefaultNetwork(proposedNetwork);
			}
			
			if (success) 
			{
				
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Set default bearer to "
				 + proposedNetwork.toString());	
				LinkProperties nlp = cm.getLinkProperties(proposedNetwork);
				Hotspot.hotspotLog(TAG, Log.INFO, "setDefaultBearer: Link properties: " + nlp.toString());
				// After a successful bind, DNS servers come from the bound network's link
				// properties, so name lookups follow the same network.
				mHotspot.hotspotSetDnsServers(nlp.getDnsServers());
			} 
			else 
			{
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Failed to set default bearer to "
						+ proposedNetwork.toString());
			}
		} else {
		    Hotspot.hotspotLog(TAG, "NetworkInfo for proposed network is null");
		    success = false;
		  }
		
	} 
	else 
	{         
		// proposedNetwork is null, to clear default
		if (getDefaultBearer() != null) 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				success = cm.bindProcessToNetwork(null);
				// Re-apply DNS servers of the active network above Marshmallow
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
					setDnsServers();
			} 
			else 
			{
				success = ConnectivityManager.setProcessDefaultNetwork(null);
			}
			
			if (success)
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Cleared default bearer");									
			else
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Failed to clear default bearer");
			
			// The WiFi callback is released even when the clear failed, so the next getWiFiNetwork
			// creates a fresh one.
			if (mNetworkCallback != null) 
			{
				cm.unregisterNetworkCallback(mNetworkCallback);
				mNetworkCallback = null;
			}
			
		}
		else
		{
			Hotspot.hotspotLog(TAG, "setDefaultBearer: No default bearer set; ignoring");
		}		
	} 
	return success;
}


/**
 * Explicitly sets DNS servers using link properties for the active network
 * on the device
 * 
 */
@SuppressLint("NewApi")
public void setDnsServers() 
{
	ConnectivityManager cm = (ConnectivityManager) this
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();

	Network n = null;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	{
		// API 23 and later ask for the active network directly. API 21 and 22 have to match it
		// through the active NetworkInfo type. Below 21 this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			n = cm.getActiveNetwork();
		} 
		else 
		{
			if (ni != null) 
			{
				Network[] networks = cm.getAllNetworks();
				for (Network n2 : networks) 
				{
					NetworkInfo ni2 = cm.getNetworkInfo(n2);
					NetworkCapabilities nc2 = cm.getNetworkCapabilities(n2);
					// The loop does not break, so when several connected networks of the active
					// type have INTERNET, the last one wins.
					if (ni2 != null
							&& nc2 != null
							&& ni.getType() == ni2.getType()
							&& ni2.isConnected()
							&& nc2.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) 
					{
						n = n2;
					}
				}
			}
		}
		if (n != null) 
		{
			LinkProperties lp = cm.getLinkProperties(n);
			List<InetAddress> dnsServers = lp.getDnsServers();
			Hotspot.hotspotLog(TAG, Log.INFO, "setDnsServers - active network = " 
							+ n.toString() + ", link props = " 
							+ lp.toString() 
							+ ", active network info =  "
							+ ((ni == null) ? "null" : ni.toString())
							+ ", setting dns servers to "
							+ dnsServers.toString());
			mHotspot.hotspotSetDnsServers(dnsServers);
		} else 
		{
			Hotspot.hotspotLog(TAG, Log.WARN, "setDnsServers - no active network found.");
		}
	}
}

/**
	 * Processes a network state change event; calls internal handlers to
	 * process change based on this state.
	 */
	private void handleNetworkStateChange() 
	{
		WifiInfo      inf;
		try 
		{
			// If Lollipop or later, use new more precise logic
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				boolean currentStatusMobile = false;			
				// This starts true, so an exception before the DISCONNECTED branch leaves mobile
				// handling skipped below. Only an observed WiFi disconnect turns on the mobile
				// connect path.
				boolean currentStatusWifi = true;
				try 
				{
					ConnectivityManager cm = (ConnectivityManager) this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifi, mobile;
					
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: @start of lollipop stuff ");
					mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					currentStatusMobile = mobile.isConnected();
					
					NetworkInfo.DetailedState ds = null;
					// The info saved from the latest state change event takes priority. A live
					// query of TYPE_WIFI is used only when none is stored.
					if (mNetworkStateChangeInfo != null) 
					{	
						Hotspot.hotspotLog(TAG, "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
						ds = mNetworkStateChangeInfo.getDetailedState();
					} 
					else 
					{
						wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: "
								+ "mNetworkStateChangeInfo is null - getting from wifi info ");
						ds = wifi.getDetailedState();
					}
					
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Found WiFi in state: " + ds.toString());
					// Turned on or actively connected
					if (ds.equals(NetworkInfo.DetailedState.CONNECTED)) 
					{
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling WiFi connected");
						
						inf = mWm.getConnectionInfo();
						handleNetworkConnectToWifi(inf);
					}
					// Connection in progress
					else if (ds.equals(NetworkInfo.DetailedState.CONNECTING)) 
					{
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: WiFi is connecting");
						// Just note we were here...
					} 
					// Turned off or actively disconnected
					else if (ds.equals(NetworkInfo.DetailedState.DISCONNECTED)) 
					{
						// This is cleared even when the recent mobile-change flag suppresses the
						// WiFi disconnect handling. In that case the mobile connect handling below
						// still runs.
						currentStatusWifi = false;
						// If mMobileStateChange was recently detected, ignore this WiFi state change
						if (!mMobileStateChange.get())
						{
							Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling WiFi disconnected");
	
							inf = mWm.getConnectionInfo();
							handleNetworkDisconnectFromWifi(inf);
							// The stored event info is dropped so that the next pass queries the
							// live WiFi state.
							mNetworkStateChangeInfo = null;
							
							// If default bearer has been set when WiFi disconnects, clear it
							if (!setDefaultBearer(cm, null)) 
							{
								Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Failed to clear default bearer state");
							}
							mHotspot.hotspotSetDnsServers(null);
						}
					}
					
				}
				catch (Exception e ) 
				{
					Hotspot.hotspotLog(TAG, "Exception: " + e.toString());
				} 
				finally 
				{
					// The flag is reset after every Lollipop-or-later pass, including failed ones,
					// so a mobile state change suppresses at most one WiFi disconnect.
					mMobileStateChange.set(false);
				}
				
				// Mobile connect handling runs only after an observed WiFi disconnect. While WiFi
				// is up, mobile state is ignored.
				if (!currentStatusWifi) 
				{
					if (currentStatusMobile) 
					{
					      Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling connected mobile network");
					      inf = mWm.getConnectionInfo();
					      handleNetworkConnectOther(inf, ConnectivityManager.TYPE_MOBILE);
					} else 
					{
					      Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Ignoring disconnected mobile network");
					}					
				}
				else
				{
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: ignoring mobile state (wifi connected)");
				}
			}
			else // Pre-Lollipop devices, use existing deprecated approach
			{
			    	boolean noConn = ! (HotspotConnectivityManager.getInstance().isConnected());
				Hotspot.hotspotLog(TAG, "handleNetworkStateChange: mNoConnectivity=" + noConn
							+ " mNetworkInfo=" + HotspotConnectivityManager.getInstance().getInfoAsString());
				
				// If curator is disabled, then no network state event is needed either
				if (!autoConnectEnabled()) 
				{
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: curator is disabled, returning");
					
				}else if(noConn) 
				{
					// If no connectivity, then don't issue network state event
					handleNetworkNotConnected();
				}else
				{
					inf = mWm.getConnectionInfo();
					if (HotspotConnectivityManager.getInstance().getType() == ConnectivityManager.TYPE_WIFI) 
					{
						// If WiFi is connected
						if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED
									&& CoreUtils.isWifiConnected(mContext, inf)) 
						{
							handleNetworkConnectToWifi(inf);
						}
						// If WiFi is disconnected
						else if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) 
						{
							handleNetworkDisconnectFromWifi(inf);
						}
					}
					else // WiFi not connected, so some other network is available
					{ 
						int type = HotspotConnectivityManager.getInstance().getType();
						
						// Filter out these network types
						if ((type == ConnectivityManager.TYPE_MOBILE_SUPL)
								|| (type == ConnectivityManager.TYPE_MOBILE_HIPRI)
								|| (type == ConnectivityManager.TYPE_BLUETOOTH)
								|| (type == ConnectivityManager.TYPE_DUMMY)
								|| (type == ConnectivityManager.TYPE_ETHERNET)) 
						{
							// Ignore
						} else 
						{
							handleNetworkConnectOther(inf, type);
						}
					}
				}
			}
		} // End outer catch
		catch (Exception e) 
		{
			Hotspot.hotspotLog(TAG, "Exception in handleNetworkStateChange: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
	}

    // /////////////////////////////////////////////////////////////////////
    // MESSAGE/EVENT HANDLING (messages from GUI, alarms, intents, etc.)
    // /////////////////////////////////////////////////////////////////////

    /**
     * DESCRIPTION: This method handles a change in VPN state
     * PARAMETERS: none
     * RETURNS: nothing
     */
    private void handleVpnStateChange()
    {
        try {
            // && binds tighter than ||, so this reads (API 24+ with a pending Network) or (API 21+
            // with a pending NetworkInfo). The plain Boolean flag below is used only when neither
            // of these is pending.
            if ((Build.VERSION.SDK_INT >= 24) && (mVpnStateChangeNet != null) ||
                    (Build.VERSION.SDK_INT >= 21) && (mVpnStateChangeInfo != null)) {
                try {
                    // ignore state changes if our VPN session is not running
                    // this means that if connectivity manager sends a vpn up
                    // immediate followed vpn down then we never processed the
                    // vpn session start and therefore will not process the
                    // vpn session end
                    if (mVpnControllerPwf != null) {
                        final String trigger = getVpnTriggered();
                        // A null trigger means the VPN session start was never handled here, so
                        // neither start nor end is reported for this event.
                        if (trigger != null) {
                            ConnectivityManager cm =
                                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                            boolean disconnected;
                            NetworkInfo ni;
                            // API 21+ finds the VPN through a Network handle; older releases fall
                            // back to the legacy TYPE_VPN lookup.
                            if (Build.VERSION.SDK_INT >= 21) {
                                final Network net = getVpnNetwork(cm);
                                if (net == null) {
                                    ni = null;
                                } else {
                                    ni = cm.getNetworkInfo(net);
                                }
                            } else {
                                ni = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                            }
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn network info: " + ni);
                            DetailedState nids =
                                    (ni == null ? null : ni.getDetailedState());
                            // A missing NetworkInfo or detailed state counts as disconnected.
                            // Intermediate states such as CONNECTING match neither branch and are
                            // ignored.
                            if ((nids == null) || (nids == DetailedState.DISCONNECTED)) {
                                disconnected = true;
                            } else {
                                disconnected = false;
                            }

                            if (disconnected) {
                                Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn disconnected event " +
                                        "from Android. End session then set login if wifi still up.");
                                // Teardown runs only while the status is 1. The order matters: the
                                // VPN and hotspot are disconnected and state saved before the
                                // session end is reported, and login is retried only if WiFi is
                                // still connected afterwards.
                                if (mCurrentStatus == 1) {
                                    mVpnControllerPwf.vpnDisconnect();
                                    mHotspot.hotspotDisconnect(false);
                                    mHotspot.hotspotSaveState();      // save state to NVM
                                    mSessionReporter.sessionEnded();
                                    mSessionReporter.vpnSessionEnd();
                                    if (CoreUtils.isWifiConnected(mContext, null)) {
                                        setHotspotLogin("VPN disconnect with WiFi up.");
                                    }
                                }
                            } else if (nids == DetailedState.CONNECTED) {
                                Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn connected event from " +
                                        "Android. Start tracking.");
                                mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService", 5, "handleVpnStateChange - connection event but trigger " +
                                    "not set. Either not our vpn or wifi session end event arrived first.");
                        }
                    }
                } finally {
                    // All three pending-event fields are cleared even if handling throws. This way
                    // one event is never processed twice, and a leftover Network or NetworkInfo
                    // cannot shadow a later flag-only event.
                    mVpnStateChangeInfo = null;
                    mVpnStateChangeNet = null;
                    mVpnStateChangeFlag = null;
                }
            } else if (mVpnStateChangeFlag != null) {
                try {
                    // ignore state changes if our VPN session is not running
                    // this means that if connectivity manager sends a vpn up
                    // immediate followed vpn down then we never processed the
                    // vpn session start and therefore will not process the
                    // vpn session end
                    if (getVpnTriggered() != null) {
                        // Reached only when no Network or NetworkInfo was pending. True is a
                        // connect event and false is a disconnect.
                        if (mVpnStateChangeFlag) {
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn connected event. Start tracking.");
                            mSessionReporter.vpnSessionStart(System.currentTimeMillis());
                        } else {
                            Hotspot.hotspotLog("HotspotService", 4, "handleVpnStateChange - vpn disconnected event. " +
                                    "End session then set login if wifi still up.");
                            if (mCurrentStatus == 1) {
                                mVpnControllerPwf.vpnDisconnect();
                                mHotspot.hotspotDisconnect(false);
                                mHotspot.hotspotSaveState();      // save state to NVM
                                mSessionReporter.sessionEnded();
                                mSessionReporter.vpnSessionEnd();
                                if (CoreUtils.isWifiConnected(mContext, null)) {
                                    setHotspotLogin("VPN disconnect with WiFi up.");
                                }
                            }
                        }
                    } else {
                        Hotspot.hotspotLog("HotspotService", 5, "handleVpnStateChange - connection event but trigger not set. " +
                                "Either not our vpn or wifi session end event arrived first.");
                    }
                } finally {
                    mVpnStateChangeInfo = null;
                    mVpnStateChangeNet = null;
                    mVpnStateChangeFlag = null;
                }
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", Log.ERROR, "handleVpnStateChange - " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
            // Reset in the outer finally so the pending-change marker is released on every path.
            // That includes exceptions and the case where no event field was set at all.
            mVpnStateChange.set(false);
        }
    }


    /**
     * re-enable WiFi if the app disabled it and the disable period has passed
     */
    public void doWifiRadioEnableCheck() {
        // Runs only when radio control is on, WiFi is off, and the app-disabled flag is set.
        if (mHotspotRadioControl.isRadioControlOn() &&
                (mWm != null)
                && !mWm.isWifiEnabled() &&
                HotspotRadioControl.isWifiAppDisabled(mContext)) {
            final Date now = new Date();
            boolean enableWifi = false;
            int triggerApplied = mHotspotRadioControl.getLastDisableType(this);
            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio enable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            // Only trigger type 10 re-enables WiFi here, and only after its disable connection
            // period has passed. Every other type leaves WiFi off.
            switch (triggerApplied) {
                case 10: {
                    if (!mHotspotRadioControl.isWithinWifiDisableConnectionPeriod()) {
                        enableWifi = true;
                    }
                    break;
                }
                default:
                    break;
            }

            if (enableWifi) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: Now resuming after: %s, enabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));
                // The disable period is cleared before enabling, so later checks do not act on the
                // expired period.
                mHotspotRadioControl.clearWifiDisableConnectionPeriod();
                mHotspotRadioControl.triggerEnableWifi();
            }
        }
    }

    /**
     * disable wifi based on information known at this point in time
     * if caller schedules this method to run periodically then
     * the result may change over time since data collected is
     * variable and may result in a new outcome when wifi is disabled
     */
    public void doWifiRadioDisableCheck() {
        // disable wifi only if wifi is currently enabled :-)
        if (mHotspotRadioControl.isRadioControlOn() &&
                (mWm != null) && mWm.isWifiEnabled() &&
                HotspotRadioControl.isWifiAppEnabled(mContext) &&
                !CoreUtils.isWifiConnected(mContext, null) &&
                !HotspotUtil.isScreenOn(mContext) &&
                !HotspotRadioControl.isPowerConnected(mContext)) {

            // Reached only with WiFi on but not connected, the screen off, no power connected, and
            // the app-enabled flag set.
            final Date now = new Date();
            boolean disableWifi = false;
            int triggerApplied = mHotspotRadioControl.getLastConnectionType();
            Hotspot.hotspotLog("HotspotService", String.format("X-Radio wifi radio disable check for %s @ %s",
                    mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));

            final long wecp = mHotspotRadioControl.getWifiEnableConnectionPeriod();
            // -1 means no enable connection period has been set yet. Setting it here ensures a
            // period exists before the trigger checks below read it.
            if (wecp == -1L) {
                Hotspot.hotspotLog("HotspotService", "X-Radio: undefined wifi enable connection period, setting");
                mHotspotRadioControl.setWifiEnableConnectionPeriod();
            }

            switch (triggerApplied) {
                // Types 2 and 6 disable only on low battery, whatever the enable connection period
                // says.
                case 2:
                case 6: {
                    if (mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: below necessary battery level @ %s",
                                now.toString()));
                        disableWifi = true;
                    }
                    break;
                }
                // Type 7 hands the decision to the connection history and returns. The common
                // disable step below, including clearing the enable connection period, is
                // therefore skipped for it.
                case 7: {
                    Hotspot.hotspotLog("HotspotService", String.format("X-Radio: checking if location outside box for %s @ %s",
                            mHotspotRadioControl.nameForTrigger(triggerApplied), now.toString()));
                    if (mHotspotConnectionHistory != null) {
                        mHotspotConnectionHistory.disableWifiIfOutsideBox();
                    }
                    // this case has its own checks, done
                    return;
                }
                // Type 9 never disables WiFi from this method.
                case 9: {
                    // this case should not disable wifi within the scope of this method
                    break;
                }
                // Every other type disables once the enable connection period has run out without
                // a connection.
                default: {
                    if (!mHotspotRadioControl.isWithinWifiEnableConnectionPeriod()) {
                        Hotspot.hotspotLog("HotspotService", String.format("X-Radio: outside of wifi enable connection " +
                                        "period %s, will disable wifi, @ %s",
                                new Date(mHotspotRadioControl.getWifiEnableConnectionPeriod()), now.toString()));
                        disableWifi = true;
                    }
                    break;
                }
            }

            if (disableWifi) {
                Hotspot.hotspotLog("HotspotService", String.format("X-Radio: No connection made for trigger: %s, disabling wifi",
                        mHotspotRadioControl.nameForTrigger(triggerApplied)));
                // Cleared before disabling so that the next enable starts a fresh period.
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
                mHotspotRadioControl.triggerDisableWifi(triggerApplied);
            }
        }
    }

    /**
     * if a networkinfo is passed in, only wifi networks are handled and its
     * connecting state is used. if we are being called from an event other
     * than for a connected network then we do not have the networkinfo. in
     * this case query the wifimanager
     */
    private void handleConnectionHistoryConnectionStateChange(final NetworkInfo networkInfo) {
        boolean connecting = false;
        if (networkInfo != null) {
            // Non-WiFi networks are ignored entirely.
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }
            connecting = networkInfo.isConnectedOrConnecting();
        } else {
            // we were called from a non-connect event, we'll rely on the wifimanager's knowledge of wifiinfo
            connecting = true;
        }
        // A disconnecting NetworkInfo does nothing here. This overload only ever forwards
        // connecting events, and only while WiFi is enabled.
        if (connecting) {
            if ((mWm != null) && mWm.isWifiEnabled()) {
                WifiInfo wifiInfo = mWm.getConnectionInfo();
                handleConnectionHistoryConnectionStateChange(wifiInfo, true);
            }
        }
    }

    /**
     * handle a connection state change. if connecting, gather data necessary
     * to determine per-hotspot stats and request a location update for the
     * connected hotspot if needed
     * @param wi the current wifi connection info
     * @param connecting true if we are connecting, false if disconnecting
     */
    private void handleConnectionHistoryConnectionStateChange(final WifiInfo wi, boolean connecting) {
        // need to process SSID information here.
        if (!autoConnectEnabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: curator is disabled, returning");
            return;
        }
        if ((mHotspotConnectionHistory == null) || mHotspotConnectionHistory.isDisabled()) {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: connection history is disabled");
            return; // nothing to do!
        }
        if (autoConnectEnabled() && !passiveMode()) {
            if (wi == null) {
                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: null WifiInfo");
            } else {
                if (connecting) {
                    // Only a fully associated connection (supplicant COMPLETED) is recorded. Other
                    // supplicant states fall through and do nothing.
                    if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
                        SSID ssid = new SSID(wi);

                        if ((ssid.getBssid() == null) || (ssid.toString() == null)) {
                            return;    // no point in continuing if we have no idea what we connected to :^)
                        }

                        final Date now = new Date();
                        String securityCap = "";
                        boolean doSecurityUpdate = false;
                        Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: processing connection " +
                                        "event @ " + now + " for BSSID = " + ssid.getBssid() + " and SSID = " + ssid.toString()
                        );

                        // fetch our entry
                        HotspotConnectionHistory.HotspotLocation hsl =
                                mHotspotConnectionHistory.fetchHistoryEntry(ssid.getBssid(), ssid.toString());
                        // A missing or empty entry is created with its security capability looked
                        // up now, so doSecurityUpdate stays false for it.
                        if ((hsl == null) || hsl.isEmpty()) {
                            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: adding new entry " +
                                            "for BSSID = " + ssid.getBssid() + " SSID = " + ssid.toString()
                            );
                            hsl = mHotspotConnectionHistory.addHistoryEntry(ssid.getBssid(),
                                    ssid.toString(),
                                    mHotspotConnectionHistory.getSecurityCapability(ssid.getBssid(), ssid.toString()),
                                    now.getTime());
                        } else {
                            // An existing entry with blank security gets its capability looked up
                            // now. The write is deferred until after the connection count bump.
                            if ((hsl.mSecurity == null) || hsl.mSecurity.trim().equals("")) {
                                // we don't have the security capability yet
                                securityCap = mHotspotConnectionHistory.getSecurityCapability(hsl.mBssid,hsl.mSsid);
                                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: security capability =  " + securityCap);
                                doSecurityUpdate = true;
                            }
                        }
                        // Checked again because the add may still yield a null or empty entry. The
                        // current BSSID is set first because the location task below is built from
                        // it.
                        if ((hsl != null) && !hsl.isEmpty()) {
                            mHotspotConnectionHistory.setCurrentBssid(ssid.getBssid());

                            // update entry with connection count
                            hsl = mHotspotConnectionHistory.bumpHistoryEntryConnectionCount(ssid.getBssid(), ssid.toString());

                            // delete stale entries
                            mHotspotConnectionHistory.purgeExceededLifetime();

                            // Applied to the entry returned by the bump, after the purge. The
                            // write therefore lands on the latest copy rather than on the one
                            // fetched earlier.
                            if (doSecurityUpdate) {
                                hsl.mSecurity = securityCap;
                                mHotspotConnectionHistory.updateHistoryEntry(hsl);
                            }

                            // check the location that we have for this entry and request
                            // an update if it is missing, inaccurate or stale.

                            Location location = hsl.getLocation();

                            // A stored location is reused only when it is present, accurate and
                            // not stale; otherwise an update is requested.
                            if ((location != null) && mHotspotConnectionHistory.locationIsAccurate(location) &&
                                    !mHotspotConnectionHistory.locationIsStale(location)) {
                                Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: nothing " +
                                                "to do for: " + mHotspotConnectionHistory.getCurrentBssid()
                                );
                            } else {
                                if (location != null) {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                                    "connection history location invalid: " +
                                                    " provider = " + location.getProvider() +
                                                    ", time = " + location.getTime() +
                                                    " , accuracy = " + location.getAccuracy() +
                                                    ", is accurate = " +
                                                    (mHotspotConnectionHistory.locationIsAccurate(location) ? "true" : "false") +
                                                    ", is stale = " +
                                                    (mHotspotConnectionHistory.locationIsStale(location) ? "true" : "false")

                                    );
                                } else {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "null connection history location");
                                }
                                // at this point, we have determined that we need to request an 'active' location
                                // update for our current bssid.

                                // if we have a scheduled a task already or are processing a location update, don't schedule
                                // again.
                                if (!mHotspotScheduler.scheduleItemExists(HotspotConnectionHistory.LocationTask.TYPE) &&
                                        !mHotspotConnectionHistory.locationUpdateInProgress()) {
                                    // Only entries with a stale location are touched before the
                                    // task starts; missing or inaccurate locations are not.
                                    if ((location != null) && mHotspotConnectionHistory.locationIsStale(location)) {
                                        // touch the entry with a stale location
                                        mHotspotConnectionHistory.touchHistoryEntry(hsl.mBssid, hsl.mSsid, true);
                                    }
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "schedule location update for: " + mHotspotConnectionHistory.getCurrentBssid());
                                    HotspotConnectionHistory.LocationTask task =
                                            new HotspotConnectionHistory.LocationTask(mHotspotConnectionHistory.getCurrentBssid());
                                    // Runs the task now on its own thread rather than through the
                                    // scheduler.
                                    task.executeWithThread();
                                } else {
                                    Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                            "already processing location update, skipping requesting location update for hotspot");

                                }
                            }
                        } else {
                            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: " +
                                    "failed to find/create entry for BSSID = " + ssid.getBssid());
                        }
                    }
                } // are we connecting?
            } // wi notnull
        } else {
            Hotspot.hotspotLog("HotspotService", "handleConnectionHistoryConnectionStateChange: client is not autoconnecting or is in passive mode, not modifying connection history");
        }
    } // handleConnectionHistoryConnectionStateChange(wifiinfo, boolean)

    // schedules the scan list processing task. the runImmediately flag
    // may be used to cause an immediate scan to take place.
    public void scheduleScanTask(boolean runImmediately) {
        // stop the scan list scheduler before (re)scheduling the scan task

        mScanListScheduler.stop();

        // Eval mode reporting is wrapped so that a failure there cannot stop the scan task from
        // being scheduled.
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = true;
                EvalModeManager.reportScanning(mContext, true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        // scantask.executeWithThread - to run immediately
        // scantask.getSchedulerItem() - to request to run scantask on a regular basis

        HotspotScanListTask scantask = new HotspotScanListTask();

        if (runImmediately) {
            Hotspot.hotspotLog("HotspotService", "scheduleScanTask: running task now");
            // Runs one scan now; the periodic schedule below is set up either way.
            scantask.executeWithThread();
        }

        // recalculate the scan processing time
        long scheduleTime = scantask.getNextScheduleTime();

        // With an invalid time nothing is scheduled, and only a log line records it.
        if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
            long now = System.currentTimeMillis();
            // A time in the past is still scheduled; it is only logged.
            if (scheduleTime <= now) {
                Hotspot.hotspotLog("HotspotService", "WARNING..... we are scheduling the scanlist task in the past: " +
                        new Date(scheduleTime));
            }
            HotspotScheduler.HotspotSchedulerItem item = scantask.getSchedulerItem();
            mHotspotScheduler.rescheduleItem(item, scheduleTime);
            Hotspot.hotspotLog("HotspotService", "scheduling scan processing for " + new Date(scheduleTime));
        } else {
            Hotspot.hotspotLog("HotspotService", "invalid schedule time for scan processing task");
        }
    }

    // unschedules the scan processing task.
    public void cancelScanTask()
    {
        Hotspot.hotspotLog("HotspotService", "canceling scan processing tasks");
        mHotspotScheduler.cancelScheduleItem(HotspotScanListTask.TYPE);

        // mIsScanning is updated only in eval mode.
        try {
            if (isEvalModeEnabled()) {
                mIsScanning = false;
                EvalModeManager.reportScanning(mContext, false);
            }
        } catch (Exception e) {
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }
    }

    public boolean isScanning() {
        return mIsScanning;
    }

    // upper layer wants to enable WiFi
    public void handleWifiEnabled()
    {
        setCurrentNetwork(null, null);

        mLoginRunning = false;

        // clear the active session stats for mobile/wifi based on user
        // requesting wifi to be turned on

        mHotspotQoE.resetWiFiStats(this);
        mHotspotQoE.resetMobileStats(this);
        mHotspotQoE.resetQosScore(this);

        // if we disabled wifi based on bw state then we need to reset
        // this indicator here.

        mIntentDisabledWifi = false;
        mHotspotRadioControl.setWifiDisabledAtPowerEvent(false);

        // clear old scan info

        ScanList sl = getScanList();
        // Scan results from before WiFi came on are dropped so stale entries are not used.
        sl.clear();

        // trim the preferred list, removing the current entry

        trimPreferredList(-1, true);

        // iff any of the blacklist filters are enabled then we don't clear the
        // blacklist on user toggling wifi, instead only on app toggling it back
        // on. this implies that we need to also check the app disabled state.

        if (mClearBlacklist) {
            // With none of these filters enabled, the blacklist is cleared on every enable. With
            // any of them enabled, it is cleared only when the app-enabled flag is not set.
            if (!mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") &&
                    !mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") &&
                    !mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (2)");
                clearBlacklist();
            } else {
                if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                    Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: clearing blacklist (1)");
                    clearBlacklist();
                } else {
                    Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (1)");
                }
            }
            // One-shot: the request is consumed whether or not the blacklist was actually cleared.
            setClearBlacklist(false);
        } else {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled: not clearing blacklist (2)");
        }

        // update the enable type counters here.

        if (HotspotRadioControl.isWifiAppEnabled(mContext)) {
            // An app enable adds one to the app count. Otherwise the enable is counted as the
            // user's, and the last trigger and connection types are reset to 0.
            mHotspotRadioControl.setWifiEnabledByAppCount(mHotspotRadioControl.getWifiEnabledByAppCount() + 1);
        } else {
            mHotspotRadioControl.setWifiEnabledByUserCount(mHotspotRadioControl.getWifiEnabledByUserCount() + 1);
            mHotspotRadioControl.setLastTriggerType(0);
            mHotspotRadioControl.setLastConnectionType(0);
        }

        // cancel the task that needed to enable wifi
        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
        // The enabler task is cancelled because WiFi is already on.
        mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);

        // restart the timer only if we aren't already connected
        if (!CoreUtils.isWifiConnected(mContext, null)) {
            Hotspot.hotspotLog("HotspotService", "handleWifiEnabled scheduling scanning");
            // When already connected, no scan task is scheduled here.
            scheduleScanTask(true);
        }
        // when we enable wifi then we run an active test unless only
        // one qos test per session is allowed.

        if (!mLowCostMode.getOneQosPerSessionEnabled()) {
            activeQosTest();
        } else {
            // With one QoS test per session, the single-run flag is reset so the new session can
            // run its test.
            setSingleQosRun(false);
        }

        if (mHotspotPolicy.getValueBoolean("wifi-control-manual-disabling-filters-all") ||
                mHotspotPolicy.getValueBoolean("wifi-control-trigger-disable-battery-low") ||
                mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {

            // Only a user enable clears the enable connection period. An app enable keeps it
            // running for doWifiRadioDisableCheck.
            if (!HotspotRadioControl.isWifiAppEnabled(mContext)) {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by user");
                Hotspot.hotspotLog("HotspotService", "X-Radio clear wifi enable connection period");
                mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            } else {
                Hotspot.hotspotLog("HotspotService", "X-Radio Wifi enabled by app");
            }

            // Any enable clears both disabled flags and their timeout periods. After this,
            // doWifiRadioEnableCheck does nothing until WiFi is disabled again.
            HotspotRadioControl.setWifiAppDisabled(mContext, false);
            HotspotRadioControl.setWifiUserDisabled(mContext, false);
            mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
        }

        // with location history radio control, cancel the wifi enabler task
        // and reset the location based backoff and attempt periods

        if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                (mHotspotConnectionHistory != null) && !mHotspotConnectionHistory.isDisabled()) {
            // The location backoff and attempt periods restart, so location-based enabling begins
            // afresh the next time WiFi goes off.
            mHotspotScheduler.cancelScheduleItem(HotspotConnectionHistory.WifiEnablerTask.TYPE);
            mHotspotConnectionHistory.clearUnAcceptableLocationBackoffPeriod();
            mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
            mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
        }
    }

    /**
     * origin only labels the log lines.
     */
    private void cancelGPSTask(final String origin)
    {
        // The outstanding-thread count is decremented only when a task was actually cancelled, so
        // nothing is subtracted when none existed.
        if (mHotspotScheduler.scheduleItemExists(HotspotLoginGPSTask.TYPE)) {
            mHotspotScheduler.cancelScheduleItem(HotspotLoginGPSTask.TYPE);
            decrementOutstandingThreads("GPS Location Update (" + origin + ")");
        } else {
            Hotspot.hotspotLog("HotspotService", "cancelGPSTask: none to cancel (" + origin + ")");
        }
        // Location updates are removed whether or not a task was cancelled.
        mLm.removeUpdates(mLocListener);
    }

    /** Handles WiFi being disabled. */
    public void handleWifiDisabled()
    {
        // Reset QoS state.
        mHotspotQoE.resetQosScore(this);
        mHotspotQoE.resetQos(this);
        mHotspotQoE.resetWiFiStats(this);
        mHotspotQoE.resetMobileStats(this);
        
        cancelQosTest();
        setCurrentNetwork(null, null);

        ScanList sl = getScanList();
        sl.clear();

        mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
        // Clear GPS update timer for the current network record
        cancelGPSTask("handleWifiDisabled");

        Hotspot.hotspotLog(TAG, "X-Radio clear wifi enable connection period");
        mHotspotRadioControl.clearWifiEnableConnectionPeriod();
            
        // Hide any HND notification or dialogs on screen
        HND.getInstance().cancelHNDNotificationAndDialog();
        
        if(mVpnControllerPwf != null)
            mVpnControllerPwf.vpnDisconnect();
        setVpnTriggered(null);

        Hotspot.hotspotLog(TAG, "WiFi disabled");
        setDisconnectOccurred();
        Hotspot.hotspotLog(TAG, "canceling scan tasks (wifi disabled)");
        cancelScanTask();

        // Skip radio control state updates when access point or airplane mode is on.

        if ((mWm == null || !mWm.isWifiApEnabled()) && 
                    !HotspotRadioControl.isAirplaneMode(mContext)) {

            // Every disable is counted as either app-made or user-made, whether or not radio
            // control is on.
            if (HotspotRadioControl.isWifiAppDisabled(mContext))
                mHotspotRadioControl.setWifiDisabledByAppCount(mHotspotRadioControl.getWifiDisabledByAppCount() + 1);
            else
                mHotspotRadioControl.setWifiDisabledByUserCount(mHotspotRadioControl.getWifiDisabledByUserCount() + 1);

            if (mHotspotRadioControl.isRadioControlOn()) {
                // Check if the application disabled wifi

                if (!HotspotRadioControl.isWifiAppDisabled(mContext)) {
                    // User disabled wifi.
                    mHotspotRadioControl.userDisabledWifi(mContext);

                    Hotspot.hotspotLog(TAG, "X-Radio Wifi disabled by user");
                    // Save user disabled state in preferences.
                    HotspotRadioControl.setWifiUserDisabled(mContext, true);

                    // Disable wifi after user manually disables wifi?
                    if (mHotspotRadioControl.isRadioControlUserDisablingEnabled()) {
                        // Set timer period for user.

                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mHotspotRadioControl.setWifiDisabledTimeoutPeriod();

                        Hotspot.hotspotLog(TAG, "X-Radio User manually disabled wifi, will not enable until "
                                    +new Date(mHotspotRadioControl.getWifiDisabledTimeoutPeriod()));
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    } else {
                        // If we are no longer disabling after user disables wifi,
                        // make sure the periodic radio control task is canceled,
                        // if it was scheduled.
                        mHotspotRadioControl.cancelPeriodicRadioControlCheck();
                    }
                } else {
                    // Application disabled wifi.
                    // Clear user backoff timer.
                    mHotspotRadioControl.clearWifiDisabledTimeoutPeriod();
                    // A disable requested by intent clears the timers and resets this flag, so it
                    // applies to one disable only.
                    if (!mIntentDisabledWifi) {
                        if (mHotspotRadioControl.wifiDisabledAtPowerEvent()) {
                            // Not backing off for power events.
                            mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                            Hotspot.hotspotLog(TAG, "X-Radio Application disabled " +
                                "wifi based on power event, no back off applied");
                        } else {
                            // Set timeout period for application disables.
                            mHotspotRadioControl.setWifiAppDisabledTimeoutPeriod();

                            Hotspot.hotspotLog(TAG, "X-Radio Application disabled wifi, " +
                                        "will not enable until " +
                                        new Date(mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod()));
                            // Schedule periodic radio control check.
                            mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                        }
                    } else {
                        // Clear any timer settings
                        mHotspotRadioControl.clearWifiAppDisabledTimeoutPeriod();
                        mIntentDisabledWifi = false;
                    }
                }
            }

            // Save app disable state in preferences.
            HotspotRadioControl.setWifiAppEnabled(mContext, false);

            // Reset scan counters when not in airplane or access point mode.

            if (!HotspotRadioControl.isAirplaneMode(mContext) && !mWm.isWifiApEnabled())
                resetScanCounters();

            // location_wait holds an absolute time, formatted as a date below; it stays 0 when no
            // backoff applies.
            long location_wait = 0;

            if (HotspotRadioControl.isWifiAppDisabled(mContext))
                location_wait = mHotspotRadioControl.getWifiAppDisabledTimeoutPeriod();
            else if (mHotspotRadioControl.isRadioControlUserDisablingEnabled())
                location_wait = mHotspotRadioControl.getWifiDisabledTimeoutPeriod();

            // See if we can use location history to determine when to enable wifi.

            if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() &&
                !HotspotRadioControl.isAirplaneMode(mContext) && !HotspotRadioControl.isAPMode(mContext) &&
                autoConnectEnabled() && !passiveMode()) {
                if (!mHotspotRadioControl.belowNecessaryBatteryLevel()) {
                    if (mHotspotConnectionHistory == null || 
                            mHotspotConnectionHistory.isDisabled() || mHotspotConnectionHistory.isEmpty()) {
                        return;
                    }
                    HotspotConnectionHistory.WifiEnablerTask wet = new HotspotConnectionHistory.WifiEnablerTask(true);

                    long location_hint = wet.getNextScheduleTime();

                    if (location_hint != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {

                        HotspotScheduler.HotspotSchedulerItem si = wet.getSchedulerItem();

                        // An active user or app backoff takes precedence over the history hint, so
                        // Wi-Fi is not re-enabled before the backoff ends.
                        if (location_wait > 0) {
                            // If user / app manual disable
                            // location history can only kick in when backoff period ends
                            mHotspotScheduler.rescheduleItem(si.getType(), location_wait);
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " +
                                        new Date(location_wait));
                        } else {
                            mHotspotScheduler.rescheduleItem(si, location_hint);
                            Hotspot.hotspotLog(TAG, "X-Radio Location Trigger: scheduling task for " +
                                        new Date(location_hint));
                        }
                        // Enable attempt and backoff periods of the history are cleared only after
                        // a task was rescheduled.
                        mHotspotConnectionHistory.clearWifiEnableAttemptPeriod();
                        mHotspotConnectionHistory.clearWifiEnableBackoffPeriod();
                    } else {
                        Hotspot.hotspotLog(TAG, "invalidate schedule time for WifiEnablerTask");
                    }
                }
            }
        }
    }

    private void handleWiFiStateChange()
    {
        // getAndSet consumes the change, so each signalled change is handled once.
        if(HotspotConnectivityManager.getInstance().mWifiStateChanged.getAndSet(false))
        {
            Hotspot.hotspotLog(TAG, "handleWiFiStateChange : state = " + 
                    HotspotConnectivityManager.getInstance().getWifiState());

            // Returning here also skips the temporary network and notification cleanup below.
            if (!autoConnectEnabled())
            {
                Hotspot.hotspotLog(TAG, "handleWiFiStateChange: curator is disabled, returning");
                return;
            }

            switch(HotspotConnectivityManager.getInstance().getWifiState())
            {
                case WifiManager.WIFI_STATE_DISABLED:
                    handleWifiDisabled();
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                case WifiManager.WIFI_STATE_DISABLING:
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    handleWifiEnabled();
                    break;
            }
            
            /* If the user has disabled wifi, nuke any TC state that we
             * may need to consider as well as any notifications.
             */
            String wifiState = Settings.Secure.getString(getContentResolver(), "wifi_on");
            // Cleanup runs if either the secure setting reports Wi-Fi off or the manager reports
            // it disabled.
            if((wifiState != null && wifiState.equals("0")) || !mWm.isWifiEnabled())
            {
                // The blacklist entry is removed only when both the SSID and BSSID of the
                // temporary network are known.
                if (mTCSsid != null && mTCBssid != null) {
                	// Remove the temporary network from the blacklist.
                	deleteFromBlacklist(mTCSsid, mTCBssid);
                }
                setTCNetwork(null, null, null, 0);
                HotspotNotificationManager.getInstance().hideNotification(true);
                HotspotNotificationManager.getInstance().hideTCNotification();
                
                if (!persistentPostLoginMessages())
                    HotspotNotificationManager.getInstance().hidePostLoginNotification();
                
                setClearBlacklist(true);
            }
        }
    }

    private void serviceThread()
    {
        int lastStartId = mStartId.get();
        while(mServiceThreadRunning)
        {
            try
            {
                /* Do this work right here because we don't want these
                 * operations to be overlapping on the command stack of the
                 * handler.
                 */
                if(mServiceReady)
                {
                    // compareAndSet clears the flag before the handler runs, so a change that
                    // arrives during handling sets it again and is handled on the next pass.
                    if(mNetworkStateChange.compareAndSet(true, false)) handleNetworkStateChange();
                    
                    if(mVpnStateChange.compareAndSet(true, false)) handleVpnStateChange();

                    if(mDoHotspotLogout)
                    {
                        // The flag is cleared before the logout runs, so a logout requested during
                        // it is kept for the next pass.
                        mDoHotspotLogout = false;
                        Hotspot.hotspotLog(TAG, "Logout");
                        doHotspotLogout();
                        incrementOutstandingThreads("Logout");
                    }
                    
                    // While a login is running, the request flag stays set, so more() keeps
                    // returning true and the loop polls once a second until a new login can start.
                    if(mDoHotspotLogin && !mLoginRunning)
                    {
                        mLoginRunning = true;
                        Hotspot.hotspotLog(TAG, "Login");
                        if(!doHotspotLogin()){
                            Hotspot.hotspotLog(TAG, "Failed to start the login process");
                            mLoginRunning = false;
                        }
                        else
                        {
                            incrementOutstandingThreads("Login");
                        }
                        mDoHotspotLogin = false;
                    }
                    
                    if(mTestNetwork)
                    {
                        mTestNetwork = false;
                        if(getGlobalTCAccepted())
                        {
                            Hotspot.hotspotLog(TAG, "Test");
                            hotspotTestNetwork();
                        }
                    }
                    
                    if (mLocationAvail.compareAndSet(true, false)) 
                    {
                        Hotspot.hotspotLog(TAG, "Location update requested");
                        // Only one fix is processed at a time; a request that arrives while one is
                        // running has already been consumed above and is dropped.
                        if(!mProcessingFix)
                        {
                            mProcessingFix = true;
                            Thread t = new Thread()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        Hotspot.hotspotLog(TAG, "Location update running");
                                        processFix();
                                        Hotspot.hotspotLog(TAG, "location update thread completed");
                                    }
                                    catch(Throwable t)
                                    {
                                        Hotspot.hotspotLog(TAG, "Throwable in location update thread: " + t.toString());
                                        Hotspot.hotspotLogStackTrace(TAG, t);
                                    }
                                    finally
                                    {
                                        mProcessingFix = false;
                                        decrementOutstandingThreads("Location Update Available");
                                    }
                                }
                            };
                            // The count is raised before start() so more() cannot see zero before
                            // the thread has begun, and the finally block always lowers it.
                            incrementOutstandingThreads("Location Update Available");
                            t.start();
                        }
                    }
                    
                    handleWiFiStateChange();
                }
                else
                {
                    // Requests made before the service is ready are discarded, not deferred; the
                    // VPN state flag is not cleared here and is handled once the service becomes
                    // ready.
                    Hotspot.hotspotLog(TAG, "Ignoring requested action(s) - service not ready");
                    mNetworkStateChange.set(false);
                    mDoHotspotLogout = false;
                    mDoHotspotLogin = false;
                    mTestNetwork = false;
                    mLocationAvail.set(false);
                    HotspotConnectivityManager.getInstance().mWifiStateChanged.set(false);
                }
            }
            catch(Exception e)
            {
                Hotspot.hotspotLog(TAG, "serviceThread: Exception " + e);
                Hotspot.hotspotLogStackTrace(TAG, e);
                // Leaving the loop here still reaches the stats write and the exit message below;
                // checkServiceThread starts a new thread on the next request.
                break;
            }
            
            try
            {
                synchronized(mThreadWaitObj)
                {
                    // The flag is tested and cleared under the same lock that signalWaitObject
                    // takes, so a signal sent while this thread was busy is not lost and the next
                    // pass runs without waiting.
                    if(!wasSignalled.getAndSet(false))
                    {
                        if(more())
                        {
                            /* Work pending - block for one second to avoid spinning. */
                            Hotspot.hotspotLog(TAG, "serviceThread: blocking 1s outstanding threads=" + mOutstandingThreads);
                            // Waiting at most one second lets the loop poll more() again while
                            // background threads or queued messages are still pending, because
                            // those do not signal when they finish.
                            mThreadWaitObj.wait(1000);
                        }
                        else
                        {
                           /* There is no work to do.  Let's hang around for a bit (10s) to see
                            * if we get signalled again to do something.  If not, we will
                            * stop the service.
                            */
                            if(!mServiceStopRequested)
                            {
                                Hotspot.hotspotLog(TAG, "Waiting for additional work before stopping");
                                // The ten second grace wait can be cut short by a signal; more()
                                // is checked again before stopping, so work that arrived meanwhile
                                // keeps the service alive.
                                mThreadWaitObj.wait(10000);
                                if(!more())
                                    stopService(lastStartId);
                                else
                                    Hotspot.hotspotLog(TAG, "More work found during wait period - not stopping");
                            }
                            else 
                            {
                                mThreadWaitObj.wait();
                            }
                        }
                    }
                }

            }
            catch(Exception e)
            {
                Hotspot.hotspotLog(TAG, "serviceThread: Exception " + e);
            }
            // The start id is read after each pass, so the id handed to stopService is the one
            // seen before the last wait, and a start that arrives during that wait carries a newer
            // id.
            lastStartId  = mStartId.get();
        }

        /* Write out the stats data and signal looper exit */
        doStatsUpdate();
        // The looper flag is cleared before the exit message is queued, so the looper sees both
        // together.
        mServiceLooperRunning = false;
        com.ixvirio.hotspot.service.HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
        msg.what = 2;
        mMq.enqueue(msg);
        Hotspot.hotspotLog(TAG, "serviceThread - exiting with stop message id = " + lastStartId);
    }

    /*
     * Requests a cellular network so that a pending intent is delivered
     * to the service once mobile data has connected.
     */
    @TargetApi(24)
    private void setupMobileNetworkMonitor()
    {
        Network n = getCellularNetwork();
        // A request is filed only when no cellular network is present; once it connects, the
        // pending intent starts this service with the mobile connected action.
        if(n == null)
        {
            Hotspot.hotspotLog(TAG, "setupMobileNetworkMonitor: Setting up request for cellular network pending intent");
            Intent i = new Intent("com.ixvirio.hotspot.MOBILE_CONNECTED_ACTION");
            // Restricting the package keeps the intent inside this app.
            i.setPackage(this.getPackageName());
            ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            // FLAG_UPDATE_CURRENT with request code 1 reuses a matching pending intent and does
            // not create a second one.
            cm.requestNetwork(builder.build(), PendingIntent.getService(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        else 
        {
            Hotspot.hotspotLog(TAG, "setupMobileNetworkMonitor: Mobile already connected; not setting up monitor request");
        }
    }
    /*
     * Returns true if there is work to be done 
     * */
    private boolean more()
    {
        // Outstanding helper threads and queued messages count as work, so the idle stop does not
        // happen while a login, fix or registration thread is still running.
        return mDoHotspotLogout ||  mDoHotspotLogin || mTestNetwork || mLocationAvail.get() || mNetworkStateChange.get() || 
                HotspotConnectivityManager.getInstance().mWifiStateChanged.get() || mOutstandingThreads.get() > 0 || !mMq.isEmpty();
    }

    /**
     * Synchronized so that two callers cannot each start a thread; a thread that has exited, for
     * example after an exception, is replaced.
     */
    private synchronized void checkServiceThread()
    {
        if(mServiceThread == null || !mServiceThread.isAlive())
        {
            mServiceThread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        serviceThread();
                    }
                    catch(Throwable t)
                    {
                        Hotspot.hotspotLog(TAG, "Throwable from service thread: " + t.toString());
                        Hotspot.hotspotLogStackTrace(TAG, t);
                    }
                }
            };
            mServiceThread.start();
        }
    }
    /**
     * Setting the flag under the lock covers a notify sent when no thread is waiting yet.
     */
    static void signalWaitObject()
    {
        synchronized(mThreadWaitObj)
        {
            wasSignalled.set(true);
            mThreadWaitObj.notify();
        }
    }
    public void setHotspotLogin(String reason)
    {
        Date d = new Date();
        Hotspot.hotspotLog(TAG, String.format("setHotspotLogin @ %s : %s", d.toString(), reason));
        // When the request is refused, a leftover login notification is hidden so it does not
        // offer a login that will not run.
        if(!cvnDisabled() && autoConnectEnabled() && !(passiveMode() && mHotspotPolicy.getValueInteger("passive") == 2))
        {
            mDoHotspotLogin = true;
            signalWaitObject();
            checkServiceThread();
        }
        else /* Remove any old TC login available notification */
        {
            HotspotNotificationManager.getInstance().hideNotification(true);
        }
    }

    private void setHotspotLogout()
    {
        if(!cvnDisabled())
        {
            mDoHotspotLogout = true;
            signalWaitObject();
            checkServiceThread();
        }
    }

    private void setTestNetwork()
    {
        mTestNetwork = true;
        signalWaitObject();
        checkServiceThread();
    }

    private void setDisconnectOccurred()
    {
        Hotspot.hotspotLog(TAG, "setDisconnectOccurred: Canceling periodic login");
        cancelPeriodicLogin();
        if(!cvnDisabled())
        {
            if(mHotspotQoE != null)
            {
                mHotspotQoE.resetQosScore(this);
            }
            mDisconnectOccurred = true;
        }
    }

    private void setProfileUpdate()
    {
        if(!cvnDisabled() && autoConnectEnabled())
        {
            Hotspot.hotspotLog(TAG, 4, "scheduling profile update");
            HotspotProfileUpdateTask.scheduleIfNecessary();
        }
    }
    
    private void setLocationAvail()
    {
        if(!cvnDisabled())
            mLocationAvail.set(true);
    }

    /* Builds the location logs when the last fix is at most a minute old. */
    private void processFix()
    {
        if(mLastFix != null)
        {
            long age = System.currentTimeMillis() - mLastFix.getTime();
            // Example: a fix taken 45 s ago is used; one taken 90 s ago (age 90000) is discarded.
            if(age > 60000L)
            {
                Hotspot.hotspotLog(TAG, "discarding old fix " + age + "ms");
            }
            else
            {
                Hotspot.hotspotLog(TAG, "have recent fix " + age + "ms");
                buildLocationAccessPointLog();
                buildLocationReport(getFilteredScanResults());
            }
        }
    }

    /* Stores a new fix if it moved at least 10m and looks up the policy name for it. */
    public void setFix(Location l)
    {
        Hotspot.hotspotLog(TAG, "set fix " + l);
        // A fix less than 10 m from the last one only wakes the thread and does not replace
        // mLastFix, so a device standing still keeps the old timestamp and processFix discards it
        // once it is over a minute old.
        if(l != null && mLastFix != null && !(l.distanceTo(mLastFix) >= 10.0F))
        {
            signalWaitObject();
        }
        else
        {
            mLastFix = l;
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        // The geocoder reads mLastFix when the thread runs, which may already be a
                        // newer fix than l.
                        List<Address> addrs = mGeocoder.getFromLocation(mLastFix.getLatitude(), mLastFix.getLongitude(), 1);
                        // Zero results, as well as more than one, fall back to the policy name
                        // "default"; an exception leaves the policy name unchanged.
                        if(addrs.size() != 1)
                        {
                            mHotspotPolicy.setPolicyName("default");
                            Hotspot.hotspotLog(TAG, "setting policy name: default");
                        }
                        else
                        {
                            Address a = addrs.get(0);
                            mHotspotPolicy.setPolicyName(a.getLocality() + ", " + a.getAdminArea());
                            Hotspot.hotspotLog(TAG, "setting policy name: " + a.getLocality() + ", " + a.getAdminArea());
                        }
                    }
                    catch(Exception e)
                    {
                        Hotspot.hotspotLog(TAG, "geocoder exception: " + e);
                    }
                    finally
                    {
                        // Location is flagged as available even when the geocoder lookup failed.
                        if(mLastFix != null)
                            setLocationAvail();
                        decrementOutstandingThreads("Set Fix");
                    }
                }
            };
            incrementOutstandingThreads("Set Fix");
            t.start();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private Intent processCompleteRegistrationState()
    {
        setSignupComplete(true);
        mSessionReporter.setRegistration(true);
        SharedPreferences sp = mContext.getSharedPreferences("hotspot", 0);
        SharedPreferences.Editor se = sp.edit();
        se.putString("device-id", getDeviceId_2());
        // commit() writes synchronously, so the device id is stored before the hotspot disconnect
        // below.
        se.commit();
        mHotspot.hotspotDisconnect(false);
        Thread t = new Thread()
        {
            /* Retries the configuration download, waiting two minutes between attempts. */
            private void update(int attempt) throws InterruptedException
            {
                // Called as update(3): at most three attempts, with a two minute sleep after each
                // of the first two failures, so about four minutes before giving up.
                if(attempt <= 0)
                {
                    Hotspot.hotspotLog(TAG, "Exceeded max attempts to download the plist");
                }
                else
                {
                    Hotspot.CoreConfiguration config;
                    try
                    {
                        config = initializeCoreConfig();
                    }
                    catch(Exception e)
                    {
                        // A failure to build the configuration ends the retries at once without
                        // sleeping.
                        return;
                    }
                    if(mHotspot.doConfigUpdate(config))
                    {
                        setSimLockCarrierCodes();
                    }
                    else
                    {
                        sleep(120000L);
                        Hotspot.hotspotLog(TAG, "Attempting to re-down load plist");
                        update(attempt - 1);
                    }
                }
            }

            public void run()
            {
                try
                {
                    update(3);
                }
                catch(InterruptedException e)
                {
                    Hotspot.hotspotLogStackTrace(TAG, e);
                }
                finally
                {
                    // Signup is finished whether the download succeeded, ran out of attempts or
                    // was interrupted.
                    finishSignup(true);
                    decrementOutstandingThreads("Complete Registration");
                }
            }
        };
        incrementOutstandingThreads("Complete Registration");
        t.start();
        runSchedulerNow(true);
        return new Intent("com.ixvirio.hotspot.deviceRegistered");
    }

    @SuppressLint("CommitPrefEdits")
    private void registrationStateChanged(String registerState, boolean isRegisterThread) {
        Intent ntnt = null;

        Hotspot.hotspotLog("HotspotService", "Now Registered: " + registerState);

        final SharedPreferences sharedPreferences = getSharedPreferences("hotspot",
                MODE_PRIVATE);

        SharedPreferences.Editor prefedit;
        prefedit = sharedPreferences.edit();
        // The status is committed before any branch runs, so it is stored even for null and for
        // states handled by none of the branches.
        saveString(prefedit, "registration-status", registerState);
        prefedit.commit();

        try {
            // A null state is treated as unregistered only while blackhole avoidance is running
            // and its state is neither inactive nor idle. In every other case null leaves the
            // flags untouched and sends no broadcast.
            if (registerState == null) {
                Blackhole bh = Blackhole.getInstance();
                if (bh.isBlackholeAvoidanceRunning()) {
                    com.ixvirio.hotspot.bha.state.State is = bh.getContext().getBlackholeState();

                    if (!(is.isInactive() || is.isIdle())) {
                        mSessionReporter.setRegistration(false);
                        setSignupComplete(false);
                        setVpnRegistered(false);
                        finishSignup(false);
                        return;
                    }
                }
            }

            if (registerState == null) {
                // No longer registered
                return;
            } else if (registerState.equals("complete")) {
                ntnt = processCompleteRegistrationState();
            } else if (registerState.equals("unknown")) {
                mSessionReporter.setRegistration(false);
                ntnt = new Intent("com.ixvirio.hotspot.deviceUnregistered");
                setSignupComplete(false);
                setVpnRegistered(false);
                finishSignup(false);
            } else if (registerState.equals("pending")) {
                mSessionReporter.setRegistration(false);
                // Don't attempt auto sign up if TCs not accepted
                if (!getGlobalTCAccepted()) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: EULA not accepted, stop at pending");
                    finishSignup(false);
                    return;
                }

                // If another app holds the active SDK role, this service marks itself not ready
                // and does not sign up.
                if (!checkAndUpdateActiveApp()) {
                    Hotspot.hotspotLog("HotspotService", Log.INFO,
                            "doAutoSignup - We are not active SDK.  " +
                            "Switching to service not ready.");
                    mServiceReady = false;
                    finishSignup(false);
                    return;
                } else {
                    Hotspot.hotspotLog("HotspotService", Log.INFO,
                            "doAutoSignup - Claimed self as active SDK.");
                }

                // Automatically sign up for this device
                String username = getAutoSignupUsername();
                if (username == null) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: bad username");
                    finishSignup(false);
                    return;
                }

                String safetynetUsername = username + mContext.getString(R.string.ds_auto_signup_username_suffix);

                final String password = getAutoSignupPassword();
                if (password == null) {
                    Hotspot.hotspotLog("HotspotService",
                            "doAutoSignup: bad password");
                    finishSignup(false);
                    return;
                }

                Hotspot.hotspotLog("HotspotService",
                        "doAccountSetup - registration pending - resume account setup");
                // A non-zero result from hotspotAccountExists is taken to mean the account is
                // missing, so only then is it created. Zero skips creation and reuses the existing
                // account with the same password.
                if (mHotspot.hotspotAccountExists(safetynetUsername, password) != 0) {
                    if (mHotspot.hotspotAccountCreate(safetynetUsername,
                            password, false) != 0) {
                        Hotspot.hotspotLog("HotspotService",
                                "createNewAccount failure");
                        // Give up
                        finishSignup(false);
                        return;
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 2");
                if (!mHotspot.hotspotAccountAddDevice()) {
                    Hotspot.hotspotLog("HotspotService",
                            "addDeviceToAccount failure");
                    // Give up
                    finishSignup(false);
                    return;
                }
                Hotspot.hotspotLog("HotspotService", "doAccountSetup 3");

                // The easywifi network is enabled unless policy disables CVN. Failure aborts
                // sign-up, unlike the VPN step below.
                if (!cvnDisabled()) {
                    if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
                        Hotspot.hotspotLog("HotspotService",
                                "enableEasywifiForAccount failure");
                        // Give up
                        finishSignup(false);
                        return;
                    }
                } else {
                    Hotspot.hotspotLog("HotspotService", "CVN disabled by policy, do not add CPID");
                }

                // VPN registration is optional. Its failure is logged and sign-up continues.
                if (mVpnControllerPwf != null) {
                    if (!registerForVpn()) {
                        Hotspot.hotspotLog("HotspotService", Log.WARN,
                            "Vpn registration failed but we'll continue.");
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup 4");

                doHotspotRegister(getRegState());

                Hotspot.hotspotLog("HotspotService", Log.INFO,
                        "registrationStateChanged() - Resetting stats calculator.  Resetting session stats.");

                setSignupComplete(true);
                mSessionReporter.resetStats();

                boolean isSecure = false;
                try {
                    isSecure = isCurrentConnectionSecure();
                } catch (SecurityUnknownException ex) {
                    Hotspot.hotspotLog("HotspotService", "Failed to get security info for current network");
                }
                mSessionReporter.updateSessionStartValues(System.currentTimeMillis() / 1000, new SSID(mCurrentSsid, mCurrentBssid, isSecure),
                        isSecure, false, isMobile4G(mContext));

                // The connected notification is skipped when mCurrentStatus is 1 or 7.
                if (mCurrentStatus != 1 && mCurrentStatus != 7) {
                    WifiInfo wallInfo = mWm.getConnectionInfo();
                    // show connected notification, but not in low cost mode
                    // with login for non-managed networks disabled
                    if (CoreUtils.isWifiConnected(mContext, wallInfo) && !mLowCostMode.getLoginForNonManagedDisabled()) {
                        setHotspotLogin("Account Setup");
                    }
                }

                Hotspot.hotspotLog("HotspotService", "doAccountSetup success!");
                // At this point phone number is valid and account setup
                String phonenumber = getPhoneNumber();
                if (phonenumber != null) {
                    final SharedPreferences sps = getSharedPreferences(
                            "hotspotservice", MODE_PRIVATE);
                    SharedPreferences.Editor spe = sps.edit();
                    // Only the MD5 of the phone number is stored, not the number itself.
                    spe.putString("pnhash", CoreUtils.md5(phonenumber));
                    spe.commit();
                }

                ntnt = new Intent("com.ixvirio.hotspot.SIGNUP_COMPLETE");
                ntnt.putExtra("status", true);

                // Only start the profile database download once wifi is connected
                if (!CoreUtils.isWifiConnected(mContext, null)) {
                    final HotspotNotificationManager notifyManager = HotspotNotificationManager.getInstance();
                    {
                        String message;
                        int icon;

                        message = mContext
                                .getString(R.string.ds_wifi_not_connected);
                        icon = R.drawable.ds_status_offline;

                        postServiceNotification(message, icon, 0);
                    }
                    notifyManager.hideTCNotification();
                    if (!persistentPostLoginMessages()) {
                        notifyManager.hidePostLoginNotification();
                    }
                } else if (!HotspotDB.databaseFileExists(this)) {
                    // Kick off a DB Download to get things rolling
                    Hotspot.hotspotLog("HotspotService",
                            "doAccountSetup: starting profile database download");
                    HotspotDB.setupDatabase(this);
                }

                final HotspotAutoCredentialHandler ach =
                        HotspotAutoCredentialHandler.getInstance();
                ach.handleInitialSetup();

                // Go ahead and kick off a profile check
                Hotspot.hotspotLog("HotspotService", "Checking profile db status (post registration)");
                try {
                    // Failures of the profile check are logged, so the completion broadcast below
                    // is still sent.
                    doDbUpdateCheck();
                } catch (Exception e) {
                    Hotspot.hotspotLogStackTrace("HotspotService", e);
                }
            }

            if (ntnt != null) {
                // Setting the package limits the broadcast to this app.
                ntnt.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(ntnt);
            }
        } finally {
            // Every early return above still passes through here. The thread count is therefore
            // released exactly once per register thread, whatever branch ends the call.
            if (isRegisterThread) {
                decrementOutstandingThreads("Hotspot Register");
            }
        }
    }

    public void incrementOutstandingThreads(String reason) {
        try {
            // getAndIncrement returns the value before the increment. If that was already
            // negative, the counter is reset to 1 so this caller is still counted. For example, a
            // previous value of -2 becomes 1, not -1.
            if (mOutstandingThreads.getAndIncrement() < 0) {
                throw new Exception("Outstanding threads was negative");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            mOutstandingThreads.set(1);
        }
        Hotspot.hotspotLog("HotspotService", Log.INFO,
                "Thread increment from: " + reason + ", now = " + mOutstandingThreads);
    }

    public void decrementOutstandingThreads(String reason) {
        try {
            // A result below zero means more decrements than increments. The count is clamped to 0
            // rather than left negative.
            if (mOutstandingThreads.decrementAndGet() < 0) {
                throw new Exception("Outstanding threads negative");
            }
            Hotspot.hotspotLog("HotspotService", Log.INFO,
                "Thread decrement from: " + reason + ", now = " + mOutstandingThreads.get());
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
            mOutstandingThreads.set(0);
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                "Thread decrement from: " + reason + ", forced to zero");
        } finally {
            // This runs even when the count was clamped, so anything waiting on the count is woken
            // on every decrement.
            signalWaitObject();
        }
    }

    public String getSig() {
        // Returns null until mHotspot is set.
        return (mHotspot == null) ? null : mHotspot.hotspotGetSig();
    }

    private boolean registerForVpn() {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "doAccountSetup 3(b) - VPN");
        boolean registered = false;
        String userCode = mHotspot.hotspotGetUserCode();

        // Attempt to add vpn credentials to the account
        if (userCode == null) {
            Hotspot.hotspotLog("HotspotService", Log.WARN,
                "registerForVpn - hotspotGetUserCode failed.");
        } else {
            // The username is the MD5 sum of the user code appended with
            // a specific string
            String vpnUsername = generateVPNUsername(userCode);
            String vpnPassword = generateVPNPassword();

            String vpnEncodedUsername = null;
            try {
                vpnEncodedUsername = URLEncoder.encode(vpnUsername,
                    "UTF-8");
            } catch (Exception ex) {
                Hotspot.hotspotLogStackTrace("HotspotService", ex);
            }

            // registerForVpn
            if (!mHotspot.hotspotAccountAddVpn(vpnEncodedUsername, vpnPassword)) {
                Hotspot.hotspotLog("HotspotService", Log.WARN,
                        "registerForVpn - hotspotAccountAddVpn failed.");
            } else {
                // Save our credentials for a later date
                if (!mVpnControllerPwf.saveVpnCredentials(vpnUsername, vpnPassword)) {
                    Hotspot.hotspotLog("HotspotService", Log.WARN,
                        "registerForVpn - failed to save credentials.");
                } else {
                    // True only when the account accepted the credentials and they were also saved
                    // locally.
                    registered = true;
                    // This will allow us to indicate that we can bring up the
                    // VPN since we have registered a VPN account
                    setVpnRegistered(true);
                }
            }
        }

        return registered;
    }

    // Generate a username based on our user code
    private String generateVPNUsername(String userCode) {
        return CoreUtils.md5(userCode) + "@safetynet.lan";
    }

    private String generateVPNPassword() {
        // Password is a random number
        long l = HotspotUtil.generateRandom(12);
        return Long.toString(l);
    }

    private boolean isVpnNetworkAllowed(SSID ssid, String bssid) throws SecurityUnknownException {
        String networkTypeStr = getVpnPolicyNetworkType();

        Hotspot.hotspotLog("HotspotService", "networkTypeStr = " + networkTypeStr);

        // Policy values must match exactly. Any other value denies the network. "cvn-initiated"
        // passes true as the extra argument of isConnectedSsidManaged.
        return (
            // If it's all, we don't care, allow it
            networkTypeStr.equals("all") ||
            // If it's managed, we need to check the profile database
            (networkTypeStr.equals("cvn") && isConnectedSsidManaged(ssid, bssid)) ||
            // If it's open, makes sure the current network selected isn't
            // secure
            (networkTypeStr.equals("open") && !isSecure(ssid, bssid)) ||
            // If it's open or cvn, then either we're open, or we're managed
            (networkTypeStr.equals("open-or-cvn") && (!isSecure(ssid, bssid) || isConnectedSsidManaged(ssid, bssid))) ||
            // If its cvn-initiated, then  make sure currently
            // connected network is in the white list
            (networkTypeStr.equals("cvn-initiated") && isConnectedSsidManaged(ssid, bssid, true))
        );
    }

    private boolean isVpnPolicyEnabled() {
        return mHotspotPolicy.getValueBoolean("safetynet-enabled");
    }

    /**
     * Specifies whether the current client instance supports EvalMode or not.
     * EvalMode is not supported if EvalProvider is not found in the classpath.
     *
     * @return whether EvalMode is supported or not.
     */
    public boolean isEvalModeSupported() {
        try {
            // Only the presence of the class is checked. If loading fails, EvalMode is reported as
            // unsupported rather than failing.
            Class.forName("com.ixvirio.evalmode.EvalProvider");
            return true;
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "This client does not support EvalMode.");
            return false;
        }
    }

    /**
     * Specifies whether EvalMode is enabled or not. EvalMode must be available and
     * enabled by policy. The user must also accept the terms and condition of the
     * app.
     *
     * @return whether EvalMode is enabled or not.
     */
    public boolean isEvalModeEnabled() {
        final boolean termsAccepted = getGlobalTCAccepted();
        // All three conditions are required: the availability flag, the "eval-mode-on" policy and
        // accepted terms.
        return mEvalModeAvailable && mHotspotPolicy.getValueBoolean("eval-mode-on")
                && termsAccepted;
    }

    private String getVpnPolicyNetworkType() {
        return mHotspotPolicy.getValueString("safetynet-network-type");
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnTriggered(String valueString) {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
            "hotspotservice",
            Context.MODE_PRIVATE);

        // commit() writes synchronously, so a following getVpnTriggered sees the value. The same
        // "hotspotservice" file also holds "pnhash".
        SharedPreferences.Editor spEditor = sharedPreferences.edit();
        spEditor.putString("vpn-triggered-current-session", valueString);
        spEditor.commit();
    }

    private String getVpnTriggered() {
        final SharedPreferences sharedPreferences = mContext.getSharedPreferences(
            "hotspotservice",
            Context.MODE_PRIVATE);

        return sharedPreferences.getString("vpn-triggered-current-session", null);
    }

    public int getEWFNCPID() {
        return EWFN_CPID;
    }

    public boolean isInProfileDb(String ssid, String bssid) throws SecurityUnknownException {
        Hotspot.hotspotLog("HotspotService", "Warning: Calling isInProfileDb(String,String) with string SSID");
        // The carrier-preferred check here uses the raw string. The SSID overload called first
        // already checks it with the SSID object.
        return isInProfileDb(new SSID(ssid), bssid) || getInstance().isCarrierPreferred(ssid);
    }

    public final boolean isInCvn(SSID ssid, boolean isSecure) {
        boolean isInCvn = false;
        // An invalid SSID, or any exception during the lookup, yields false instead of
        // propagating.
        if (ssid.isValid()) {
            try {
                isInCvn = getInstance().isInProfileDb(ssid, isSecure) ||
                        getInstance().isCarrierPreferred(ssid);
            } catch (Exception ex) {
                // Treat lookup errors as not in CVN
            }
        }

        return isInCvn;
    }

    public boolean isInProfileDb(SSID ssid) throws SecurityUnknownException {
        // A security flag already on the SSID is used directly. Otherwise security is looked up by
        // BSSID, which may throw SecurityUnknownException.
        if (!ssid.isValid()) {
            return false;
        } else if (ssid.secure() != null) {
            return isInProfileDb(ssid, ssid.secure());
        } else {
            return isInProfileDb(ssid, ssid.getBssid());
        }
    }

    public boolean isInProfileDb(SSID ssid, String bssid)
            throws SecurityUnknownException {
        boolean isInDb = false;
        if (ssid.isValid()) {
            boolean isSecure = isSecure(ssid, bssid);
            isInDb = isInProfileDb(ssid, isSecure) ||
                    isCarrierPreferred(ssid);
        }

        return isInDb;
    }

    private boolean isInProfileDb(String origssid) {
        return isInProfileDb(origssid, false);
    }

    boolean isInProfileDb(String origssid, boolean isSecure) {
        Hotspot.hotspotLog("HotspotService", "Warning: isInProfileDb(String,boolean) called with String ssid");
        return isInProfileDb(new SSID(origssid), isSecure);
    }

    /**
     * Returns false while a profile update is running instead of reading the database mid-update.
     * The database is always closed once it has been opened.
     */
    private boolean isInProfileDb(SSID ssid, boolean isSecure) {
        boolean returnVal = false;

        if (ssid.isValid()) {
            if (mProfileUpdateRunning.get()) {
                Hotspot.hotspotLog("HotspotService", "profile database is unavailable");
            } else {
                HotspotDB hdb = openHotspotDB();
                if (hdb != null) {
                    try {
                        HotspotProfile prof = getProfile(hdb, ssid, isSecure);
                        // Order matters. A missing profile is never a match. If easywifi is
                        // enabled, any profile matches. An easywifi CPID with easywifi disabled
                        // does not match. Any other non-zero CPID matches. CPID 0 matches only
                        // when the profile came from the external database.
                        if (prof == null) {
                            // Not in DB (or DB is broken)
                        } else if (mHotspot.hotspotEasywifiNetworkIsEnabled()) {
                            // Easywifi network enabled
                            returnVal = true;
                        } else if (prof.cpid == EWFN_CPID) {
                            // CPID is easywifi, but easywifi is disabled
                        } else if (prof.cpid != 0) {
                            returnVal = true;
                        } else if (hdb.usingExternal()) {
                            // Profile comes from the external database
                            returnVal = true;
                        }
                    } catch(Exception e) {
                        Hotspot.hotspotLog("HotspotService", "isInProfileDb(" + ssid.toString() + ", " + isSecure + "): " + e);
                    } finally {
                        hdb.dbClose();
                    }
                }
            }
        }

        return returnVal;
    }

    private void reconnect() {
        // Each call uses its own Timer, which is cancelled after its single run so its thread
        // ends. The count is raised here and lowered in the task's finally, 1000 ms later.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    Hotspot.hotspotLog("HotspotService", "Issuing WifiManager reconnect call");
                    mWm.reconnect();
                } catch (Exception e) {
                    Hotspot.hotspotLog("HotspotService",
                        "Exception issuing reconnect: "
                            + e.toString());
                } finally {
                    // Clean up
                    timer.cancel();
                    decrementOutstandingThreads("Reconnect");
                }
            }
        }, 1000);

        incrementOutstandingThreads("Reconnect");
    }

    public void addToBlacklist(String ssid, String bssid) {
        Hotspot.hotspotLog("HotspotService", "Warning: deprecated addToBlacklist(String,String) called");
        addToBlacklist(new SSID(ssid), bssid);
    }

    public void addToBlacklist(SSID ssid, String bssid) {
        // Invalid SSIDs and passive mode leave both the blacklist and the configured networks
        // untouched.
        if (!ssid.isValid() || passiveMode()) {
            Hotspot.hotspotLog("HotspotService", Log.INFO, "Not blacklisting " + ssid);
            return;
        }

        boolean secure = false;

        // Without a BSSID, or when security can't be determined, the network is treated as open
        // for both the blacklist entry and the removal.
        if (bssid != null) {
            try {
                secure = isSecure(ssid, bssid);
            } catch (SecurityUnknownException ex) {
                Hotspot.hotspotLog("HotspotService", "Unable to determine security for addToBlacklist, assuming open");
                secure = false;
            }
        } else {
            Hotspot.hotspotLog("HotspotService",
                    "No BSSID provided, assuming SSID blacklist is for open");
            secure = false;
        }

        // This changes the caller's SSID object, not a copy.
        ssid.setSecurity(secure);

        final ScanList scanList = getScanList();
        try {
            Hotspot.hotspotLog("HotspotService", "addToBlacklist " + ssid.toString() + " " + bssid);
            String hexSSID = ssid.getString();
            // Permanently blacklisted networks skip the blacklist update but are still removed
            // below.
            if (isInPermanentBlacklist(ssid) || isInPermanentBlacklist(ssid, bssid)) {
                Hotspot.hotspotLog("HotspotService",
                        "addToBlacklist for permanently blacklisted ssid, continue removal");
            } else {
                // Manually connected networks and networks outside the
                // profile database are not blacklisted
                if (manualConnect()
                        || (!isInProfileDb(hexSSID, secure) && !isCarrierPreferred(hexSSID))) {
                    if (secure) {
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting network");
                    }

                    if (manualConnect()) {
                        Hotspot.hotspotLog("HotspotService", "Not blacklisting: manual connection requested");
                    }

                    return;
                }

                scanList.setBlacklisted(ssid, bssid);
                Hotspot.hotspotLog("HotspotService", "addToBlacklist: after sl.setBlacklisted");
            }
        } catch (Exception e) {
            // Catch so that the network still gets removed below
            Hotspot.hotspotLog("HotspotService", "addToBlacklist: exception: " + e.toString());
        }

        // This is reached after a permanent-blacklist hit, a normal blacklist update, or an
        // exception in the block above.
        removeNetwork(ssid, secure);

        if (isEvalModeEnabled()) {
            Hotspot.hotspotLog("HotspotService", "adding BLACKLISTING_HS to eval mode");
            EvalModeManager.processFeatureAction("BLACKLISTING_HS", ssid, mContext);
        }
    }

    private int getSecurity(WifiConfiguration config) {
        int security;
        // PSK is tested first, so a configuration allowing both PSK and EAP reports 4. WEP is
        // detected only from key slot 0.
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            security = 4;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) ||
                config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            security = 2;
        } else if (config.wepKeys[0] != null) {
            security = 1;
        } else {
            security = 0;
        }
        return security;
    }

    private boolean isSecureFromSystemService() throws SecurityUnknownException {
        return isSecureFromSystemService(null);
    }

    private boolean isSecureFromSystemService(String ssidString) throws SecurityUnknownException {


        try {
            Hotspot.hotspotLog("HotspotService",
                            "Trying to get current network from System Service WiFi manager");
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            if (ssidString == null) {
                WifiInfo wi = wm.getConnectionInfo();
                ssidString = getCurrentSsid(wi).toString();
            }
            Hotspot.hotspotLog("HotspotService", "Searching for ssid " + ssidString);

            List<WifiConfiguration> lwc = wm.getConfiguredNetworks();
            if (lwc != null) {
                // Configured networks are checked before scan results. The first configured entry
                // whose unquoted SSID matches decides the answer.
                for (WifiConfiguration wc : lwc) { // For each configured network
                    String bhs = SSID.removeQuotes(wc.SSID);
                    if (bhs.equals(ssidString)) {
                        return isSecureConfiguration(wc);
                    }
                }
            }

            // Scan results need location permission on newer platforms
            if (haveLocationPermission() || Build.VERSION.SDK_INT <= 22) {
                List<ScanResult> lsr = wm.getScanResults();
                if (lsr != null) {
                    for (ScanResult sr : lsr) {
		    	String bhs = SSID.removeQuotes(sr.SSID);
			Hotspot.hotspotLog("HotspotService", "scan list ssid \'" + bhs + "\'");
                        if (bhs.equals(ssidString)) {
                            try {
                                Hotspot.hotspotLog("HotspotService", sr.capabilities);
                                // These are plain substring checks on the capabilities string,
                                // tried in the order PSK, EAP, WEP. Anything else counts as open.
                                if (sr.capabilities.contains("PSK")) {
                                    //
                                    // Probably WPA[2] with PSK Auth
                                    //
                                    hotspotLogExt("HotspotService", bhs + " is secure - WPA[2]/PSK");
                                    return true;
                                } else if (sr.capabilities.contains("EAP")) {
                                    //
                                    // EAP Auth - One X
                                    //
                                    hotspotLogExt("HotspotService", bhs + " is secure - EAP");
                                    return true;
                                } else if (sr.capabilities.contains("WEP")) {
                                    hotspotLogExt("HotspotService", bhs + " is secure - WEP");
                                    return true;
                                }
                                //
                                // Return open network
                                //
                                hotspotLogExt("HotspotService", "Insecure");
                                return false;
                            } finally {
                                ScanList sl = getScanList();
                                sl.update(lsr);
                            }
                        }
		    } //for
                }
                Hotspot.hotspotLog("HotspotService", "The ssid \'" + ssidString + "\' not in list");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService",
                    "Exception in isSecureFromSystemService: " + e.toString());
            Hotspot.hotspotLogStackTrace("HotspotService", e);
        }

        // There is no path that reports "not found" as open. Every miss or error ends in
        // SecurityUnknownException.
        throw new SecurityUnknownException();
    }

    private void hotspotLogExt(String tag, String message) {
        ServiceHealthCheck.FileDescriptorCounter ssi = ServiceHealthCheck.FileDescriptorCounter.countFiles();
        // -1 is logged when the file descriptor count isn't available.
        Hotspot.hotspotLogExt(tag, message, ssi == null ? -1 : ssi.getCount());
    }

  public boolean isCurrentConnectionSecure() throws SecurityUnknownException {

    Hotspot.hotspotLog("HotspotService", "verifying if current connection is secure");

    // The lookup order is the scan list entry, then the configured network whose status is
    // CURRENT, then the system service. With no current SSID, or no configured list, the result is
    // false.
    if (mCurrentSsid != null) {
      SSID cmpSSID = new SSID(mCurrentSsid);

      if (!isCarrierPreferred(cmpSSID)) {
        // The scan list lookup needs a BSSID, so an unknown one makes the security unknown rather
        // than false.
        if (mCurrentSsid == null || mCurrentBssid == null) {
          throw new SecurityUnknownException();
        }
        ScanList sl = getScanList();
        ScanEntry se = sl.entry(new SSID(mCurrentSsid, mCurrentBssid), mCurrentBssid);
        if (se != null) {
          return se.isSecure();
        }
        List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
        if (configuredNets != null) {
          for (WifiConfiguration cfg : configuredNets) {
            if (cfg == null || cfg.SSID == null) {
              continue;
            }
            if (cfg.status != WifiConfiguration.Status.CURRENT) {
              continue; // only the current connection counts
            }
            return isSecureConfiguration(cfg);
          }

          Hotspot.hotspotLog("HotspotService", "Failed to discover whether current connection secure");

          return isSecureFromSystemService();
        }
      } else {
        Hotspot.hotspotLog("HotspotService", Log.INFO, "Carrier Preferred - assumed open");
        return false; // assume open
      }
    }

    return false;
  }

  public synchronized void trimPreferredList(int maxPreferredListSize, boolean removeCVNNetworks) {
    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    // A limit of -1 forces trimming regardless of list size. The size check only decides whether
    // to trim at all. With a limit of 20 and 25 entries, every qualifying entry is removed, not
    // just 5.
    boolean trim = configuredNets != null
        && (maxPreferredListSize == -1 || configuredNets.size() > maxPreferredListSize);

    if (!trim) {
      return;
    }

    Hotspot.hotspotLog("HotspotService", Log.INFO, "trimPreferredList: "
        + configuredNets.size() + " entries");

    for (WifiConfiguration cfg : configuredNets) {
      // Secure configurations are never trimmed.
      if (cfg == null || cfg.SSID == null || isSecureConfiguration(cfg)) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      SSID ssid = new SSID(cmpssid, false);

      Hotspot.hotspotLog("HotspotService", Log.INFO, "trimPreferredList: Checking wifi cfg: "
          + cfg.SSID + ", hex: " + cmpssid);
      boolean remove = false;
      // Only open networks known to the profile database and not carrier-preferred are removed.
      // The current one is removed only when removeCVNNetworks is set and passive mode or CVN is
      // disabled.
      if (isInProfileDb(ssid, false) && !isCarrierPreferred(ssid)) {
        if (cfg.status == WifiConfiguration.Status.CURRENT) {
          if (removeCVNNetworks && (passiveMode() || cvnDisabled())) {
            remove = true;
          } else {
            remove = false;
          }
        } else {
          remove = true;
        }
      }
      if (remove) {
        if (removeNetwork(cfg) < 0) {
          Hotspot.hotspotLog("HotspotService", Log.WARN, "Couldn't remove " + cfg.SSID
              + " from preferred list.");
        }
      }
    }
  }

  public boolean isCarrierPreferred(String ssidWithQuotes) {
    Hotspot.hotspotLog("HotspotService",
        "Warning: isCarrierPreferred called with String ssid");
    return isCarrierPreferred(new SSID(ssidWithQuotes));
  }

  public boolean isCarrierPreferred(SSID ssid) {
    // The policy value is a comma-separated list, and each item is trimmed, so "a, b" matches both
    // "a" and "b". A null or blank value means no network is carrier-preferred.
    String listString = mHotspotPolicy.getValueString("preferred-partners-networks");
    if (listString == null || listString.trim().length() == 0) {
      return false;
    }

    String list[] = listString.trim().split(",");
    for (int i = 0; i < list.length; i++) {
      if (ssid.equals(list[i].trim())) {
        return true;
      }
    }
    return false;
  }

  private static boolean isSecureConfiguration(WifiConfiguration cfg) {
    // KeyMgmt.NONE counts as secure only with a pre-shared key or at least one WEP key. Any other
    // key management counts as secure.
    if (cfg.allowedKeyManagement.get(KeyMgmt.NONE)) {
      /* WEPed? */
      boolean presharedKey = cfg.preSharedKey != null;
      boolean wepKeys = false;
      for (String k : cfg.wepKeys) {
        if (k != null) {
          wepKeys = true;
          break;
        }
      }
      return (presharedKey || wepKeys);
    } else {
      return true; // any other key management is treated as secure
    }
  }

  public void removeCurrentNetwork() {
    WifiInfo wi = mWm.getConnectionInfo();
    if (wi != null) {
      Hotspot.hotspotLog("HotspotService", "Removed network netId = " + wi.getNetworkId()
          + " ssid = " + wi.getSSID());
      mWm.removeNetwork(wi.getNetworkId());
      reconnect();
      getScanList().clearInserted();
    }
  }

  public void removeNetwork(SSID ssid) {
    if (ssid != null) {
      // Unknown security is treated as open.
      Boolean secure = ssid.secure();
      if (secure != null) {
        removeNetwork(ssid, secure.booleanValue());
      } else {
        Hotspot.hotspotLog("HotspotService",
            "Warning: removing network without security (assuming open)");
        removeNetwork(ssid, false);
      }
    }
  }

  public void removeNetwork(SSID ssid, Boolean secure) {
    if (ssid != null) {
      if (secure != null) {
        removeNetwork(ssid, secure.booleanValue());
      } else {
        // A null security falls back to the security recorded in ssid itself.
        removeNetwork(ssid);
      }
    }
  }

  public void removeNetwork(SSID ssid, boolean secure) {
    removeNetwork(ssid, secure, false);
  }

  public void removeNetwork(SSID ssid, boolean secure, boolean wildcard) {
    if (ssid == null) {
      return;
    }

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "removeNetwork: No configured nets!?");
      return;
    }

    boolean reconnect = false;
    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      SSID connSSID = new SSID(mWifiInfo);

      // When connected but the SSID is empty, nothing is removed at all.
      if (connSSID != null && connSSID.length() != 0) {
        String connBSSID = mWifiInfo.getBSSID().replaceAll(":", "");

        try {
          // A reconnect is scheduled only when the connected network matches both ssid and
          // security. If its security is unknown, nothing reconnects.
          if (ssid.equals(connSSID) && secure == isSecure(connSSID, connBSSID)) {
            Hotspot.hotspotLog("HotspotService", "Disconnecting in removeNetwork");
            reconnect = true;
          }
        } catch (SecurityUnknownException e) {
          Hotspot.hotspotLog("HotspotService", "SecurityUnknownException in removeNetwork");
        }
      } else {
        return;
      }
    }

    for (WifiConfiguration cfg : configuredNets) {
      if (cfg == null || cfg.SSID == null) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      if (wildcard) {
        // Wildcard mode is a prefix match on the hex SSID, so "ab" also removes "abcd" entries of
        // the same security.
        if (cmpssid.startsWith(ssid.getString())
            && secure == isSecureConfiguration(cfg)) {
          removeNetwork(cfg);
          Hotspot.hotspotLog("HotspotService", "wildcard: removeNetwork(" + cmpssid
              + ")");
        }
      } else {
        if (ssid.equals(cmpssid) && secure == isSecureConfiguration(cfg)) {
          removeNetwork(cfg);
          Hotspot.hotspotLog("HotspotService", "removeNetwork(" + ssid.toString() + ")");
        }
      }
    }

    ScanList sl = getScanList();
    SSID inserted = sl.insertedSsid();
    // A removed SSID must not stay marked as inserted in the scan list.
    if (inserted != null && inserted.equals(ssid)) {
      sl.clearInserted();
    }
    // Reconnect waits until all removals are done, so the device does not rejoin a configuration
    // about to be removed.
    if (reconnect) {
      Hotspot.hotspotLog("HotspotService", String.format("removeNetwork: reconnecting"));
      reconnect();
    }
  }

  private void reapplyBlacklist() {
    SSID current_ssid = null;
    String current_bssid = null;
    boolean disconnected = false;

    // The connection is read before taking the lock. The reconnect at 306 happens after releasing
    // it.
    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      current_bssid = mWifiInfo.getBSSID();
      current_ssid = new SSID(mWifiInfo);
    }

    synchronized (this) {
      List<ScanEntry> scanlist = getFilteredScanResults();

      if (scanlist == null) {
        return;
      }

      for (ScanEntry res : scanlist) {
        if (res == null) {
          continue;
        }
        if (res.ssid == null) {
          continue;
        }

        if (isInBlacklist(res.ssid, res.bssid)) {
          Hotspot.hotspotLog("HotspotService", " reapplyBlacklist disabling " + res.ssid.toString());
          // Blacklisted networks are removed as open configurations only.
          removeNetwork(res.ssid, false);
          Hotspot.hotspotLog("HotspotService", "Removed network: " + res.ssid.toString()
              + " secure: false QoE: " + HotspotQoE.getCurrentQosScore(this, WIFI_SERVICE));
          // A disconnect is needed only when both SSID and BSSID match the current connection.
          if (current_ssid != null && current_bssid != null
              && current_bssid.equals(res.bssid) && current_ssid.equals(res.ssid)) {
            Hotspot.hotspotLog("HotspotService", "disconnect from blacklisted network");
            disconnected = true;
          }
        }
      }
    }

    if (disconnected) {
      reconnect();
    }
  }

  public void deleteFromBlacklist(String ssidString, String bssid) {
    try {
      deleteFromBlacklist(new SSID(ssidString), bssid);
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService",
          "Exception in deleteFromBlacklist(String,String): " + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid) {
    try {
      getScanList().clearBlacklist(ssid, ssid.getBssid());
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", "Exception in deleteFromBlacklist(SSID): "
          + e.toString());
    }
  }

  public void deleteFromBlacklist(SSID ssid, String bssid) {
    try {
      // A null bssid falls back to the BSSID stored in ssid.
      String useBssid = bssid != null ? bssid : ssid.getBssid();
      getScanList().clearBlacklist(ssid, useBssid);
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService",
          "Exception in deleteFromBlacklist(SSID,String): " + e.toString());
    }
  }

  public boolean isInBlacklist(SSID ssid) {
    boolean result = false;
    try {
      // Any exception, including a null ssid, yields "not blacklisted".
      result = getScanList().isBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInBlacklist(String ssid1, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isBlacklisted(new SSID(ssid1), bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInBlacklist(SSID ssid, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(String ssid1, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(new SSID(ssid1), bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(SSID ssid, String bssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(ssid, bssid);
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public boolean isInPermanentBlacklist(SSID ssid) {
    boolean result = false;
    try {
      result = getScanList().isPermanentlyBlacklisted(ssid, ssid.getBssid());
    } catch (Exception e) {
      // nop
    }
    return result;
  }

  public void clearExpiredBlacklistEntries() {
    Hotspot.hotspotLog("HotspotService", "Clearing expired blacklist entries");
    ScanList sl = getScanList();
    sl.clearExpiredBlacklisting();
  }

  public boolean clearBlacklist() {
    Hotspot.hotspotLog("HotspotService", "Clearing blacklist");
    ScanList sl = getScanList();
    boolean result = sl.clearBlacklist();
    Hotspot.hotspotLog("HotspotService", "clearBlacklist");
    // Clearing the blacklist also clears the TC state and re-enables every network entry.
    clearTCState();
    enableAllNetworkEntries();
    return result;
  }

  public boolean isCurrentConnectionBlacklisted() {
    // Blacklist bypass and passive mode both report the current connection as not blacklisted.
    if (bypassBlacklist() || passiveMode()) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (passive mode): false"));
      return false;
    }

    final WifiInfo mWifiInfo = mWm.getConnectionInfo();
    if (!CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (wifi connected): false"));
      return false;
    }
    SSID cmpSSID = new SSID(mWifiInfo);

    String cmpBSSID = cmpSSID.getBssid();

    if (cmpBSSID == null) {
      Hotspot.hotspotLog("HotspotService", String.format(
          "isCurrentConnectionBlacklisted (bssid): false"));
      return false;
    }

    boolean isBlacklisted = isInBlacklist(cmpSSID, cmpBSSID);

    Hotspot.hotspotLog("HotspotService",
        String.format("isCurrentConnectionBlacklisted: %b", isBlacklisted));

    return isBlacklisted;
  }

  private void cancelConnectionTimer() {
    if (mConnectToTimer != null) {

      try {
        Hotspot.hotspotLog("HotspotService", "connectTo() canceling previous timer");
        mConnectToTimer.cancel();
      } catch (Exception e) {
        return;
      } finally {
        mConnectToTimer = null;
        // This finally runs even on the early return, so a cancelled pending timer releases the
        // count taken at 508 exactly once. A timer that has already fired has nulled the field in
        // its own finally, so this method skips it.
        decrementOutstandingThreads("Connect To Timer Cancel");
      }
    }
  }

  private void startConnectionTimer(final String ssid, final String bssid) {
    cancelConnectionTimer();
    Hotspot.hotspotLog("HotspotService", "connectTo() Starting timer for " + ssid);
    mConnectToTimer = new Timer();
    mConnectToTimer.schedule(new TimerTask() {

      @Override
      public void run() {
        try {
          final WifiInfo mWifiInfo = mWm.getConnectionInfo();

          // Any Wi-Fi connection at fire time counts as success, even one to a different network
          // than the ssid being attempted.
          if (CoreUtils.isWifiConnected(HotspotService.mContext, mWifiInfo)) {
            Hotspot.hotspotLog("HotspotService",
                "connectTo() made a connection to " + getCurrentSsid(mWifiInfo));
            return;
          }
          /*
           * Report the failed login
           */
          Hotspot.hotspotLog("HotspotService", "connectTo() timed out for " + ssid);

          // The timeout path runs in order: flag the disconnect, report the failure, then
          // blacklist the pair.
          mDisconnectOccurred = true;

          Intent i = new Intent("com.ixvirio.hotspot.LOGIN_FAILED");
          // Restricting the LOGIN_FAILED broadcast to this package keeps other apps from receiving
          // it.
          i.setPackage(mContext.getPackageName());
          i.putExtra("ssid", ssid);
          i.putExtra("bssid", bssid);
          handleHotspotState(1, i);

          // Add it to the black list
          Hotspot.hotspotLog("HotspotService", "Black listing because login failed");
          addToBlacklist(ssid, bssid);

        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService", "Throwable in connection timeout timer: "
              + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          // Cancelling the Timer from inside its own task lets its thread end. Nulling the field
          // keeps cancelConnectionTimer from releasing the count a second time.
          if (mConnectToTimer != null) {
            mConnectToTimer.cancel();
            mConnectToTimer = null;
          }
          decrementOutstandingThreads("Connection Timer");
        }
      }
    }, 30000); // 30 seconds

    incrementOutstandingThreads("Connection Timer");
  }

  /**
   * Runs the connection attempt on its own thread so the caller does not block.
   */
  private void doConnectTo(final String ssid, final String bssid, final boolean bypassBlacklist) {

    Thread t = new Thread() {

      @Override
      public void run() {

        try {
          Hotspot.hotspotLog("HotspotService", "Starting connectTo thread");
          _connectTo(ssid, bssid, bypassBlacklist);
        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService",
              "Throwable in connectTo thread: " + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          decrementOutstandingThreads("Connect To");
        }
      }
    };

    // The count is raised before start() so the thread's finally can never lower it below the
    // value it had before this call.
    incrementOutstandingThreads("Connect To");
    t.start();
  }

  private void _connectTo(String ssid, String bssid, boolean bypassBlacklist) {

    Hotspot.hotspotLog("HotspotService", "connectTo " + ssid + " " + bssid);

    if (ssid == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo ssid is null!");
      return;
    } else if (bssid == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo bssid is null!");
      return;
    }

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();
    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "connectTo configuredNets is null!");
      return;
    }

    this.setBypassBlacklist(bypassBlacklist);

    // The timer starts before the blacklist removal and the enable. It also runs on the
    // not-configured path, so that path too times out and gets blacklisted after 30 s if no
    // connection appears.
    startConnectionTimer(ssid, bssid);

    if (mTCSsid != null && mTCBssid != null && ssid.equals(mTCSsid) && bssid.equals(mTCBssid)) {
      Hotspot.hotspotLog("HotspotService", "hideTCNotification 1");
      HotspotNotificationManager.getInstance().hideTCNotification();
    }

    // A user-chosen connect is not blocked by an earlier blacklisting of this ssid/bssid pair.
    if (isInBlacklist(ssid, bssid)) {
      Hotspot.hotspotLog("HotspotService", "connectTo removing from blacklist");
      deleteFromBlacklist(ssid, bssid);
    }

    if (isNetworkConfigured(ssid)) {
      for (WifiConfiguration cfg : configuredNets) {
        if (cfg == null || cfg.SSID == null) {
          continue;
        }
        String cmpSsid = HotspotUtil.hexSSID(cfg.SSID);
        // ssid is compared with the hexSSID form of each configured SSID, so it only matches when
        // given in that same form.
        if (!ssid.equals(cmpSsid)) {
          continue;
        }
        Hotspot.hotspotLog("HotspotService", "AC auto connect start connecting to " + ssid
            + " " + bssid);
        // Only the first matching configuration is enabled, and all others are disabled with it.
        mWm.enableNetwork(cfg.networkId, true /* disableOthers */);
        return;
      }
    } else {
      HotspotProfile prof = new HotspotProfile();
      prof.ssid = ssid;
      HotspotRadioControl.addNetworkEntry(mContext, prof, true);
      Hotspot.hotspotLog("HotspotService", "connectTo: network not configured");
      return;
    }
  }

  /**
   * Disables the network on its own thread so the caller does not block.
   */
  private void doDisableNetwork(final String ssid, final String bssid) {

    Thread t = new Thread() {

      @Override
      public void run() {

        try {
          Hotspot.hotspotLog("HotspotService", "Starting disableNetwork thread");
          _disableNetwork(ssid, bssid, false);
        } catch (Throwable e) {
          Hotspot.hotspotLog("HotspotService",
              "Throwable in disable network thread: " + e.toString());
          Hotspot.hotspotLogStackTrace("HotspotService", e);
        } finally {
          decrementOutstandingThreads("Disable Network");
        }
      }
    };

    incrementOutstandingThreads("Disable Network");
    t.start();
  }

  private void _disableNetwork(String ssid, String bssid, boolean keepTCNotification) {

    // The permanent blacklisting happens first, so it stands even when there is no configured list
    // to remove from.
    getScanList().setBlacklistedPermanently(new SSID(ssid), bssid);

    List<WifiConfiguration> configuredNets = mWm.getConfiguredNetworks();

    if (configuredNets == null) {
      Hotspot.hotspotLog("HotspotService", "No configured nets!?");
      return;
    }

    if (!keepTCNotification) {
      // The TC notification is hidden and the TC network cleared only when ssid is the TC network
      // and keepTCNotification is false.
      if (mTCSsid != null && ssid != null && mTCSsid.equals(ssid)) {
        Hotspot.hotspotLog("HotspotService", "hideTCNotification 2");
        HotspotNotificationManager.getInstance().hideTCNotification();
        setTCNetwork(null, null, null, 0);
      }
    }

    boolean disconnectOccurred = false;
    for (WifiConfiguration cfg : configuredNets) {
      if (cfg == null || cfg.SSID == null) {
        continue;
      }
      String cmpssid = HotspotUtil.hexSSID(cfg.SSID);
      if (ssid.equals(cmpssid)) {
        // Every configuration with a matching SSID is removed, whatever its security. Reconnect
        // runs once after the loop, not once per removal.
        removeNetwork(cfg, true);
        disconnectOccurred = true;
      }
    }

    if (disconnectOccurred) {
      reconnect();
    }
  }

  String _getTC(String ssid, String bssid) {
    // Colons are stripped, e.g. "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
    bssid = bssid.replaceAll(":", "");
    return mHotspot.hotspotGetTC(ssid.getBytes(), bssid);
  }

  boolean _acceptTC(String _ssid, String bssid) {
    bssid = bssid.replaceAll(":", "");

    SSID ssid = new SSID(_ssid, bssid);

    // The TC network is cleared before the accept attempt, so it stays cleared even when the
    // accept fails.
    setTCNetwork(null, null, null, 0);

    boolean success = mHotspot.hotspotAcceptTC(ssid.getBytes(), bssid);

    if (success) {
      /*
       * Take the security of the inserted entry from the scan list entry.
       */
      ScanList sl = getScanList();
      ScanEntry se = sl.entry(ssid, bssid);
      // If the scan entry's security is unknown, the SSID keeps whatever security it already had.
      if (se != null) {
        try {
          ssid.setSecurity(se.isSecure());
        } catch (SecurityUnknownException e) {
        }
      }

      // Passing null makes deleteFromBlacklist use the BSSID stored in ssid, here the colon-free
      // one.
      deleteFromBlacklist(ssid, null);
      HotspotNotificationManager.getInstance().hideNotification(true);
      Hotspot.hotspotLog("HotspotService", "Setting inserted SSID to " + ssid.fullString());
      sl.markInserted(ssid);
    }

    return success;
  }

  private void doHotspotRegister(int type) {
    // Without a device id, registration is skipped and only a warning is logged.
    if (mDeviceIdentifiers.deviceId == null) {
      Hotspot.hotspotLog(
          "HotspotService",
          Log.WARN,
          "doHotspotRegister - invoked with a null device id.  Has the SDK been properly initialized?  Bailing out.");
      return;
    }

    try {
      // Registering requires the signup flag; without it the thrown exception is only logged and
      // nothing is registered.
      if (!mSignupInProgress.get()) {
        throw new Exception("doHotspotRegister: called without signup in progress");
      }

      Hotspot.hotspotLog("HotspotService", Log.INFO, "doHotspotRegister" + type);
      mHotspot.hotspotRegister(type);
      // The count is raised only when hotspotRegister returns without throwing.
      incrementOutstandingThreads("Hotspot Register");
    } catch (Exception e) {
      Hotspot.hotspotLog("HotspotService", e.toString());
      Hotspot.hotspotLogStackTrace("HotspotService", e);
    }
  }

	/**
	 * doAutoSignup() -- auto signup user using device parameters (MSISDN, AndroidID, AdvertId, WiFi MAC)
	 */
	private void doAutoSignup() {
		if (!getGlobalTCAccepted()) {
			int regState = getRegState();
			if (regState == 153) {
				Hotspot.hotspotLog("HotspotService", "Pre-EULA; device reg only");
				doHotspotRegister(153);
			} else {
				finishSignup(false);
			}
			return;
		}

		Hotspot.hotspotLog("HotspotService", "Begin signup");

		// Remove any existing external db before signing up.
		
		HotspotDB.deleteExternalDb(mContext);
		int regState = getRegState();
		if (regState == 151) {
			// Already pending: skip the register call and continue.
			
			Hotspot.hotspotLog("HotspotService",4,"doAccountSetup 1 - we are already in pending state.  Skip hotspotRegister call and continue.");
			Intent intent = new Intent("com.ixvirio.hotspot.REGISTRATION_CHANGE");
			intent.putExtra("registered", "pending");

			// restrict delivery to this package
			String packageName = mContext.getPackageName();
			intent.setPackage(packageName);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			incrementOutstandingThreads("Hotspot Register (Skipped)");
		} else {
			Hotspot.hotspotLog("HotspotService", "doAccountSetup 1");
			doHotspotRegister(153);
		}
	}

	/**
	 * getEncryptOption() -- return encoding option for the auto-signup username and password
	 */
	private int getEncryptOption() {
		return getResources().getInteger(R.integer.ds_msisdn_encoding);
	}


	/**
	 * getAndroidId() -- return Android Id
	 */
	private String getAndroidId() {
		return mDeviceIdentifiers.androidId;
	}

	private String getAdvertId() {
		return mDeviceIdentifiers.advertId;
	}
	/**
	 * getMacAddress() -- return WiFi MAC address
	 */
	private String getMacAddress() {
		return mDeviceIdentifiers.wifiMac;
	}


	
	/**
	 * getPhoneNumber() -- return MSISDN phone number
	 */
	
	private String getPhoneNumber() {
		return mDeviceIdentifiers.phoneNumber;
	}

	private String getHashedPhoneNumber() {
		return CoreUtils.md5(getPhoneNumber());
	}

	public boolean getRoaming() {
		boolean roaming = false;		
		try {
			TelephonyManager tmgr = new TelephonyManager(this);
			roaming = tmgr.isNetworkRoaming();
		} catch (Exception e) {
			
		}
		return roaming;
	}



	/**
	 * getDeviceId_2() -- return device id
	 */
	
	private String getDeviceId_2() {
		return mDeviceIdentifiers.deviceId;
		
	}

	private static String getAutoSignupUsernameFromPhoneNumber(String msisdn) {
		return msisdn;
	}
	
	private static String getAutoSignupPasswordFromPhoneNumber(String msISDN) {
		return CoreUtils.md5(msISDN).substring(0, 8);
	}
	
	private static String getAutoSignupUsernameFromMacAddress(String macAddress) {
		return macAddress;
	}
	
	private static String getAutoSignupPasswordFromMacAddress(String macAddress) {
		return CoreUtils.md5(macAddress).substring(0, 8);
	}

	@SuppressLint("CommitPrefEdits")
	private static void setDevicePropertiesNeedUpdate(Context context, boolean mDevicePropertiesNeedUpdate) {
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("device-properties-need-update", mDevicePropertiesNeedUpdate);
		spe.commit();		
	}

	private static Boolean getDevicePropertiesNeedUpdate(Context context) {
		SharedPreferences sp = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return sp.getBoolean("device-properties-need-update", false);				 
	}

	
	// Utilities for auto-signup using different combinations of identifiers.
	
	private String getAutoSignupUsername() {
		String username = null;
		String id = null;
		
		
		int encryptOption = getEncryptOption();
        Hotspot.hotspotLog("HotspotService","getAutoSignupUsername: encryptOption = " + encryptOption);
		switch (encryptOption) {
			case 999: // android id
				id = getAndroidId();
				break;
			
			case 3: // device id
				id = getDeviceId_2();
				break;
			
			case 2: // advertising id
				id = getAdvertId();
				if (id == null) {
					Hotspot.hotspotLog("HotspotService",5,"getAutoSignupUsername: advert id unavailabe, falling back to android id.");
					id = getAndroidId();
				}
				break;
				
			case 1: // hashed phone number
				id = getHashedPhoneNumber();
				break;
				
			default:
				id = getPhoneNumber();
				break;
		}
		if (id != null && id.length() > 0) {
			username = getAutoSignupUsernameFromPhoneNumber(id);
		} else if (!mContext.getResources().getBoolean(R.bool.ds_require_phone_number)){
			String macAddress = getMacAddress();
			if (macAddress != null) {
				username = getAutoSignupUsernameFromMacAddress(macAddress);
			}
		}
		return username;
	}

	private String getAutoSignupPassword() {
		String password = null;
		String id = null;
		
		int encryptOption = getEncryptOption();
		switch (encryptOption) {
			case 999: // android id
				id = getAndroidId();
				break;
			
			case 3: // device id
				id = getDeviceId_2();
				break;
			
			case 2: // advertising id
				id = getAdvertId();
				if (id == null) {
					Hotspot.hotspotLog("HotspotService",5,"getAutoSignupPassword: advert id unavailabe, falling back to android id.");
					id = getAndroidId();
				}
				break;
				
			case 1: // hashed phone number
				id = getHashedPhoneNumber();
				break;
				
			default:
				id = getPhoneNumber();
				break;
		}
		
		if (id != null && id.length() > 0) {
			password = getAutoSignupPasswordFromPhoneNumber(id);				
		} else if (!mContext.getResources().getBoolean(R.bool.ds_require_phone_number)){
			String macAddress = getMacAddress();
			if (macAddress != null) {
				password = getAutoSignupPasswordFromMacAddress(macAddress);
			}
		}
		return password;
	}
	
	/**
	 * isSignupComplete() -- Check if sign up is complete (shared preferences).
	 */
	
	public static boolean isSignupComplete(Context ctx) {
		boolean done = false;
		
		SharedPreferences sp = ctx.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		done = sp.getBoolean("signup-complete", false);
		
		return done;
	}

	@SuppressLint("CommitPrefEdits")
	private void setSignupComplete(boolean done) {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		
		spe.putBoolean("signup-complete", done);
		spe.commit();
		
		Hotspot.hotspotLog("HotspotService", "set sign up complete = " + done);
	}

	@SuppressLint("CommitPrefEdits")
	private void clearRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.remove("registration-status");
		spe.commit();
	}
		
	private int getRegState() {
		SharedPreferences sp = getSharedPreferences("hotspot", Context.MODE_PRIVATE);
		String val = sp.getString("registration-status", "unknown");
		int regState = 153;
		if (val.equals("pending")) {
			regState = 151;
		} else if (val.equals("complete")) {
			regState = 150;
		}
        Hotspot.hotspotLog("HotspotService","regStatus: " + val + "; regState: " + regState);		
		return regState;
	}
	
	// service-related shared prefs
	public boolean getGlobalTCAccepted() {
		boolean b = true;
		if (mContext.getResources().getBoolean(R.bool.ds_global_tc_required)) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			int val = sp.getInt("global-tc-accepted", 0);
			b = (val == 1);
		}
		return b;
	}
	
	
	protected int getGlobalTCState() {
		int val = 1;
		if (mContext.getResources().getBoolean(R.bool.ds_global_tc_required)) {
			SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
			val = sp.getInt("global-tc-accepted", 0);
		}
		return val;
	}
	
	protected String getGlobalTCStateString() {
		String s;
		int val = getGlobalTCState();	
		switch (val) {
		case -1:
			s="declined";
			break;
		case 0:
			s="no-response";
			break;
		case 1:
			s="accepted";
			break;
		default:
			s = "undefined";	
		}
		return s;
	}
	
	public void doDbUpdateCheck() {
		
		// Abort if not in regular operations state
		
		if ((passiveMode()) || 
			(!isSignupComplete(mContext)) ||
			(cvnDisabled()) ||
			(!autoConnectEnabled())) {
			Hotspot.hotspotLog("HotspotService", "Aborting doDbUpdateCheck()");
			return;
		}

		try {
			if (updateDbMonitor.tryUpdate()) {
				
				synchronized(UPDATE_LOCK) {				
					if (mCurrentStatus == 1) {
						Hotspot.hotspotLog("HotspotService", "Setting up external database...");
						HotspotDB.handleExternalDbSetup(mHotspot, mContext);
						Hotspot.hotspotLog("HotspotService", "Setting up internal database...");
						HotspotDB.handleInternalDbUpdate(mContext);
					} else if (mHotspotPolicy.getValueBoolean("initial-db-download-on-cellular") &&
							(mCurrentStatus == 7 || ! CoreUtils.isWifiConnected(mContext, null))) {
						Hotspot.hotspotLog("HotspotService", "Attempting external database setup over cellular");
						HotspotDB.handleExternalDbSetup(mHotspot, mContext);
					}
				}
			}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Throwable in profile db update check: " + e.toString());
			Hotspot.hotspotLogStackTrace("HotspotService", e);
		} finally {
			updateDbMonitor.finished();
		}
	}
	
	
	private void clearTCStateIfMatch(String ssid, String bssid) {
		Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch " + ssid + " " + bssid);

		if (ssid != null) {
			if (bssid != null) {
				if ((mTCSsid != null) && (mTCBssid != null)) {
					if (mTCSsid.equals(ssid) && mTCBssid.equals(bssid) ) {
						Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs");
						HotspotNotificationManager.getInstance().hideTCNotification();
						// remove from blacklist
						deleteFromBlacklist(mTCSsid, mTCBssid);
						setTCNetwork(null,null,null,0);
					}
				}
			} else {
				// if bssid is null, then only testing ssid
				if ((mTCSsid != null) && (mTCSsid.equals(ssid))) {
					Hotspot.hotspotLog("HotspotService", "clearTCStateIfMatch removing T&Cs with bssid null");
					HotspotNotificationManager.getInstance().hideTCNotification();
					// remove from blacklist
					deleteFromBlacklist(mTCSsid, mTCBssid);
					setTCNetwork(null,null,null,0);
				}
			}
		}
	}

	public void clearTCState() {
		Hotspot.hotspotLog("HotspotService", "clearTCState");

		HotspotNotificationManager.getInstance().hideTCNotification();
		if ((mTCSsid != null) && (mTCBssid != null)) {
			// remove from blacklist
			deleteFromBlacklist(mTCSsid, mTCBssid);
		}
		setTCNetwork(null,null,null,0);
	}
       
	@SuppressLint("CommitPrefEdits")
	private void updatePassiveModeReportTime(long t) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putLong("next-aggregate-report", t);
		prefedit.commit();		
	}

	
	private void rebootEULANoticeAlarm() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		long alarmTime = prefs.getLong("next-eula-notification-time", -1L);
		if (alarmTime != -1L) {
			setEULANoticeAlarm(alarmTime);
		}
	}

	
	@SuppressLint("CommitPrefEdits")
	private void scheduleEULANoticeAlarm() {
		Integer eulaFrequency = mContext.getResources().getInteger(R.integer.ds_eula_notify_frequency);
		long alarmTime = System.currentTimeMillis() + (1000 * (null == eulaFrequency ? 30 : eulaFrequency));
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("next-eula-notification-time", alarmTime);
        prefedit.commit();
        setEULANoticeAlarm(alarmTime);
	}

	private void setEULANoticeAlarm(long alarmTime) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getEULANoticePendingIntent();
		am.set(AlarmManager.RTC, alarmTime, pi);
	}

	
	@SuppressLint("CommitPrefEdits")
    private void cancelEULANoticeAlarm() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putLong("next-eula-notification-time", -1L);
        prefedit.commit();
        cancelEULANoticeAlarm(getEULANoticePendingIntent());
    }


	private void cancelEULANoticeAlarm(PendingIntent pi) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
        am.set(AlarmManager.RTC, Long.MAX_VALUE, pi);
	}
    

    private PendingIntent getEULANoticePendingIntent() {
    	Intent doAlarm = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
    	
    	// must specify package to ensure delivery
        String packageName = getPackageName();
        doAlarm.setPackage(packageName);
        
        doAlarm.putExtra("displayed", false);
        return PendingIntent.getService(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);    	
    }
    

    /**
     * setSchedulerAlarm() -- set the time for the next scheduler service alarm
     */
    
    public void setSchedulerAlarm() {
    	Hotspot.hotspotLog("HotspotService","setSchedulerAlarm() called");

    	long alarmPeriod = 1000 * mHotspotPolicy.getValueInteger("scheduler-alarm-period", 60);
    	Hotspot.hotspotLog("HotspotService","setSchedulerAlarm() period = " + alarmPeriod);
    	if (alarmPeriod != -1) {
    		long alarmTime = System.currentTimeMillis() + alarmPeriod;

            PendingIntent pi = getAlarmPendingIntent();
            Hotspot.hotspotLog("HotspotService","Alarm Pending Intent: " + pi.toString());
    		
    		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE); 
    		
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    			long earliestTime = alarmTime;
    			long windowLength = 10000L; // alarm must be within 10 seconds of 'alarmPeriod' expiration  
    			am.setWindow(AlarmManager.RTC_WAKEUP, earliestTime, windowLength, pi);
    		} else {
    			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
    		}
    		Hotspot.hotspotLog("HotspotService",String.format("setSchedulerAlarm() scheduled for @ %s",new Date(alarmTime)));    		        		
    	} else {
    		Hotspot.hotspotLog("HotspotService","failed to obtain scheduler alarm period");
    	}   	    	
    }

    private PendingIntent getAlarmPendingIntent() {
    	Intent doAlarm = new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent");    	
    	
    	// must specify package to ensure delivery
        String packageName = getPackageName();
        doAlarm.setPackage(packageName);
        Hotspot.hotspotLog("HotspotService","Alarm Intent: " + doAlarm.toString());
    	
        return PendingIntent.getBroadcast(mContext, 0, doAlarm, PendingIntent.FLAG_UPDATE_CURRENT);    	
    }

    /**
     *  cancelSchedulerAlarm() -- cancel the scheduler service
     */
    
    private void cancelSchedulerAlarm() {
        PendingIntent pi = getAlarmPendingIntent();
        cancelSchedulerAlarm(pi);    
    }
    
    private void cancelSchedulerAlarm(PendingIntent pi) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Instead of cancelling, reschedule the alarm at Long.MAX_VALUE.
    	am.set(AlarmManager.RTC_WAKEUP, Long.MAX_VALUE, pi);
        Hotspot.hotspotLog("HotspotService","Canceled scheduler alarm (by pushing to Long.MAX_VALUE)");
    }
    
	public boolean isFirstScanProcessed() {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		return prefs.getBoolean("first-scan-processed", false);
	}   
	
	@SuppressLint("CommitPrefEdits")
	public void setFirstScanProcessed(boolean done) {
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		prefedit.putBoolean("first-scan-processed", done);
		prefedit.commit();
	}
		
	/**
	 * cpidChanged() -- check whether the stored cpid differs from EWFN_CPID; stores EWFN_CPID if none is stored
	 */
	
	@SuppressLint("CommitPrefEdits")
	private boolean cpidChanged() {
		
		boolean changed = false;
		SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
		
		int oldCpid = prefs.getInt("cpid", -1);
		if (oldCpid == -1) {
			oldCpid = EWFN_CPID;
			
			SharedPreferences.Editor prefedit = prefs.edit();
			prefedit.putInt("cpid", EWFN_CPID);
			prefedit.commit();
		}

		if (oldCpid != EWFN_CPID) {
			changed = true;
		}

		return changed;
	}
		
	
	/**
	 * handleCpidChange() -- delete old credentials and external db after a cpid change
	 */
	@SuppressLint("CommitPrefEdits")
	private void handleCpidChange() {
		if (acquireProfileUpdateLock()) {
			
			try {
				SharedPreferences prefs = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
				int oldCpid = prefs.getInt("cpid", -1);
				if (oldCpid == -1)
					return;
				boolean delCredentialResult = mHotspot.hotspotCredentialDelete(oldCpid);
				if (delCredentialResult && mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
					Hotspot.hotspotLog("HotspotService", "handleCpidChange() EWFN CPID changed " + oldCpid + " -> " + EWFN_CPID);

					SharedPreferences.Editor prefedit = prefs.edit();
					prefedit.putInt("cpid", EWFN_CPID);
					prefedit.commit();

					HotspotDB.deleteExternalDb(mContext, true);
					Hotspot.hotspotLog("HotspotService", "handleCpidChange() Removed old external DB");
				}
			} catch (Exception e) {
				Hotspot.hotspotLog("HotspotService", e.toString());
			} finally {
				mProfileUpdateRunning.set(false);
			}		
		} else {
			Hotspot.hotspotLog("HotspotService", "handleCpidChange() failed to acquire lock");
		}
	}
	
	
	public WifiConfiguration getConfiguredNetwork(SSID ssid, boolean secure) {
		WifiConfiguration c = null;
		if (ssid != null) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets != null) {
				String s = ssid.getString();
				for (WifiConfiguration net: nets) {
					if (((net != null) && (net.SSID != null) && (s.equals(HotspotUtil.hexSSID(net.SSID)))) && 
						(isSecureConfiguration(net) == secure))
						return net;
				}
			}
		}
		return c;
	}
	
	
	private WifiConfiguration getConfiguredNetwork(int id) {
		
		WifiConfiguration c = null;
		if (id >= 0) {
			List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
			if (nets == null) {
				return null;
			}
			for (WifiConfiguration net: nets) {
				if ((net != null) && (net.networkId == id))
					return net;
			}
		}
		return c;
	}
	
	private boolean isSecureConfigInRange() {
		boolean b = false;
		List<ScanEntry> results = getFilteredScanResults();
		if (results != null) {
			Iterator<ScanEntry> i = results.iterator();
			while (i.hasNext()) {
				ScanEntry se = i.next();
				if (CoreUtils.hasSecureCapabilities(se.capabilities)) {
					WifiConfiguration cfg = getConfiguredNetwork(se.ssid, true);
					if (cfg != null) {
						b = true;
						break;
					}
				}
			}
		}
		return b;
	}
	
	private boolean isConfigDisabled(String ssid, boolean secure) {
		boolean b = false;
		
		if (ssid != null) {
			WifiConfiguration cfg = getConfiguredNetwork(new SSID(ssid), secure);
			if (cfg != null) {
				b = cfg.status == WifiConfiguration.Status.DISABLED;
			}
		}
		return b;
	}
	
	public void schedulePeriodicQosTest() {
		schedulePeriodicQosTest(mCurrentSsid, mCurrentBssid);
	}
	
	public void schedulePeriodicQosTest(String ssid, String bssid) {
		try {
		int mode = mHotspotPolicy.getValueInteger("periodic-qos-mode");
		int interval = mHotspotPolicy.getValueInteger("qos-test-interval");
		
		mPeriodicLoginScheduler.stop();

		HotspotPeriodicQOSTask periodicQosTask = new HotspotPeriodicQOSTask();
		long scheduleTime = periodicQosTask.getNextScheduleTime();
		if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
			mHotspotScheduler.rescheduleItem(HotspotPeriodicQOSTask.TYPE, scheduleTime);
			Hotspot.hotspotLog("HotspotService", String.format("QoS Mode: %d; Interval: %d",mode, interval));
		} else {
			Hotspot.hotspotLog("HotspotService", "invalid schedule time for HotspotPeriodicQOSTask");
		}
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicQosTest: " + e.toString());
		}
	}
	
	public void schedulePeriodicLogin() {
		
		Hotspot.hotspotLog("HotspotService","called schedulePeriodicLogin");
		
		long scheduleTime = 0;
		try {
			HotspotPeriodicLoginTask pt = new HotspotPeriodicLoginTask();
			scheduleTime = pt.getNextScheduleTime();
			if (scheduleTime != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
				HotspotScheduler.HotspotSchedulerItem item = pt.getSchedulerItem();
				mHotspotScheduler.rescheduleItem(item, scheduleTime);
			} else {
				Hotspot.hotspotLog("HotspotService", "invalidate schedule time for HotspotPeriodicLoginTask");
			}	
			
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception checking network status in schedulePeriodicLoginTask: " + e.toString());
		}
	}
	
	public void cancelPeriodicLogin() {
		try {
			Hotspot.hotspotLog("HotspotService", "canceling periodic login");
			mHotspotScheduler.cancelScheduleItem(HotspotPeriodicLoginTask.TYPE);
		} catch (Exception e) {
			Hotspot.hotspotLog("HotspotService", "Exception in cancelPeriodicLogin: " + e.toString());
		}
	}

    /**
     * Schedule active QOS test on current network.
     */
    public void activeQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "switching to active QoE");
            mHotspotQoE.setActive();
            mHotspotQoE.resetQosFailures(this);
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            // Switching to continuous active testing drops any pending run-once request.
            setSingleQosRun(false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in activeQosTest: " + e.toString());
        }
    }

    /**
     * Schedule passive QOS test on current network.
     */
    public void passiveQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "switching to passive QoE");
            mHotspotQoE.setPassive();
            mHotspotQoE.resetQosFailures(this);
            if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                schedulePeriodicQosTest();
            }
            setSingleQosRun(false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in passiveQosTest: " + e.toString());
        }
    }

    /**
     * Schedule one QOS test on current network.
     */
    public void singleQosTest() {
        singleQosTest(false);
    }

    /**
     * Schedule one QOS test on current network.
     * 
     * @param active <code>true</code> if Qos test is active type
     */
    public void singleQosTest(boolean active) {
        try {
            // A second single test request, made while the flag from the first is still set,
            // cancels the periodic QoS task instead of scheduling another one.
            if (singleQosTestRun()) {
                Hotspot.hotspotLog("HotspotService", "Ignoring single QoS: already run");
                cancelQosTest();
            } else {
                Hotspot.hotspotLog("HotspotService", "Scheduling single QoS test");
                if (active) {
                    mHotspotQoE.setActive();
                } else {
                    mHotspotQoE.setPassive();
                }
                mHotspotQoE.resetQosFailures(this);
                // The periodic task is scheduled only if none exists, so repeated requests do not
                // stack duplicate tasks.
                if (!mHotspotScheduler.scheduleItemExists(HotspotPeriodicQOSTask.TYPE)) {
                    schedulePeriodicQosTest();
                }
                // The run-once flag is persisted, so it survives a service restart. activeQosTest
                // and passiveQosTest clear it again.
                setSingleQosRun(true);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in singleQosTest: " + e.toString());
        }
    }

    /**
     * Record if QOS test must be run once flag
     * 
     * @param state <code>true</code> to set the flag or <code>false</code> to
     *            reset it
     */
    @SuppressLint("CommitPrefEdits")
    private void setSingleQosRun(boolean state) {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putBoolean("single-qos", state);
        // commit() writes synchronously, so a read right after this sees the new value.
        prefedit.commit();
    }

    /**
     * Get flag indicating if QoE test must be run once.
     * 
     * @return <code>true</code> if the flag is set, <code>false</code>
     *         otherwise.
     */
    public boolean singleQosTestRun() {
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        return prefs.getBoolean("single-qos", false);
    }

    /**
     * Cancel all QoE periodic scheduled tasks.
     */
    public void cancelQosTest() {
        try {
            Hotspot.hotspotLog("HotspotService", "canceling qos test");
            // Failures are reset after cancelling, so a later schedule starts from a clean count.
            mHotspotScheduler.cancelScheduleItem(HotspotPeriodicQOSTask.TYPE);
            // also clear out failures
            mHotspotQoE.resetQosFailures(this);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in cancelQosTest: " + e.toString());
        }
    }

    /**
     * Reset all external trigger scan counters and cancel radio control scans.
     */
    private void resetScanCounters() {
        try {
            // -1 is the value resetState also uses for these counters.
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.cancelRadioControlScans();
            mHotspotRadioControl.cancelRadioControlPowerDisconnectedScans();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in resetScanCounters: " + e.toString());
        }
    }

    /**
     * Record the current network.
     * 
     * @param ssid current network SSID
     * @param bssid current network BSSID
     */
    @SuppressLint("CommitPrefEdits")
    private void setCurrentNetwork(String ssid, String bssid) {
        try {
            mCurrentSsid = ssid;
            mCurrentBssid = bssid;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "current-ssid", mCurrentSsid);
            saveString(spe, "current-bssid", mCurrentBssid);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setCurrentNetwork: " + e.toString());
        }
    }

    /**
     * Restore last recorded current network.
     */
    private void restoreCurrentNetwork() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Missing keys restore as null, the same values resetState writes.
            mCurrentSsid = sp.getString("current-ssid", null);
            mCurrentBssid = sp.getString("current-bssid", null);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreCurrentNetwork: " + e.toString());
            mCurrentSsid = null;
            mCurrentBssid = null;
        }
    }

    /**
     * Get current network with incomplete terms and conditions agreement.
     * 
     * @return SSID associated with current pending terms and conditions
     *         agreement or <code>null</code>.
     */
    public SSID getTCSsid() {
        // Returns null unless both parts of the pending agreement are known.
        return (mTCSsid != null && mTCBssid != null ? new SSID(mTCSsid, mTCBssid) : null);
    }

    /**
     * Record current network with incomplete terms and conditions agreement.
     * Saved so it can be restored between service startups.
     * 
     * @param ssid network SSID
     * @param bssid network BSSID
     * @param bundle bundle with network state
     * @param scanStrikes number of consecutive misses during scan
     */
    @SuppressLint("CommitPrefEdits")
    final void setTCNetwork(String ssid, String bssid, Bundle bundle, int scanStrikes) {
        try {
            mTCSsid = ssid;
            mTCBssid = bssid;
            mTCBundle = bundle;
            mTCScanStrikes = scanStrikes;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "tc-ssid", mTCSsid);
            saveString(spe, "tc-bssid", mTCBssid);
            // Consecutive scan misses are persisted with the network, so the count continues
            // across service restarts.
            spe.putInt("tc-scan-strikes", mTCScanStrikes);
            // With no bundle, the stored msg and url are removed, so a later restore cannot attach
            // text from an earlier agreement.
            if (bundle != null) {
                saveString(spe, "tc-msg", bundle.getString("msg"));
                saveString(spe, "tc-url", bundle.getString("url"));
            } else {
                spe.remove("tc-msg");
                spe.remove("tc-url");
            }
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setTCNetwork: " + e.toString());
        }
    }

    /**
     * Get current network with incomplete terms and conditions agreement.
     * Information scooped from preferences.
     */
    private void restoreTCNetwork() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            mTCSsid = sp.getString("tc-ssid", null);
            mTCBssid = sp.getString("tc-bssid", null);
            mTCScanStrikes = sp.getInt("tc-scan-strikes", 0);
            // The pending agreement bundle is rebuilt only when both SSID and BSSID were stored.
            // msg and url are added only if they were saved.
            if (mTCSsid != null && mTCBssid != null) {
                Bundle bundle = new Bundle();
                bundle.putString("ssid", mTCSsid);
                bundle.putString("bssid", mTCBssid);
                String msg = sp.getString("tc-msg", null);
                if (msg != null) {
                    bundle.putString("msg", msg);
                }
                String url = sp.getString("tc-url", null);
                if (url != null) {
                    bundle.putString("url", url);
                }
                mTCBundle = bundle;
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreTCNetwork: " + e.toString());
            // On failure the SSID, BSSID and strike count are reset. A bundle built before the
            // failure is kept.
            mTCSsid = null;
            mTCBssid = null;
            mTCScanStrikes = 0;
        }
    }

    /**
     * Set Location BSSID
     * 
     * @param bssid location BSSID
     */
    @SuppressLint("CommitPrefEdits")
    public void setLocationBssid(String bssid) {
        try {
            mLocationBssid = bssid;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            saveString(spe, "location-bssid", bssid);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setLocationBssid: " + e.toString());
        }
    }

    /**
     * Get Location BSSID
     * 
     * @return location BSSID
     */
    public String getLocationBssid() {
        return mLocationBssid;
    }

    /**
     * Retrieve saved Location BSSID.
     */
    public void restoreLocationBssid() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Returns null when no location BSSID was ever saved.
            mLocationBssid = sp.getString("location-bssid", null);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreLocationBssid: " + e.toString());
            mLocationBssid = null;
        }
    }

    /**
     * Save last update time.
     * 
     * @param time update time
     */
    @SuppressLint("CommitPrefEdits")
    public void setLastUpdateTime(long time) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putLong("last-update-time", time);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setLastUpdateTime: " + e.toString());
        }
    }

    /**
     * Retrieve last update time.
     * 
     * @return last update time.
     */
    public long lastUpdateTime() {
        // Returns 0 both when no time was ever saved and when reading fails.
        long time = 0;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            time = sp.getLong("last-update-time", 0);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in lastUpdateTime: " + e.toString());
        }
        return time;
    }

    /**
     * Set bypass for failed AP blacklist
     * 
     * @param bypass <code>true</code> to enable bypass, false to re-enable
     *            blacklist
     */
    @SuppressLint("CommitPrefEdits")
    private void setBypassBlacklist(boolean bypass) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("bypass-blackist", bypass);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setBypassBlacklist: " + e.toString());
        }
    }

    /**
     * Are we currently bypassing failed AP blacklist?
     * 
     * @return <code>true</code> if bypassing
     */
    boolean bypassBlacklist() {
        // Defaults to not bypassing, both when unset and when reading fails.
        boolean bypass = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            bypass = sp.getBoolean("bypass-blackist", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in bypassBlacklist: " + e.toString());
        }
        return bypass;
    }

    /**
     * @param reenable <code>true</code> if re-enabling of ABC is required
     * @see #reenableAbc
     */
    @SuppressLint("CommitPrefEdits")
    private void setReenableAbc(boolean reenable) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("reenable-abc", reenable);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setReenableAbc: " + e.toString());
        }
    }

    /**
     * Determine if re-enabling of ABC is required.
     * 
     * @return <code>true</code> if re-enabling is required.
     */
    boolean reenableAbc() {
        // Defaults to false, both when unset and when reading fails.
        boolean reenable = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            reenable = sp.getBoolean("reenable-abc", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in reenableAbd: " + e.toString());
        }
        return reenable;
    }

    /**
     * Indicate an explicit manual connect was requested.
     * 
     * @param manual <code>true</code> indicates an explicit manual connect was
     *            requested
     * @see #manualConnect()
     */
    @SuppressLint("CommitPrefEdits")
    private void setManualConnect(boolean manual) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("manual-connect", manual);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setManualConnect: " + e.toString());
        }
    }

    /**
     * Was an explicit manual connect requested?
     * 
     * @return <code>true</code> if an explicit manual connect was requested.
     */
    public boolean manualConnect() {
        // Defaults to false, both when unset and when reading fails.
        boolean manual = false;
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            manual = sp.getBoolean("manual-connect", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in manualConnect: " + e.toString());
        }
        return manual;
    }

    /**
     * Set hotspot to use passive connections.
     * 
     * @param passive <code>true</code> to use passive connections
     */
    @SuppressLint("CommitPrefEdits")
    public void setPassiveMode(boolean passive) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("passive", passive);
            spe.commit();
            // The preference is saved even before the core object exists, so a later passiveMode()
            // call reflects it.
            if (mHotspot != null) {
                mHotspot.hotspotSetPassiveMode(passive);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setPassiveMode: " + e.toString());
        }
    }

    /**
     * Use passive connections?
     * 
     * @return <code>true</code> if service is configured to use passive
     *         connections
     */
    public boolean passiveMode() {
        // Starts as true, so any exception while reading the policy or preferences reports passive
        // mode.
        boolean passive = true;
        try {
            boolean defaultValue = false;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            int mode = mHotspotPolicy.getValueInteger("passive");
            Boolean defaultPassive = mContext.getResources().getBoolean(
                    R.bool.ds_passive_mode_default);
            // A policy value of -1 means the policy sets nothing, so the resource default applies.
            // A value of 0 means not passive and any positive value means passive. A stored
            // "passive" preference overrides all of these.
            if (mode == -1) {
                if (defaultPassive != null) {
                    defaultValue = defaultPassive;
                }
            } else if (mode > 0) {
                defaultValue = true;
            }
            passive = sp.getBoolean("passive", defaultValue);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in passiveMode: " + e.toString());
        }
        return passive;
    }

    /**
     * Is connection validation notification disabled?
     * 
     * @return <code>true</code> if notification is disabled.
     */
    public boolean cvnDisabled() {
        // Reports disabled until a policy exists or when reading it throws.
        boolean disabled = true;
        try {
            // policy may not be set up yet
            if (mHotspotPolicy != null) {
                disabled = mHotspotPolicy.getValueBoolean("cvn-disabled");
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in cvnDisabled: " + e.toString());
        }
        return disabled;
    }

    /**
     * Do we have an initial QoS test?
     * 
     * @return <code>true</code> if we have
     */
    public boolean getInitialQosTest() {
        return mInitialQoSTest;
    }

    /**
     * Set initial QoS test preference
     * 
     * @param flag value of initial QoS test
     */
    public void setInitialQosTest(boolean flag) {
        mInitialQoSTest = flag;
    }

    /**
     * Get current status.
     * 
     * @return current status
     */
    public int getCurrentStatus() {
        return mCurrentStatus;
    }

    /**
     * Set current status.
     * 
     * @param value current status
     */
    @SuppressLint("CommitPrefEdits")
    public void setCurrentStatus(int value) {
        try {
            // The previous status is always the value current just before this call. Both values
            // are persisted together, so a restore gets a matching pair.
            mPreviousStatus = mCurrentStatus;
            mCurrentStatus = value;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putInt("current-status", mCurrentStatus);
            spe.putInt("previous-status", mPreviousStatus);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setCurrentStatus: " + e.toString());
        }
    }

    /**
     * Get current status from preferences.
     */
    private void restoreCurrentStatus() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // -1 is both the field initializer and the default when nothing is stored, so a fresh
            // install and a reset look the same.
            mCurrentStatus = sp.getInt("current-status", -1);
            mPreviousStatus = sp.getInt("previous-status", -1);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreCurrentStatus: " + e.toString());
        }
    }

    /**
     * Set and save the clear blacklist value.
     * 
     * @param value <code>true</code> to clear the failed AP list
     */
    @SuppressLint("CommitPrefEdits")
    private void setClearBlacklist(boolean value) {
        try {
            // The field is updated even if the commit below fails, so memory and storage can then
            // disagree.
            mClearBlacklist = value;
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putBoolean("clear-blacklist", value);
            spe.commit();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in setClearBlacklist: " + e.toString());
        }
    }

    /**
     * Restore previous state of clear blacklist value
     */
    private void restoreClearBlacklist() {
        try {
            SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                    Activity.MODE_PRIVATE);
            // Defaults to false when nothing is stored.
            mClearBlacklist = sp.getBoolean("clear-blacklist", false);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in restoreClearBlacklist: " + e.toString());
        }
    }

    /**
     * Restore saved service level state upon launch of service. Resets the
     * state if restoring fails.
     */
    private void restoreStateOnCreate() {
        // Each restore helper defined in this class catches its own exceptions. So resetState runs
        // only when one of the other calls throws, for example the post-login, RSSI or
        // notification restore.
        try {
            restoreCurrentNetwork();
            restoreTCNetwork();
            mPostLoginInfo.restorePostLoginInfo();
            mHotspotRadioControl.restoreRssiRange();
            HotspotNotificationManager.getInstance().restoreNotificationInfo();
            restoreLocationBssid();
            restoreCurrentStatus();
            restoreClearBlacklist();
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception restoring saved state in onCreate: " + e.toString());
            resetState();
        }
    }

    /**
     * Reset transient service level state.
     */
    private void resetState() {
        try {
            // Clears both the fields and the persisted current network.
            setCurrentNetwork(null, null);
            mPostLoginInfo = new HotspotPostLoginInfo();
            mHotspotRadioControl.setRssiRange(1, 1);
            HotspotNotificationManager.getInstance().setNotificationInfo(null, 0, 0);
            setLocationBssid(null);
            setBypassBlacklist(false);
            setManualConnect(false);
            mHotspotRadioControl.setRemainingScreenUnlockScans(-1);
            mHotspotRadioControl.setRemainingExternalTriggerScans(-1);
            mHotspotRadioControl.setInitialExternalTriggerScans(-1);
            mHotspotRadioControl.setRemainingPowerDisconnectScans(-1);
            mHotspotRadioControl.setRemainingRadioControlScans(-1);
            mHotspotRadioControl.setWifiEnabledAtPowerEvent(false);
            // The QoE object must already exist here, otherwise this throws and the catch below
            // stops the remaining steps.
            mHotspotQoE.resetQos(this);
            // Runs last. Because of how setCurrentStatus works, the previous status becomes the
            // value that was current before the reset, not -1.
            setCurrentStatus(-1);
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception resetting state: " + e.toString());
        }
    }

    private void handleCredentialDelete(int cpid) {
        HotspotDB db = null;
        ArrayList<HotspotProfile> profiles;
        db = this.openHotspotDB(false, true);
        // If the database cannot be opened, nothing is deleted and there is nothing to close.
        if (db == null) {
            return;
        }
        try {
            profiles = db.getProfilesForCpid(cpid);
            if ((profiles == null) || (profiles.size() < 1))
                return;

            // The profiles are read before deletion, so the loop below still has their SSIDs and
            // keys after the database rows are gone.
            db.deleteProfile(null, cpid);

            /*
             * Remove the configured networks of the deleted profiles.
             */
            for (HotspotProfile prof : profiles) {
                // The second argument is true when the profile carried either a PSK or a WEP key.
                removeNetwork(new SSID(prof.ssid), prof.psk != null || prof.wepkey != null);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog("HotspotService", "Exception in handleCredentialDelete: " + e.toString());
        } finally {
            // This runs on every path after a successful open, including the early return for an
            // empty profile list.
            db.dbClose();
        }
    }

    /**
     * Static so that callers holding only a Context can read the value. Returns null when nothing
     * is stored.
     */
    public static String getFailedQosBssid(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        return prefs.getString("failed-qos-bssid", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void setFailedQosBssid(Context c, String bssid) {
        SharedPreferences prefs = c.getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = prefs.edit();
        prefedit.putString("failed-qos-bssid", bssid);
        prefedit.commit();
    }

    /**
     * Determine if X-DS-AGGREGATE-REPORT should be sent. The first call only
     * schedules the next report time.
     * 
     * @return boolean
     */
    @SuppressLint("CommitPrefEdits")
    private boolean handleAggregateReport() {
        boolean sendReport = false;

        Hotspot.hotspotLog("HotspotService",
                "Attempting to handle a X-DS-AGGREGATE-REPORT");

        // These checks run in order and each one returns false early. The schedule preference is
        // only read or written once all of them pass.
        if (!mServiceReady) {
            Hotspot.hotspotLog("HotspotService", 4, "X-DS-AGGREGATE-REPORT not sent - service is not ready.");
            return false;
        }
        // In airplane mode, a report can still go out if wifi is connected.
        if (HotspotRadioControl.isAirplaneMode(mContext)) {
            if (!CoreUtils.isWifiConnected(mContext, null)) {
                Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - in airplane mode with no wifi");
                return false;
            }
        }
        if (mReportThread != null) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - report thread null");
            return false;
        }
        if (getGlobalTCState() != 1) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - global TCs not accepted");
            return false;
        }
        SharedPreferences prefs = getSharedPreferences("hotspotservice", Activity.MODE_PRIVATE);
        long reportTime = prefs.getLong("next-aggregate-report", 0);
        // A stored time of 0 means nothing is scheduled yet. The first call only stores the next
        // due time and reports nothing.
        if (reportTime == 0) {
            // The interval is in seconds and the stored time is in milliseconds. With the default
            // 86400 seconds, the report becomes due 86,400,000 ms after now. Passing true here
            // also increments the failure count inside getReportingInterval.
            reportTime = System.currentTimeMillis()
                    + getReportingInterval(getReportFailures() > 0 ? true : false) * 1000;
            SharedPreferences.Editor prefedit = prefs.edit();
            prefedit.putLong("next-aggregate-report", reportTime);
            prefedit.commit();
            return false;
        } else if (reportTime > System.currentTimeMillis()) {
            Hotspot.hotspotLog("HotspotService", "X-DS-AGGREGATE-REPORT not sent - too soon elapsed time = "
                    + (reportTime - System.currentTimeMillis()));
            return false;
        }

        sendReport = (cvnDisabled() ? true : true);
        return sendReport;
    }

    /**
     * Save the report failure number
     * 
     * @param value number of failures
     */
    @SuppressLint("CommitPrefEdits")
    private void setReportFailures(int value) {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("report-failures", value);
        spe.commit();
    }

    /**
     * Increase the report failure number
     * 
     * @return the updated number of failures
     */
    @SuppressLint("CommitPrefEdits")
    private int incReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        // Read and write go through separate calls with no lock, so the increment is only correct
        // if callers do not overlap.
        int fails = sp.getInt("report-failures", 0);
        spe.putInt("report-failures", ++fails);
        spe.commit();
        return fails;
    }

    /**
     * @return the number of report failures
     */
    private int getReportFailures() {
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice",
                Activity.MODE_PRIVATE);
        return sp.getInt("report-failures", 0);
    }

    /**
     * Get the next reporting interval in seconds. If the last report failed the
     * failure count is increased and the failure delay is used while retries
     * remain.
     * 
     * @return the reporting interval
     */
    private long getReportingInterval(boolean failed) {
        int fails = 0;
        // Only a failed report increments the stored failure count. Calling this with true
        // therefore changes state, not just the returned value.
        if (failed) {
            fails = incReportFailures();
        }
        long delay;
        // Worked example with default policy values: failures 1 to 10 each get the 300 second
        // retry delay. The 11th failure gives 11 < 11, false, so the normal 86400 second interval
        // is used and the failure count goes back to 0.
        if (failed && (fails < mHotspotPolicy.getValueInteger("reporting-retries", 10) + 1)) {
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        } else {
            delay = mHotspotPolicy.getValueInteger("reporting-interval", 86400);
            setReportFailures(0);
        }

        // 30 days is 2,592,000 seconds. A policy interval above that is replaced by the failure
        // delay, not clamped to the limit.
        if (delay > 30 * 24 * 60 * 60) { /* upper sanity limit of 30 days */
            delay = mHotspotPolicy.getValueInteger("reporting-failure-delay", 300);
        }

        return delay;
    }

    int getNumNetworks(boolean secure) {
        int count = 0;
        List<WifiConfiguration> nets = mWm.getConfiguredNetworks();
        // A null list of configured networks counts as 0.
        if (nets != null) {
            for (WifiConfiguration cfg : nets) {
                // Counts only the networks whose secure state matches the argument, so true and
                // false together cover every configured network.
                if (isSecureConfiguration(cfg) == secure)
                    count++;
            }
        }
        return count;
    }

    /*
     * Print LTE in comma separated
     */
    public void printCommaSeparatedLTEStats(){
        // LTE statistics are logged only on an LTE network while a Wi-Fi SSID is recorded as
        // connected.
        if((mIntelligentNetworkManager != null) && HotspotRadioControl.isLTENetwork()){
            if((mCurrentSsid != null) && (mCurrentSsid.length() != 0)) { // only if connected

                boolean cur_secure=false;

                // If the security cannot be determined, cur_secure stays false and the stats are
                // logged as for an open network.
                try {
                    cur_secure = isSecure(mCurrentSsid, mCurrentBssid);
                }catch (SecurityUnknownException mse){
                    hotspotLog("HotspotService",6,"Security exception for "+mCurrentSsid);
                }
                // Log the lte signal for non-secure networks or during the periodic alive check
                if (!cur_secure || mDoingPeriodicAliveCheck) {
                    int cqi = LteStrengthMonitor.getLteCqi();
                    int rsrp = LteStrengthMonitor.getLteRsrp();
                    int rsrq = LteStrengthMonitor.getLteRsrq();
                    double rssnr = LteStrengthMonitor.getLteRssnr();
                    int rssi = LteStrengthMonitor.getLteRssi();
                    int asu = LteStrengthMonitor.getLteAsuLevel();

                    // The ASU value is turned into dBm by subtracting 140 and logged next to the
                    // reported RSRP for comparison. For example, an ASU of 50 gives -90.
                    int converted_rsrp = asu - 140;

                    int calculated_cqi = LteStrengthMonitor.getCalculatedLteCqi();

                    double filter_cqi = LteStrengthMonitor.getFilteredLteCqi();
                    double filter_rsrq = LteStrengthMonitor.getFilteredLteRsrq();

                    // The output is alternating name,value pairs in a fixed order. Keep the order
                    // if the log is parsed as CSV.
                    hotspotLog("LTE-Diagnostics", "CQI," + cqi + ",RSRP," + rsrp + ",RSRQ," + rsrq + ",RSSNR," + rssnr + ",RSSI," + rssi + ",calcRSRP," + converted_rsrp + ",calcCQI," + calculated_cqi +",filtCQI,"+filter_cqi+",filtRSRQ,"+filter_rsrq);
                }//secure
            }
        }
    }






    /**
     * Delete a network (wrapper), optionally adding the current QoE score to the log message.
     * @param  cand is the configuration of the network to delete
     * @param  logOnline if true, the current QoE score is logged as well
     * @return the result of the WiFiManager removal
     */
    private int removeNetwork(WifiConfiguration cand)
    {
        return removeNetwork(cand, false);
    }

    private int removeNetwork(WifiConfiguration cand, boolean logOnline)
    {
        // When logOnline is set, the current Wi-Fi QoE score is appended to the log line.
        hotspotLog("HotspotService", "Removed network netId = " + cand.networkId
                + " ssid = " + cand.SSID
                + (logOnline  ? (" QoE: " + HotspotQoE.getCurrentQosScore(this, "wifi")) : ""));


        return mWm.removeNetwork(cand.networkId);

    }



    public static void initLog(Context c)
    {
        // mLogName is set only by setLogFileName. Once initialization succeeds, later calls do
        // nothing, and a failed initialization is retried.
        if (mLogName == null)
        {
            Resources   r = c.getResources();
            Hotspot.setLoggingEnabled(r.getBoolean(R.bool.ds_logging));
            initLog(c, c.getString(R.string.app_name));
        }
    }

    /**
     * If a version change is detected, log files are renamed using the current time in seconds.
     * @param c the context
     * @param service the application name the log file name is derived from
     */
    protected static void initLog(Context c, String service)
    {
        try
        {
            // Get the last version, and store the new one.
            String prev_version = getLastVersion(c);
            // No stored version means this is a first run. Logs still get rotated, which moves
            // aside any file already in the storage root.
            boolean new_install = prev_version.isEmpty();
            if (new_install || !prev_version.equals(Hotspot.hotspotVersion()))
            {
                // The suffix is the current time in whole seconds. For example, "x.txt" becomes
                // "x_1234567890.txt". Both files rotated below share the same suffix.
                Long currSecondsSince1970 = (Long) (System.currentTimeMillis()/1000);  // get current time in seconds
                String log_file_w_ext = getLogFileName(c, service);
                // replace() swaps every ".txt" in the name, not just the extension.
                String dest_file_w_dir = log_file_w_ext.replace(".txt", "_" + currSecondsSince1970.toString() + ".txt");
                moveLogInSDRoot(log_file_w_ext, dest_file_w_dir);

                log_file_w_ext = "ds_eval_mode.txt";
                dest_file_w_dir = log_file_w_ext.replace(".txt", "_" + currSecondsSince1970.toString() + ".txt");
                moveLogInSDRoot(log_file_w_ext, dest_file_w_dir);

                // The version is stored only after both renames. If anything above throws, the
                // catch skips this line and convertLogFileName, so rotation and naming are retried
                // on the next call.
                setLastVersion(c, Hotspot.hotspotVersion());
            }

            // Set the log file name.
            convertLogFileName(c, service);
        }
        catch (Exception e)
        {
            hotspotLog("HotspotService", "Exception in initLog: " + e.toString());
        }
    }

    private static void convertLogFileName(Context c, String service_name)
    {
        // An empty service name falls back to this fixed name.
        String lc_log_name = "error_in_config";
        if (service_name.length() > 0)
        {
            // This is the same transform as getLogFileName but without ".txt". For example, "My
            // App" becomes "my_app".
            lc_log_name = service_name.toLowerCase().replace(" ", "_");
        }


        setLogFileName(c, lc_log_name);

        hotspotLog("HotspotService", Log.INFO,"convertLogFileName: normal log file name: " + lc_log_name);
    }

    private static String getLogFileName(Context c, String raw_name)
    {
        return raw_name.toLowerCase().replace(" ", "_") + ".txt";
    }


    // Set the log file that we want to use.
    private static void setLogFileName(Context c, String name)
    {
        hotspotSetLogFileName(c, name);
        mLogName = name;
        hotspotLog("HotspotService", Log.INFO,"setLogFileName: " + name);
    }

    private static void setLastVersion(Context c, String version)
    {
        // LAST_VERSION lives in the same "hotspotservice" prefs name as the other keys in this
        // class.
        new PrefsHelper(c, "hotspotservice", false).put("LAST_VERSION", version);
    }

    private static String getLastVersion(Context c)
    {
        // A default of "" marks a version that was never stored. initLog treats that as a new
        // install.
        return new PrefsHelper(c, "hotspotservice", true).get("LAST_VERSION", "");
    }

    private static String atSDRoot(String basename)
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + basename;
    }

    private static void moveLogInSDRoot(String src_basename, String dest_basename)
    {
        File src = new File(atSDRoot(src_basename));
        File dest = new File(atSDRoot(dest_basename));

        // An existing destination is never overwritten. Two rotations within the same second keep
        // the first copy, and a missing source is a no-op.
        if (src.exists() && !dest.exists())
        {
            boolean success = src.renameTo(dest);
            if (success) src.delete();
        }
    }

    public String getLogFileName()
    {
        // Same name as the static getLogFileName(c, app_name). mContext must be set before this is
        // called.
        return mContext.getString(R.string.app_name).toLowerCase().replace(" ", "_") + ".txt";
    }

    //---------------------------------------------------------------------------------------------------
    // isInProfileDb stuff
    //---------------------------------------------------------------------------------------------------

    // Falls back to the security of the current connection when the security is unknown
    protected boolean isInProfileDbAlt(SSID ssid, String bssid)
    {
        boolean ret = false;
        try
        {
            ret = isInProfileDb(ssid, bssid);
        }
        catch (SecurityUnknownException e)
        {
            // Only when the queried network is the current connection can the current connection's
            // security stand in. Both ssid and bssid must match, and bssid must be non-null.
            if (ssid.equals(mCurrentSsid) && bssid.equals(mCurrentBssid))
            {
                try
                {
                    boolean secure = isCurrentConnectionSecure();
                    ret = isInProfileDb(ssid, secure);
                }
                catch (SecurityUnknownException e2)
                {
                    hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - Failed to get security info for " + ssid.toString());
                    ret = false;
                }
            }
            else
            {
                hotspotLog("HotspotService", "isInProfileDbAlt @ CVN check - not current network " + ssid.toString());
                ret = false;
            }
        }
        return ret;
    }//isInProfileDbAlt

    //---------------------------------------------------------------------------------------------------
    // Network connection paths
    //---------------------------------------------------------------------------------------------------

    // isConnectedSsidManaged
    // 1. Are we configuring this network so we know about it
    // 2. Do we have this network in our profileDb
    private boolean isConnectedSsidManaged(SSID ssid, String bssid)
    {
        return isConnectedSsidManaged(ssid, bssid, false);
    }

    private boolean isConnectedSsidManaged(SSID ssid, String bssid, boolean use_inserted)
    {
        // Managed by default. This holds only when a scan entry exists and is managed or
        // preferred, and the network is inserted.
        boolean manage = true;

        ScanList sl = getScanList();
        ScanEntry se = sl.entry(ssid, bssid);
        boolean inserted = false;
        if (use_inserted)
        {
            // The network counts as inserted if its scan entry is flagged, or if it is
            // the SSID that the scan list recorded as inserted.
            if (se != null && se.inserted)
            {
                inserted = true;
            }
            else
            {
                SSID insSSID = sl.insertedSsid();
                if (ssid.equals(insSSID))
                {
                    inserted = true;
                }//equals
            }
        }//use_inserted
        else
        {
            // Without use_inserted, every network counts as inserted, so only the scan entry and
            // the profileDb decide.
            inserted = true;
        }

        // No scan entry, an entry that is neither managed nor preferred, or not inserted:
        // fall back to the profileDb with the same secure flag
        if ((se == null) || (!se.isManaged() && !se.isPreferred()) || !inserted)
        {
            boolean in_profile = false;

            // Gets the secure flag for ssid
            SSID secured_ssid = SSID.AddSecurity(mContext, ssid);

            // A null secure flag means the security is unknown. The bssid overload may then throw,
            // and any exception leaves in_profile false, so the network counts as unmanaged.
            Boolean secure = secured_ssid.secure();
            if (secure == null)
            {
                try
                {
                    in_profile = isInProfileDb(secured_ssid, bssid);
                }
                catch (Exception e)
                {

                }
            }
            else
            {
                in_profile = isInProfileDb(secured_ssid, secure.booleanValue());
            }

            // With use_inserted set, a network that is not inserted is never managed, even if it
            // is in the profileDb.
            if (!in_profile || !inserted)
            {
                manage = false;
            }
        }
        return manage;
    }

    public boolean isMobile4G(Context c)
    {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net_info = cm.getActiveNetworkInfo();
        if ((net_info != null) && (net_info.getType() == ConnectivityManager.TYPE_MOBILE))
        {
            // Subtype 13 is TelephonyManager.NETWORK_TYPE_LTE. Any other mobile subtype returns
            // false.
            if (net_info.getSubtype() == 13)
            {
                return true;
            }//TYPE_LTE
        }
        return false;
    }



    //---------------------------------------------------------------------------------------------------
    // shared prefs
    //---------------------------------------------------------------------------------------------------

    public long getShared(String id, long default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getLong(id, default_value);
    }


    public boolean getShared(String id, boolean default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean(id, default_value);
    }

    public String getShared(String id, String default_value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getString(id, default_value);
    }

    @SuppressLint("CommitPrefEdits")
    public void putShared(String id, long value)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(id, value);
        // This overload always commits immediately and never hands back an editor.
        spe.commit();
    }//putSharedLong

    public SharedPreferences.Editor putShared(String id, boolean value)
    {
        return putShared(id, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, boolean value, SharedPreferences.Editor spe, boolean apply)
    {
        // Batching works like this: pass a null editor with apply false to get an editor back, and
        // pass it to further calls. The last call, with apply true, commits synchronously and
        // returns null.
        if (spe != null)
        {
            spe.putBoolean(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();
            spe.putBoolean(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }
        return spe;
    }

    public SharedPreferences.Editor putShared(String id, int value)
    {
        return putShared(id, value, null, true);
    }

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, int value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            spe.putInt(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            spe.putInt(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//putSharedInt

    public SharedPreferences.Editor putShared(String id, String value)
    {
        return putShared(id, value, null, true);

    }//putSharedString

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor putShared(String id, String value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            spe.putString(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            spe.putString(id, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//putSharedString

    // Saves a string, or removes the key for a null value; commits when asked, otherwise returns the editor

    @SuppressLint("CommitPrefEdits")
    public SharedPreferences.Editor saveString(String key, String value, SharedPreferences.Editor spe, boolean apply)
    {
        if (spe != null)
        {
            saveString(spe, key, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        } else
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            spe = sp.edit();

            saveString(spe, key, value);
            if (apply)
            {
                spe.commit();
                spe = null;
            }
        }//spe
        return spe;
    }//saveStringPref

    private void saveString(SharedPreferences.Editor spe, String key, String value)
    {
        // A null value removes the key, so later reads return the caller's default.
        if (value == null)
        {
            spe.remove(key);
        } else
        {
            spe.putString(key, value);
        }
    }//saveString

    //---------------------------------------------------------------------------------------------------
    // Service notification
    //---------------------------------------------------------------------------------------------------

    public final void setEulaNoticeDisplayed(boolean displayed)
    {
        mEulaNoticeDisplayed = displayed;
    }

    public final boolean isEulaNoticeDisplayed()
    {
        return mEulaNoticeDisplayed;
    }

    public void postServiceNotification(String text, int msgid, int flags)
    {
        HotspotNotificationManager.getInstance().postNotification(text, msgid, flags);
    }

    @SuppressLint("CommitPrefEdits")
    private void setVpnRegistered(boolean regd)
    {
        // This uses the static mContext rather than this service, so mContext must already be set.
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);

        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", regd);
        spe.commit();
    }

    public boolean getVpnRegistered()
    {
        // Use 2-ary variant of getBoolean() here: if the key is missing,
        // we get false
        SharedPreferences sp = mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("com.ixvirio.hotspot.hotspotservice.VPN_REGISTERED", false);
    }

    //---------------------------------------------------------------------------------------------------
    // Misc service tasks
    //---------------------------------------------------------------------------------------------------


    /**
     * Start a wifi scan for another class to consume
     *
     */
    public void initWifiScan()
    {
        // From API 23 a scan needs location permission. Without it, no scan is started and nothing
        // is logged.
        if (haveLocationPermission() || (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) )
        {
            WiFiManager w = HotspotRadioControl.selectWiFiManager(mContext);
            if (w != null)
            {
                hotspotLog("HotspotService", "initWifiScan: doing one-off scan to get latest results ");
                w.startScan();
            }
        }
    }


    @SuppressLint("CommitPrefEdits")
    private void setEulaScreenDisplayedState(boolean displayed)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefedit = sp.edit();
        prefedit.putBoolean("eula-screen-displayed", displayed);
        prefedit.commit();
    }


    private boolean getEulaScreenDisplayedState()
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        return sp.getBoolean("eula-screen-displayed", false);
    }


    private void onEulaChange(final Intent intent)
    {
        int state = getGlobalTCState();
        // 1 means accepted and -1 means declined. Any other value is the initial, undecided state.
        if (state == 1)
        {
            hotspotLog("HotspotService", "User has accepted the EULA -- RPT_TOS_EVENT");
            // The acceptance time is recorded in milliseconds since 1970.
            mAnalyticsReporter.setValue("tos", System.currentTimeMillis());

            // Remove notification.
            HotspotNotificationManager.getInstance().hideGlobalTCNotification();

            // Check to see if there is something we can sign up for.
            checkAutoSignup();
        } else
        {
            if (state == -1)
            {
                hotspotLog("HotspotService", "User has DECLINED the EULA ");
                HotspotNotificationManager.getInstance().hideGlobalTCNotification();
            }
            else
            {
                hotspotLog("HotspotService", "EULA state is initial (neither accepted nor declined) ");

                // A missing extra counts as not displayed, which leads to the status bar
                // notification being shown.
                boolean eula_screen_is_displayed = intent.getBooleanExtra("displayed", false);
                hotspotLog("HotspotService", "EULA screen is " + (eula_screen_is_displayed ? "" :"not ") + "displayed");

                // Track whether or not the EULA screen is displayed. If it is not, we show
                // a notification in the status bar.
                setEulaScreenDisplayedState(eula_screen_is_displayed);

                // No need for the EULA screen up timer anymore.  Cancel it.
                cancelEULANoticeAlarm();

                if (eula_screen_is_displayed)
                {
                    hotspotLog("HotspotService", "Hiding EULA notification");
                    HotspotNotificationManager.getInstance().hideGlobalTCNotification();

                }
                else
                {
                    hotspotLog("HotspotService", "Showing EULA notification");
                    HotspotNotificationManager.getInstance().showGlobalEULA();
                }

                // Reset the session stats after the prefs are set.
                mSessionReporter.resetStats();

                if(mHotspot != null) {
                    mHotspot.hotspotEasywifiNetworkEnableLocally();
                } else {
                    hotspotLog("HotspotService", Log.WARN, "onEulaChange - Can't call hotspotEasywifiNetworkEnableLocally.");
                }

                if(mHotspotRadioControl != null) {
                    // The periodic radio check is scheduled only when there is no WiFiManager or
                    // Wi-Fi is off, and the check is enabled.
                    if (((mWm == null) || (! mWm.isWifiEnabled())) && (mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()))
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                } else {
                    hotspotLog("HotspotService", Log.WARN, "onEulaChange - Can't call schedulePeriodicRadioControlCheck.");
                }
            }
        }

        return;
    }

    //------------------------------------------------------------------------
    // Opt-In
    //------------------------------------------------------------------------


    public void enableServices(boolean ads, boolean connectivity)
    {

        // Connectivity can only be enabled together with ads. Turning ads off turns both off.
        if (ads)
        {
            setOptInAdsEnabled(true);

            if (connectivity)
            {
                setOptInConnectivityEnabled(true);

                SSID currentSsid  = SSID.getCurrentSSID(this);
                SSID announcedSsid = getAnnouncedCandidateNetwork();

                // Auto-connect is tried only when Wi-Fi is not connected and an announced network
                // is stored.
                if (currentSsid == null && announcedSsid != null)
                {
                    hotspotLog("HotspotService", Log.INFO, "enableServices - Looking for announced ssid of " + announcedSsid.fullString());

                    ScanList scanList = getScanList();
                    List<ScanEntry> activeScanEntries = scanList.getActive();

                    if (activeScanEntries != null && activeScanEntries.size() > 0)
                    {
                        for (ScanEntry se : activeScanEntries)
                        {
                            SSID ssid = se.ssid;
                            if (ssid.equals(announcedSsid))
                            {
                                hotspotLog("HotspotService", Log.INFO, "enableServices - Found AP that matches our announced network in active scanlist.  Attempting connection.");
                                doConnectTo(ssid.getHexSsid(), ssid.getBssid(), false);
                                // Only the first active entry matching the announced network is
                                // tried.
                                break;
                            }
                        }
                    } else
                    {
                        hotspotLog("HotspotService", Log.INFO, "enableServices - No active scan entries.  Can't match announced ssid.");
                    }
                } else
                {
                    hotspotLog("HotspotService", Log.INFO, "enableServices - No announced ssid or already connected to wifi.  Do nothing.");
                }
            } else
            {
                setOptInConnectivityEnabled(false);
            }
        } else
        {
            setOptInAdsEnabled(false);
            setOptInConnectivityEnabled(false);
        }
        // The announcement is cleared on every path, so it is used at most once, and after any
        // connect attempt.
        clearAnnouncedCandidateNetwork();
    }


    boolean getOptInEnabled()
    {
        Resources r = getResources();
        return r.getBoolean(R.bool.ds_optin_enabled);
    }

    private boolean getOptInAdsEnabledDefault()
    {
        Resources r = getResources();

        return mHotspotPolicy.getValueBoolean("ads-enabled-default", r.getBoolean(R.bool.ds_optin_ads_enabled_default));
    }

    private void setOptInAdsEnabled(boolean enabled)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putBoolean("ads-enabled", enabled);
        se.commit();
    }


    boolean getOptInAdsEnabled()
    {
        boolean enabled = true;
        // When opt-in is disabled, the service counts as enabled whatever is stored. Otherwise the
        // stored choice wins over the policy value, which wins over the resource default.
        if (getOptInEnabled())
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            if (sp.contains("ads-enabled"))
            {
                enabled = sp.getBoolean("ads-enabled", true);
            } else
            {
                enabled = getOptInAdsEnabledDefault();
            }
        }
        return enabled;
    }


    private boolean getOptInConnectivityEnabledDefault()
    {
        Resources r = getResources();

        return mHotspotPolicy.getValueBoolean("connectivity-enabled-default", r.getBoolean(R.bool.ds_optin_connectivity_enabled_default));
    }

    private void setOptInConnectivityEnabled(boolean enabled)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putBoolean("connectivity-enabled", enabled);
        se.commit();
    }

    boolean getOptInConnectivityEnabled()
    {
        boolean enabled = true;
        // Same precedence as getOptInAdsEnabled: opt-in off means enabled, then the stored choice,
        // then the policy, then the resource default.
        if (getOptInEnabled())
        {
            SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
            if (sp.contains("connectivity-enabled"))
            {
                enabled = sp.getBoolean("connectivity-enabled", true);
            } else
            {
                enabled = getOptInConnectivityEnabledDefault();
            }
        }
        return enabled;
    }

    private void clearAnnouncedCandidateNetwork()
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.remove("announced-candidate-network-ssid");
        se.remove("announced-candidate-network-bssid");
        se.remove("announced-candidate-network-security");
        se.commit();
    }

    // Used by announceCandidateNetwork() - Opt-in flow.
    private void setAnnouncedCandidateNetwork(SSID ssid)
    {
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        SharedPreferences.Editor se = sp.edit();
        se.putString("announced-candidate-network-ssid", ssid.getHexSsid());
        se.putString("announced-candidate-network-bssid", ssid.getBssid());
        // The security must be known here. putBoolean takes a primitive, so a null secure() cannot
        // be stored.
        se.putBoolean("announced-candidate-network-security", ssid.secure());
        se.commit();
    }

    SSID getAnnouncedCandidateNetwork()
    {
        SSID ssid = null;
        SharedPreferences sp = getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
        String s_ssid = sp.getString("announced-candidate-network-ssid", null);
        String s_bssid = sp.getString("announced-candidate-network-bssid", null);
        boolean s_security = sp.getBoolean("announced-candidate-network-security", false);

        // Both ssid and bssid must be stored to rebuild the network. A missing security flag reads
        // as not secure.
        if (s_ssid != null && s_bssid != null)
        {
            // The stored ssid is the hex form written by setAnnouncedCandidateNetwork.
            ssid = new SSID(s_ssid, s_bssid, s_security);
        }
        return ssid;
    } //getAnnouncedCandidateNetwork

    // Advertise opportunity to associate to a network.
    void announceCandidateNetwork(SSID ssid)
    {
        Intent i = new Intent("com.ixvirio.hotspot.CANDIDATE_NETWORK");
        // setPackage limits the broadcast to receivers in this application.
        i.setPackage(getPackageName());
        i.putExtra("ssid", ssid.getReadableSsid());
        sendBroadcast(i);

        // The broadcast carries the readable SSID, while the prefs keep the hex SSID, BSSID and
        // security for enableServices.
        setAnnouncedCandidateNetwork(ssid);
    }//announceCandidateNetwork

    @SuppressLint("NewApi")
    private class HotspotNetworkCallback extends ConnectivityManager.NetworkCallback{
        Network mNetwork;
        private Object mSync = new Object();
        @Override
        public void onAvailable(Network network){
            Hotspot.hotspotLog("HotspotService","NetCallback:onAvailable() => "+network.toString());
            // The network is stored before notify, so a thread woken from block() sees it.
            mNetwork = network;
            synchronized(mSync){
                mSync.notify();
            }
        }
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities){
            Hotspot.hotspotLog("HotspotService","NetCallback:onCapabilitiesChanged()");
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLinkPropertiesChanged(): "+linkProperties.toString());
        }
        @Override
        public void onLosing(Network network, int maxMsToLive){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLosing()");
        }
        @Override
        public void onLost(Network network){
            Hotspot.hotspotLog("HotspotService","NetCallback:onLost()");
        }

        /**
         * Waits at most 1000 ms. If onAvailable fired before this call, its notify is lost and the
         * full second elapses. Callers must still check network() for null afterwards.
         */
        public void block() throws InterruptedException{
           synchronized(mSync){
              mSync.wait(1000);
           }
        }
        public Network network(){
           return mNetwork;
        }
    }
//
// Broadcast Receiver
//
    private class HotspotBroadcastReceiver extends BroadcastReceiver {
// queue these for dequeuing later.
        public void onReceive(Context context, Intent intent) {
            try {
                incrementOutstandingThreads("ON_RECEIVE_MSG");
                HotspotMQueue.HotspotMQueueMsg msg = new HotspotMQueue.HotspotMQueueMsg();
                msg.obj = intent;
                msg.what = 1;
                mMq.enqueue(msg);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to queue intent in HotspotBroadcastReceiver.onReceive()");
            }
        }
// for really processing these intents.
        private void handleIntent(Context context, Intent intent) {
            try {
                Hotspot.hotspotLog("HotspotService","recieved intent:"+intent.getAction());
                processIntent(context,intent);
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "Exception trying to process intent in HotspotBroadcastReceiver.onReceive()");
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
        }
        @SuppressLint("CommitPrefEdits")
        private void processIntent(Context context, Intent intent) {
            SharedPreferences prefs;

            String package_ = intent.getPackage();
            String action = intent.getAction();

            // A null action throws here; handleIntent catches and logs it. SCREEN_ON passes
            // whatever its package. Every other action must name this app's package explicitly, so
            // an intent with no package set is dropped.
            if (!action.equals(Intent.ACTION_SCREEN_ON) && ((package_ == null) || (!package_.equals(context.getPackageName())))) {
                Hotspot.hotspotLog("HotspotService", String.format("HotspotBroadcastReceiver: foreign intent (%s), returning", intent.getAction()));
                return;
            }

            HotspotService svc = HotspotService.getInstance();

            if (svc != null) {
                int globalTandCState = svc.getGlobalTCState();
                Hotspot.hotspotLog("HotspotService", "process Intent T&C State=" + globalTandCState);
                // The EULA notice is shown again on every processed intent until T&C is accepted
                // or mEulaNoticeDisplayed is set.
                if (!svc.getGlobalTCAccepted() && !svc.mEulaNoticeDisplayed) {
                    HotspotNotificationManager.getInstance().showGlobalEULA();
                }
            }
            if (handleAggregateReport()) {
                hotspotAggregateReport();
            }

            Hotspot.hotspotLog("HotspotService", "Received: " + action);

            // The map must be filled before the switch, because handleHotspotState receives
            // IntentMap.get(action).
            initialiseIntentMap();

            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    Hotspot.hotspotLog("HotspotService", "Received Screen ON");
                    runSchedulerNow(true);
                    break;
                case "com.ixvirio.hotspot.LOGIN_STARTED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED":
                case "com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL":
                case "com.ixvirio.hotspot.LOGIN_FAILED":
                case "com.ixvirio.hotspot.LOGIN_NO_ACCOUNT":
                case "com.ixvirio.hotspot.LOGIN_NONE_REQUIRED":
                case "com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT":
                case "com.ixvirio.hotspot.LOGIN_SUCCESSFUL":
                case "com.ixvirio.hotspot.LOGOUT_FAILED":
                case "com.ixvirio.hotspot.LOGOUT_STARTED":
                case "com.ixvirio.hotspot.LOGOUT_COMPLETED":
                case "com.ixvirio.hotspot.ALIVE":
                case "com.ixvirio.hotspot.NOT_ALIVE":
                case "com.ixvirio.hotspot.ALIVE_STARTED":
                    handleHotspotState(IntentMap.get(action), intent);
                    break;
                case "com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY":
                    //
                    // Server asked for a new registration: reset signup and VPN state and forget the device id.
                    //
                    setSignupComplete(false);
                    setVpnRegistered(false);
                    // The device id is overwritten with null, and apply() writes it
                    // asynchronously.
                    prefs = mContext.getSharedPreferences("hotspot", Context.MODE_PRIVATE);
                    SharedPreferences.Editor spe = prefs.edit();
                    saveString(spe, "device-id", null);
                    spe.apply();
                    registrationStateChanged("unknown", false);
                    break;
                case "com.ixvirio.hotspot.REGISTRATION_CHANGE":
                    String state = intent.getStringExtra("registered");
                    Hotspot.hotspotLog("HotspotService", "Registration state: " + state);
                    registrationStateChanged(state, true);
                    // The alive-check timer restarts on every registration change.
                    mAliveCheckStart = System.currentTimeMillis();
                    break;
                case "com.ixvirio.hotspot.SOFTWARE_UPDATE":
                    HotspotNotificationManager.getInstance().displayUpdateNotification(R.drawable.ds_status_alert, intent);
                    break;
                case "com.ixvirio.hotspot.CONFIG_UPDATE":
                    handlePolicyUpdates(context,intent);
                    break;
                case "com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE":
                    {
                        boolean success = intent.getBooleanExtra("success", false);
                        if (success) {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Successful device properties update.  Clearing update flag.");
                            setDevicePropertiesNeedUpdate(context, false);
                        } else {
                            Hotspot.hotspotLog("HotspotService", Log.INFO, "Device properties update failed; will try again later");
                        }
                        // The counter is decremented and signup finished on both success and
                        // failure, so this intent must arrive once for each update it pairs with.
                        decrementOutstandingThreads("Hotspot Register (Update)");
                        finishSignup(true);
                        break;
                    }
            }
        }
        private void handlePolicyUpdates(Context context, Intent intent) {
            HotspotPolicy old_policy;
            mHotspotPolicy.reloadPolicy();
            Hotspot.CoreConfiguration cfg  = initializeCoreConfig();
            mHotspot.reloadHotspotPolicy(cfg);

            mLowCostMode.refreshPolicy(mHotspotPolicy);
            try {

                Hotspot.hotspotLog("HotspotService", "NEW CONFIG: " + mHotspotPolicy.toString());
                // old_policy is built after reloadPolicy() and is the baseline for every "changed"
                // test below. A block runs only when the old and new value of its key differ, so
                // resending an unchanged policy leaves those blocks idle.
                old_policy = new HotspotPolicy(mContext, true);
                Hotspot.hotspotLog("HotspotService", "OLD CONFIG: " + old_policy.toString());
                TrafficStats.setMobileInterfaces(mHotspotPolicy.getValueString("mobile-interfaces"));
                TrafficStats.setAllStatsPolicies( mHotspotPolicy.getDictOfDicts("traffic-stats"));
                int new_cpid = mHotspotPolicy.getValueInteger("ewfn-cpid");
                // EWFN_CPID is assigned before cpidChanged() runs, so that check sees the new
                // value.
                if (new_cpid != EWFN_CPID){
                    EWFN_CPID = new_cpid;
                    if (cpidChanged()){
                        handleCpidChange();
                    }
                }
                if (mHotspotConnectionHistory != null) {
                    int newcap = mHotspotPolicy.getValueInteger("connection-history-capacity");
                    // A zero or negative capacity from policy is ignored and the current capacity
                    // is kept.
                    if (newcap > 0 && mHotspotConnectionHistory.getCapacity() != newcap) {
                        mHotspotConnectionHistory.setCapacity(newcap);
                    }
                }
                mWifiQoEOverride.updatePolicy();
                mIntelligentNetworkManager.updatePolicy();
                //
                // Disable notifications if config is set false
                //
                HotspotNotificationManager nmgr = HotspotNotificationManager.getInstance();
                if (!nmgr.notificationsEnabled()) {
                    nmgr.hideNotification(true);
                }
                //
                // Enable/disable throughput test if mentioned in the policy
                //
                if (mHotspotPolicy.getValueBoolean("network-throughput-test-enabled")) {
                    mHotspotStatistics.scheduleThroughputTest();
                } else {
                    mHotspotStatistics.cancelThroughputTest();
                }
                //
                // Enable/disable location history module if mentioned in the policy
                //
                if (mHotspotRadioControl.isRadioControlLocationHistoryEnabled() && haveLocationPermission()) {
                    if (mHotspotConnectionHistory == null) {
                        Hotspot.hotspotLog("HotspotService", "enabling HotspotConnectionHistory");
                        // Both size arguments get the same policy capacity value.
                        mHotspotConnectionHistory = new HotspotConnectionHistory(
                            mHotspotPolicy.getValueInteger("connection-history-capacity"),
                            mHotspotPolicy.getValueInteger("connection-history-capacity"),
                            false,
                            false,
                            Hotspot.deviceId());
                        // With CVN disabled, a connection-state update is pushed once right after
                        // the history is created.
                        if (cvnDisabled()) {
                            handleConnectionHistoryConnectionStateChange(null);
                        }
                    } else if (mHotspotConnectionHistory.isDisabled()) {
                        mHotspotConnectionHistory.reopen(false);
                        mHotspotConnectionHistory.setDisabled(false);
                    }
                } else if (!mHotspotRadioControl.isRadioControlLocationHistoryEnabled()) {
                    if (mHotspotConnectionHistory != null) {
                        mHotspotConnectionHistory.setDisabled(true);
                        mHotspotConnectionHistory.removeDatabase();
                    } else {
                        HotspotConnectionHistory.removeDatabase(mServiceContext);
                    }
                }

                //
                // If max shade has changed, update core and clear Blacklist
                //
                if (old_policy.getValueInteger("max-grey-shade")
                    != mHotspotPolicy.getValueInteger("max-grey-shade")) {
                    // The core gets the new shade first. Then T&C state and the blacklist are
                    // cleared so entries judged under the old shade go away.
                    mHotspot.hotspotSetMaxGreyShade(mHotspotPolicy.getValueInteger("max-grey-shade"));
                    // Now clear the blacklist
                    Hotspot.hotspotLog("HotspotService", "Grey shade from server changed - clear permanent blacklist");
                    clearTCState();
                    getScanList().clearBlacklist();
                }
                //
                // If passive mode has changed then update core and UI
                //
                if (old_policy.getValueInteger("passive")
                    != mHotspotPolicy.getValueInteger("passive")) {
                    boolean mode = false;

                    int configmode = mHotspotPolicy.getValueInteger("passive");
                    boolean passiveModeDefault = context.getResources().getBoolean(R.bool.ds_passive_mode_default);
                    //
                    //  Passive mode, config values: 1 = on, 0 = off -1 = default
                    //  For default use the build resource value
                    //
                    if (configmode < 0) {
                        mode = passiveModeDefault;
                    } else if (configmode > 0) {
                        mode = true;
                    }

                    setPassiveMode(mode);
                    Hotspot.hotspotLog("HotspotService", "X-Radio Passive mode changed to: " + mode);
                    HotspotNotificationManager hnm = HotspotNotificationManager.getInstance();
                    if (mode) {
                        mOftSeenStore.reset();
                        // -1 with true clears every network from the preferred list.
                        trimPreferredList(-1, true);        // Remove all networks
                        cancelQosTest();
                        hnm.hideNotification(true);
                        hnm.hideTCNotification();
                        if (!persistentPostLoginMessages()) {
                            hnm.hidePostLoginNotification();
                        }
                        updateUI(old_policy);
                    } else {
                        hnm.showNotification();
                        updateUI(old_policy);
                        if (!mLowCostMode.getOneQosPerSessionEnabled()){
                            activeQosTest();
                        }
                    }
                    // XRadio on/off follows passive mode.
                    mHotspotRadioControl.turnRadioControl(!mode);
                }
                //
                // Handle change in CVN disabled (or change in passive mode as follows CVN)
                //
                if (old_policy.getValueBoolean("cvn-disabled")
                    != mHotspotPolicy.getValueBoolean("cvn-disabled")) {
                    // Only a positive passive value counts here. -1 counts as not passive whatever
                    // the build default is.
                    boolean new_mode = (mHotspotPolicy.getValueBoolean("cvn-disabled")
                        || (mHotspotPolicy.getValueInteger("passive") > 0));
                    if (new_mode) {
                        // Now disabled
                        trimPreferredList(-1, true);        // Remove all networks
                        Hotspot.hotspotLog("HotspotService", "CVN now disabled by policy");
                        updateUI(old_policy);
                        SharedPreferences prefs = HotspotService.this.getSharedPreferences("hotspotservice", 0);
                        // The credential is deleted for the cpid stored in "hotspotservice" prefs,
                        // falling back to EWFN_CPID when none is stored.
                        mHotspot.hotspotCredentialDelete(prefs.getInt("cpid", EWFN_CPID));
                    } else {
                        // Now enabled
                        Hotspot.hotspotLog("HotspotService", "CVN now enabled by policy");
                        updateUI(old_policy);
                        if (!mHotspot.hotspotEasywifiNetworkEnable(EWFN_CPID, false)) {
                            Hotspot.hotspotLog("HotspotService", "enableEasywifiForAccount failure");
                            // This return leaves handlePolicyUpdates at once. It skips the rest of
                            // the policy steps, the carrier check and the receiver re-registration
                            // at the end.
                            return;
                        }
                    }
                }
                // Update min/max RSSI
                //
                if (old_policy.getValueInteger("rssi-limit-min")
                    != mHotspotPolicy.getValueInteger("rssi-limit-min")
                    || old_policy.getValueInteger("rssi-limit-max")
                    != mHotspotPolicy.getValueInteger("rssi-limit-max")){
                    mHotspotRadioControl.setRssiRange(mHotspotPolicy.getValueInteger("rssi-limit-min"),
                                                      mHotspotPolicy.getValueInteger("rssi-limit-max"));
                    Hotspot.hotspotLog("HotspotService","mRssiMin/mRssiMax changed: min is "+mHotspotRadioControl.getRssiMin()+" max is "+mHotspotRadioControl.getRssiMax());
                }
                //
                //set radio control periodic check in case policy is changed
                //
                if (old_policy.getValueInteger("radio-control-policy-poll-period")
                    != mHotspotPolicy.getValueInteger("radio-control-policy-poll-period")){
                    // only reschedule while Wi-Fi is off and the periodic check is enabled
                    if (!mWm.isWifiEnabled() &&
                        mHotspotRadioControl.isRadioControlPeriodicCheckEnabled()){
                        mHotspotRadioControl.schedulePeriodicRadioControlCheck();
                    }
                }

                //
                //enable or disable radio control in case a newer policy enables or disables it
                //
                if (old_policy.getValueInteger("radio-control-enable-disable")
                    != mHotspotPolicy.getValueInteger("radio-control-enable-disable")){
                    // 0 means off and any other value means on. Each branch switches only when the
                    // current state differs.
                    if (mHotspotPolicy.getValueInteger("radio-control-enable-disable") == 0){
                        if (mHotspotRadioControl.isRadioControlOn()){
                            mHotspotRadioControl.turnRadioControl(false);
                        }
                    }else{
                        if (!mHotspotRadioControl.isRadioControlOn()){
                            mHotspotRadioControl.turnRadioControl(true);
                        }
                    }
                }
                //
                // Remove networks that are no longer in the partner preferred networks list
                //
                String pold = old_policy.getValueString("preferred-partners-networks");
                String pnew = mHotspotPolicy.getValueString("preferred-partners-networks");
                // Both lists are comma-separated. trim() strips only the ends, so "a, b" yields
                // the entry " b". Entries match by exact string. Example: old "a,b,c", new "a,c"
                // removes only b.
                if ((pold != null) && (pnew != null)) {
                    if (!pold.equals(pnew)) {
                        String[] oldssids = pold.trim().split(",");
                        String[] newssids = pnew.trim().split(",");
                        for (String ossid : oldssids) {
                            boolean found = false;
                            for (String nssid : newssids) {
                                if (nssid.equals(ossid)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);
                                removeNetwork(new SSID(ossid), false);
                            }
                        }
                    }
                } else {
                    // New list absent: every old entry is removed. Old list absent: nothing is
                    // removed.
                    if (pold != null) {
                        String[] oldssids = pold.trim().split(",");
                        for (String ossid : oldssids) {
                            Hotspot.hotspotLog("HotspotService", "removed from partner preferred networks " + ossid);
                            removeNetwork(new SSID(ossid), false);
                        }
                    }
                }
                //
                // And finally allow UI to update
                //
                updateUI(old_policy);
                //
                //see if the safetynet property has changed
                //
                boolean enabled_old = old_policy.getValueBoolean("safetynet-enabled");
                boolean enabled_new = mHotspotPolicy.getValueBoolean("safetynet-enabled");
                // VPN setup or teardown happens only when the flag flips. Registration is skipped
                // if already registered.
                if (enabled_new && !enabled_old){
                    if (!getVpnRegistered()){
                        initVPNController();
                        Hotspot.hotspotLog("HotspotService","VPN: SafetyNet switched on by new policy - registering for VPN  ");
                        registerForVpn();
                    }
                } else if (!enabled_new && enabled_old){
                    deinitVPNController();
                }
                //
                // Handle policy changes for auto credentials
                //
                HotspotAutoCredentialHandler.getInstance().handlePolicyChange(old_policy);

                //
                // Handle updates to the Blackhole state
                //
                Blackhole.getInstance().updatePolicy();
            } catch (Exception e) {
                Hotspot.hotspotLog("HotspotService", "update config error: " + e.toString());
                Hotspot.hotspotLogStackTrace("HotspotService", e);
            }
            // If the carrier is not allowed, all notifications are hidden and InvalidCarrier goes
            // only to this app's package. The receiver is not re-registered in that case.
            if (!HotspotRadioControl.isCarrierAllowed(mContext)) {
                HotspotNotificationManager.getInstance().hideNotification (true);
                HotspotNotificationManager.getInstance().hideTCNotification();
                HotspotNotificationManager.getInstance().hidePostLoginNotification();
                Intent newIntent = new Intent("com.ixvirio.hotspot.HotspotService.InvalidCarrier");

                newIntent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(newIntent);
            } else {
                try {
                doDbUpdateCheck();
                } catch (Exception e) {
                Hotspot.hotspotLogStackTrace("HotspotService", e);
                }

                // Unregister comes first, so register() never adds this receiver a second time.
                unregister();
                register();
            }
        }

        /**
         * Registered through LocalBroadcastManager, so these actions are received only from
         * broadcasts sent within this process. Keep this list in step with the cases in
         * processIntent.
         */
        public void register() {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NO_ACCOUNT");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NONE_REQUIRED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_SUCCESSFUL");
            intentFilter.addAction("com.ixvirio.hotspot.LOGIN_NEED_TC_ACCEPT");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.LOGOUT_COMPLETED");
            intentFilter.addAction("com.ixvirio.hotspot.ALIVE");
            intentFilter.addAction("com.ixvirio.hotspot.NOT_ALIVE");
            intentFilter.addAction("com.ixvirio.hotspot.ALIVE_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.REGISTRATION_CHANGE");
            intentFilter.addAction("com.ixvirio.hotspot.SERVER_REGISTER_NOTIFY");
            intentFilter.addAction("com.ixvirio.hotspot.SOFTWARE_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.CONFIG_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.DEVICE_PROPERTIES_UPDATE");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_STARTED");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_FAILED");
            intentFilter.addAction("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_SUCCESSFUL");
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.registerReceiver(this,intentFilter);
        }

        public void unregister() {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mContext);
            lbm.unregisterReceiver(this);
        }
    }

}
