/*
 * Finds a location with the platform LocationManager. enableMyLocation first looks for a last
 * known fix from any provider that is at most a minute old and delivers it directly; otherwise
 * startFind registers a listener on each enabled provider and starts an AsyncTask that waits on a
 * worker thread until a fix is stored or TIME_OUT passes. A result reaches the callback either
 * from the listener as it arrives or from the task's onPostExecute with whatever was stored, null
 * after a timeout, and both paths then call disableMyLocation. The mLocation field is shared
 * between the listener and the waiting task.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.List;

public class LocationListenerWithBackgroundProcess extends ILocationListener {
    public static final String TAG = "SF_LocationBGService";
    // ==== GeoLocation
    private final LocationManager manager;
    /**
     * Written by the listener and read by the waiting task; enableMyLocation resets it to null so
     * an earlier fix does not end the next wait at once.
     */
    private Location mLocation;
    private FindLocation mFindLocation;
    LocationListener mLocationListener = new LocationListenerImpl();
    private static LocationListenerWithBackgroundProcess listenerWithBackgrounProcess;

    /**
     * Later contexts are ignored once the instance exists.
     */
    public static LocationListenerWithBackgroundProcess getInstance(Context context) {
        if (listenerWithBackgrounProcess == null)
            listenerWithBackgrounProcess = new LocationListenerWithBackgroundProcess(context);
        return listenerWithBackgrounProcess;
    }

    private LocationListenerWithBackgroundProcess(Context context) {

        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    }

    private void startFind() {
        LogManager.d(TAG, "startFind");

        initLoacationILstener();

        // A task still waiting is cancelled before the new one starts, so its onPostExecute does
        // not run and only the new task reports.
        if (mFindLocation != null && !mFindLocation.isCancelled())
            mFindLocation.cancel(true);
        mFindLocation = new FindLocation();
        AsyncTaskUtils.executeAsyncTask(mFindLocation);
    }

    private boolean hasLastKnownLocation() {
        LogManager.d(TAG, "check hasLastKnownLocation");

        // Without fine location permission false is returned and startFind runs, but
        // initLoacationILstener stops at the same check, so the task waits the full two minutes
        // and reports null.
        if (ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogManager.writeLog("[hasLastKnownLocation] ACCESS_FINE_LOCATION permission denied");
            return false;
        }

        Location bestLatKnownLocation = null;

        // This first pass only finds any non-null fix as a starting point; the second pass keeps
        // the newest by timestamp across all providers.
        List<String> providers = manager.getAllProviders();
        for (int i = 0; i < providers.size(); i++) {
            Location temp = manager.getLastKnownLocation(providers.get(i));
            if (temp != null) {
                bestLatKnownLocation = temp;
                break;
            }
        }
        if (bestLatKnownLocation != null) {
            LogManager.d(TAG, String.format("bestLatKnownLocation || latitude: %f  longitude: %f  timeDelta: %d  time %d", bestLatKnownLocation.getLatitude(), bestLatKnownLocation.getLongitude(),  System.currentTimeMillis() - bestLatKnownLocation.getTime(), bestLatKnownLocation.getTime()));

            for (int i = 0; i < providers.size(); i++) {
                Location temp = manager.getLastKnownLocation(providers.get(i));
                if (temp != null && temp.getTime() > bestLatKnownLocation.getTime()) {
                    LogManager.d(TAG, String.format("temp || latitude: %f  longitude: %f  timeDelta: %d  time %d", temp.getLatitude(),temp.getLongitude(), System.currentTimeMillis() - temp.getTime(), temp.getTime()));

                    bestLatKnownLocation = temp;
                }
            }
            LogManager.d(TAG, "LastKnownLocation || time:" + String.valueOf((System.currentTimeMillis() - bestLatKnownLocation.getTime())));
            // Example: a newest fix 45 s old (45000 ≤ 60000 ms) is delivered and true skips the
            // live search; at 61 s old false is returned and startFind runs.
            if (System.currentTimeMillis() - bestLatKnownLocation.getTime() <= ONE_MINUTE) {
                if (locationRunnable != null) {
                    locationRunnable.locationUpdate(bestLatKnownLocation);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the task's worker thread and returns mLocation as it stands when the loop ends, so
     * null after a timeout.
     */
    private Location endFind() {
        long startTime = System.currentTimeMillis();
        // busy-wait until a location arrives or the timeout expires
        while (mLocation == null && System.currentTimeMillis() - startTime < TIME_OUT) {

        }
        LogManager.d(TAG, "endFind");
        return mLocation;
    }

    @Override
    public void enableMyLocation() {
        mLocation = null;

        LogManager.d(TAG, "enableMyLocation");

        if (!hasLastKnownLocation()) {
            startFind();
        }
    }

    @Override
    public void disableMyLocation() {
        LogManager.d(TAG, "disableMyLocation");
        // Cancelling a waiting task keeps its onPostExecute from delivering a second result after
        // the listener has reported; removeUpdates then unregisters the listener from every
        // provider.
        if (mFindLocation != null && !mFindLocation.isCancelled())
            mFindLocation.cancel(true);
        manager.removeUpdates(mLocationListener);
    }

    private void initLoacationILstener() {
        if (ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            LogManager.writeLog("[initLoacationILstener] ACCESS_FINE_LOCATION permission denied");
            return;
        }

        // Each enabled provider gets the same listener, updating at most every 400 ms and after 1
        // metre of movement.
        List<String> listProviders = manager.getProviders(true);
        for (String provider : listProviders) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this.mLocationListener);
                LogManager.d(TAG, "init providers || " + provider);

            }
        }
    }

    private class FindLocation extends AsyncTask<Void, Void, Location> {

        @Override
        protected Location doInBackground(Void... params) {
            return endFind();
        }

        @Override
        protected void onPostExecute(Location location) {
            if (locationRunnable != null) {
                locationRunnable.locationUpdate(location);
            }
            disableMyLocation();
        }
    }

    private class LocationListenerImpl implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            LogManager.d(TAG, "onLocationChanged");
            // Storing the fix also ends the worker thread's wait loop.
            mLocation = location;
            if (locationRunnable != null) {
                locationRunnable.locationUpdate(mLocation);
            }
            // Unregistering after the first fix ends this search; a new one needs
            // enableMyLocation.
            disableMyLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
