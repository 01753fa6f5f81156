/*
 * Runs integer-coded commands from start intents: staged uploads of form answers, audio and
 * photos; saving or dropping the active interview; self-tests; advanced-control events; and random
 * auto-filling of orders. Forms share two counted slots on SendDocumentExecutors, extra forms wait
 * in documentQueue, and each finishing SendFormInit hands its slot to the next entry or frees it.
 * initSendMediaContent queues the media of processed orders once no form is waiting or sending,
 * while SEND_AUDIO queues one audio directly; both run through mediaSendQueue with the same
 * handoff. SendingInfo records in-flight items and also locks the queues, lstMediaOrderID and the
 * slot counters.
 */
package com.IxbeVex.SimpleForms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Uploader.ResponseHandler;
import com.IxbeVex.SimpleForms.Uploader.UploadTools;
import com.IxbeVex.SimpleForms.model.AdvancedControl;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.AControl;
import com.IxbeVex.SimpleForms.model.db.AControlDAO;
import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.db.PhotoDAO;
import com.IxbeVex.SimpleForms.model.server.Query;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.server.ServerManager;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.LocationMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SelfTestingMethods;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Holds the state its inner tasks share: the held Interview, the send queues and slot counters,
 * and the notification builders. The inner Runnable classes read and change these fields directly
 * and call back into the service for notifications and broadcasts.
 */
public class DocumentManagerService extends Service {
    /**
     * Intent extra keys read by onStartCommand; EXTRA_DATA carries the forceFail flag for
     * START_SELF_TEST.
     */
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String ACTION = "ACTION";
    public static final String DOCUMENT_ID = "DOCUMENT_ID";
    public static final String DOCUMENT_COUNT = "DOCUMENT_COUNT";

    public static final String DOCUMENT_LOCATION = "DOCUMENT_LOCATION";

    public static final String ORDER_ID = "ORDER_ID";

    /**
     * Counts passed with SEND_BY_ORDER and stored per order in SendingInfo; a missing extra reads
     * as 0.
     */
    public static final String ORDER_FORMS_COUNT = "ORDER_FORMS_COUNT";
    public static final String ORDER_MEDIA_COUNT = "ORDER_MEDIA_COUNT";


    public static final int SAVE = 10;

    /**
     * Send status codes, used both as a document's stored send status and as the codes handed to
     * each ResponseHandler. The form chain runs SEND_ANSWERS, then SEND_ANSWERS_NOTE, and ends at
     * SEND_ANSWERS_SUCCESS or SEND_FAIL.
     */
    public static final int SEND_ANSWERS = 15;
    public static final int SEND_ANSWERS_NOTE = 16;
    /**
     * Audio chain in SendAudioRecord: SEND_AUDIO uploads the file, SEND_AUDIO_NOTE sends the queue
     * notification, and SEND_AUDIO_FINISH ends it. SEND_AUDIO is also the action that queues one
     * audio upload.
     */
    public static final int SEND_AUDIO = 19;
    public static final int SEND_AUDIO_NOTE = 20;

    public static final int SEND_ANSWERS_SUCCESS = 21;
    public static final int SEND_FAIL = 22;
    public static final int SEND_AUDIO_FINISH = 23;
    public static final int SEND_BEFORE_ORDERS_UPDATE = 24;
    /**
     * SendFormInit treats a stored status of SEND_QUOTAS or SEND_QUOTAS_NOTE like SEND_ANSWERS and
     * starts again with the answers upload.
     */
    public static final int SEND_QUOTAS = 17;
    public static final int SEND_QUOTAS_NOTE = 18;

    /**
     * SAVE_INTERVIEW saves the held interview on FixedExecutors. NEW_INTERVIEW and DISCARD both
     * clear it; the first then shows the interview notification and the second removes it.
     */
    public static final int SAVE_INTERVIEW = 31;
    public static final int NEW_INTERVIEW = 30;
    public static final int DISCARD = 40;

    /**
     * Put into the PendingIntents of the send and autofill notifications, so a tap comes back to
     * this service, which opens the app's launch activity.
     */
    public static final int BRING_APP_UP = 70;

    /**
     * SYNC is used for the upload notification and INFO for the interview and autofill
     * notifications.
     */
    public static final String NOTIFICATION_CHANNEL_SYNC_ID = "SF_SYNC";
    public static final String NOTIFICATION_CHANNEL_INFO_ID = "SF_INFO";

    /**
     * Carries a Location that is applied to the held interview only when its document id matches.
     */
    public static final int UPDATE_LOCATION = 60;
    /**
     * Photo chain in SendPhotos: SEND_PHOTO uploads the file, SEND_PHOTO_NOTE sends the queue
     * notification, and SEND_PHOTO_SUCCESS ends it.
     */
    public static final int SEND_PHOTO = 120;
    public static final int SEND_PHOTO_NOTE = 121;
    public static final int SEND_PHOTO_FAIL = 122;
    public static final int SEND_PHOTO_SUCCESS = 123;

    /**
     * SEND_FORM sends one form; SEND_BY_ORDER sends every unsent form of an order and then its
     * media.
     */
    public static final int SEND_FORM = 13;
    public static final int SEND_BY_ORDER = 12;
    /**
     * START_SELF_TEST runs SelfTestingMethods; SEND_REQUIRED_TEST_CONFIRMATION reports an order's
     * required test as done.
     */
    public static final int START_SELF_TEST = 300;
    public static final int SEND_REQUIRED_TEST_CONFIRMATION = 400;

    /**
     * SEND_ADVANCED_CONTROL uploads stored advanced-control events. CLOSE_ADVANCED_CONTROL_WORK
     * first stores the event kept in settings and then uploads. FILL_ORDER creates forms with
     * random answers.
     */
    public static final int SEND_ADVANCED_CONTROL = 200;
    public static final int CLOSE_ADVANCED_CONTROL_WORK = 201;
    public static final int FILL_ORDER = 50;

    final String TAG = "SF_DocManagerService";
    /**
     * Maps a document id to an order id for forms waiting for a free send slot. pollFirstEntry
     * hands out the lowest id first, and a second put for the same id only overwrites its order,
     * so a form waits at most once. Guarded by SendingInfo.
     */
    public TreeMap<String, String> documentQueue;
    /**
     * Pending audio and photo upload tasks in FIFO order, drained by finishing media tasks as they
     * hand over their slot; guarded by SendingInfo.
     */
    public Queue<Runnable> mediaSendQueue;
    /**
     * Orders whose media should be queued the next time initSendMediaContent passes its checks. It
     * is cleared there after queuing, and also when a form fails while the device is offline.
     */
    public HashSet<String> lstMediaOrderID;

    /**
     * Save, self-test, test-confirmation and advanced-control tasks run here one after another.
     */
    ExecutorService FixedExecutors;//1 thread, prepares a Looper

    ExecutorService SendDocumentExecutors;//2 fixed threads
    ExecutorService SendMediaExecutors;//cached threads pool
    /**
     * Built lazily by showInterviewState and reset to null when the interview notification is
     * removed, so the next show rebuilds it.
     */
    NotificationCompat.Builder interviewNotifyBuilder;

    /**
     * The interview the service currently holds. DISCARD and NEW_INTERVIEW set it to null;
     * SAVE_INTERVIEW saves whatever it refers to at the moment the command arrives.
     */
    public Interview Interview;
    /**
     * Number of retries SendFormInit grants while the document row is missing or its send status
     * is negative; each retry waits 500 ms.
     */
    private final int tryAmountDefault = 5;

    /**
     * Read once before the base context is attached, so the service keeps the locale it was
     * created with.
     */
    private String mCurrentLanguage;

    /**
     * Slot limits for counted tasks. The counters below hold the slots in use and change only
     * while SendingInfo is locked. FILL_ORDER tasks also run on SendDocumentExecutors, but they
     * take no slot.
     */
    public final int SEND_DOCUMENT_EXECUTORS_AMOUNT = 2;
    public final int SEND_MEDIA_EXECUTORS_AMOUNT = 2;

    public int SendDocumentExecutorsCounter = 0;
    public int SendMediaExecutorsCounter = 0;
    /**
     * Replaced with a new random UUID each time DISCARD or NEW_INTERVIEW clears the interview.
     */
    public String QuestionFingerprint;

