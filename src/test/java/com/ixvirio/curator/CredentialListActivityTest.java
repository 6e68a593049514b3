/*
 * Drives the credential screens against a HotspotService whose engine talks to the test server
 * mServer, then checks the state the server holds. setUp creates the service and builds the engine
 * with one account. It also routes bindService for HotspotService to that service's binder, so
 * every screen that binds reaches the same engine. The screens make their service calls off the
 * main thread, so each step waits through await, which idles the main looper until the condition
 * holds. stored reads the account's credentials straight from the server state, keyed by provider
 * id.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Personal accounts through EasyWiFiManager, bound to HotspotService's own binder, whose engine
 * keeps them on the DS server stand-in (account "ann").
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialListActivityTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * The service is created in setUp and destroyed in tearDown, and this one instance answers the
	 * binds from every screen in a test.
	 */
	private final ServiceController<HotspotService> mService = Robolectric.buildService(HotspotService.class);
	private DsServerStandIn mServer;
	private Hotspot mEngine;

	@Before
	public void setUp() throws Exception
	{
		// Sets up one provider, id 7, with a username label, a terms page and an auth type; the
		// tests refer to it by that id.
		mServer = new DsServerStandIn("{\"provider-info\": {\"7\": {\"name\": \"Cafe Net\", \"usernameLabel\": "
				+ "\"Member number\", \"tncUrl\": \"http://localhost/tnc\", \"authType\": 1}}}");
		// engineIn ties the created service's engine to this server's URL, and the account below
		// is made through that engine.
		mEngine = DsServerStandIn.engineIn(mService.create().get(), mServer.url);
		// 0 is the success result the test expects; the screens need this account to list and
		// store credentials for.
		assertEquals(0, mEngine.hotspotAccountCreate("ann", "pw", true));
		// Without this, Robolectric's bindService would not reach the service built here; onBind
		// supplies the binder the screens then use.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, HotspotService.class),
				mService.get().onBind(new Intent()));
	}

	@After
	public void tearDown()
	{
		// Stops the service first and then the server, so the next test starts with fresh ones.
		mService.destroy();
		mServer.close();
	}

	/** Runs the main looper until the condition holds; the screens call the service on threads. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Runs at most 1000 rounds of about 10 ms each, roughly ten seconds, before the final
		// check.
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			// Idling runs the results that worker threads have posted to the main looper, and the
			// sleep gives those threads time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checks once more, so a timeout fails with an assertion instead of passing silently.
		assertTrue(condition.call());
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The credential list, once its query is done (its progress dialog is gone). */
	private static CredentialListActivity credentialList(Intent intent) throws Exception
	{
		CredentialListActivity list = open(CredentialListActivity.class, intent);
		// This is taken right after opening, so it is the progress dialog this list just showed;
		// once it hides, the query has finished.
		final Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> !progress.isShowing());
		return list;
	}

	private static void submit(final ProviderAddActivity add, String user, String password, int button) throws Exception
	{
		((EditText) add.findViewById(R.id.provider_add_username)).setText(user);
		((EditText) add.findViewById(R.id.provider_add_password)).setText(password);
		// The button may become enabled only later, so the click waits for it.
		await(() -> add.findViewById(button).isEnabled());
		add.findViewById(button).performClick();
		// The screen finishes once its change is done, so after this the server state can be read.
		await(add::isFinishing);
	}

	/** The account's credentials as the server keeps them, by provider id. */
	private JSONObject stored() throws Exception
	{
		return mServer.state().getJSONObject("accounts").getJSONObject("ann").getJSONObject("credentials");
	}

	@Test
	public void addEditAndDeleteACredentialFromTheProviderList() throws Exception
	{
		// With no credentials the list gets no adapter at all, rather than an empty one.
		CredentialListActivity empty = credentialList(null);
		assertNull(empty.getListAdapter());
		empty.findViewById(R.id.credential_list_layout_add_button).performClick();
		// The add button starts the provider list, and building it from that same intent follows
		// the app's own navigation.
		final ProviderListActivity providers = open(ProviderListActivity.class, shadowOf(empty).getNextStartedActivity());
		await(() -> providers.getListAdapter() != null);
		assertEquals("Cafe Net", providers.getListView().getItemAtPosition(0).toString());
		shadowOf(providers.getListView()).performItemClick(0);

		ProviderAddActivity add = open(ProviderAddActivity.class, shadowOf(providers).getNextStartedActivity());
		// ProviderAddActivity.webView is static, so the test can read the terms page it loaded
		// directly.
		assertEquals("http://localhost/tnc", shadowOf(ProviderAddActivity.webView).getLastLoadedUrl());
		// A new credential hides the delete button; the edit path below uses it.
		assertEquals(View.GONE, add.findViewById(R.id.provider_add_delete).getVisibility());
		submit(add, "me", "pw1", R.id.provider_add_save);
		assertEquals("pw1", stored().getJSONObject("7").getString("password"));

		// After saving, the add screen starts the credential list, which now shows the provider.
		CredentialListActivity list = credentialList(shadowOf(add).getNextStartedActivity());
		assertEquals("Cafe Net", list.getListView().getItemAtPosition(0).toString());
		shadowOf(list.getListView()).performItemClick(0);
		// The same edit intent is reused for both the edit and the delete below.
		Intent edit = shadowOf(list).getNextStartedActivity();
		submit(open(ProviderAddActivity.class, edit), "me2", "pw2", R.id.provider_add_save);
		// The whole stored object is compared, so nothing beyond the user name and password may be
		// kept.
		assertEquals("{\"username\":\"me2\",\"password\":\"pw2\"}", stored().getJSONObject("7").toString());

		// Clicking delete with blank fields removes the credential; the server then holds none,
		// and a fresh list has no adapter.
		submit(open(ProviderAddActivity.class, edit), "", "", R.id.provider_add_delete);
		assertEquals(0, stored().length());
		assertNull(credentialList(null).getListAdapter());
	}

	@Test
	public void aRefusedAddStaysOpen() throws Exception
	{
		// The screen is opened directly with provId 7, as the provider list would start it.
		final ProviderAddActivity add = open(ProviderAddActivity.class, new Intent().putExtra("provId", 7));
		((EditText) add.findViewById(R.id.provider_add_username)).setText("me");
		((EditText) add.findViewById(R.id.provider_add_password)).setText("pw");
		await(() -> add.findViewById(R.id.provider_add_save).isEnabled());

		// The account got a credential for the provider elsewhere meanwhile: the server refuses the add
		assertTrue(mEngine.hotspotCredentialAdd(7, "me", "pw0"));
		add.findViewById(R.id.provider_add_save).performClick();
		// The failure is reported as a toast, and the screen is not closed.
		await(() -> add.getString(R.string.provider_add_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		// The earlier credential stays, so the refused add changed nothing.
		assertEquals("pw0", stored().getJSONObject("7").getString("password"));
	}
}
