package com.ixvirio.curator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixvirio.hotspot.service.FakeHotspotBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Personal accounts through EasyWiFiManager, bound to a FakeHotspotBinder. */
@RunWith(RobolectricTestRunner.class)
public class CredentialListActivityTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the condition holds; the screens call the service on threads. */
	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private static <T extends Activity> T open(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void submit(final ProviderAddActivity add, String user, String password, int button) throws Exception
	{
		((EditText) add.findViewById(R.id.provider_add_username)).setText(user);
		((EditText) add.findViewById(R.id.provider_add_password)).setText(password);
		((CheckBox) add.findViewById(R.id.provider_add_tnc_accept)).setChecked(true);
		await(() -> add.findViewById(button).isEnabled());
		add.findViewById(button).performClick();
		await(add::isFinishing);
	}

	@Test
	public void addEditAndDeleteACredentialFromTheProviderList() throws Exception
	{
		FakeHotspotBinder service = FakeHotspotBinder.install(mApp);
		service.addProvider(7, "Cafe Net", "http://localhost/tnc");

		final CredentialListActivity empty = open(CredentialListActivity.class, null);
		await(() -> service.calls.contains("credentialList"));
		assertNull(empty.getListAdapter());
		empty.findViewById(R.id.credential_list_layout_add_button).performClick();
		final ProviderListActivity providers = open(ProviderListActivity.class, shadowOf(empty).getNextStartedActivity());
		await(() -> providers.getListAdapter() != null);
		assertEquals("Cafe Net", providers.getListView().getItemAtPosition(0).toString());
		shadowOf(providers.getListView()).performItemClick(0);

		ProviderAddActivity add = open(ProviderAddActivity.class, shadowOf(providers).getNextStartedActivity());
		assertEquals("http://localhost/tnc", shadowOf(ProviderAddActivity.webView).getLastLoadedUrl());
		assertEquals(View.GONE, add.findViewById(R.id.provider_add_delete).getVisibility());
		submit(add, "me", "pw1", R.id.provider_add_save);
		assertArrayEquals(new String[] { "me", "pw1" }, service.credentials.get(7));

		final CredentialListActivity list = open(CredentialListActivity.class, shadowOf(add).getNextStartedActivity());
		await(() -> list.getListAdapter() != null);
		assertEquals("Cafe Net", list.getListView().getItemAtPosition(0).toString());
		shadowOf(list.getListView()).performItemClick(0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		submit(open(ProviderAddActivity.class, edit), "me", "pw2", R.id.provider_add_save);
		assertArrayEquals(new String[] { "me", "pw2" }, service.credentials.get(7));

		submit(open(ProviderAddActivity.class, edit), "", "", R.id.provider_add_delete);
		assertTrue(service.credentials.isEmpty());
		final CredentialListActivity after = open(CredentialListActivity.class, null);
		await(() -> service.calls.lastIndexOf("credentialList") > service.calls.indexOf("credentialDelete"));
		assertNull(after.getListAdapter());
	}

	@Test
	public void addingAsksForAllFieldsAndTermsAndStaysOpenWhenRefused() throws Exception
	{
		FakeHotspotBinder service = FakeHotspotBinder.install(mApp);
		service.addProvider(7, "Cafe Net", "http://localhost/tnc");
		Intent i = new Intent().putExtra("provId", 7).putExtra("tncUrl", "http://localhost/tnc");
		final ProviderAddActivity add = open(ProviderAddActivity.class, i);
		await(() -> add.findViewById(R.id.provider_add_save).isEnabled());

		add.findViewById(R.id.provider_add_save).performClick();
		assertEquals(add.getString(R.string.provider_add_missing), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.provider_add_username)).setText("me");
		((EditText) add.findViewById(R.id.provider_add_password)).setText("pw");
		add.findViewById(R.id.provider_add_save).performClick();
		assertEquals(add.getString(R.string.provider_add_accept_first), ShadowToast.getTextOfLatestToast());
		assertFalse(service.calls.contains("credentialAdd"));

		// A provider with a credential already is edited; the service refuses provider 9
		Intent other = new Intent().putExtra("provId", 9).putExtra("hasCredential", true);
		final ProviderAddActivity refused = open(ProviderAddActivity.class, other);
		((EditText) refused.findViewById(R.id.provider_add_username)).setText("me");
		((EditText) refused.findViewById(R.id.provider_add_password)).setText("pw");
		await(() -> refused.findViewById(R.id.provider_add_save).isEnabled());
		refused.findViewById(R.id.provider_add_save).performClick();
		await(() -> refused.getString(R.string.provider_add_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(service.calls.contains("credentialEdit"));
		assertFalse(refused.isFinishing());
	}
}
