package com.ixvirio.hotspot.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;
import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotNetworkBind;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HotspotService extends Service
{
	private static final String TAG = "HotspotService";
  	private static Context mContext = null;  // Applications context
  	private Hotspot mHotspot = null;  // Common code
  	private WiFiManager mWm = null;
	private HotspotNetworkCallback mNetworkCallback = null;  

	// To track whether we see mobile and WiFi state changes
	private static AtomicBoolean mMobileStateChange = new AtomicBoolean(false);
	// Network info from the latest network state change
	private NetworkInfo         mNetworkStateChangeInfo;
	
	/**
	 * Each scan has its own lock, which also serves as the monitor for its retry wait. Scans of
	 * different kinds therefore never block each other.
	 */
	final Object vpnNetworkLock = new Object();
	final Object wifiNetworkLock = new Object();
	final Object cellularLock =  new Object();
	
	/**
	 * Gets a VPN network by parsing all networks for VPN transport type 
	 * 
	 * @param cm - connectivity manager instance
	 * @param numRetries - number of retries after a failure
	 *
	 * @return VPN Network if found, null otherwise
	 */
	
    @TargetApi(23)
    @WorkerThread
	private Network getVpnNetworkByParsingAllNetworks(ConnectivityManager cm, int numRetries)
    {    	
    	// The whole scan runs under vpnNetworkLock, so only one VPN scan runs at a time. The wait
    	// below releases this monitor for up to one second, which lets another caller scan during
    	// the delay. The recursive retry re-enters the same monitor, since Java monitors are
    	// reentrant.
    	synchronized (vpnNetworkLock) 
    	{
	    	Network rv = null;
			try 
			{					
					HotspotNetworkBind.logAllNetworkCapabilities(this);
					NetworkCapabilities cap;
					Network[] allNets = cm.getAllNetworks();
					// Find first VPN network that is not a WiFi P2P network
					// and is not restricted
					for (Network net : allNets) 
					{
						Hotspot.hotspotLog(TAG, Log.INFO, "getVpnNetwork - net desc" + net.toString());
						cap = cm.getNetworkCapabilities(net);
						
						Hotspot.hotspotLog(TAG, Log.INFO, "getVpnNetwork - net cap" + cap.toString());
						// getNetworkCapabilities returns null for a network that has gone away
						// since getAllNetworks. The NullPointerException that follows lands in the
						// catch below, which discards any partial result and retries.
						if (cap.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
								&& !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) 
						{
							// The first matching network wins. Later matches are only logged, so
							// the result depends on the order getAllNetworks returns.
							if (rv == null) 
							{
								Hotspot.hotspotLog(TAG, Log.INFO,
										"getVpnNetwork - Vpn Network = "
												+ net.toString());
								rv = net;
							} 
							else 
							{
								Hotspot.hotspotLog(TAG, Log.WARN,
										"Found multiple Vpn networks, selected "
												+ rv.toString() + " ignoring "
												+ net.toString());
							}
						}
					}
			} catch (Exception e) // In case we hit NPE or some exceptions whose
									// source is beyond our control
			{
				Hotspot.hotspotLogStackTrace(TAG, e);
				rv = null;
				// Try few more times before giving up 
	            if(numRetries > 0)
	            {	
	            	try 
	            	{
	            		// This is a timed wait on the lock, not a sleep, so the monitor is
	            		// released during the delay. An interrupt ends the wait early, and the
	            		// retry still runs.
	            		vpnNetworkLock.wait(1000);
	            	}catch (Exception ex) 
	            	{
						Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");					
					}
	            	rv = getVpnNetworkByParsingAllNetworks(cm, --numRetries);
	            }		
			}
			
			return rv;
		}
    }
    

    /**
	 * Gets a WiFi network by parsing all networks. Used on Marshmallow
	 * (API 23) instead of network callbacks. This method will find the first
	 * WiFi network that is not a WiFi P2P network and is neither a VPN nor
	 * restricted.
	 * 
	 * @param cm - connectivity manager instance
	 * @param retries - number of retries after a failure
	 * 
	 * @return Wifi Network if found, null otherwise
	 */
    @TargetApi(23)
	@Nullable @WorkerThread
	private Network getWifiNetworkByParsingAllNetworks(
			ConnectivityManager cm, int retries) 
	{
    	synchronized (wifiNetworkLock) 
    	{
    	
	    	Network rv = null;
			try 
			{
				
					HotspotNetworkBind.logAllNetworkCapabilities(this);
					NetworkCapabilities cap;
					Network[] allNets = cm.getAllNetworks();
					// Find first WiFi network that is not a WiFi P2P network
					// and has NOT_VPN and NOT_RESTRICTED capabilities
					for (Network net : allNets) 
					{
						Hotspot.hotspotLog(TAG, Log.INFO, "getWiFiNetwork :: net desc" + net.toString());
						cap = cm.getNetworkCapabilities(net);
						Hotspot.hotspotLog(TAG, Log.INFO,
								"getWiFiNetwork :: net cap" + cap.toString());
						if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
								&& !cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
								&& cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) 
						{
							if (rv == null) 
							{
								Hotspot.hotspotLog(TAG, Log.INFO,
										"getWiFiNetwork ::  Wifi Network = "
												+ net.toString());
								rv = net;
							} else {
								Hotspot.hotspotLog(TAG, Log.INFO,
										"Found multiple WiFi networks, selected "
												+ rv.toString() + " ignoring "
												+ net.toString());
							}
						}
					}
            }catch (Exception e) // In case we hit NPE or some exceptions whose
									// source is beyond our control
			{
				Hotspot.hotspotLogStackTrace(TAG, e);
				rv = null;
				// Try few more times before giving up 
	            if(retries > 0)
	            {	
	            	try 
	            	{
	            		// This is a timed wait like the VPN scan's, so it releases wifiNetworkLock
	            		// for up to one second. An interrupt ends it early, and the retry still
	            		// runs.
	            		wifiNetworkLock.wait(1000);
	            	}catch (Exception ex) 
	            	{
						Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");					
					}
	            	rv = getWifiNetworkByParsingAllNetworks(cm, --retries);
	            }		
			}
			return rv;
		}
    }
    

    /**
	 * Gets a cellular network by parsing all networks. Used on Marshmallow
	 * (API 23) instead of network callbacks. This method will find the first
	 * cellular network that meets the search criteria; these are the ones
	 * requested in getCellularNetworkUsingNetworkCallback below.
	 * 
	 * @param cm - connectivity manager instance
	 * @param retries - number of retries after a failure
	 * 
	 * @return Cellular Network if found, null otherwise
	 */
