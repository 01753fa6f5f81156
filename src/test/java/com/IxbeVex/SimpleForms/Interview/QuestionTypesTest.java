package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.AppTestBase;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: each question type of order-classic-1 (its male path) takes an answer through its own
 * answer fragment and the NEXT button, and is stored as its Answer row. A tall screen lays out
 * every answer row at once.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class QuestionTypesTest extends AppTestBase {

    private ActivityController<InterviewMainActivity> controller;
    private InterviewMainActivity activity;

    /**
     * Logs in, takes the order behind the licence and starts InterviewMainActivity with its id, as
     * the order row's start dialog does.
     */
    private void open(boolean withAttachments) throws Exception {
        loginAsUser();
        Order order = fillableOrder("order-classic-1");
        if (withAttachments) {
            // the device is on Wi-Fi, where the app downloads the order's media as a refresh does
            wifi();
            ImageHelper.getImageHelper().runAttachmentsDownloader();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        documentService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InterviewMainActivity.class);
        intent.putExtra(InterviewMainActivity.EXTRA_ORDER_ID, order.getId());
        controller = Robolectric.buildActivity(InterviewMainActivity.class, intent).create();
        // Android runs the start that onCreate asked for before the bind made in onResume connects
        runStartedServices();
        activity = controller.start().postCreate(null).resume().visible().get();
        settle();
        assertEquals("TextIntro", current());
    }

    /** Lets the main looper (and its clock, for layout) run until the current question is built. */
    private void settle() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Fragment f = middle();
                return f instanceof InterviewBaseFragment && f.getView() != null && activity.fragmentsWaitCounter <= 0
                        && ((InterviewBaseFragment) f).getQuestionFieldId().equals(current());
            }
        });
    }

    private Fragment middle() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
    }

    private String current() {
        return activity.QuestionItem.getId();
    }

    /** Taps NEXT (the panel ignores a tap within a second of the last, so that second is let pass). */
    private String next() throws Exception {
        InterviewCommandPanel.blockButtonTimer = 0;
        activity.findViewById(R.id.btnNextQuestion).performClick();
        settle();
        return current();
    }

    /** The error the top panel shows for the current answer. */
    private String error() {
        return ((TextView) activity.findViewById(R.id.errorCommonView)).getText().toString();
    }

    /** Answers the fields on the way with a plain answer until the question is shown. */
    private void walkTo(String fieldId) throws Exception {
        for (int i = 0; i < 30 && !current().equals(fieldId); i++) {
            switch (current()) {
                case "f01": tapRow("Male"); break;
                case "f02": case "f03": tapRow("Alpha"); break;
                case "f04": type(R.id.txtAnswer, "Anna"); break;
                case "f06": middle().getView().findViewWithTag("4").performClick(); break;
                case "f07": tapRow("18-34"); break;
                case "f08": type(R.id.txtAnswer, "3"); break;
                case "f09": rank(2, 1); break;
                case "f21": percent(0, "100"); break;
                case "f10": tapCell(0, 0); tapCell(1, 0); break;
                case "f22": tapCell(0, 0); tapCell(0, 1); break;
            }
            next();
        }
        assertEquals(fieldId, current());
    }

    /** Taps the list row (check or number option) whose label is the text. */
    private void tapRow(String text) {
        View v = findText(middle().getView(), text);
        assertNotNull("row " + text, v);
        while (v.getId() != R.id.itemLayout)
            v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the "other" text box of a check option (which ticks it) and types the text. */
    private void typeOther(String option, String text) {
        EditText box = (EditText) ((View) findText(middle().getView(), option).getParent()).findViewById(R.id.txtOtherValue);
        box.requestFocusFromTouch();
        box.setText(text);
    }

    /** Types the text into the box, key by key (the box's input filters apply). */
    private void type(int id, String text) {
        EditText box = (EditText) middle().getView().findViewById(id);
        box.setText("");
        for (char c : text.toCharArray())
            box.getText().append(c);
    }

    private void tapText(int panel, String text) {
        findText(middle().getView().findViewById(panel), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a rank in the spinner of a rank row. */
    private void rank(int row, int rank) {
        RecyclerView list = (RecyclerView) middle().getView().findViewById(R.id.rvAnswers);
        ((Spinner) list.getChildAt(row).findViewById(R.id.spnRank)).setSelection(rank);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types a share into a row of a percent rank. */
    private void percent(int row, String value) {
        RecyclerView list = (RecyclerView) middle().getView().findViewById(R.id.rvAnswers);
        ((EditText) list.getChildAt(row).findViewById(R.id.txtRank)).setText(value);
    }

    /** Taps a cell of the drawn net table, after the 200 ms the net ignores taps for. */
    private void tapCell(int row, int column) throws Exception {
        TableLayout table = middle() instanceof InterviewAnswerNet ? ((InterviewAnswerNet) middle()).qTable
                : ((InterviewAnswerNetT) middle()).qTable;
        final long from = System.currentTimeMillis();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() - from > 250;
            }
        });
        ((ViewGroup) table.getChildAt(row)).getChildAt(column).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored Answer rows of the interview's document, value by field id. */
    private Map<String, String> stored() throws Exception {
        Map<String, String> res = new HashMap<>();
        for (Answer a : DatabaseHelperFactory.GetHelper().getAnswerDAO().getAnswerForDocument(activity.Interview.getDocumentId()))
            res.put(a.getFieldId(), a.getValue());
        return res;
    }

    @Test
    public void checkAndRelated() throws Exception {
        open(false);
        assertNotNull(findText(middle().getView(), "Hello! We are asking about brands."));
        assertNotNull(findText(middle().getView(), "Read the introduction aloud."));
        assertEquals("f01", next());
        assertNotNull(findText(activity.findViewById(R.id.frgTop), "Mark without asking."));
        tapRow("Male");
        assertEquals("TextScreener", next());
        assertNotNull(findText(middle().getView(), "You fit the survey."));
        assertEquals("f02", next());

        assertEquals("f02", next());
        tapRow("Alpha");
        tapRow("Beta");
        tapRow("Other");
        tapRow("Refused");
        assertEquals("more than the max of 3", "f02", next());
        tapRow("None of them");
        controller = restored(controller);
        activity = controller.get();
        settle();
        activity.getSupportFragmentManager().findFragmentByTag("ForceExcluder").getView().findViewById(R.id.btnYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((InterviewAnswerCheck) middle()).SelectedCount);
        tapRow("None of them");
        tapRow("Alpha");
        typeOther("Other", "Z");
        assertEquals("other text shorter than 2", "f02", next());
        tapRow("Other");
        typeOther("Other", "Zeta");
        assertEquals("f03", next());
        assertEquals("alpha\0\1other\1Zeta\0", stored().get("f02"));

        // the related question offers the options picked before, "other" under its text
        tapRow("Zeta");
        assertEquals("f04", next());
        assertEquals("other\0", stored().get("f03"));
    }

    @Test
    public void checkOptionHiddenFromRespondentIsKept() throws Exception {
        open(false);
        walkTo("f02");
        tapRow("Refused");
        activity.findViewById(R.id.btnShowToRespondent).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(findText(middle().getView(), "Refused"));
        tapRow("Alpha");
        // the autosave while the respondent looks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("alpha\0refused\0", stored().get("f02"));

        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(findText(middle().getView(), "Refused"));
        // the finisher ends the interview
        assertEquals("TextOutro", next());
        assertTrue(middle() instanceof InterviewFinished);
        assertEquals("alpha\0refused\0", stored().get("f02"));
    }

    @Test
    public void text() throws Exception {
        open(false);
        walkTo("f04");
        assertEquals("f04", next());
        assertEquals(activity.getString(R.string.FLOORNOEMPTY, 1, 40), error());
        type(R.id.txtAnswer, "42");
        assertEquals("f04", next());
        assertEquals("Letters only", error());
        type(R.id.txtAnswer, " Anna Lee ");
        assertEquals("f18", next());
        assertEquals("Anna Lee", stored().get("f04"));

        // barcode field: the text box waits for a scan, the scan request goes to the zxing scanner
        EditText box = (EditText) middle().getView().findViewById(R.id.txtAnswer);
        assertFalse(box.isEnabled());
        middle().getView().findViewById(R.id.btnRunScanner).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        Intent result = new Intent();
        result.putExtra("SCAN_RESULT", "4006381333931");
        result.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("4006381333931", box.getText().toString());
        assertEquals("f05", next());
        assertEquals("4006381333931", stored().get("f18"));
    }

    @Test
    public void date() throws Exception {
        open(false);
        walkTo("f05");
        // a leap year, then Today: January 31st moved to February ends on this year's last day of it
        int thisYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        java.util.GregorianCalendar february = new java.util.GregorianCalendar(thisYear, 1, 1);
        int leap = thisYear - thisYear % 10 - 10;
        while (!february.isLeapYear(leap)) leap++;
        tapText(R.id.pnlYears, "\u00AB");
        tapText(R.id.pnlYears, String.valueOf(leap));
        middle().getView().findViewById(R.id.btnToday).performClick();
        tapText(R.id.pnlMonth, new DateFormatSymbols().getShortMonths()[0]);
        tapText(R.id.pnlDays, "31");
        tapText(R.id.pnlMonth, new DateFormatSymbols().getShortMonths()[1]);
        february.set(java.util.Calendar.DAY_OF_MONTH, february.getActualMaximum(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(DateMethods.printDate(february.getTime(), true), ((TextView) middle().getView().findViewById(R.id.lblDate)).getText().toString());
        // back a decade in the year table, then the decade's third year, March and the 14th
        int year = thisYear - thisYear % 10 - 10 + 3;
        tapText(R.id.pnlYears, "\u00AB");
        tapText(R.id.pnlYears, String.valueOf(year));
        tapText(R.id.pnlMonth, new DateFormatSymbols().getShortMonths()[2]);
        tapText(R.id.pnlDays, "14");
        assertEquals("f06", next());
        assertEquals("14.03." + year, stored().get("f05"));
    }

    @Test
    public void scale() throws Exception {
        open(false);
        walkTo("f06");
        assertEquals("f06", next());
        assertEquals(activity.getString(R.string.scale_range_error, 1, 5), error());
        middle().getView().findViewWithTag("4").performClick();
        assertEquals("f19", next());
        assertEquals("4", stored().get("f06"));

        // extended: a seek bar with a text box, from 0 to 10
        type(R.id.txtValue, "7");
        assertEquals(7, ((android.widget.SeekBar) middle().getView().findViewById(R.id.scaleBar)).getProgress());
        assertEquals("f07", next());
        assertEquals("7", stored().get("f19"));
    }

    @Test
    public void number() throws Exception {
        open(false);
        walkTo("f07");
        tapRow("35-99");
        tapRow("Exact age");
        EditText exact = (EditText) ((View) findText(middle().getView(), "Exact age").getParent()).findViewById(R.id.txtOtherValue);
        exact.setText("150");
        assertEquals("f07", next());
        assertEquals(activity.getString(R.string.exact_not_in_range), error());
        exact.setText("25");
        assertEquals("f08", next());
        // the exact value is stored with the range it falls in
        assertEquals("\1ageexact\1" + "25\1age18\0", stored().get("f07"));
    }

    @Test
    public void digital() throws Exception {
        open(false);
        walkTo("f08");
        type(R.id.txtAnswer, "150");
        assertEquals("f08", next());
        assertEquals(String.format(activity.getString(R.string.number_big_format), "100"), error());
        type(R.id.txtAnswer, "12");
        assertEquals("f20", next());
        assertEquals("12", stored().get("f08"));

        // the box takes two decimals at most
        type(R.id.txtAnswer, "12.345");
        assertEquals("f09", next());
        assertEquals("12.34", stored().get("f20"));
    }

    @Test
    public void rank() throws Exception {
        open(false);
        walkTo("f09");
        assertEquals("f09", next());
        assertNotNull(findText(activity.findViewById(R.id.frgTop), String.format(activity.getString(R.string.rank_checked_format), 3)));
        // rank 1 for the third brand puts it first and ranks the others in their order
        rank(2, 1);
        assertEquals("f21", next());
        assertEquals("{\"alpha\":2,\"gamma\":1,\"beta\":3}", stored().get("f09"));

        // percent: the shares must sum to 100
        percent(0, "30");
        percent(1, "60");
        assertEquals("f21", next());
        assertNotNull(findText(activity.findViewById(R.id.frgTop), String.format(activity.getString(R.string.rank_percent_format), 90, 10)));
        percent(1, "70");
        assertEquals("f10", next());
        assertEquals("{\"alpha\":30,\"beta\":70}", stored().get("f21"));
    }

    @Test
    public void net() throws Exception {
        open(false);
        walkTo("f10");
        tapCell(0, 1);
        assertEquals("every row needs an answer", "f10", next());
        tapCell(1, 0);
        assertEquals("f22", next());
        assertEquals("r1\0c2\0\1r2\0c1\0\1", stored().get("f10"));

        // transposed: the table's rows are the net's columns
        tapCell(0, 0);
        tapCell(1, 1);
        assertEquals("f11", next());
        assertEquals("r1\0c1\0\1r2\0c2\0\1", stored().get("f22"));
    }

    @Test
    public void textBlockAndHtmlView() throws Exception {
        open(true);
        walkTo("f11");
        assertNotNull(findText(middle().getView(), "Now a few questions about your visit."));
        assertEquals("f23", next());

        // the page, downloaded with the order, answers through the bridge its script calls
        WebView page = (WebView) middle().getView().findViewById(R.id.pnlWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("interviewControl._setAnswer"));
        InterviewHtmlControl bridge = (InterviewHtmlControl) shadowOf(page).getJavascriptInterface("interviewControl");
        assertTrue(bridge._getQuestion().contains("{\"Name\":\"Beta\",\"Value\":\"beta\"}"));
        assertEquals(0, bridge._setAnswer("{\"Values\":[{\"Value\":\"beta\"}]}"));
        bridge._nextQuestion();
        settle();
        assertEquals("f12", current());
        assertEquals("beta\0", stored().get("f23"));
    }
}
