/*
 * Picks a location source once, at first use, and passes each result it reports on to any number
 * of registered callbacks. The constructor chooses the fused provider when Google Play services is
 * available and the platform LocationManager source otherwise, and registers itself as that
 * source's callback. enableMyLocation starts a search; when the source calls locationUpdate, the
 * helper stops the search, stores the result and notifies every subscriber. Static methods
 * schedule or cancel a repeating alarm aimed at alarmReceiver, and check whether the GPS or
 * network provider is enabled.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashSet;

public final class LocationHelper implements ILocationListener.LocationRunnable{
    private volatile static LocationHelper mLocationHelper;
    private boolean isStarted;

    private HashSet<ILocationListener.LocationRunnable> onLocationUpdate;
    private ILocationListener currentLocationListener;

    private Location mLocation = null;

    /**
     * Double-checked locking on the volatile field builds one instance even if threads race; the
     * context passed on later calls is ignored.
     */
    public static LocationHelper getInstance(Context context) {
        LocationHelper localInstance = mLocationHelper;
        if (localInstance == null) {
            synchronized (LocationHelper.class) {
                localInstance = mLocationHelper;
                if (localInstance == null) {
                    mLocationHelper = localInstance = new LocationHelper(context);
                }
            }
        }
        return localInstance;
    }

    public boolean isStarted() {
        return isStarted;
    }

    private LocationHelper(Context context) {

        // The choice is made once for the life of the singleton, so a source picked here stays in
        // use even if Play services availability changes.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            currentLocationListener = LocationListenerGPServices.getInstance(context);
        } else {
            currentLocationListener = LocationListenerWithBackgroundProcess.getInstance(context);
        }
        currentLocationListener.setLocationRunnable(this);
        onLocationUpdate = new HashSet<ILocationListener.LocationRunnable>();
    }

    public void enableMyLocation(){
        // The guard stops repeated enables from restarting a search in progress; isStarted is
        // cleared in disableMyLocation, which locationUpdate calls first.
        if(!isStarted) {
            isStarted = true;
            currentLocationListener.enableMyLocation();
        }
    }

    public void disableMyLocation(){
        isStarted = false;
        currentLocationListener.disableMyLocation();
    }

    @Override
    public void locationUpdate(Location location) {
        // Stopping before notifying clears isStarted, so a subscriber may call enableMyLocation
        // from its callback and start a fresh search.
        disableMyLocation();
        if(location!=null) {
            LogManager.d("locationUpdate", String.format("lat:%f  lng:%f", location.getLatitude(), location.getLongitude()));
        }
        else{
            LogManager.d("locationUpdate", "location is null");

        }
        // The location may be null (after a timeout or a failed connection); it still replaces the
        // stored value and is passed to subscribers.
        setLocation(location);
        // Subscribers are copied into an array first, so a callback can remove itself from the set
        // (as LocationServices does) during delivery.
        int size = onLocationUpdate.size();
        ILocationListener.LocationRunnable[] arrayOnLocationUpdate = new ILocationListener.LocationRunnable[size];
        onLocationUpdate.toArray(arrayOnLocationUpdate);
        for (int i = 0; i < size; i++) {
            arrayOnLocationUpdate[i].locationUpdate(location);
        }

    }
    /**
     * Duplicates are ignored by equality, so two separate anonymous callbacks are always both
     * kept.
     */
    public void addOnLocationUpdate(ILocationListener.LocationRunnable locationRunnable){
        if(!onLocationUpdate.contains(locationRunnable)){
            onLocationUpdate.add(locationRunnable);
        }
    }
    public void removeOnLocationUpdate(ILocationListener.LocationRunnable locationRunnable){
        if(onLocationUpdate.contains(locationRunnable)){
            onLocationUpdate.remove(locationRunnable);
        }
    }
    public void clearOnLocationUpdate(){
        onLocationUpdate.clear();
    }
    // ========================= get/set =========================
    public Location getLocation() {
        return mLocation;
    }
    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }
    // ========================= static =========================
    public static void startUpdateLocation(Context context){
        if(context == null){
            return;
        }
        // Start and stop build the same component and action, so their PendingIntents match and
        // FLAG_NO_CREATE can find an alarm set earlier.
        Intent intent = new Intent(context,alarmReceiver.class);
        intent.setAction("com.IxbeVex.SimpleForms.ACTION_START_LOCATION_DETECT");
        // A null result means no matching broadcast is pending, taken as no alarm yet; an existing
        // alarm is left alone so repeated calls do not shift its timing.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent == null) {
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires first TIME_OUT (two minutes) from now and then every two minutes; RTC_WAKEUP
            // wakes the device for it.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ILocationListener.TIME_OUT, ILocationListener.TIME_OUT, alarmIntent);
        }
    }
    public static void stopUpdateLocation(Context context){
        if(context == null){
            return;
        }
        Intent intent = new Intent(context,alarmReceiver.class);
        intent.setAction("com.IxbeVex.SimpleForms.ACTION_START_LOCATION_DETECT");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (alarmIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the PendingIntent as well as the alarm makes the next FLAG_NO_CREATE
            // lookup return null, so startUpdateLocation schedules again.
            alarmManager.cancel(alarmIntent);
            alarmIntent.cancel();
        }
    }


// ======================== Проверка передовчиков ====================
public static boolean isGPSProviderEnabled(Context context) {
    // Reports only the provider's enabled setting, not whether a fix is available.
    LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
}

    public static boolean isNetworkProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


}
