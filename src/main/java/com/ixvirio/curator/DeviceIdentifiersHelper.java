package com.ixvirio.curator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.service.HotspotService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Helper class for updating device identifiers on the Hotspot service.
 */
public class DeviceIdentifiersHelper
{
	/**
	 * Tag passed to every Hotspot.hotspotLog call in this class.
	 */
	private static final String TAG = "DeviceIdentifiersHelper";

	private Context mContext;
	
	public DeviceIdentifiersHelper( Context context )
	{
		mContext = context;
	}

	/**
	 * Update the device identifiers calculated by this helper. Calls HotspotService to do the actual update once all
	 * the data is gathered.
	 */
	public void updateDeviceIdentifiers()
	{
		try
		{
			Hotspot.hotspotLog( TAG, Log.INFO, "Attempting to update device ids." );

			Hotspot.DeviceIdentifiers identifiers = new Hotspot.DeviceIdentifiers();

			// Always length 2: [0] is IMEI, [1] is MEID, and either may be null.
			String[] deviceIds = getDeviceIds();
			identifiers.imei = deviceIds[0];
			identifiers.meid = deviceIds[1];
			
			identifiers.iccid = getIccid();
			
			identifiers.wifiMac = getMacAddress();
			
			identifiers.operatorName = getOperatorName();

			identifiers.phoneNumber = getPhoneNumber();
			
			identifiers.androidId = getAndroidId();
			
			AdvertisingIdClient.Info adInfo = getAdvertInfo();
			// Without advertising info, advertId and limitTracking keep whatever defaults
			// DeviceIdentifiers gives them.
			if ( adInfo != null )
			{
				identifiers.advertId = adInfo.getId();
				identifiers.limitTracking = adInfo.isLimitAdTrackingEnabled();
			}

			HotspotService.setIdentifiers( mContext, identifiers );
			
			Hotspot.hotspotLog( TAG, Log.INFO, "Successfully updated device ids." );
		}
		catch ( Exception e )
		{
			Hotspot.hotspotLog( TAG, Log.ERROR, "updateDeviceIdentifiers - unable to update: " + e.toString() );
		}
	}

