/*
 * Checks SSID decoding and normalisation: quoted and 0x-prefixed hex platform strings decode to
 * equal networks, hex converts both ways, and the unknown-SSID string is invalid. Parsing a scan
 * result trims the name, lowercases the BSSID without colons, drops the all-zero placeholder BSSID
 * and derives security from the capabilities.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSIDTest
{
	@Test
	public void platformStringsDecodeToTheSameNetwork()
	{
		SSID quoted = SSID.fromSsidString("\"Cafe\"");
		SSID hex = SSID.fromSsidString("0x43616665");
		assertEquals("43616665", quoted.getHexSsid());
		assertEquals("Cafe", hex.getReadableSsid());
		assertTrue(quoted.equals(hex));
		assertTrue(new SSID(quoted.getHexSsid()).equals(quoted));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, SSID.fromHex("0aff"));
		assertFalse(SSID.fromSsidString("<unknown ssid>").isValid());
	}

	@Test
	public void scanResultsNormaliseBssidAndSecurity()
	{
		ScanResult sr = new ScanResult();
		sr.SSID = " Cafe ";
		sr.BSSID = "00:11:22:AA:BB:CC";
		sr.capabilities = "[WPA2-PSK-CCMP][ESS]";
		SSID s = SSID.parse(sr);
		assertEquals("Cafe", s.getReadableSsid());
		assertEquals("001122aabbcc", s.getBssid());
		assertTrue(s.secure());
		// fullString joins the readable name, the BSSID and a [secure] mark.
		assertEquals("Cafe/001122aabbcc[secure]", s.fullString());

		sr.BSSID = "02:00:00:00:00:00";
		sr.capabilities = "[ESS]";
		SSID open = SSID.parse(sr);
		assertNull(open.getBssid());
		assertFalse(open.secure());
		// Without a BSSID the open network differs from s as a network but matches it by SSID
		// alone.
		assertFalse(open.compareTo(s, SSID.MODE_NETWORK));
		assertTrue(open.compareTo(s, SSID.MODE_SSID));
	}
}
