package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;

/**
 * Hotspot network detection (HND): offers the user a managed hotspot that the scans keep finding
 * while Wi-Fi is not connected. HotspotHNDTask picks the network from the oft-seen store and
 * broadcasts OFT_SEEN_HOTSPOT, which HotspotAgent shows as a notification or a popup (popupMode).
 */
public class HND {

	/** The id HotspotNotificationManager posts the HND notification with. */
	static final int NOTIFICATION_ID = 104;
	/** Broadcast (to this package) for an open HND dialog to close. */
	public static final String ACTION_CANCEL_DIALOG = "com.ixvirio.hotspot.HND_CANCEL_DIALOG";

	private static HND sInstance = null;

	private final Context mContext;
	private final HotspotOftSeenStore mStore;

	private HND(Context context) {
		mContext = context;
		mStore = new HotspotOftSeenStore(context);
	}

	/** Made in the running service's application context. */
	public static synchronized HND getInstance() {
		if (sInstance == null) {
			sInstance = new HND(HotspotService.getInstance().getApplicationContext());
		}
		return sInstance;
	}

	/** 0: a notification opens the offer; 1: the offer pops up at once. */
	public static int popupMode() {
		HotspotService service = HotspotService.getInstance();
		return service == null ? 0 : service.getResources().getInteger(R.integer.ds_hnd_popup_mode);
	}

	public HotspotOftSeenStore getStore() {
		return mStore;
	}

	/** Takes back a pending offer: hides its notification, closes its dialog, ends its pending state. */
	public void cancelHNDNotificationAndDialog() {
		if (!mStore.isNotificationPending()) {
			return;
		}
		HotspotNotificationManager.getInstance().hideNotification(NOTIFICATION_ID);
		mContext.sendBroadcast(new Intent(ACTION_CANCEL_DIALOG).setPackage(mContext.getPackageName()));
		mStore.setNotificationPending(null, null, false);
	}
}
