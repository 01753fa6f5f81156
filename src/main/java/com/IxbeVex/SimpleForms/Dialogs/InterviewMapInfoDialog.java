/*
 * Shows a frameless map around the device's current location before an interview for an order
 * starts, with buttons to start the interview or close. The map is a child SupportMapFragment and
 * is drawn by showPointsOnMap. Drawing needs both the asynchronous map callback and the first
 * layout pass, and each of them calls showPointsOnMap, so whichever comes second does the work. If
 * no location is known at that point, the my-location listener moves the camera on the first fix
 * instead. Start launches InterviewMainActivity with the order id, and both buttons log the press
 * and dismiss.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class InterviewMapInfoDialog extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_MapInfoDialog";

    private View rootView;
    private boolean viewWasInitialized = false;

    private GoogleMap googleMap;
    private Location myLocation;

    /**
     * Set through getInstance rather than fragment arguments, so onSaveInstanceState writes it and
     * onCreateView reads it back.
     */
    public String orderId;
    public static InterviewMapInfoDialog getInstance(String orderId) {
        InterviewMapInfoDialog dlg = new InterviewMapInfoDialog();
        dlg.orderId = orderId;
        return dlg;
    }

    public InterviewMapInfoDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the dialog frame and applies the app's current theme to the dialog window.
        int style = STYLE_NO_FRAME;
        setStyle(style, App.getInstance().CurrentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().setCanceledOnTouchOutside(false);
        // A non-null Bundle overwrites whatever order id the instance held.
        if(savedInstanceState != null) {
            orderId = savedInstanceState.getString("EXTRA_ORDER_ID");
        }
        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        rootView = customInflater.inflate(R.layout.dialog_interview_map_info, container, false);

        rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        rootView.findViewById(R.id.btnStart).setOnClickListener(this);
        // The listener waits for the first layout, so the map panel has a width and height before
        // the camera is fitted to it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        initMapFragment();

        return rootView;
    }

    private void initMapFragment() {
        final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // Using replace with a tag means a repeated call swaps out the old map fragment in the
        // panel instead of stacking a new one.
        getChildFragmentManager().beginTransaction().replace(R.id.pnlMap, mapFragment, "mapFragment")
                .commit();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap aMap) {
                try {
                    googleMap = aMap;
                    aMap.setLocationSource(LocationProvider.getSource());
                    // setMyLocationEnabled throws a SecurityException without the fine-location
                    // permission, so the layer is enabled only when that permission is granted.
                    if(ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        aMap.setMyLocationEnabled(true);
                    }
                    aMap.getUiSettings().setMyLocationButtonEnabled(true);
                    showPointsOnMap();
                } catch (Throwable error) {
                    LogManager.writeLog("On map dialog init error", error);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnStart:
                // myLocation is non-null once a fix was read in showPointsOnMap or reported by the
                // listener. So this records whether any location was seen, not the GPS setting
                // itself.
                String gpsEnabled = (myLocation == null) ? "Off" : "Location";
                LogManager.trackButtonPress(getActivity(), "startInterviewWithMap", String.format("OrderId: %1$s, GPS: %2$s", orderId, gpsEnabled));
                Intent intent = new Intent();
                intent.setClass(getActivity(), InterviewMainActivity.class);
                intent.putExtra("EXTRA_ORDER_ID", orderId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.btnClose:
                LogManager.trackButtonPress(getActivity(), "closeInterviewWithMap", String.format("OrderId: %1$s, interview canceled", orderId));
                break;
        }
        dismiss();
    }

    @Override
    public void onDestroyView()
    {
        // Deactivating the shared source stops the location updates fed to the map.
        if(LocationProvider.getSource() != null) {
            LocationProvider.getSource().deactivate();
        }
        // Nulling the map makes any later showPointsOnMap call return early.
        googleMap = null;
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_ORDER_ID", orderId);
    }

    private void showPointsOnMap() {
        if(googleMap == null || !viewWasInitialized) {
            return;
        }

        try {
            LatLngBounds.Builder builder;
            LogManager.d(TAG, "maps markers show");
            googleMap.clear();
            builder = new LatLngBounds.Builder();

            myLocation = LocationProvider.getLocation();

            if(myLocation != null) {
                // A fix is already known here, so the listener must not move the camera again on
                // its next update.
                needUpdateCameraOnLocationChanged = false;
                // A radius of 0 is below the 200 m minimum, so the square always uses the 300 m
                // default.
                List<LatLng> points = generateBoundSquare((float)myLocation.getLatitude(), (float)myLocation.getLongitude(), 0);
                for (LatLng ll : points) {
                    builder.include(ll);
                }
            }

            View mapElement = rootView.findViewById(R.id.pnlMap);
            int padding = 50;
            // Padding stays 50 px unless the panel is under 100 px high. For an 80 px panel, half
            // is 40, which is below 50, so padding becomes 80 / 4 = 20.
            if (mapElement.getHeight() / 2 < 50) {
                padding = mapElement.getHeight() / 4;
            }
            // With no fix the builder has no points, so the camera is left for the location
            // listener to move on the first fix.
            if(myLocation != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapElement.getWidth(), mapElement.getHeight(), padding));
            }

            // Set on every draw, so the listener both tracks myLocation for the start log and
            // performs the deferred first camera move.
            googleMap.setOnMyLocationChangeListener(onMyLocationUpdate);
        } catch(Exception ex) {
            LogManager.e(TAG, "showPointsOnMap exception", ex);
        }
    }

    /**
     * True until the first camera move. It turns false either when showPointsOnMap runs with a
     * known fix or on the first non-null listener update.
     */
    private boolean needUpdateCameraOnLocationChanged = true;
    private GoogleMap.OnMyLocationChangeListener onMyLocationUpdate = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            LogManager.v(TAG, "Location updated: " + location);
            if(location != null) {
                myLocation = location;
            }
            if(location != null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                if(needUpdateCameraOnLocationChanged) {
                    needUpdateCameraOnLocationChanged = false;

                    builder.include(new LatLng(location.getLatitude(), location.getLongitude()));

                    // Fits a one-point bounds with 50 px padding. This overload takes no size
                    // arguments, so it relies on the map already having been laid out.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                }
            }
        }
    };

    // Returns two opposite corners of a square around the point; 111300 m is roughly one degree of latitude
    private List<LatLng> generateBoundSquare(float deltaLat, float deltaLon, float radiusInM) {
        final float MIN_RADIUS = 200F;
        final float MAX_RADIUS = 500F;
        final float DEFAULT_RADIUS = 300F;

        if(radiusInM < MIN_RADIUS || radiusInM > MAX_RADIUS) {
            radiusInM = DEFAULT_RADIUS;
        }
        List<LatLng> result = new ArrayList<LatLng>();
        // For the default 300 m, the diagonal is 300 × √2 ≈ 424.3 m, which is about 0.003812
        // degrees. The two corners sit that far north and south of the point.
        float distanceToPoint = (float) (radiusInM * Math.sqrt(2.0D) / 111300.0D);
        // At latitude 60° the factor is 2, so the longitude offset is about 0.00762 degrees.
        float lonMod = 1 / (float) Math.cos(Math.toRadians(deltaLat));
        result.add(new LatLng(deltaLat + distanceToPoint, deltaLon + distanceToPoint * lonMod));
        result.add(new LatLng(deltaLat - distanceToPoint, deltaLon - distanceToPoint * lonMod));
        return result;
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the only name available before API 16. Removing the
            // listener at once means this runs after the first layout only.
            if(Build.VERSION.SDK_INT < 16) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            viewWasInitialized = true;
            showPointsOnMap();
        }
    };

}
