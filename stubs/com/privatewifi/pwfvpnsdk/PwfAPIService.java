// Stand-in for the Private WiFi VPN SDK (no registry serves it): the VPN API service. It keeps the
// account state, the network state, the offered services and the usage sessions; activate and
// deactivate move the network state, and every change is reported to the registered status
// callbacks on the main thread. It carries no tunnel: that is the device's VPN, not this code's.
package com.privatewifi.pwfvpnsdk;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.privatewifi.pwfvpnsdk.app.Init;
import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse;
import com.privatewifi.pwfvpnsdk.services.pojo.GetServicesResponse.RangeServiceSetting;
import com.privatewifi.pwfvpnsdk.services.pojo.SetService;
import com.privatewifi.pwfvpnsdk.services.pojo.UsageResponse.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PwfAPIService extends Service {

	public enum VpnApiStatus { VPN_NOT_READY_TO_ACTIVATE, VPN_READY_TO_ACTIVATE }

	public enum VpnNetworkState {
		VPN_NETWORK_STATE_NO_PERMISSION, VPN_NETWORK_STATE_DISCONNECTED, VPN_NETWORK_STATE_SECURE,
		VPN_NETWORK_STATE_UNSECURE, VPN_NETWORK_STATE_ACTIVATING, VPN_NETWORK_STATE_ACTIVATED,
		VPN_NETWORK_STATE_DEACTIVATING
	}

	public enum VpnMgrErrorType {
		VPN_CONNECT_ERROR_PERMISSION, VPN_CONNECT_ERROR_PERMISSION_REVOKED,
		VPN_CONNECT_ERROR_CANNOT_CONNECT_TO_ANY_SERVER, VPN_CONNECT_ERROR_LOCKDOWN_MODE
	}

	public enum VpnServicesStatus { VPN_SERVICES_SUCCESS, VPN_SERVICES_FAILED }

	public enum VpnUsageStatus { VPN_USAGE_SUCCESS, VPN_USAGE_FAILED }

	/** Runtime permissions the VPN needs (device id and network location). */
	private static final String[] REQUIRED_PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION };

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Api mApi = new Api();
	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public class LocalBinder extends Binder {
		/** A separate object: the service can't implement String getDeviceId() next to Context's. */
		public IPwfAPIService getService() {
			return mApi;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private List<String> missingPermissions() {
		List<String> missing = new ArrayList<>();
		for (String permission : REQUIRED_PERMISSIONS) {
			if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	/** An id made once per installation and kept in the SDK's preferences. */
	private String deviceId() {
		SharedPreferences prefs = getSharedPreferences("pwfvpnsdk", MODE_PRIVATE);
		String id = prefs.getString("device-id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("device-id", id).apply();
		}
		return id;
	}

	private interface Call {
		void on(IPwfStatusCallback callback);
	}

	private class Api implements IPwfAPIService {
		private final List<IPwfStatusCallback> mCallbacks = new CopyOnWriteArrayList<>();
		private final List<GetServicesResponse.Service> mServices = Arrays.asList(
				new GetServicesResponse.Service("10", new RangeServiceSetting("1", 1, 9, 5)), // compression
				new GetServicesResponse.Service("1000"), // parental control
				new GetServicesResponse.Service("100000"), // ad blocking
				new GetServicesResponse.Service("1000000")); // encryption
		/** Newest first; a running session (end 0) is replaced by its ended copy on deactivation. */
		private final List<Session> mSessions = new ArrayList<>();
		/** Start of the running session, 0 if none. */
		private long mSessionStart;
		private VpnApiStatus mStatus = VpnApiStatus.VPN_NOT_READY_TO_ACTIVATE;
		private VpnNetworkState mState;

		/** Delivers on the main thread to the callbacks registered then (or only to {@code only}). */
		private void post(final IPwfStatusCallback only, final Call call) {
			mHandler.post(() -> {
				for (IPwfStatusCallback callback : mCallbacks) {
					if ((only == null) || (callback == only)) {
						call.on(callback);
					}
				}
			});
		}

		private void setState(VpnNetworkState state) {
			if (state != mState) {
				mState = state;
				post(null, c -> c.onVpnNetworkStateCallback(state));
			}
		}

		private void setStatus(VpnApiStatus status) {
			if (status != mStatus) {
				mStatus = status;
				post(null, c -> c.onVpnAPIStatusCallback(status));
			}
		}

		private VpnNetworkState idleState() {
			return missingPermissions().isEmpty() ? VpnNetworkState.VPN_NETWORK_STATE_DISCONNECTED
					: VpnNetworkState.VPN_NETWORK_STATE_NO_PERMISSION;
		}

		private void fail(VpnMgrErrorType type, String info) {
			post(null, c -> c.onVpnErrorCallback(type, info));
			setState(idleState());
		}

		@Override
		public synchronized void registerStatusCallback(IPwfStatusCallback callback) {
			if (mState == null) {
				mState = idleState();
			}
			mCallbacks.add(callback);
			VpnApiStatus status = mStatus;
			VpnNetworkState state = mState;
			post(callback, c -> {
				c.onVpnAPIStatusCallback(status);
				c.onVpnNetworkStateCallback(state);
			});
		}

		@Override
		public void unregisterStatusCallback(IPwfStatusCallback callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public List<String> getNonGrantedPermissions() {
			return missingPermissions();
		}

		@Override
		public synchronized void setupUserAccount(String username, String password) {
			// There is no account server here: an account is set up when the SDK has its client
			// token and both credentials are given.
			boolean ok = Init.isInitialized() && (username != null) && !username.isEmpty() &&
					(password != null) && !password.isEmpty();
			setStatus(ok ? VpnApiStatus.VPN_READY_TO_ACTIVATE : VpnApiStatus.VPN_NOT_READY_TO_ACTIVATE);
		}

		@Override
		public synchronized void vpnActivate() {
			if ((mState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING) ||
					(mState == VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED)) {
				return;
			}
			setState(VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING);
			if (!missingPermissions().isEmpty() || (VpnService.prepare(PwfAPIService.this) != null)) {
				fail(VpnMgrErrorType.VPN_CONNECT_ERROR_PERMISSION, "VPN permission not granted");
			} else if (mStatus != VpnApiStatus.VPN_READY_TO_ACTIVATE) {
				fail(VpnMgrErrorType.VPN_CONNECT_ERROR_CANNOT_CONNECT_TO_ANY_SERVER, "no user account set up");
			} else {
				mSessionStart = System.currentTimeMillis();
				mSessions.add(0, new Session(deviceId(), mSessionStart, 0));
				setState(VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED);
			}
		}

		@Override
		public synchronized void vpnDeactivate() {
			if ((mState != VpnNetworkState.VPN_NETWORK_STATE_ACTIVATING) &&
					(mState != VpnNetworkState.VPN_NETWORK_STATE_ACTIVATED)) {
				return;
			}
			setState(VpnNetworkState.VPN_NETWORK_STATE_DEACTIVATING);
			if (mSessionStart != 0) {
				mSessions.set(0, new Session(deviceId(), mSessionStart, System.currentTimeMillis()));
				mSessionStart = 0;
			}
			setState(idleState());
		}

		@Override
		public String getDeviceId() {
			if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
					PackageManager.PERMISSION_GRANTED) {
				throw new SecurityException("READ_PHONE_STATE not granted");
			}
			return deviceId();
		}

		@Override
		public synchronized void getServicesList() {
			boolean ok = (mStatus == VpnApiStatus.VPN_READY_TO_ACTIVATE);
			List<GetServicesResponse.Service> result = ok ? mServices : null;
			post(null, c -> c.onServicesReceivedCallback(
					ok ? VpnServicesStatus.VPN_SERVICES_SUCCESS : VpnServicesStatus.VPN_SERVICES_FAILED, result));
		}

		@Override
		public synchronized void enableServices(List<SetService> services) {
			Set<String> ids = new HashSet<>();
			for (SetService service : services) {
				ids.add(service.getId());
			}
			// The request names the whole set of active services.
			boolean ok = (mStatus == VpnApiStatus.VPN_READY_TO_ACTIVATE);
			if (ok) {
				for (GetServicesResponse.Service service : mServices) {
					service.setActive(ids.contains(service.getId()) ? 1 : 0);
				}
			}
			post(null, c -> c.onServicesEnabledCallback(
					ok ? VpnServicesStatus.VPN_SERVICES_SUCCESS : VpnServicesStatus.VPN_SERVICES_FAILED));
		}

		@Override
		public synchronized void getUsageSessionsForLastNDays(int days) {
			boolean ok = (mStatus == VpnApiStatus.VPN_READY_TO_ACTIVATE);
			long since = System.currentTimeMillis() - days * DAY_MS;
			List<Session> sessions = new ArrayList<>();
			for (Session session : mSessions) {
				if ((session.getEnd() == 0) || (session.getEnd() >= since)) {
					sessions.add(session);
				}
			}
			// Only this device's sessions are known here, so both lists are the same.
			List<Session> result = ok ? sessions : null;
			post(null, c -> c.onUsageSessionsReceivedCallback(
					ok ? VpnUsageStatus.VPN_USAGE_SUCCESS : VpnUsageStatus.VPN_USAGE_FAILED, result, result));
		}
	}
}
