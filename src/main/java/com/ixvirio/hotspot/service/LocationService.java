package com.ixvirio.hotspot.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * This service provides an easy interface to obtain fused network/gps/etc
 * location when needed.
 */
public class LocationService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationService";

    private static LocationService instance = new LocationService();

    private GoogleApiClient mGac = null;

    // true if we've successfully connected to the Google API
    private boolean mConnectedToGAPI = false;

    // non-null if we're running
    private Context mContext = null;

    // private constructor for singleton pattern
    private LocationService() {
    }

    public static LocationService getInstance() {
        return instance;
    }

    /**
     * @param c Application context to use for this service.
     * Start the service if it's not already been started.  Must be called before
     * getLastLocation is called.
     */
    public void start(Context c) {
        // Calling start while already running does nothing, so the first context passed stays in
        // use until stop is called.
        if (isStopped()) {
            mContext = c;
            // Create a Google API Client with access to Google Location Services
            mGac = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns before the connection completes. mConnectedToGAPI only becomes
            // true in onConnected, so until then getLastLocation falls back to the passive
            // provider.
            mGac.connect();
        }
    }

    /**
     * Stop the service.
     */
    public void stop() {
        if (isStarted()) {
            // Cleared so that after a later start, the fused API is not used until onConnected
            // fires again.
            mConnectedToGAPI = false;
            if (mGac != null) {
                mGac.disconnect();
                mGac = null;
            }
            mContext = null;
        }
    }

    /**
     * Return the best current estimate of the user's location or null if not available.
     * Must call start first.
     * @return last-seen location or null if not available
     */
    public Location getLastLocation() {
        Location ret = null;
        // Returns null when the service is stopped or location permission is missing.
        if (!isStopped()) {
            HotspotService hs = HotspotService.getInstance();
            if (hs.haveLocationPermission()) {
                if (mConnectedToGAPI) {
                    ret = LocationServices.FusedLocationApi.getLastLocation(mGac);
                } else {
                    // Used whenever Play Services is not connected, including after
                    // onConnectionFailed or onConnectionSuspended.
                    LocationManager lm =
                            (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    ret = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
        }
        return ret;
    }

    /**
     * @return true if we're using Google Play Services
     */
    public boolean isConnectedToGAPI() {
        return mConnectedToGAPI;
    }

    /**
     * @return true if this service has been started.
     */
    public boolean isStarted() {
        // mContext doubles as the running flag, so isStarted and isStopped are always opposites.
        return mContext != null;
    }

    /**
     * @return true if this service has not been started.
     */
    public boolean isStopped() {
        return mContext == null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        mConnectedToGAPI = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        mConnectedToGAPI = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        mConnectedToGAPI = false;
    }

}
