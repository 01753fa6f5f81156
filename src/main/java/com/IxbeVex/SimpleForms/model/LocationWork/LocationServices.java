/*
 * Service started by the alarm that runs one location search per start and then stops itself. When
 * the app's process is not in the foreground it stops at once; otherwise it subscribes a one-time
 * callback to LocationHelper and enables a search, and that callback, on the first result, null
 * included, unsubscribes and stops the service. START_STICKY asks the system to restart it if
 * killed.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import com.IxbeVex.SimpleForms.App;

public class LocationServices extends Service implements ILocationListener.LocationRunnable{


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        initLocationFind();
        return Service.START_STICKY;
    }
    /**
     * Looks for the process named like the app's package, ignoring case, and returns true only if
     * its importance is exactly IMPORTANCE_FOREGROUND; no match or a lower importance gives false.
     */
    private boolean isApplicationForeground() {
        ActivityManager manager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess :
                manager.getRunningAppProcesses()) {

            if (appProcess.processName.equalsIgnoreCase(App.getInstance().getPackageName())) {

                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    private void initLocationFind() {
        // Searching is only worth it while the user works in the app; otherwise the service ends
        // until the next alarm.
        if (!isApplicationForeground()) {
            stopSelf();
            return;
        }
        final LocationHelper locationHelper = LocationHelper.getInstance(this);
        // Each service instance listens for one fix only, so finished instances are not kept by
        // LocationHelper.
        locationHelper.addOnLocationUpdate(new ILocationListener.LocationRunnable() {
            @Override
            public void locationUpdate(Location location) {
                // Removing itself here is allowed because LocationHelper delivers from a copied
                // array.
                locationHelper.removeOnLocationUpdate(this);
                LocationServices.this.locationUpdate(location);
            }
        });
        // If a search is already running this starts no new one, and the callback waits for that
        // search's result.
        locationHelper.enableMyLocation();
    }

    @Override
    public void locationUpdate(Location location) {
        stopSelf();
    }
}