@TargetApi(23)
@Nullable @WorkerThread
private Network getCellularNetworkByParsingAllNetworks(
ConnectivityManager cm, int retries) {
// Unlike the WiFi and VPN scans, this one also retries when the scan finds no match, not only on
// an exception. With retries = 0, as getCellularNetwork passes, it makes exactly one attempt.
synchronized(cellularLock){
		try {
			Network rv = null;
		    Network[] allNets = cm.getAllNetworks();
		    // Find a cellular network that has INTERNET and NOT_VPN capabilities
		    for (Network net : allNets) {

		    	Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork :: net desc" + net.toString());
                NetworkCapabilities cap = cm.getNetworkCapabilities(net);
                if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {

                	if (rv == null) {
                		Hotspot.hotspotLog(TAG, Log.INFO, "getCellularNetwork ::  Cellular Network = " + net.toString());
                        rv = net;	
                	}
                	else
                	{
                        Hotspot.hotspotLog(TAG, Log.INFO,
                                "Found multiple Cellular networks, selected " + rv.toString() + " ignoring " + net.toString());                		
                	}
                }
		    }
	            
			// A null result falls through to the retry path below rather than returning at once.
			if(rv!=null)
				return rv;
		}catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		//On error Try few more times before giving up 
			if(retries > 0)
			{
				try {
					// This waits only on a retry. It releases cellularLock for up to one second
					// before the next scan.
					cellularLock.wait(1000);
				} catch (InterruptedException ex) 
				{
					Hotspot.hotspotLog(TAG, Log.INFO, "parsing network interrupted");
				}
				return getCellularNetworkByParsingAllNetworks(cm, --retries);
			}		

			return null;
	}
}


	/**
	 * Gets a WiFi network using network callbacks. Network callbacks were
	 * introduced in Lollipop (API 21). They provide a way to get a network
	 * object that can be used to create a socket bound to a specified network.
	 * 
	 * For the request, we ask for NOT_VPN and drop the WIFI_P2P, TRUSTED and
	 * SUPL capabilities.
	 * 
	 * @param cm - connectivity manager instance
	 *         
	 * @return Wifi Network
	 */
    @TargetApi(21)
	@Nullable @WorkerThread
	private Network getWiFiNetworkUsingNetworkCallback(ConnectivityManager cm)
    {
		Network rv = null;
    	try 
    	{
    		
			if (mNetworkCallback == null) 
			{
				Hotspot.hotspotLog(TAG,
						"getWiFiNetwork: Creating callback");
				try 
				{
					mNetworkCallback = new HotspotNetworkCallback();
				} catch (Exception e) 
				{
					Hotspot.hotspotLog(TAG, Log.ERROR,
							"Failed to create Network callback");
					Hotspot.hotspotLogStackTrace(TAG, e);
					return rv;
				}
			} else 
			{
				Hotspot.hotspotLog(TAG,
						"getWiFiNetwork: Re-using old callback");
			}
		} catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		} // End catch
		
		try
		{
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				NetworkRequest req = new NetworkRequest.Builder()
						.addTransportType(
								NetworkCapabilities.TRANSPORT_WIFI)
						.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_WIFI_P2P)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
						.removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL)
						.build();
				// The callback stays registered in mNetworkCallback after this call. Only
				// setDefaultBearer(cm, null) unregisters it and sets it back to null, and that
				// happens only when a default bearer was set.
				cm.requestNetwork(req, mNetworkCallback);
			}
		}catch (Exception e)
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		}
		
		try 
		{
			// This blocks even when requestNetwork above threw. The result is whatever network()
			// returns afterwards, possibly null.
			mNetworkCallback.block();
		} 
		catch (InterruptedException ie) 
		{
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			Hotspot.hotspotLogStackTrace(TAG, ie);
		}
		catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
		} // End catch		
	    
		Hotspot.hotspotLog(TAG, "Leaving getWiFiNetwork");
		rv = mNetworkCallback.network();
		
		return rv;
    }
    

