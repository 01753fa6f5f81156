package com.IxbeVex.SimpleForms.Interview;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SimpleFormsActivity;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: finishing an interview, leaving it and resuming it, exiting it. */
public class InterviewSaveTest extends InterviewRun {

    @Test
    public void finishedInterviewIsSavedAndOffersNewOneOrExit() throws Exception {
        openOrder();
        for (String[] page : new String[][]{{}, {"Female"}, {}, {"=Anna"}, {}, {"=3"}, {"Shopping mall"},
                {"North mall"}, {}, {"=0"}, {"=All fine"}})
            answer(page);
        assertEquals("TextOutro", page());
        assertTrue(answerFragment() instanceof InterviewFinished);
        final String id = activity.Interview.getDocumentId();
        // the final page asked the service to save the interview (SAVE_INTERVIEW)
        runStartedServices();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return document(id).getCurrentSendStatus() == 15;
            }
        });
        assertTrue(document(id).isGood());
        assertEquals("All fine", storedAnswers(id).get("f49").getValue());

        View newOne = answerFragment().getView().findViewById(R.id.btnNewInterview);
        View exit = answerFragment().getView().findViewById(R.id.btnCancelInterview);
        assertTrue(newOne.isShown() && newOne.isEnabled());
        assertTrue(exit.isShown() && exit.isEnabled());
        exit.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    @Test
    public void leftInterviewIsResumedWithItsAnswers() throws Exception {
        openOrder();
        for (String[] page : new String[][]{{}, {"Female"}, {}, {"=Anna"}, {}})
            answer(page);
        assertEquals("f42", page());
        String id = activity.Interview.getDocumentId();
        // the interviewer leaves the app; half an hour later the service closes the interview screen
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(Integer.valueOf(-2), document(id).getCurrentSendStatus());

        SimpleFormsActivity main = Robolectric.buildActivity(SimpleFormsActivity.class, nextStarted(login)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment resume = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ResumeDocumentDialog");
        resume.getView().findViewById(R.id.btnResume).performClick();
        start(nextStarted(main));
        // the replay of the stored answers ends on the last page answered, in the same document
        assertEquals("f40", page());
        assertEquals(id, activity.Interview.getDocumentId());
        Map<String, String> answered = new HashMap<>();
        for (IQuestItem question : activity.Interview.getAnsweredQuestions())
            answered.put(question.getId(), question.getAnswerForBD().getValue());
        assertEquals("Anna", answered.get("f04"));
        assertEquals("female", answered.get("f01").trim());
        assertEquals("f42", answer());
        assertEquals("f41", answer("=3"));
        assertEquals("3", storedAnswers(id).get("f42").getValue());
    }

    @Test
    public void exitStoresTheIncompleteDocumentOfAnOrderThatKeepsThem() throws Exception {
        login = loginAsUser();
        order = fillableOrder("order-classic-1");
        // as the server's order entry says it with StoreIncomplete
        order.setStoreIncomplete(true);
        DatabaseHelperFactory.GetHelper().getOrderDAO().update(order);
        startOrder();
        for (String[] page : new String[][]{{}, {"Female"}, {}, {"=Anna"}})
            answer(page);
        String id = activity.Interview.getDocumentId();
        exitWithYes();
        assertTrue(document(id).getIsIncomplete());
        assertEquals("Anna", storedAnswers(id).get("f04").getValue());
        // and it is handed on to be sent at once (SEND_FORM)
        Intent send;
        do {
            send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (send.getIntExtra("ACTION", 0) != DocumentManagerService.SEND_FORM);
        assertEquals(id, send.getStringExtra("DOCUMENT_ID"));
    }

    @Test
    public void exitDiscardsTheDocument() throws Exception {
        openOrder();
        for (String[] page : new String[][]{{}, {"Female"}, {}, {"=Anna"}})
            answer(page);
        String id = activity.Interview.getDocumentId();
        assertEquals("Anna", storedAnswers(id).get("f04").getValue());
        // the system kills the app behind the exit dialog; it comes back asking the same, and No closes it
        activity.getSupportFragmentManager().findFragmentById(R.id.frgTop).getView().findViewById(R.id.btnInterviewExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller = restored(controller);
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InterviewExitDialog");
        assertEquals(activity.getString(R.string.YOUSUREEXIT), ((TextView) exit.getView().findViewById(R.id.lblDialogText)).getText().toString());
        exit.getView().findViewById(R.id.btnNo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        exitWithYes();
        assertNull(document(id));
        assertTrue(storedAnswers(id).isEmpty());
        runStartedServices();
        assertNull(documentService().Interview);
    }

    /** The top panel's exit button, then Yes in the exit dialog. */
    private void exitWithYes() {
        activity.getSupportFragmentManager().findFragmentById(R.id.frgTop).getView().findViewById(R.id.btnInterviewExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment exit = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InterviewExitDialog");
        exit.getView().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
