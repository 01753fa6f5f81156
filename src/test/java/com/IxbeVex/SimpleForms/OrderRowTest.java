package com.IxbeVex.SimpleForms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.fragments.AnswersListFragment;
import com.IxbeVex.SimpleForms.fragments.FragmentOrderFiles;
import com.IxbeVex.SimpleForms.fragments.OrderQuotasFragment;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.InfoUpdateTemplates;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: starting an interview from a row of the orders tab, each branch on the way;
 * job 11: the order details behind the row's details button.
 */
public class OrderRowTest extends AppTestBase {

    private ActivityController<SimpleFormsActivity> main;

    /**
     * Logs in and opens the main screen, which refreshes the orders from the server (all refused);
     * then the given orders are handed over behind the licence, their files downloaded over Wi-Fi,
     * and the interviewer comes back to the list.
     */
    private SimpleFormsActivity mainScreen(String... orderIds) throws Exception {
        Intent next = nextStarted(loginAsUser());
        wifi();
        documentService();
        final Intent[] refreshed = new Intent[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("TEMPLATE_UPDATE".equals(intent.getStringExtra("messageExtra")))
                    refreshed[0] = intent;
            }
        }, new IntentFilter("INTENT_FILTER_REFRESH_INTERVIEWS"));
        main = Robolectric.buildActivity(SimpleFormsActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refreshed[0] != null;
            }
        });
        InfoUpdateTemplates result = refreshed[0].getParcelableExtra("TEMPLATE_UPDATE_RESULT");
        assertEquals(200, result.GetStatusCode().intValue());
        for (String orderId : orderIds)
            fillableOrder(orderId);
        ImageHelper.getImageHelper().runAttachmentsDownloader();
        main.pause().resume();
        waitFor(idle());
        return main.get();
    }

    /** The row of the orders tab that shows the order, as the list's adapter draws it. */
    static View row(SimpleFormsActivity activity, String orderId) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((UIOrder) list.getAdapter().getItem(i)).getId().equals(orderId))
                return list.getAdapter().getView(i, null, list);
        throw new AssertionError("no row for " + orderId);
    }

    private View tapStart(String orderId) throws Exception {
        while (nextStarted(main.get()) != null)
            ;
        View button = row(main.get(), orderId).findViewById(R.id.btnStartInterview);
        assertTrue(button.isEnabled());
        button.performClick();
        waitFor(idle());
        return button;
    }

    static DialogFragment dialog(SimpleFormsActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    static Callable<Boolean> idle() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        };
    }

    /** The activity the main screen started last must be the given one, for the order. */
    private Intent started(Class<?> screen, String orderId) {
        Intent intent = nextStarted(main.get());
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(orderId, intent.getStringExtra("EXTRA_ORDER_ID"));
        return intent;
    }

    @Test
    public void classicRowStartsInterviewThroughMapInfo() throws Exception {
        mainScreen("order-classic-1");
        tapStart("order-classic-1");
        dialog(main.get(), "InterviewMapInfoDialog").getView().findViewById(R.id.btnStart).performClick();
        waitFor(idle());
        Intent interview = started(InterviewMainActivity.class, "order-classic-1");
        assertFalse(interview.getBooleanExtra("EXTRA_TEST_MODE", false));

        Robolectric.buildActivity(InterviewMainActivity.class, interview).setup();
        waitFor(idle());
        assertNotNull(documentService().Interview);
        assertNotNull(DatabaseHelperFactory.GetHelper().getDocumentDAO().getInterruptedDocument("order-classic-1"));
    }

    @Test
    public void refreshedRowsAreDisabledForLackOfLicence() throws Exception {
        SimpleFormsActivity activity = mainScreen();
        ListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(View.GONE, row.findViewById(R.id.btnStartInterview).getVisibility());
            TextView message = row.findViewById(R.id.lblErrorMessage);
            assertEquals(View.VISIBLE, message.getVisibility());
            assertEquals(activity.getString(R.string.ORDER_FILL_DISABLED), message.getText().toString());
        }
    }

    @Test
    public void interruptedDocumentIsOfferedForResume() throws Exception {
        mainScreen("order-classic-1");
        assertNotNull(TemplateScreen.interviewButton("order-classic-1", false, null));
        tapStart("order-classic-1");
        main = restored(main);
        dialog(main.get(), "ResumeDocumentDialog").getView().findViewById(R.id.btnResume).performClick();
        waitFor(idle());
        started(InterviewMainActivity.class, "order-classic-1");
    }

    @Test
    public void surveyRowOpensPointSelection() throws Exception {
        mainScreen("order-survey-1");
        tapStart("order-survey-1");
        View view = dialog(main.get(), "SurveyPointSelectDialog").getView();
        ListView points = view.findViewById(R.id.lstPoints);
        assertEquals(2, points.getAdapter().getCount());
        points.performItemClick(points.getChildAt(0), 0, 0);
        view.findViewById(R.id.btnStart).performClick();
        waitFor(idle());
        assertNotNull(started(SurveyPointActivity.class, "order-survey-1").getStringExtra("EXTRAS_SURVEY_POINT_ID"));
    }

    @Test
    public void advancedControlRowDemandsLocationFirst() throws Exception {
        mainScreen("order-media-1");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tapStart("order-media-1");
        dialog(main.get(), "AdvancedGpsDemand");
        assertNull(nextStarted(main.get()));

        // the user turns location on in the system settings and comes back
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.pause().resume();
        waitFor(idle());
        started(AdvancedControlActivity.class, "order-media-1");
    }

    @Test
    public void rowThatMustBeTestedOffersTestInterview() throws Exception {
        mainScreen("order-tested-1");
        tapStart("order-tested-1");
        View view = dialog(main.get(), "RequiredTestDialog").getView();
        assertEquals(main.get().getString(R.string.required_test_info_message, 1, 2),
                ((TextView) view.findViewById(R.id.lbl_info_message)).getText().toString());
        view.findViewById(R.id.btnStart).performClick();
        waitFor(idle());
        assertTrue(started(InterviewMainActivity.class, "order-tested-1").getBooleanExtra("EXTRA_TEST_MODE", false));
    }

    @Test
    public void templateRowOpensInTestMode() throws Exception {
        mainScreen("tpl-check-1");
        assertEquals(main.get().getString(R.string.testOrder),
                ((TextView) tapStart("tpl-check-1")).getText().toString());
        assertTrue(started(InterviewMainActivity.class, "tpl-check-1").getBooleanExtra("EXTRA_TEST_MODE", false));
    }

    // ---------------------------------------------------------------- job 11: order details

    private OrderActivity details(String orderId) throws Exception {
        View button = row(main.get(), orderId).findViewById(R.id.btnTemplateDetails);
        button.performClick();
        Intent intent = started(OrderActivity.class, orderId);
        final OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        waitFor(idle());
        return activity;
    }

    static <T extends Fragment> T page(OrderActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no page " + type);
    }

    @Test
    public void detailsShowServerQuotasFilesAndAnswers() throws Exception {
        mainScreen("order-classic-1");
        String documentId = TemplateScreen.interviewButton("order-classic-1", false, null).getDocumentId();
        final OrderActivity activity = details("order-classic-1");

        // quotas: the server's figures
        Element server = (Element) ServerManager.getInstance().getSendManager().send(ServerManager.getInstance().getQueryMananger()
                .getQuotas(App.getAuth().getAddress(), USER, PASSWORD, "order-classic-1")).getDataEntries().get(0);
        View quotasPage = page(activity, OrderQuotasFragment.class).getView();
        assertEquals(activity.getString(R.string.doc_int_count_format, Integer.parseInt(XmlMethods.getChildValue("CurrentCount", server)),
                Integer.parseInt(XmlMethods.getChildValue("TotalCount", server))),
                ((TextView) quotasPage.findViewById(R.id.lblFinishedInfo)).getText().toString());
        final Map<String, String> balances = new HashMap<>();
        NodeList serverQuotas = server.getElementsByTagName("Quota");
        for (int i = 0; i < serverQuotas.getLength(); i++) {
            Element q = (Element) serverQuotas.item(i);
            int total = Integer.parseInt(XmlMethods.getChildValue("TotalAmount", q));
            int current = Integer.parseInt(XmlMethods.getChildValue("CurrentAmount", q));
            if (total > 0)
                balances.put(XmlMethods.getChildValue("ID", q), activity.getString(R.string.quotaBalance_format, total - current, total));
        }
        final StickyListHeadersListView quotas = quotasPage.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return quotas.getAdapter().getCount() == balances.size();
            }
        });
        for (int i = 0; i < balances.size(); i++) {
            View quotaRow = quotas.getAdapter().getView(i, null, quotas.getWrappedList());
            assertEquals(balances.get(((Quota) quotas.getAdapter().getItem(i)).getId()),
                    ((TextView) quotaRow.findViewById(R.id.lblQuotaBalance)).getText().toString());
        }

        // files: the image opens in the photo viewer
        ViewGroup files = page(activity, FragmentOrderFiles.class).getView().findViewById(R.id.attachmentsContainer);
        fileRow(files, "Brand logos").performClick();
        final PopupWindow viewer = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(viewer.isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return ((PhotoView) viewer.getContentView()).getDrawable() != null;
            }
        });
        viewer.dismiss();

        // the PDF: without a viewer app the download offer, with one the viewer
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fileRow(files, "Interviewer guide").performClick();
        waitFor(idle());
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DownloadPdfAppDialog");
        assertTrue(offer.getDialog().isShowing());
        offer.dismiss();
        ComponentName pdfApp = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(pdfApp);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(pdfApp, filter);
        fileRow(files, "Interviewer guide").performClick();
        Intent pdf = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());

        // answers: the order's document
        StickyListHeadersListView answers = page(activity, AnswersListFragment.class).getView().findViewById(R.id.list);
        assertEquals(1, answers.getAdapter().getCount());
        assertEquals(documentId, ((Document) answers.getAdapter().getItem(0)).getId());
    }

    private static View fileRow(ViewGroup files, String name) {
        for (int i = 0; i < files.getChildCount(); i++)
            if (name.equals(((TextView) files.getChildAt(i).findViewById(R.id.attachName)).getText().toString()))
                return files.getChildAt(i);
        throw new AssertionError("no file " + name);
    }

    @Test
    public void detailsTestButtonStartsTestModeAfterItsInfo() throws Exception {
        mainScreen("order-classic-1");
        OrderActivity activity = details("order-classic-1");
        page(activity, OrderQuotasFragment.class).getView().findViewById(R.id.btnTestInterview).performClick();
        waitFor(idle());
        DialogFragment info = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("testModeInfoDialog");
        info.getView().findViewById(R.id.btnTest).performClick();
        Intent interview = nextStarted(activity);
        assertEquals(InterviewMainActivity.class.getName(), interview.getComponent().getClassName());
        assertEquals("order-classic-1", interview.getStringExtra("EXTRA_ORDER_ID"));
        assertTrue(interview.getBooleanExtra("EXTRA_TEST_MODE", false));
    }
}
