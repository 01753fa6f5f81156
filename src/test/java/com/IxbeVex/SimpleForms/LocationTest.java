package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location of documents and controls, from the device's location manager (job 24). */
public class LocationTest extends AppTestBase {

    /** Grants the location and makes the device's GPS know where it is now. */
    static void deviceIsAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void documentsAndControlsCarryTheDeviceLocation() throws Exception {
        deviceIsAt(55.7512, 37.6184);
        final int sentBefore = AdvancedControlTest.queue().size();
        InterviewMainActivity activity = MediaTest.openMediaInterview(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MediaTest.waitForQuestion(activity);

        Document document = DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(documentService().Interview.getDocumentId());
        assertEquals(55.7512, document.getStartLatitude(), 1e-9);
        assertEquals(37.6184, document.getStartLongitude(), 1e-9);
        // the start of work was sent with the place (openMediaInterview delivered the send request)
        waitFor(() -> AdvancedControlTest.queue().size() > sentBefore);
        List<String> sent = AdvancedControlTest.queue();
        String control = sent.get(sentBefore);
        assertTrue(control, control.contains("EventType:1,") && control.contains("Lat:\\\"55.7512\\\",Lon:\\\"37.6184\\\""));
        MediaTest.endWork();
    }
}
