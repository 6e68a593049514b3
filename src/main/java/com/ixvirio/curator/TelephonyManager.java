/*
 * Wraps the platform telephony service for callers that need operator, SIM, cell and network-type
 * facts. The constructor fetches the service once. Each getter then looks up a platform method by
 * name on mClass and invokes it on that service. String and int getters swallow failures and
 * return null or -1. The boolean and network-type queries instead throw their own Unknown
 * exception, so a returned false means the value was actually read. For cell location, getLac and
 * getCid first ask TelephonyManagerAPI17 on SDK 17 and later, and fall back to the older
 * cell-location call.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.os.Build;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TelephonyManager {

	private static final String TAG = "TelephonyManager";

	/**
	 * These codes are the inputs of getNetworkClass, getRadioTechnology and networkTypeToName, and
	 * the value from getNetworkType is compared against them; the two mapping methods answer with
	 * the RADIO_TECHNOLOGY_ and NETWORK_CLASS_ codes below.
	 */
	final static int NETWORK_TYPE_UNKNOWN  = 0x00;
	final static int NETWORK_TYPE_GPRS     = 0x01;
	final static int NETWORK_TYPE_EDGE     = 0x02;
	final static int NETWORK_TYPE_UMTS     = 0x03;
	final static int NETWORK_TYPE_CDMA     = 0x04;
	final static int NETWORK_TYPE_EVDO_0   = 0x05;
	final static int NETWORK_TYPE_EVDO_A   = 0x06;
	final static int NETWORK_TYPE_1xRTT    = 0x07;
	final static int NETWORK_TYPE_HSDPA    = 0x08;
	final static int NETWORK_TYPE_HSUPA    = 0x09;
	final static int NETWORK_TYPE_HSPA     = 0x0a;
	final static int NETWORK_TYPE_IDEN     = 0x0b;
	final static int NETWORK_TYPE_EVDO_B   = 0x0c;
	final static int NETWORK_TYPE_LTE      = 0x0d;
	final static int NETWORK_TYPE_EHRPD    = 0x0e;
	final static int NETWORK_TYPE_HSPAP    = 0x0f;

	final static int RADIO_TECHNOLOGY_UNKNOWN = 0;
	final static int RADIO_TECHNOLOGY_GSM     = 1;
	final static int RADIO_TECHNOLOGY_CDMA    = 2;

	final static int NETWORK_CLASS_UNKNOWN = 0;
	final static int NETWORK_CLASS_2_G = 1;
	final static int NETWORK_CLASS_3_G = 2;
	final static int NETWORK_CLASS_4_G = 3;

	/**
	 * Shared by every getter: a method is looked up on mClass and invoked on mTelephonyManager, so
	 * while mTelephonyManager is null the getters return null or -1, or throw their Unknown
	 * exception.
	 */
	private Class<?> mClass = null;
	private Object mTelephonyManager = null;
	private Context mContext = null;

	/**
	 * Only ClassNotFoundException escapes; any other failure is swallowed after mClass is set,
	 * leaving mTelephonyManager and mContext null for the getters to detect.
	 */
	public TelephonyManager(Context context) throws ClassNotFoundException {
		try {
			mClass = Class.forName("android.telephony.TelephonyManager");
			mTelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
			mContext = context;
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
		}
	}

	/**
	 * When the line number is null or empty, the device id is returned with an "I" prefix, e.g. an
	 * empty line number and device id "123" give "I123"; the result is null if both are empty or a
	 * reflective call fails.
	 */
	public String getLine1Number() {
		String r = null;
		
		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getLine1Number", (Class[]) null);
				r = (String)m.invoke(mTelephonyManager, (Object[] )null);
				
				/* If no line 1 number, use the device id */
				if ((r == null) || (r.length() == 0)) {
					r = getDeviceId();
					if ((r != null) && (r.length() > 0))
						r = "I" + r;
				}
			} catch (Exception e) {
			}
		}
		
		Hotspot.hotspotLog(TAG, "line 1 number = " + r);
		return r;
	}

	public String getDeviceId() {
		String r = null;
		
		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getDeviceId", (Class[]) null);
				r = (String)m.invoke(mTelephonyManager, (Object[] )null);
			} catch (Exception e) {
			}
		}
		
		Hotspot.hotspotLog(TAG, "device id = " + r);
		return r;	
	}

	/**
	 * Builds "simName/networkName [simOperator/networkOperator]" by appending one call at a time,
	 * so an exception partway leaves r holding only the parts appended before it.
	 */
	public String getNetworkOperatorName() {
		String r = null;
		
		if (mTelephonyManager != null) {
			try {
				Method m;
				m = mClass.getMethod("getSimOperatorName", (Class[]) null);
				r = (String)m.invoke(mTelephonyManager, (Object[]) null);
				
				m = mClass.getMethod("getNetworkOperatorName", (Class[]) null);
				r += "/" + (String)m.invoke(mTelephonyManager, (Object[]) null);
				
				m = mClass.getMethod("getSimOperator", (Class[]) null);
				r += " [" + (String)m.invoke(mTelephonyManager, (Object[]) null);
				
				m = mClass.getMethod("getNetworkOperator", (Class[]) null);
				r += "/" + (String)m.invoke(mTelephonyManager, (Object[]) null) + "]";
				
			} catch (Exception e) {
			}
		}
		
		Hotspot.hotspotLog(TAG, "operator name = " + r);
		
		return r;
	}

	public String getNetworkOperator() {
		String r = null;
		
		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getNetworkOperator", (Class[]) null);
				r = (String)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (Exception e) {
			}
		}
		
		return r;

	}
	
	/**
	 * Reads the ICCID through getSimSerialNumber; null when the service is missing or the call
	 * fails.
	 */
	public String getICCID() {
		String r = null;

		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getSimSerialNumber", (Class[]) null);
				r = (String)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (Exception e) {
			}
		}

		Hotspot.hotspotLog(TAG, "ICCID = " + r);

		return r;
	}

	/**
	 * Integer.MAX_VALUE from the SDK 17 helper means it found no usable registered cell, and that
	 * case takes the older path below.
	 */
	public int getLac() {
		int lac = -1; 
		
		// First try Android 4.2 API
		if (Build.VERSION.SDK_INT >= 17) {
			TelephonyManagerAPI17 tm17 = new TelephonyManagerAPI17(mContext);
			lac = tm17.getLac_API17();
		}
		
		// Fall back to older API
		if (Build.VERSION.SDK_INT < 17 || lac == Integer.MAX_VALUE) {
			// Resetting here keeps the Integer.MAX_VALUE marker from ever being returned; any
			// failure on this path leaves -1.
			lac = -1; 
			if (mTelephonyManager != null) {
				try {
					Method m = mClass.getMethod("getCellLocation", (Class[]) null);
					Object r = m.invoke(mTelephonyManager, (Object[] )null);
					
					// The exact class name is compared, so CDMA or other location types leave -1;
					// a null location throws inside the try, which also leaves -1.
					if (r.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
						/* we know it is GSM */
						Method getLac = r.getClass().getMethod("getLac", (Class[]) null);
						lac = (Integer) getLac.invoke(r, (Object[] )null);
					}
				} catch (Exception e) {	
				}
			}
		}
		return lac;
	}	
	
	/**
	 * Same two-step lookup as getLac: the SDK 17 cell id first, then the GSM cell location when
	 * that yields Integer.MAX_VALUE or the SDK is older.
	 */
	public int getCid() {
		int cid = -1; 
		
		// First try Android 4.2 API
		if (Build.VERSION.SDK_INT >= 17) {
			TelephonyManagerAPI17 tm17 = new TelephonyManagerAPI17(mContext);
			cid = tm17.getCi_API17();			
		}
		
		// Fall back to older API
		if (Build.VERSION.SDK_INT < 17 || cid == Integer.MAX_VALUE) {
			cid = -1; 
			if (mTelephonyManager != null) {
				try {
					Method m = mClass.getMethod("getCellLocation", (Class[]) null);
					Object r = m.invoke(mTelephonyManager, (Object[] )null);
					
					if (r.getClass().getName().equals("android.telephony.gsm.GsmCellLocation")) {
						/* we know it is GSM */
						Method getCid = r.getClass().getMethod("getCid", (Class[]) null);
						cid = (Integer) getCid.invoke(r, (Object[] )null);
					}
				} catch (Exception e) {
				}
			}
		}
		return cid;
	}

	/**
	 * Exception which indicates that we could not determine the SimState.
	 */
	public class SimStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Indicates if the phone's SIM card is on ABSENT state or not.
	 */
	public boolean isSimAbsent() throws SimStateUnknownException {
		// Every lookup or invocation failure below is turned into SimStateUnknownException, so a
		// return of false means the state was read and differs from SIM_STATE_ABSENT.
		if (mTelephonyManager == null) {
			throw new SimStateUnknownException();
		}

		Method m = null;
		try {
			m = mClass.getMethod("getSimState", (Class[]) null);
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: SecurityException: getMethod");
			throw new SimStateUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchMethodException: getMethod");
			throw new SimStateUnknownException();
		}

		// Only a placeholder: the invoke below either overwrites it or throws.
		int state = 0; // SIM_STATE_UNKNOWN
		try {
			/*
			 * throws IllegalArgumentException, IllegalAccessException,
			 * InvocationTargetException
			 */
			state = (Integer) m.invoke(mTelephonyManager,
					(Object[]) null);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: invoke");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: invoke");
			throw new SimStateUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: InvocationTargetException: invoke");
			throw new SimStateUnknownException();
		}

		Field simStateAbsentField;
		try {
			/* throws NoSuchFieldException */
			simStateAbsentField = mClass.getField("SIM_STATE_ABSENT");
		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: NoSuchFieldException: SIM_STATE_ABSENT");
			throw new SimStateUnknownException();
		}

		int simStateAbsentInt;
		try {
			/* throws IllegalArgumentException, IllegalAccessException */
			simStateAbsentInt = simStateAbsentField.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalArgumentException: getInt");
			throw new SimStateUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isSimAbsent: IllegalAccessException: getInt");
			throw new SimStateUnknownException();
		}

		boolean value = false;
		if (state == simStateAbsentInt) {
			value = true;
		}

		Hotspot.hotspotLog(TAG, "isSimAbsent = " + value);
		return value;
	}

	/**
	 * Exception which indicates that we could not determine the RoamingState.
	 */
	public class RoamingStateUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Indicates if the phone's Roaming State.
	 */
	public boolean isNetworkRoaming() throws RoamingStateUnknownException {
		// Any failure, including a null result that cannot be unboxed to boolean, becomes
		// RoamingStateUnknownException.
		if (mTelephonyManager == null) {
			throw new RoamingStateUnknownException();
		}

		boolean value = false;
		try {
			Method m = mClass.getMethod("isNetworkRoaming", (Class[]) null);

			value = (Boolean) m.invoke(mTelephonyManager,
					(Object[]) null);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "isNetworkRoaming Exception " + e);
			throw new RoamingStateUnknownException();
		}

		Hotspot.hotspotLog(TAG, "isNetworkRoaming = " + value);
		return value;
	}

	/**
	 * Exception which indicates that we could not determine the PhoneType.
	 */
	public class PhoneTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Indicates if the phone is of GSM type or not.
	 */
	public boolean isPhoneTypeGSM() throws PhoneTypeUnknownException {
		// Follows the pattern of isSimAbsent, but the simState-named variables below hold the
		// phone type and the PHONE_TYPE_GSM constant.
		if (mTelephonyManager == null) {
			throw new PhoneTypeUnknownException();
		}

		Method m = null;
		try {
			m = mClass.getMethod("getPhoneType", (Class[]) null);

		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: SecurityException: getMethod");
			throw new PhoneTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchMethodException: getMethod");
			throw new PhoneTypeUnknownException();
		}

		int state = 0; /* PHONE_TYPE_NONE */
		try {
			/*
			 * throws IllegalArgumentException, IllegalAccessException,
			 * InvocationTargetException
			 */
			state = (Integer) m.invoke(
					mTelephonyManager, (Object[]) null);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: invoke");
			throw new PhoneTypeUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: InvocationTargetException: invoke");
			throw new PhoneTypeUnknownException();
		}

		Field simStateAbsentField;
		try {
			/* throws NoSuchFieldException */
			simStateAbsentField = mClass.getField("PHONE_TYPE_GSM");

		} catch (NoSuchFieldException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: NoSuchFieldException: PHONE_TYPE_GSM");
			throw new PhoneTypeUnknownException();
		}

		int simStateAbsentInt;
		try {
			/* throws IllegalArgumentException, IllegalAccessException */
			simStateAbsentInt = simStateAbsentField.getInt(mClass);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalArgumentException: getInt");
			throw new PhoneTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "isPhoneTypeGSM: IllegalAccessException: getInt");
			throw new PhoneTypeUnknownException();
		}

		boolean value = false;
		if (state == simStateAbsentInt) {
			value = true;
		}

		Hotspot.hotspotLog(TAG, "isPhoneTypeGSM = " + value);
		return value;
	}

	/**
	 * Returns the SIM operator code from getSimOperator, or null when the service is missing or
	 * the call fails.
	 */
	public String getCarrierCode() {
		String carrierCode = null;

		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getSimOperator", (Class[]) null);
				carrierCode = (String)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (Exception e) {
			}
		}

		return carrierCode;
	}

	/**
	 * Package-private; returns only the network operator name, without the SIM parts that
	 * getNetworkOperatorName adds.
	 */
	String getNetworkName() {
		String networkName = null;

		if (mTelephonyManager != null) {
			try {
				Method m = mClass.getMethod("getNetworkOperatorName", (Class[]) null);
				networkName = (String)m.invoke(mTelephonyManager, (Object[]) null);
			} catch (Exception e) {
			}
		}

		return networkName;
	}
	
	/**
	 * Groups a NETWORK_TYPE_ code into a generation, e.g. NETWORK_TYPE_HSPA (0x0a) gives
	 * NETWORK_CLASS_3_G; 0x00 and any unlisted code give NETWORK_CLASS_UNKNOWN.
	 */
	public static int getNetworkClass(int networkType) {
		int value = NETWORK_CLASS_UNKNOWN;
		switch (networkType) {
		case NETWORK_TYPE_GPRS:
		case NETWORK_TYPE_EDGE:
		case NETWORK_TYPE_CDMA:
		case NETWORK_TYPE_1xRTT:
		case NETWORK_TYPE_IDEN:
			value = NETWORK_CLASS_2_G;
			break;
		case NETWORK_TYPE_UMTS:
		case NETWORK_TYPE_EVDO_0:
		case NETWORK_TYPE_EVDO_A:
		case NETWORK_TYPE_HSDPA:
		case NETWORK_TYPE_HSUPA:
		case NETWORK_TYPE_HSPA:
		case NETWORK_TYPE_EVDO_B:
		case NETWORK_TYPE_EHRPD:
		case NETWORK_TYPE_HSPAP:
			value = NETWORK_CLASS_3_G;
			break;
		case NETWORK_TYPE_LTE:
			value = NETWORK_CLASS_4_G;
			break;
		default:
			break;
		}
		return value;
	}
	
	/**
	 * Maps a NETWORK_TYPE_ code to a radio family, e.g. NETWORK_TYPE_LTE (0x0d) gives
	 * RADIO_TECHNOLOGY_GSM; codes not listed give RADIO_TECHNOLOGY_UNKNOWN, which isNetworkTypeGSM
	 * relies on.
	 */
	public static int getRadioTechnology(int networkType) {
		int value = RADIO_TECHNOLOGY_UNKNOWN;
		switch (networkType) {
		case NETWORK_TYPE_GPRS:
		case NETWORK_TYPE_EDGE:
		case NETWORK_TYPE_UMTS:
		case NETWORK_TYPE_HSDPA:
		case NETWORK_TYPE_HSUPA:
		case NETWORK_TYPE_HSPA:
		case NETWORK_TYPE_LTE:
		case NETWORK_TYPE_HSPAP:
			value = RADIO_TECHNOLOGY_GSM;
			break;
		case NETWORK_TYPE_CDMA:
		case NETWORK_TYPE_EVDO_0:
		case NETWORK_TYPE_EVDO_A:
		case NETWORK_TYPE_1xRTT:
		case NETWORK_TYPE_IDEN:
		case NETWORK_TYPE_EVDO_B:
		case NETWORK_TYPE_EHRPD:
			value = RADIO_TECHNOLOGY_CDMA;
			break;
		default:
			break;
		}
		return value;
	}
	
	public class NetworkTypeUnknownException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Returns the raw platform network-type int unchanged; the lookup and invoke failures listed
	 * below become NetworkTypeUnknownException.
	 */
	public int getNetworkType() throws NetworkTypeUnknownException {
		if (mTelephonyManager == null) {
			throw new NetworkTypeUnknownException();
		}

		Method m = null;
		try {
			m = mClass.getMethod("getNetworkType", (Class[]) null);
		} catch (SecurityException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		} catch (NoSuchMethodException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: NoSuchMethodException: getMethod");
			throw new NetworkTypeUnknownException();
		}

		try {
			/*
			 * throws IllegalArgumentException, IllegalAccessException,
			 * InvocationTargetException
			 */
			return (Integer) m.invoke(
					mTelephonyManager, (Object[]) null);
		} catch (IllegalArgumentException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: IllegalArgumentException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (IllegalAccessException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: IllegalAccessException: invoke");
			throw new NetworkTypeUnknownException();
		} catch (InvocationTargetException e) {
			Hotspot.hotspotLog(TAG, "getNetworkType: InvocationTargetException: invoke");
			throw new NetworkTypeUnknownException();
		}
	}

	/**
	 * Rethrows a new NetworkTypeUnknownException after logging; the log text is shared with
	 * isNetworkTypeGSM.
	 */
	public boolean isNetworkTypeLTE() throws NetworkTypeUnknownException {
		try {
			return (getNetworkType() == NETWORK_TYPE_LTE);
		} catch (NetworkTypeUnknownException e) {
			Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}
	}
	
	public boolean isNetworkTypeGSM() throws NetworkTypeUnknownException {
		int type = 0;
		try {
			type  = getNetworkType();
		} catch (NetworkTypeUnknownException e) {
			Hotspot.hotspotLog(TAG, "isNetworkTypeGSM: SecurityException: getMethod");
			throw new NetworkTypeUnknownException();
		}
		int radioTech = getRadioTechnology(type);
		// 0 is RADIO_TECHNOLOGY_UNKNOWN, e.g. network type 0x00 or any code above 0x0f, and it is
		// reported as an exception instead of false.
		if(radioTech == 0) {
			throw new NetworkTypeUnknownException(); // unknown
		}
		return (radioTech == RADIO_TECHNOLOGY_GSM);
	}
	
	/**
	 * Codes outside 0x00 to 0x0f keep the initial "Unknown"; e.g. 0x0f gives "HSPA+".
	 */
	public static String networkTypeToName(int type) {
		String val = "Unknown";
		switch(type) {
		case 0x00: val ="Unknown"; break;
	    case 0x01: val ="GPRS"; break; 
	    case 0x02: val ="EDGE"; break; 
	    case 0x03: val ="UMTS"; break; 
	    case 0x04: val ="CDMA"; break; 
	    case 0x05: val ="EVDO rev. 0"; break; 
	    case 0x06: val ="EVDO rev. A"; break; 
	    case 0x07: val ="1xRTT"; break; 
	    case 0x08: val ="HSDPA"; break; 
	    case 0x09: val ="HSUPA"; break; 
	    case 0x0a: val ="HSPA"; break; 
	    case 0x0b: val ="iDen"; break; 
	    case 0x0c: val ="EVDO rev. B"; break; 
	    case 0x0d: val ="LTE"; break; 
	    case 0x0e: val ="eHRPD"; break; 
	    case 0x0f: val ="HSPA+"; break; 
		}
		
		return val;
	}
}
