package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.AppTestBase;
import com.IxbeVex.SimpleForms.LoginActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Order;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for the interview jobs: order-classic-1 opened as the app opens it (logged in, the
 * order filled from behind the licence refusal, the user's permissions granted, the service bound),
 * and answered through the interview's own fragments.
 */
abstract class InterviewRun extends AppTestBase {
    LoginActivity login;
    Order order;
    ActivityController<InterviewMainActivity> controller;
    InterviewMainActivity activity;

    void openOrder() throws Exception {
        login = loginAsUser();
        order = fillableOrder("order-classic-1");
        startOrder();
    }

    /** Grants the user's permissions, binds the service and starts the interview of the order. */
    void startOrder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        documentService();
        start(new Intent(RuntimeEnvironment.getApplication(), InterviewMainActivity.class)
                .putExtra(InterviewMainActivity.EXTRA_ORDER_ID, order.getId()));
    }

    /** Starts the interview screen with the intent the app made, and waits for its first page. */
    void start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(InterviewMainActivity.class, intent).create();
        // Android runs the start that onCreate asked for (NEW_INTERVIEW) before the bind made in
        // onResume connects.
        runStartedServices();
        activity = controller.start().postCreate(null).resume().visible().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.QuestionItem != null;
            }
        });
    }

    /** Id of the page shown: a field id (with its cycle suffix), TextIntro, TextScreener or TextOutro. */
    String page() {
        return activity.QuestionItem.getId();
    }

    String label() {
        return activity.QuestionItem.getLabel();
    }

    Fragment answerFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
    }

    /** The option rows the check question shows. */
    List<String> options() {
        ListView list = (ListView) answerFragment().getView().findViewById(R.id.lvCheckAnswers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((Option) list.getAdapter().getItem(i)).getName());
        return names;
    }

    /**
     * Answers the page and taps Next: option rows are tapped by name, a value starting with "="
     * is typed into the answer field. Returns the page shown afterwards.
     */
    String answer(String... answers) {
        for (String answer : answers) {
            if (answer.startsWith("=")) {
                ((EditText) answerFragment().getView().findViewById(R.id.txtAnswer)).setText(answer.substring(1));
            } else {
                ListView list = (ListView) answerFragment().getView().findViewById(R.id.lvCheckAnswers);
                int row = options().indexOf(answer);
                assertTrue(answer + " not shown on " + page(), row >= 0);
                list.performItemClick(list.getChildAt(row), row, row);
            }
        }
        // What the Next button of the command panel does once past its one-second double-tap guard.
        ((InterviewCommandPanel) activity.getSupportFragmentManager().findFragmentById(R.id.frgBottom)).ValidateAnswer();
        shadowOf(Looper.getMainLooper()).idle();
        return page();
    }

    /** The error line of the top panel. */
    String shownError() {
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.frgTop);
        return ((TextView) top.getView().findViewById(R.id.errorCommonView)).getText().toString();
    }

    Document document(String id) throws Exception {
        return DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(id);
    }

    Map<String, Answer> storedAnswers(String documentId) throws Exception {
        return DatabaseHelperFactory.GetHelper().getAnswerDAO().getAnswerMap(documentId);
    }
}