	/**
	 * Determine if the app has permission to read the phone state.
	 * 
	 * @return true if permission granted, false otherwise
	 */
	private boolean havePhoneStatePermission()
	{
		return ContextCompat.checkSelfPermission( mContext, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED;
	}

    private String getAndroidId()
    {
        return Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
    }
	/**
	 * Retrieve the Google Play advertising ID and the limited ad tracking preference.
	 * 
	 * @return the retrieved info, null if it could not be obtained.
	 */
	private AdvertisingIdClient.Info getAdvertInfo()
	{
		try
		{
			return AdvertisingIdClient.getAdvertisingIdInfo( mContext );
		}
		catch ( IOException e )
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getAdvertId() - Can't connect to Google Play." );
		}
		catch ( GooglePlayServicesNotAvailableException e )
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getAdvertId() - Google Play not installed?" );

		}
		catch ( GooglePlayServicesRepairableException e )
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getAdvertId() - Google Play encountered an error." );
		}
		catch ( IllegalStateException ise )
		{
			throw ise;
		}
		catch ( Exception e )
		{
			Hotspot.hotspotLog( TAG, Log.ERROR, "getAdvertId() - unexpected error " + e.toString() );
		}

		return null;
	}

	/**
	 * Get the Wifi MAC address.
	 * 
	 * @return mac address string or null if none could be found.
	 */
	private String getMacAddress()
	{
		try
		{
			WifiManager wm = (WifiManager)mContext.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
			WifiInfo inf = wm.getConnectionInfo();
			if ( inf == null )
			{
				return null;
			}
			String mac = inf.getMacAddress();
			if ( mac != null )
			{
				// Normalised to bare lowercase hex, e.g. "AA:BB:CC:DD:EE:FF" becomes
				// "aabbccddeeff".
				mac = mac.replaceAll( ":", "" ).toLowerCase();
				// This fixed value is reported as no address, so callers get null rather than it.
				if ( "020000000000".equals( mac ) )
				{
					mac = null;
				}
			}
			return mac;
		}

		catch ( Exception e )
		{
			Hotspot.hotspotLog( TAG, Log.ERROR, "getMacAddress - Exception " + e.toString() );
			return null;
		}
	}

	/**
	 * Get the phone number from the SIM. Requires permission: READ_PHONE_STATE
	 * 
	 * @return string with the phone number, null if none found.
	 */
	private String getPhoneNumber()
	{
		String number = null;
		if ( havePhoneStatePermission() )
		{
			try
			{
				TelephonyManager tm = new TelephonyManager( mContext );
				number = tm.getLine1Number();
			}
			catch ( Exception e )
			{
				Hotspot.hotspotLog( TAG, Log.ERROR, "getPhoneNumber - Exception getting number: " + e.toString() );
			}
		}
		else
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getPhoneNumber - No phone state permission; can't read number" );
		}
		return number;
	}

	/**
	 * Get the device ID. Requires permission: READ_PHONE_STATE
	 * 
	 * @return string with the device id, null if none found.
	 */
	@SuppressWarnings("unused")
	private String getDeviceId()
	{
		String deviceId = null;
		if ( havePhoneStatePermission() )
		{
			try
			{
				TelephonyManager tm = new TelephonyManager( mContext );
				deviceId = tm.getDeviceId();
			}
			catch ( Exception e )
			{
				Hotspot.hotspotLog( TAG, Log.ERROR, "getDeviceId - Exception getting device id: " + e.toString() );
			}
		}
		else
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getDeviceId - No phone state permission; can't read number" );
		}
		return deviceId;
	}

	/**
	 * Get the network operator name from the device.
	 * 
	 * @return string with the network operator name, null if none found.
	 */
	private String getOperatorName()
	{
		String operatorName = null;

		try
		{
			TelephonyManager tm = new TelephonyManager( mContext );
			operatorName = tm.getNetworkOperatorName();
		}
		catch ( Exception e )
		{
			Hotspot.hotspotLog( TAG, Log.ERROR, "getOperatorName - Exception reading operator name: " + e.toString() );
		}

		return operatorName;
	}

	/**
	 * Get the sim ID from the device. Requires permission: READ_PHONE_STATE
	 * 
	 * @return string with the sim ID, null if none found.
	 */
	private String getIccid()
	{
		String iccid = null;
		if ( havePhoneStatePermission() )
		{
			try
			{
				TelephonyManager tm = new TelephonyManager( mContext );
				iccid = tm.getICCID();
				// An empty ICCID is reported as null, so callers only need a null check.
				if ( ( iccid != null ) && ( iccid.length() == 0 ) )
				{
					iccid = null;
				}
			}
			catch ( Exception e )
			{
				Hotspot.hotspotLog( TAG, Log.ERROR, "getIccid - Exception getting iccid: " + e.toString() );
			}
		}
		else
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getIccid - No phone state permission." );
		}
		return iccid;
	}

	/**
	 * Get the IMEI (GSM) and/or MEID (CDMA) numbers from the device. Requires permission: READ_PHONE_STATE
	 * 
	 * @return string[] where [0] = IMEI and [1] = MEID. The array will always be length 2 but either may be null.
	 */
	private String[] getDeviceIds()
	{
		String imei = null;
		String meid = null;

		if ( havePhoneStatePermission() )
		{
			TelephonyManager tm = null;

            // is this a GSM or a CDMA phone?
            try
            {
                tm = new TelephonyManager( mContext );
                if ( tm.isNetworkTypeGSM() )
                {
                    imei = tm.getDeviceId();
                }
                else
                {
                    meid = tm.getDeviceId();
                }
            }
            catch ( ClassNotFoundException e )
            {
            }
            catch ( TelephonyManager.NetworkTypeUnknownException e )
            {
                // network type unknown; fall back to the phone type
                try
                {
                    if ( tm.isPhoneTypeGSM() )
                    {
                        imei = tm.getDeviceId();
                    }
                    else
                    {
                        meid = tm.getDeviceId();
                    }
                }
                catch ( TelephonyManager.PhoneTypeUnknownException e1 )
                {
                }
            }
            catch ( Exception e )
            {
                Hotspot.hotspotLog( TAG, Log.ERROR, "Exception getting device info: " + e.toString() );
            }
			
			// munge any empty strings to null
			if ( ( imei != null ) && ( imei.equals( "0" ) || ( imei.length() == 0 ) ) )
			{
				imei = null;
			}
			if ( ( meid != null ) && ( meid.equals( "0" ) || ( meid.length() == 0 ) ) )
			{
				meid = null;
			}

			// Leading A-F or more than 16 characters marks a value as an MEID, e.g.
			// "A1000012345678" moves from imei to meid.
			if ( imei != null )
			{
				// some CDMA phones return values in the imei field
				if ( imei.substring( 0, 1 ).matches( "[A-Fa-f]" ) )
				{
					meid = imei;
					imei = null;
				}
				// some CDMA devices use all 20 digits
				else if ( imei.length() > 16 )
				{
					meid = imei;
					imei = null;
				}
			}

			// The reverse move only takes values with no leading A-F and at most 16 characters, so
			// a value moved above is never moved back.
			if ( meid != null )
			{
				// some GSM devices put the MEID in the IMEI field
				if ( !meid.substring( 0, 1 ).matches( "[A-Fa-f]" ) && ( meid.length() <= 16 ) )
				{
					imei = meid;
					meid = null;
				}
			}
		}
		else
		{
			Hotspot.hotspotLog( TAG, Log.WARN, "getImei - No phone state permission." );
		}
		return new String[] { imei, meid };
	}
}
