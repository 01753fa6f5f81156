package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppTestBase;
import com.IxbeVex.SimpleForms.LoginActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.StubServer;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The demo interview: template from DeviceInit, started from the login screen, saved and sent. */
public class DemoTest extends AppTestBase {


    @Test
    public void demoInterviewSavedAndSent() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        LoginActivity login = loginScreen.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "tpl-demo-1".equals(App.getApplicationSettings().getDemoTemplateId());
            }
        });
        assertTrue(App.getApplicationSettings().getDemoTemplate().contains("Do you like surveys?"));
        assertTrue(login.findViewById(R.id.btnDemo).isEnabled());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        documentService();
        login.findViewById(R.id.btnDemo).performClick();
        Intent intent = nextStarted(login);
        assertTrue(intent.getBooleanExtra("EXTRA_DEMOTEMPLATE", false));
        loginScreen.pause().stop();
        ActivityController<InterviewMainActivity> controller = Robolectric.buildActivity(InterviewMainActivity.class, intent).create();
        runStartedServices();
        final InterviewMainActivity activity = controller.start().postCreate(null).resume().visible().get();

        settle(activity);
        assertEquals("TextIntro", activity.QuestionItem.getId());
        assertEquals("d01", next(activity, null));
        assertEquals("d02", next(activity, "Yes"));
        assertEquals("TextOutro", next(activity, null));
        assertTrue(middle(activity) instanceof InterviewFinished);
        final String docId = activity.Interview.getDocumentId();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId) != null;
            }
        });
        assertEquals("", DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId).getOrderId());

        // closing the finished demo returns to the login screen, whose start sends the demo documents
        activity.findViewById(R.id.btnCancelInterview).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        loginScreen.restart().resume();
        runStartedServices();
        final File queue = new File(StubServer.received(), "queue.jsonl");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return queue.exists() && new String(Files.readAllBytes(queue.toPath()), "UTF-8")
                        .contains("\"queueCommand\":\"demo\",\"queueName\":\"demo-queue\",\"fileName\":\"" + docId + ".xml\"");
            }
        });
        String answers = new String(Files.readAllBytes(new File(StubServer.received(), "answer/" + docId).toPath()), "UTF-8");
        assertTrue(answers.contains("<Answer ><FieldId >d01</FieldId><Values ><Value >yes</Value>"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Document doc = DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId);
                return doc.getCurrentSendStatus() == 21;
            }
        });
    }

    /** Taps the row with the given label on the shown question, then NEXT; returns the question shown next. */
    private static String next(InterviewMainActivity activity, String row) throws Exception {
        if (row != null) {
            View v = findText(middle(activity).getView(), row);
            while (v.getId() != R.id.itemLayout)
                v = (View) v.getParent();
            v.performClick();
        }
        InterviewCommandPanel.blockButtonTimer = 0;
        activity.findViewById(R.id.btnNextQuestion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        settle(activity);
        return activity.QuestionItem.getId();
    }

    private static void settle(final InterviewMainActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = middle(activity);
                return f instanceof InterviewBaseFragment && f.getView() != null && activity.fragmentsWaitCounter <= 0
                        && ((InterviewBaseFragment) f).getQuestionFieldId().equals(activity.QuestionItem.getId());
            }
        });
    }

    private static Fragment middle(InterviewMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
    }
}
