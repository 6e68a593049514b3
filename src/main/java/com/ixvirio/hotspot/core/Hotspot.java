package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The core engine's entry point. Its static side is the logging that every part of the app uses:
 * each line goes to android.util.Log, and also to the log file when logging is enabled.
 */
public class Hotspot
{
	private static final String TAG = "Hotspot";

	private static boolean sLoggingEnabled = false;
	private static File sLogFile = null;
	private static final Object sLogLock = new Object();

	public static void initLogging(Context context)
	{
		if (sLogFile == null)
		{
			hotspotSetLogFileName(context, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString().toLowerCase().replace(" ", "_"));
		}
	}

	public static void setLoggingEnabled(boolean enabled)
	{
		sLoggingEnabled = enabled;
	}

	/**
	 * Log lines go to name + ".txt" at the root of the external storage, where HotspotService
	 * rotates the log files.
	 */
	public static void hotspotSetLogFileName(Context context, String name)
	{
		synchronized (sLogLock)
		{
			sLogFile = new File(Environment.getExternalStorageDirectory(), name + ".txt");
		}
	}

	public static void hotspotLog(String tag, String msg)
	{
		hotspotLog(tag, Log.DEBUG, msg);
	}

	public static void hotspotLog(String tag, int level, String msg)
	{
		Log.println(level, tag, String.valueOf(msg));
		if (sLoggingEnabled)
		{
			synchronized (sLogLock)
			{
				if (sLogFile != null)
				{
					try (FileWriter w = new FileWriter(sLogFile, true))
					{
						w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
								+ " " + tag + ": " + msg + "\n");
					}
					catch (Exception e)
					{
						Log.w(TAG, "cannot write the log file " + sLogFile + ": " + e);
					}
				}
			}
		}
	}

	public static void hotspotLogStackTrace(String tag, Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		hotspotLog(tag, Log.ERROR, sw.toString());
	}

	/**
	 * Logs with the count of open file descriptors, -1 when unknown.
	 */
	public static void hotspotLogExt(String tag, String msg, int fdCount)
	{
		hotspotLog(tag, msg + " [fd " + fdCount + "]");
	}

	// ---------------------------------------------------------------------------------------
	// The engine: static side
	// ---------------------------------------------------------------------------------------

	private static final String VERSION = "5.1";
	/** The engine's own preferences, where hotspotSaveState keeps its state. */
	private static final String PREFS = "hotspot";
	private static final Object sSyncObject = new Object();
	private static String sDeviceId = null;

	public static String userAgent()
	{
		return "Curator/" + VERSION + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/** The device id of the engine last built, null before. */
	public static String deviceId()
	{
		return sDeviceId;
	}

	/** The lock held while alive-check headers are changed and sent. */
	public static Object syncObject()
	{
		return sSyncObject;
	}

	public static String hotspotVersion()
	{
		return VERSION;
	}

	/** When set, the next aggregate report also uploads the log file (if the policy allows it). */
	public static void setRequireUploadLogToServer(Context context, boolean required)
	{
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("upload-log-required", required).commit();
	}

	public static boolean hotspotEasywifiNetworkIsEnabled(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("easywifi-enabled", false);
	}

	/**
	 * What the device tells the servers about itself. Stored as JSON by HotspotService.
	 */
	public static class DeviceIdentifiers
	{
		private static final String[] NAMES = { "imei", "meid", "iccid", "wifiMac", "operatorName", "phoneNumber", "androidId", "advertId", "deviceId" };

		public String imei, meid, iccid, wifiMac, operatorName, phoneNumber, androidId, advertId, deviceId;
		public Boolean limitTracking;

		public DeviceIdentifiers()
		{
		}

		public DeviceIdentifiers(JSONObject json) throws JSONException
		{
			String[] v = new String[NAMES.length];
			for (int i = 0; i < NAMES.length; i++)
			{
				v[i] = json.isNull(NAMES[i]) ? null : json.getString(NAMES[i]);
			}
			imei = v[0]; meid = v[1]; iccid = v[2]; wifiMac = v[3]; operatorName = v[4];
			phoneNumber = v[5]; androidId = v[6]; advertId = v[7]; deviceId = v[8];
			limitTracking = json.isNull("limitTracking") ? null : json.getBoolean("limitTracking");
		}

		/** Fields that are null are left out. */
		public JSONObject toJson()
		{
			return json("imei", imei, "meid", meid, "iccid", iccid, "wifiMac", wifiMac, "operatorName", operatorName,
					"phoneNumber", phoneNumber, "androidId", androidId, "advertId", advertId, "deviceId", deviceId,
					"limitTracking", limitTracking);
		}

		@Override
		public String toString()
		{
			return "DeviceIdentifiers" + toJson();
		}
	}

	/** Settings the engine takes from the policy. */
	public static class CoreConfiguration
	{
		/** "upload-logs-server-mode": 0 never uploads the log. */
		public int logUploadMode;
		/** "max-grey-shade": networks the server rates darker than this are not logged in to. */
		public int maxGreyShade;
	}

	/** A JSONObject of name, value pairs; null values are left out. */
	static JSONObject json(Object... pairs)
	{
		JSONObject o = new JSONObject();
		try
		{
			for (int i = 0; i < pairs.length; i += 2)
			{
				o.putOpt((String) pairs[i], pairs[i + 1]);
			}
		}
		catch (JSONException e)
		{
			hotspotLog(TAG, "json: " + e);
		}
		return o;
	}

	// ---------------------------------------------------------------------------------------
	// The engine: instance side. It talks to the DS servers named by the servers string
	// "scheme|devapi|webapi|dns|curation" (an entry that names its own scheme keeps it) through
	// HotspotHttp's HotspotHttpUrl, reports login, logout, alive and registration results as
	// com.ixvirio.hotspot.* broadcasts, and runs the ping test against the UDP echo service on
	// the given address at the devapi server's port.
	// ---------------------------------------------------------------------------------------

	private static final int ECHO_TIMEOUT_MS = 1000;
	private static final int BANDWIDTH_PACKETS = 32;
	private static final int BANDWIDTH_PACKET_SIZE = 1024;
	private static final String AP_LOG = "hotspot_aplog.txt";

	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final String mLuid;
	private final DeviceIdentifiers mIds;
	private final String mDevapi, mWebapi, mDns, mCuration;
	private volatile CoreConfiguration mConfig;
	private volatile boolean mPassiveMode;
	private volatile List<InetAddress> mDnsServers;
	private final String mUuid;
	// Session state, written to the preferences by hotspotSaveState
	private String mSession, mSessionSsid, mSessionBssid, mMessage;
	private String mPostLoginNetwork, mPostLoginMessage;

	/**
	 * @throws IllegalStateException when the servers string does not name the four servers
	 */
	public Hotspot(Context context, String luid, DeviceIdentifiers identifiers, CoreConfiguration config, String servers, boolean passiveMode)
	{
		String[] s = servers == null ? new String[0] : servers.split("\\|", -1);
		if (s.length != 5)
		{
			throw new IllegalStateException("server list is not scheme|devapi|webapi|dns|curation: " + servers);
		}
		mDevapi = baseUrl(s[0], s[1]);
		mWebapi = baseUrl(s[0], s[2]);
		mDns = baseUrl(s[0], s[3]);
		mCuration = baseUrl(s[0], s[4]);
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mLuid = luid;
		mIds = identifiers;
		mConfig = config;
		mPassiveMode = passiveMode;
		sDeviceId = identifiers.deviceId;
		mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (mPrefs.getString("uuid", null) == null)
		{
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			mPrefs.edit().putString("uuid", UUID.randomUUID().toString()).putString("sig", Base64.encodeToString(key, Base64.NO_WRAP)).commit();
		}
		mUuid = mPrefs.getString("uuid", null);
		mSession = mPrefs.getString("session", null);
		mSessionSsid = mPrefs.getString("session-ssid", null);
		mSessionBssid = mPrefs.getString("session-bssid", null);
		mMessage = mPrefs.getString("hotspot-message", null);
	}

	private static String baseUrl(String scheme, String server)
	{
		if (server.isEmpty())
		{
			throw new IllegalStateException("a server is missing from the server list");
		}
		return server.contains("://") ? server : scheme + "://" + server;
	}

	/**
	 * One exchange with a DS server, a POST of the JSON when there is one, a GET otherwise.
	 * Every request names the device (X-DS-UUID, X-DS-DEVICE), the licence (X-DS-LUID) and the
	 * account signed in to (X-DS-TOKEN). Each has its own connection; alive checks go through
	 * HotspotHttp's, which carries the alive-check headers.
	 */
	private String[] request(String server, String path, JSONObject post, String... headers)
	{
		return request(new HotspotHttpUrl(), server, path, post, headers);
	}

	private String[] request(IHotspotHttp http, String server, String path, JSONObject post, String... headers)
	{
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		String[] fixed = { "X-DS-UUID", mUuid, "X-DS-DEVICE", sDeviceId, "X-DS-LUID", mLuid,
				"X-DS-TOKEN", mPrefs.getString("token", null), "Content-Type", post == null ? null : "application/json" };
		for (String[] h : new String[][] { fixed, headers })
		{
			for (int i = 0; i < h.length; i += 2)
			{
				if (h[i + 1] != null && h[i + 1].length() > 0)
				{
					names.add(h[i]);
					values.add(h[i + 1]);
				}
			}
		}
		String[] r = http.httpTransaction(server + path, false, true, false, names.toArray(new String[0]),
				values.toArray(new String[0]), post == null ? null : post.toString());
		hotspotLog(TAG, path + " -> " + r[0]);
		return r;
	}

	private static boolean ok(String[] r)
	{
		return "200".equals(r[0]);
	}

	/** The HTTP status of a refusal, -1 when no server answered. */
	private static int failure(String[] r)
	{
		try
		{
			int code = Integer.parseInt(r[0]);
			return code >= 100 && code < 600 ? code : -1;
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static JSONObject body(String[] r)
	{
		try
		{
			return new JSONObject(r[1]);
		}
		catch (Exception e)
		{
			return new JSONObject();
		}
	}

	private static String query(byte[] ssid, String bssid)
	{
		return "?ssid=" + new SSID(ssid).getHexSsid() + "&bssid=" + Uri.encode(bssid == null ? "" : bssid);
	}

	private void send(String action, String hexSsid, String bssid, Object... extras)
	{
		send(mContext, action, hexSsid, bssid, extras);
	}

	private static void send(Context context, String action, String hexSsid, String bssid, Object... extras)
	{
		Intent i = new Intent("com.ixvirio.hotspot." + action);
		i.setPackage(context.getPackageName());
		i.putExtra("ssid", hexSsid);
		i.putExtra("bssid", bssid);
		for (int n = 0; n < extras.length; n += 2)
		{
			if (extras[n + 1] instanceof Boolean)
			{
				i.putExtra((String) extras[n], (Boolean) extras[n + 1]);
			}
			else
			{
				i.putExtra((String) extras[n], (String) extras[n + 1]);
			}
		}
		hotspotLog(TAG, "broadcast " + i.getAction());
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	private static Thread background(String name, Runnable r)
	{
		Thread t = new Thread(r, name);
		t.start();
		return t;
	}

	// -- sessions (the servers get SSIDs as lowercase hex) ------------------------------------

	/**
	 * Starts logging in at the network in the background: LOGIN_STARTED, then one of
	 * LOGIN_SUCCESSFUL, LOGIN_NONE_REQUIRED, LOGIN_NEED_TC_ACCEPT, LOGIN_NO_ACCOUNT or
	 * LOGIN_FAILED (with "blacklisted" when the network is rated darker than the max grey shade).
	 */
	public void hotspotLogin(final SSID ssid, final String bssid)
	{
		background("HotspotLogin", () -> {
			String hex = ssid.getHexSsid();
			send("LOGIN_STARTED", hex, bssid);
			String[] r = request(mDevapi, "/login", json("ssid", new SSID(ssid.getBytes()).getHexSsid(), "bssid", bssid, "max-grey-shade", mConfig.maxGreyShade));
			JSONObject b = body(r);
			String result = ok(r) ? b.optString("result") : "failed";
			if (result.equals("success"))
			{
				synchronized (this)
				{
					mSession = b.optString("session");
					mSessionSsid = hex;
					mSessionBssid = bssid;
					mMessage = b.optString("message", null);
				}
				hotspotSaveState();
				send("LOGIN_SUCCESSFUL", hex, bssid);
			}
			else if (result.equals("none"))
			{
				send("LOGIN_NONE_REQUIRED", hex, bssid);
			}
			else if (result.equals("tc"))
			{
				send("LOGIN_NEED_TC_ACCEPT", hex, bssid);
			}
			else if (result.equals("no-account"))
			{
				send("LOGIN_NO_ACCOUNT", hex, bssid);
			}
			else
			{
				send("LOGIN_FAILED", hex, bssid, "blacklisted", result.equals("blacklisted"));
			}
		});
	}

	public synchronized boolean hotspotCanLogout()
	{
		return mSession != null;
	}

	/** Ends the session in the background: LOGOUT_STARTED, then LOGOUT_COMPLETED or LOGOUT_FAILED. */
	public void hotspotLogout(WifiInfo info)
	{
		final String session, hex, bssid;
		synchronized (this)
		{
			session = mSession;
			hex = mSessionSsid;
			bssid = mSessionBssid;
		}
		background("HotspotLogout", () -> {
			send("LOGOUT_STARTED", hex, bssid);
			boolean done = session != null && ok(request(mDevapi, "/logout", json("session", session)));
			if (done)
			{
				forgetSession();
			}
			send(done ? "LOGOUT_COMPLETED" : "LOGOUT_FAILED", hex, bssid);
		});
	}

	/**
	 * The network is gone: forget the session, and with endSession first tell the server.
	 */
	public void hotspotDisconnect(boolean endSession)
	{
		String session;
		synchronized (this)
		{
			session = mSession;
		}
		if (endSession && session != null)
		{
			request(mDevapi, "/logout", json("session", session));
		}
		forgetSession();
	}

	private void forgetSession()
	{
		synchronized (this)
		{
			mSession = null;
			mSessionSsid = null;
			mSessionBssid = null;
		}
		hotspotSaveState();
	}

	public synchronized void hotspotSaveState()
	{
		mPrefs.edit().putString("session", mSession).putString("session-ssid", mSessionSsid).putString("session-bssid", mSessionBssid)
				.putString("hotspot-message", mMessage).commit();
	}

	public void hotspotDeinit()
	{
		hotspotSaveState();
		hotspotLog(TAG, "engine stopped");
	}

	/** The message the server gave with the last login. */
	public synchronized String hotspotHotspotMessage()
	{
		return mMessage;
	}

	// -- alive checks and reports ----------------------------------------------------------

	/**
	 * A GET of the dns server's /alive carrying the alive-check headers, under syncObject(). The
	 * network is alive when the server echoes the nonce sent in X-DS-ALIVE.
	 */
	private boolean aliveCheck(String... headers)
	{
		String nonce = UUID.randomUUID().toString();
		String dns = null;
		if (mDnsServers != null)
		{
			StringBuilder sb = new StringBuilder();
			for (InetAddress a : mDnsServers)
			{
				sb.append(sb.length() > 0 ? "," : "").append(a.getHostAddress());
			}
			dns = sb.toString();
		}
		String[] all = Arrays.copyOf(headers, headers.length + 6);
		System.arraycopy(new String[] { "X-DS-ALIVE", nonce, "X-DS-PASSIVE", mPassiveMode ? "1" : "0", "X-DS-DNS", dns }, 0, all, headers.length, 6);
		synchronized (sSyncObject)
		{
			String[] r = request(HotspotHttp.http(), mDns, "/alive", null, all);
			return ok(r) && r[1].trim().equals(nonce);
		}
	}

	/** Runs the alive check in the returned thread: ALIVE_STARTED, then ALIVE or NOT_ALIVE. */
	public Thread hotspotTestNetwork(final Context context)
	{
		return background("HotspotAliveCheck", () -> {
			String hex = null, bssid = null;
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
			if (wi != null && SSID.isValidSsidString(wi))
			{
				SSID s = new SSID(wi);
				hex = s.getHexSsid();
				bssid = s.getBssid();
			}
			send("ALIVE_STARTED", hex, bssid);
			send(aliveCheck() ? "ALIVE" : "NOT_ALIVE", hex, bssid);
		});
	}

	/** Sends the QoS report line (avg, stddev, pings, successes, link speed, score) with an alive check. */
	public void hotspotQoSReport(Context context, String report)
	{
		aliveCheck("X-DS-QOS", report);
	}

	/**
	 * Sends the aggregate report (the X-DS-AGGREGATE alive-check header) with an alive check,
	 * then the log file when uploadLog is set or setRequireUploadLogToServer asked for it (and the
	 * policy's upload mode is not 0).
	 *
	 * @return 0 when the server took the report, -1 when not
	 */
	public int hotspotAggregateReport(Context context, boolean uploadLog)
	{
		if (!aliveCheck())
		{
			return -1;
		}
		boolean required = mPrefs.getBoolean("upload-log-required", false) && mConfig.logUploadMode != 0;
		File log;
		synchronized (sLogLock)
		{
			log = sLogFile;
		}
		if ((uploadLog || required) && log != null && log.exists())
		{
			try
			{
				String text = new String(readFile(log), StandardCharsets.UTF_8);
				if (ok(request(mDevapi, "/log", json("log", text))))
				{
					setRequireUploadLogToServer(context, false);
				}
			}
			catch (IOException e)
			{
				hotspotLog(TAG, "log upload: " + e);
			}
		}
		return 0;
	}

	public boolean hotspotSendAnalytics(String analytics)
	{
		return ok(request(mDevapi, "/analytics", json("analytics", analytics)));
	}

	// -- QoS -------------------------------------------------------------------------------

	/**
	 * Sends burst * rounds echo requests to the UDP echo service at ip (on the devapi server's
	 * port) one after the other, and with runBandwidth a block of packets whose echo time gives
	 * the bandwidth. networkId (from Network.toString(), -1 for none) picks the network to use.
	 */
	public EchoResults hotspotPingTest(String ip, int burst, int rounds, boolean runBandwidth, int networkId)
	{
		int pings = Math.max(0, burst * rounds);
		double[] rtts = new double[pings];
		int success = 0;
		double bandwidth = runBandwidth ? 0 : -1;
		try (DatagramSocket socket = new DatagramSocket())
		{
			bindToNetwork(socket, networkId);
			Uri devapi = Uri.parse(mDevapi);
			int port = devapi.getPort() > 0 ? devapi.getPort() : ("https".equals(devapi.getScheme()) ? 443 : 80);
			InetSocketAddress to = new InetSocketAddress(InetAddress.getByName(ip), port);
			// connected, so that a closed port ends the test at once
			socket.connect(to);
			String tag = Long.toHexString(new SecureRandom().nextLong());
			for (int i = 0; i < pings; i++)
			{
				byte[] out = (tag + " ping " + i).getBytes(StandardCharsets.US_ASCII);
				long start = System.nanoTime();
				socket.send(new DatagramPacket(out, out.length, to));
				if (awaitEcho(socket, out, 1) == 1)
				{
					rtts[success++] = (System.nanoTime() - start) / 1e6;
				}
			}
			if (runBandwidth && success > 0)
			{
				byte[] block = new byte[BANDWIDTH_PACKET_SIZE];
				byte[] head = (tag + " bandwidth").getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(head, 0, block, 0, head.length);
				long start = System.nanoTime();
				for (int i = 0; i < BANDWIDTH_PACKETS; i++)
				{
					socket.send(new DatagramPacket(block, block.length, to));
				}
				int back = awaitEcho(socket, block, BANDWIDTH_PACKETS);
				double seconds = (System.nanoTime() - start) / 1e9;
				bandwidth = 2.0 * 8 * back * BANDWIDTH_PACKET_SIZE / seconds;
			}
		}
		catch (IOException e)
		{
			hotspotLog(TAG, "ping test: " + e);
		}
		EchoResults er = new EchoResults(pings, Arrays.copyOf(rtts, success), bandwidth);
		hotspotLog(TAG, "ping test " + ip + ": " + er.map());
		return er;
	}

	/** Waits for up to count echoes of payload; returns how many came back. */
	private static int awaitEcho(DatagramSocket socket, byte[] payload, int count) throws IOException
	{
		byte[] in = new byte[payload.length + 1];
		long deadline = System.currentTimeMillis() + ECHO_TIMEOUT_MS;
		int got = 0;
		while (got < count)
		{
			long left = deadline - System.currentTimeMillis();
			if (left <= 0)
			{
				break;
			}
			socket.setSoTimeout((int) left);
			DatagramPacket p = new DatagramPacket(in, in.length);
			try
			{
				socket.receive(p);
			}
			catch (SocketTimeoutException e)
			{
				break;
			}
			if (p.getLength() == payload.length && Arrays.equals(Arrays.copyOf(in, payload.length), payload))
			{
				got++;
			}
		}
		return got;
	}

	private void bindToNetwork(DatagramSocket socket, int networkId) throws IOException
	{
		if (networkId < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (Network n : cm.getAllNetworks())
		{
			if (n.toString().equals(String.valueOf(networkId)))
			{
				n.bindSocket(socket);
			}
		}
	}

	/** The score of a Wi-Fi link speed in Mbps: 54 (802.11g) and up score 1. */
	public double hotspotGetQosLinkScore(int linkSpeed)
	{
		return Math.max(0, Math.min(1.0, linkSpeed / 54.0));
	}

	// -- accounts and credentials ----------------------------------------------------------

	/** Signs in to the account or creates it; keeps its token and user code. */
	private int account(String path, JSONObject request)
	{
		String[] r = request(mWebapi, path, request);
		if (!ok(r))
		{
			return failure(r);
		}
		JSONObject b = body(r);
		mPrefs.edit().putString("token", b.optString("token")).putString("user-code", b.optString("usercode", null)).commit();
		return 0;
	}

	/** @return 0 when the account exists with this password, else the server's refusal or -1 */
	public int hotspotAccountExists(String username, String password)
	{
		return account("/account/login", json("username", username, "password", password));
	}

	/** @return 0 when the account was created, else the server's refusal or -1 */
	public int hotspotAccountCreate(String username, String password, boolean eula)
	{
		return account("/account/create", json("username", username, "password", password, "eula", eula));
	}

	/** @return 0 when the account's flags were set, else the server's refusal or -1 */
	public int hotspotAccountEdit(int flags)
	{
		String[] r = request(mWebapi, "/account/edit", json("flags", flags));
		return ok(r) ? 0 : failure(r);
	}

	public boolean hotspotAccountAddDevice()
	{
		return ok(request(mWebapi, "/account/device", json("identifiers", mIds.toJson())));
	}

	public boolean hotspotAccountAddVpn(String username, String password)
	{
		return ok(request(mWebapi, "/account/vpn", json("username", username, "password", password)));
	}

	/** The user code of the account signed in to, null before. */
	public String hotspotGetUserCode()
	{
		return mPrefs.getString("user-code", null);
	}

	public boolean hotspotCredentialAdd(int cpid, String username, String password)
	{
		return ok(request(mWebapi, "/credential/add", json("cpid", cpid, "username", username, "password", password)));
	}

	public boolean hotspotCredentialEdit(int cpid, String username, String password)
	{
		return ok(request(mWebapi, "/credential/edit", json("cpid", cpid, "username", username, "password", password)));
	}

	public boolean hotspotCredentialDelete(int cpid)
	{
		return ok(request(mWebapi, "/credential/delete", json("cpid", cpid)));
	}

	/** A GET of the path on the web API server as every request goes: {status, body}. */
	public String[] hotspotWebapiGet(String path)
	{
		return request(mWebapi, path, null);
	}

	public String hotspotUuid()
	{
		return mUuid;
	}

	/** The device's own secret key, made once. */
	public String hotspotGetSig()
	{
		return mPrefs.getString("sig", null);
	}

	// -- terms and messages -----------------------------------------------------------------

	/** The network's terms, null when it has none or no server answered. */
	public String hotspotGetTC(byte[] ssid, String bssid)
	{
		String[] r = request(mWebapi, "/tc" + query(ssid, bssid), null);
		return ok(r) ? body(r).optString("terms", null) : null;
	}

	public boolean hotspotAcceptTC(byte[] ssid, String bssid)
	{
		return ok(request(mWebapi, "/tc/accept", json("ssid", new SSID(ssid).getHexSsid(), "bssid", bssid)));
	}

	/** The network's post-login message, asked of the server once per network. */
	public String hotspotGetPostLoginMessage(byte[] ssid, String bssid)
	{
		synchronized (this)
		{
			if ((new SSID(ssid).getHexSsid() + "/" + bssid).equals(mPostLoginNetwork))
			{
				return mPostLoginMessage;
			}
		}
		return hotspotGetPostLoginMessageAlways(ssid, bssid);
	}

	/** The network's post-login message as "title: message" + '\u0001' + URL, null for none. */
	public String hotspotGetPostLoginMessageAlways(byte[] ssid, String bssid)
	{
		String[] r = request(mWebapi, "/message" + query(ssid, bssid), null);
		String msg = null;
		if (ok(r))
		{
			JSONObject b = body(r);
			msg = b.optString("title") + ": " + b.optString("text") + "\u0001" + b.optString("url");
		}
		if (failure(r) > 0 && failure(r) < 500)
		{
			synchronized (this)
			{
				mPostLoginNetwork = new SSID(ssid).getHexSsid() + "/" + bssid;
				mPostLoginMessage = msg;
			}
		}
		return msg;
	}

	public boolean hotspotCommunityMessageEnable()
	{
		return mPrefs.edit().putBoolean("community-message", true).commit();
	}

	public boolean hotspotCommunityMessageDisable()
	{
		return mPrefs.edit().putBoolean("community-message", false).commit();
	}

	public boolean hotspotCommunityMessageIsEnabled()
	{
		return mPrefs.getBoolean("community-message", false);
	}

	// -- easy Wi-Fi network ------------------------------------------------------------------

	/** Adds the easy Wi-Fi network (provider cpid) to the account. */
	public boolean hotspotEasywifiNetworkEnable(int cpid, boolean accountDestructionComplete)
	{
		boolean enabled = ok(request(mWebapi, "/easywifi/enable", json("cpid", cpid, "account-destruction-complete", accountDestructionComplete)));
		if (enabled)
		{
			hotspotEasywifiNetworkEnableLocally();
		}
		return enabled;
	}

	public void hotspotEasywifiNetworkDisable()
	{
		request(mWebapi, "/easywifi/disable", json());
		mPrefs.edit().putBoolean("easywifi-enabled", false).commit();
	}

	/** Marks the easy Wi-Fi network enabled without asking the server. */
	public void hotspotEasywifiNetworkEnableLocally()
	{
		mPrefs.edit().putBoolean("easywifi-enabled", true).commit();
	}

	public boolean hotspotEasywifiNetworkIsEnabled()
	{
		return hotspotEasywifiNetworkIsEnabled(mContext);
	}

	// -- registration and configuration ----------------------------------------------------

	/** Registers the device in the background; REGISTRATION_CHANGE carries the server's state, null on failure. */
	public void hotspotRegister(final int type)
	{
		background("HotspotRegister", () -> {
			String[] r = request(mDevapi, "/register", json("type", type, "version", VERSION, "identifiers", mIds.toJson()));
			JSONObject b = body(r);
			if (ok(r))
			{
				mPrefs.edit().putBoolean("map-broken", b.optBoolean("map-broken")).commit();
			}
			send("REGISTRATION_CHANGE", null, null, "registered", ok(r) ? b.optString("registered", null) : null);
		});
	}

	/** Sets the registration state (150 complete, 151 pending, other unknown) through REGISTRATION_CHANGE. */
	public void hotspotSetRegistration(Context context, int state)
	{
		send(context, "REGISTRATION_CHANGE", null, null, "registered", state == 150 ? "complete" : state == 151 ? "pending" : "unknown");
	}

	/** Sends the device identifiers in the background; DEVICE_PROPERTIES_UPDATE tells the outcome. */
	public void updateDeviceProperties()
	{
		background("HotspotDeviceUpdate", () -> send("DEVICE_PROPERTIES_UPDATE", null, null, "success",
				ok(request(mDevapi, "/device", json("identifiers", mIds.toJson())))));
	}

	/** Whether the server said its map service is broken, at the last registration. */
	public boolean hotspotMapIsBroken()
	{
		return mPrefs.getBoolean("map-broken", false);
	}

	/**
	 * Downloads the policy plist into the app's files as hotspot-policy.plist, where HotspotPolicy
	 * reads it; when it changed, CONFIG_UPDATE is broadcast.
	 */
	public boolean doConfigUpdate(CoreConfiguration config)
	{
		mConfig = config;
		String[] r = request(mDevapi, "/config", null);
		if (!ok(r) || r[1].trim().isEmpty())
		{
			return false;
		}
		File f = mContext.getFileStreamPath("hotspot-policy.plist");
		try
		{
			byte[] policy = r[1].getBytes(StandardCharsets.UTF_8);
			if (f.exists() && Arrays.equals(readFile(f), policy))
			{
				return true;
			}
			try (FileOutputStream out = new FileOutputStream(f))
			{
				out.write(policy);
			}
		}
		catch (IOException e)
		{
			hotspotLog(TAG, "policy not saved: " + e);
			return false;
		}
		send("CONFIG_UPDATE", null, null);
		return true;
	}

	public void reloadHotspotPolicy(CoreConfiguration config)
	{
		mConfig = config;
	}

	public void hotspotSetMaxGreyShade(int shade)
	{
		mConfig.maxGreyShade = shade;
	}

	public void hotspotSetPassiveMode(boolean passive)
	{
		mPassiveMode = passive;
	}

	/** The DNS servers of the current network, reported with alive checks; null for none. */
	public void hotspotSetDnsServers(List<InetAddress> servers)
	{
		mDnsServers = servers;
	}

	// -- locations -------------------------------------------------------------------------

	public void hotspotLocationUpdate(double latitude, double longitude, double altitude, float accuracy, String scanlist, SSID ssid, String bssid)
	{
		request(mCuration, "/location", json("lat", latitude, "lon", longitude, "alt", altitude, "acc", (double) accuracy,
				"scanlist", scanlist, "ssid", ssid == null ? null : new SSID(ssid.getBytes()).getHexSsid(), "bssid", bssid));
	}

	/** Adds an access point sighting to the log that hotspotLocationLogUpload sends. */
	public boolean hotspotLocationAPUpdate(double latitude, double longitude, double altitude, float accuracy, int rssi, boolean secure, SSID ssid, String bssid)
	{
		JSONObject line = json("lat", latitude, "lon", longitude, "alt", altitude, "acc", (double) accuracy, "rssi", rssi,
				"secure", secure, "ssid", new SSID(ssid.getBytes()).getHexSsid(), "bssid", bssid);
		try (FileWriter w = new FileWriter(mContext.getFileStreamPath(AP_LOG), true))
		{
			w.write(line + "\n");
			return true;
		}
		catch (IOException e)
		{
			hotspotLog(TAG, "access point log: " + e);
			return false;
		}
	}

	private static byte[] readFile(File f) throws IOException
	{
		try (FileInputStream in = new FileInputStream(f))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
			{
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** Sends the access point log; it is removed once the server has it. */
	public void hotspotLocationLogUpload()
	{
		File f = mContext.getFileStreamPath(AP_LOG);
		if (!f.exists())
		{
			return;
		}
		try
		{
			JSONArray entries = new JSONArray();
			for (String line : new String(readFile(f), StandardCharsets.UTF_8).split("\n"))
			{
				entries.put(new JSONObject(line));
			}
			if (ok(request(mCuration, "/aplog", json("entries", entries))))
			{
				f.delete();
			}
		}
		catch (IOException | JSONException e)
		{
			hotspotLog(TAG, "access point log upload: " + e);
		}
	}
}
