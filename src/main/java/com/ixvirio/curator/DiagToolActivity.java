/*
 * Holds the latest LTE cell report in a static field and renders it into the single text view of
 * the nested activity. refreshCellInfo stores the cell first and then, only while an instance sits
 * between onResume and onPause, posts a redraw to that instance's UI thread. onResume redraws from
 * the stored field, so a report that arrived while the screen was hidden still appears when it
 * comes back.
 */
package com.ixvirio.curator;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfoLte;
import android.telephony.CellSignalStrengthLte;
import android.widget.TextView;

/**
 * Diagnostics. Nothing starts it; LTEReceiver reports to its experience view.
 */
public class DiagToolActivity extends Activity {

	/**
	 * Shows the primary LTE cell that LTEReceiver reported last, and each new one while it is in
	 * front.
	 */
	public static class ExperienceViewActivity extends Activity {

		private static CellInfoLte sCellInfo;
		private static ExperienceViewActivity sShown;
		private TextView mText;

		public static void refreshCellInfo(CellInfoLte cellInfo) {
			sCellInfo = cellInfo;
			// Read into a local once: if this runs on another thread, onPause can clear sShown
			// between the null check and the posted redraw.
			final ExperienceViewActivity shown = sShown;
			if (shown != null) {
				shown.runOnUiThread(new Runnable() {
					public void run() {
						shown.showCellInfo();
					}
				});
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mText = new TextView(this);
			setContentView(mText);
		}

		@Override
		protected void onResume() {
			super.onResume();
			sShown = this;
			showCellInfo();
		}

		@Override
		protected void onPause() {
			// Cleared before the superclass call, so no redraw is posted to a paused instance.
			sShown = null;
			super.onPause();
		}

		private void showCellInfo() {
			CellInfoLte info = sCellInfo;
			if (info == null) {
				mText.setText(R.string.diag_no_lte_cell);
			} else {
				CellIdentityLte id = info.getCellIdentity();
				CellSignalStrengthLte signal = info.getCellSignalStrength();
				mText.setText(getString(R.string.diag_lte_cell, id.getPci(), id.getTac(), id.getEarfcn(),
						signal.getRsrp(), signal.getRsrq(), signal.getRssnr()));
			}
		}
	}
}
