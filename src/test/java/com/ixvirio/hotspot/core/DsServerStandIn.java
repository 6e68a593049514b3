package com.ixvirio.hotspot.core;

import com.ixvirio.hotspot.service.HotspotService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The DS servers' stand-in (stubs/server/ds_server.py) on a free localhost port, and engines for
 * it. HotspotService's licence check stops its startup (no key ships); engineIn hands the service
 * the engine that lies behind the check.
 */
public class DsServerStandIn implements Closeable
{
	public final String url;
	private final File mState;
	private final Process mServer;

	public DsServerStandIn(String stateJson) throws IOException
	{
		mState = File.createTempFile("ds-state", ".json");
		Files.write(mState.toPath(), stateJson.getBytes(StandardCharsets.UTF_8));
		mServer = new ProcessBuilder("python3", "stubs/server/ds_server.py", "--port", "0", "--state", mState.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		url = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(mServer.getInputStream())).readLine().split(" ")[1];
	}

	/** An engine for the servers at url, without a licence key. */
	public static Hotspot engine(String url)
	{
		return new Hotspot(RuntimeEnvironment.getApplication(), "", new Hotspot.DeviceIdentifiers(),
				new Hotspot.CoreConfiguration(), "https|" + url + "|" + url + "|" + url + "|" + url, false);
	}

	/**
	 * Hands the service an engine for url, the one behind its licence check: before create, its
	 * startup goes on with it; after create, once its startup has stopped at the check.
	 */
	public static Hotspot engineIn(HotspotService service, String url) throws InterruptedException
	{
		Thread looper = ReflectionHelpers.getField(service, "mMessageQueueThread");
		if (looper != null)
		{
			looper.join();
		}
		Hotspot engine = engine(url);
		ReflectionHelpers.setField(service, "mHotspot", engine);
		return engine;
	}

	/** What the server keeps: its state file. */
	public JSONObject state() throws Exception
	{
		return new JSONObject(new String(Files.readAllBytes(mState.toPath()), StandardCharsets.UTF_8));
	}

	@Override
	public void close()
	{
		mServer.destroy();
		mState.delete();
	}
}
