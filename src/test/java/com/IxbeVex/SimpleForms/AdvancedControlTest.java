package com.IxbeVex.SimpleForms;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.model.AdvancedControl;
import com.IxbeVex.SimpleForms.model.db.AControl;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Advanced control: start work, reject and end work (job 23). */
public class AdvancedControlTest extends AppTestBase {

    /** The PostQueue messages the form server has received so far. */
    static List<String> queue() throws Exception {
        File file = new File(StubServer.received(), "queue.jsonl");
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /** Lets the clock move on, so the next stored event has a later time than the last. */
    static void nextMillisecond() throws Exception {
        final long now = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > now);
    }

    static List<Integer> storedStates() throws Exception {
        List<Integer> states = new ArrayList<>();
        for (AControl control : DatabaseHelperFactory.GetHelper().getAControlDAO().getInfo())
            states.add(control.getState());
        return states;
    }

    @Test
    public void startRejectAndEndWorkAreStoredAndSent() throws Exception {
        loginAsUser();
        fillableOrder("order-media-1");
        documentService();
        int sentBefore = queue().size();

        // the order row starts this screen for an order under advanced control
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AdvancedControlActivity.class);
        start.putExtra("EXTRA_ORDER_ID", "order-media-1");
        AdvancedControlActivity activity = Robolectric.buildActivity(AdvancedControlActivity.class, start).setup().get();
        assertEquals("Good day! We check the shop windows.", ((TextView) activity.findViewById(R.id.lblQuestion)).getText().toString());
        assertEquals("Start at the main entrance.", ((TextView) activity.findViewById(R.id.lblComment)).getText().toString());
        assertEquals(Collections.singletonList(AdvancedControl.STATE_START_WORK), storedStates());

        nextMillisecond();
        activity.findViewById(R.id.btnRespondentRejection).performClick();
        nextMillisecond();
        activity.findViewById(R.id.btnInterviewExit).performClick();
        MediaTest.idle();
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InterviewExitDialog");
        exit.getView().findViewById(R.id.btnYes).performClick();
        assertEquals(java.util.Arrays.asList(AdvancedControl.STATE_START_WORK, AdvancedControl.STATE_REJECT_INC,
                AdvancedControl.STATE_END_WORK), storedStates());
        assertNull(App.getApplicationSettings().getCurrentAC());

        // start and end of work each asked DocumentManagerService to send (SEND_ADVANCED_CONTROL)
        runStartedServices();
        waitFor(() -> storedStates().isEmpty());
        List<String> sent = queue();
        sent = sent.subList(sentBefore, sent.size());
        assertEquals(sent.toString(), 2, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"queueCommand\":\"advancedcontrol\""));
        assertTrue(sent.get(0), sent.get(0).contains("\"queueName\":\"control-acme\""));
        assertTrue(sent.get(0), sent.get(0).contains("LocalOrderID:\\\"order-media-1\\\""));
        assertTrue(sent.get(0), sent.get(0).contains("EventType:1,") && sent.get(0).contains("RejectCount:0}"));
        // the rejection is counted in the next event
        assertTrue(sent.get(1), sent.get(1).contains("EventType:3,") && sent.get(1).contains("RejectCount:1}"));
    }
}
