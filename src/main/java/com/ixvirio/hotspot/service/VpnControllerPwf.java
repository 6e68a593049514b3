package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.ixvirio.common.PrefsHelper;
import com.ixvirio.hotspot.core.Crypto;
import com.ixvirio.hotspot.core.Hotspot;
import com.privatewifi.pwfvpnsdk.IPwfAPIService;
import com.privatewifi.pwfvpnsdk.IPwfStatusCallback;
import com.privatewifi.pwfvpnsdk.PwfAPIService;
import com.privatewifi.pwfvpnsdk.PwfAPIService.VpnApiStatus;
import com.privatewifi.pwfvpnsdk.PwfAPIService.VpnMgrErrorType;
import com.privatewifi.pwfvpnsdk.PwfAPIService.VpnNetworkState;
import com.privatewifi.pwfvpnsdk.PwfAPIService.VpnServicesStatus;
import com.privatewifi.pwfvpnsdk.PwfAPIService.VpnUsageStatus;
import com.privatewifi.pwfvpnsdk.app.Init;
import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse.RangeServiceSetting;
import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse.Service;
import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse.ServiceSetting;
import com.privatewifi.pwfvpnsdk.services.pojo.SetService;
import com.privatewifi.pwfvpnsdk.services.pojo.UsageResponse.Session;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controls the Private WiFi VPN service.
 */
public class VpnControllerPwf {

	private static final String TAG = VpnControllerPwf.class.getSimpleName();

	/** The application context. */
	private Context mContext;

	/** The Private WiFi Service API. */
	private IPwfAPIService mPwfService;

	/** The VPN client token required by the API. */
	private String mVpnClientToken;

	/** The most recent status reported by the API. */
	private VpnApiStatus mPwfApiStatus;

	/** The most recent network state reported by the API. */
	private VpnNetworkState mPwfNetworkState;

	/** Semaphore used to indicate if there is a connection attempt in progress. */
	private Semaphore mConnectionAttempt;

	/** Flag set when API reports that is ready for connection activation. */
	private AtomicBoolean mConnectionReady;

	/** Object used to signal connection ready. */
	private Object mConnectionReadyLock;

	/** Flag set when API reports that is has been activated. */
	private AtomicBoolean mConnectionActivated;

	/** Object used to signal connection activated. */
	private Object mConnectionActivatedLock;

	/** The permission granted result value. */
	public static final int PERMISSION_OK = 1;

	/** The permission canceled result value. */
	public static final int PERMISSION_CANCELED = 2;

	/** The unknown permission result value. */
	public static final int PERMISSION_UNKNOWN = 0;

	/** The permission flow setup state value. */
	public static final int SETUP_LOGIN                     = 1;
	/** The permission flow vpn start state value. */
	public static final int START_VPN                       = 2;
	/** The permission flow vpn permission request value. */
	public static final int REQUEST_PERMISSIONS             = 3;
	/** The permission flow password encryption state value. */
	public static final int SETUP_LOGIN_WITH_ENCRYPTED_PASSWORD = 4;

	/** ID of ad block service. You can get this ID from the Services list. Full list of services can be retrieved
	 * by calling getServicesList. */
	public static final String AD_BLOCKING_SERVICE_ID = "100000";

	/** ID of parental control service. You can get this ID from the Services list. Full list of services can be
	 * retrieved  by calling getServicesList. */
	public static final String PARENTAL_CONTROL_SERVICE_ID = "1000";

	/** ID of encryption service. You can get this ID from the Services list. Full list of services can be
	 * retrieved  by calling getServicesList. */
	public static final String ENCRYPTION_SERVICE_ID = "1000000";

	/** ID of compression service. You can get this ID from the Services list. Full list of services can be
	 * retrieved  by calling getServicesList. */
	public static final String COMPRESSION_SERVICE_ID = "10";
	/** ID of compression service setting. You can get this ID from the settings list of compression
	 * service (from the get compression service call). */
	public static final String COMPRESSION_SERVICE_RANGE_SETTING_ID = "1";