/**
 * Gets a cellular network using network callbacks. See notes for
 * getWiFiNetworkUsingNetworkCallback above.
 * 
 * For the request, we choose capabilities that signify a normal mobile IP
 * session.
 * 
 *  @param cm - connectivity manager instance
 * 
 * @return Cellular Network
 */
@TargetApi(21)
@Nullable @WorkerThread
public Network getCellularNetworkUsingNetworkCallback(ConnectivityManager cm){
	Network rv = null;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	{			
		HotspotNetworkCallback networkCallback = new HotspotNetworkCallback();
		try 
		{
			Hotspot.hotspotLog(TAG,"getCellularNetwork: Creating callback");
			NetworkRequest req = new NetworkRequest.Builder()
					.addTransportType(
							NetworkCapabilities.TRANSPORT_CELLULAR)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
					.build();
	
			cm.requestNetwork(req, networkCallback);
			networkCallback.block();
			rv = networkCallback.network();
			// This callback is local and is unregistered once its network has been read, unlike
			// the WiFi callback, which is kept in mNetworkCallback.
			cm.unregisterNetworkCallback(networkCallback);	
		}catch (InterruptedException e) 
		{
			Hotspot.hotspotLog(TAG, "Interrupted waiting for Network object");
			}
		catch (Exception e) 
		{
			Hotspot.hotspotLogStackTrace(TAG, e);
			}
		Hotspot.hotspotLog(TAG, "Leaving getCellularNetwork");
	}
	return rv;
}



	/**
	 * Gets the Vpn network on the device, if any. If the device is below
	 * Lollipop (API 21), will return a null Network object.
	 * 
	 * 
	 * @param cm
	 *            - connectivity manager instance
	 * 
	 * @return Vpn Network
	 */
	@TargetApi(21)
	@Nullable
	private Network getVpnNetwork(ConnectivityManager cm) 
	{
		Network rv = null;
		try 
		{			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{			
				rv = getVpnNetworkByParsingAllNetworks(cm,1);
			}
		} 
		catch (Exception e) 
		{
			rv = null;
		} // End catch
		
		return rv;
	}


