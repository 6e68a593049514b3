package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.CellIdentityLte;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

@RunWith(RobolectricTestRunner.class)
public class DiagToolActivityTest
{
	private static String shown(Activity a)
	{
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void experienceViewShowsEachReportedLteCell()
	{
		DiagToolActivity.ExperienceViewActivity view =
				Robolectric.buildActivity(DiagToolActivity.ExperienceViewActivity.class).setup().get();
		assertEquals(view.getString(R.string.diag_no_lte_cell), shown(view));

		CellIdentityLte cell = CellIdentityLteBuilder.newBuilder().setPci(17).setTac(4242).build();
		DiagToolActivity.ExperienceViewActivity.refreshCellInfo(
				CellInfoLteBuilder.newBuilder().setCellIdentity(cell).build());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(view), shown(view).startsWith("PCI 17, TAC 4242"));
	}
}
