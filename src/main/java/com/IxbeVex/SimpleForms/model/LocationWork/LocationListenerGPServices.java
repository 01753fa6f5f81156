/*
 * Obtains fixes through Google Play services' fused location provider and reports them through the
 * inherited callback. The constructor builds the request (five-second interval, one-second
 * fastest, high accuracy) and begins connecting at once; onConnected then delivers a cached last
 * location if it is under a minute old, or else requests live updates limited to TIME_OUT. Each
 * outcome, a new fix, a suspended or a failed connection, goes through the private locationUpdate,
 * which passes the stored location (possibly null) to the callback and removes update requests.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public final class LocationListenerGPServices extends ILocationListener implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    private GoogleApiClient mGoogleApiClient;
    private volatile static LocationListenerGPServices instance;
    private LocationRequest mLocationRequest;
    /**
     * The last fix passed on; after a suspended or failed connection this older value, or null, is
     * what gets reported.
     */
    private volatile Location mLocation = null;


    public static LocationListenerGPServices getInstance(Context context){
        LocationListenerGPServices localInstance = instance;
        if (localInstance == null) {
            synchronized (LocationListenerGPServices.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new LocationListenerGPServices(context);
                }
            }
        }
        return localInstance;
    }

    private LocationListenerGPServices(Context context){
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        buildGoogleApiClient(context);
        // onConnected runs after this connect whether or not enableMyLocation has been called.
        mGoogleApiClient.connect();
    }
    protected synchronized void buildGoogleApiClient(Context context) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .build();
    }
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        locationUpdate();
    }
    @Override
    public void onConnected(Bundle bundle) {
        Location currentLocation = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // Example: a cached fix taken 30 s ago (30000 < 60000 ms) is reported at once; one 90 s
        // old, or none, starts a live request.
        if(currentLocation!=null && System.currentTimeMillis()-currentLocation.getTime()<ONE_MINUTE) {
            mLocation = currentLocation;
            locationUpdate();
        }
        else {
            startLocationListener();
        }
    }

    private void startLocationListener() {
        // Limits the live request to TIME_OUT, two minutes.
        mLocationRequest.setExpirationDuration(TIME_OUT);
        com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        locationUpdate();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        locationUpdate();
    }

    @Override
    public void enableMyLocation() {
        // When connected, updates start now; otherwise connect is called only if no attempt is
        // already under way, and onConnected will start them.
        if(mGoogleApiClient.isConnected()) {
            startLocationListener();
        }else {
            if(!mGoogleApiClient.isConnecting()){
                mGoogleApiClient.connect();
            }
        }
    }

    private void locationUpdate(){
        if(locationRunnable!=null) {
            locationRunnable.locationUpdate(mLocation);
        }
        // Removing updates after each report makes every search deliver through this method and
        // then stop.
        disableMyLocation();
    }
    @Override
    public void disableMyLocation() {
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }
}