/**
 * Gets the WiFi network on the device, if any. Uses either network callbacks,
 * introduced in Lollipop (API 21) or a network scan, for Marshmallow (API 23).
 * 
 * If the device is below Lollipop (API 21), will return a null Network object.
 * 
 * @return Wifi Network
 */
@TargetApi(21)
@Nullable
Network getWiFiNetwork(ConnectivityManager cm) 
{
	Network rv = null;
	try 
	{
			
			// Only exactly API 23 scans all networks; every other level uses a callback. A retry
			// count of 1 means at most two scans, one second apart.
			rv = Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? 
					getWifiNetworkByParsingAllNetworks(cm, 1) :
					getWiFiNetworkUsingNetworkCallback(cm);
	}catch (Exception e) 
	{
		rv = null;
	} // End catch
	return rv;
}
	

	/**
	 * Gets the cellular network on the device, if any. Uses either
	 * network callbacks, introduced in Lollipop (API 21) or a network scan,
	 * for Marshmallow (API 23).
	 * 
	 * If the device is below Lollipop (API 21), will return a null Network object.
	 * 
	 * 
	 * @return Cellular Network
	 */
	@TargetApi(21)
	@Nullable
	Network getCellularNetwork() {
		Network rv = null;
		try {
			ConnectivityManager cm = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Passing 0 allows a single scan with no retry, even when no cellular network is
			// found.
			rv = Build.VERSION.SDK_INT == Build.VERSION_CODES.M ? 
					getCellularNetworkByParsingAllNetworks(cm,0) :
                    getCellularNetworkUsingNetworkCallback(cm);
		} catch (Exception e) 
		{
			rv = null;
		} // End catch
		return rv;
	}
    
	
	/**
	 * Gets the default bearer on the device, if any. 
	 * 
	 * If the device is below Lollipop (API 21), will return a null Network object.
	 * 
	 * @return default bearer network, or null
	 */    
	@SuppressLint("NewApi")
	@Nullable
	private Network getDefaultBearer()
	{
		Network rv = null;
		
		// API 23 and later use getBoundNetworkForProcess; API 21 and 22 use the deprecated static
		// call. Below 21 the result is always null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(CONNECTIVITY_SERVICE);	
			if (cm != null) 
			{
				rv = cm.getBoundNetworkForProcess();
			}							
		} 		
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			rv = ConnectivityManager.getProcessDefaultNetwork();
		}
		
		return rv;
	}

/**
 * Sets the default network interface if indicated. Depending on
 * device type, does this slightly differently.
 * 
 * @param cm
 * @param proposedNetwork
 *          - Network to label as default, or null to clear default network
 * 
 * @return success / failure status
 * 
 */
@SuppressLint("NewApi")
private boolean setDefaultBearer(ConnectivityManager cm, Network proposedNetwork)
{
	boolean success = true; // Expect success
	// Below Lollipop nothing is bound, and the call still reports success.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
	{
		// No-op below Lollipop
		success = true;
	}
	// Valid network handle passed in
	else if (proposedNetwork != null) 
	{
		// A null NetworkInfo means the proposed network is not known to the system. Nothing is
		// bound and the result is false.
		NetworkInfo ni = cm.getNetworkInfo(proposedNetwork);
		if (ni != null)
		{
			Hotspot.hotspotLog(TAG, "setDefaultBearer: Proposed network state: "
					+ ni.getState() + "; detailed state: " + ni.getDetailedState());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				success = cm.bindProcessToNetwork(proposedNetwork);
			} 
			else 
			{
				success = ConnectivityManager
						.setProcessDefaultNetwork(proposedNetwork);
			}
			
			if (success) 
			{
				
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Set default bearer to "
				 + proposedNetwork.toString());	
				LinkProperties nlp = cm.getLinkProperties(proposedNetwork);
				Hotspot.hotspotLog(TAG, Log.INFO, "setDefaultBearer: Link properties: " + nlp.toString());
				// After a successful bind, DNS servers come from the bound network's link
				// properties, so name lookups follow the same network.
				mHotspot.hotspotSetDnsServers(nlp.getDnsServers());
			} 
			else 
			{
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Failed to set default bearer to "
						+ proposedNetwork.toString());
			}
		} else {
		    Hotspot.hotspotLog(TAG, "NetworkInfo for proposed network is null");
		    success = false;
		  }
		
	} 
	else 
	{         
		// proposedNetwork is null, to clear default
		if (getDefaultBearer() != null) 
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				success = cm.bindProcessToNetwork(null);
				// Re-apply DNS servers of the active network above Marshmallow
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
					setDnsServers();
			} 
			else 
			{
				success = ConnectivityManager.setProcessDefaultNetwork(null);
			}
			
			if (success)
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Cleared default bearer");									
			else
				Hotspot.hotspotLog(TAG, "setDefaultBearer: Failed to clear default bearer");
			
			// The WiFi callback is released even when the clear failed, so the next getWiFiNetwork
			// creates a fresh one.
			if (mNetworkCallback != null) 
			{
				cm.unregisterNetworkCallback(mNetworkCallback);
				mNetworkCallback = null;
			}
			
		}
		else
		{
			Hotspot.hotspotLog(TAG, "setDefaultBearer: No default bearer set; ignoring");
		}		
	} 
	return success;
}


