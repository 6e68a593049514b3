/*
 * Checks that DiagToolActivity's experience view first shows the no-LTE-cell text, then shows the
 * serving cell's PCI and TAC once LTEReceiver runs. Before opening the screen, the test grants
 * phone and location permissions, selects the Wi-Fi manager, and feeds TelephonyManager one LTE
 * cell through Robolectric's shadow.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvirio.hotspot.service.HotspotRadioControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DiagToolActivityTest
{
	private static String shown(Activity a)
	{
		// The screen's text is a single TextView, the first child of the content frame.
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void experienceViewShowsThePrimaryLteCellLTEReceiverReports()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		HotspotRadioControl.selectWiFiManager(app); // as HotspotService does when it starts
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		CellIdentityLte cell = CellIdentityLteBuilder.newBuilder().setPci(17).setTac(4242).build();
		shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(
				CellInfoLteBuilder.newBuilder().setCellIdentity(cell).build()));

		DiagToolActivity.ExperienceViewActivity view =
				Robolectric.buildActivity(DiagToolActivity.ExperienceViewActivity.class).setup().get();
		// Before the receiver runs, the screen shows the no-cell text even though cell info is
		// already set.
		assertEquals(view.getString(R.string.diag_no_lte_cell), shown(view));

		new LTEReceiver().onReceive(app, new Intent());
		// The receiver's update reaches the screen through the main looper, so the looper is idled
		// before reading.
		shadowOf(Looper.getMainLooper()).idle();
		// The shown text is passed as the failure message, so a mismatch reports what was on
		// screen.
		assertTrue(shown(view), shown(view).startsWith("PCI 17, TAC 4242"));
	}
}