    /**
     * Declared final so that all threads lock the same object; see SendProcessControl for what it
     * tracks.
     */
    public final SendProcessControl SendingInfo = new SendProcessControl();
    NotificationManager notificationManager;
    NotificationCompat.Builder sendNotificationBuilder;
    /**
     * Created while the service object is constructed, which happens on the main thread, so the
     * watcher, the send-notification close and the autofill cleanup all run on the main looper
     * even when posted from worker threads.
     */
    private Handler NotificationHandler = new Handler();
    /**
     * Ticks the watcher has run since updateBackgroundWatcher last reset it.
     */
    private int backgroundWatcherCounter = 0;
    /**
     * 30 s between watcher ticks; together with the 60-tick limit, an idle interview is suspended
     * after about half an hour.
     */
    public static final long INTERVIEW_FILL_NOTIFICATION_PERIOD = 30000;
    /**
     * Each tick shows a reminder toast and reschedules itself. Once the counter reaches the limit,
     * it shows the abort toast and sends TIME_OUT_INTERVIEW_SUSPEND to the interview activity's
     * handler instead of rescheduling.
     */
    private Runnable backgroundInterviewWatcher = new Runnable() {
        @Override
        public void run() {
            LogManager.d(TAG, "Watcher run: " + backgroundWatcherCounter);
            // Post-increment compares the old value, so ticks that see 0 through 59 reschedule and
            // the 61st tick aborts. With the first tick 30 s after a reset, that is 61 × 30 = 1830
            // s.
            if (backgroundWatcherCounter++ >= 60) {
                Toast.makeText(DocumentManagerService.this.getApplicationContext(), getString(R.string.interview_fill_aborted), Toast.LENGTH_LONG).show();
                InterviewMainActivity.QuestionHandler.sendEmptyMessage(InterviewMainActivity.TIME_OUT_INTERVIEW_SUSPEND);
            } else {
                NotificationHandler.postDelayed(backgroundInterviewWatcher, INTERVIEW_FILL_NOTIFICATION_PERIOD);
                Toast.makeText(DocumentManagerService.this.getApplicationContext(), getResources().getString(R.string.interview_fill_message), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Removes send notification id 1. showSendedNotify posts this 10 s after a send ends, and
     * showSendNotify withdraws it when another send starts.
     */
    private Runnable closeSendNotification = new Runnable() {
        @Override
        public void run() {
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
        }
    };
    SelfBinder binder;

    /**
     * Lets a bound client in the same process reach this service instance and call its public
     * methods and fields directly.
     */
    public class SelfBinder extends Binder {
        public DocumentManagerService getService() {
            return DocumentManagerService.this;
        }
    }

    /**
     * Every bind returns the single SelfBinder created in onCreate.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        LogManager.v(TAG, "On bind " + arg0.toUri(0));
        return binder;
    }

    public void onCreate() {
        LogManager.v(TAG, "service created");
        super.onCreate();
        binder = new SelfBinder();
        // Because the wrapper prepares a Looper before it starts the pool's worker loop, tasks
        // here may create Handlers. With one thread, two of these tasks never overlap.
        FixedExecutors = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                return new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        runnable.run();
                    }
                });
            }
        });

        SendDocumentExecutors = Executors.newFixedThreadPool(SEND_DOCUMENT_EXECUTORS_AMOUNT);

        // The pool can grow, but media tasks are only submitted while SendMediaExecutorsCounter is
        // below two, or as a handoff from a finishing task, so at most two run at once.
        SendMediaExecutors = Executors.newCachedThreadPool();
        mediaSendQueue = new LinkedList<>();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        lstMediaOrderID = new HashSet<>();
        documentQueue = new TreeMap<>();
    }

    /**
     * Wraps the base context in the app's chosen locale, so getString calls in this service return
     * text in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (mCurrentLanguage == null) {
            mCurrentLanguage = App.getInstance().getCurrentLanguage();
        }
        super.attachBaseContext(App.applyLocale(newBase, mCurrentLanguage));
    }

    /**
     * Dispatches on the ACTION extra and returns START_NOT_STICKY on every path, so the system
     * does not recreate the service with a null intent after killing it. Each task receives
     * startId but does not use it.
     */
    public int onStartCommand(Intent intent, int flags, final int startId) {
        LogManager.d(TAG, "start service " + intent.toUri(0));

        // -1 as the default marks an intent that carries no action; it returns at once.
        int action = intent.getIntExtra(ACTION, -1);

        final String documentId = intent.getStringExtra(DOCUMENT_ID);

        final String orderId = intent.getStringExtra(ORDER_ID);

        if (action == -1) {//no action requested
            return START_NOT_STICKY;
        } else {
            switch (action) {
                case SEND_BY_ORDER:
                    // Both counts default to 0 when the extras are absent.
                    int ordersCount = intent.getIntExtra(ORDER_FORMS_COUNT, 0);
                    int mediaCount = intent.getIntExtra(ORDER_MEDIA_COUNT, 0);
                    SendDocumentsByOrder(startId, orderId, ordersCount, mediaCount);
                    break;
                case SEND_FORM:
                    // Under the SendingInfo lock, a form that is already queued or in flight is
                    // ignored. Otherwise it starts now if a slot is free, or waits in
                    // documentQueue. Example: with two forms already sending, a third id is queued
                    // and starts when one of them finishes.
                    synchronized (SendingInfo) {
                        if (!documentQueue.containsKey(documentId) && !SendingInfo.isDocumentInProgress(documentId)) {
                            if (SendDocumentExecutorsCounter < SEND_DOCUMENT_EXECUTORS_AMOUNT) {
                                // SendFormInit's constructor marks the id in progress while this
                                // lock is still held, so a second SEND_FORM for the same id that
                                // arrives before the task runs is already dropped.
                                SendDocumentExecutors.execute(new SendFormInit(startId, documentId, orderId, this, tryAmountDefault));
                                SendDocumentExecutorsCounter++;
                            } else {
                                documentQueue.put(documentId, orderId);
                            }
                        }
                    }
                    break;
                case DISCARD:
                    Interview = null;
                    QuestionFingerprint = UUID.randomUUID().toString();
                    showInterviewState(false);
                    break;
                case NEW_INTERVIEW:
                    Interview = null;
                    QuestionFingerprint = UUID.randomUUID().toString();
                    showInterviewState(true);
                    break;
                case SAVE_INTERVIEW:
                    // The current Interview reference is captured now, so a DISCARD that clears
                    // the field afterwards does not cancel the queued save.
                    FixedExecutors.execute(new SaveInterview(startId, this, Interview));
                    break;
                case SEND_AUDIO:
                    // The new task is queued first and then the head of the queue starts if a
                    // media slot is free, so under load this audio waits behind earlier media. The
                    // task returns early if that id's audio is already in flight.
                    synchronized (SendingInfo) {
                        mediaSendQueue.add(new SendAudioRecord(startId, documentId, orderId, this));
                        if (!mediaSendQueue.isEmpty() && SendMediaExecutorsCounter < SEND_MEDIA_EXECUTORS_AMOUNT) {
                            Runnable runnable = mediaSendQueue.poll();
                            if (runnable != null) {
                                SendMediaExecutors.execute(runnable);
                                SendMediaExecutorsCounter++;
                            }
                        }
                    }
                    break;
                case START_SELF_TEST:
                    // Defaults to false when the extra is missing.
                    boolean forceFail = intent.getBooleanExtra(EXTRA_DATA, false);
                    FixedExecutors.execute(new DeviceSelfTesting(startId, forceFail, this));
                    break;
                case SEND_REQUIRED_TEST_CONFIRMATION:
                    FixedExecutors.execute(new SendOrderRequiredTestConfirmation(startId, orderId, this));
                    break;
                case FILL_ORDER:
                    // Creates one form when no count is given.
                    int count = intent.getIntExtra(DOCUMENT_COUNT, 1);
                    SendDocumentExecutors.execute(new FillOrderWithRandom(startId, orderId, count));
                    break;
                case SEND_ADVANCED_CONTROL:
                    FixedExecutors.execute(new SendAdvancedControlInfo(startId, this));
                    break;
                case CLOSE_ADVANCED_CONTROL_WORK:
                    FixedExecutors.execute(new CloseInteruptedAdvancedControl(startId, this));
                    break;
                case BRING_APP_UP:
                    // Opens the app's launch activity from the service; this is where notification
                    // taps end up.
                    Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    startActivity(mainIntent);
                    break;
                case UPDATE_LOCATION:
                    Location location = intent.getParcelableExtra(DOCUMENT_LOCATION);
                    updateDocumentLocation(documentId, location);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the stored auth is cleared and the service stops itself,
        // which leads to onDestroy.
        LogManager.d(TAG, "task removed: " + rootIntent.toUri(0));
        super.onTaskRemoved(rootIntent);
        App.SetAuth(null);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Cancels every notification posted through this manager, releases the shared recorder,
        // drops both builders so later shows rebuild them, and stops the interview watcher.
        LogManager.d(TAG, "onDestroy");
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        AudioEncoder.getAudioRecorder().releaseRecorder();
        interviewNotifyBuilder = null;
        sendNotificationBuilder = null;
        NotificationHandler.removeCallbacks(backgroundInterviewWatcher);
        super.onDestroy();
    }

    /**
     * Queues every unsent form of an order and fills free send slots from documentQueue. If the
     * order has no unsent forms, it goes straight to the media pass. An order with anything in
     * flight, or whose row reports a lack of license, is skipped. A missing order row does not
     * stop the send.
     */
    private void SendDocumentsByOrder(int startId, String orderId, int formsCount, int mediaCount) {
        try {
            if (SendingInfo.isOrderInProgress(orderId)) return;
            Order order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
            if (order != null && order.isLackOfLicense()) return;
            // Stored per order; getFormsCount and getMediaCount return them later.
            SendingInfo.setOrder2FormsCount(orderId, formsCount);
            SendingInfo.setOrder2MediaCount(orderId, mediaCount);

            List<Document> lstDocuments = DatabaseHelperFactory.GetHelper().getDocumentDAO().getNoSendedByOrder(orderId);
            synchronized (SendingInfo) {
                // Recorded before any form is started, so that the media pass queues this order's
                // audio and photos once its forms are done, or at once below when there are none.
                lstMediaOrderID.add(orderId);
            }

            if (lstDocuments.size() > 0) {
                synchronized (SendingInfo) {
                    for (Document doc : lstDocuments) {
                        // Forms already in flight are skipped. A form that is already queued is
                        // put again under the same key, so it is not duplicated.
                        if (SendingInfo.isDocumentInProgress(doc.getId())) {
                            continue;
                        }
                        documentQueue.put(doc.getId(), orderId);
                    }

                    // Example: both slots free and five forms queued. The loop starts the two
                    // lowest ids and leaves three, which start one by one as running tasks hand
                    // over their slots.
                    while (!documentQueue.isEmpty() && SendDocumentExecutorsCounter < SEND_DOCUMENT_EXECUTORS_AMOUNT) {
                        Map.Entry<String, String> docInfo = documentQueue.pollFirstEntry();
                        SendDocumentExecutors.execute(new SendFormInit(startId, docInfo.getKey(), docInfo.getValue(), this, tryAmountDefault));
                        SendDocumentExecutorsCounter++;
                    }
                }
            } else {
                // Reached only when the order has no unsent forms; initSendMediaContent checks
                // canUploadMedia again under the lock.
                if (App.canUploadMedia()) initSendMediaContent(startId, this);
            }
            // Local broadcast that tells listeners a send has begun.
            Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
            intentRefresh.putExtra("messageExtra", "INIT_SEND");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
        } catch (java.sql.SQLException e) {
            LogManager.e(TAG, "Error in sendDocument By Order, can't get documents list", e);
        }
    }

    /**
     * Applies the location only when the held interview belongs to the given document; otherwise
     * it is dropped.
     */
    private void updateDocumentLocation(String documentId, Location location) {
        if (Interview != null && Interview.getDocumentId().equals(documentId)) {
            Interview.updateStartLocation(location);
        }
    }

    /**
     * Tracks what is uploading. Each of the three maps holds document id to order id, for forms,
     * audio and photos. Each map is locked on its own for single operations, and the service also
     * uses this whole object as the lock for documentQueue, mediaSendQueue, lstMediaOrderID and
     * the slot counters.
     */
    class SendProcessControl {
        private final HashMap<String, String> lstDocuments;
        private final HashMap<String, String> lstAudios;
        private final HashMap<String, String> lstPhotos;
        /**
         * Per-order form and media counts from SEND_BY_ORDER intents; an order that was never set
         * reads as 0.
         */
        private final HashMap<String, Integer> mapOrder2FormsCount;
        private final HashMap<String, Integer> mapOrder2MediaCount;

        public SendProcessControl() {
            lstDocuments = new HashMap<>();
            lstAudios = new HashMap<>();
            lstPhotos = new HashMap<>();
            mapOrder2FormsCount = new HashMap<>();
            mapOrder2MediaCount = new HashMap<>();
        }

        public boolean hasDocumentInProgress() {
            synchronized (lstDocuments) {
                return !lstDocuments.isEmpty();
            }
        }

        public boolean hasAudioInProgress() {
            synchronized (lstAudios) {
                return !lstAudios.isEmpty();
            }
        }

        public boolean hasPhotoInProgress() {
            synchronized (lstPhotos) {
                return !lstPhotos.isEmpty();
            }
        }

        /**
         * Checks each map under its own lock in turn, so the answer is a snapshot per map, not one
         * taken across all three at once.
         */
        public boolean hasAnythingInProgress() {
            return hasDocumentInProgress() || hasAudioInProgress() || hasPhotoInProgress();
        }

        /**
         * Scans the values of each map in turn; true as soon as any form, audio or photo of the
         * order is uploading. Example: one photo of order A still sending makes
         * SendDocumentsByOrder skip A.
         */
        public boolean isOrderInProgress(String orderId) {
            synchronized (lstDocuments) {
                if (lstDocuments.containsValue(orderId)) return true;
            }
            synchronized (lstAudios) {
                if (lstAudios.containsValue(orderId)) return true;
            }
            synchronized (lstPhotos) {
                return lstPhotos.containsValue(orderId);
            }
        }

        /**
         * Looks up the key only; the order stored with it plays no part.
         */
        public boolean isDocumentInProgress(String documentId) {
            synchronized (lstDocuments) {
                return lstDocuments.containsKey(documentId);
            }
        }

        public boolean isAudioInProgress(String documentId) {
            synchronized (lstAudios) {
                return lstAudios.containsKey(documentId);
            }
        }

        public boolean isPhotoInProgress(String documentId) {
            synchronized (lstPhotos) {
                return lstPhotos.containsKey(documentId);
            }
        }

        /**
         * A second put for an id already present only replaces its order id.
         */
        public void addDocument(String documentId, String OrderId) {
            synchronized (lstDocuments) {
                lstDocuments.put(documentId, OrderId);
            }
        }

        public void addAudio(String documentId, String OrderId) {
            synchronized (lstAudios) {
                lstAudios.put(documentId, OrderId);
            }
        }

        public void addPhoto(String documentId, String OrderId) {
            synchronized (lstPhotos) {
                lstPhotos.put(documentId, OrderId);
            }
        }

        public void removeDocument(String documentId) {
            synchronized (lstDocuments) {
                lstDocuments.remove(documentId);
            }
        }

        public void removeAudio(String documentId) {
            synchronized (lstAudios) {
                lstAudios.remove(documentId);
            }
        }

        public void removePhoto(String documentId) {
            synchronized (lstPhotos) {
                lstPhotos.remove(documentId);
            }
        }

        public void setOrder2FormsCount(String orderId, Integer count) {
            mapOrder2FormsCount.put(orderId, count);
        }

        public void setOrder2MediaCount(String orderId, Integer count) {
            mapOrder2MediaCount.put(orderId, count);
        }

        /**
         * Returns 0 for an order that was never set, instead of null.
         */
        public Integer getFormsCount(String orderId) {
            if (mapOrder2FormsCount.containsKey(orderId)) {
                return mapOrder2FormsCount.get(orderId);
            } else {
                return 0;
            }
        }

        public Integer getMediaCount(String orderId) {
            if (mapOrder2MediaCount.containsKey(orderId)) {
                return mapOrder2MediaCount.get(orderId);
            } else {
                return 0;
            }
        }
    }

    /**
     * Queues the audio and photo uploads of every order in lstMediaOrderID and starts them up to
     * the two media slots. It runs only when no form is waiting or uploading and media upload is
     * allowed, so forms always go before this pass. It is called after each finished form and when
     * an order has no forms left.
     */
    private void initSendMediaContent(int startId, Service mService) {
        try {
            synchronized (SendingInfo) {
                // Returning here keeps lstMediaOrderID intact, so those orders are picked up by a
                // later call.
                if (!documentQueue.isEmpty() || SendingInfo.hasDocumentInProgress() || !App.canUploadMedia()) {
                    return;
                }
                for (String orderId : lstMediaOrderID) {
                    // SendFormInit calls setReadyForSending on a form's audio and photos after its
                    // answers succeed.
                    List<Audio> lstAudios = DatabaseHelperFactory.GetHelper().getAudioDAO().getReadyForSendingByOrder(orderId);
                    for (Audio afile : lstAudios) {
                        mediaSendQueue.add(new SendAudioRecord(startId, afile.getId(), afile.getOrderId(), this));
                    }
                    // One task per form that has photos, not per photo; SendPhotos then sends
                    // every unsent photo of that form.
                    List<String> lstPhotoID = DatabaseHelperFactory.GetHelper().getPhotoDAO().getDocumentsByOrder(orderId, true);
                    for (String formid : lstPhotoID) {
                        mediaSendQueue.add(new SendPhotos(startId, formid, orderId, mService));
                    }

                    // This loop sits inside the per-order loop, so slots fill with the first
                    // orders' tasks and later ones wait in the queue.
                    while (!mediaSendQueue.isEmpty() && SendMediaExecutorsCounter < SEND_MEDIA_EXECUTORS_AMOUNT) {
                        Runnable photoPush = mediaSendQueue.poll();
                        if (photoPush != null) {
                            SendMediaExecutors.execute(photoPush);
                            SendMediaExecutorsCounter++;
                        }
                    }
                }
                // Cleared only after every listed order has been queued; an SQLException above
                // skips this, leaving the set as it was.
                lstMediaOrderID.clear();
            }
        } catch (java.sql.SQLException e) {
            LogManager.e(TAG, "Error init send media to server", e);
        }
    }

    /**
     * Uploads each unsent photo of one form in two steps: the file through
     * FullDocumentManager.SendPhoto, then a queue notification that describes it. The account is
     * captured when the task is created, not when it runs.
     */
    class SendPhotos implements Runnable {
        int startId;
        private final String documentId;
        private final UIAccount account;
        private Service mService;
        private String orderId;

        public SendPhotos(int startId, String documentId, String orderId, Service mService) {
            this.startId = startId;
            this.documentId = documentId;
            this.orderId = orderId;
            this.mService = mService;
            this.account = App.getAuth();
        }

        /**
         * After sending, the worker passes its slot to the next queued media task, or frees it
         * when the queue is empty. This also runs when send returned early, so the counter stays
         * in step with running tasks.
         */
        @Override
        public void run() {
            send();
            synchronized (SendingInfo) {
                Runnable myRunn = mediaSendQueue.poll();
                if (myRunn != null) {
                    SendMediaExecutors.execute(myRunn);
                } else {
                    SendMediaExecutorsCounter--;
                }
            }
        }

        private void send() {

            // Skips a form whose photos another task is already sending, or when media upload is
            // not allowed right now.
            if (SendingInfo.isPhotoInProgress(documentId) || !App.canUploadMedia()) {
                return;
            } else {
                // Marked before the database read, so a parallel task for the same form stops at
                // the check above.
                SendingInfo.addPhoto(documentId, orderId);
                try {
                    PhotoDAO photoDAO = DatabaseHelperFactory.GetHelper().getPhotoDAO();
                    List<Photo> lstPhotosForSend = photoDAO.getNotSendedByDocumentId(documentId);
                    LogManager.writeLog(mService, account, String.format("Forms media %s sending to server start.", documentId));
                    for (Photo photo : lstPhotosForSend) {
                        // Photos that are not ready, or all of them once media upload stops being
                        // allowed, are skipped and stay unsent for a later pass.
                        if (photo.isReadyForSending() && App.canUploadMedia()) {
                            showSendNotify(getString(R.string.photos_sending_message));
                            ResponseHandler mHandler = null;
                            int status = SEND_PHOTO;
                            // Up to three tries per step, and a successful step resets the budget,
                            // so each of the two steps gets its own three tries. The next status
                            // is the handler's ResultStatus; each handler is given the next step's
                            // code and the current step's code.
                            int tryCounter = 3;
                            // Holding documentId's monitor is required for documentId.wait()
                            // below; the same string object is handed to each ResponseHandler.
                            synchronized (documentId) {
                                while (tryCounter-- > 0 && status != SEND_PHOTO_SUCCESS) {
                                    switch (status) {
                                        case SEND_PHOTO:
                                            // Checked again before each upload try. Setting
                                            // tryCounter to 0 and continuing ends the loop at its
                                            // next check with status still SEND_PHOTO, so the
                                            // photo is reported as failed.
                                            if (!App.canUploadMedia() || !photo.isReadyForSending()) {
                                                tryCounter = 0;
                                                continue;
                                            }
                                            mHandler = new ResponseHandler(mService, documentId, SEND_PHOTO_NOTE, SEND_PHOTO);
                                            FullDocumentManager.getInstance().SendPhoto(photo, mHandler);
                                            break;

                                        case SEND_PHOTO_NOTE:
                                            mHandler = new ResponseHandler(mService, documentId, SEND_PHOTO_SUCCESS, SEND_PHOTO_NOTE);
                                            try {
                                                UploadTools uploadTools = UploadTools.getInstance();
                                                String fieldId = photo.getFieldId();
                                                String cycleIndex = null;
                                                // A field id with underscores carries a cycle index:
                                                // the first part is the field and the third is the
                                                // index. Example: "q5_a_2" gives fieldId "q5" and
                                                // cycleIndex "2".
                                                if (fieldId.contains("_")) {
                                                    String[] split = fieldId.split("_");
                                                    fieldId = split[0];
                                                    cycleIndex = split[2];
                                                }
                                                JsonObject data = new JsonObject();
                                                data.addProperty("queueCommand", "photo");
                                                data.addProperty("queueName", photo.getSubmitQueueName());
                                                data.addProperty("formId", documentId);
                                                data.addProperty("fieldId", fieldId);
                                                data.addProperty("photoId", photo.getId());
                                                data.addProperty("hash", photo.getHash());
                                                data.addProperty("latitude", LocationMethods.GetStringLatitude(photo.getLocationLat().doubleValue()));
                                                data.addProperty("longitude", LocationMethods.GetStringLongitude(photo.getLocationLon().doubleValue()));
                                                data.addProperty("takendt", DateMethods.printUtcDate(photo.getDate()));
                                                data.addProperty("fileName", photo.getId() + ".jpg");
                                                if (cycleIndex != null) {
                                                    data.addProperty("cycleIndex", cycleIndex);
                                                }
                                                data.addProperty("topCompanyId", photo.getTopCompanyId());
                                                data.addProperty("key", (photo.getSubmitMessageKey()));
                                                // The message names the file after the photo id plus
                                                // ".jpg"; the queue name and key come from the photo
                                                // row.
                                                uploadTools.sendQueueNotification(data, mHandler);
                                            } catch (Exception e) {
                                                // A failure while building or sending the message
                                                // goes to the handler through sendError, so the
                                                // result check below handles it like any other
                                                // failed step.
                                                LogManager.e(TAG, "Photo notification send fail", e);
                                                mHandler.sendError(e.getMessage());
                                            }
                                            break;
                                    }
                                    if (mHandler != null) {
                                        // Waits only while the handler has no result yet, so a
                                        // response that already arrived is not waited for. wait
                                        // releases documentId's monitor while blocked.
                                        if (mHandler.ResultStatus == ResponseHandler.STATUS_UNDEFINED) {
                                            documentId.wait();
                                        }
                                        int newStatus = mHandler.ResultStatus;
                                        if (mHandler.isSuccess()) {
                                            // A success resets the budget for the next step.
                                            tryCounter = 3;
                                            LogManager.trackSendSomeSuccess(mService, documentId, Document.getStatusName(status), "media");
                                        } else {
                                            LogManager.trackSendSomeFail(mService, documentId, String.format("%s error: %s", Document.getStatusName(status), mHandler.getErrorMessage()), "media");
                                        }
                                        status = newStatus;
                                    }
                                }
                            }
                            String msg = getString(R.string.photos_sending_error);
                            // Only a photo whose notification was acknowledged is marked sent;
                            // others stay unsent and come back in a later media pass.
                            if (status == SEND_PHOTO_SUCCESS) {
                                LogManager.trackSendSomeSuccess(mService, documentId, "sending to server end.", "media");
                                msg = getString(R.string.photos_sending_success);
                                photoDAO.setIsSended(photo.getId(), true);
                            }
                            showSendedNotify(msg);
                            // A refresh broadcast is sent after each photo, successful or not.
                            Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                            intentRefresh.putExtra("messageExtra", "REFRESH");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                        }
                    }
                } catch (Exception e1) {
                    // Any exception ends this form's photo run; the in-progress mark is still
                    // cleared below.
                    LogManager.e(TAG, "Sending photos to server exception", e1);
                    LogManager.trackSendSomeFail(mService, documentId, "sending to server end. " + e1.getMessage(), "media");
                }

                SendingInfo.removePhoto(documentId);
            }
        }
    }

    /**
     * Uploads one form's answers in two steps, then marks its media ready and releases its send
     * slot. Because the constructor registers the id in SendingInfo, a form counts as in progress
     * from the moment its task is created, even while it waits to run.
     */
    class SendFormInit implements Runnable {
        int startId;
        int tryCounter;
        private final String documentId;
        private final String orderId;

        private final UIAccount account;
        private final Service mService;

        public SendFormInit(int startId, String documentId, String orderId, Service mService, int tryCounter) {
            this.startId = startId;
            this.documentId = documentId;
            this.orderId = orderId;
            this.tryCounter = tryCounter;
            SendingInfo.addDocument(documentId, orderId);
            this.mService = mService;
            this.account = App.getAuth();
        }

        @Override
        public void run() {
            // Set once this task has handed on or freed its slot, which includes scheduling its
            // own retry, so the catch block does not release the slot a second time.
            boolean slotPassed = false;
            try {
                DocumentDAO documentDAO = DatabaseHelperFactory.GetHelper().getDocumentDAO();
                Document document = documentDAO.getDocumentById(documentId);
                // A missing row or a negative send status counts as not ready. With tries left,
                // the task sleeps 500 ms and reschedules itself with one try fewer, keeping the
                // same slot. Example: tryAmountDefault 5 gives the first run plus five retries,
                // 2.5 s of sleep in all, before the form is reported as failed.
                if (document == null || document.getCurrentSendStatus() < 0) {
                    if (tryCounter > 0) {
                        Thread.sleep(500L);
                        SendDocumentExecutors.execute(new SendFormInit(startId, documentId, orderId, mService, tryCounter - 1));
                        slotPassed = true;
                    } else {
                        String reason = (document == null) ? "document not found" : "incorrect status " + Document.getStatusName(document.getCurrentSendStatus());
                        LogManager.trackSendSomeFail(mService, documentId, reason, "data");
                        // Final failure: clear the in-progress mark, pass the slot to the next
                        // queued form or free it, then try the media pass.
                        synchronized (SendingInfo) {
                            SendingInfo.removeDocument(documentId);
                            if (!documentQueue.isEmpty()) {
                                Map.Entry<String, String> docInfo = documentQueue.pollFirstEntry();
                                SendDocumentExecutors.execute(new SendFormInit(startId, docInfo.getKey(), docInfo.getValue(), mService, tryAmountDefault));
                            } else {
                                SendDocumentExecutorsCounter--;
                            }
                            slotPassed = true;
                            Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                            intentRefresh.putExtra("messageExtra", "FAIL");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                        }
                        initSendMediaContent(startId, mService);
                    }
                } else {
                    LogManager.writeLog(mService, account, String.format("Forms data %s sending to server start.", documentId));
                    showSendNotify(getString(R.string.at_sending));
                    // Starts from the document's stored send status. SEND_ANSWERS and the quota
                    // codes begin with the answers upload; SEND_ANSWERS_NOTE begins with the queue
                    // notification.
                    int status = document.getCurrentSendStatus();
                    // From here tryCounter counts tries per step, no longer retries of the lookup.
                    tryCounter = 3;
                    ResponseHandler mHandler = null;
                    synchronized (documentId) {
                        // Example: stored status SEND_ANSWERS. The upload succeeds and resets the
                        // budget to 3, then the notification succeeds and gives
                        // SEND_ANSWERS_SUCCESS, so the loop ends after two passes.
                        while (tryCounter-- > 0 && status != SEND_ANSWERS_SUCCESS && status != SEND_FAIL) {
                            switch (status) {
                                case SEND_ANSWERS:
                                case SEND_QUOTAS:
                                case SEND_QUOTAS_NOTE:
                                    mHandler = new ResponseHandler(mService, documentId, SEND_ANSWERS_NOTE, SEND_ANSWERS);
                                    try {
                                        FullDocumentManager.getInstance().sendAnswersInfo(documentId, mHandler);
                                    } catch (Exception e) {
                                        mHandler.sendError(e.getMessage());
                                    }
                                    break;
                                case SEND_ANSWERS_NOTE:
                                    mHandler = new ResponseHandler(mService, documentId, SEND_ANSWERS_SUCCESS, SEND_ANSWERS_NOTE);
                                    try {
                                        UploadTools uploadTools = UploadTools.getInstance();
                                        String queueCommand = "answers";
                                        // An empty order id marks a demo form and changes the
                                        // queue command from "answers" to "demo".
                                        if (TextUtils.isEmpty(document.getOrderId())) {
                                            queueCommand = "demo";
                                        }
                                        JsonObject data = new JsonObject();
                                        data.addProperty("queueCommand", queueCommand);
                                        data.addProperty("queueName", document.getSubmitQueueName());
                                        // The answers file is named after the document id plus
                                        // ".xml".
                                        data.addProperty("fileName", documentId + ".xml");
                                        data.addProperty("master", document.getMasterProjectId());
                                        data.addProperty("topCompanyId", document.getTopCompanyId());
                                        data.addProperty("key", document.getSubmitMessageKey());
                                        uploadTools.sendQueueNotification(data, mHandler);
                                    } catch (Exception e) {
                                        mHandler.sendError(e.getMessage());
                                    }
                                    break;

                                // On the first pass, a status not listed above leaves mHandler
                                // null, which sets SEND_FAIL below and ends the loop.
                                default:
                                    break;
                            }
                            // With no handler there is nothing to wait on, so the form fails at
                            // once.
                            if (mHandler == null) {
                                status = SEND_FAIL;
                            } else {
                                if (mHandler.ResultStatus == ResponseHandler.STATUS_UNDEFINED) {
                                    documentId.wait();
                                }
                                int newStatus = mHandler.ResultStatus;
                                if (mHandler.isSuccess()) {
                                    tryCounter = 3;
                                    LogManager.trackSendSomeSuccess(mService, documentId, Document.getStatusName(status), "data");
                                } else {
                                    LogManager.trackSendSomeFail(mService, documentId, String.format("%s error: %s", Document.getStatusName(status), mHandler.getErrorMessage()), "data");
                                }
                                status = newStatus;

                            }
                        }
                    }

                    // Answers acknowledged: the form's audio and photos become ready for sending.
                    // For a good form with an order, the order's local counter is incremented and
                    // its new value is logged.
                    if (status == SEND_ANSWERS_SUCCESS) {
                        DatabaseHelperFactory.GetHelper().getAudioDAO().setReadyForSending(documentId);
                        DatabaseHelperFactory.GetHelper().getPhotoDAO().setReadyForSending(documentId);
                        StringBuilder logDetails = new StringBuilder("sending to server end.");
                        // Marking the form sent, handing over the slot and listing the order for
                        // media happen under one lock, so initSendMediaContent sees them together.
                        synchronized (SendingInfo) {
                            if (document.isGood() && !TextUtils.isEmpty(document.getOrderId())) {
                                Integer localCount = DatabaseHelperFactory.GetHelper().getOrderDAO().incrementLocalCounter(orderId);
                                logDetails.append(" localCount: ").append(localCount).append(".");
                            }
                            documentDAO.setIsSended(documentId, true);

                            if (!documentQueue.isEmpty()) {
                                Map.Entry<String, String> docInfo = documentQueue.pollFirstEntry();
                                SendDocumentExecutors.execute(new SendFormInit(startId, docInfo.getKey(), docInfo.getValue(), mService, tryAmountDefault));
                            } else {
                                SendDocumentExecutorsCounter--;
                            }
                            SendingInfo.removeDocument(documentId);
                            slotPassed = true;
                            // Lists the order for the media pass that runs after this block.
                            lstMediaOrderID.add(orderId);
                        }
                        LogManager.trackSendSomeSuccess(mService, documentId, logDetails.toString(), "data");
                        showSendedNotify(getString(R.string.sendingDocumentSuccess));
                        Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                        intentRefresh.putExtra("messageExtra", "SUCCESS");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                    } else {
                        String details = "";
                        synchronized (SendingInfo) {
                            // When offline, every waiting form and listed order is dropped, so
                            // this slot is freed instead of being given to a form that would also
                            // fail. The dropped forms stay unsent in the database and come back
                            // with a later SEND_BY_ORDER.
                            if (!App.isOnline()) {
                                documentQueue.clear();
                                lstMediaOrderID.clear();
                                details = " NO INTERNET CONNECTION";
                            }
                            if (!documentQueue.isEmpty()) {
                                Map.Entry<String, String> docInfo = documentQueue.pollFirstEntry();
                                SendDocumentExecutors.execute(new SendFormInit(startId, docInfo.getKey(), docInfo.getValue(), mService, tryAmountDefault));
                            } else {
                                SendDocumentExecutorsCounter--;
                            }
                            SendingInfo.removeDocument(documentId);
                            slotPassed = true;
                        }
                        LogManager.trackSendSomeFail(mService, documentId, "sending to server end." + details, "data");
                        showSendedNotify(getString(R.string.sendingDocumentFail));
                        Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                        intentRefresh.putExtra("messageExtra", "FAIL");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                    }
                    // Runs after success and failure alike; it returns at once while other forms
                    // are queued or sending.
                    initSendMediaContent(startId, mService);
                }
            } catch (Throwable e) {
                // Catches Throwable, so InterruptedException from sleep or wait and any Error end
                // up here too. If the slot was not handed on yet, it is released here so the pool
                // does not lose a slot.
                LogManager.e(TAG, "Sending document error", e);
                if (!slotPassed) {
                    synchronized (SendingInfo) {
                        if (!documentQueue.isEmpty()) {
                            Map.Entry<String, String> docInfo = documentQueue.pollFirstEntry();
                            SendDocumentExecutors.execute(new SendFormInit(startId, docInfo.getKey(), docInfo.getValue(), mService, tryAmountDefault));
                        } else {
                            SendDocumentExecutorsCounter--;
                        }
                    }
                }
                SendingInfo.removeDocument(documentId);
                LogManager.trackSendSomeFail(mService, documentId, "sending to server end. " + e.getMessage(), "data");
            }
        }

    }

    /**
     * Uploads one id's audio in two steps, the file and then a queue notification, after waiting
     * for the recording to be ready.
     */
    class SendAudioRecord implements Runnable {
        int startId;
        private final String documentId;
        private final UIAccount account;
        private Service mService;
        private String orderId;

        public SendAudioRecord(int startId, String documentId, String orderId, Service mService) {
            this.startId = startId;
            this.documentId = documentId;
            this.orderId = orderId;
            this.mService = mService;
            this.account = App.getAuth();
        }

        /**
         * Same slot handoff as SendPhotos.run, done whether or not send did any work.
         */
        @Override
        public void run() {
            send();
            synchronized (SendingInfo) {
                Runnable audioRunn = mediaSendQueue.poll();
                if (audioRunn != null) {
                    SendMediaExecutors.execute(audioRunn);
                } else {
                    SendMediaExecutorsCounter--;
                }
            }
        }

        private void send() {

            // Skips an id whose audio another task is already sending, or when media upload is not
            // allowed right now.
            if (SendingInfo.isAudioInProgress(documentId) || !App.canUploadMedia()) {
                return;
            } else {
                // Marked before polling, so a second task for the same id stops at the check above
                // during the wait.
                SendingInfo.addAudio(documentId, orderId);
                try {
                    Audio audio;
                    // Polls the database once a second for up to 60 tries, about a minute, until
                    // the row is ready and its file path ends in "mp3". If there is no row at all,
                    // the wait stops and the failure is logged.
                    int waitTimer = 60;
                    Boolean audioIsNotSended = true;
                    AudioDAO audioDAO = DatabaseHelperFactory.GetHelper().getAudioDAO();
                    ResponseHandler mHandler = null;
                    audio = null;
                    while (audioIsNotSended && waitTimer-- > 0) {
                        audio = audioDAO.getNotSendedByDocument(documentId);
                        if (audio == null) {
                            // Setting waitTimer to 0 ends the loop at its next check with
                            // audioIsNotSended still true, so nothing is sent.
                            waitTimer = 0;
                            LogManager.trackSendSomeFail(mService, documentId, "audio not recorded", "sound");
                        } else if (audio.isReadyForSending() && audio.getFilePath().endsWith("mp3")) {
                            audioIsNotSended = false;
                        } else {
                            Thread.sleep(1000L);
                        }
                    }

                    // Only a ready mp3 goes on. If the wait timed out, the task ends without a
                    // notification or broadcast.
                    if (audioIsNotSended == false) {
                        LogManager.writeLog(mService, account, String.format("Forms sound %s sending to server start.", documentId));
                        showSendNotify(getString(R.string.sendingAudio));

                        int status = SEND_AUDIO;
                        int tryCounter = 3;
                        synchronized (documentId) {
                            while (tryCounter-- > 0 && status != SEND_AUDIO_FINISH) {
                                switch (status) {
                                    case SEND_AUDIO:
                                        // Checked again before each upload try; the loop then ends
                                        // with status SEND_AUDIO, which is reported as a failure.
                                        if (!App.canUploadMedia() || !audio.isReadyForSending()) {
                                            tryCounter = 0;
                                            continue;
                                        }
                                        mHandler = new ResponseHandler(mService, documentId, SEND_AUDIO_NOTE, SEND_AUDIO);
                                        FullDocumentManager.getInstance().SendAudio(audio, mHandler);
                                        break;
                                    case SEND_AUDIO_NOTE:
                                        mHandler = new ResponseHandler(mService, documentId, SEND_AUDIO_FINISH, SEND_AUDIO_NOTE);
                                        try {
                                            UploadTools uploadTools = UploadTools.getInstance();
                                            JsonObject data = new JsonObject();
                                            data.addProperty("queueCommand", "audio");
                                            data.addProperty("queueName", audio.getSubmitQueueName());
                                            data.addProperty("formId", documentId);
                                            // Named after the id plus ".mp3", unlike photos, which
                                            // use the photo's own id.
                                            data.addProperty("fileName", documentId + ".mp3");
                                            data.addProperty("hash", audio.getHash());
                                            data.addProperty("topCompanyId", audio.getTopCompanyId());
                                            data.addProperty("key", audio.getSubmitMessageKey());
                                            uploadTools.sendQueueNotification(data, mHandler);
                                        } catch (Exception e) {
                                            LogManager.e(TAG, "Audio notification send fail", e);
                                            mHandler.sendError(e.getMessage());
                                        }
                                        break;
                                }
                                if (mHandler != null) {
                                    if (mHandler.ResultStatus == ResponseHandler.STATUS_UNDEFINED) {
                                        documentId.wait();
                                    }
                                    int newStatus = mHandler.ResultStatus;
                                    if (mHandler.isSuccess()) {
                                        tryCounter = 3;
                                        LogManager.trackSendSomeSuccess(mService, documentId, Document.getStatusName(status), "sound");
                                    } else {
                                        LogManager.trackSendSomeFail(mService, documentId, String.format("%s error: %s", Document.getStatusName(status), mHandler.getErrorMessage()), "sound");
                                    }
                                    status = newStatus;
                                }
                            }
                        }
                        int msgId = R.string.sendingAudioFail;
                        // Only an acknowledged notification marks the audio sent; otherwise it
                        // stays unsent.
                        if (status == SEND_AUDIO_FINISH) {
                            LogManager.trackSendSomeSuccess(mService, documentId, "sending to server end.", "sound");
                            msgId = R.string.sendingAudioSuccess;
                            audioDAO.setIsSended(audio.getId(), true);
                        }
                        showSendedNotify(getString(msgId));
                        Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                        intentRefresh.putExtra("messageExtra", "REFRESH");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                    }
                } catch (Exception e1) {
                    // Any exception ends this audio run; the in-progress mark is still cleared
                    // below.
                    LogManager.e(TAG, "Sending audio to server exception", e1);
                    LogManager.trackSendSomeFail(mService, documentId, "sending to server end. " + e1.getMessage(), "sound");
                }
                SendingInfo.removeAudio(documentId);
            }
        }
    }

    /**
     * Finishes the captured interview once. A finished interview is ignored, and because
     * FixedExecutors has a single thread, two saves never test and set the flag at the same time.
     */
    class SaveInterview implements Runnable {
        int startId;
        private final Service mService;
        private Interview mInterview;

        SaveInterview(int startId, Service mService, Interview interview) {
            this.startId = startId;
            this.mService = mService;
            this.mInterview = interview;
        }

        @Override
        public void run() {
            // Also covers a SAVE_INTERVIEW that arrives when the service holds no interview.
            if (mInterview == null || mInterview.isFinished())
                return;
            mInterview.setFinished(true);
            // A real interview is saved as complete and not continuous. A test-mode run instead
            // counts toward the order's required tests, and its recording, its interrupted
            // document and its photos are discarded.
            if (!mInterview.getTestMode()) {
                mInterview.setDocumentIncomplete(false);
                mInterview.setDocumentContinuous(false);
                if (!mInterview.saveDocument()) {
                    LogManager.writeLog(String.format("Interview saveDocument return false, form: %s", mInterview.getDocumentId()));
                }
            } else {
                FullDocumentManager docManager = FullDocumentManager.getInstance();
                docManager.incrementRequiredTest(mInterview.getOrderId());
                AudioEncoder.getAudioRecorder().abort();
                docManager.deleteInterruptedDocument(mInterview.getOrderId());
                mInterview.deletePhotos();
            }

        }
    }

    /**
     * Runs the device self-tests on FixedExecutors with the forceFail flag from the intent.
     */
    class DeviceSelfTesting implements Runnable {
        int startId;
        private final boolean forceFail;
        private Service mService;

        DeviceSelfTesting(int startId, boolean forceFail, Service mService) {
            this.startId = startId;
            this.forceFail = forceFail;
            this.mService = mService;
        }

        @Override
        public void run() {
            SelfTestingMethods testMethods = new SelfTestingMethods(mService, forceFail);
            testMethods.doSelfTests();
        }
    }

    /**
     * Marks the order's required test as confirmed locally before contacting the server, then
     * reports it with the account's credentials. Only a reply with no exception and code 0 marks
     * the confirmation as sent, so a failed report leaves confirmed true and sent false.
     */
    class SendOrderRequiredTestConfirmation implements Runnable {
        int startId;
        String orderId;
        private Service mService;

        public SendOrderRequiredTestConfirmation(int startId, String orderId, Service mService) {
            this.startId = startId;
            this.orderId = orderId;
            this.mService = mService;
        }


        @Override
        public void run() {
            try {
                OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
                Order order = orderDAO.queryForId(orderId);
                // A missing order or account raises an exception here or below, which the catch at
                // the end logs.
                String accountId = order.getAccountId();
                Account account = DatabaseHelperFactory.GetHelper().getAccountDAO().queryForId(accountId);
                order.setRequiredTestConfirmed(true);
                orderDAO.update(order);
                Query query = ServerManager.getInstance().getQueryMananger().SetOrderWasTested(account.getServerAddress(), account.getLogin(), account.getPassword(), orderId, order.getRequiredTestCount());
                Response response = ServerManager.getInstance().getSendManager().send(query);
                if (response != null && response.getException() == null && response.getCode().intValue() == 0) {
                    LogManager.writeLog("Success send required test confirmation to server for order: " + orderId);
                    order.setRequiredTestConfirmSended(true);
                    orderDAO.update(order);

                    Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                    intentRefresh.putExtra("messageExtra", "REFRESH");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);

                } else {
                    LogManager.writeLog("Error send required test confirmation to server for order: " + orderId);
                }
            } catch (Exception e) {
                LogManager.logError("SF_Service", "Error send required test confirmation to server for order: " + orderId, e);
            }

        }
    }

    /**
     * Shows or removes the ongoing interview notification, id 5. A request to show it becomes a
     * removal when the interview is already on its last question. From Android O it is posted
     * through startForeground, which keeps the service in the foreground while an interview is
     * open.
     */
    public void showInterviewState(boolean showInterview) {
        if (showInterview && Interview != null) {
            showInterview = !(Interview.getCurrentQuestion() instanceof LastQuest);
        }
        LogManager.d(TAG, "showInterviewState: " +showInterview);
        if (showInterview) {
            if (interviewNotifyBuilder == null) {
                interviewNotifyBuilder =
                        new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_INFO_ID)
                                .setSmallIcon(R.drawable.app_icon)
                                .setContentTitle(getResources().getString(R.string.interview_fill_title))
                                .setContentText(getResources().getString(R.string.interview_fill_message))
                                .setOngoing(true)
                                .setOnlyAlertOnce(false)
                                .setAutoCancel(false);
            }
            // Progress is the question position against the longest branch, and 0 of 0 when no
            // interview is held. Example: QuestionIndex 4 on a longest branch of 20 shows 3 of 20.
            int max = Interview == null ? 0 : Interview.getLongestBranchLength();
            int progress = Interview == null  ? 0 : (Interview.QuestionIndex -1);
            interviewNotifyBuilder.setProgress(max, progress, false);
            Intent intent = new Intent(this, InterviewMainActivity.class);

            // FLAG_IMMUTABLE exists only from API level M, so older devices get
            // FLAG_UPDATE_CURRENT alone.
            int flag = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same PendingIntent on
            // every call.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flag);
            interviewNotifyBuilder.setContentIntent(contentIntent);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForeground(5, interviewNotifyBuilder.build());
            } else {
                notificationManager.notify(5, interviewNotifyBuilder.build());
            }

        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // stopForeground(false) leaves the notification in place, which is why it is
                // cancelled explicitly next.
                stopForeground(false);
            }
            notificationManager.cancel(5);
            interviewNotifyBuilder = null;
            // Removing the interview notification also stops the idle watcher.
            NotificationHandler.removeCallbacks(backgroundInterviewWatcher);
        }
    }


    /**
     * Cancels any pending tick first, so two calls never leave two watcher chains running. With
     * true, the count restarts at zero and the first tick runs 30 s later.
     */
    public void updateBackgroundWatcher(boolean runWatcher) {
        NotificationHandler.removeCallbacks(backgroundInterviewWatcher);
        if (runWatcher) {
            LogManager.d(TAG, "Run watcher run");
            backgroundWatcherCounter = 0;
            NotificationHandler.postDelayed(backgroundInterviewWatcher, INTERVIEW_FILL_NOTIFICATION_PERIOD);
        }

    }


    /**
     * Uploads stored advanced-control events in the order getInfo returns them. Reject-increment
     * rows are not sent alone: they are counted, attached as RejectCount to the next start, reject
     * or end event, and deleted with it once that event is sent.
     */
    class SendAdvancedControlInfo implements Runnable {
        /**
         * A string literal is interned, so every instance of this task locks and waits on the same
         * object.
         */
        final String syncObject = "SYNC_OBJECT";
        int startId;
        private Service mService;
        private String orderQueueName;

        SendAdvancedControlInfo(int startId, Service mService) {
            this.startId = startId;
            this.mService = mService;
        }

        @Override
        public void run() {
            LogManager.v(TAG, "SF_AC_Send additional control to server");
            try {
                AControlDAO aControlDAO = DatabaseHelperFactory.GetHelper().getAControlDAO();
                OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
                List<AControl> aControls = aControlDAO.getInfo();
                int rejectCount = 0;
                List<AControl> toDelete = new ArrayList<>();
                // Example: rows REJECT_INC, REJECT_INC, END_WORK send one END_WORK event with
                // RejectCount 2. If that send fails, all three rows stay stored, and the count
                // still restarts at zero for the rows that follow.
                for (AControl aControl : aControls) {
                    if (aControl.getState() == AdvancedControl.STATE_START_WORK
                            || aControl.getState() == AdvancedControl.STATE_REJECT
                            || aControl.getState() == AdvancedControl.STATE_END_WORK) {
                        Order order = orderDAO.queryForId(aControl.getOrderId());

                        // A missing order throws here and ends the whole pass; rows not reached
                        // yet stay stored for a later run.
                        orderQueueName = order.getAdvancedControlQueueName();

                        // rejects collected before this event are sent with it
                        if (sendACInfo(aControl, rejectCount)) {
                            aControlDAO.delete(toDelete);
                            aControlDAO.delete(aControl);
                        }
                        rejectCount = 0;
                        toDelete.clear();
                    } else if (aControl.getState() == AdvancedControl.STATE_REJECT_INC) {
                        rejectCount++;
                        toDelete.add(aControl);
                    } else {
                        // Any other state ends the pass; rows already sent stay deleted and the
                        // rest stay stored.
                        throw new Exception("Wrong advanced control state or logical error");
                    }
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Sends one event as a queue notification and blocks while the handler has no result, then
         * returns its isSuccess. needUpdateDocumentState is turned off here, unlike in the form
         * and media handlers. Any exception returns false.
         */
        private boolean sendACInfo(AControl control, int rejectCount) {
            try {
                synchronized (syncObject) {
                    // Codes 1 and 0 fill the handler's two status slots; only isSuccess is read
                    // afterwards.
                    ResponseHandler mHandler = new ResponseHandler(mService, syncObject, 1, 0);
                    mHandler.needUpdateDocumentState = false;

                    try {
                        UploadTools uploadTools = UploadTools.getInstance();
                        JsonObject data = new JsonObject();
                        data.addProperty("queueCommand", "advancedcontrol");
                        data.addProperty("queueName", orderQueueName);
                        data.addProperty("body", prepareJSON(control, rejectCount));
                        uploadTools.sendQueueNotification(data, mHandler);
                    } catch (Exception e) {
                        LogManager.e(TAG, "Advanced control info send fail", e);
                        mHandler.sendError(e.getMessage());
                    }

                    if (mHandler.ResultStatus == ResponseHandler.STATUS_UNDEFINED) {
                        syncObject.wait();
                    }
                    return mHandler.isSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Builds the body text by hand with String.format, with unquoted keys. Example: order
         * "A1", state 3, no position and two rejects give LocalOrderID "A1", EventType 3, the key
         * and date, and RejectCount 2, in that order.
         */
        private String prepareJSON(AControl control, int rejectCount) {
            StringBuilder data = new StringBuilder();
            data.append("{");
            data.append(String.format("LocalOrderID:\"%s\",", control.getOrderId()));
            data.append(String.format("ApplicationKey:\"%s\",", App.getApplicationKey()));
            data.append(String.format("EventType:%d,", control.getState()));
            // 180.0 / 360.0 mark an unknown position
            if (control.getLatitude() != 180.0
                    && control.getLongitude() != 360.0) {
                // Reached only when neither coordinate equals its marker; if just one of them is a
                // marker, both are left out.
                data.append(String.format("Lat:\"%s\",", LocationMethods.GetStringLatitude(control.getLatitude())));
                data.append(String.format("Lon:\"%s\",", LocationMethods.GetStringLongitude(control.getLongitude())));
            }
            data.append(String.format("EventDT:\"%s\",", DateMethods.printUtcDate(control.getDate())));
            data.append(String.format("RejectCount:%d", rejectCount));
            data.append("}");
            return data.toString();
        }
    }

    /**
     * Stores the event kept in application settings as current, uploads the stored events on this
     * thread, then clears the setting. With no current event it does nothing.
     */
    class CloseInteruptedAdvancedControl implements Runnable {
        int startId;
        private Service mService;

        CloseInteruptedAdvancedControl(int startId, Service mService) {
            this.startId = startId;
            this.mService = mService;
        }

        @Override
        public void run() {
            LogManager.v(TAG, "SF_AC_CloseInterrupted");
            try {
                AControl control = App.getApplicationSettings().getCurrentAC();
                if (control != null) {
                    AControlDAO aControlDAO = DatabaseHelperFactory.GetHelper().getAControlDAO();
                    aControlDAO.create(control);
                    // Run inline instead of queued, so the setting is cleared only after the
                    // upload pass has finished, whatever its outcome.
                    new SendAdvancedControlInfo(startId, mService).run();
                    App.getApplicationSettings().setCurrentAC(null);
                }
            } catch (java.sql.SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates count forms for an order. Each new interview is walked to its last question with
     * random answers and random audio and then saved, while foreground notification 99 shows
     * progress.
     */
    class FillOrderWithRandom implements Runnable {
        int startId;
        private String orderId;
        private int count;

        public FillOrderWithRandom(int startId, String orderId, int count) {
            this.startId = startId;
            this.orderId = orderId;
            this.count = count;
        }


        @Override
        public void run() {
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_INFO_ID)
                            .setSmallIcon(R.drawable.app_icon)
                            .setContentTitle(getString(R.string.interview_fill_title))
                            .setContentText(getString(R.string.forms_autofill_message_format, count))
                            .setAutoCancel(true);

            Intent intent = new Intent(getApplicationContext(), DocumentManagerService.class);
            intent.putExtra("ACTION", BRING_APP_UP);
            int flag = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flag);
            builder.setContentIntent(contentIntent);

            // Started from this worker thread; it puts the service in the foreground for the
            // length of the fill.
            startForeground(99, builder.build());

            // Pool threads are reused, and Looper.prepare may run only once per thread, hence the
            // check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            for (int i = 0; i < count; i++) {
                Interview interview = TemplateScreen.interviewButton(orderId, false, null);
                IQuestItem currentQuest = interview.getQuest();
                interview.startRespondField(currentQuest);
                // Each pass fills the current question randomly, moves on, and opens the next
                // question; the loop ends when the interview reaches a LastQuest.
                while (!(currentQuest instanceof LastQuest)) {
                    currentQuest.fillRandom();
                    interview.nextButton(false);
                    currentQuest = interview.getQuest();
                    interview.startRespondField(currentQuest);
                }
                interview.fillRandomAudio();
                interview.saveDocument();
                Intent intentRefresh = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
                intentRefresh.putExtra("messageExtra", "REFRESH");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentRefresh);
                // i counts from 0, so with count 3 the text reads 0 of 3, 1 of 3 and 2 of 3 before
                // the done message replaces it.
                builder.setContentText(getString(R.string.forms_autofill_progress_format, i, count));
                builder.setProgress(count, i, false);
                notificationManager.notify(99, builder.build());
            }
            builder.setContentText(getString(R.string.forms_autofill_done_format, count));
            builder.setProgress(0, 0, false);
            // Leaves the foreground state but keeps the notification, which is cancelled 5 s
            // later.
            stopForeground(false);
            notificationManager.notify(99, builder.build());
            NotificationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notificationManager.cancel(99);
                }
            }, 5000);
        }
    }

    /**
     * Shows the shared send notification, id 1, with an indeterminate bar. Form and media tasks
     * both call it, so tasks running at the same time overwrite one notification. A pending close
     * is withdrawn first, so an earlier timer cannot hide a new send.
     */
    void showSendNotify(String text) {
        NotificationHandler.removeCallbacks(closeSendNotification);
        if (sendNotificationBuilder == null) {
            sendNotificationBuilder =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SYNC_ID)
                            .setSmallIcon(R.drawable.app_icon)
                            .setContentTitle(getResources().getString(R.string.sendingDocument));
        }
        sendNotificationBuilder
                .setContentText(text)
                .setOnlyAlertOnce(false)
                .setAutoCancel(false);

        Intent intent = new Intent(this, DocumentManagerService.class);
        intent.putExtra(ACTION, BRING_APP_UP);
        int flag = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent contentIntent = PendingIntent.getService(this, 0, intent, flag);
        sendNotificationBuilder.setContentIntent(contentIntent);
        // Arguments (0, 0, true) show an indeterminate bar, since no byte progress is known here.
        sendNotificationBuilder.setProgress(0, 0, true);
        // From Android O the service stays in the foreground while a send is shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForeground(1, sendNotificationBuilder.build());
        } else {
            notificationManager.notify(1, sendNotificationBuilder.build());
        }
    }

    /**
     * Turns the send notification into a final message that can be swiped away and removes it
     * after 10 s. From Android O the foreground state ends but the notification stays. It expects
     * showSendNotify to have built sendNotificationBuilder first.
     */
    void showSendedNotify(String text) {
        sendNotificationBuilder.setContentText(text);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(false);
        }
        sendNotificationBuilder.setProgress(0, 0, false);
        sendNotificationBuilder.setAutoCancel(true);
        notificationManager.notify(1, sendNotificationBuilder.build());
        NotificationHandler.removeCallbacks(closeSendNotification);
        // Restarts the 10 s timer, so the latest result stays visible for the full period.
        NotificationHandler.postDelayed(closeSendNotification, 10000);
    }
}
