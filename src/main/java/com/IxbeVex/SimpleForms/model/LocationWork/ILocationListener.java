/*
 * Defines the shared base for the two location sources: one callback slot that receives each
 * result, a started flag, an already flag, and the timing and distance constants used for
 * requests, timeouts and the repeating alarm. Subclasses implement enableMyLocation to begin a
 * search and disableMyLocation to stop it, and report through the callback set by
 * setLocationRunnable.
 */
package com.IxbeVex.SimpleForms.model.LocationWork;

import android.location.Location;

public abstract class ILocationListener {
    public interface LocationRunnable {
        public void locationUpdate(Location location);
    }

    public static final float MIN_DISTANCE = 1;
    public static final int MIN_TIME = 400;
    /**
     * Two minutes in milliseconds (2 × 60 × 1000 = 120000); it limits a search and is also the
     * alarm period in LocationHelper.
     */
    public static final int TIME_OUT = 2 * 60 * 1000;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * 1000 × 5 = 5000 ms, the normal interval for fused location requests.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    public static final int FAST_CEILING_IN_SECONDS = 1;
    public static final long ONE_MINUTE = 1000 * 60;
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS =
            MILLISECONDS_PER_SECOND * FAST_CEILING_IN_SECONDS;
    /**
     * Holds a single receiver; a later setLocationRunnable replaces the earlier one.
     */
    protected LocationRunnable locationRunnable;
    protected boolean isStarted = false;

    public boolean isAlready() {
        return already;
    }

    public void setAlready(boolean already) {
        this.already = already;
    }

    private boolean already = false;

    public void setLocationRunnable(LocationRunnable locationRunnable) {
        this.locationRunnable = locationRunnable;
    }
    public boolean isStarted() {
        return isStarted;
    }

    public abstract void enableMyLocation();
    public abstract void disableMyLocation();
}