/**
 * Explicitly sets DNS servers using link properties for the active network
 * on the device
 * 
 */
@SuppressLint("NewApi")
public void setDnsServers() 
{
	ConnectivityManager cm = (ConnectivityManager) this
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();

	Network n = null;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
	{
		// API 23 and later ask for the active network directly. API 21 and 22 have to match it
		// through the active NetworkInfo type. Below 21 this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			n = cm.getActiveNetwork();
		} 
		else 
		{
			if (ni != null) 
			{
				Network[] networks = cm.getAllNetworks();
				for (Network n2 : networks) 
				{
					NetworkInfo ni2 = cm.getNetworkInfo(n2);
					NetworkCapabilities nc2 = cm.getNetworkCapabilities(n2);
					// The loop does not break, so when several connected networks of the active
					// type have INTERNET, the last one wins.
					if (ni2 != null
							&& nc2 != null
							&& ni.getType() == ni2.getType()
							&& ni2.isConnected()
							&& nc2.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) 
					{
						n = n2;
					}
				}
			}
		}
		if (n != null) 
		{
			LinkProperties lp = cm.getLinkProperties(n);
			List<InetAddress> dnsServers = lp.getDnsServers();
			Hotspot.hotspotLog(TAG, Log.INFO, "setDnsServers - active network = " 
							+ n.toString() + ", link props = " 
							+ lp.toString() 
							+ ", active network info =  "
							+ ((ni == null) ? "null" : ni.toString())
							+ ", setting dns servers to "
							+ dnsServers.toString());
			mHotspot.hotspotSetDnsServers(dnsServers);
		} else 
		{
			Hotspot.hotspotLog(TAG, Log.WARN, "setDnsServers - no active network found.");
		}
	}
}

