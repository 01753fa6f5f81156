/*
 * Shows one survey point on a Google map next to the device's position. The marker is green when
 * the device is within the point's radius and red otherwise, and a button opens the interview
 * screen. onCreate reads the order and point ids, and onResume loads the point and order from the
 * database. Map readiness, first layout and resume each call showPointsOnMap, which draws only
 * once all three have happened. It then installs a location listener that recolors the marker and
 * reframes the camera, while onPause detaches the location source and drops the marker.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.fragments.FragmentBaseContextWrapper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SurveyPointMapFragment extends FragmentBaseContextWrapper
{
    private String orderId;
    private String surveyPointId;
    private SurveyPoint surveyPoint;
    private Order order;
    /**
     * Null for "city" projects: no marker or circle is drawn, and the start button skips the
     * distance check.
     */
    private Location surveyPointLocation;
    private Location myLocation;

    private GoogleMap googleMap;
    private Marker surveyPointMarker;

    private View rootView;
    private View btnStartInterview;
    
    /**
     * Set once, after the first layout pass; showPointsOnMap waits for it because newLatLngBounds
     * with only a padding needs a map view that already has a size.
     */
    private boolean viewWasInitialized = false;

    /**
     * True when the last redraw had no device fix, so the point itself is not yet in view; the
     * listener then adds the point's square to the next camera move, once.
     */
    private boolean needUpdateCameraOnLocationChanged = true;

    public static final String TAG = SurveyPointMapFragment.class.getSimpleName();


    /**
     * Runs on each fix: it stores the fix, frames a square around it, recolors the marker by
     * distance against the point's radius and animates the camera. The camera moves on every
     * non-null fix, not only the first.
     */
    private GoogleMap.OnMyLocationChangeListener onMyLocationUpdate = new GoogleMap.OnMyLocationChangeListener()
    {
        @Override
        public void onMyLocationChange(Location location)
        {
            LatLngBounds.Builder bounds = null;
            if(location != null)
            {
                myLocation = location;
                bounds = new LatLngBounds.Builder();
                // Radius 0 falls outside 200..500, so generateBoundSquare uses a 300 m square.
                for (LatLng bound : generateBoundSquare((float)location.getLatitude(), (float)location.getLongitude(), 0))
                {
                    bounds.include(bound);
                }
            }
            
            // surveyPointMarker is null for city points and between onPause and the next redraw,
            // which also keeps surveyPointLocation from being read while null here.
            if(location != null && surveyPointMarker != null)
            {
                BitmapDescriptor iconBitmap;
                if (surveyPointLocation.distanceTo(location) < surveyPoint.getRadius())
                {
                    iconBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                } else
                {
                    iconBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                }
                surveyPointMarker.setIcon(iconBitmap);

                if(needUpdateCameraOnLocationChanged)
                {
                    needUpdateCameraOnLocationChanged = false;
                    for (LatLng bound : generateBoundSquare((float) surveyPointLocation.getLatitude(), (float) surveyPointLocation.getLongitude(), 0))
                    {
                        bounds.include(bound);
                    }
                }
            }
            if(bounds != null)
            {
                // 50 is the padding in pixels between the bounds and the map edge.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so the fragment has to be created with an arguments
        // bundle.
        this.orderId = getArguments().getString("EXTRA_ORDER_ID");
        this.surveyPointId = getArguments().getString("EXTRAS_SURVEY_POINT_ID");
    }

    @Override
    protected View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView =  inflater.inflate(R.layout.fragment_survey_point_map, container, false);

        View btnStopSurvey = rootView.findViewById(R.id.btnStopSurvey);
        btnStopSurvey.setOnClickListener(onStopSurveyClick);

        this.btnStartInterview = rootView.findViewById(R.id.btnStartInterview);
        this.btnStartInterview.setOnClickListener(onStartInterviewClick);
        // Fires after the first layout and triggers the first draw attempt.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        initMapFragment();
        
        return rootView;
    }

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            //noinspection deprecation
            if (Build.VERSION.SDK_INT<16)
            {
                // Removing the listener makes it one-shot; removeGlobalOnLayoutListener is the
                // method name before API 16.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            viewWasInitialized = true;
            showPointsOnMap();
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            // Reloaded on every resume, so database changes made while the screen was away show on
            // return. On SQLException the fields keep their earlier values and no redraw happens.
            surveyPoint = DatabaseHelperFactory.GetHelper().getSurveyPointDAO().queryByPointId(surveyPointId, orderId);
            order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
            if(order.getProjectType().equals("city"))
            {
                surveyPointLocation = null;
            } else
            {
                surveyPointLocation = new Location("FromServer");
                surveyPointLocation.setLatitude(surveyPoint.getLatitude());
                surveyPointLocation.setLongitude(surveyPoint.getLongitude());
            }

            // The start button is disabled while the point's amount is zero.
            this.btnStartInterview.setEnabled(surveyPoint.getAmount() != 0);
            showPointsOnMap();
        } catch (SQLException ex)
        {
            LogManager.logError(TAG, "Not found survey point with id: " + surveyPointId, ex);
        }
    }

    @Override
    public void onPause()
    {
        if(googleMap != null)
        {
            // Detaching the source and deactivating the provider stop location updates while
            // paused; showPointsOnMap attaches the source again.
            googleMap.setLocationSource(null);
        }
        // Dropped so the listener does not recolor a marker from a map that the next redraw
        // clears.
        surveyPointMarker = null;
        LocationProvider.getSource().deactivate();
        super.onPause();
    }

    private void initMapFragment()
    {
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The child transaction is committed asynchronously, and onMapReady arrives later still,
        // so googleMap stays null until then.
        getChildFragmentManager().beginTransaction().replace(R.id.pnlMap, mapFragment, "mapFragment").commit();

        mapFragment.getMapAsync(new OnMapReadyCallback() 
        {
            @Override
            public void onMapReady(GoogleMap googleMap) 
            {
                SurveyPointMapFragment.this.googleMap = googleMap;
                googleMap.setMyLocationEnabled(true);
                showPointsOnMap();
            }
        });
    }
    
    /**
     * Draws only when the map, the loaded point and the first layout all exist. It clears the map,
     * frames the device and the point, and adds a marker and a radius circle.
     */
    private void showPointsOnMap()
    {
        if(googleMap != null && surveyPoint != null && viewWasInitialized)
        {
            try
            {
                // Clearing first keeps repeated redraws from stacking markers and circles.
                googleMap.clear();
                googleMap.setLocationSource(LocationProvider.getSource());

                BitmapDescriptor iconBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                // getMyLocation is null until the map has a fix; the listener then handles
                // framing.
                this.myLocation = googleMap.getMyLocation();
                boolean boundsFilled = false;
                // Reset on each redraw: true means no fix yet, so the first later fix brings the
                // point into view.
                needUpdateCameraOnLocationChanged = true;
                if (myLocation != null)
                {
                    needUpdateCameraOnLocationChanged = false;
                    for (LatLng bound : generateBoundSquare((float) myLocation.getLatitude(), (float) myLocation.getLongitude(), 0))
                    {
                        bounds.include(bound);
                        boundsFilled = true;
                    }
                    // A city point has no location, so its marker check is skipped; a fix inside
                    // the radius turns the marker green.
                    if (surveyPointLocation != null && surveyPointLocation.distanceTo(myLocation) < surveyPoint.getRadius())
                    {
                        iconBitmap = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    }
                }

                if (surveyPointLocation != null)
                {
                    LatLng position = new LatLng(surveyPoint.getLatitude(), surveyPoint.getLongitude());
                    // A radius of 100 lies outside 200..500, so the framed square is the 300 m
                    // one, not one fitted to the 100 m circle.
                    for (LatLng bound : generateBoundSquare(surveyPoint.getLatitude(), surveyPoint.getLongitude(), surveyPoint.getRadius()))
                    {
                        bounds.include(bound);
                        boundsFilled = true;
                    }
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(position)
                            .title(surveyPoint.getName())
                            .icon(iconBitmap);
                    surveyPointMarker = googleMap.addMarker(markerOptions);

                    // The circle's radius is in meters and shows the area in which the marker
                    // turns green.
                    CircleOptions circleOptions = new CircleOptions()
                            .center(position)
                            .radius(surveyPoint.getRadius())
                            .strokeWidth(0)
                            .fillColor(getResources().getColor(R.color.transparent_green));
                    googleMap.addCircle(circleOptions);
                }

                if(boundsFilled)
                {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
                }
                // Set after the marker is created so the listener recolors the current marker.
                googleMap.setOnMyLocationChangeListener(onMyLocationUpdate);

            } catch (Exception e)
            {
                LogManager.e(TAG, "showPointsOnMap exception", e);
            }
        }
    }

    private View.OnClickListener onStartInterviewClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // blockButtonTimer is shared with the stop button, so a press on either ignores both
            // for 2 s. For example, start at 1000 ms and stop at 2500 ms gives 1500 < 2000, so
            // stop is ignored.
            long currentTime = System.currentTimeMillis();
            long timeFromLastClick = currentTime - blockButtonTimer;
            if(timeFromLastClick < 2000L)
                return;

            blockButtonTimer = currentTime;
            
            if(myLocation == null)
            {
                showLocationAlert(R.string.survey_point_location_undefined);
            } else
            {
                // Being exactly at the radius counts as inside here.
                if(surveyPointLocation == null || surveyPointLocation.distanceTo(myLocation) <= surveyPoint.getRadius()) {
                    startNewInterview();
                } else
                {
                    showLocationAlert(R.string.survey_point_location_bad);
                }
            }
        }
    };

    /**
     * The dialog's Yes button still starts the interview, so a missing or distant fix only asks
     * the user to confirm and does not block.
     */
    private void showLocationAlert(int resId)
    {
        final CustomAlertDialog alertDialog = new CustomAlertDialog();
        alertDialog.setMessage(getString(resId));
        alertDialog.setOkButtonText(getString(R.string.YES));
        alertDialog.setCancelButtonText(getString(R.string.NO));
        alertDialog.setOkClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startNewInterview();
                alertDialog.dismiss();
            }
        });
        alertDialog.setCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                alertDialog.dismiss();
            }
        });
        alertDialog.show(getFragmentManager(), "alertDialog");
    }

    /**
     * Starts at 0, so the first press passes the 2 s check because currentTimeMillis is far
     * larger.
     */
    private long blockButtonTimer;
    
    private View.OnClickListener onStopSurveyClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            long currentTime = System.currentTimeMillis();
            long timeFromLastClick = currentTime - blockButtonTimer;
            if(timeFromLastClick < 2000L)
                return;
            blockButtonTimer = currentTime;
            getActivity().onBackPressed();
        }
    };
    
    private void startNewInterview()
    {
        // Needs surveyPoint loaded by onResume, since getPointId is called on it.
        LogManager.trackButtonPress(getActivity(), "startInterview", "OrderId: " + orderId + ", pointId: " + surveyPoint.getPointId());
        Intent startInterviewIntent = new Intent();
        startInterviewIntent.setClass(getActivity(), InterviewMainActivity.class);
        startInterviewIntent.putExtra("EXTRA_ORDER_ID", orderId);
        startInterviewIntent.putExtra("EXTRA_SURVEYPOINT_ID", surveyPointId);
        startActivity(startInterviewIntent);
    }

    // Returns two opposite corners of a square around the point; 111300 is roughly meters per degree of latitude
    private List<LatLng> generateBoundSquare(float latitude, float longitude, float radius)
    {
        // Any radius outside 200..500, including 0, becomes 300, so the square's size stays
        // bounded.
        if (radius < 200 || radius > 500)
            radius = 300;

        // The offset is radius·√2 meters in each axis from the centre, so the box goes well past
        // the circle of the given radius on every side.
        float diff = (float) (((radius * Math.sqrt(2)) / 111300));
        // A degree of longitude is cos(latitude) times shorter, so the offset is divided by it. At
        // latitude 60 that is 0.00381 / 0.5, about 0.0076 degrees.
        float lngOffset = diff / (float) Math.cos(Math.toRadians(latitude));
        List<LatLng> squareBounds = new ArrayList<LatLng>();
        // The two points are north-east and south-west of the centre; these two opposite corners
        // are enough for LatLngBounds.Builder to span the square.
        LatLng latLngTopEast = new LatLng(latitude + diff, longitude + lngOffset);
        LatLng latLngTopWest = new LatLng(latitude - diff, longitude - lngOffset);
        squareBounds.add(latLngTopEast);
        squareBounds.add(latLngTopWest);
        return squareBounds;
    }
}
