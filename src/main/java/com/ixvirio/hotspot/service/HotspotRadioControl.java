package com.ixvirio.hotspot.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Arrays;

/**
 * Switches the Wi-Fi radio on and off, and checks the carrier allow-list.
 */
public class HotspotRadioControl
{
	/**
	 * The SIM operator (MCC and MNC) must be on R.array.ds_allowed_carriers; an empty list allows
	 * every carrier, and a device that reports no SIM operator is let through.
	 */
	public static boolean isCarrierAllowed(Context context)
	{
		Boolean allowed = isCarrierAllowed(context, true);
		return allowed == null || allowed;
	}

	/**
	 * @param unknownAsNull when true, null is returned if there is no SIM operator to check
	 */
	public static Boolean isCarrierAllowed(Context context, boolean unknownAsNull)
	{
		String[] allowed = context.getResources().getStringArray(R.array.ds_allowed_carriers);
		if (allowed.length == 0)
		{
			return true;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getSimOperator();
		if (operator == null || operator.isEmpty())
		{
			return unknownAsNull ? null : Boolean.TRUE;
		}
		return Arrays.asList(allowed).contains(operator);
	}
}
