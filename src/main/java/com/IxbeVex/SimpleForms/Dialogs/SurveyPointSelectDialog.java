/*
 * Shows the survey points of one order as a list, sorted nearest-first when a device location is
 * known, next to a map panel that marks each point green when the device is inside its radius and
 * red otherwise; "city" projects hide the map. onCreateView loads the order and points and builds
 * the adapter. The map draws only once both the async map callback has stored googleMap and the
 * global layout listener has set viewWasInitialized, because framing the camera needs the panel's
 * measured size. A row click or marker tap sets selectedPoint, which the Start button turns into
 * an interview launch. Location updates refresh distances, marker colors and, at most once, the
 * camera.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for both the Close and Start buttons of its own layout.
 */
public class SurveyPointSelectDialog extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_SPointSelectDialog";
    /**
     * Set by getInstance and written to and read back from the saved state bundle, since the
     * factory does not use fragment arguments.
     */
    public String orderId;
    private View rootView;

    private ListView lstPoints;
    /**
     * Adapter positions index straight into this list, so it is sorted before the adapter is built
     * and never reordered afterwards.
     */
    private List<SurveyPoint> points;
    private ArrayAdapter<String> pointsAdapter;
    private Order order;
    private GoogleMap googleMap;
    private Location myLocation;
    /**
     * Created in onMapReady and stays null until then; onMyLocationUpdate checks for that null
     * before recoloring markers.
     */
    private Map<Marker, SurveyPoint> marker2point;
    /**
     * Set by the one-shot global layout listener once rootView has real dimensions;
     * showPointsOnMap returns early until then.
     */
    private boolean viewWasInitialized = false;
    /**
     * Distances in meters keyed by point id; stays empty for "city" projects or when no location
     * is known, which hides every distance label.
     */
    private HashMap<String, Float> pointDistances = new HashMap<String, Float>();

    /**
     * Cleared when showPointsOnMap has already framed the device location, or after the first
     * location update animates the camera.
     */
    private boolean needUpdateCameraOnLocationChanged = true;


    public static SurveyPointSelectDialog getInstance(UIOrder order) {
        SurveyPointSelectDialog frag = new SurveyPointSelectDialog();
        frag.orderId = order.getId();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, App.getInstance().CurrentTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeping the instance lets orderId and the loaded fields survive a configuration change.
        this.setRetainInstance(true);
        getDialog().setCanceledOnTouchOutside(false);
        if (savedInstanceState != null) {
            this.orderId = savedInstanceState.getString("EXTRA_ORDER_ID");
        }
        // переключаем текущую тему на нашу из приложения
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        // клонируем LayoutInflater для взятого выше конткекста
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.dialog_survey_point_selection, container, false);
        rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        rootView.findViewById(R.id.btnStart).setOnClickListener(this);

        // need get view height after view rendered for method shrinkSurveyPointsListViewHeight
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // May show a toast and dismiss when the order or points cannot be loaded; order then stays
        // null and the map is skipped.
        initSurveyPointsList();
        if (order != null) {
            initMapFragment();
        }
        return rootView;
    }

    private void initMapFragment() {
        // For "city" projects googleMap is never set, so showPointsOnMap and showPointInfoOnMap
        // return at their null checks.
        if (this.order.getProjectType().equals("city")) {
            rootView.findViewById(R.id.pnlMap).setVisibility(View.GONE);
            return;
        }

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.pnlMap, mapFragment, "mapFragment").commit();
        // The callback may arrive before or after layout; whichever of it and the global layout
        // listener comes second is the one that actually draws the markers.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                SurveyPointSelectDialog.this.googleMap = googleMap;
                marker2point = new HashMap<>();
                // add map button
                googleMap.setLocationSource(LocationProvider.getSource());
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMarkerClickListener(onMapMarkerClickListener);
                showPointsOnMap();
            }
        });
    }

    /**
     * make initial points list
     */
    private void initSurveyPointsList() {
        try {
            // A failing query is logged and leaves the field null, which the next check turns into
            // the not-found toast.
            points = DatabaseHelperFactory.GetHelper().getSurveyPointDAO().getActualByOrderId(orderId);
            order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
        } catch (Exception e) {
            LogManager.logError(TAG, "Fail get survey points for Order by id: " + orderId, e);
        }

        // Null only when a query failed or the order is missing. An empty list still opens the dialog with no points.
        if (points == null || order == null) {
            Toast.makeText(getActivity(), R.string.survey_points_not_found, Toast.LENGTH_LONG).show();
            this.dismiss();
            return;
        }

        // A one-time snapshot used for sorting and labels; the map listener replaces it later.
        myLocation = LocationProvider.getLocation();
        if (myLocation != null) {
            CalculateDistancesToPoints();
            // Points without a distance sort last through Float.MAX_VALUE; with distances 50 and
            // 120 the difference is -70, so the 50 m point comes first.
            Collections.sort(points, new Comparator<SurveyPoint>() {
                @Override
                public int compare(SurveyPoint lhs, SurveyPoint rhs) {
                    if (lhs.equals(rhs)) {
                        return 0;
                    }

                    Float dist1 = pointDistances.get(lhs.getPointId());
                    Float dist2 = pointDistances.get(rhs.getPointId());
                    if (dist1 == null) dist1 = Float.MAX_VALUE;
                    if (dist2 == null) dist2 = Float.MAX_VALUE;
                    float diff = dist1 - dist2;
                    // Returns only the sign of the difference instead of casting it, so a gap of
                    // 0.4 m still orders the points.
                    return (diff > 0) ? 1 : (diff != 0) ? -1 : 0;
                }
            });
        }

        List<String> pointNames = new ArrayList<String>();
        String prefix = getString(R.string.survey_point_done_prefix);
        for (SurveyPoint point : points) {
            // A point whose amount is 0 gets the done prefix here and is also disabled and grayed
            // by the adapter below.
            pointNames.add(((point.getAmount().intValue() == 0) ? prefix : "") + point.getName());
        }

        pointsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_survey_point_selection_item, android.R.id.text1, pointNames) {
            // Returning false makes the ListView consult isEnabled for each row, so rows with
            // amount 0 cannot be clicked.
            public boolean areAllItemsEnabled() {
                return false;
            }

            public boolean isEnabled(int position) {
                return points.get(position).getAmount().intValue() != 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                SurveyPoint point = points.get(position);

                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor((point.getAmount().intValue() == 0) ? getResources().getColor(R.color.gray) : getResources().getColor(R.color.black));

                TextView lbl = (TextView) view.findViewById(R.id.lblDistance);
                // Under 100 m the label shows whole meters with the fraction dropped (85.7 gives
                // 85м); otherwise kilometers with two decimals (1234 gives 1.23км).
                if (pointDistances != null && pointDistances.containsKey(point.getPointId())) {
                    Float distance = pointDistances.get(point.getPointId());
                    lbl.setVisibility(View.VISIBLE);
                    lbl.setText((distance < 100) ?
                            String.format("%dм", distance.intValue()) :
                            String.format("%.2fкм", distance / 1000));
                } else {
                    lbl.setVisibility(View.GONE);
                }
                return view;
            }
        };

        lstPoints = (ListView) rootView.findViewById(R.id.lstPoints);
        lstPoints.setAdapter(pointsAdapter);
        lstPoints.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lstPoints.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only enabled rows reach here; the map is narrowed to this point and it becomes
                // the one Start will use.
                SurveyPoint point = points.get(position);
                showPointInfoOnMap(point);
                selectedPoint = point;
            }
        });
    }

    /**
     * Fills pointDistances from Location.distanceTo in meters; entries are overwritten per id on
     * each call but never removed.
     */
    private void CalculateDistancesToPoints() {
        if (myLocation == null || points == null || points.isEmpty()) {
            return;
        }

        // Relies on order being non-null, which holds because both callers run only after the
        // order has loaded.
        if (this.order.getProjectType().equals("city")) {
            return;
        }

        for (SurveyPoint point : points) {
            Location locationB = new Location("locale");
            locationB.setLatitude(point.getLatitude());
            locationB.setLongitude(point.getLongitude());
            pointDistances.put(point.getPointId(), myLocation.distanceTo(locationB));
        }
    }

    @Override
    public void onDismiss(DialogInterface dlgIntf) {
        super.onDismiss(dlgIntf);
    }

    @Override
    public void onCancel(DialogInterface dlgIntf) {
        super.onCancel(dlgIntf);
    }

    @Override
    public void onClick(View v) {
        // Both buttons dismiss the dialog, even when Start only shows the "select a point" toast
        // because nothing is selected.
        int id = v.getId();
        if (id == R.id.btnStart) {
            startSurveyPointInterview();
        }

        this.dismiss();
    }

    private SurveyPoint selectedPoint;

    /**
     * Start interview for selected point
     */
    private void startSurveyPointInterview() {
        if (selectedPoint == null) {
            Toast.makeText(getActivity(), "Нужно выбрать точку опроса", Toast.LENGTH_LONG).show();
            return;
        }

        Location locB = new Location("FromServer");
        locB.setLatitude(selectedPoint.getLatitude());
        locB.setLongitude(selectedPoint.getLongitude());

        // "Off" when no location is known; otherwise inside or outside depending on whether the
        // distance is below the point's radius in meters.
        String gpsStatus = "Off";
        if (myLocation != null) {
            gpsStatus = (locB.distanceTo(myLocation) < selectedPoint.getRadius()) ?
              "InsideLocation" : "OutsideLocation";
        }

        LogManager.trackButtonPress(getActivity(), "startInterviewsSurveyPoint",
          String.format("OrderId: %1$s, pointId: %2$s, GPS: %3$s",
            orderId, selectedPoint.getPointId(), gpsStatus));

        Intent intent = new Intent();
        intent.setClass(getActivity(), SurveyPointActivity.class);
        // SurveyPointActivity receives the order id and the selected point id under these extra
        // keys.
        intent.putExtra("EXTRA_ORDER_ID", orderId);
        intent.putExtra("EXTRAS_SURVEY_POINT_ID", selectedPoint.getPointId());
        startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Stops the location source that setMyLocationEnabled activated on the map.
        LocationProvider.getSource().deactivate();
        googleMap = null;
        Dialog dlg = getDialog();
        // With a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when its view is torn down on a configuration change.
        if (dlg != null && getRetainInstance())
            dlg.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_ORDER_ID", orderId);
    }

    private void showPointsOnMap() {
        if (googleMap == null || points == null) {
            return;
        }
        if (!viewWasInitialized) {
            // rootView еще не полностью отрисован поэтому не известна его высота
            return;
        }

        try {
            LogManager.d(TAG, "maps markers show");
            // Every marker is rebuilt, so marker2point is cleared as well to keep it matching the
            // markers on the map.
            googleMap.clear();
            marker2point.clear();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // When a location is known, a square around it is added to the bounds and the later
            // one-time camera animation is switched off.
            myLocation = LocationProvider.getLocation();
            if (myLocation != null) {
                this.needUpdateCameraOnLocationChanged = false;
                // Radius 0 falls outside 200..500, so generateBoundSquare substitutes 300 m around
                // the device.
                List<LatLng> positions = generateBoundSquare((float) myLocation.getLatitude(),
                  (float) myLocation.getLongitude(), 0);
                for (LatLng p : positions) {
                    builder.include(p);
                }
            }

            for (SurveyPoint point : points) {
                LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                // Hue 0 is red, so without a location every marker stays red.
                float color = 0;
                if (myLocation != null) {
                    Location locB = new Location("FromServer");
                    locB.setLatitude(point.getLatitude());
                    locB.setLongitude(point.getLongitude());
                    color = (locB.distanceTo(myLocation) < point.getRadius()) ?
                      BitmapDescriptorFactory.HUE_GREEN : BitmapDescriptorFactory.HUE_RED;
                }

                MarkerOptions markerOptions = new MarkerOptions()
                  .position(latLng)
                  .title(point.getName())
                  .icon(BitmapDescriptorFactory.defaultMarker(color));
                Marker maker = googleMap.addMarker(markerOptions);
                marker2point.put(maker, point);

                // Each point adds a square sized from its radius to the bounds, so its
                // surroundings fit in view.
                List<LatLng> positions = generateBoundSquare(point.getLatitude(),
                  point.getLongitude(), point.getRadius());
                for (LatLng p : positions) {
                    builder.include(p);
                }
            }

            View view = rootView.findViewById(R.id.pnlMap);

            // setting camera bounds
            int defaultPadding = 50;
            // Keeps the padding from swallowing a small panel; with a height of 80, 40 < 50, so
            // the padding becomes 20.
            if (view.getHeight() / 2 < defaultPadding)
                defaultPadding = view.getHeight() / 4;
            // Passing the panel's width and height lets the bounds be applied before the map
            // itself is laid out; with no points and no location, build throws and the catch only
            // logs it.
            googleMap.moveCamera(
              CameraUpdateFactory.newLatLngBounds(builder.build(), view.getWidth(),
                view.getHeight(), defaultPadding));
            // Registered only after the first full draw, so location changes never touch markers
            // before marker2point has been filled.
            googleMap.setOnMyLocationChangeListener(onMyLocationUpdate);
        } catch (Exception ex) {
            LogManager.e(TAG, "showPointsOnMap exception", ex);
        }
    }

    private GoogleMap.OnMarkerClickListener onMapMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Markers from showPointInfoOnMap map to the same SurveyPoint objects, so indexOf
            // still finds the row; returning false keeps the map's default marker behavior.
            SurveyPoint p = marker2point.get(marker);
            if (p != null) {
                int idx = points.indexOf(p);
                selectedPoint = p;
                // Scrolls the list to the matching row without checking it.
                lstPoints.setSelection(idx);
            }
            return false;
        }
    };

    private GoogleMap.OnMyLocationChangeListener onMyLocationUpdate = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            LogManager.v(TAG, "Location updated: " + location);
            // Distances are recalculated and the list redrawn so the labels follow the device.
            if (location != null) {
                myLocation = location;
                // update distance between station point and phone
                CalculateDistancesToPoints();
                pointsAdapter.notifyDataSetChanged();
            }

            // Without a map, marker2point is still null and there is nothing to recolor.
            if (location == null || marker2point == null) return;

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Map.Entry<Marker, SurveyPoint> pair : marker2point.entrySet()) {
                SurveyPoint point = pair.getValue();
                float color = 0;
                Location locB = new Location("FromServer");
                locB.setLatitude(point.getLatitude());
                locB.setLongitude(point.getLongitude());
                // The same green and red test as showPointsOnMap, applied to whatever markers are
                // currently shown.
                if (locB.distanceTo(myLocation) < point.getRadius()) {
                    color = 120; //HUE_GREEN
                }

                pair.getKey().setIcon(BitmapDescriptorFactory.defaultMarker(color));
                builder.include(pair.getKey().getPosition());
            }

            // Runs at most once: it frames all current markers plus the device.
            if (needUpdateCameraOnLocationChanged) {
                needUpdateCameraOnLocationChanged = false;
                // update camera for keep all points on screen
                builder.include(new LatLng(
                  location.getLatitude(), location.getLongitude()));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The listener removes itself so it runs only once; the older method name is the only
            // one available before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The flag must be set before showPointsOnMap, or that call would return at its layout
            // check.
            viewWasInitialized = true;
            shrinkSurveyPointsListViewHeight();
            showPointsOnMap();
        }
    };

    /**
     * Replaces all markers with just the selected point and a translucent circle of its radius, so
     * marker2point then holds a single entry and location updates recolor only that marker.
     */
    private void showPointInfoOnMap(SurveyPoint point) {
        if (googleMap == null || points == null) {
            return;
        }

        try {
            LogManager.d(TAG, "map selected point show");
            googleMap.clear();
            marker2point.clear();

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            float color = 0;
            if (myLocation != null) {
                builder.include(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
                Location locB = new Location("FromServer");
                locB.setLatitude(point.getLatitude());
                locB.setLongitude(point.getLongitude());
                if (locB.distanceTo(myLocation) < point.getRadius()) {
                    color = 120; //HUE_GREEN
                } else {
                    color = 0; //HUE_RED
                }
            }

            LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
            List<LatLng> positions = this.generateBoundSquare(point.getLatitude(),
              point.getLongitude(), point.getRadius());

            for (LatLng p : positions) {
                builder.include(p);
            }

            MarkerOptions markerOptions = new MarkerOptions()
              .position(latLng)
              .title(point.getName())
              .icon(BitmapDescriptorFactory.defaultMarker(color));

            Marker maker = googleMap.addMarker(markerOptions);
            marker2point.put(maker, point);

            // draw circle around point
            // Instantiates a new CircleOptions object +  center/radius
            CircleOptions circleOptions = new CircleOptions()
              .center(latLng)
              .radius(point.getRadius())
              .strokeWidth(0)
              .fillColor(getResources().getColor(R.color.transparent_green));
            googleMap.addCircle(circleOptions);

            // Frames the point's square plus the device location when one is known, with a
            // 16-pixel padding.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 16));
        } catch (Exception ex) {
            LogManager.e(TAG, "showPointsOnMap exception", ex);
        }
    }

    /**
     * Returns the northeast and southwest corners of a square around (x latitude, y longitude); a
     * radius outside 200..500 m becomes 300. The offset is radius·√2 / 111300 degrees of latitude,
     * widened by 1/cos(latitude) for longitude: radius 300 gives about 0.003812°, and at latitude
     * 60° the longitude offset becomes about 0.007624°.
     */
    private List<LatLng> generateBoundSquare(float x, float y, float radius) {
        if (radius < 200 || radius > 500) {
            radius = 300;
        }

        float lat = (float) ((radius * Math.sqrt(2)) / 111300f);
        float lon = lat / (float) Math.cos(Math.toRadians(x));
        List<LatLng> positions = new ArrayList<LatLng>();
        positions.add(new LatLng(x + lat, y + lon));
        positions.add(new LatLng(x - lat, y - lon));
        return positions;
    }

    /**
     * Caps the list at half of its parent so the map keeps room; with a parent 1000 px high and a
     * list 700 px high, the height is fixed at 500 and the weight is dropped to 0.
     */
    private void shrinkSurveyPointsListViewHeight() {

        ListView view = this.lstPoints;
        int lstHeight = view.getHeight();
        // Called from the layout listener, so both heights are already measured.
        int parentHeight = ((View) view.getParent()).getMeasuredHeight();

        if (lstHeight > parentHeight * 0.5) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = (int) (parentHeight * 0.5);
            params.weight = 0;

            view.setLayoutParams(params);
            view.requestLayout();
        }
    }
}
