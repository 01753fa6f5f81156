package com.IxbeVex.SimpleForms.model;

import android.content.Context;

import com.IxbeVex.SimpleForms.model.LocationWork.LocationHelper;

/**
 * The tracker exists while the periodic location search runs (the LocationHelper alarm that starts
 * LocationServices); it is null before the first start and after stopUsingGPS.
 */
public class GPSHelper {
    private static GPSHelper tracker;
    private final Context context;

    private GPSHelper(Context context) {
        this.context = context;
    }

    public static GPSHelper getTracker() {
        return tracker;
    }

    /**
     * Schedules the periodic search and asks for a first fix at once, since the alarm fires only
     * after ILocationListener.TIME_OUT. Does nothing while a tracker exists.
     */
    public static GPSHelper startUsingGPS(Context context) {
        if (tracker == null) {
            tracker = new GPSHelper(context);
            LocationHelper.startUpdateLocation(context);
            LocationHelper.getInstance(context).enableMyLocation();
        }
        return tracker;
    }

    public void stopUsingGPS() {
        LocationHelper.stopUpdateLocation(context);
        LocationHelper.getInstance(context).disableMyLocation();
        tracker = null;
    }
}
