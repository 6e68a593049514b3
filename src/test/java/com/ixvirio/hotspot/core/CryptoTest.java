/*
 * Round-trips a message through Crypto under one key string and shows that decrypting under
 * another key gives null rather than garbled text.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest
{
	@Test
	public void onlyTheSameKeyDecrypts()
	{
		byte[] cipher = Crypto.encryptMsg("vpn-user@example.com", "sig-1");
		assertEquals("vpn-user@example.com", Crypto.decryptMsg(cipher, "sig-1"));
		assertNull(Crypto.decryptMsg(cipher, "sig-2"));
	}
}
