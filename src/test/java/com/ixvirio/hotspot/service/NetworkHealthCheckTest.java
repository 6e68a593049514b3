/*
 * Checks that the network health check reports success only when the policy's URL answers 204
 * itself. Each call to check writes a one-key policy plist to the app's files directory, builds
 * LowCostMode from a new HotspotPolicy over that file, runs performCheck, and reads the result
 * from the last broadcast. A local HttpServer serves a direct 204 and a 302 redirect to that 204.
 * After the server stops, the same URL must give FAILED.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHealthCheckTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the check against the URL a downloaded policy gives low cost mode; the result broadcast. */
	private String check(String url) throws Exception
	{
		// try-with-resources closes the file before the policy is built from it on the next lines,
		// so the new URL is on disk by then.
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), HotspotPolicy.POLICY_FILE)))
		{
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>low-cost-mode</key><dict>"
					+ "<key>lite-network-healthcheck-url</key><string>" + url + "</string></dict></dict></plist>");
		}
		LowCostMode lcm = new LowCostMode(new HotspotPolicy(app));
		// The ssid and bssid are arbitrary hex values; the next assertion checks that the
		// broadcast carries the same ssid back.
		NetworkHealthCheck.getInstance().performCheck(app, lcm, "43616665", "001122334455");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("43616665", sent.get(sent.size() - 1).getStringExtra("ssid"));
		// Broadcasts from earlier checks stay in the shadow's list, so only the last one is this
		// check's result; stripping the prefix leaves e.g. "SUCCESSFUL".
		return sent.get(sent.size() - 1).getAction().replace("com.ixvirio.hotspot.service.NETWORK_HEALTHCHECK_", "");
	}

	@Test
	public void healthyOnlyWhenTheUrlAnswers204Itself() throws Exception
	{
		// Port 0 lets the system pick a free port, read back at 338; a backlog of 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/generate_204", ex -> {
			// A response length of -1 sends no body.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.createContext("/portal", ex -> {
			// The redirect ends at the 204 path, yet the check must fail, so a 204 reached only by
			// following a redirect does not count.
			ex.getResponseHeaders().add("Location", "/generate_204");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			assertEquals("SUCCESSFUL", check(base + "/generate_204"));
			assertEquals("FAILED", check(base + "/portal"));
		}
		finally
		{
			server.stop(0);
		}
		// With the server stopped nothing listens on the port, and the check must report FAILED
		// rather than throw.
		assertEquals("FAILED", check(base + "/generate_204"));
	}
}