/**
	 * Processes a network state change event; calls internal handlers to
	 * process change based on this state.
	 */
	private void handleNetworkStateChange() 
	{
		WifiInfo      inf;
		try 
		{
			// If Lollipop or later, use new more precise logic
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
				boolean currentStatusMobile = false;			
				// This starts true, so an exception before the DISCONNECTED branch leaves mobile
				// handling skipped below. Only an observed WiFi disconnect turns on the mobile
				// connect path.
				boolean currentStatusWifi = true;
				try 
				{
					ConnectivityManager cm = (ConnectivityManager) this
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifi, mobile;
					
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: @start of lollipop stuff ");
					mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					currentStatusMobile = mobile.isConnected();
					
					NetworkInfo.DetailedState ds = null;
					// The info saved from the latest state change event takes priority. A live
					// query of TYPE_WIFI is used only when none is stored.
					if (mNetworkStateChangeInfo != null) 
					{	
						Hotspot.hotspotLog(TAG, "mNetworkStateChangeInfo = " + mNetworkStateChangeInfo.toString());
						ds = mNetworkStateChangeInfo.getDetailedState();
					} 
					else 
					{
						wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: "
								+ "mNetworkStateChangeInfo is null - getting from wifi info ");
						ds = wifi.getDetailedState();
					}
					
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Found WiFi in state: " + ds.toString());
					// Turned on or actively connected
					if (ds.equals(NetworkInfo.DetailedState.CONNECTED)) 
					{
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling WiFi connected");
						
						inf = mWm.getConnectionInfo();
						handleNetworkConnectToWifi(inf);
					}
					// Connection in progress
					else if (ds.equals(NetworkInfo.DetailedState.CONNECTING)) 
					{
						Hotspot.hotspotLog(TAG, "handleNetworkStateChange: WiFi is connecting");
						// Just note we were here...
					} 
					// Turned off or actively disconnected
					else if (ds.equals(NetworkInfo.DetailedState.DISCONNECTED)) 
					{
						// This is cleared even when the recent mobile-change flag suppresses the
						// WiFi disconnect handling. In that case the mobile connect handling below
						// still runs.
						currentStatusWifi = false;
						// If mMobileStateChange was recently detected, ignore this WiFi state change
						if (!mMobileStateChange.get())
						{
							Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling WiFi disconnected");
	
							inf = mWm.getConnectionInfo();
							handleNetworkDisconnectFromWifi(inf);
							// The stored event info is dropped so that the next pass queries the
							// live WiFi state.
							mNetworkStateChangeInfo = null;
							
							// If default bearer has been set when WiFi disconnects, clear it
							if (!setDefaultBearer(cm, null)) 
							{
								Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Failed to clear default bearer state");
							}
							mHotspot.hotspotSetDnsServers(null);
						}
					}
					
				}
				catch (Exception e ) 
				{
					Hotspot.hotspotLog(TAG, "Exception: " + e.toString());
				} 
				finally 
				{
					// The flag is reset after every Lollipop-or-later pass, including failed ones,
					// so a mobile state change suppresses at most one WiFi disconnect.
					mMobileStateChange.set(false);
				}
				
				// Mobile connect handling runs only after an observed WiFi disconnect. While WiFi
				// is up, mobile state is ignored.
				if (!currentStatusWifi) 
				{
					if (currentStatusMobile) 
					{
					      Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Handling connected mobile network");
					      inf = mWm.getConnectionInfo();
					      handleNetworkConnectOther(inf, ConnectivityManager.TYPE_MOBILE);
					} else 
					{
					      Hotspot.hotspotLog(TAG, "handleNetworkStateChange: Ignoring disconnected mobile network");
					}					
				}
				else
				{
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: ignoring mobile state (wifi connected)");
				}
			}
			else // Pre-Lollipop devices, use existing deprecated approach
			{
			    	boolean noConn = ! (HotspotConnectivityManager.getInstance().isConnected());
				Hotspot.hotspotLog(TAG, "handleNetworkStateChange: mNoConnectivity=" + noConn
							+ " mNetworkInfo=" + HotspotConnectivityManager.getInstance().getInfoAsString());
				
				// If curator is disabled, then no network state event is needed either
				if (!autoConnectEnabled()) 
				{
					Hotspot.hotspotLog(TAG, "handleNetworkStateChange: curator is disabled, returning");
					
				}else if(noConn) 
				{
					// If no connectivity, then don't issue network state event
					handleNetworkNotConnected();
				}else
				{
					inf = mWm.getConnectionInfo();
					if (HotspotConnectivityManager.getInstance().getType() == ConnectivityManager.TYPE_WIFI) 
					{
						// If WiFi is connected
						if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.CONNECTED
									&& CoreUtils.isWifiConnected(mContext, inf)) 
						{
							handleNetworkConnectToWifi(inf);
						}
						// If WiFi is disconnected
						else if (HotspotConnectivityManager.getInstance().getState() == NetworkInfo.State.DISCONNECTED) 
						{
							handleNetworkDisconnectFromWifi(inf);
						}
					}
					else // WiFi not connected, so some other network is available
					{ 
						int type = HotspotConnectivityManager.getInstance().getType();
						
						// Filter out these network types
						if ((type == ConnectivityManager.TYPE_MOBILE_SUPL)
								|| (type == ConnectivityManager.TYPE_MOBILE_HIPRI)
								|| (type == ConnectivityManager.TYPE_BLUETOOTH)
								|| (type == ConnectivityManager.TYPE_DUMMY)
								|| (type == ConnectivityManager.TYPE_ETHERNET)) 
						{
							// Ignore
						} else 
						{
							handleNetworkConnectOther(inf, type);
						}
					}
				}
			}
		} // End outer catch
		catch (Exception e) 
		{
			Hotspot.hotspotLog(TAG, "Exception in handleNetworkStateChange: " + e.toString());
			Hotspot.hotspotLogStackTrace(TAG,e);
		}
	}
}
