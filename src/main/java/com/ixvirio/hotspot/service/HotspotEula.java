package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Keeps the user's answer to the global terms in prefs hotspotservice, int global-tc-accepted
 * (1 = accepted, -1 = declined, 0 = no answer), and tells HotspotService when the terms screen
 * comes and goes or the answer changes.
 */
public class HotspotEula
{
	public static void activityStarting(Context context)
	{
		sendScreenState(context, true);
	}

	public static void activityEnding(Context context)
	{
		sendScreenState(context, false);
	}

	public static void doAcceptTerms(Context context)
	{
		setTermsState(context, 1);
	}

	public static void doDeclineTerms(Context context)
	{
		setTermsState(context, -1);
	}

	/**
	 * True when the terms are not required, or when they were accepted.
	 */
	public static boolean haveTermsBeenAccepted(Context context)
	{
		return !context.getResources().getBoolean(R.bool.ds_global_tc_required)
				|| context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).getInt("global-tc-accepted", 0) == 1;
	}

	private static void setTermsState(Context context, int state)
	{
		SharedPreferences.Editor spe = context.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit();
		spe.putInt("global-tc-accepted", state);
		// Stored before the service reads it.
		spe.commit();
		sendScreenState(context, true);
	}

	private static void sendScreenState(Context context, boolean displayed)
	{
		Intent i = new Intent("com.ixvirio.hotspot.HotspotService.EulaScreenState");
		i.setPackage(context.getPackageName());
		i.putExtra("displayed", displayed);
		context.startService(i);
	}
}