	//
	// Preferences related
	//
	/**
	 * The settings bundle prefix use by all prefs settings
	 */
	private static final String SETTINGS_BUNDLE = "vpn";

	/**
	 * The key name used in the settings to store the save username
	 */
	private static final String SAVED_USERNAME = "saved-username";

	/**
	 * The key name used in the settings to store the save password
	 */
	private static final String SAVED_PASSWORD = "saved-password";

	/**
	 * The key name used in the settings to store the value for the last safetynet permission revocation
	 * (used to eliminate retry in short period.)
	 */
	private static final String LAST_PERMISSION_REVOCATION = "last-permission-revocation";

	private static final String CURRENT_SESSION_START = "current-session-start";

	/**
	 * The number of milliseconds to wait for the VPN to become activation ready or fully activated.
	 */
	private static final long VPN_ACTIVATION_PERIOD = 60 * 1000;

	/**
	 * Constructor
	 *
	 * Setup references to other framework objects.  Initialize any framework objects that will
	 * be required at startup.
	 */
	public VpnControllerPwf(Context context) {
		mContext = context;
		mPwfService = null;
		mVpnClientToken = context.getString(R.string.ds_vpn_client_token);
		mPwfApiStatus = null;
		mPwfNetworkState = null;
		// A single permit, taken with tryAcquire in startVpn.
		mConnectionAttempt = new Semaphore(1);
		mConnectionReady = new AtomicBoolean(false);
		mConnectionReadyLock = new Object();
		mConnectionActivated = new AtomicBoolean(false);
		mConnectionActivatedLock = new Object();
		mConnectionThread = null;
	} // constructor

