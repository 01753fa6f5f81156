package com.IxbeVex.SimpleForms.Location;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.GPSHelper;
import com.IxbeVex.SimpleForms.model.LocationWork.ILocationListener;
import com.IxbeVex.SimpleForms.model.LocationWork.LocationHelper;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.android.gms.maps.LocationSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * App-wide access to the device location over LocationHelper. Every fix LocationHelper reports
 * passes through here: it is kept as the last location, checked for mock locations, and handed to
 * the map source, to the started listeners and to the waiting callbacks. All work runs on the main
 * thread.
 */
public final class LocationProvider {
    private static final String TAG = "SF_LocationProvider";

    public static final int PROVIDER_GPS = 1;
    public static final int PROVIDER_NETWORK = 16;

    public interface LocationCallback {
        /** A good location arrived before the timeout. */
        void OnLocationResult(Location location);

        /** The timeout passed first; the last known location, possibly null, is given. */
        void OnLocationFail(Location fallbackLocation);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static volatile Location lastLocation;
    private static int activityCount = 0;
    private static final HashSet<ILocationListener.LocationRunnable> listeners = new HashSet<>();
    private static final List<Request> requests = new ArrayList<>();
    private static LocationSource.OnLocationChangedListener sourceListener;

    private LocationProvider() {
    }

    private static Context context() {
        return App.getInstance().getApplicationContext();
    }

    private static LocationHelper helper() {
        LocationHelper helper = LocationHelper.getInstance(context());
        helper.addOnLocationUpdate(onLocationUpdate);
        return helper;
    }

    /**
     * Called by every activity's onCreate: keeps the location updates running while any activity
     * exists.
     */
    public static void Initialize() {
        activityCount++;
        handler.removeCallbacks(disableRunnable);
        helper();
        GPSHelper.startUsingGPS(context());
    }

    /**
     * Called by every activity's onDestroy. After the last one the updates stop once
     * ILocationListener.TIME_OUT has passed without a new activity.
     */
    public static void startDisableTimer() {
        if (activityCount > 0)
            activityCount--;
        if (activityCount == 0) {
            handler.removeCallbacks(disableRunnable);
            handler.postDelayed(disableRunnable, ILocationListener.TIME_OUT);
        }
    }

    private static final Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            LogManager.d(TAG, "stop location updates");
            if (GPSHelper.getTracker() != null)
                GPSHelper.getTracker().stopUsingGPS();
        }
    };

    /**
     * The last location reported, or null when none arrived yet.
     */
    public static Location getLocation() {
        return lastLocation;
    }

    /**
     * Searches until a good location arrives or timeoutMs passes; the callback runs once, on the
     * main thread.
     */
    public static void getLocation(final LocationCallback callback, final long timeoutMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request(callback);
                request.timeout = new Runnable() {
                    @Override
                    public void run() {
                        requests.remove(request);
                        callback.OnLocationFail(lastLocation);
                    }
                };
                requests.add(request);
                handler.postDelayed(request.timeout, timeoutMs);
                helper().enableMyLocation();
            }
        });
    }

    /**
     * Sends the listener every non-null fix from now on and asks for one at once.
     */
    public static void startLocationUpdate(ILocationListener.LocationRunnable listener) {
        listeners.add(listener);
        helper().enableMyLocation();
    }

    public static void stopLocationUpdate(ILocationListener.LocationRunnable listener) {
        listeners.remove(listener);
    }

    /**
     * A location is good when it exists and is at most ILocationListener.ONE_MINUTE old, the age
     * up to which the location sources reuse a last-known fix.
     */
    public static boolean isLocationGood(Location location) {
        return location != null && System.currentTimeMillis() - location.getTime() <= ILocationListener.ONE_MINUTE;
    }

    public static String format(Location location) {
        return String.format(Locale.ENGLISH, "lat: %.6f lng: %.6f accuracy: %.1f provider: %s time: %s",
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getProvider(), DateMethods.printDate(new Date(location.getTime())));
    }

    /**
     * True when every provider in the mask is enabled: PROVIDER_GPS (1), PROVIDER_NETWORK (16), or
     * both (17).
     */
    public static boolean isProvidersEnabled(int mask) {
        Context context = context();
        if ((mask & PROVIDER_GPS) != 0 && !LocationHelper.isGPSProviderEnabled(context))
            return false;
        if ((mask & PROVIDER_NETWORK) != 0 && !LocationHelper.isNetworkProviderEnabled(context))
            return false;
        return true;
    }

    /**
     * The one map source of the app: while a map has it activated, every fix goes to the map and a
     * new search follows each one.
     */
    public static LocationSource getSource() {
        return source;
    }

    private static final LocationSource source = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener listener) {
            sourceListener = listener;
            if (lastLocation != null)
                listener.onLocationChanged(lastLocation);
            helper().enableMyLocation();
        }

        @Override
        public void deactivate() {
            sourceListener = null;
        }
    };

    private static final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (sourceListener != null || !requests.isEmpty())
                helper().enableMyLocation();
        }
    };

    private static final ILocationListener.LocationRunnable onLocationUpdate = new ILocationListener.LocationRunnable() {
        @Override
        public void locationUpdate(Location location) {
            if (location != null) {
                lastLocation = location;
                checkMockLocation(location);
                if (sourceListener != null)
                    sourceListener.onLocationChanged(location);
                for (ILocationListener.LocationRunnable listener : new ArrayList<>(listeners))
                    listener.locationUpdate(location);
            }
            if (isLocationGood(location)) {
                for (Request request : new ArrayList<>(requests)) {
                    requests.remove(request);
                    handler.removeCallbacks(request.timeout);
                    request.callback.OnLocationResult(location);
                }
            }
            // LocationHelper stops after each fix, so a new search is asked for while a map or a
            // callback still waits.
            if (sourceListener != null || !requests.isEmpty()) {
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, ILocationListener.UPDATE_INTERVAL_IN_MILLISECONDS);
            }
        }
    };

    /**
     * Up to Android M the "allow mock locations" setting tells whether mocking is possible; later
     * only a location that came from a mock provider shows it.
     */
    private static void checkMockLocation(Location location) {
        boolean isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && location.isFromMockProvider();
        boolean mockAllowed;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            mockAllowed = Settings.Secure.getInt(context().getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
        else
            mockAllowed = isMock;
        App.getInstance().updateMockLocationAvailable(mockAllowed);
        if (isMock)
            App.getInstance().setLastMockedLocation(location);
    }

    private static class Request {
        final LocationCallback callback;
        Runnable timeout;

        Request(LocationCallback callback) {
            this.callback = callback;
        }
    }
}
