package com.ixvirio.hotspot.core;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of short messages (the stored VPN credentials). The AES key is the SHA-256
 * of the key string; each message gets a random 12-byte IV, stored before the ciphertext.
 */
public class Crypto
{
	private static final String TAG = "Crypto";
	private static final int IV_LENGTH = 12;

	public static byte[] encryptMsg(String msg, String key)
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(msg.getBytes(StandardCharsets.UTF_8));
			return ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the message, or null when it cannot be decrypted with this key
	 */
	public static String decryptMsg(byte[] cipherMsg, String key)
	{
		try
		{
			if (cipherMsg.length <= IV_LENGTH)
			{
				throw new GeneralSecurityException("message too short");
			}
			Cipher c = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(cipherMsg, IV_LENGTH));
			return new String(c.doFinal(cipherMsg, IV_LENGTH, cipherMsg.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException e)
		{
			Hotspot.hotspotLog(TAG, Log.WARN, "cannot decrypt: " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException
	{
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
