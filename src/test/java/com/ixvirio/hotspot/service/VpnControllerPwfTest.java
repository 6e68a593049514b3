/*
 * Drives HotspotVPN handling from account setup through login and user consent. setUp gives the
 * server an account on two networks, writes a policy that enables the VPN, makes the shadow
 * WifiManager report one open and one WPA2 network, binds the SDK's service, and creates the
 * engine, account and credential. loggedIn makes the shadow report a completed Wi-Fi connection,
 * runs the engine's login, waits for its thread, then hands every queued service message to the
 * broadcast receiver. The tests check that consent on the open network brings the VPN up and a
 * later login on the secured network takes it down, and that declined consent starts no
 * connection.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import com.ixvirio.hotspot.core.Crypto;
import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.privatewifi.pwfvpnsdk.PwfAPIService;
import com.privatewifi.pwfvpnsdk.app.Init;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The VPN as HotspotService drives it, with the VPN SDK stand-in bound and the DS server stand-in
 * (stubs/server) holding the account. HotspotService's licence check stops its startup (no key
 * ships); the test builds the engine that lies behind the check itself and hands the service's
 * queued intents to onHandleIntent, as its message looper would.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnControllerPwfTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DsServerStandIn mServer;
	private HotspotService mService;
	private Hotspot mEngine;
	private VpnControllerPwf mVpn;

	@Before
	public void setUp() throws Exception {
		// The server keys its networks by hex SSID, the same form getHexSsid gives the engine, so
		// both sides match.
		String open = new SSID("OpenCafe".getBytes(StandardCharsets.UTF_8)).getHexSsid();
		String home = new SSID("HomeNet".getBytes(StandardCharsets.UTF_8)).getHexSsid();
		mServer = new DsServerStandIn("{\"networks\": {\"" + open + "\": {\"cpid\": 1}, \"" + home + "\": {\"cpid\": 1}},"
				+ " \"providers\": {\"1\": {\"ann\": \"pw\"}}}");

		// use_vpn: the VPN's runtime permissions; the policy enables the VPN; open networks only.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// Written before the service is created, so the policy file is there from the service's
		// start on.
		Files.write(new File(app.getFilesDir(), HotspotPolicy.POLICY_FILE).toPath(), ("<plist version=\"1.0\"><dict>"
				+ "<key>safetynet-enabled</key><true/></dict></plist>").getBytes(StandardCharsets.UTF_8));
		// Both results share one BSSID; "[ESS]" with no security marks OpenCafe as open, WPA2-PSK
		// marks HomeNet as secured.
		shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(
				scan("OpenCafe", "[ESS]"), scan("HomeNet", "[WPA2-PSK-CCMP][ESS]")));
		Init.initSDK(app, "test-client-token");
		PwfAPIService sdk = Robolectric.buildService(PwfAPIService.class).create().get();
		// Any bind from the app to PwfAPIService now gets the binder of the SDK service built just
		// above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwfAPIService.class),
				sdk.onBind(null));

		mService = Robolectric.buildService(HotspotService.class).create().get();
		mEngine = DsServerStandIn.engineIn(mService, mServer.url);
		assertEquals(0, mEngine.hotspotAccountCreate("ann", "pw", true));
		assertTrue(mEngine.hotspotCredentialAdd(1, "ann", "pw"));
		// Runs main-looper work that the account creation posted, before the controller is
		// fetched.
		idle();
		mVpn = mService.getVpnPwfController();
	}

	@After
	public void tearDown() {
		mService.onDestroy();
		mServer.close();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ScanResult scan(String ssid, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.BSSID = "00:11:22:33:44:55";
		r.capabilities = capabilities;
		return r;
	}

	/**
	 * The engine logs in on this network; the service's receiver takes its results, handled as the
	 * service's message looper would.
	 */
	private void loggedIn(String ssid) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		mEngine.hotspotLogin(new SSID(ssid.getBytes(StandardCharsets.UTF_8)), "001122334455");
		// Waits for every live thread named HotspotLogin to end, so the login's results are queued
		// before the queue is drained.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("HotspotLogin")) {
				t.join();
			}
		}
		idle();
		HotspotMQueue mq = ReflectionHelpers.getField(mService, "mMq");
		Object receiver = ReflectionHelpers.getField(mService, "mBroadcastReceiver");
		// dequeue(0) gives null once the queue is empty, which ends the loop; each message's obj
		// is the Intent the receiver would have handled.
		for (HotspotMQueue.HotspotMQueueMsg m = mq.dequeue(0); m != null; m = mq.dequeue(0)) {
			ReflectionHelpers.callInstanceMethod(receiver, "handleIntent", ClassParameter.from(Context.class, app),
					ClassParameter.from(Intent.class, (Intent) m.obj));
		}
		// The server records the new session with the network's hex SSID, which proves the login
		// reached it.
		assertTrue(mServer.state().getJSONObject("sessions").toString().contains(new SSID(ssid.getBytes(StandardCharsets.UTF_8)).getHexSsid()));
		idle();
	}

	/** The next intent the app sent to a service with this action, null if none. */
	private Intent sentToService(String action) {
		// Intents taken here are consumed, including those with other actions, so a later call
		// only sees intents sent after this one.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Registers the VPN account and logs in on the open network: the controller asks for the VPN
	 * permission, the container activity shows the system consent and the user answers it.
	 */
	private void loggedInOnOpenWifiAndConsent(int userAnswer) throws Exception {
		// registerForVpn is private and is called through reflection.
		ReflectionHelpers.callInstanceMethod(mService, "registerForVpn");
		idle();
		loggedIn("OpenCafe");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VpnPermissionContainerActivity.class.getName(), started.getComponent().getClassName());
		Activity container = Robolectric.buildActivity(VpnPermissionContainerActivity.class, started).setup().get();
		ShadowActivity.IntentForResult consent = shadowOf(container).getNextStartedActivityForResult();
		if (userAnswer == Activity.RESULT_OK) {
			// A null prepare result makes VpnService.prepare report the permission as granted; on
			// a declined answer it stays as it was.
			ShadowVpnService.setPrepareResult(null);
		}
		shadowOf(container).receiveResult(consent.intent, userAnswer, null);
		assertTrue(container.isFinishing());
		// The container's answer reaches the service as this intent and is handled here directly;
		// null is passed if none was sent.
		mService.onHandleIntent(sentToService(HotspotService.SERVICE_VPN_PERMISSION_RESPONSE), 1);
	}

	@Test
	public void vpnComesUpOnOpenWifiAndGoesDownOnSecuredWifi() throws Exception {
		loggedInOnOpenWifiAndConsent(Activity.RESULT_OK);
		assertTrue(mService.getVpnRegistered());
		// The VPN account registered with the server uses the safetynet.lan domain.
		assertTrue(mServer.state().toString().contains("safetynet.lan"));
		// stored encrypted with the service's key
		String saved = app.getSharedPreferences("vpn", 0).getString("saved-username", "");
		// The saved username is Base64 over data encrypted with the service's signature key.
		assertTrue(Crypto.decryptMsg(Base64.decode(saved, Base64.DEFAULT), mService.getSig()).endsWith("@safetynet.lan"));

		// The thread is read before polling; the loop gives it up to 500 rounds of 10 ms, and join
		// makes sure the attempt has ended.
		Thread attempt = ReflectionHelpers.getField(mVpn, "mConnectionThread");
		for (int i = 0; i < 500 && !mVpn.isVpnConnected(); i++) {
			idle();
			Thread.sleep(10);
		}
		attempt.join();
		assertTrue(mVpn.isVpnConnected());
		// Coming up must not send a state-change intent after the permission response.
		assertNull(sentToService(HotspotService.SERVICE_VPN_STATE_CHANGE));

		// Logging in on the WPA2 network must bring the VPN down and report it with result false;
		// the default of true makes a missing extra fail.
		loggedIn("HomeNet");
		assertFalse(mVpn.isVpnConnected());
		Intent down = sentToService(HotspotService.SERVICE_VPN_STATE_CHANGE);
		assertNotNull(down);
		assertFalse(down.getBooleanExtra("result", true));
	}

	@Test
	public void declinedConsentLeavesTheVpnDown() throws Exception {
		loggedInOnOpenWifiAndConsent(Activity.RESULT_CANCELED);
		// After a declined consent no connection attempt is ever started.
		assertNull(ReflectionHelpers.getField(mVpn, "mConnectionThread"));
		idle();
		assertFalse(mVpn.isVpnConnected());
	}
}