	/**
	 * Without a running HotspotService the count is not changed and only a warning is logged.
	 */
	private void incrementServiceThreads(String tag) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			service.incrementOutstandingThreads(tag);
		} else {
			Hotspot.hotspotLog(TAG, Log.WARN, "incrementServiceThreads - service has gone away.");
		}
	} // incrementServiceThreads

	private void decrementServiceThreads(String tag) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			service.decrementOutstandingThreads(tag);
		} else {
			Hotspot.hotspotLog(TAG, Log.WARN, "decrementServiceThreads - service has gone away.");
		}
	} // decrementServiceThreads

	/**
	 * Call to launch a connection attempt.
	 */
	public void vpnConnect() {
		//
		// Do not attempt to connect if we are inside the permission revocation retry period.
		//
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			// The policy value is in seconds and is scaled to milliseconds; for example, 300
			// becomes 300000. With the default of 0 the check never blocks. With no stored
			// revocation, tLastRevocation is 0 and the difference is the full epoch time, so that
			// doesn't block either.
			long retryPeriod = (service.getHotspotPolicy().getValueInteger("safetynet-permissions-retry-period",
					0) * 1000L);
			PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, true);
			long tLastRevocation = ph.get(LAST_PERMISSION_REVOCATION, 0L);
			long tNow = System.currentTimeMillis();
			if ((tNow - tLastRevocation) < retryPeriod) {
				Hotspot.hotspotLog(TAG, Log.INFO, "vpnConnect - Inside permission retry period.  Aborting " +
						"connection.");
				return;
			}
		}

		//
		// Only attempt a connection if the API is in the proper state.
		//
		if ((mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_NO_PERMISSION) ||
				(mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING) ||
				(mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED)) {
			Hotspot.hotspotLog(TAG, Log.WARN, "vpnConnect - not in right state to attempt connection. " +
					" mPwfApiStatus = " + mPwfApiStatus + ", mPwfNetworkState = " + mPwfNetworkState);
			return;
		}

		//
		// Make sure the VPN is registered
		//
		if (mPwfApiStatus == VpnApiStatus.VPN_NOT_READY_TO_ACTIVATE) {
			vpnRegister();
		}

		//
		// Proceed with connection attempt.
		//
		Hotspot.hotspotLog(TAG, Log.INFO, "vpnConnect - attempting connection.");
		// This does not connect. It opens the permission activity with START_VPN as its request
		// code. startVpn() runs later, from handlePermissionResponse, and only on PERMISSION_OK.
		prepareStartProfile(START_VPN);
	} // vpnConnect

	/**
	 * Register the VPN using the current credentials.
	 */
	private void vpnRegister() {
		String key = getKey();
		if ((key != null) && (!key.isEmpty())) {
			String username = getVpnUsername(key);
			String password = getVpnPassword(key);
			if ((username != null) && (password != null)) {
				Hotspot.hotspotLog(TAG, Log.INFO, "vpnRegister - username = [redacted], " +
						"password = [redacted]");
				mPwfService.setupUserAccount(username, password);
			} else {
				Hotspot.hotspotLog(TAG, Log.WARN, "vpnRegister - failed.  No credentials.");
			}
		} else {
			Hotspot.hotspotLog(TAG, Log.WARN, "vpnRegister - failed.  No key.");
		}
	} // vpnRegister

	/**
	 * Disconnect the VPN.  The VPN may be in different states such a connection in progress or already
	 * established.  Take the appropriate actions based on the current state.
	 */
	public void vpnDisconnect() {
		// The field is copied to a local first because the connection thread nulls it in its
		// finally block, possibly between the null check and interrupt().
		Thread t = mConnectionThread;
		if ((t != null) && (t.isAlive())) {
			Hotspot.hotspotLog(TAG, Log.INFO, "vpnDisconnect - interrupt current connection attempt thread.");
			t.interrupt();
		} else if ((mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING) ||
				(mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED) ||
				(mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_DISCONNECTED)) {
			Hotspot.hotspotLog(TAG, Log.INFO, "vpnDisconnect - no current connection attempt thread.  " +
					"Call deactivate directly.");
			deactivateService();
		} else {
			Hotspot.hotspotLog(TAG, Log.WARN, "vpnDisconnect - not in right state to attempt disconnect. " +
					"mPwfNetworkState = " + mPwfNetworkState);
		}
	} // vpnDisconnect

	private void deactivateService() {
		IPwfAPIService service = mPwfService;
		if (service != null) {
			service.vpnDeactivate();
		}
	} // deactivateService

	public void vpnDestroy() {
		Hotspot.hotspotLog(TAG, Log.INFO, "vpnDestroy()");
		if (mPwfService != null) {
			// The callback is unregistered while the reference is still held. Afterwards
			// isVpnServiceRunning reports false.
			mPwfService.unregisterStatusCallback(mCallback);
			mPwfService = null;
		}
		unbindService();
	} // vpnDestroy

	/**
	 * Initialize the VPN API.
	 *
	 * @param ctx Context
	 */
	public static void vpnInit(Context ctx) {
		Hotspot.hotspotLog(TAG, Log.INFO, "vpnInit() - context: " + ctx);
		// The same client token resource as the constructor reads.
		Init.initSDK(ctx, ctx.getString(R.string.ds_vpn_client_token));
	} // vpnInit

	/**
	 * Setup VPN when hotspot service starts.
	 */
	public void vpnCreate() {
		Hotspot.hotspotLog(TAG, Log.INFO, "vpnCreate()");
		Intent startIntent = new Intent(mContext, PwfAPIService.class);
		// The service is started before binding so it stays running after unbindService until it
		// is stopped.
		mContext.startService(startIntent);
		bindService();
	} // vpnCreate()

	private void bindService() {
		// bind to service
		Intent bindIntent = new Intent(mContext, PwfAPIService.class);
		mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	} // bindService()

	private void unbindService() {
		mContext.unbindService(mConnection);
	} // unbindService()

	/**
	 * Thread which waits for an established connection.
	 */
	private Thread mConnectionThread;

	/**
	 * Start attempting to establish a VPN connection.
	 */
	private void startVpn() {
		//
		// Launch the connection thread so that we can go back to the main loop.  It will wait for
		// completion and handle associated actions once complete.
		//
		if (!mConnectionAttempt.tryAcquire()) {
			Hotspot.hotspotLog(TAG, Log.INFO, "startVpn - " +
					"Connection already in progress.  Ignore subsequent request.");
			return;
		}
		mConnectionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//
					// First, wait for the indication that the API is ready to activate the connection
					//
					Hotspot.hotspotLog(TAG, Log.INFO, "VPN Connection Attempt - " +
							"wait for API to be ready.");
					long tStart = System.currentTimeMillis();
					boolean successfulWakeup;
					synchronized (mConnectionReadyLock) {
						// The flag is checked under the same lock the callback uses to set it and
						// notify, so a ready report that arrived before this thread got here is
						// not lost. Without the check the thread would sleep the full period.
						if (mConnectionReady.get()) {
							successfulWakeup = true;
						} else {
							mConnectionReadyLock.wait(VPN_ACTIVATION_PERIOD);
							// determine successful wakeup based on the continuation flag
							successfulWakeup = mConnectionReady.get();
						}
					}
					long tNow = System.currentTimeMillis();
					if (!successfulWakeup && ((tNow - tStart) >= VPN_ACTIVATION_PERIOD)) {
						Hotspot.hotspotLog(TAG, Log.WARN, "VPN Connection Attempt - timeout while " +
								"waiting for API to be ready.  Deactivating ...");
						deactivateService();
						return;
					}
					Hotspot.hotspotLog(TAG, Log.INFO, "VPN Connection Attempt - API is ready to " +
							"activate.  Attempting to activate.");

					//
					// Next, let the API activate the connection and wait for either an activated
					// status or a timeout.
					//
					long tStart1 = System.currentTimeMillis();
					IPwfAPIService pwfService = mPwfService;
					if (pwfService == null) {
						return;
					}
					pwfService.vpnActivate();
					boolean successfulWakeup1;
					synchronized (mConnectionActivatedLock) {
						if (mConnectionActivated.get()) {
							successfulWakeup1 = true;
						} else {
							mConnectionActivatedLock.wait(VPN_ACTIVATION_PERIOD);
							// determine successful wakeup based on the continuation flag
							successfulWakeup1 = mConnectionActivated.get();
						}
					}
					long tNow1 = System.currentTimeMillis();
					if (!successfulWakeup1 && ((tNow1 - tStart1) >= VPN_ACTIVATION_PERIOD)) {
						Hotspot.hotspotLog(TAG, Log.WARN, "VPN Connection Attempt - timeout while " +
								"waiting for activation.  Deactivating ...");
						deactivateService();
						return;
					}

					//
					// The activation attempt succeeded.  Mark the session as started and, on devices
					// earlier than Lollipop, report success to HotspotService directly.
					//
					Hotspot.hotspotLog(TAG, Log.INFO, "VPN Connection Attempt - activation attempt " +
							"success.");
					vpnSessionHelperStart();
					// Below API 21, success is reported to HotspotService directly by this intent.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						Hotspot.hotspotLog(TAG, Log.INFO, "VPN Connection Attempt - " +
								"send success since we are on device earlier than Lollipop.");
						Intent intent = new Intent(
								"com.ixvirio.hotspot.HotspotService.VpnState");
						intent.putExtra("result", true);
						intent.setPackage(mContext.getPackageName());
						mContext.startService(intent);
					}
				} catch (InterruptedException e) {
					//
					// If we get interrupted, deactivate the service immediately.
					//
					Hotspot.hotspotLog(TAG, Log.WARN, "VPN Connection Attempt - interrupted while " +
							"waiting for connection.  Deactivating ...");
					deactivateService();
				} finally {
					// The field is cleared before the permit is released, so a new attempt never
					// finds a stale thread reference from this one.
					mConnectionThread = null;
					mConnectionAttempt.release();
					decrementServiceThreads("VPN Connection Attempt");
				}
			}
		});
		// The count is raised before start(), so the decrement in the thread's finally block can
		// never run ahead of it.
		incrementServiceThreads("VPN Connection Attempt");
		mConnectionThread.start();
	} // startVpn

	/**
	 * Initiates the start Profile process.
	 *
	 * Launches the VPN permission container activity with the given request code.
	 *
	 * @param state - one of the state constants such as START_VPN.
	 */
	private void prepareStartProfile(int state) {
		Intent containerActivityIntent = new Intent(mContext, VpnPermissionContainerActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
		// replaces any permission activity already open in that task.
		containerActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		containerActivityIntent.putExtra("requestCode", state);
		mContext.startActivity(containerActivityIntent);
	} // prepareStartProfile

	public void handlePermissionResponse(int result, boolean targetNetworkStillPresent) {
		Hotspot.hotspotLog(TAG, Log.INFO, "handleVpnResponse - result = " + result +
				", targetNetworkStillPresent = " + targetNetworkStillPresent);
		switch (result) {
			case PERMISSION_OK:
				//
				// We got the necessary permission to proceed.  Start a connection attempt.
				//
				if (targetNetworkStillPresent) {
					startVpn();
				}
				break;
			case PERMISSION_CANCELED:
				// Record the time so that automatic re-connection is held off for the retry period.
				PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, false);
				// Counted as a revocation, so vpnConnect stays quiet for the policy retry period.
				ph.put(LAST_PERMISSION_REVOCATION, System.currentTimeMillis());
				break;
			default:
				break;
		} // switch
	} // handlePermissionResponse

	public boolean isVpnServiceRunning() {
		return (mPwfService != null);
	} // isVpnServiceRunning

	public boolean isVpnConnected() {
		return((mPwfService != null) && (mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED));
	} // isVpnConnected

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Hotspot.hotspotLog(TAG, Log.INFO, "onServiceConnected");
			// obtain reference to the service
			mPwfService = PwfAPIService.LocalBinder.class.cast(service).getService();
			mPwfService.registerStatusCallback(mCallback);
			List<String> neededPermissions = mPwfService.getNonGrantedPermissions();
			// Missing permissions are only logged. The VPN API reports NO_PERMISSION through its
			// state callback.
			if (!neededPermissions.isEmpty()) {
				Hotspot.hotspotLog(TAG, Log.WARN, "onServiceConnected - missing required permissions: " +
						neededPermissions.toString());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Hotspot.hotspotLog(TAG, Log.INFO, "onServiceDisconnected");
			// service has crashed, or been killed by the system or user
			mPwfService = null;
		}
	};

	private IPwfStatusCallback mCallback = new IPwfStatusCallback() {

		@Override
		public void onVpnErrorCallback(VpnMgrErrorType vpnMgrErrorType, String additionalInfo) {
			Hotspot.hotspotLog(TAG, Log.ERROR, "onVpnErrorCallback - type: " + vpnMgrErrorType +
					", message: " + additionalInfo);
			switch (vpnMgrErrorType) {
				// The revocation time is stored so that vpnConnect holds off for the policy retry
				// period. The case then falls through on purpose, so the pending attempt is
				// interrupted like the other connect errors.
				case VPN_CONNECT_ERROR_PERMISSION_REVOKED: {
					PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, false);
					ph.put(LAST_PERMISSION_REVOCATION, System.currentTimeMillis());
				}
				// deliberate fall thru
				case VPN_CONNECT_ERROR_CANNOT_CONNECT_TO_ANY_SERVER:
				case VPN_CONNECT_ERROR_LOCKDOWN_MODE:
				case VPN_CONNECT_ERROR_PERMISSION:
					//
					// If we are waiting on a connection attempt to the API, interrupt that thread
					// so it can exit cleanly.
					//
					if (mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING) {
						Thread t = mConnectionThread;
						if ((t != null) && (t.isAlive())) {
							Hotspot.hotspotLog(TAG, Log.INFO, "onVpnErrorCallback - " +
									"interrupt current connection attempt thread.");
							t.interrupt();
						}
					}
					break;
				default:
					// nothing to do. these errors do not require interrupt for establishment attempt
					break;
			} // switch
		} // onVpnErrorCallback

		@Override
		public void onVpnNetworkStateCallback(
				VpnNetworkState vpnNetworkState) {
			VpnNetworkState oldState = mPwfNetworkState;
			mPwfNetworkState = vpnNetworkState;
			Hotspot.hotspotLog(TAG, Log.INFO, "onVpnNetworkStateCallback - " + vpnNetworkState.toString());
			switch (vpnNetworkState) {
				case VPN_NETWORK_STATE_NO_PERMISSION:
				case VPN_NETWORK_STATE_DISCONNECTED:
				case VPN_NETWORK_STATE_SECURE:
				case VPN_NETWORK_STATE_UNSECURE:
				case VPN_NETWORK_STATE_DEACTIVATING:
					// The start time stored on success acts as the marker for a live session.
					// Clearing it here means repeated down states send only one "result=false"
					// intent per session.
					if (vpnSessionHelperRunning()) {
						vpnSessionHelperEnd();
						//
						// Inform the Hotspot service that the connection is now down, except on
						// Lollipop through Marshmallow.
						//
						if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ||
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
							Hotspot.hotspotLog(TAG, Log.INFO, "onVpnNetworkStateCallback - " +
									"inform service we think we lost vpn on pre-L or post-M device.");
							Intent intent = new Intent(
									"com.ixvirio.hotspot.HotspotService.VpnState");
							intent.putExtra("result", false);
							intent.setPackage(mContext.getPackageName());
							mContext.startService(intent);
						}
					}
					break;
				case VPN_NETWORK_STATE_ACTIVATED:
					// initialize application if we are in initial "activated" state
					if (oldState == null) {
						// get usage sessions
						mPwfService.getUsageSessionsForLastNDays(1);
					} else if (oldState != VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED) {
						mPwfService.getServicesList();
					}
					break;
				default:
					break;
			} // switch
			// The flag is set and notify() is called under the lock the connection thread waits
			// on. Any state other than ACTIVATED clears the flag, so a later attempt waits for a
			// fresh activation report rather than reusing an old one.
			synchronized (mConnectionActivatedLock) {
				if (mPwfNetworkState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED) {
					mConnectionActivated.set(true);
					mConnectionActivatedLock.notify();
				} else {
					mConnectionActivated.set(false);
				}
			}
		} // onVpnNetworkStateCallback

		@Override
		public void onVpnAPIStatusCallback(VpnApiStatus vpnApiStatus) {
			VpnApiStatus oldStatus = mPwfApiStatus;
			mPwfApiStatus = vpnApiStatus;
			Hotspot.hotspotLog(TAG, Log.INFO, "onVpnAPIStatusCallback - " + vpnApiStatus);
			switch (vpnApiStatus) {
				case VPN_NOT_READY_TO_ACTIVATE:
					vpnRegister();
					break;
				case VPN_READY_TO_ACTIVATE:
					try {
						String deviceId = mPwfService.getDeviceId();
						Hotspot.hotspotLog(TAG, Log.INFO, "onVpnAPIStatusCallback - deviceId: " + deviceId);
						// The services list is fetched only on a change into READY, not on
						// repeated READY reports.
						if (oldStatus != VpnApiStatus.VPN_READY_TO_ACTIVATE) {
							mPwfService.getServicesList();
						}
					} catch (SecurityException e) {
						Hotspot.hotspotLog(TAG, Log.ERROR, "onVpnAPIStatusCallback - has a permission " +
								"been revoked?");
					}
					break;
				default:
					break;
			} // switch
			// The flag is set and notified under the lock the connection thread waits on. Any
			// other status clears it, so the next attempt waits for a new ready report.
			synchronized (mConnectionReadyLock) {
				if (mPwfApiStatus == VpnApiStatus.VPN_READY_TO_ACTIVATE) {
					mConnectionReady.set(true);
					mConnectionReadyLock.notify();
				} else {
					mConnectionReady.set(false);
				}
			}
		} // onVpnAPIStatusCallback

		@Override
		@SuppressWarnings("PMD.UseVarargs")
		public void onUsageSessionsReceivedCallback(
				VpnUsageStatus vpnUsageStatus, List<Session> currentDeviceSessions,
				List<Session> allDevicesSessions) {
			// A null list counts as empty. The first entry is logged as the latest session, and
			// more than one entry gets a warning.
			int size = (currentDeviceSessions == null ? 0 : currentDeviceSessions.size());
			if (size == 0) {
				Hotspot.hotspotLog(TAG, Log.INFO, "onUsageSessionsReceivedCallback - "
						+ "vpnUsageStatus = " + vpnUsageStatus + ", " + "no sessions.");
			} else {
				Session currSession = currentDeviceSessions.get(0);
				if (size == 1) {
					Hotspot.hotspotLog(TAG, Log.INFO, "onUsageSessionsReceivedCallback - "
							+ "vpnUsageStatus = " + vpnUsageStatus + ", "
							+ "currentSession = " + currSession);
				} else {
					Hotspot.hotspotLog(TAG, Log.WARN, "onUsageSessionsReceivedCallback - "
							+ "vpnUsageStatus = " + vpnUsageStatus + ", "
							+ "Warning: more than 1 current session, latestSession = " + currSession);
				}
			}
		} // onUsageSessionsReceivedCallback

		@Override
		@SuppressWarnings("PMD.UseVarargs")
		public void onServicesReceivedCallback(VpnServicesStatus vpnServicesStatus,
											   List<Service> services) {

			String text = "vpnServicesGetStatus = " + vpnServicesStatus + ", services = " + services;

			List<SetService> servicesToActivate = new LinkedList<SetService>();
			boolean setServices = false;
			if (services != null) {
				String compressionLevelText = null;
				for (Service service : services) {
					String id = service.getId();
					if (COMPRESSION_SERVICE_ID.equals(id)) {
						List<ServiceSetting> settings = service.getSettings();
						for (ServiceSetting setting : settings) {
							if (COMPRESSION_SERVICE_RANGE_SETTING_ID.equals(setting.getId())) {
								compressionLevelText = "Compression level range settings: ";
								RangeServiceSetting specificSetting =
										RangeServiceSetting.class.cast(setting);
								compressionLevelText += "min value: " +
										specificSetting.getRangeInfo().getMin();
								compressionLevelText += "max value: " +
										specificSetting.getRangeInfo().getMax();
								compressionLevelText += "current value: " +
										specificSetting.getCurrentValue();
							}
						}
						// Compression and encryption are always added to the request.
						// enableServices is called only if at least one of them is inactive
						// (getActive() == 0). When both are active, or neither is listed, nothing
						// is sent.
						if (service.getActive() == 0) {
							setServices = true;
						}
						SetService setService = new SetService();
						setService.setId(COMPRESSION_SERVICE_ID);
						servicesToActivate.add(setService);
					} else if (ENCRYPTION_SERVICE_ID.equals(id)) {
						if (service.getActive() == 0) {
							setServices = true;
						}
						SetService setService = new SetService();
						setService.setId(ENCRYPTION_SERVICE_ID);
						servicesToActivate.add(setService);
					}
				}
				if (compressionLevelText != null) {
					text += "\n" + compressionLevelText;
				}
			}
			Hotspot.hotspotLog(TAG, Log.INFO, "onServicesReceivedCallback - " + text);
			if ((setServices) && (!servicesToActivate.isEmpty())) {
				Hotspot.hotspotLog(TAG, Log.INFO, "onServicesReceivedCallback - " +
						"enabling services: " + servicesToActivate);
				mPwfService.enableServices(servicesToActivate);
			}
		}

		@Override
		public void onServicesEnabledCallback(VpnServicesStatus vpnServicesStatus) {
			Hotspot.hotspotLog(TAG, Log.INFO, "onServicesEnabledCallback - " +
					"vpnServiceSetStatus = " + vpnServicesStatus);
		}
	}; // mCallback

	//
	// Section to manage user credentials.
	//
	/**
	 * Save vpn credentials, encrypted with the service key, and register the VPN.
	 *
	 * @param username
	 *            username to save.
	 * @param password
	 *            password to encrypted and save.
	 * @return true if a key was available and the credentials were saved.
	 */
	public boolean saveVpnCredentials(String username, String password) {
		String key = getKey();
		boolean result = false;
		// The key comes from HotspotService.getSig(). With no service or an empty key nothing is
		// saved and false is returned.
		if ((key != null) && (!key.isEmpty())) {
			// The credentials are committed synchronously in setVpnCredentials before vpnRegister
			// reads them back, so registration sees the new values.
			setVpnCredentials(key, username, password);
			vpnRegister();
			result = true;
		}
		return result;
	} // saveVpnCredentials

	private String getKey() {
		String result = null;
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			result = service.getSig();
		}
		return result;
	} // getKey

	/**
	 * Set vpn credentials.
	 *
	 * @param key
	 *            key is used to encrypt the password of the user.
	 * @param username
	 *            username to save.
	 * @param password
	 *            password to encrypted and save.
	 */
	private void setVpnCredentials(String key, String username, String password) {
		// Create or retrieve the shared preference object.
		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefedit = prefs.edit();
		// encrypting username and password
		byte[] usernameCipher = Crypto.encryptMsg(username, key);
		// Base64 makes the ciphertext storable as a preference string. Reading it back needs the
		// same key that was used here.
		String savedUsername = Base64.encodeToString(usernameCipher, Base64.DEFAULT);
		prefedit.putString(SAVED_USERNAME, savedUsername);
		byte[] passwordCipher = Crypto.encryptMsg(password, key);
		String savedPassword = Base64.encodeToString(passwordCipher, Base64.DEFAULT);
		prefedit.putString(SAVED_PASSWORD, savedPassword);
		// Commit the edits!
		prefedit.commit();
	} // setVpnCredentials

	/**
	 * Get username.
	 *
	 * @param key used to decrypt username.
	 * @return String - the decrypted username.
	 */
	private String getVpnUsername(String key) {
		String username = null;
		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		String savedUsername = prefs.getString(SAVED_USERNAME, null);
		// If nothing is stored, null is returned, and vpnRegister then skips registration.
		if (savedUsername != null) {
			// Base64 decoding the username
			byte[] usernameCipher = Base64.decode(savedUsername, Base64.DEFAULT);
			// decrypting the username
			if (usernameCipher != null) {
				username = Crypto.decryptMsg(usernameCipher, key);
			}
		}
		return username;
	} // getVpnUsername

	/**
	 * Get password.
	 *
	 * @param key
	 *            key to decrypt password.
	 * @return String - the decrypted password.
	 */
	private String getVpnPassword(String key) {
		String password = null;
		SharedPreferences prefs = mContext.getSharedPreferences(SETTINGS_BUNDLE, Context.MODE_PRIVATE);
		String savedPassword = prefs.getString(SAVED_PASSWORD, null);
		if (savedPassword != null) {
			// Base64 decoding the password
			byte[] passwordCipher = Base64.decode(savedPassword, Base64.DEFAULT);
			// decrypting the password
			if (passwordCipher != null) {
				password = Crypto.decryptMsg(passwordCipher, key);
			}
		}
		return password;
	} // getVpnPassword
	//
	// END Section to manage user credentials.
	//
	//
	// VPN Session helper functions.
	//
	private void vpnSessionHelperStart() {
		PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, false);
		ph.put(CURRENT_SESSION_START, System.currentTimeMillis());
	}

	private boolean vpnSessionHelperRunning() {
		PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, true);
		long tSessionStart = ph.get(CURRENT_SESSION_START, 0L);
		// A stored start of 0 means no session, which is the value vpnSessionHelperEnd writes.
		return (tSessionStart != 0);
	}

	private void vpnSessionHelperEnd() {
		PrefsHelper ph = new PrefsHelper(mContext, SETTINGS_BUNDLE, false);
		ph.put(CURRENT_SESSION_START, 0L);
	}
	//
	// End VPN Session helper functions.
	//
} // class VpnControllerPwf
