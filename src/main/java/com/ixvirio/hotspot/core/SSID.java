/*
 * Holds one Wi-Fi network identity as raw SSID bytes, a hex form of those bytes, an optional BSSID
 * and an optional security flag. It can be built from Android scan results, saved configurations,
 * connection info, hex strings or a parcel. Static decoders turn each platform source into bytes,
 * BSSID and security flag, and the constructors keep the byte and hex forms in step. compareTo and
 * equals match networks on selected fields, and setSecurity lets AddSecurity fill in a missing
 * flag from the saved networks.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SSID implements Parcelable
{
	/**
	 * Bit flags for compareTo: each set bit adds one field check, so MODE_NETWORK (5) checks SSID
	 * and security, MODE_SSID_BSSID (3) checks SSID and BSSID, and MODE_ALL (7) checks all three.
	 */
	public final static int MODE_SSID = 0x0001;
	public final static int MODE_BSSID = 0x0002;
	public final static int MODE_SSID_BSSID = 0x0003;
	public final static int MODE_SECURE = 0x0004;
	public final static int MODE_NETWORK = 0x0005;
	public final static int MODE_ALL = 0x0007;

	public static final String EMPTY = "empty";
	/**
	 * Rebuilds parceled instances through the SSID(Parcel) constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		public SSID createFromParcel(Parcel in)
		{
			return new SSID(in);
		}

		public SSID[] newArray(int size)
		{
			return new SSID[size];
		}
	};
	private static final String DIGITS = "0123456789abcdef";
	private static final String TAG = "SSID";

	public SSID(Parcel in)
	{
		// Reads the three strings in the order writeToParcel writes them: bssid, hex, secure flag.
		// A flag written as "null" comes back as false, because Boolean.valueOf gives false for
		// any text other than "true".
		String[] data = new String[3];
		in.readStringArray(data);
		this.bssid = data[0];
		this.hex = data[1];
		this.secure = Boolean.valueOf(data[2]);
		this.ssid = fromHex(this.hex);
	}

	/**
	 * Packs pairs of hex digits into bytes, so "4142" gives {0x41, 0x42}; it expects an even
	 * number of digits, and a null string gives an empty array.
	 */
	public static byte[] fromHex(String h)
	{
		byte[] data;
		if (h == null)
		{
			data = new byte[0];
		}
		else
		{
			int len = h.length();
			data = new byte[len / 2];
			for (int i = 0; i < len; i += 2)
			{
				data[i / 2] = (byte) ((Character.digit(h.charAt(i), 16) << 4) + Character.digit(h.charAt(i + 1), 16));
			}
		}
		return data;
	}

	/**
	 * Uses only the low 8 bits of each char and writes uppercase digits, unlike hexEncode, which
	 * writes lowercase.
	 */
	public static String toHex(String ssid)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : ssid.toCharArray())
		{
			int i = c & 0xFF;
			sb.append(String.format("%02X", i));
		}
		return sb.toString();
	}

	public static String removeQuotes(String ssid)
	{
		if (ssid == null)
		{
			ssid = null;
		}
		else if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
		{
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static boolean isValidSsidString(WifiInfo wi)
	{
		return isValidSsidString(wi.getSSID());
	}

	public static boolean isValidSsidString(WifiConfiguration wc)
	{
		return isValidSsidString(wc.SSID);
	}

	/**
	 * A name is valid when it decodes to at least one byte, so null, "<unknown ssid>", an empty
	 * string and a bare "0x" are all invalid.
	 */
	private static boolean isValidSsidString(String ssid)
	{
		byte[] bytes = decodeSsidString(ssid);
		return bytes.length > 0;
	}

	private static byte[] decodeSsidString(WifiInfo wi)
	{
		return decodeSsidString(wi.getSSID());
	}

	private static byte[] decodeSsidString(WifiConfiguration wc)
	{
		return decodeSsidString(wc.SSID);
	}

	/**
	 * Decodes an ssid string from the Android platform into bytes.
	 * <ul>
	 * <li>Before API level 17 the string's bytes are returned unchanged.
	 * <li>From API level 17 on, a double-quoted ssid is returned un-quoted,
	 * an ssid prefixed with "0x" is interpreted as hex encoded and returned
	 * byte packed, and any other ssid string is returned un-modified.
	 * </ul>
	 * A null or unknown ssid yields an empty array.
	 */
	private static byte[] decodeSsidString(String ssid)
	{
		byte[] bytes;
		// The platform reports "<unknown ssid>" when no name is available; it is treated like null
		// and gives an empty array.
		if (ssid == null || ssid.equals("<unknown ssid>"))
		{
			bytes = "".getBytes();
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				/*
				 * Double-quoted
				 */
				if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
				{
					String unquotedssid = ssid.substring(1, ssid.length() - 1);
					bytes = unquotedssid.getBytes();
				}
				/*
				 * 0x prefixed hex
				 */
				else if (ssid.length() >= 2 && ssid.startsWith("0x"))
				{
					String hexssid = ssid.substring(2);
					bytes = (hexssid.length() > 0) ? fromHex(hexssid) : "".getBytes();
				}
				else
				{
					bytes = ssid.getBytes();
				}
			}
			else
			{
				bytes = ssid.getBytes();
			}
		}
		return bytes;
	}

	private static byte[] decodeSsidString(ScanResult sr)
	{
		byte[] bytes;
		String ssid = sr.SSID;
		if (ssid == null)
		{
			bytes = "".getBytes();
		}
		else
		{
			// Scan results carry the name without quotes or hex prefix, so only surrounding
			// whitespace is trimmed.
			bytes = ssid.trim().getBytes();
		}
		return bytes;
	}

	private static boolean decodeSecureFlag(WifiConfiguration wc)
	{
		boolean secure = true;
		// Bit 0 of allowedKeyManagement is KeyMgmt.NONE. Such a network without a pre-shared key
		// counts as open unless one of its WEP keys is set; any other key management counts as
		// secure.
		if (wc.allowedKeyManagement.get(0) && wc.preSharedKey == null)
		{
			secure = false;
			for (String key : wc.wepKeys)
			{
				if (key != null)
				{
					secure = true;
					break;
				}
			}
		}
		return secure;
	}

	private static boolean decodeSecureFlag(ScanResult sr)
	{
		// The substring test on the capabilities text matches WPA and WPA2, WEP, and IEEE entries
		// such as IEEE8021X.
		return (sr.capabilities != null && (sr.capabilities.contains("WPA") || sr.capabilities.contains("WEP") || sr.capabilities
				.contains("IEEE")));
	}

	private static String decodeBssidString(WifiInfo wi)
	{
		return decodeBssidString(wi.getBSSID());
	}

	private static String decodeBssidString(WifiConfiguration wc)
	{
		return decodeBssidString(wc.BSSID);
	}

	private static String decodeBssidString(ScanResult sr)
	{
		String bssid = sr.BSSID;
		return bssid == null ? null : decodeBssidString(bssid.trim());
	}

	/**
	 * Strips colons and lowercases, so "AA:BB:CC:00:11:22" becomes "aabbcc001122". The all-zero
	 * and 02:00:00:00:00:00 addresses, and empty or null input, give null, meaning there is no
	 * usable BSSID.
	 */
	private static String decodeBssidString(String bssid)
	{
		String b = null;
		if (bssid != null && !bssid.isEmpty())
		{
			b = bssid.replaceAll(":", "");
			if (b.equals("000000000000") || b.equals("020000000000"))
			{
				b = null;
			}
			else
			{
				b = b.toLowerCase();
			}
		}
		return b;
	}

	/**
	 * Raw SSID bytes; toString, getReadableSsid and length all work from this array.
	 */
	private byte[] ssid;
	/**
	 * Hex form of ssid: lowercase when made by hexEncode, otherwise as passed in by the caller.
	 * compareTo matches it case-sensitively and equals(String) ignores case.
	 */
	private String hex;
	private String bssid;
	/**
	 * Null means security is not known yet; fullString leaves out the bracketed tag and compareTo
	 * fails MODE_SECURE checks.
	 */
	private Boolean secure;

	public SSID(String hexString)
	{
		this.hex = hexString;
		this.ssid = fromHex(hex);
		this.bssid = null;
		this.secure = null;
	}

	public SSID(String hexString, String bssid)
	{
		this.hex = hexString;
		this.ssid = fromHex(hex);
		this.bssid = bssid;
		this.secure = null;
	}

	public SSID(String hexString, boolean isSecure)
	{
		this.hex = hexString;
		this.ssid = fromHex(hex);
		this.bssid = null;
		this.secure = isSecure;
	}

	public SSID(String hexString, String bssid, boolean isSecure)
	{
		this.hex = hexString;
		this.ssid = fromHex(hex);
		this.bssid = bssid;
		this.secure = isSecure;
	}

	/**
	 * Takes hex encoded ssid string and byte packed ssid.
	 */
	private SSID(byte[] ssid, String hex)
	{
		this.ssid = ssid;
		this.hex = hex;
		this.bssid = null;
		this.secure = null;
	}

	public SSID(byte[] ssid, String bssid, Boolean secure)
	{
		this.ssid = ssid;
		this.hex = hexEncode(ssid);
		this.bssid = bssid;
		this.secure = secure;
	}

	/**
	 * Return an SSID object created by java parsing of the ssid string.
	 */
	public static SSID fromSsidString(String ssid)
	{
		SSID result;
		if (ssid == null)
		{
			// A null name gives an empty SSID with empty hex, not null, so compareTo can still
			// match it on MODE_SSID.
			result = new SSID("".getBytes(), "");
		}
		else
		{
			byte[] bytes = decodeSsidString(ssid);
			String hex = hexEncode(bytes);
			result = new SSID(bytes, hex);
		}
		return result;
	}

	static boolean getSecure(WifiConfiguration config)
	{
		// Secure when WPA-PSK, WPA-EAP or 802.1X key management is allowed, or when the first WEP
		// key slot is set.
		return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)
				|| (config.wepKeys[0] != null);
	}

	static boolean getSecure(ScanResult result)
	{
		return (result.capabilities.contains("WEP") || result.capabilities.contains("PSK") || result.capabilities.contains("EAP"));
	}

	/**
	 * Iterate over the configured networks until the ssid is found and copy
	 * security. If it can't be resolved, security is set to false.
	 */
	public static SSID AddSecurity(Context context, SSID ssid)
	{
		// Only a missing flag is resolved; an existing flag is kept. An empty name, a failed
		// lookup or no saved network with the same unquoted name all set the flag to false.
		if (ssid.secure() == null)
		{
			if (ssid.toString() == null)
			{
				ssid.setSecurity(false);
			}
			else if (ssid.toString().length() == 0)
			{
				ssid.setSecurity(false);
			}
			else
			{
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				try
				{
					for (WifiConfiguration wc : wm.getConfiguredNetworks())
					{
						// Saved networks store the name in quotes, so the quotes are removed
						// before comparing with the readable name.
						if (removeQuotes(wc.SSID).contentEquals(ssid.toString()))
						{
							ssid.setSecurity(SSID.getSecure(wc));
							return ssid;
						}
					}
				}
				catch (Exception x)
				{
				}
				ssid.setSecurity(false);
			}
		}
		return (ssid);
	}

	public static SSID getCurrentSSID(Context context)
	{
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm == null ? null : getCurrentSSID(wm);
	}

	public static SSID getCurrentSSID(WifiManager wm)
	{
		SSID ssid = null;
		WifiInfo wi = wm.getConnectionInfo();
		if (wi != null)
		{
			int networkId = wi.getNetworkId();
			// Needs a saved network id and both a reported BSSID and SSID; otherwise the method
			// returns null.
			if (networkId != WifiConfiguration.INVALID_NETWORK_ID && wi.getBSSID() != null && wi.getSSID() != null)
			{
				List<WifiConfiguration> wcList = wm.getConfiguredNetworks();
				if (wcList != null)
				{
					for (WifiConfiguration wc : wcList)
					{
						// Only a saved configuration with the same network id gives a security
						// flag; without one, fromSsidString leaves secure null.
						if (wc.networkId == networkId)
						{
							return new SSID(wi, wc);
						}
					}
					return fromSsidString(wi.getSSID());
				}
				// Fallback to less secure SSID parser. Secure state will not
				// be set
				return fromSsidString(wi.getSSID());
			}
		}
		return ssid;
	}

	public SSID(WifiConfiguration wc)
	{
		this.ssid = decodeSsidString(wc.SSID);
		this.hex = hexEncode(ssid);
		this.bssid = decodeBssidString(wc.BSSID);
		this.secure = decodeSecureFlag(wc);
	}

	public SSID(WifiInfo wi, WifiConfiguration wc)
	{
		this.ssid = decodeSsidString(wi.getSSID());
		this.hex = hexEncode(ssid);
		this.bssid = decodeBssidString(wi.getBSSID());
		this.secure = decodeSecureFlag(wc);
	}

	public SSID(WifiInfo wi)
	{
		String ssid = wi.getSSID();
		if (ssid == null)
		{
			ssid = "";
			// Only a null SSID sets the flag here; otherwise secure stays null.
			this.secure = false;
		}

		this.ssid = decodeSsidString(ssid);
		this.hex = hexEncode(this.ssid);

		String bssid = wi.getBSSID();
		if (bssid != null)
		{
			// Unlike decodeBssidString, this keeps the letter case of the reported BSSID.
			String b = bssid.replaceAll(":", "");
			if (b.equals("000000000000") || b.equals("020000000000"))
			{
				this.bssid = null;
			}
			else
			{
				this.bssid = b;
			}
		}
		else
		{
			this.bssid = null;
		}
	}

	/*
	 * Create an SSID from a byte array. This will also set the hex string.
	 */
	public SSID(byte[] s)
	{
		this.ssid = s;
		this.hex = hexEncode(ssid);
		this.bssid = null;
	}

	public static SSID parse(ScanResult sr)
	{
		byte[] ssid = decodeSsidString(sr);
		SSID result;
		// Scan results with an empty name give null instead of an SSID object.
		if (ssid.length < 1)
		{
			result = null;
		}
		else
		{
			String bssid = decodeBssidString(sr);
			boolean secure = decodeSecureFlag(sr);
			result = new SSID(ssid, bssid, secure);
		}
		return result;
	}

	public String toString()
	{
		return new String(ssid);
	}

	public String fullString()
	{
		// Example output: "Cafe/aabbcc001122[secure]"; each missing part is left out.
		StringBuilder bldr = new StringBuilder(new String(ssid));
		if (bssid != null)
		{
			bldr.append("/").append(bssid);
		}
		if (secure != null)
		{
			bldr.append("[").append((secure) ? "secure" : "open").append("]");
		}
		return bldr.toString();
	}

	@Deprecated
	public String getString()
	{
		return this.hex;
	}

	public String getHexSsid()
	{
		return this.hex;
	}

	public String getReadableSsid()
	{
		return new String(ssid);
	}

	public byte[] getBytes()
	{
		return this.ssid;
	}

	public int length()
	{
		return this.ssid.length;
	}

	private static String hexEncode(byte[] bytes)
	{
		String encoded = "";
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking before the shift avoids sign extension, so byte 0xA5 (-91) gives high nibble
			// 10 and low nibble 5, which is "a5".
			int ln = (int) ((bytes[i]) & 0xF);
			int hn = (int) (((bytes[i]) & 0xF0) >> 4);
			encoded += DIGITS.charAt(hn);
			encoded += DIGITS.charAt(ln);
		}
		return encoded;
	}

	public String getBssid()
	{
		return this.bssid;
	}

	public boolean compareTo(SSID other, int mode)
	{
		// With mode 0, or with no matching bits, any non-null other compares equal.
		boolean result = true;
		if (other == null)
		{
			result = false;
		}
		else
		{
			if ((mode & MODE_SSID) == MODE_SSID)
			{
				if (this.hex == null || other.hex == null)
				{
					result = false;
				}
				else
				{
					result = this.hex.equals(other.hex);
				}
			}

			if (result && ((mode & MODE_BSSID) == MODE_BSSID))
			{
				if (this.bssid == null || other.bssid == null)
				{
					result = false;
				}
				else
				{
					result = this.bssid.equals(other.bssid);
				}
			}

			if (result && ((mode & MODE_SECURE) == MODE_SECURE))
			{
				if (this.secure == null || other.secure == null)
				{
					result = false;
				}
				else
				{
					result = this.secure.equals(other.secure);
				}
			}
		}
		return result;
	}

	public boolean equals(SSID other)
	{
		// When both sides know their security it compares SSID and security; otherwise it compares
		// the SSID alone. A null hex on either side gives false.
		return (this.hex != null && other != null && other.hex != null) ?
				(this.secure != null && other.secure != null) ?
						this.compareTo(other, MODE_NETWORK) : this
								.compareTo(other, MODE_SSID) : false;
	}

	public boolean equals(String hexSSID)
	{
		return this.hex.equalsIgnoreCase(hexSSID);
	}

	public void setSecurity(boolean secure)
	{
		this.secure = secure;
	}

	public Boolean secure()
	{
		return this.secure;
	}

	public boolean isValid()
	{
		// An SSID is invalid when it has no bytes or a BSSID stored as the all-zero string, which
		// can only come from constructors that store the BSSID as given.
		return !(this.ssid.length == 0 || (this.bssid != null && this.bssid.equals("000000000000")));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writes secure with String.valueOf, so a null flag is written as "null".
		dest.writeStringArray(new String[] { this.bssid, this.hex, String.valueOf(this.secure) });
	}
}
