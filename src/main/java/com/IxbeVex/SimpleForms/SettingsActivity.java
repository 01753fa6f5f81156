/*
 * Drives the settings and diagnostics screen: it fills the settings, version, device and self-test
 * error views, and routes button clicks to the language, proxy, media-test, self-test and upload
 * actions. Self-tests run in DocumentManagerService, which reports through local broadcasts that
 * applySelfTestIntent turns into a progress dialog and a final alert, saving the result code in
 * application settings. Log and database-backup uploads run in two static AsyncTask singletons
 * that hold the activity weakly, so a recreated activity rebinds to a running task in onCreate and
 * picks up a finished result. A further method imports order XML files from a local directory into
 * the database.
 */
package com.IxbeVex.SimpleForms;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.Dialogs.ChangeLanguageDialog;
import com.IxbeVex.SimpleForms.Dialogs.CheckMediaDialog;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.ProgressDialogFragment;
import com.IxbeVex.SimpleForms.Dialogs.ProxySelectDialog;
import com.IxbeVex.SimpleForms.Dialogs.SystemLogSendSuccessDialog;
import com.IxbeVex.SimpleForms.Tools.CustomTypefaceSpan;
import com.IxbeVex.SimpleForms.fragments.TestConnectionFragment;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.FormSourceDAO;
import com.IxbeVex.SimpleForms.model.db.LogDAO;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.OrderDAO;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.QuotaDAO;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.db.SurveyPointDAO;
import com.IxbeVex.SimpleForms.model.form.SurveyPointInfo;
import com.IxbeVex.SimpleForms.model.parser.AttachmentsParseHelper;
import com.IxbeVex.SimpleForms.model.parser.SurveyPointsHelper;
import com.IxbeVex.SimpleForms.model.parser.TemplateXmlParser;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Backup.BackupManager;
import com.IxbeVex.SimpleForms.model.utils.HashMapDefault;
import com.IxbeVex.SimpleForms.model.utils.IntentMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.GoogleDriveSender;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.Log.TestConnection;
import com.IxbeVex.SimpleForms.model.utils.SelfTestingMethods;
import com.IxbeVex.SimpleForms.model.utils.XmlMethods;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the click listener itself, so one onClick switch handles every button registered with
 * this.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Boolean intent extra; when true, onCreate sets authActivityType to 0.
     */
    public static final String ALLOW_GUESTS = "ALLOW_GUESTS";
    /**
     * Bundle key for the scroll offset of pnlMain; -1 is stored when the panel is missing.
     */
    public static final String SCROLL_POSITION = "SCROLL_POSITION";
    /**
     * Fragment tag shared by the progress dialogs of both upload tasks, so applyResults can find
     * and dismiss whichever one is showing.
     */
    public static final String PROGRESS_DIALOG = "PROGRESS_DIALOG";
    public static final String MEDIA_EXTRA = "MEDIA_EXTRA";
    public static final String MEDIA_EXTRA_SUCCESS = "MEDIA_EXTRA_SUCCESS";
    /**
     * Local broadcast action; when it arrives, the activity is recreated.
     */
    public static final String LANGUAGE_CHANGED = "LANGUAGE_CHANGED";
    /**
     * Extra that applySelfTestIntent sets on an intent once it is processed, so the same intent
     * object is not applied twice.
     */
    public static final String INTENT_WAS_HANDLED = "INTENT_WAS_HANDLED";
    /**
     * Fragment tag used first for the self-test progress dialog and then for the final alert.
     */
    public static final String SELF_TESTING_DIALOG = "SELF_TESTING_DIALOG";
    /**
     * Launch actions: on a fresh start they begin the self-test or the media check, and they also
     * decide whether a passed test closes the screen and whether the media check runs for a
     * result.
     */
    public static final String START_SELF_TESTS = "START_SELF_TESTS";
    public static final String START_MEDIA_TEST = "START_MEDIA_TEST";
    private static final String TAG = "SF_SettingsActivity";
    private TextView lblErrorMessage;
    /**
     * Stays 1 unless the launching intent carries ALLOW_GUESTS, in which case it becomes 0;
     * exposed through getAuthActivityType.
     */
    private int authActivityType = 1;
    /**
     * Receives progress and result broadcasts from the self-test service. It is registered in
     * onResumeSafely and unregistered in onPause, so it only gets updates that arrive while the
     * screen is in front.
     */
    private BroadcastReceiver mSelfTestMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            applySelfTestIntent(intent);
        }
    };
    /**
     * Recreates the activity on LANGUAGE_CHANGED, so all views and strings are loaded again.
     */
    private BroadcastReceiver mChangeLocaleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasSettingsMenuItem(false);
        //Получаем тему
        CurrentAppTheme = App.getInstance().CurrentTheme;
        // The theme must be set before super.onCreate and setContentView, so the inflated layout
        // uses it.
        setTheme(CurrentAppTheme);
        //Вызов родителя
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setCustomTitle(getString(R.string.settings));

        // Kept in a field because onBackPressed and InitErrors update it later.
        lblErrorMessage = findViewById(R.id.lblErrorMessage);

        TextView tv = findViewById(R.id.txtPrivacy);
        if (tv != null) {
            // Lets the links inside the privacy text respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        InitSettings();
        InitAbout();
        InitAboutDevice();
        InitErrors();

        findViewById(R.id.sendLogToDrive).setOnClickListener(this);

        IntentMethods.setMovementMethod((TextView) findViewById(R.id.lnkFAQ), IntentMethods.createDummyWebIntent());
        IntentMethods.setMovementMethod((TextView) findViewById(R.id.lnkEmail), IntentMethods.createDummyEmailIntent());
        IntentMethods.setMovementMethod((TextView) findViewById(R.id.lnkMarket), IntentMethods.createDummyMarketIntent());

        // The shown time includes the zone as a GMT offset (ZZZZ) and uses the device's default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm ZZZZ", Locale.getDefault());
        ((TextView) findViewById(R.id.lblCurrentTime)).setText(dateFormat.format(new Date()));

        findViewById(R.id.btnSelfTest).setOnClickListener(this);
        findViewById(R.id.btnTestMediaFeatures).setOnClickListener(this);

        findViewById(R.id.btnProxySettings).setOnClickListener(this);
        // Icon font loaded from assets; only the first character of the language button label is
        // drawn with it.
        Typeface font = Typeface.createFromAsset(getAssets(), "icomoon.ttf");

        Button btnChangeLanguage = findViewById(R.id.btnChangeLanguage);
        btnChangeLanguage.setOnClickListener(this);

        SpannableStringBuilder changeLanguageBtnLabel = new SpannableStringBuilder();
        // Icon character followed by a space; the span below covers index 0 to 1, which is just
        // this character, and the rest keeps the button font.
        String changeLangIcon = new String(new char[]{0xe9c9, ' '});
        changeLanguageBtnLabel.append(changeLangIcon);
        // Only the string resource is upper-cased, so the icon character is left untouched.
        changeLanguageBtnLabel.append(getString(R.string.btn_change_language).toUpperCase());

        changeLanguageBtnLabel.setSpan(new CustomTypefaceSpan("", font), 0, 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // All-caps is turned off because the label was already upper-cased by hand above.
        btnChangeLanguage.setAllCaps(false);
        btnChangeLanguage.setText(changeLanguageBtnLabel);

        // Intent actions and the connection fragment are handled only on a fresh start. After
        // recreation the FragmentManager restores the fragment, and the tests must not start again
        // on rotation.
        // Guest access is opt-in through the extra. Otherwise authActivityType keeps its
        // default of 1.
        if (getIntent().getBooleanExtra(ALLOW_GUESTS, false)) {
            authActivityType = 0;
        }
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String action = intent.getAction();
            // START_SELF_TESTS opens the progress dialog and starts the service; START_MEDIA_TEST
            // opens the media check in run-for-result mode.
            if (START_SELF_TESTS.equals(action)) {
                startSelfTesting(false);
            } else if(START_MEDIA_TEST.equals(action)){
                startMediaTest();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frgTestConnection, new TestConnectionFragment())
                    .commit();
        } else {
            // The saved offset defaults to -1; only a positive value is restored, since 0 is
            // already the starting position.
            final int scrollY = savedInstanceState.getInt(SCROLL_POSITION, -1);
            if (scrollY > 0) {
                final View pnlMain = findViewById(R.id.pnlMain);
                if (pnlMain != null) {
                    // Posted so the scroll runs after the restored layout has been laid out.
                    pnlMain.post(new Runnable() {
                        @Override
                        public void run() {
                            pnlMain.scrollTo(0, scrollY);
                        }
                    });
                }
            }
            // A task started before recreation still holds a weak reference to the old activity;
            // rebinding lets its dialog and results reach this one. If it finished while no
            // activity was attached, applyResults did nothing and kept the instance, so the
            // results are applied here.
            SendLogTask logTask = SendLogTask.getLastInstance();
            if (logTask != null) {
                logTask.updateFragment(this);
                if (logTask.getStatus() == AsyncTask.Status.FINISHED) {
                    logTask.applyResults();
                }
            }
            // Same rebinding and late-result handling, for the backup upload.
            SendDbBackupTask backupTask = SendDbBackupTask.getLastInstance();
            if (backupTask != null) {
                backupTask.updateFragment(this);
                if (backupTask.getStatus() == AsyncTask.Status.FINISHED) {
                    backupTask.applyResults();
                }
            }
        }
    }

    @Override
    protected void onResumeSafely() {
        // The INTENT_WAS_HANDLED mark keeps an already applied result from being applied again on
        // each resume, as long as the same intent object is returned here.
        Intent lastSelfTestIntent = App.getInstance().getLastSelfTestIntent();
        if (lastSelfTestIntent != null) { // Если авто-тесты выполнялись во время нахождения на другом экране, будет восстановлен результат.
            applySelfTestIntent(lastSelfTestIntent);
        }
        // The self-test service must broadcast with this exact action string for its updates to
        // reach this screen.
        LocalBroadcastManager.getInstance(SettingsActivity.this).registerReceiver(mSelfTestMessageReceiver,
                new IntentFilter("INTENT_FILTER_SELF_TEST"));
        LocalBroadcastManager.getInstance(SettingsActivity.this).registerReceiver(mChangeLocaleMessageReceiver,
                new IntentFilter(LANGUAGE_CHANGED));
    }

    @Override
    public int getAuthActivityType() {
        return authActivityType;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing both receivers here pairs with their registration in onResumeSafely and stops
        // broadcasts from reaching a paused activity.
        LocalBroadcastManager.getInstance(SettingsActivity.this).unregisterReceiver(mSelfTestMessageReceiver);
        LocalBroadcastManager.getInstance(SettingsActivity.this).unregisterReceiver(mChangeLocaleMessageReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        View pnlMain = findViewById(R.id.pnlMain);
        // Stores -1 when pnlMain is absent; onCreate ignores any value that is not above 0.
        outState.putInt(SCROLL_POSITION, pnlMain != null ? pnlMain.getScrollY() : -1);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while SelfTestingMethods reports the device as blocked, so the user
        // cannot leave this screen then.
        if (!SelfTestingMethods.isDeviceBlocked()) {
            super.onBackPressed();
        } else {
            // Если устройство заблокировано, заставим сообщение об ошибке "моргнуть"
            lblErrorMessage.setVisibility(View.INVISIBLE);
            // Posted on the label, so the runnable runs on the UI thread after 500 ms and the
            // label reappears.
            lblErrorMessage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lblErrorMessage.setVisibility(View.VISIBLE);
                }
            }, 500);
        }
    }

    /**
     * Binds each setting control to its value in application settings. The checkboxes write their
     * new state on click, so the stored value changes at once with no save step.
     */
    private void InitSettings() {

        final CheckBox cbxUploadMobileAudio = findViewById(R.id.cbxUploadMobileAudio);
        cbxUploadMobileAudio.setChecked(App.getApplicationSettings().isAudioMobileUploadEnabled());
        cbxUploadMobileAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getApplicationSettings().setAudioMobileUpload(cbxUploadMobileAudio.isChecked());
            }
        });

        final CheckBox cbxEnableFastFill = findViewById(R.id.cbxEnableFastFill);
        cbxEnableFastFill.setChecked(App.getApplicationSettings().getFastFillEnable());
        cbxEnableFastFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getApplicationSettings().setFastFillEnable(cbxEnableFastFill.isChecked());
            }
        });

        // 0 means no quota and is shown as an empty field rather than the digit 0.
        int value = App.getApplicationSettings().getCommentsQuota();
        EditText txtCommentsQuote = findViewById(R.id.txtCommentsQuote);
        txtCommentsQuote.setText(value == 0 ? "" : String.valueOf(value));
        txtCommentsQuote.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke is checked. An empty field stores 0, a
                // value from 1 to 99 is stored, and anything else shows a toast and keeps the last
                // stored value. For example, typing "150" stores 1, then 15, then shows the toast
                // at 150 while 15 stays saved.
                String value = s.toString();

                if (TextUtils.isEmpty(value))
                    App.getApplicationSettings().setCommentQuota(0);
                else
                    try {
                        int commentsQuota = Integer.parseInt(value);
                        // An explicit 0 is rejected here, even though clearing the field stores 0.
                        if (commentsQuota >= 1 && commentsQuota <= 99)
                            App.getApplicationSettings().setCommentQuota(commentsQuota);
                        else
                            Toast.makeText(getApplication(), R.string.comments_quote_error, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        // Reached when the text does not parse as an int, for example a run of
                        // digits beyond int range.
                        Toast.makeText(getApplication(), R.string.comments_quote_error, Toast.LENGTH_LONG).show();
                    }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    private void InitAbout() {
        ((TextView) findViewById(R.id.lblVersion)).setText(App.version);
        ((TextView) findViewById(R.id.lblApiKey)).setText(App.getApplicationKey());
    }

    private void InitAboutDevice() {
        // Falls back to a placeholder string when no device number is stored or the stored one is
        // empty.
        String number = App.getApplicationSettings().getDeviceNumber();
        if (TextUtils.isEmpty(number))
            number = getString(R.string.settings_device_number_unknown);
        ((TextView) findViewById(R.id.lblDeviceNumber)).setText(number);

        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Avoids repeating the maker: manufacturer "Maker" with model "Maker 10" gives "Maker 10",
        // and with model "T5" gives "Maker T5". The startsWith check is case-sensitive.
        String deviceName = model.startsWith(manufacturer) ? model : manufacturer + " " + model;

        ((TextView) findViewById(R.id.lblDeviceName)).setText(deviceName);
        ((TextView) findViewById(R.id.lblAndroidVersion)).setText(Build.VERSION.RELEASE);
    }

    /**
     * Refreshes the error label from the saved self-test state and shows the backup upload entry
     * when backups exist. It runs at creation and again after each self-test result.
     */
    private void InitErrors() {
        int selfTestState = App.getApplicationSettings().getSelfTestState();

        // 400 is the state code treated as a passed test; any other stored code shows its matching
        // error text.
        if (selfTestState != 400) {
            lblErrorMessage.setText(SelfTestingMethods.getErrorMessage(selfTestState));
            lblErrorMessage.setVisibility(View.VISIBLE);
        } else {
            lblErrorMessage.setVisibility(View.GONE);
        }
        View view = findViewById(R.id.sendBackupToDrive);
        // The listener is attached only when the view is made visible, so the sendBackupToDrive
        // case in onClick can fire only while backups exist.
        if (BackupManager.existBackups()) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        }
    }

    /**
     * Logs the press together with the network state, then starts the shared SendLogTask unless
     * one is already running, so a second tap during an upload does nothing.
     */
    private void sendLogToGoogleDrive() {
        boolean networkAvailable = TestConnection.checkNetworkAvailable(this);
        LogManager.trackButtonPress(this, "sendLogToGoogleDrive", "Network available: " + networkAvailable);

        if (networkAvailable) {
            // getInstance returns a fresh task once the previous one has finished, because an
            // AsyncTask can execute only once.
            SendLogTask sendLogTask = SendLogTask.getInstance();
            if (sendLogTask.getStatus() != AsyncTask.Status.RUNNING) {
                sendLogTask.updateFragment(this);
                // THREAD_POOL_EXECUTOR lets the upload run alongside other AsyncTasks instead of
                // queueing behind them on the serial executor.
                sendLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow for the database backup archive, without the button-press logging.
     */
    private void sendDbBackupToGoogleDrive() {
        boolean networkAvailable = TestConnection.checkNetworkAvailable(this);
        if (networkAvailable) {
            SendDbBackupTask backupTask = SendDbBackupTask.getInstance();
            if (backupTask.getStatus() != AsyncTask.Status.RUNNING) {
                backupTask.updateFragment(this);
                backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Запуск авто-тестов устройства.
     */
    private void startSelfTesting(boolean willShutdown) {
        // The dialog starts indeterminate and is found later through the SELF_TESTING_DIALOG tag;
        // applySelfTestIntent makes it determinate when the service reports code 200.
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setMessage(getString(R.string.selftest_prepare_message));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        dialog.setMax(100);
        dialog.setProgress(0);
        dialog.setSecondaryProgress(50);
        dialog.show(getSupportFragmentManager(), SELF_TESTING_DIALOG);

        // The service learns what to do from the ACTION extra, and willShutdown is passed as
        // EXTRA_DATA. Every caller shown here passes false.
        Intent intent = new Intent(this, DocumentManagerService.class);
        intent.putExtra("ACTION", DocumentManagerService.START_SELF_TEST);
        intent.putExtra("EXTRA_DATA", willShutdown);
        startService(intent);
    }

    /**
     * Применение результатов авто-тестов устройства.
     *
     * @param intent Сообщение, переданное сервисом авто-тестов.
     */
    private void applySelfTestIntent(Intent intent) {
        if (intent.getBooleanExtra(INTENT_WAS_HANDLED, false)) { // Если уже обработано, выходим
            return;
        }

        // Помечаем, как обработанное
        intent.putExtra(INTENT_WAS_HANDLED, true);
        // Looked up by tag rather than kept in a field, so a dialog restored after recreation is
        // still found.
        ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(SELF_TESTING_DIALOG);

        // Данные о состоянии теста
        int stateCode = intent.getIntExtra("INTENT_EXTRA_STATE_CODE", -1);
        // Missing extras default to state -1 and progress 0.
        int stateProgress = intent.getIntExtra("INTENT_EXTRA_PROGRESS", 0);
        String stateMessage = intent.getStringExtra("INTENT_EXTRA_MESSAGE");

        LogManager.d("SF_SELFTEST", "Received message from service, code " + stateCode);
        if (stateCode == 200) { // Ожидание -> старт, снимаем неопределённость
            if (dialog != null) {
                dialog.setIndeterminate(false);
            }
        }

        // While the dialog exists, codes below 400 are treated as progress updates; otherwise the
        // run is handled as finished.
        if (stateCode < 400 && dialog != null) {
            // В процессе происходят тесты
            dialog.setMessage(stateMessage);
            dialog.setProgress(stateProgress);
        } else {
            String alertText;
            String okText = getString(R.string.YES);
            // Тест прошёл или не прошёл, покажем уведомление
            if (stateCode == 400) {
                alertText = getString(R.string.autotest_success_message);
            } else {
                // Any code other than 400 counts as a failure. A database backup is made first;
                // then, when online, the device information and current status are written to a
                // log file and uploaded in the background, after which the local log table is
                // cleared.
                okText = getString(R.string.close);
                BackupManager.createBackupBD(getApplicationContext());

                if (App.isOnline()) {
                    alertText = getString(R.string.autotest_fail_message);
                    final File fileForSendToGD;

                    List<String> textLog = LogManager.getMainInformation(this);
                    List<String> status = LogManager.getCurrentStatus();
                    // A blank line separates the device information from the status lines in the
                    // file.
                    textLog.add("\n");
                    textLog.addAll(status);
                    fileForSendToGD = LogManager.getLogFile(this, textLog);
                    if (fileForSendToGD != null) {
                        // Runs off the UI thread; the alert below is shown without waiting for the
                        // upload.
                        AsyncTaskUtils.executeAsyncTask(new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... arg0) {
                                GoogleDriveSender.sendTextToGoogleDrive(SettingsActivity.this, fileForSendToGD);
                                // deleteOnExit only schedules removal for when the VM ends, so the
                                // file stays on disk until then.
                                fileForSendToGD.deleteOnExit();
                                try {
                                    LogDAO.getInctanse(SettingsActivity.this).ClearLog();
                                } catch (SQLException e) {
                                    LogManager.logError(TAG, "Can't clear log:", e);
                                }
                                return null;
                            }
                        });

                    }
                } else {
                    alertText = getString(R.string.autotest_fail_offline_message);
                }
            }

            // Сохраним состояние теста
            App.getApplicationSettings().setSelfTestState(stateCode);
            // Refreshes the error label and the backup entry from the state just saved.
            InitErrors();

            // Скрываем диалог прогресса
            if (dialog != null) {
                dialog.dismiss();
            }

            // Shown under the same tag the progress dialog used, after that dialog has been
            // dismissed.
            final CustomAlertDialog alertDialog = new CustomAlertDialog();
            alertDialog.setTitle(getString(R.string.attention));
            alertDialog.setMessage(alertText);
            alertDialog.setOkButtonText(okText);
            alertDialog.setOkClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The isAdded check skips dismissing a dialog that is no longer attached.
                    if (alertDialog.isAdded())
                        alertDialog.dismiss();
                    // Если интент для этой активити, закрываем ее
                    if (App.getApplicationSettings().getSelfTestState() == 400) {
                        Intent activityIntent = getIntent();
                        if (activityIntent != null && START_SELF_TESTS.equals(activityIntent.getAction())) {
                            finish();
                        }
                    }
                }
            });
            alertDialog.show(getSupportFragmentManager(), SELF_TESTING_DIALOG);
        }
    }

    /**
     * The run-for-result flag depends on how the activity was launched, not on what triggered this
     * call, so the media button also uses it in an activity opened with START_MEDIA_TEST.
     */
    private void startMediaTest() {
        CheckMediaDialog alertDialog = new CheckMediaDialog();
        if (START_MEDIA_TEST.equals(getIntent().getAction())) {
            alertDialog.setRunForResult(true);
        }
        alertDialog.show(getSupportFragmentManager(), "test_media_features");
    }

    private void changeLanguage() {
        ChangeLanguageDialog changeLanguageDialog = new ChangeLanguageDialog();
        changeLanguageDialog.show(getSupportFragmentManager(), "select_language");
    }

    private void openProxySettings() {
        ProxySelectDialog proxySelectDialog = new ProxySelectDialog();
        proxySelectDialog.show(getSupportFragmentManager(), "proxy_settings");
    }

    /**
     * Imports each XML file in the Orders directory as an order with its form, quotas, survey
     * points and attachments, counting successes and failures per file, so one bad file does not
     * stop the rest.
     */
    private void loadOrdersFormSD() {

        File ordersDir = App.getDirectory("/Orders");
        if (ordersDir.exists() && ordersDir.canRead()) {

            File[] orders = ordersDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File file, String s) {
                    // Matches ".xml" anywhere in the name, so a file named "a.xml.bak" is picked
                    // up too.
                    return s.contains(".xml");
                }
            });

            // No matching file is reported as an empty directory.
            if (orders.length == 0) {
                Toast.makeText(this, "Directory '" + ordersDir.getAbsolutePath() + "' empty", Toast.LENGTH_LONG).show();
            } else {

                int goodLoaded = 0, badLoaded = 0;
                Document document;
                for (File order : orders) {
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // Запрещаем DOCTYPE, если парсер это поддерживает
                        try {
                            // Not every parser supports this feature; if it is rejected, the
                            // exception is ignored and parsing goes on with default settings.
                            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        BufferedInputStream in = new BufferedInputStream(new FileInputStream(order));
                        document = db.parse(in);
                        document.normalize();

                        Element formXmlElement = (Element) document.getElementsByTagName("FormXml").item(0);
                        String formJson = TemplateXmlParser.convertFormToJson(formXmlElement);

                        // A missing ProjectType means a classic project.
                        String projectType = XmlMethods.getChildValue("ProjectType", formXmlElement);
                        if (projectType == null) {
                            projectType = "classic";
                        }

                        Element orderXmlElement = (Element) document.getElementsByTagName("OrderXml").item(0);
                        // The order is parsed for the current user id from App.getAuth.
                        Order parsedOrder = new TemplateXmlParser().parse(orderXmlElement, App.getAuth().getId());
                        parsedOrder.setProjectType(projectType);

                        SurveyPointInfo surveyPointInfo = null;
                        // Survey projects also carry survey points. The order's type is then
                        // replaced by ProjectSurveyType and the quota field list is stored on the
                        // order as JSON, while the local projectType keeps "survey" for the check
                        // further down.
                        if (projectType.equals("survey")) {
                            surveyPointInfo = SurveyPointsHelper.parse(formXmlElement, parsedOrder.getId());
                            parsedOrder.setProjectType(XmlMethods.getChildValue("ProjectSurveyType", formXmlElement));
                            parsedOrder.setSurveyQuotaFieldsJson(new Gson().toJson(surveyPointInfo.quotaFields));
                        }

                        OrderDAO orderDAO = DatabaseHelperFactory.GetHelper().getOrderDAO();
                        QuotaDAO quotaDAO = DatabaseHelperFactory.GetHelper().getQuotaDAO();
                        FormSourceDAO formSourceDAO = DatabaseHelperFactory.GetHelper().getFormSourceDAO();

                        // Создаем заказ в БД
                        orderDAO.createOrUpdate(parsedOrder);

                        // Pairs the form JSON with the order id and template id it belongs to.
                        FormSource formSource = new FormSource(parsedOrder.getId(), parsedOrder.getTemplateId(), formJson);

                        // Чистим прежнюю запись по шаблону заказа и добавляем шаблон
                        formSourceDAO.deleteForOrder(parsedOrder.getId(), parsedOrder.getTemplateId());
                        formSourceDAO.createOrUpdate(formSource);

                        // Quotas are read from the form and saved in one batch; the same list
                        // feeds the survey grouping below.
                        List<Quota> quotas = Quota.parse(formXmlElement, parsedOrder.getId());
                        quotaDAO.createOrUpdateBatch(quotas);

                        if (projectType.equals("survey") && surveyPointInfo != null) {
                            SurveyPointDAO pointDAO = DatabaseHelperFactory.GetHelper().getSurveyPointDAO();

                            // Groups quotas by field id: quotas q1, q2 for field f1 and q3 for
                            // field f2 become {f1: [q1, q2], f2: [q3]}, the shape that
                            // calculateFreeCellsAmount takes.
                            Map<String, List<Quota>> parsedQuotaMap = new HashMap<>();

                            for (Quota quota : quotas) {
                                String surveyFieldId = quota.getFieldId();

                                List<Quota> quotasForFieldId;
                                if (parsedQuotaMap.containsKey(surveyFieldId)) {
                                    quotasForFieldId = parsedQuotaMap.get(surveyFieldId);
                                } else {
                                    quotasForFieldId = new ArrayList<>();
                                    parsedQuotaMap.put(surveyFieldId, quotasForFieldId);
                                }
                                quotasForFieldId.add(quota);
                            }

                            // Existing points keyed by point id. Each match is removed as new
                            // points are processed, so whatever remains at the end is absent from
                            // the new template.
                            Map<String, SurveyPoint> oldPoints = new HashMapDefault<>();

                            //загружаем существующие точки из базы
                            List<SurveyPoint> dbSurveyPoints = pointDAO.getByOrderId(parsedOrder.getId());
                            if (dbSurveyPoints != null && !dbSurveyPoints.isEmpty()) {
                                for (SurveyPoint surveyPoint : dbSurveyPoints) {
                                    oldPoints.put(surveyPoint.getPointId(), surveyPoint);
                                }
                            }

                            for (SurveyPoint parsedSurveyPoint : surveyPointInfo.surveyPoints) {
                                //рассчитываем на основании квот в каждой точке количество свободных ячеек
                                SurveyPointsHelper.calculateFreeCellsAmount(parsedSurveyPoint, parsedQuotaMap, null);

                                // Example: the database holds A and B and the file holds B and C.
                                // The new B takes over state from the old B, C is added as new,
                                // and A is left in the map and deleted below.
                                SurveyPoint oldPoint = oldPoints.remove(parsedSurveyPoint.getPointId());
                                if (oldPoint != null) {
                                    //если точка уже была в бд старую инициализируем в новой
                                    parsedSurveyPoint.initByOldPoint(oldPoint);
                                }

                                pointDAO.createOrUpdate(parsedSurveyPoint);
                            }

                            if (!oldPoints.isEmpty()) {
                                //если остались "старые" точки, то они были удалены в новом пришедшем шаблоне, удаляем их из бд
                                for (SurveyPoint surveyPoint : oldPoints.values()) {
                                    pointDAO.delete(surveyPoint);
                                }
                            }
                        }

                        // Attachments are located per order here; the download runs once after all
                        // files are processed.
                        AttachmentsParseHelper.findAttachments(formXmlElement, parsedOrder.getId());

                        // The success toast and counter are reached only when every step above
                        // succeeded for this file.
                        Toast.makeText(this, "Success loaded file '" + order.getName() + "'", Toast.LENGTH_SHORT).show();
                        goodLoaded++;
                    } catch (Exception ex) {
                        LogManager.e(TAG, "Load orders from disk error", ex);
                        Toast.makeText(this, "Error loading file '" + order.getName() + "'", Toast.LENGTH_SHORT).show();
                        badLoaded++;
                    }
                }

                // Runs once after the loop; a failure here is reported on its own and does not
                // change the success and error counts.
                try {
                    ImageHelper.getImageHelper().runAttachmentsDownloader();
                } catch (Exception ex) {
                    LogManager.e(TAG, "Download attaches error:", ex);
                    Toast.makeText(this, "Error downloading attachments", Toast.LENGTH_SHORT).show();
                }

                // Example: three files with one parse error give "success - 2, error - 1".
                Toast.makeText(this, String.format("Orders loading summary: success - %1$d, error - %2$d", goodLoaded, badLoaded), Toast.LENGTH_LONG).show();

            }
        } else {
            // Covers both a missing directory and one the app cannot read.
            Toast.makeText(this, "Directory '" + ordersDir.getAbsolutePath() + "' not found or not enough rights", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Each id maps to one action; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.sendLogToDrive:
                sendLogToGoogleDrive();
                break;
            case R.id.btnSelfTest:
                startSelfTesting(false);
                break;
            case R.id.btnTestMediaFeatures:
                startMediaTest();
                break;
            case R.id.btnChangeLanguage:
                changeLanguage();
                break;
            case R.id.btnProxySettings:
                openProxySettings();
                break;
            case R.id.sendBackupToDrive:
                sendDbBackupToGoogleDrive();
                break;

        }
    }

    /**
     * Uploads a zipped database backup. The static instance outlives activity recreation, and the
     * weak reference lets an old activity be collected while the task runs.
     */
    private static class SendDbBackupTask extends AsyncTask<Object, Object, Boolean> {
        private static SendDbBackupTask instance;

        public static SendDbBackupTask getLastInstance() {
            return instance;
        }

        /**
         * Получение задания по отправке резервной копии БД.
         *
         * @return При необходимости и отсутствии выполняющегося задачи будет создано и возвращено новое, иначе - текущее задание.
         */
        public static SendDbBackupTask getInstance() {
            // Returns a pending or running task instead of creating a second one, so only one
            // backup upload exists at a time.
            if (instance == null || instance.getStatus() == Status.FINISHED) {
                instance = new SendDbBackupTask();
            }
            return instance;
        }

        /**
         * Set through updateFragment before execute and after each recreation; onPreExecute reads
         * it, so updateFragment must be called first.
         */
        private WeakReference<SettingsActivity> wContext;
        /**
         * Stored in onPostExecute, so a new activity can run applyResults again later.
         */
        private boolean sendResult = false;

        public void updateFragment(SettingsActivity fragment) {
            wContext = new WeakReference<SettingsActivity>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // No progress dialog is shown if the activity is already gone.
            SettingsActivity a = wContext.get();
            if (a != null) {
                FragmentManager fm = a.getSupportFragmentManager();
                if (fm != null) {
                    ProgressDialogFragment dialog = new ProgressDialogFragment();
                    dialog.setMessage(a.getString(R.string.db_copy_send_message));
                    dialog.show(fm, PROGRESS_DIALOG);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean res = false;
            try {
                Context context = App.getInstance().getApplicationContext();

                // The archive is deleted only after a successful upload; after a failure or an
                // IOException it stays on disk and the task reports false.
                File backupFile = BackupManager.createBackupArchive();
                if (backupFile != null) {
                    res = GoogleDriveSender.sendZipToGoogleDrive(context, backupFile);
                    if (res) {
                        backupFile.delete();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            sendResult = aBoolean;
            applyResults();
        }

        public void applyResults() {
            // Does nothing while no activity is attached and leaves instance set, so the next
            // onCreate can call this again.
            final SettingsActivity a = wContext.get();
            if (a != null) {
                final FragmentManager fm = a.getSupportFragmentManager();
                if (fm != null) {
                    Fragment f = fm.findFragmentByTag(PROGRESS_DIALOG);
                    // dismissAllowingStateLoss is used because results may arrive after the
                    // activity has saved its state.
                    if (f != null && f.isAdded()) {
                        ((ProgressDialogFragment) f).dismissAllowingStateLoss();
                    }
                    if (sendResult) {
                        Toast.makeText(a, R.string.db_copy_send_message_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(a, R.string.db_copy_send_message_fail, Toast.LENGTH_LONG).show();
                    }
                    // Clearing instance marks the result as delivered, so a later recreation does
                    // not show the toast again.
                    SendDbBackupTask.instance = null;
                }
            }
        }
    }

    /**
     * Collects a diagnostic log, uploads it, and on failure offers to send the file another way.
     * It uses the same static instance and rebinding scheme as SendDbBackupTask.
     */
    private static class SendLogTask extends AsyncTask<Object, Object, Boolean> {
        private static SendLogTask instance;

        public static SendLogTask getLastInstance() {
            return instance;
        }

        /**
         * Получение задания по отправке файла журнала системы с последующей очисткой таблицы "журнала системы".
         *
         * @return При необходимости и отсутствии выполняющегося задачи будет создано и возвращено новое, иначе - текущее задание.
         */
        public static SendLogTask getInstance() {
            if (instance == null || instance.getStatus() == Status.FINISHED) {
                instance = new SendLogTask();
            }
            return instance;
        }

        private WeakReference<SettingsActivity> wContext;
        /**
         * Kept after the upload, so applyResults can attach it to a share intent when the upload
         * fails.
         */
        private File fileForSendToGD = null;
        private boolean sendLogResult = false;

        public void updateFragment(SettingsActivity fragment) {
            wContext = new WeakReference<SettingsActivity>(fragment);
        }

        @Override
        protected void onPreExecute() {
            SettingsActivity a = wContext.get();
            if (a != null) {
                FragmentManager fm = a.getSupportFragmentManager();
                if (fm != null) {
                    ProgressDialogFragment dialog = new ProgressDialogFragment();
                    dialog.setMessage(a.getString(R.string.application_log_send_message));
                    dialog.show(fm, PROGRESS_DIALOG);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = App.getInstance().getApplicationContext();

            // Order in the file: network test log, blank line, main device information, blank
            // line, current status.
            List<String> textLog = TestConnection.getNetworkTestConnectionLog(context).getLog();
            List<String> test = LogManager.getMainInformation(context);
            List<String> status = LogManager.getCurrentStatus();
            textLog.add("\n");
            textLog.addAll(test);
            textLog.add("\n");
            textLog.addAll(status);

            fileForSendToGD = LogManager.getLogFile(context, textLog);

            boolean logSend;
            // No file means nothing to upload, which counts as a failure.
            if (fileForSendToGD == null) {
                logSend = false;
            } else {
                logSend = GoogleDriveSender.sendTextToGoogleDrive(context, fileForSendToGD);
            }

            // Only a successful upload clears the log table, so a failed attempt keeps the entries
            // for another try.
            if (logSend) {
                fileForSendToGD.deleteOnExit();
                try {
                    LogDAO.getInctanse(context).ClearLog();
                } catch (SQLException e) {
                    LogManager.logError(TAG, "Can't clear log:", e);
                }
            }
            return logSend;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            sendLogResult = aBoolean;
            applyResults();
        }

        public void applyResults() {
            final SettingsActivity a = wContext.get();
            if (a != null) {
                final FragmentManager fm = a.getSupportFragmentManager();
                if (fm != null) {
                    final Fragment f = fm.findFragmentByTag(PROGRESS_DIALOG);
                    if (f != null && f.isAdded()) {
                        ((ProgressDialogFragment) f).dismissAllowingStateLoss();
                    }

                    // Success shows a confirmation dialog. Failure with a file opens a share
                    // chooser prefilled with a fixed recipient and a subject that includes the
                    // application key; failure without a file shows a toast.
                    if (sendLogResult) {
                        // showSystemLogSendSuccessDialog
                        SystemLogSendSuccessDialog logDialog = new SystemLogSendSuccessDialog();
                        logDialog.show(fm, "LogSendSuccessDialog");
                    } else {
                        if (fileForSendToGD != null) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                            intent.putExtra(Intent.EXTRA_SUBJECT, a.getString(R.string.application_log_from_format, App.getApplicationKey()));
                            // From API 23 the file is shared as a content URI through the app's
                            // FileProvider authority; older versions pass a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        App.getInstance().getApplicationContext(),
                                        "com.IxbeVex.SimpleForms.fileProvider", fileForSendToGD));
                            } else {
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileForSendToGD));
                            }
                            a.startActivity(Intent.createChooser(intent, a.getString(R.string.application_log_send_chose_method_dialog)));
                        } else {
                            Toast.makeText(a, R.string.application_log_sent_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                    SendLogTask.instance = null;
                }
            }
        }
    }
}
