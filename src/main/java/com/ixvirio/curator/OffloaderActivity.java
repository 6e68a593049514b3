package com.ixvirio.curator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.DSFragmentActivity;

/**
 * The primary screen StartActivity opens: a pager of the page fragments the service names in its
 * UpdateUIViewPages broadcast (kept by OffloaderUtils), or of the default pages until it has sent
 * any. The pages are shown once the permission request has been answered.
 */
public class OffloaderActivity extends DSFragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = "OffloaderActivity";

	private ViewPager mPager;
	private String[] mPages = new String[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offloader_primary);
		mPager = (ViewPager) findViewById(R.id.offloader_pager);
		getSharedPreferences("hotspotservice", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		ensurePermissions();
	}

	@Override
	protected void onDestroy() {
		getSharedPreferences("hotspotservice", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void OnPermissionGranted() {
		showPages();
	}

	@Override
	protected void OnPermissionAvailableAlready() {
		showPages();
	}

	/**
	 * OffloaderIntentReceiver saves the new page list and only then raises the changed flag, so the
	 * flag is looked at once the receiver has returned.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		mPager.post(new Runnable() {
			@Override
			public void run() {
				if (OffloaderUtils.getPagesPrefsChanged()) {
					showPages();
				}
			}
		});
	}

	private void showPages() {
		OffloaderUtils.clearPagesPrefsChanged();
		mPages = OffloaderUtils.loadPagesArray(this);
		if (mPages.length == 0) {
			mPages = getResources().getStringArray(R.array.default_view_pager_pages);
		}
		Hotspot.hotspotLog(TAG, "Showing " + mPages.length + " pages");

		// A new adapter, so that no page keeps the fragment or saved state of the old list
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return Fragment.instantiate(OffloaderActivity.this, mPages[position]);
			}

			@Override
			public int getCount() {
				return mPages.length;
			}
		});
	}
}
