package com.IxbeVex.SimpleForms;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointMapFragment;
import com.IxbeVex.SimpleForms.fragments.OrderQuotasFragment;
import com.IxbeVex.SimpleForms.model.CheckQuest;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A survey-point project: the point's screen, its map and the distance check (job 22). */
public class SurveyPointTest extends AppTestBase {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The markers the screen put on the map stand-in. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(SurveyPointMapFragment fragment) throws Exception {
        Fragment map = fragment.getChildFragmentManager().findFragmentByTag("mapFragment");
        return (List<Marker>) field(field(map, "map"), "markers");
    }

    static float hue(Marker marker) throws Exception {
        return (Float) field(field(marker, "icon"), "hue");
    }

    @Test
    public void interviewStartsOnlyNearThePoint() throws Exception {
        // point-north is at 55.7601, 37.6187 with a radius of 200 m; the device is 1.1 km north of it
        LocationTest.deviceIsAt(55.7700, 37.6187);
        nextStarted(loginAsUser());
        fillableOrder("order-survey-1");
        documentService();
        // one of the point's three places is left
        Quota north = DatabaseHelperFactory.GetHelper().getQuotaDAO().queryForId("quota-survey-north");
        north.LocalAmount = 2;
        DatabaseHelperFactory.GetHelper().getQuotaDAO().update(north);
        // SurveyPointSelectDialog starts the point's screen so
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SurveyPointActivity.class);
        start.putExtra("EXTRA_ORDER_ID", "order-survey-1");
        start.putExtra("EXTRAS_SURVEY_POINT_ID", "point-north");
        ActivityController<SurveyPointActivity> screen = Robolectric.buildActivity(SurveyPointActivity.class, start).setup().visible();
        final SurveyPointActivity activity = screen.get();
        MediaTest.idle();

        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        assertEquals("Quotas", ((TextView) tabs.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        tabs.getChildAt(1).performClick();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertTrue(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof OrderQuotasFragment);
        tabs.getChildAt(0).performClick();

        final SurveyPointMapFragment map = (SurveyPointMapFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        waitFor(() -> markers(map).size() == 1);
        Marker point = markers(map).get(0);
        assertEquals(55.7601, point.getPosition().latitude, 1e-5);
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(point), 0);

        // too far: the app asks, and the interviewer doesn't start
        map.getView().findViewById(R.id.btnStartInterview).performClick();
        MediaTest.idle();
        Fragment alert = activity.getSupportFragmentManager().findFragmentByTag("alertDialog");
        assertEquals(activity.getString(R.string.survey_point_location_bad),
                ((TextView) alert.getView().findViewById(R.id.lblDialogText)).getText().toString());
        alert.getView().findViewById(R.id.btnNo).performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // at the point: the next search finds the device within the radius
        LocationTest.deviceIsAt(55.7605, 37.6190);
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return hue(markers(map).get(0)) == BitmapDescriptorFactory.HUE_GREEN;
        });
        // the button takes no tap for 2 s after the last one
        waitFor(() -> {
            map.getView().findViewById(R.id.btnStartInterview).performClick();
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        Intent interview = nextStarted(activity);
        assertEquals(InterviewMainActivity.class.getName(), interview.getComponent().getClassName());
        ActivityController<InterviewMainActivity> controller = Robolectric.buildActivity(InterviewMainActivity.class, interview).create();
        runStartedServices();
        controller.start().postCreate(null).resume().visible();
        MediaTest.waitForQuestion(controller.get());
        String docId = documentService().Interview.getDocumentId();
        assertEquals("point-north", DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId).getSurveyPointID());
        // a good interview for the point's shop takes the last place: the point has none left
        Interview run = documentService().Interview;
        CheckQuest shop = (CheckQuest) run.getQuest();
        List<Option> shops = shop.getVariants();
        shops.get(0).setChecked(true);
        shop.setAnswer(shops);
        run.nextButton(false);
        OrdersTest.finish(run);
        assertEquals(Integer.valueOf(0), DatabaseHelperFactory.GetHelper().getSurveyPointDAO().queryByPointId("point-north", "order-survey-1").getAmount());
        // its fragments listen to app-wide broadcasts until they are destroyed
        screen.pause().stop().destroy();
    }
}
