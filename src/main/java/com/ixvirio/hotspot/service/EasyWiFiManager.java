/*
 * Every public method goes through the private call helper, which reads mService once, runs a
 * single IHotspotService operation and turns a missing service, a RemoteException or a null result
 * into the fallback the method passes in. mService is written only by the ServiceConnection and by
 * close, so calls made before serviceConnected arrives, after serviceDisconnected or after close
 * all return fallbacks. Methods without a result hand call a lambda that returns null, so nothing
 * is returned to their callers.
 */
package com.ixvirio.hotspot.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.List;

/**
 * Client of HotspotService's IHotspotService API. It binds the service when created and reports
 * the binding through EasyWiFiManagerCallbacks. A call made while the service is not bound, or
 * one that fails across the binder, is logged and gives false, "" for the uuid and version, or
 * null for the lists.
 */
public class EasyWiFiManager {

	private static final String TAG = "EasyWiFiManager";

	private final Context mContext;
	private final EasyWiFiManagerCallbacks mCallbacks;
	private IHotspotService mService;
	private boolean mBound;

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Stub.asInterface turns the binder into the IHotspotService interface every call
			// uses; it is set before serviceConnected so the callback can make calls at once.
			mService = IHotspotService.Stub.asInterface(binder);
			mCallbacks.serviceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the interface makes later calls return fallbacks; mBound stays true because
			// the binding itself remains registered until close.
			mService = null;
			mCallbacks.serviceDisconnected();
		}
	};

	/**
	 * One binder operation, so call can wrap each in the same null check and RemoteException
	 * handling.
	 */
	private interface Call<T> {
		T on(IHotspotService service) throws RemoteException;
	}

	public EasyWiFiManager(Context context, EasyWiFiManagerCallbacks callbacks) {
		mContext = context;
		mCallbacks = callbacks;
		// An explicit component in this app's own package, so only this app's HotspotService is
		// bound.
		Intent i = new Intent().setClassName(context.getPackageName(), "com.ixvirio.hotspot.service.HotspotService");
		// The connection arrives later through mConnection; mBound only records whether close must
		// unbind.
		mBound = context.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			Hotspot.hotspotLog(TAG, Log.WARN, "Cannot bind HotspotService");
		}
	}

	public void close() {
		if (mBound) {
			// Unbinding only when bound avoids unbinding a connection that was never registered.
			mContext.unbindService(mConnection);
			mBound = false;
		}
		mService = null;
	}

	private <T> T call(String name, T fallback, Call<T> call) {
		// A local copy keeps a disconnect on another thread from nulling the service between the
		// check and the call.
		IHotspotService service = mService;
		if (service == null) {
			Hotspot.hotspotLog(TAG, Log.WARN, name + ": service not bound");
			return fallback;
		}
		try {
			T result = call.on(service);
			// A null result also becomes the fallback, so a null uuid from the service reaches the
			// caller as "".
			return result != null ? result : fallback;
		} catch (RemoteException e) {
			Hotspot.hotspotLog(TAG, Log.WARN, name + " failed: " + e);
			return fallback;
		}
	}

	public boolean ready() {
		return call("ready", false, IHotspotService::isReady);
	}

	public String uuid() {
		return call("uuid", "", IHotspotService::uuid);
	}

	public String version() {
		return call("version", "", IHotspotService::version);
	}

	public void login() {
		call("login", null, s -> { s.login(); return null; });
	}

	public boolean acceptTC(String ssid, String bssid) {
		return call("acceptTC", false, s -> s.acceptTC(ssid, bssid));
	}

	public List credentialList() {
		return call("credentialList", null, IHotspotService::credentialList);
	}

	public List providerList(String search) {
		return call("providerList", null, s -> s.providerList(search));
	}

	public boolean credentialAdd(int provider, String username, String password) {
		return call("credentialAdd", false, s -> s.credentialAdd(provider, username, password));
	}

	public boolean credentialEdit(int id, String username, String password) {
		return call("credentialEdit", false, s -> s.credentialEdit(id, username, password));
	}

	public boolean credentialDelete(int id) {
		return call("credentialDelete", false, s -> s.credentialDelete(id));
	}

	public boolean setEasyWiFiNetworkEnabled(boolean on, boolean accountDestructionComplete) {
		return call("setEasyWiFiNetworkEnabled", false, s -> s.setEasyWiFiNetworkEnabled(on, accountDestructionComplete));
	}

	public void emptyPreferredList(int maxEntries, boolean includingCurrentNetwork) {
		call("emptyPreferredList", null, s -> { s.emptyPreferredList(maxEntries, includingCurrentNetwork); return null; });
	}

	public void hideServiceNotification() {
		call("hideServiceNotification", null, s -> { s.hideServiceNotification(); return null; });
	}

	public void showServiceNotification() {
		call("showServiceNotification", null, s -> { s.showServiceNotification(); return null; });
	}
}
