package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.RequiredTestDialog;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders tab, sending, answers list, required tests, shared quotas and the clock check. */
public class OrdersTest extends AppTestBase {

    static ActivityController<SimpleFormsActivity> mainController;

    /** Logs in and opens the main screen the login started; a new account's orders are refreshed at once. */
    static SimpleFormsActivity mainScreen() throws Exception {
        LoginActivity login = loginAsUser();
        documentService();
        mainController = Robolectric.buildActivity(SimpleFormsActivity.class, nextStarted(login)).setup();
        SimpleFormsActivity main = mainController.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        waitForRefresh(main);
        return main;
    }

    /** Waits for the update task to end while the device's time goes on (its dialog is drawn, then hidden). */
    static void waitForRefresh(final SimpleFormsActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return UpdateTemplatesTask.getInstance(main).getStatus() != AsyncTask.Status.RUNNING;
            }
        });
    }

    /** Taps the refresh button of the orders tab and waits for the update task to end. */
    static void refresh(SimpleFormsActivity main) throws Exception {
        main.findViewById(R.id.btnUpdateTemplates).performClick();
        waitForRefresh(main);
    }

    /** Order ids the orders tab lists. */
    static List<String> listedOrders(SimpleFormsActivity main) {
        ListView list = ((TemplateFragment) main.mVCollectionPageAdapter.getItem(1)).getListView();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((UIOrder) list.getAdapter().getItem(i)).getId());
        return ids;
    }

    @Test
    public void refreshStoresOrdersDownloadsAttachmentsAndDropsClosedOnes() throws Exception {
        SimpleFormsActivity main = mainScreen();
        DatabaseHelper db = DatabaseHelperFactory.GetHelper();
        // an order stored earlier that the server no longer lists, shown on the orders tab
        UIAccount account = App.getAuth();
        Response list = ServerManager.getInstance().getSendManager().send(ServerManager.getInstance()
                .getQueryMananger().getOrderList(account.getAddress(), account.getLogin(), account.getPassword()));
        Element entry = (Element) list.getDataEntries().get(0);
        XmlMethods.getChildElement("OrderId", entry).setTextContent("order-gone");
        assertNotNull(TemplateScreen.getTemplateFromServer("order-gone", entry));
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listedOrders(main).contains("order-gone"));
        // behind the licence refusal: order-classic-1 may be filled
        Order order = fillableOrder("order-classic-1");
        assertNotNull(db.getFormSourceDAO().getForm(order.getId(), order.getTemplateId()));
        assertFalse(db.getQuotaDAO().getQuotasForOrder(order.getId()).isEmpty());
        List<Attachment> attachments = db.getAttachmentDAO().getByTemplateId(order.getTemplateId());
        assertFalse(attachments.isEmpty());

        wifi();
        refresh(main);
        assertNull(db.getOrderDAO().queryForId("order-gone"));
        assertNotNull(db.getOrderDAO().queryForId("order-survey-1"));
        for (Attachment a : db.getAttachmentDAO().getByTemplateId(order.getTemplateId())) {
            assertFalse(a.url, a.needLoad);
            assertEquals(ImageHelper.getImageDir(), new File(a.localPath).getParentFile());
            assertTrue(new File(a.localPath).length() > 0);
        }
        List<String> listed = listedOrders(main);
        assertFalse(listed.contains("order-gone"));
        assertTrue(listed.contains("order-classic-1"));
        assertEquals(db.getOrderDAO().queryForAll().size(), listed.size());

        // a download that lacked room shows the space needed (the notification's intent), also after the app was killed
        mainController.newIntent(new Intent("SHOW_DOWNLOAD_FAIL").putExtra("SPACE_WANTAGE", 17000000L));
        shadowOf(Looper.getMainLooper()).idle();
        main = restored(mainController).get();
        shadowOf(Looper.getMainLooper()).idle();
        View fail = main.getSupportFragmentManager().findFragmentByTag("attachDialog").getView();
        assertEquals(main.getString(R.string.template_attaches_fail_message, "16.21 MB"),
                ((TextView) fail.findViewById(R.id.lblDialogText)).getText().toString());
    }

    /**
     * A finished document of the order, filled as the service's autofill fills one (random answers
     * up to the last page, random audio for the audio questions); a question that wants photos
     * gets one taken picture, as the photo dialog hands it over.
     */
    static String finishedDocument(String orderId) throws Exception {
        return finish(TemplateScreen.interviewButton(orderId, false, null));
    }

    /** Answers the interview's questions from the current one on, and saves it. */
    static String finish(Interview interview) throws Exception {
        IQuestItem quest = interview.getQuest();
        interview.startRespondField(quest);
        while (!(quest instanceof LastQuest)) {
            if (quest.getField() != null && quest.getField().isNeedPhoto()) {
                File file = new File(FileUtil.getImagesDir(), UUID.randomUUID() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                AddedPhoto photo = new AddedPhoto();
                photo.setPath(file.getPath());
                photo.setMd5(FileUtil.fileToMD5(file.getPath()));
                photo.setDate(new Date());
                quest.getField().getPhotoList().add(photo);
            }
            quest.fillRandom();
            interview.nextButton(false);
            quest = interview.getQuest();
            interview.startRespondField(quest);
        }
        interview.fillRandomAudio();
        interview.saveDocument();
        return interview.getDocumentId();
    }

    /** Taps the send button of the unsent tab and lets the service work until done holds. */
    static void sendAll(SimpleFormsActivity main, final Callable<Boolean> done) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSendAllDocuments).getVisibility());
        main.findViewById(R.id.btnSendAllDocuments).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                runStartedServices();
                return done.call();
            }
        });
    }

    static void sendAll(SimpleFormsActivity main, final String docId) throws Exception {
        sendAll(main, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId).isSended();
            }
        });
    }

    /** The row the list shows at this position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void sendAllUploadsLicensedDocumentsWithMedia() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final SimpleFormsActivity main = mainScreen();
        wifi();
        final DatabaseHelper db = DatabaseHelperFactory.GetHelper();
        // a document left from before the server refused order-tested-1's licence
        fillableOrder("order-tested-1");
        final String refused = finishedDocument("order-tested-1");
        refresh(main);
        assertTrue(db.getOrderDAO().queryForId("order-tested-1").isLackOfLicense());
        fillableOrder("order-media-1");
        final String docId = finishedDocument("order-media-1");
        final List<Photo> photos = db.getPhotoDAO().getByDocumentId(docId);
        assertEquals(2, photos.size());
        assertNotNull(db.getAudioDAO().queryForId(docId));

        sendAll(main, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getDocumentDAO().queryForId(docId).isSended() && db.getAudioDAO().queryForId(docId).isSended()
                        && db.getPhotoDAO().getNotSendedByDocumentId(docId).isEmpty();
            }
        });
        File received = StubServer.received();
        assertTrue(new File(received, "answer/" + docId).length() > 0);
        assertTrue(new File(received, "audio/" + docId).length() > 0);
        for (Photo photo : photos)
            assertTrue(new File(received, "photo/" + photo.getId()).length() > 0);
        String queue = new String(Files.readAllBytes(new File(received, "queue.jsonl").toPath()), "UTF-8");
        assertTrue(queue.contains("\"fileName\":\"" + docId + ".xml\""));
        assertTrue(queue.contains("\"fileName\":\"" + docId + ".mp3\""));
        assertFalse(db.getDocumentDAO().queryForId(refused).isSended());
        assertFalse(new File(received, "answer/" + refused).exists());
    }

    /** A form left to be continued, stored as the interview's exit stores it for a continuous order. */
    static String continuousDocument(String orderId) {
        Interview interview = TemplateScreen.interviewButton(orderId, false, null);
        interview.getQuest().fillRandom();
        interview.nextButton(false);
        interview.setIncompleteComment("Only the first day");
        interview.setDocumentContinuous(true);
        interview.saveIncompleteDocument();
        return interview.getDocumentId();
    }

    @Test
    public void answersListViewsContinuesClosesAndNumbersForms() throws Exception {
        final SimpleFormsActivity main = mainScreen();
        final DatabaseHelper db = DatabaseHelperFactory.GetHelper();
        fillableOrder("order-diary-1");
        String finished = finishedDocument("order-diary-1");
        String closed = continuousDocument("order-diary-1");
        String continued = continuousDocument("order-diary-1");
        sendAll(main, finished);

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View answers = main.mVCollectionPageAdapter.getItem(2).getView();
        ListView list = ((StickyListHeadersListView) answers.findViewById(R.id.list)).getWrappedList();
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(((Document) list.getAdapter().getItem(i)).getId());
        assertTrue(ids.contains(finished));
        assertTrue(ids.contains(continued));
        assertTrue(ids.contains(closed));

        // view the finished form's answers
        row(list, ids.indexOf(finished)).findViewById(R.id.buttonSee).performClick();
        AnswerViewerActivity viewer = Robolectric.buildActivity(AnswerViewerActivity.class, nextStarted(main)).setup().get();
        ListView shown = (ListView) viewer.findViewById(R.id.answeList);
        assertEquals(2, shown.getAdapter().getCount());
        View bought = row(shown, 1);
        assertEquals("What did you buy today?", ((TextView) bought.findViewById(R.id.questText)).getText().toString());
        assertEquals(db.getAnswerDAO().getAnswerMap(finished).get("c02").getValue(),
                ((TextView) bought.findViewById(R.id.answerText)).getText().toString());

        // close a continuous form: it is no longer continuous
        row(list, ids.indexOf(closed)).findViewById(R.id.btnClose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.getDocumentDAO().queryForId(closed).isContinuous());

        // continue the other: the interview resumes that document
        row(list, ids.indexOf(continued)).findViewById(R.id.btnContinue).performClick();
        Intent resume = nextStarted(main);
        assertEquals(continued, resume.getStringExtra("EXTRA_DOCUMENT_ID"));
        Robolectric.buildActivity(InterviewMainActivity.class, resume).setup();
        assertEquals(continued, documentService().Interview.getDocumentId());

        // update form numbers: the server's numbers are stored
        answers.findViewById(R.id.btnUpdateNumbers).performClick();
        final String sent = finished;
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return db.getDocumentDAO().queryForId(sent).getNumber() > 0;
            }
        });
        List<String> forms = Files.readAllLines(new File(StubServer.received().getParentFile(), "forms.txt").toPath());
        int number = 0;
        for (int i = 0; i < forms.size(); i++)
            if (forms.get(i).startsWith(finished + "\t"))
                number = i + 1;
        assertEquals(number, db.getDocumentDAO().queryForId(finished).getNumber());
    }

    @Test
    public void confirmingRequiredTestsMarksOrderConfirmed() throws Exception {
        final SimpleFormsActivity main = mainScreen();
        final DatabaseHelper db = DatabaseHelperFactory.GetHelper();
        fillableOrder("order-tested-1");
        // the two test interviews the order asks for, counted as the service counts a finished test interview
        FullDocumentManager.getInstance().incrementRequiredTest("order-tested-1");
        FullDocumentManager.getInstance().incrementRequiredTest("order-tested-1");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((TemplateFragment) main.mVCollectionPageAdapter.getItem(1)).getListView();
        row(list, listedOrders(main).indexOf("order-tested-1")).findViewById(R.id.btnStartInterview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RequiredTestDialog dialog = (RequiredTestDialog) main.getSupportFragmentManager().findFragmentByTag("RequiredTestDialog");
        dialog.getView().findViewById(R.id.btnClose).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                runStartedServices();
                return db.getOrderDAO().queryForId("order-tested-1").isRequiredTestConfirmSended();
            }
        });
        assertTrue(db.getOrderDAO().queryForId("order-tested-1").isRequiredTestConfirmed());
        List<String> tested = Files.readAllLines(new File(StubServer.received().getParentFile(), "tested.txt").toPath());
        assertTrue(tested.get(tested.size() - 1).startsWith("order-tested-1\t2\t" + USER));
    }

    /** The filled amounts of the order's quotas, as the app counts them (this device's and the server's). */
    static int quotaAmounts(String orderId) throws Exception {
        int amounts = 0;
        for (Quota q : DatabaseHelperFactory.GetHelper().getQuotaDAO().getQuotasForOrder(orderId))
            amounts += q.getAmount();
        return amounts;
    }

    @Test
    public void sharedOrderQuotasFollowTheServer() throws Exception {
        SimpleFormsActivity main = mainScreen();
        fillableOrder("order-diary-1");
        final int amounts = quotaAmounts("order-diary-1");
        // a form of this shared order reaches the server
        sendAll(main, finishedDocument("order-diary-1"));

        // the next interview of the shared order updates its quotas: the form counts once
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(InterviewMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), InterviewMainActivity.class)
                .putExtra(InterviewMainActivity.EXTRA_ORDER_ID, "order-diary-1")).setup();
        waitFor(() -> documentService().Interview != null);
        final Future<?> updated = background.submit(() -> null);
        waitFor(updated::isDone);
        assertEquals(amounts + 1, quotaAmounts("order-diary-1"));
    }

    @Test
    @Config(instrumentedPackages = "com.IxbeVex.SimpleForms.model.utils.DateMethods")
    public void wrongDeviceClockIsReported() throws Exception {
        // DateMethods reads the emulated device's clock: right at first, then set an hour ahead
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final SimpleFormsActivity main = mainScreen();
        fillableOrder("order-tested-1");
        String docId = finishedDocument("order-tested-1");
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 3600000);

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnSendAllDocuments).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("alertDialog") != null;
            }
        });
        CustomAlertDialog dialog = (CustomAlertDialog) main.getSupportFragmentManager().findFragmentByTag("alertDialog");
        String message = ((TextView) dialog.getView().findViewById(R.id.lblDialogText)).getText().toString();
        assertTrue(message, message.startsWith("The time on this device is wrong. Server time: "));
        runStartedServices();
        assertFalse(DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId).isSended());

        // a refresh with the clock still ahead ends in the same message and keeps the orders
        dialog.dismiss();
        List<String> orders = listedOrders(main);
        refresh(main);
        dialog = (CustomAlertDialog) main.getSupportFragmentManager().findFragmentByTag("alertDialog");
        message = ((TextView) dialog.getView().findViewById(R.id.lblDialogText)).getText().toString();
        assertTrue(message, message.startsWith("The time on this device is wrong. Server time: "));
        assertEquals(orders, listedOrders(main));
    }
}
