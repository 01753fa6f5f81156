/*
 * Runs one interview-filling session. Once DocumentManagerService is bound, the activity takes the
 * service's Interview and walks a pre-fill state machine: permissions, media feature test, then
 * the audio recorder and free-space check. After that it shows the current question as three
 * fragments: a top panel, an answer view and a command panel. Fragments and dialogs post integer
 * codes to the static QuestionHandler, which calls the live instance; navigation, validation,
 * fullscreen, media overlays and font changes all end in RefreshFragments or recreateFragments.
 * Ids, modes, view type, fill state and the finished-question bundle are kept in the
 * saved-instance Bundle, while the Interview itself stays in the service. A repeating runnable
 * autosaves answers, a kiosk timer restarts the session after idle time, and a layout listener
 * detects the soft keyboard to show a helper panel.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateQuotasTask;
import com.IxbeVex.SimpleForms.Dialogs.AudioAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Dialogs.KioskModeExit;
import com.IxbeVex.SimpleForms.Dialogs.TextSizeApplyDialog;
import com.IxbeVex.SimpleForms.Dialogs.TextSizeSelectorDialog;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.NoActionBarActivityBase;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SettingsActivity;
import com.IxbeVex.SimpleForms.Tools.AndroidBug5497Workaround;
import com.IxbeVex.SimpleForms.View.ExtFrameLayout;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.CheckQuest;
import com.IxbeVex.SimpleForms.model.CommentQuest;
import com.IxbeVex.SimpleForms.model.DateQuest;
import com.IxbeVex.SimpleForms.model.DigitalQuest;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.NetQuest;
import com.IxbeVex.SimpleForms.model.NumberQuest;
import com.IxbeVex.SimpleForms.model.RankQuest;
import com.IxbeVex.SimpleForms.model.ScaleQuest;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.TextQuest;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.FieldType;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Backup.BackupManager;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own ServiceConnection, so onServiceConnected and onServiceDisconnected here follow
 * the bindService call made in onResumeSafely. As AudioAlertDialogListener it receives the button
 * chosen in audio alert dialogs. As IKeyboardOverlay it lets answer fragments hand over and show a
 * keyboard helper panel.
 */
public class InterviewMainActivity extends NoActionBarActivityBase implements ServiceConnection, AudioAlertDialog.AudioAlertDialogListener, IKeyboardOverlay {

    private static final String TAG = "SF_InterviewActivity";
    /**
     * Serves as the saved-state key for the finished-question bundle and as the fingerprint given
     * to the InterviewFinished fragment built from that bundle.
     */
    private static final String LAST_QUESTION = "LAST_QUESTION";

    /**
     * These keys are read from the starting Intent on a fresh start and reused as keys in the
     * saved-instance Bundle, so onCreate and onSaveInstanceState must agree on them.
     */
    public static final String EXTRA_TEST_MODE = "EXTRA_TEST_MODE";
    public static final String EXTRA_KIOSKMODE = "EXTRA_KIOSKMODE";
    public static final String EXTRA_DEMOTEMPLATE = "EXTRA_DEMOTEMPLATE";
    public static final String EXTRA_ORDER_ID = "EXTRA_ORDER_ID";
    public static final String EXTRA_SURVEYPOINT_ID = "EXTRA_SURVEYPOINT_ID";
    public static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID";
    public static final String EXTRA_RESPONDENT_VIEW_MODE = "EXTRA_RESPONDENT_VIEW_MODE";
    public static final String EXTRA_SKIP_GREETING = "EXTRA_SKIP_GREETING";

    public static final String EXTRA_FULLSCREEN = "EXTRA_FULLSCREEN";
    public static final String EXTRA_IMAGES_TO_SHOW = "EXTRA_IMAGES_TO_SHOW";

    public static final String EXTRA_FILL_STATE = "EXTRA_FILL_STATE";
    
    private static final String EXTRA_PREV_QUESTION_FONTSIZE = "EXTRA_PREV_QUESTION_FONTSIZE";
    private static final String EXTRA_CURR_QUESTION_FONTSIZE = "EXTRA_CURR_QUESTION_FONTSIZE";

    public static final String INTENT_FILTER_INTERVIEW_FILLING = "INTENT_FILTER_INTERVIEW_FILLING";

    /**
     * Message codes handled by QuestionHandler. Their values must stay distinct from the second
     * group declared after the handler (1, 10-12, 20-25, 30, 40-42, 50, 60, 61, 70, 80, 81).
     */
    public static final int INTERVIEW_EXIT = 2;
    public static final int REFRESH_QUESTION = 5;
    public static final int VALIDATE_ANSWER =  6;
    /**
     * Also used as a delay: kioskModeTimerTask posts KIOSK_MODE_TIME_OUT_NEW_INTERVIEW after this
     * many milliseconds (500 ms).
     */
    public static final int TIME_OUT_INTERVIEW_SUSPEND = 500;
    public static final int KIOSK_MODE_TIME_OUT_NEW_INTERVIEW = 600;
    public static final int KIOSK_MODE_EXIT_DIALOG = 601;
    /**
     * Period of kioskModeTimer in milliseconds, and also the initial delay before its first run.
     */
    public static final long KIOSK_MODE_CHECK_PERIOD = 1000;
    /**
     * Carries an optional FillState in msg.obj. With no FillState, the handler advances the
     * current state by one step.
     */
    public static final int NEXT_FILL_STATE = 1000;

    /**
     * Static, so fragments and dialogs can post to it without holding the activity. Each message
     * goes to whichever instance last called setActivity in onCreate, and is dropped while there
     * is none or that instance was destroyed. All codes handled here must stay distinct from each
     * other.
     */
    public static ActivityHandler QuestionHandler = new ActivityHandler() {

        @Override
        public void handleMessage(Message msg) {

            // getActivity returns null before the first onCreate and after onDestroy clears it, so
            // late messages from dismissed dialogs or delayed posts are dropped.
            InterviewMainActivity activity = this.getActivity();
            if(activity == null) return;

            switch (msg.what) {
                case INTERVIEW_EXIT:
                	activity.CloseActivity();
                    break;
                case SHOW_EXIT_DIALOG:
                    activity.ShowExitDialog();
                    break;
                case REFRESH_QUESTION:
                    activity.recreateFragments();
                    break;
                case VALIDATE_ANSWER:
                    // A missing field id becomes an empty string. ValidateAnswer then returns
                    // early unless the current question's id is itself equal to that string.
                    if (msg.obj != null) {
                        activity.ValidateAnswer((String) msg.obj);
                    }
                    else {
                        activity.ValidateAnswer("");
                    }
                    break;
                case QUESTION_LIST:
                    activity.ShowQuestionList();
                    break;
                case SHOW_FULLSCREEN:
                    // This call is not forced, so ShowFullscreen returns at once when isFullscreen
                    // already matches.
                    activity.ShowFullscreen(true, false);
                    break;
                case CLOSE_FULLSCREEN:
                    activity.ShowFullscreen(false, false);
                    break;
                case SHOW_RESPONDENT_VIEW:
                    activity.ShowRespondentView(true);
                    break;
                case SHOW_IMAGE:
                    activity.ShowQuestionImage(true);
                    break;
                case CLOSE_IMAGE:
                    activity.ShowQuestionImage(false);
                    break;
                case SHOW_AUDIO:
                    activity.ShowQuestionAudio(true);
                    break;
                case CLOSE_AUDIO:
                    activity.ShowQuestionAudio(false);
                    break;
                case SHOW_VIDEO:
                    activity.ShowQuestionVideo(true);
                    break;
                case CLOSE_VIDEO:
                    activity.ShowQuestionVideo(false);
                    break;
                case SHOW_PAINT:
                    activity.ShowQuestionPaint(true);
                    break;
                case CLOSE_PAINT:
                    activity.ShowQuestionPaint(false);
                    break;
                case SHOW_QUESTION:
                    // Without an index the handler passes -1. ShowSelectedQuestion then keeps the
                    // current QuestionIndex and only closes the question list.
                    int index = -1;
                    if (msg.obj != null) {
                        index = (Integer) msg.obj;
                    }
                    activity.ShowSelectedQuestion(index);
                    break;
                case QUESTION_READY:
                    // счётчик для ожидания загрузки данных во фрагментах вопроса
                    activity.fragmentsWaitCounter--;
                    // RefreshFragments sets the counter to 3. Each of the top, answer and bottom
                    // fragments posts QUESTION_READY once its data is loaded, so the answer panel
                    // becomes visible after the third message. Using <= 0 also tolerates extra
                    // messages.
                    if (activity.fragmentsWaitCounter <= 0) {
                        activity.findViewById(R.id.pnlQAnswer).setVisibility(View.VISIBLE);
                        View pnl_fs = activity.findViewById(R.id.pnlFullScreen);
                        pnl_fs.setVisibility(View.GONE);
                        ViewGroup viewGroup = (ViewGroup) pnl_fs;
                        viewGroup.removeView(viewGroup.findViewById(R.id.pnlQuestionRenderSplash));
                        // полноэкранный режим восстанавливается после построения ответа
                        if (activity.isFullscreen) {
                            // The call is forced because isFullscreen is already true. A plain
                            // call would return immediately and leave the close button and
                            // top-panel fullscreen state unbuilt.
                            activity.ShowFullscreen(true, true);
                        }
                    }

                    break;
                case QUESTION_ANSWER_SHOW_IMAGE:
                    // The attachments arrive as a parcelable list under the "Images" key. They are
                    // stored in imagesToShow so the image overlay can be rebuilt after recreation.
                    activity.imagesToShow = msg.getData().getParcelableArrayList("Images");
                    activity.ShowImageFromList();
                    break;
                case QUESTION_SET_FONT_SIZE:

                    // A message without a size gives -1, which never triggers the apply-to-all
                    // dialog, because the check below requires a positive size.
                    int fontSize = -1;
                    if (msg.obj != null) {
                        fontSize = (Integer) msg.obj;
                    }

                    activity.newFontSize_CurrQuestion = fontSize;

                    // The dialog offers to apply a size when the same size was chosen on two
                    // consecutive questions. ValidateAnswer moves the current choice into
                    // newFontSize_PrevQuestion on each step forward. Example: size 18 is picked on
                    // question 3, the interviewer moves on, then 18 is picked on question 4; Prev
                    // == Curr == 18, so the dialog appears.
                    if (activity.newFontSize_CurrQuestion > 0 && activity.newFontSize_PrevQuestion == activity.newFontSize_CurrQuestion) {
                        TextSizeApplyDialog dialog = new TextSizeApplyDialog();
                        dialog.selectedFontSize = fontSize;
                        dialog.interview = activity.Interview;
                        dialog.show(activity.getSupportFragmentManager(), "ApplyTextSize");
                        activity.newFontSize_PrevQuestion = -1; //обнулим чтобы второй раз не появился
                        LogManager.d(TAG, "Show dialog");
                    }
                        
                    // The size is stored on the current question and all three panels are rebuilt,
                    // so the new theme chosen from the size in RefreshFragments takes effect.
                    activity.Interview.updateCurrentQuestionFontSize(fontSize);
                    activity.recreateFragments();
                    break;
                case QUESTION_ANSWER_DISABLE:
                    // The argument is inverted. DISABLE passes false, which greys out and disables
                    // the answer area; ENABLE passes true, which restores it.
                    activity.temporaryDisableQuestion(false);
                    break;
                case QUESTION_ANSWER_ENABLE:
                    activity.temporaryDisableQuestion(true);
                    break;
                case MARK_ATTACHMENT_AS_VIEWED:
                    String attachmentUrl = (String) msg.obj;
                    // The viewed attachment is recorded against the id of the question currently
                    // shown, not against any id carried in the message.
                    activity.Interview.setAttachmentAsViewed(activity.QuestionItem.getId(), attachmentUrl);
                    break;
                case TIME_OUT_INTERVIEW_SUSPEND:
                    // The recorder is released before finish() so it does not keep capturing once
                    // the activity closes.
                    AudioEncoder.getAudioRecorder().releaseRecorder();
                    activity.finish();
                    break;
                case KIOSK_MODE_TIME_OUT_NEW_INTERVIEW:
                    activity.KioskModeTimeOut();
                    break;
                case KIOSK_MODE_EXIT_DIALOG:
                    activity.ShowKioskExitDialog();
                    break;
                case NEXT_FILL_STATE:
                    // An explicit FillState in msg.obj replaces the current state outright.
                    // Otherwise only the listed states advance: PERMISSONS_EXPLANATION goes to
                    // MEDIATEST, MEDIATEST and MEDIATEST_RESULT go to MEDIA_INIT, and MEDIA_INIT
                    // and MEDIA_SHOWN go to INTERVIEW. NEW, PERMISSONS_REQUEST, MEDIATEST_SHOWN,
                    // ABORT and INTERVIEW stay as they are.
                    if (msg.obj != null && msg.obj instanceof FillState) {
                        activity.fillState = (FillState) msg.obj;
                    } else {
                        switch (activity.fillState) {
                            case PERMISSONS_EXPLANATION:
                                activity.fillState = FillState.MEDIATEST;
                                break;
                            case MEDIATEST:
                            case MEDIATEST_RESULT:
                                activity.fillState = FillState.MEDIA_INIT;
                                break;
                            case MEDIA_INIT:
                            case MEDIA_SHOWN:
                                activity.fillState = FillState.INTERVIEW;
                                break;
                        }
                    }
                    // RefreshFragments calls beforeFillDialogs again until the state reaches
                    // INTERVIEW. Each pre-fill step therefore finishes by posting NEXT_FILL_STATE,
                    // either directly or from a dialog button.
                    activity.RefreshFragments();
                    break;
            }
        }
    };
    /**
     * Second group of QuestionHandler message codes. Adding a code here requires checking it
     * against INTERVIEW_EXIT through NEXT_FILL_STATE above.
     */
    public static final int SHOW_EXIT_DIALOG = 1;
	public static final int QUESTION_LIST = 10;
	public static final int SHOW_QUESTION = 11;
    public static final int QUESTION_READY = 12;

    public static final int SHOW_IMAGE = 20;
    public static final int CLOSE_IMAGE = 21;
    public static final int SHOW_VIDEO = 22;
    public static final int CLOSE_VIDEO = 23;
    public static final int SHOW_AUDIO = 24;
    public static final int CLOSE_AUDIO = 25;
    public static final int MARK_ATTACHMENT_AS_VIEWED = 50;
    public static final int SHOW_PAINT = 80;
    public static final int CLOSE_PAINT = 81;

    public static final int QUESTION_ANSWER_SHOW_IMAGE = 70;
	
	public static final int SHOW_FULLSCREEN = 40;
	public static final int CLOSE_FULLSCREEN = 41;
    public static final int SHOW_RESPONDENT_VIEW = 42;
	
	public static final int QUESTION_SET_FONT_SIZE = 30;

    public static final int QUESTION_ANSWER_DISABLE = 60;
    public static final int QUESTION_ANSWER_ENABLE = 61;

    /**
     * Request codes: the first is used for the runtime permission request, the second when
     * launching the media-feature test in SettingsActivity.
     */
    public static final int REQUEST_CODE_PERMISSION_REQUEST = 239;
    public static final int REQUEST_CODE_MEDIA_TEST = 240;

    /**
     * Result codes that AudioAlertDialog returns through onAudioAlertDialogClick. INTERVIEW_EXIT
     * is also passed to that dialog as an OK result code.
     */
    public static final int CONTINUE_WITH_OUT_AUDIO = 1101;
    public static final int TRY_REINITIALIZE = 1102;
    public static final int FREE_SPACE_8HOURS_NOT_ENOUGH = 1103;

    /**
     * Pre-fill steps in the order they run: NEW, then PERMISSONS_REQUEST while the system prompt
     * is open, PERMISSONS_EXPLANATION for permanently denied permissions, MEDIATEST,
     * MEDIATEST_SHOWN while the test activity runs, MEDIATEST_RESULT, MEDIA_INIT, MEDIA_SHOWN
     * while an audio dialog is open, and finally INTERVIEW. ABORT is entered from MEDIATEST_RESULT
     * when a required test still fails.
     */
    public enum FillState {
        NEW,
        PERMISSONS_REQUEST,
        PERMISSONS_EXPLANATION,
        MEDIATEST,
        MEDIATEST_SHOWN,
        MEDIATEST_RESULT,
        MEDIA_INIT,
        MEDIA_SHOWN, //показан диалог о проблемах с аудиозаписью
        ABORT,
        INTERVIEW
    }

    /**
     * Holds the same object as service.Interview. It is null until onServiceConnected accepts a
     * form, and StopInterview sets it to null again so the autosave and handler paths that check
     * it stop acting.
     */
    protected Interview Interview;
	
	protected App ApplicationInstance;
	
    protected String orderId = "";
    protected String surveyPointId = "";
    protected String documentId = "";
	/**
	 * Tells which screen or overlay is open. It is saved across recreation, so RefreshFragments
	 * and the back key can reopen or close the right view.
	 */
	protected int CurrentViewType = VIEW_ANSWER;
	protected IQuestItem QuestionItem;
	/**
	 * When true, StopInterview deletes an unfinished form instead of saving it as incomplete. It
	 * is set when the interviewer chooses to stop from an audio or media-test abort.
	 */
	private boolean ignoreIncompleteSetting = false;
	
	private static final int VIEW_ANSWER= 0;
	private static final int VIEW_QLIST = 1;
	private static final int VIEW_IMAGE = 2;
	private static final int VIEW_VIDEO = 3;
	private static final int VIEW_AUDIO = 4;
    private static final int VIEW_PAINT = 5;
    private static final int VIEW_LAST_QUESTION = 6;

    /**
     * Down time of the last back key press. It is static and compared on key up to ignore presses
     * held 2000 ms or longer.
     */
    private static long back_key_down_time = 0;

	private boolean isTestMode, isSkipGreeting;
    private boolean isRespondentViewMode, isFullscreen;
    private boolean isDemoMode;
    private boolean isKioskMode;

	DocumentManagerService service;
	boolean isServiceConnected = false;
	/**
	 * Accumulates every bindService result with |=, so onDestroy calls unbindService only after a
	 * bind has succeeded.
	 */
	boolean wasBindAttempt = false;
    boolean isRestoreInstance = false;

	/**
	 * Created in onServiceConnected, so it is null before the first connection and again after
	 * onServiceDisconnected. It runs the autosave runnable and the delayed rebuild in
	 * recreateFragments.
	 */
	protected Handler interviewTasks;

	public static final String VIEWSTATE = "VIEWSTATE";

	/**
	 * Keeps the finished LastQuest once the form reaches its end. While it is set, onCreate
	 * switches to VIEW_LAST_QUESTION and onServiceConnected only redraws the finished screen.
	 */
	private Bundle lastQuestBundle;

	/**
	 * Counts fragments that have not yet posted QUESTION_READY. Autosave skips while it is above
	 * zero.
	 */
	protected int fragmentsWaitCounter = 0;
    protected ArrayList<Attach> imagesToShow;
	/**
	 * Prev holds the size chosen on the previous question and Curr the size chosen on the current
	 * one. -1 means none, and both are saved across recreation.
	 */
	public int newFontSize_PrevQuestion = -1, newFontSize_CurrQuestion = -1;
    /**
     * Rebuilt on each RefreshFragments with the top, bottom and answer fragments.
     * ShowRespondentView toggles each of them.
     */
    protected List<InterviewBaseFragment> interviewFragments;
	protected InterviewBaseFragment currentQuestionFragment;

    private FrameLayout pnlKeyboardOverlay;
	private View mKeyboardHelpPanel;

    /**
     * Created only in kiosk mode. Its onResume and onPause follow window attach and activity
     * pause.
     */
    private AndroidBug5497Workaround softInputAssist;

    private FillState fillState;

    private Timer kioskModeTimer;
    private static boolean wasHide = false;
    /**
     * Largest visible window-frame height seen so far, in pixels. It is reset to 0 on each window
     * attach and relearned by the layout listener.
     */
    private static int screenHeight = 0;
    private static boolean wasForceFullScreen = false;

    /**
     * Set from checkSelfPermission on connect and updated from the permission result. Audio
     * recording and the media tests are considered only for granted features.
     */
    private boolean permissionRecordAudioGranted;
    private boolean permissionCameraGranted;

    /**
     * Readable names of permissions that were denied and may no longer be requested. The
     * explanation dialog lists them and then clears the list.
     */
    private List<String> explanationPermissionsNames = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The interview theme must be applied before super.onCreate and setContentView, or the
        // layout would be inflated with the previous theme.
        ApplicationInstance = App.getInstance();
        setTheme(ApplicationInstance.CurrentInterviewTheme);
		super.onCreate(savedInstanceState);

        // Registers this instance as the target of the shared handler. After a recreation, the
        // newer instance registers here before the old one is destroyed.
        QuestionHandler.setActivity(this);

        Intent serviceIntent = new Intent(this, DocumentManagerService.class);
		
		// On a fresh start the parameters come from the Intent and the pre-fill machine starts at
		// NEW. On recreation everything is read back from the Bundle instead.
		if (savedInstanceState == null) {

            orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
            isDemoMode = getIntent().getBooleanExtra(EXTRA_DEMOTEMPLATE, false);
            isTestMode = getIntent().getBooleanExtra(EXTRA_TEST_MODE, false);
            isKioskMode = getIntent().getBooleanExtra(EXTRA_KIOSKMODE, false);
            documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);
            isSkipGreeting = getIntent().getBooleanExtra(EXTRA_SKIP_GREETING, false);
            surveyPointId = getIntent().getStringExtra(EXTRA_SURVEYPOINT_ID);
            fillState = FillState.NEW;
            
            // The service is started with the NEW_INTERVIEW action only on a fresh start. A
            // restored activity reattaches to the service's existing Interview when it binds.
            serviceIntent.putExtra("ACTION", DocumentManagerService.NEW_INTERVIEW);
            startService(serviceIntent);

		}
		else {
			// Restore instance state 
            LogManager.v(TAG, "Restore saved instance");
            isRestoreInstance = true;
			orderId = savedInstanceState.getString(EXTRA_ORDER_ID);
            surveyPointId = savedInstanceState.getString(EXTRA_SURVEYPOINT_ID);
            // Restoring fillState lets the pre-fill machine resume where it stopped, so permission
            // or media-test dialogs are not repeated after rotation.
            fillState = (FillState)savedInstanceState.getSerializable(EXTRA_FILL_STATE);
			CurrentViewType = savedInstanceState.getInt(VIEWSTATE);
            isDemoMode = savedInstanceState.getBoolean(EXTRA_DEMOTEMPLATE, false);
            isTestMode = savedInstanceState.getBoolean(EXTRA_TEST_MODE, false);
            isKioskMode = savedInstanceState.getBoolean(EXTRA_KIOSKMODE, false);
            isFullscreen = savedInstanceState.getBoolean(EXTRA_FULLSCREEN, false);
            isRespondentViewMode = savedInstanceState.getBoolean(EXTRA_RESPONDENT_VIEW_MODE, false);
			newFontSize_PrevQuestion = savedInstanceState.getInt(EXTRA_PREV_QUESTION_FONTSIZE, -1);
            newFontSize_CurrQuestion = savedInstanceState.getInt(EXTRA_CURR_QUESTION_FONTSIZE, -1);
            imagesToShow = savedInstanceState.getParcelableArrayList(EXTRA_IMAGES_TO_SHOW);
            documentId = savedInstanceState.getString(EXTRA_DOCUMENT_ID);
            lastQuestBundle = savedInstanceState.getBundle(LAST_QUESTION);
		}

        // Kiosk sessions run fullscreen and keep the screen on.
        if (isKioskMode) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

		setContentView(R.layout.interview_main);

        pnlKeyboardOverlay = (FrameLayout) findViewById(R.id.pnlKeyboardOverlay);

        interviewFragments = new ArrayList<>();

        if (isKioskMode) {
            softInputAssist = new AndroidBug5497Workaround(this);
        }

        // A finished form is shown again from its saved bundle, without needing the service's
        // Interview.
        if (lastQuestBundle != null) CurrentViewType = VIEW_LAST_QUESTION;

        // Receives AUDIO_MUTE notices. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(INTENT_FILTER_INTERVIEW_FILLING));
	}

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LogManager.v(TAG,"MainActivity onServiceConnected");

        // The service, not the activity, owns the Interview. A recreated activity therefore finds
        // service.Interview already set and skips creating a new one below.
        this.service = ((DocumentManagerService.SelfBinder) service).getService();
        if (lastQuestBundle != null){ // анкета уже завершена
            RefreshFragments();
            return;
        }

        // если сервис был уже проинициализирован - не надо его опять запускать
        if (!TextUtils.isEmpty(orderId) && this.service.Interview == null) {
            if (!TextUtils.isEmpty(documentId)) {
                // A document id means an interrupted document is resumed; without one, a new form
                // is created for the order, survey point, test mode and kiosk mode.
                this.service.Interview = TemplateScreen.resumeInterruptedInterview(documentId, isKioskMode);
            }
            else {
                this.service.Interview = TemplateScreen.interviewButton(orderId, isTestMode, surveyPointId, isKioskMode);
            }

            if (this.service.Interview != null) {
                this.service.Interview.skipGreetingText = isSkipGreeting;
                // A new random fingerprint marks a new question state. Fragments whose stored
                // fingerprint differs from it are replaced in RefreshFragments.
                this.service.QuestionFingerprint = UUID.randomUUID().toString();

                App.getInstance().setNeedShowRespondentViewDialog(true);

                // Comment fields are expanded only while the order has fewer good documents than
                // the quota. Example: quota 10 with 10 good documents gives allowComments false,
                // while 9 keeps it true. A quota of 0 or less skips the check.
                int commentsQuota = App.getApplicationSettings().getCommentsQuota();
                boolean allowComments = true;
                if (commentsQuota > 0) {
                    int goodCount = TemplateScreen.GetGoodCountByOrderId(orderId);
                    LogManager.d(TAG, "Comments settings is: " + commentsQuota + ", documents: " + goodCount);
                    if (goodCount >= commentsQuota) {
                        allowComments = false;
                    }
                }

                this.service.Interview.needExpandComments = allowComments;
            }
        }
		// демо-режим
		if (TextUtils.isEmpty(orderId) && isDemoMode && this.service.Interview == null) {
            this.service.Interview = TemplateScreen.startDemoInterview();

            if (this.service.Interview != null) {
                this.service.QuestionFingerprint = UUID.randomUUID().toString();
                App.getInstance().setNeedShowRespondentViewDialog(true);
                this.service.Interview.needExpandComments = true;
            }
		}

        if  (this.service.Interview == null) {
            //шаблон не найден
            Toast.makeText(getApplicationContext(),	R.string.template_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (this.service.Interview.getLongestBranchLength() == 0) {
            //в базе что-то испортили - в шаблоне нет вопросов
            Toast.makeText(getApplicationContext(),	R.string.template_corrupted, Toast.LENGTH_LONG).show();
            LogManager.writeLog(getApplicationContext(), App.getAuth(), "Can't start interview, no questions in form for order id: " + orderId);
            finish();
            return;
        }

        // Only a form that passed both checks above is adopted. Setting isServiceConnected stops
        // onResumeSafely from binding again.
        Interview = this.service.Interview;
        isServiceConnected = true;
        documentId = Interview.getDocumentId();

        // The background watcher is switched off while the interview is on screen; onPause
        // switches it back on.
        this.service.updateBackgroundWatcher(false);

        // Fine location is always requested when missing. Audio and camera are added only when the
        // form has audio or photo questions and the permission is not yet granted.
        List<String> needToGrandPermissionsList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 16) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needToGrandPermissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            permissionRecordAudioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            permissionCameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (Interview.hasAudioQuestion() && !permissionRecordAudioGranted)  {
                needToGrandPermissionsList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (Interview.hasPhotoQuestion() && !permissionCameraGranted)  {
                needToGrandPermissionsList.add(Manifest.permission.CAMERA);
            }
         }

        // The pre-fill machine starts only on the first connect. With permissions missing it waits
        // in PERMISSONS_REQUEST, which beforeFillDialogs ignores, until onRequestPermissionsResult
        // posts the next state.
        if (fillState == FillState.NEW) {
            fillState = FillState.MEDIATEST;
            if (!needToGrandPermissionsList.isEmpty()) {
                fillState = FillState.PERMISSONS_REQUEST;
                LogManager.writeLog(String.format("Missed permissions: %s", TextUtils.join(", ", needToGrandPermissionsList)));
                ActivityCompat.requestPermissions(this, needToGrandPermissionsList.toArray(new String[0]), REQUEST_CODE_PERMISSION_REQUEST);
            }
        }

        // While fillState is not INTERVIEW, this only runs the current pre-fill step.
        RefreshFragments();

        interviewTasks = new Handler();
        // First autosave runs after 5 s. The runnable then reposts itself every 10 s.
        interviewTasks.postDelayed(saveInterviewAnswers, TimeUnit.SECONDS.toMillis(5));

        if (isKioskMode){
            // A single timer is created per instance. It checks idle time every second and is
            // cancelled in onDestroy.
            if (kioskModeTimer == null) {
                kioskModeTimer = new Timer();
                kioskModeTimer.schedule(kioskModeTimerTask, KIOSK_MODE_CHECK_PERIOD, KIOSK_MODE_CHECK_PERIOD);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_CODE_PERMISSION_REQUEST) {
            // Defaults to the explanation step. It drops to MEDIATEST when nothing needs
            // explaining.
            FillState nextState = FillState.PERMISSONS_EXPLANATION;
            // An empty result means the request was interrupted; the state moves on to
            // MEDIATEST.
            if (grantResults.length == 0) {
                LogManager.writeLog("Permission request cancelled");
                nextState = FillState.MEDIATEST;
            } else {
                explanationPermissionsNames.clear();
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    LogManager.writeLog(String.format("Permission request for %s is %s", permission, granted ? "granted" : "denied"));
                    // A denied permission for which no rationale should be shown is listed for the
                    // explanation dialog. Permissions with no readable name are skipped.
                    if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        String explanation = getHumanPermissionString(permission);
                        if (!TextUtils.isEmpty(explanation)) {
                            explanationPermissionsNames.add(explanation);
                        }
                    }
                    if (granted && Manifest.permission.RECORD_AUDIO.equals(permission)) {
                        permissionRecordAudioGranted = true;
                    }
                    if (granted && Manifest.permission.CAMERA.equals(permission)) {
                        permissionCameraGranted = true;
                    }
                }
                if (explanationPermissionsNames.isEmpty()) {
                    nextState = FillState.MEDIATEST;
                }
            }
            // The next state goes through the handler rather than a direct call, so the transition
            // runs on the main loop like every other step.
            Message message = QuestionHandler.obtainMessage(NEXT_FILL_STATE, nextState);
            QuestionHandler.sendMessage(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MEDIA_TEST) {
            // Any result of the test activity, including cancel, moves to MEDIATEST_RESULT. That
            // step re-reads the test flags from settings instead of the result code.
            Message message = QuestionHandler.obtainMessage(NEXT_FILL_STATE, FillState.MEDIATEST_RESULT);
            QuestionHandler.sendMessage(message);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Maps a permission to its index in interview_permissions_names: camera 0, audio 1, fine
     * location 2. The array must keep that order. Any other permission returns an empty string.
     */
    private String getHumanPermissionString(String permission) {
        int position = -1;
        switch (permission) {
            case Manifest.permission.CAMERA:
                position = 0;
                break;
            case Manifest.permission.RECORD_AUDIO:
                position = 1;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                position = 2;
                break;
        }
        if (position >= 0) {
            return getResources().getStringArray(R.array.interview_permissions_names)[position];
        } else {
            return "";
        }
    }

    private void checkAvailableAudioRecording() {
        //есть ли в анкете аудиозаписи?
        //TODO if давольно "объёмно"
        if (Interview.hasAudioQuestion() && permissionRecordAudioGranted) {

            //Инициализация аудио записи
            if (!AudioEncoder.getAudioRecorder().isRecording()) {
                    // The encoder is tested and started for this document only when it is not
                    // already recording, so a recreated activity does not restart the recording.
                    AudioEncoder.getAudioRecorder().TestEncoder();
                    AudioEncoder.getAudioRecorder().run(service.Interview.getDocumentId());
            }

            DialogFragment message = null;

            // When the recorder cannot record, the dialog is shown without arguments. When it can,
            // and outside demo mode, free space is checked next.
            if (!AudioEncoder.getAudioRecorder().canRecordNow()) {
                LogManager.writeLog("AudioNotAvailable dialog was shown");
                message = new AudioAlertDialog();
            } else {
                if (!isDemoMode) {
                    try {
                        Bundle args = new Bundle();

                        long neededFreeSpace = 0;

                        // Space needed for this form is the per-question audio size times the
                        // audio questions left, capped at 28800000 bytes. Example: 2,000,000 bytes
                        // per question and 5 questions gives 10,000,000, which is below the cap.
                        long audioQuestionsRemainsToRecord = service.Interview.getAudioRecordCount();
                        long totalAvailable = FileUtil.getAudioDir().getUsableSpace();

                        //Определяем место, нужное для записи ответов на аудио вопросы этой анкеты
                        neededFreeSpace = AudioEncoder.getAudioRecorder().getOneQuestAudioSize() * audioQuestionsRemainsToRecord;
                        neededFreeSpace = Math.min(neededFreeSpace, 28800000L);

                        //места не хватит даже на эту анкету
                        if (neededFreeSpace > totalAvailable){
                            LogManager.writeLog(this, App.getAuth(), "show AudioNotEnoughFreeSpace dialog");
                            String text = getString(R.string.audio_not_enough_space_format, FileUtil.byteToMByte(neededFreeSpace), FileUtil.byteToMByte(totalAvailable));
                            args.putString("MSG", text);
                            args.putString("OK_BUTTON_TEXT", getString(R.string.btn_text_ok));
                            args.putInt("OK_RESULT_CODE", InterviewMainActivity.INTERVIEW_EXIT);

                        }else {

                            int goodToUpload = TemplateScreen.GetGoodToUploadCount(orderId);
                                        
                            Order order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
                            // Forms still to collect are the order total minus completed forms
                            // minus good forms waiting to upload. Example: 100 - (60 + 10) = 30;
                            // 10,000,000 x 30 = 300,000,000, capped to 115200000. A zero or
                            // negative count makes the need non-positive, so no dialog is shown.
                            long questsLeft = (order.getTotalCount() - (order.getCurrentCount() + (long)goodToUpload));
                            neededFreeSpace = neededFreeSpace * questsLeft;
                            neededFreeSpace = Math.min(neededFreeSpace, 115200000L);

                            //не хватит места на 8 ч рабочего дня
                            if (neededFreeSpace > totalAvailable) {
                                String text = getString(R.string.audio_small_free_space_message_format, FileUtil.byteToMByte(neededFreeSpace), FileUtil.byteToMByte(totalAvailable));
                                args.putString("MSG", text);
                                args.putString("OK_BUTTON_TEXT", getString(R.string.resume));
                                args.putInt("OK_RESULT_CODE", InterviewMainActivity.FREE_SPACE_8HOURS_NOT_ENOUGH);
                            } else {
                                // Null args means there is enough space, and no dialog is created.
                                args = null;
                            }
                        }

                        if (args != null) {
                            message = new AudioAlertDialog();
                            message.setArguments(args);
                        }

                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in GetOrder!", e);
                    }
                }
            }

            // MEDIA_SHOWN makes beforeFillDialogs wait. The dialog's button reaches
            // onAudioAlertDialogClick, which posts the next state.
            if (message != null) {
                fillState = FillState.MEDIA_SHOWN;
                message.show(getSupportFragmentManager(), "AudioAlertDialog");
            } else {
                // продолжаем
                QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
            }

        } else {
            // Forms without audio questions, or without the audio permission, go straight on.
            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
        }
    }

    private void showAbortExplanation() {
        final CustomAlertDialog alertDialog = new CustomAlertDialog();
        alertDialog.setMessage(getString(R.string.test_media_features_is_failed));
        alertDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In kiosk mode, OK opens the kiosk exit dialog and this dialog is left open.
                // Otherwise the unfinished form is discarded, not stored, and the activity closes.
                if (isKioskMode) {
                    QuestionHandler.sendEmptyMessage(KIOSK_MODE_EXIT_DIALOG);
                } else {
                    ignoreIncompleteSetting = true;
                    CloseActivity();
                    alertDialog.dismiss();
                }
            }
        });
        alertDialog.show(getSupportFragmentManager(), "alertDialog");
    }

    /**
     * Returns a bit mask of tests still needed: 1 for audio, 2 for photo. A feature counts only if
     * its permission is granted, the form uses it and its test has not passed. Example: both
     * features used, audio passed, photo not, gives 2; 0 means nothing to test.
     */
    private int getMediaFeatures() {
        int requred = 0; //no error
        if (permissionRecordAudioGranted && Interview.hasAudioQuestion() && !App.getApplicationSettings().isAudioRecordTestSuccess()) {
            requred = requred | 1;
        }
        if (permissionCameraGranted && Interview.hasPhotoQuestion() && !App.getApplicationSettings().isTakePhotoTestSuccess()) {
            requred = requred | 2;
        }
        return requred;
    }

    private void showMediaFeaturesTestingDialog() {
        // Demo forms skip the media test.
        if (isDemoMode) {
            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
        } else {
            if (getMediaFeatures() != 0) {
                final CustomAlertDialog alertDialog = new CustomAlertDialog();
                alertDialog.setMessage(getString(R.string.test_media_features_is_necessary));
                alertDialog.setOkButtonText(getString(R.string.btn_text_ok));
                alertDialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The test runs in SettingsActivity under the START_MEDIA_TEST action. Its
                        // result returns through onActivityResult.
                        Intent startMediaFeaturesTest = new Intent("START_MEDIA_TEST");
                        startMediaFeaturesTest.setClass(InterviewMainActivity.this, SettingsActivity.class);
                        startActivityForResult(startMediaFeaturesTest, REQUEST_CODE_MEDIA_TEST);
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show(getSupportFragmentManager(), "alertDialog");
                // MEDIATEST_SHOWN makes further refreshes wait instead of showing the dialog
                // again.
                fillState = FillState.MEDIATEST_SHOWN;
            } else {
                // продолжаем
                QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
            }
        }
    }

	@Override
	public void onServiceDisconnected(ComponentName className) {
        LogManager.d(TAG, "MainActivity onServiceDisconnected");
		service = null;
        isServiceConnected = false;
        // Stops autosave. With interviewTasks null, onResumeSafely no longer schedules it.
        interviewTasks.removeCallbacks(saveInterviewAnswers);
        interviewTasks = null;
	}

    @Override
    protected void onResumeSafely()
    {
        super.onResumeSafely();

        // In kiosk mode the task is pinned with startLockTask when device policy permits it, and
        // only if it is not already pinned. The lock state is read with getLockTaskModeState from
        // API 23 and with isInLockTaskMode before that.
        if (isKioskMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (dpm.isLockTaskPermitted(getPackageName())) {

                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_NONE) {
                        startLockTask();
                    }
                } else {
                    if(!am.isInLockTaskMode()) {
                        startLockTask();
                    }
                }
            }
        }
        if (Interview != null){
            // Marks the shown question as being answered again. onPause passes null.
            Interview.startRespondField(QuestionItem);
        }

        if (interviewTasks != null) {
            interviewTasks.postDelayed(saveInterviewAnswers, TimeUnit.SECONDS.toMillis(5));
        }

        if (service != null) {
            service.updateBackgroundWatcher(false);
        }

		// bindService with flags 0 does not create the service, so it is started first. Binding is
		// retried on each resume until a connection arrives.
		if (!isServiceConnected) {
			Intent intent = new Intent(this, DocumentManagerService.class);
			startService(intent);
			
			wasBindAttempt |= bindService(intent, this, 0);
		}
    }

    @Override
    public int getAuthActivityType()
    {
        // Returns 1 only for regular sessions that are neither demo nor kiosk; otherwise 0.
        return !isDemoMode && ! isKioskMode? 1 : 0;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing the stored height lets the layout listener relearn the full window height for
        // the current window.
        screenHeight = 0;
        findKeyboardHeight();
        if(softInputAssist != null) {
            softInputAssist.onResume();
        }
    }

    @Override
    protected void onPause() {

        if (interviewTasks != null) {
            interviewTasks.removeCallbacks(saveInterviewAnswers);
        }

        if (Interview != null) {
            Interview.startRespondField(null);
        }


        // The watcher is switched on only if the service still holds this interview and not a
        // newer one.
        if (service != null && service.Interview == Interview) {
            service.updateBackgroundWatcher(true);
        }

        if(softInputAssist != null) {
            softInputAssist.onPause();
        }
        super.onPause();
    }

    @Override
	protected void onDestroy() {
        LogManager.v(TAG, "Destroy activity");
        // Interview state is cleared in the service only when the service still holds this
        // activity's Interview.
        if (service != null && this.service.Interview == Interview) {
            service.showInterviewState(false);
        }
        if (wasBindAttempt) {
        	unbindService(this);
        }
        if (kioskModeTimer != null) {
            kioskModeTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // The handler is cleared only if it still points here. During recreation the new instance
        // has already registered itself and must keep receiving messages.
        if (QuestionHandler.getActivity() == this) {
            QuestionHandler.setActivity(null);
        }
		super.onDestroy();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        LogManager.d(TAG, "SaveInstanceState");

        // Every key written here is read back in onCreate. A new piece of state needs both sides.
        savedInstanceState.putString(EXTRA_ORDER_ID, orderId);
        savedInstanceState.putString(EXTRA_SURVEYPOINT_ID, surveyPointId);
        savedInstanceState.putInt(VIEWSTATE, CurrentViewType);
        savedInstanceState.putBoolean(EXTRA_TEST_MODE, isTestMode);
        savedInstanceState.putBoolean(EXTRA_KIOSKMODE, isKioskMode);
        savedInstanceState.putBoolean(EXTRA_DEMOTEMPLATE, isDemoMode);
        savedInstanceState.putBoolean(EXTRA_FULLSCREEN, isFullscreen);
        savedInstanceState.putBoolean(EXTRA_RESPONDENT_VIEW_MODE, isRespondentViewMode);
        savedInstanceState.putInt(EXTRA_PREV_QUESTION_FONTSIZE, newFontSize_PrevQuestion);
        savedInstanceState.putInt(EXTRA_CURR_QUESTION_FONTSIZE, newFontSize_CurrQuestion);
        savedInstanceState.putParcelableArrayList(EXTRA_IMAGES_TO_SHOW, imagesToShow);
        savedInstanceState.putSerializable(EXTRA_FILL_STATE, fillState);
        savedInstanceState.putBundle(LAST_QUESTION, lastQuestBundle);
    }

    private void RefreshFragments() {
        // Fragment transactions are skipped once state is saved, because commit after
        // onSaveInstanceState throws. A finished-form view can be drawn without an Interview.
        if (!activityIsInSaveInstanceState && (Interview != null || CurrentViewType == VIEW_LAST_QUESTION) ) {

            findViewById(R.id.pnlOverlay).setVisibility(View.VISIBLE);

            // Until the pre-fill machine reaches INTERVIEW, only the current step runs. Each step
            // ends by posting NEXT_FILL_STATE, which calls back here.
            if (fillState != FillState.INTERVIEW) {
                beforeFillDialogs();
                return;
            }
	    	if (CurrentViewType == VIEW_LAST_QUESTION) {
	    		ShowLastQuestionView();
	    		return;
	    	}
	        //Если поверх открыт список вопросов, показываем его снова
			if (CurrentViewType == VIEW_QLIST) {
					ShowQuestionList();
					return;
			}
			
			// A new question is detected by reference comparison with the Interview's current
			// question. The end-of-form actions below therefore run once per LastQuest object.
			if (QuestionItem != Interview.getQuest()) {
				QuestionItem = Interview.getQuest();

                // On reaching the end, the service saves the form and the finished question is
                // kept in a bundle so it survives recreation. In kiosk mode while online the form
                // is also sent, and shared non-test orders refresh their quotas in the background.
                if (QuestionItem instanceof LastQuest){
                    Intent intent = new Intent(this, DocumentManagerService.class);
                    intent.putExtra("ACTION", DocumentManagerService.SAVE_INTERVIEW);
                    startService(intent);

                    lastQuestBundle = new Bundle();
                    lastQuestBundle.putParcelable("LastQuestion", (LastQuest)QuestionItem);

                    if (isKioskMode && App.isOnline()){
                        Context context = App.getInstance().getApplicationContext();
                        Intent intentKioskMode = new Intent(context, DocumentManagerService.class);
                        intentKioskMode.putExtra("ACTION", DocumentManagerService.SEND_FORM);
                        intentKioskMode.putExtra("ORDER_ID", Interview.getOrderId());
                        intentKioskMode.putExtra("DOCUMENT_ID", Interview.getDocumentId());
                        context.startService(intentKioskMode);
                    }

                    if (Interview.isSharedOrder() && !Interview.getTestMode()) {
                        new UpdateQuotasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Interview.getOrderId());
                    }
                }
			}

            IField field = QuestionItem.getField();

            Interview.startRespondField(QuestionItem);

            // The theme for the next inflation follows the question's font size. ShowQuestionList
            // restores the application theme.
            ApplicationInstance.CurrentInterviewTheme = TextSizeSelectorDialog.getStyleByFontSize(QuestionItem.getFontSize());

            if (field != null){
                // Audio recording follows the field: it resumes under the field id when the field
                // records audio and pauses otherwise. Questions without a field leave the recorder
                // as it is.
                if (field.getRecordAudio()) {
                    AudioEncoder.getAudioRecorder().resume(field.getId());
                    LogManager.v("AudioEncoder", "Start recording for " + Interview.QuestionIndex + " question");
                } else {
                    AudioEncoder.getAudioRecorder().pause();
                }
            }

            // After recreation, an image, audio or video overlay that was open is reopened.
            if (CurrentViewType == VIEW_IMAGE) {
                    ShowImageFromList();
            } else if (CurrentViewType == VIEW_AUDIO){
                ShowQuestionAudio(true);
            } else if (CurrentViewType == VIEW_VIDEO){
                ShowQuestionVideo(true);
            }

            ViewGroup pnlFullScreen = (ViewGroup) findViewById(R.id.pnlFullScreen);
            LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // The clear_page layout is added to pnlFullScreen and shown while the fragments load.
            // QUESTION_READY hides the panel and removes the pnlQuestionRenderSplash view once the
            // counter reaches zero.
            inflater.inflate(R.layout.clear_page, pnlFullScreen, true);
            pnlFullScreen.setVisibility(View.VISIBLE);
            if (field != null && field.getType() == FieldType.Net)
            {
                pnlFullScreen.findViewById(R.id.pnlFieldNetBuild).setVisibility(View.VISIBLE);
            }

            // The keyboard is hidden after the current layout pass, so a field focused by the new
            // fragments does not keep it open.
            pnlKeyboardOverlay.post(new Runnable() {
                @Override
                public void run() {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pnlKeyboardOverlay.getWindowToken(), 0);
                }
            });

			
			fragmentsWaitCounter = 3; // верхняя панель, ответ и нижняя панель

        interviewFragments.clear();

			// ВЕРХНЯЯ ПАНЕЛЬ ИНТЕРФЕЙСА
			InterviewTop frgTop =(InterviewTop)getSupportFragmentManager().findFragmentById(R.id.frgTop);

			// The existing top fragment is reused unless its fingerprint differs from the
			// service's. A new fingerprint therefore replaces it. Its fields are set after commit
			// because commit is asynchronous and the object is already in hand.
			if (frgTop == null || !frgTop.QuestionFingerprint.equals(this.service.QuestionFingerprint)) {
				
				frgTop = new InterviewTop();
                frgTop.QuestionCount = Interview.getLongestBranchLength();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.frgTop, frgTop);
                ft.commit();
			}

            frgTop.QuestionIndex = Interview.QuestionIndex;
            frgTop.QuestionFingerprint = this.service.QuestionFingerprint;
			frgTop.setQuestionItem(QuestionItem);
			frgTop.QuestionHandler = QuestionHandler;
			frgTop.isTestMode = isTestMode;
            frgTop.isRespondentViewMode = isRespondentViewMode;
			frgTop.projectTestModeON = Interview.getProjectIsInTestMode();
            frgTop.isDemoMode = isDemoMode;
            frgTop.isKioskMode = Interview.isKioskMode();
			frgTop.setInterview(Interview);
			frgTop.updateFragment();

            interviewFragments.add(frgTop);
            LogManager.d(TAG, "Top fragment updated");

			// НИЖНЯЯ ПАНЕЛЬ ИНТЕРФЕЙСА
			InterviewBaseFragment frgBottom = (InterviewBaseFragment)getSupportFragmentManager().findFragmentById(R.id.frgBottom);
			
			if (frgBottom == null || !frgBottom.QuestionFingerprint.equals(this.service.QuestionFingerprint)) {

				frgBottom = new InterviewCommandPanel();
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frgBottom, frgBottom);
				ft.commit();
			}

			frgBottom.QuestionIndex = Interview.QuestionIndex;
            frgBottom.QuestionFingerprint = this.service.QuestionFingerprint;
			frgBottom.setQuestionItem(QuestionItem);
			frgBottom.QuestionHandler = QuestionHandler;
			frgBottom.isTestMode = isTestMode;
            frgBottom.isRespondentViewMode = isRespondentViewMode;
            frgBottom.isDemoMode = isDemoMode;
            frgBottom.isKioskMode = Interview.isKioskMode();
			frgBottom.setInterview(Interview);
			frgBottom.updateFragment();
            interviewFragments.add(frgBottom);

			InterviewBaseFragment frgMiddle;

			// ОСНОВНАЯ ЧАСТЬ ИНТЕРФЕЙСА
			InterviewBaseFragment requiredAnswerFragment = this.GetAnswerFragment();
			frgMiddle = (InterviewBaseFragment)getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
            // The answer fragment is also replaced when its class differs from the one this
            // question needs, even if the fingerprint is unchanged.
            if (frgMiddle == null
                    || !frgMiddle.QuestionFingerprint.equals(this.service.QuestionFingerprint)
                    || !frgMiddle.getClass().equals(requiredAnswerFragment.getClass())) {

                LogManager.v(TAG, "Replace question fragment");
				frgMiddle = requiredAnswerFragment;
				
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.frgMiddle, frgMiddle);
				ft.commit();
			}
					
			if (frgMiddle != null) {
                // Validation errors of the answer fragment are shown through the top panel.
                frgMiddle.setOnShowErrorListener(frgTop);

                frgMiddle.QuestionIndex = Interview.QuestionIndex;
                frgMiddle.QuestionFingerprint = this.service.QuestionFingerprint;
				frgMiddle.setQuestionItem(QuestionItem);
				frgMiddle.QuestionHandler = QuestionHandler;
				frgMiddle.isTestMode = isTestMode;
				frgMiddle.isDemoMode = isDemoMode;
                frgMiddle.isKioskMode = Interview.isKioskMode();
                frgMiddle.isRespondentViewMode = isRespondentViewMode;
				frgMiddle.setInterview(Interview);
				frgMiddle.updateFragment();

                interviewFragments.add(frgMiddle);
			}

			currentQuestionFragment = frgMiddle;

            // The finished screen hides both panels; any other answer view shows them.
            int screenVisibility = currentQuestionFragment instanceof InterviewFinished ? View.GONE : View.VISIBLE;
            findViewById(R.id.frgTop).setVisibility(screenVisibility);
            findViewById(R.id.frgBottom).setVisibility(screenVisibility);
            service.showInterviewState(true);
            
            if(!(QuestionItem instanceof LastQuest)) {
		        // Every non-final question is saved in between steps. A failed save stops autosave
		        // and shows the error dialog.
		        showErrorSaveAnswerDialogIfError(Interview.intermediateSave());
            }
        }
    }

	private InterviewBaseFragment GetAnswerFragment() {

        // An HTML view takes precedence over the question type. Otherwise each instanceof check
        // runs in turn, so when several match, the last one wins. A type matching none gives null.
        if (QuestionItem.hasHtmlView()) {
            return new InterviewAnswerHtml();
        }
        InterviewBaseFragment frgMiddle = null;
        if (QuestionItem instanceof TextQuest) {
            frgMiddle = new InterviewAnswerText();
        }
        if (QuestionItem instanceof CheckQuest) {
            frgMiddle = new InterviewAnswerCheck();
        }
        if (QuestionItem instanceof ScaleQuest){
            frgMiddle = new InterviewAnswerScale();
        }
        if (QuestionItem instanceof DateQuest) {
            frgMiddle = new InterviewAnswerDate();
            }
        if (QuestionItem instanceof NetQuest) {
            // Net questions pick the transposed layout when their NetField is marked as
            // transposed.
            if (((NetField)QuestionItem.getField()).isTranspose()){
                frgMiddle = new InterviewAnswerNetT();
                }
            else {
                frgMiddle = new InterviewAnswerNet();
                }
            }
        if (QuestionItem instanceof NumberQuest) {
            frgMiddle = new InterviewAnswerNumber();
            }
        if (QuestionItem instanceof DigitalQuest) {
            frgMiddle = new InterviewAnswerDigital();
            }
        if (QuestionItem instanceof RankQuest) {
            frgMiddle = new InterviewAnswerRank();
            }
        if (QuestionItem instanceof LastQuest) {
            frgMiddle = new InterviewFinished();
            }
        if (QuestionItem instanceof CommentQuest) {
                frgMiddle = new InterviewAnswerArea();
            }
		return frgMiddle;		
	}



	/**
	 * Rebuilds the finished screen only from lastQuestBundle, with fingerprint LAST_QUESTION and
	 * index 0. A new InterviewFinished replaces the answer area on every call.
	 */
	private void ShowLastQuestionView() {
		 findViewById(R.id.frgTop).setVisibility(View.GONE);
		 findViewById(R.id.frgBottom).setVisibility(View.GONE);
		 findViewById(R.id.pnlQAnswer).setVisibility(View.VISIBLE);
		 findViewById(R.id.pnlFullScreen).setVisibility(View.GONE);
		 
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			InterviewFinished frgFinished = new InterviewFinished();
			LastQuest last = lastQuestBundle.getParcelable("LastQuestion");
			frgFinished.QuestionIndex = 0; 
			frgFinished.QuestionFingerprint = LAST_QUESTION;
			frgFinished.setQuestionItem(last);
			frgFinished.QuestionHandler = QuestionHandler;                    
			frgFinished.isTestMode = isTestMode;
            frgFinished.isDemoMode = isDemoMode;
			frgFinished.isKioskMode = isKioskMode;
			frgFinished.isRespondentViewMode = false;
			frgFinished.updateFragment();
            ft.replace(R.id.frgMiddle, frgFinished);
            ft.commit();
	}

    private void ShowQuestionList() {
    	    
    	// Recording pauses while the list is open. RefreshFragments resumes it when a question is
    	// shown again.
    	AudioEncoder.getAudioRecorder().pause();
    	
    	try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pnlKeyboardOverlay.getWindowToken(), 0);
    		} 
    		catch(Exception e){
    			LogManager.e(TAG, "Overlay edit text lose focus error. Can't hide keyboard", e);
  			}
		FragmentManager fm = getSupportFragmentManager();
		// The list uses the application theme rather than the question's font-size theme.
		ApplicationInstance.CurrentInterviewTheme = ApplicationInstance.CurrentTheme;
        Fragment use = fm.findFragmentById(R.id.frgMiddle);

        // Saving with true accepts the answer as it stands, so a half-filled answer is kept when
        // leaving for the list.
        if (use instanceof InterviewBaseFragment) {
            ((InterviewBaseFragment) use).saveAnswerIfCorrect(true);
        }

        InterviewQuestions questionsFragment;
    	use = fm.findFragmentById(R.id.pnlFullScreen);
    	// A list fragment already placed in pnlFullScreen is reused and rebound instead of
    	// creating a new one.
    	if (use != null && use instanceof InterviewQuestions) {
    		questionsFragment = (InterviewQuestions)use;
    	} else {
    		questionsFragment = new InterviewQuestions();
    	}
		questionsFragment.QuestionHandler = QuestionHandler;
		questionsFragment.interview = Interview;
        questionsFragment.bindQuestions();
		// With VIEW_QLIST set, a later RefreshFragments reopens the list instead of the question.
		CurrentViewType = VIEW_QLIST;

		 findViewById(R.id.pnlQAnswer).setVisibility(View.GONE);
		 findViewById(R.id.pnlFullScreen).setVisibility(View.VISIBLE);
		 
		 // удаляем все остальные фрагменты
		 FragmentTransaction ft = fm.beginTransaction();
		 // All three question panels are removed together with placing the list, so
		 // ShowSelectedQuestion and RefreshFragments later find them empty and build fresh
		 // fragments.
		 use = fm.findFragmentById(R.id.frgTop);
		 if (use != null) {
		    ft.remove(use);
		 }
		 use = fm.findFragmentById(R.id.frgMiddle);
		 if (use != null) {
		    ft.remove(use);
		 }
		 use = fm.findFragmentById(R.id.frgBottom);
		 if (use != null) {
		    ft.remove(use);
		 }
		 ft.replace(R.id.pnlFullScreen, questionsFragment, "QList");
	     ft.commit();
	}

    private void ShowFullscreen(boolean isFromNewFields, boolean isForceFullscreen) {

        // A normal call does nothing when the requested state is already current. The forced path
        // from QUESTION_READY rebuilds the close control even though isFullscreen is already true.
        if(!isForceFullscreen) {
            if (isFromNewFields == isFullscreen) return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment frgClose = fragmentManager.findFragmentByTag("Fullscreen");
        Fragment frgTop = fragmentManager.findFragmentById(R.id.frgTop);

        
		if (isFromNewFields) {
			if(frgTop != null && frgTop instanceof InterviewTop) {
				((InterviewTop) frgTop).showFullscreen();
			}
            // The close control lives in pnlFullScreen under the tag "Fullscreen". It is added
            // once and its handler is reassigned each time.
            if (frgClose == null) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                frgClose = new InterviewFullScreenClose();

                ft.replace(R.id.pnlFullScreen, frgClose, "Fullscreen");
                ft.commit();
            }
			
			((InterviewFullScreenClose) frgClose).QuestionHandler = QuestionHandler;
			findViewById(R.id.pnlFullScreen).setVisibility(View.VISIBLE);

		} else {
            // Leaving fullscreen only acts when the top fragment exists. isFullscreen is still
            // updated below either way.
            if (frgTop != null && frgTop instanceof InterviewTop) {
                findViewById(R.id.pnlFullScreen).setVisibility(View.GONE);
                ((InterviewTop) frgTop).closeFullScreen();
                if (frgClose != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(frgClose);
                    ft.commit();
                }
            }
        }
        isFullscreen = isFromNewFields;
    }
    
	private void ShowRespondentView(boolean isFromNewFields) {

        // Nothing happens when the mode already matches. Otherwise the keyboard is hidden and
        // every current panel switches its respondent view.
        if(isFromNewFields == isRespondentViewMode) return;

        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pnlKeyboardOverlay.getWindowToken(), 0);
        }
        catch(Exception e){
            LogManager.e(TAG, "Overlay edit text lose focus error. Can't hide keyboard", e);
        }

        for (InterviewBaseFragment fragment : interviewFragments){
            fragment.setRespondentViewMode(isFromNewFields);
        }

		isRespondentViewMode = isFromNewFields;
	}

	
	private void ShowSelectedQuestion(int questionId) {
		CurrentViewType = VIEW_ANSWER;

		// An index of -1 keeps the current question. Any other index jumps there, turns off
		// autoFillEasyCheck and issues a new fingerprint so all panels are rebuilt.
		if (questionId > -1){
            Interview.QuestionIndex = questionId;
			Interview.autoFillEasyCheck = false;
            service.QuestionFingerprint = UUID.randomUUID().toString();
		}

        // Fullscreen and respondent view do not carry over to the selected question.
        isFullscreen = false;
        isRespondentViewMode = false;

		 findViewById(R.id.pnlQAnswer).setVisibility(View.VISIBLE);
		 findViewById(R.id.pnlFullScreen).setVisibility(View.GONE);

		 FragmentManager fm = getSupportFragmentManager();
		 FragmentTransaction ft = fm.beginTransaction();
		 // Removes the question list from pnlFullScreen before the answer panels are rebuilt.
		 ft.remove(fm.findFragmentById(R.id.pnlFullScreen));
		 ft.commit();
		 
		 RefreshFragments();
	}
	
	public void recreateFragments() {
        LogManager.v(TAG, "recreate Fragments");
		// Removes all three panels, saving the answer as it stands, unless state is already saved.
		// The rebuild is then posted regardless.
		if (!activityIsInSaveInstanceState) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment use = fm.findFragmentById(R.id.frgTop);

			if (use != null) {
				ft.remove(use);
			}

			use = fm.findFragmentById(R.id.frgMiddle);
			if (use != null){
                if (use instanceof InterviewBaseFragment) {
                    ((InterviewBaseFragment)use).saveAnswerIfCorrect(true);
                }
                ft.remove(use);
            }

			use = fm.findFragmentById(R.id.frgBottom);
			if (use != null) {
				ft.remove(use);
			}

			ft.commit();
		}
		
		// The rebuild runs after 100 ms. By then the removal transaction has executed, so
		// RefreshFragments finds no fragments and creates new ones. This needs interviewTasks,
		// which exists only after the service connects.
		interviewTasks.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				RefreshFragments();
			}
		}, 100);
	}

    private void ShowQuestionAudio(boolean isFromNewFields) {
    	// Returns early when the field has no audio attachments. Otherwise orientation is locked
    	// while the player overlay is open and unlocked when it closes.
    	CurrentViewType = isFromNewFields ? VIEW_AUDIO : VIEW_ANSWER;
        FragmentManager fm = getSupportFragmentManager();
		IField field = QuestionItem.getField();
        if (isFromNewFields) {
            if (field == null || field.getAudios() == null || field.getAudios().isEmpty()) {
                return;
            }
		}

		FragmentTransaction transaction = fm.beginTransaction();

		if (isFromNewFields) {
			lockOrientation();
			InterviewAudio audioFragment = new InterviewAudio();
			audioFragment.QuestionHandler = QuestionHandler;
			audioFragment.FieldItem = field;

			transaction.replace(R.id.pnlOverlay, audioFragment);
		} else {
			unlockOrientation();
			Fragment use = fm.findFragmentById(R.id.pnlOverlay);
			if (use != null) {
				transaction.remove(use);
			}
			// Closing the overlay redraws the question panels under the restored orientation.
			RefreshFragments();
		}

		transaction.commit();
	}

    private void ShowQuestionVideo(boolean isFromNewFields) {
    	// Works like the audio overlay, but for the field's video attachments.
    	CurrentViewType = isFromNewFields ? VIEW_VIDEO : VIEW_ANSWER;
        FragmentManager fm = getSupportFragmentManager();
		IField field = QuestionItem.getField();
        if (isFromNewFields) {
            if (field == null || field.getVideos() == null || field.getVideos().isEmpty()) {
                return;
            }
		}

		FragmentTransaction transaction = fm.beginTransaction();

		if (isFromNewFields) {
			lockOrientation();
			InterviewVideo videoFragment = new InterviewVideo();
			videoFragment.QuestionHandler = QuestionHandler;
			videoFragment.FieldItem = field;

			transaction.replace(R.id.pnlOverlay, videoFragment);
		} else {
			unlockOrientation();
			Fragment use = fm.findFragmentById(R.id.pnlOverlay);
			if (use != null) {
				transaction.remove(use);
			}
			RefreshFragments();
		}

		transaction.commit();
	}

    private void ShowQuestionPaint(boolean isFromNewFields) {
    	CurrentViewType = isFromNewFields ? VIEW_PAINT : VIEW_ANSWER;
        FragmentManager fm = getSupportFragmentManager();
		IField field = QuestionItem.getField();
        if (isFromNewFields) {
            // The paint overlay opens only for fields that need a photo and allow painting.
            if (field == null || !field.isNeedPhoto() || !field.getUsePaint()) {
                return;
            }
		}

		FragmentTransaction transaction = fm.beginTransaction();

		if (isFromNewFields) {
			lockOrientation();
			
			InterviewPaint paintFragment = new InterviewPaint();
			paintFragment.QuestionHandler = QuestionHandler;
			paintFragment.FieldItem = field;
			
			transaction.replace(R.id.pnlOverlay, paintFragment);
		} else {
			unlockOrientation();
			Fragment use = fm.findFragmentById(R.id.pnlOverlay);
			if (use != null) {
				transaction.remove(use);
			}
			RefreshFragments();
		}

		transaction.commit();
	}


    private void ShowQuestionImage(boolean isFromNewFields) {
        IField field = QuestionItem.getField();
        if (isFromNewFields) {
            if (field == null || field.getImages() == null || field.getImages().isEmpty()) {
                return;
            }
        }

		if (isFromNewFields)
		{
            // The images are copied into imagesToShow so the overlay can be reopened from saved
            // state after recreation.
            imagesToShow = new ArrayList<Attach>(field.getImages());
            ShowImageFromList();
        } else {
            CurrentViewType = VIEW_ANSWER;
            FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			
			Fragment use = fm.findFragmentById(R.id.pnlOverlay);
			if (use != null) {
				transaction.remove(use);
			}
			RefreshFragments();
			transaction.commit();
		}
    }

    private void ShowImageFromList() {
        // Does nothing when there are no images, leaving CurrentViewType unchanged.
        if (imagesToShow != null && !imagesToShow.isEmpty()) {
            CurrentViewType = VIEW_IMAGE;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            InterviewImage imagesFragment = new InterviewImage();
            imagesFragment.QuestionHandler = QuestionHandler;
            imagesFragment.Images = imagesToShow;
            ft.replace(R.id.pnlOverlay, imagesFragment);
            ft.commit();
        }
    }
    
    private void ValidateAnswer(String questionFieldId) {

        //если текущий вопрос отличается от вопроса, для которого пришёл отклик, то выходим (данные уже сохранены и переход на следующий вопрос выполнен)
        if (!questionFieldId.equals(QuestionItem.getId())) {
            return;
        }

        try{
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pnlKeyboardOverlay.getWindowToken(), 0);
        }
        catch(Exception e){
            LogManager.e(TAG, "Overlay edit text lose focus error. Can't hide keyboard", e);
        }

        Fragment frgTop = getSupportFragmentManager().findFragmentById(R.id.frgTop);
        Fragment use = getSupportFragmentManager().findFragmentById(R.id.frgMiddle);

        if (use instanceof InterviewBaseFragment) {
            // Saving with false applies validation. Both the answer fragment and the top fragment
            // must accept, and the answer fragment must belong to the current question, before the
            // interview moves forward.
            boolean ok = ((InterviewBaseFragment) use).saveAnswerIfCorrect(false);
            ok &= ((InterviewBaseFragment) use).getQuestionFieldId().equals(QuestionItem.getId());

            if (frgTop != null && frgTop instanceof InterviewBaseFragment) {
                ok &= ((InterviewBaseFragment) frgTop).saveAnswerIfCorrect(false);
            }

            if (ok) {

                AudioEncoder.getAudioRecorder().pause();

                boolean excludeFromProgress = QuestionItem.isExcludeFromProgress();
                
                // nextButton returns true when it moved to another question. Only then are the
                // font choices shifted, a new fingerprint issued and the view modes reset.
                // Otherwise RefreshFragments redraws the same question with its fragments reused.
                if (Interview.nextButton(false))
                {

                    newFontSize_PrevQuestion = newFontSize_CurrQuestion;
                    newFontSize_CurrQuestion = -1;
                    service.QuestionFingerprint = UUID.randomUUID().toString();
                    isFullscreen = false;
                    isRespondentViewMode = false;
                    
                    // Questions excluded from progress move forward without raising QuestionIndex.
                    // Example: index 4 on an excluded question stays 4 on the next one.
                    if (!excludeFromProgress) {
                        Interview.QuestionIndex++;
                    }
                }
                RefreshFragments();
            }
        }
    }
    
    public void temporaryDisableQuestion(boolean isFromNewFields) {
    	// The answer container must be an ExtFrameLayout. Disabling adds a transparent grey
    	// foreground and turns off the view; enabling removes both.
    	ExtFrameLayout frgMiddle = (ExtFrameLayout)findViewById(R.id.frgMiddle);
    	if (!isFromNewFields) {
	    	frgMiddle.setForeground(new ColorDrawable(getResources().getColor(R.color.transparent_gray)));
	    	frgMiddle.setEnabled(false);
    	} else {
    		frgMiddle.setForeground(null);
    		frgMiddle.setEnabled(true);
    	}
    	
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Senders on this filter must include a messageExtra string; only AUDIO_MUTE produces
            // a toast.
            String messageExtra = intent.getStringExtra("messageExtra") ;
            if( messageExtra.equals("AUDIO_MUTE") ){
                Toast.makeText(getApplicationContext(),
                        "Микрофон молчит", Toast.LENGTH_LONG).show();
            }
        }
    };

	@Override
	public void onAudioAlertDialogClick(DialogFragment dialog, int resultCode) {
        // Stopping from an audio dialog discards the unfinished form instead of storing it,
        // because ignoreIncompleteSetting is set first.
        if(resultCode == INTERVIEW_EXIT) {
            LogManager.writeLog("Interviewer chose to stop and exit");
            ignoreIncompleteSetting = true;
            CloseActivity();
            return;
		}
        if(resultCode == TRY_REINITIALIZE) {
            LogManager.writeLog("Interviewer chose to reinitialize audio recorder");
            // A fresh recorder is tested, started for this document and given the form's audio
            // time stamps. If it still cannot record, a follow-up dialog is shown with isFirstTry
            // off. Otherwise MEDIA_INIT is posted explicitly, which runs the free-space checks
            // again.
            AudioEncoder.pushAudioRecorder();
            AudioEncoder aer = AudioEncoder.getAudioRecorder();
            aer.TestEncoder(true);
            aer.run(Interview.getDocumentId());
            aer.setDocumentAudioTimeStamps(Interview.getFieldsAudioTimeStamps());
            if (!aer.canRecordNow()){
                AudioAlertDialog message = new AudioAlertDialog();
                message.isFirstTry = false;
                message.show(getSupportFragmentManager(), "AudioAlertDialog");
                LogManager.v(TAG, "Can't record");
            } else {
                Message message = QuestionHandler.obtainMessage(NEXT_FILL_STATE, FillState.MEDIA_INIT);
                QuestionHandler.sendMessage(message);
            }
        }
        // Both continue choices advance from MEDIA_SHOWN to INTERVIEW.
        if(resultCode == CONTINUE_WITH_OUT_AUDIO) {
            LogManager.writeLog("Interviewer chose to continue filling without Audio recording");
            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
		}
        if(resultCode == FREE_SPACE_8HOURS_NOT_ENOUGH) {
            LogManager.writeLog("Interviewer agrees that the free space is not enough for the working day");
            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
        }
	}

	private void beforeFillDialogs() {

        // Runs the action for the current pre-fill step. NEW, PERMISSONS_REQUEST, MEDIATEST_SHOWN
        // and MEDIA_SHOWN fall to the default case and wait for an outside event to post the next
        // state.
        switch (fillState) {

            case MEDIATEST:
                showMediaFeaturesTestingDialog();
                break;

            case MEDIATEST_RESULT:
                // A test still needed after returning from the test screen aborts the fill. The
                // posted message then leaves ABORT unchanged, so the next refresh shows the abort
                // explanation.
                if(getMediaFeatures() != 0) {
                    fillState = FillState.ABORT;
                }
                QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
                break;

            case MEDIA_INIT:
                checkAvailableAudioRecording();
                break;

            case PERMISSONS_EXPLANATION:
                if (!explanationPermissionsNames.isEmpty()) {
                    String explanationPermissionsNamesString = TextUtils.join(", ", explanationPermissionsNames);
                    final CustomAlertDialog ad = new CustomAlertDialog();
                    ad.setTitle(getString(R.string.attention));
                    ad.setMessage(getString(R.string.interview_permission_explanation_format, explanationPermissionsNamesString));
                    ad.setOkButtonText(getString(R.string.application_permission_settings));
                    ad.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons advance the machine. OK also opens this app's details
                            // page in system settings so the permissions can be granted there.
                            ad.dismiss();
                            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uriAction = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uriAction);
                            startActivity(intent);
                        }
                    });
                    ad.setCancelButtonText(getString(R.string.application_permission_cancel));
                    ad.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LogManager.writeLog("Permission explanation dialog dismissed");
                            ad.dismiss();
                            QuestionHandler.sendEmptyMessage(NEXT_FILL_STATE);
                        }
                    });
                    ad.show(getSupportFragmentManager(), "alertDialog");
                    // The names are cleared once shown, so the next time the dialog is built it
                    // lists only newly denied permissions.
                    explanationPermissionsNames.clear();
                }
                break;

            case ABORT:
                showAbortExplanation();
                break;

            default:
                break;
        }
    }

    /**
     * показывает окно подтверждения выхода из интервью в режиме киоска
     */
	private void ShowKioskExitDialog(){
        // The dialog receives the order id and posts its result to the shared handler.
        KioskModeExit kioskExitDialog = new KioskModeExit();
        kioskExitDialog.setOrderId(this.orderId);
        kioskExitDialog.setEventHandler(QuestionHandler);
        kioskExitDialog.show(getSupportFragmentManager(), "InterviewExitDialog");
    }

    /**
     * показывает окно подтверждения выхода из интервью
     */
    private void ShowExitDialog() {

        if (Interview == null) {
            return;
        }

        try {
            Fragment use = getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
            // The current answer is saved as it stands before asking, so it is kept whatever the
            // interviewer chooses.
            if (use != null && use instanceof InterviewBaseFragment) {
                ((InterviewBaseFragment) use).saveAnswerIfCorrect(true);
            }

            // The message is chosen in order of priority: test mode first, then continuous order,
            // then store-incomplete, then the default. A continuous order's own non-empty message
            // replaces the chosen text.
            String exitMessage = getString(isTestMode ? R.string.YOUSUREEXIT_test :
                    Interview.isContinuousOrder() ? R.string.interview_exit_continue_comment:
                    Interview.isStoreIncomplete() ? R.string.store_incomplete_exit_message :
                            R.string.YOUSUREEXIT);

            if (Interview.isContinuousOrder() && !TextUtils.isEmpty(Interview.getContinuousMessage())) {
                exitMessage = Interview.getContinuousMessage();
            }

            final InterviewExitDialog exitDialog = new InterviewExitDialog(exitMessage, Interview.isContinuousOrder());
            exitDialog.setComment(Interview.getIncompleteComment());
            exitDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the yes button acts. For continuous orders the typed comment is stored
                    // on the form before INTERVIEW_EXIT is posted.
                    if (view.getId() == R.id.btnYes) {
                        LogManager.trackButtonPress(InterviewMainActivity.this, "cancelInterview", "OrderId: " + Interview.getOrderId());

                        if(Interview.isContinuousOrder()) {
                            Interview.setIncompleteComment(exitDialog.getComment());
                        }

                          QuestionHandler.sendEmptyMessage(INTERVIEW_EXIT);
                     }

                }
            });
            exitDialog.show(getSupportFragmentManager(), "InterviewExitDialog");
        } catch (Throwable e) {
            LogManager.logError(TAG, "on ShowExitDialog", e);
        }
    }

    @Override
    protected void CloseActivity() {
        StopInterview(true);
    }

    protected void StopInterview(boolean finishAfter){

        LogManager.v(TAG, "Close interview main Activity");

        Interview interview = Interview;
        // The window stops taking touches during teardown. Interview is set to null at once so
        // autosave, key handling and handler paths see no active form.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        Interview = null;

        if(interview != null && !interview.isFinished()) {

            // An unfinished form is stored as incomplete unless it is a test, the interviewer
            // chose to discard it, or the order neither stores incomplete forms nor is continuous.
            // In that last case the audio is aborted, photos are deleted and the interrupted
            // document is removed.
            if (!interview.getTestMode() && !ignoreIncompleteSetting && (interview.isStoreIncomplete() || interview.isContinuousOrder())) {

                LogManager.writeLog("Save incomplete form [" + interview.getDocumentId() + "] for orderId: " + interview.getOrderId());

                if(interview.isContinuousOrder()) {
                    interview.setDocumentContinuous(true);
                    LogManager.writeLog("form [" + interview.getDocumentId() + "] saved as continuous with comment: " + interview.getIncompleteComment());
                }

                interview.saveIncompleteDocument();

                // Non-continuous incomplete forms are also sent right away when online; continuous
                // ones stay on the device.
                if (!interview.isContinuousOrder() && App.isOnline()) {
                    Context context = App.getInstance().getApplicationContext();
                    Intent intent = new Intent(context, DocumentManagerService.class);
                    intent.putExtra("ACTION", DocumentManagerService.SEND_FORM);
                    intent.putExtra("ORDER_ID", interview.getOrderId());
                    intent.putExtra("DOCUMENT_ID", interview.getDocumentId());
                    context.startService(intent);
                }
            } else {
                AudioEncoder.getAudioRecorder().abort();
                interview.deletePhotos();
                if(!TextUtils.isEmpty(orderId)) {
                    FullDocumentManager.getInstance().deleteInterruptedDocument(orderId);
                }
            }

            // Every unfinished form, stored or discarded, ends with DISCARD sent to the service.
            Intent intent = new Intent(this, DocumentManagerService.class);
            intent.putExtra("ACTION", DocumentManagerService.DISCARD);
            startService(intent);
        }

        // Tells interview lists elsewhere in the app to refresh.
        Intent intent = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
        intent.putExtra("messageExtra", "REFRESH");
        LocalBroadcastManager messageManager = LocalBroadcastManager.getInstance(getApplicationContext());
        messageManager.sendBroadcast(intent);

        if (finishAfter) {
            // The activity finishes 100 ms later, on the handler. The kiosk timeout passes false
            // and finishes on its own.
            QuestionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);

        }
    }


    private Runnable saveInterviewAnswers =  new Runnable() {

        @Override
        public void run() {

            // Test and demo forms are never autosaved, and the chain also ends on the final
            // question, because these returns come before the repost.
            if (isTestMode || isDemoMode) {
                return;
            }

            if (Interview != null && Interview.getCurrentQuestion() instanceof LastQuest) {
                return;
            }

            // The next run is scheduled before the remaining checks. A skipped run, such as one
            // during fragment loading, still keeps the 10 s cycle going.
            interviewTasks.postDelayed(this, TimeUnit.SECONDS.toMillis(10));

            if (Interview == null || activityIsInSaveInstanceState) {
                return;
            }
            if (currentQuestionFragment == null || fragmentsWaitCounter > 0) {
                return;
            }
            // The answer is saved as it stands, then the timer-driven save runs. A failure stops
            // the cycle and shows the error dialog.
            currentQuestionFragment.saveAnswerIfCorrect(true);
            showErrorSaveAnswerDialogIfError(Interview.timerCurrentAnswerSave());

        }
    };

    private void showErrorSaveAnswerDialogIfError(boolean saved) {
        if (!saved) {
            // Autosave stops so the error is not repeated. A database backup then runs in the
            // background on the application context, which outlives this activity.
            interviewTasks.removeCallbacks(saveInterviewAnswers);
            openErrorSaveAnswerDialog();

            final Context context = App.getInstance();
            AsyncTask<Object, Object, Object> backupRunnable = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... Objects) {
                    BackupManager.createBackupBD(context);
                    return null;
                }
            };

            AsyncTaskUtils.executeAsyncTask(backupRunnable);
        }
    }

    public void openErrorSaveAnswerDialog() {

        String title = getString(R.string.close);
        final CustomAlertDialog alertDialog = new CustomAlertDialog();
        alertDialog.setOkButtonText(title);
        // Closing calls finish() directly, without StopInterview, so the form is neither saved as
        // incomplete nor discarded here.
        alertDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setMessage(getString(R.string.save_answer_problem_dialog_message));
        alertDialog.show(getSupportFragmentManager(), "AudioAlertDialog");
    }

    @Override
    public void onUserInteraction() {

        // User activity counts only once the interview itself is shown. The kiosk timer requires
        // this flag before restarting a session.
        if (Interview != null && fillState == FillState.INTERVIEW) {
            Interview.wasUserInteraction = true;
        }

        super.onUserInteraction();

    }


    private void KioskModeTimeOut() {
        // AppLoginTimeOut is reset on each key event in dispatchKeyEvent. Input within the last
        // second cancels this timeout.
        long idleTime = (new Date().getTime() - App.getInstance().AppLoginTimeOut.getTime());

        if (idleTime < 1000){
            return;
        }

        // если план по заказу выполнен, новая анкета не начинается
        if(Interview != null && Interview.isFinished()){

            Order order = TemplateScreen.GetOrder(Interview.getOrderId());

            if (order != null) {

                int status = TemplateScreen.GetDocumentStatus(Interview.getDocumentId());

                int goodToUpload = TemplateScreen.GetGoodToUploadCount(orderId);
                // The current document counts toward the plan when its status is negative and it
                // is a good document. Example: total 50, done 45, 4 waiting to upload, plus this
                // one, gives 50 >= 50. Restarting on timeout is then turned off and the session
                // stays.
                int thkIt = (status < 0 && Interview.isGoodDocument()) ? 1 : 0;

                if (((long)order.getCurrentCount() + (long)goodToUpload + (long) thkIt) >= (long)order.getTotalCount()) {
                    Interview.setStartNewOnTimeOut(false);
                    return;
                }
            }
        }

        LogManager.v(TAG, "KioskModeTimeOut");

        // The form is stopped without finishing, so the restart below can finish and relaunch in
        // one step.
        StopInterview(false);

        try{
            // Closes any activity started for result with request code 1, so the new session is
            // not covered by it.
            finishActivity(1);

        } catch (Throwable ex){
            LogManager.e(TAG, "attempt to close camera app", ex);
        }

        // After 100 ms this instance finishes and a new one starts with the same order, test,
        // kiosk and survey point settings. It is started from the application context, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        QuestionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
        finish();
                Context context = App.getInstance().getApplicationContext();

                Intent newTerminalGreetingStart = new Intent();
                newTerminalGreetingStart.setClass(context, InterviewMainActivity.class);
                newTerminalGreetingStart.putExtra(EXTRA_ORDER_ID, orderId);
                newTerminalGreetingStart.putExtra(EXTRA_TEST_MODE, isTestMode);
                newTerminalGreetingStart.putExtra(EXTRA_KIOSKMODE, isKioskMode);
                newTerminalGreetingStart.putExtra(EXTRA_SURVEYPOINT_ID, surveyPointId);
                newTerminalGreetingStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(newTerminalGreetingStart);
            }
        }, 100);

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event counts as activity for the kiosk idle timer.
        App.getInstance().AppLoginTimeOut = new Date();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                // Home and power presses are consumed. Back is consumed on press and handled on
                // release, using the recorded down time.
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_POWER:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    back_key_down_time = event.getDownTime();
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();

            switch (keyCode) {
                case KeyEvent.KEYCODE_POWER:
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    return true;
                case KeyEvent.KEYCODE_BACK:

                    // Cancelled, long or 2000 ms-plus back presses are consumed and do nothing.
                    if(event.isCanceled() || event.isLongPress() || (event.getEventTime() - back_key_down_time) >= 2000){
                        return true;
                    }

                    if (Interview == null) {
                        return true;
                    }

                    // Back first closes an open overlay or list. For video it leaves the switch so
                    // the event goes to the default handling.
                    if (CurrentViewType == VIEW_IMAGE) {
                        ShowQuestionImage(false);
                        return true;
                    }
                    if (CurrentViewType == VIEW_AUDIO) {
                        ShowQuestionAudio(false);
                        return true;
                    } else if (CurrentViewType == VIEW_VIDEO) {
                        // событие передаётся стандартной обработке
                        break;
                    } else if (CurrentViewType == VIEW_PAINT) {
                        ShowQuestionPaint(false);
                    } else if (CurrentViewType == VIEW_QLIST) {
                        ShowSelectedQuestion(-1);
                    } else {

                        // On the question view, back leaves respondent view first. In kiosk mode
                        // it asks for the exit confirmation. Otherwise it steps back only after
                        // the first question and not on the final screen.
                        if (isRespondentViewMode) {
                            ShowRespondentView(false);
                        } else if (Interview.isKioskMode()) {
                            ShowKioskExitDialog();
                        } else if (Interview.QuestionIndex > 1 && !(Interview.getQuest() instanceof LastQuest)) {
                            // If the current question is already in the answered list, it is taken
                            // to be the last entry, and the previous one is two from the end.
                            // Example: answered [Q1, Q2, Q3] while on Q3 gives Q2; while on Q4,
                            // which is not in the list, it gives Q3.
                            int stepBack = 2;
                            FragmentManager fm = getSupportFragmentManager();
                            Fragment use = fm.findFragmentById(R.id.frgMiddle);
                            if (use instanceof InterviewBaseFragment) {
                                ((InterviewBaseFragment) use).saveAnswerIfCorrect(true);
                            }

                            List<IQuestItem> answeredQuestions = Interview.getUserAnsweredQuestions();
                            if (!answeredQuestions.contains(Interview.getQuest())) {
                                stepBack = 1;
                            }
                            IQuestItem prevQuest = answeredQuestions.get(answeredQuestions.size() - stepBack);
                            Interview.setNextQuestionTo(prevQuest);
                            Interview.QuestionIndex--;
                            Interview.autoFillEasyCheck = false;
                            service.QuestionFingerprint = UUID.randomUUID().toString();

                            isFullscreen = false;
                            isRespondentViewMode = false;

                            RefreshFragments();
                        }
                    }
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press of Enter is consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            return  true;
        else
            return super.onKeyLongPress(keyCode, event);
    }

    private TimerTask kioskModeTimerTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer thread and only posts to the handler, so KioskModeTimeOut runs on
            // the main thread 500 ms later. Example: getIdleTime of 60 needs more than 60000 ms
            // without key input. The message is posted on each check while the condition holds.
            long idleTime = (new Date().getTime() - App.getInstance().AppLoginTimeOut.getTime());
            if (Interview != null && Interview.needStartNewOnTimeOut() && Interview.wasUserInteraction
                    && (idleTime > Interview.getIdleTime()*1000L)) {
                QuestionHandler.sendEmptyMessageDelayed(KIOSK_MODE_TIME_OUT_NEW_INTERVIEW, TIME_OUT_INTERVIEW_SUSPEND);
            }
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }

    };

    public void findKeyboardHeight(){

        // Adds a global layout listener on the overlay root. It compares the visible window frame
        // with the largest height seen to decide whether the keyboard is open. wasHide is set so
        // the first keyboard showing adjusts the margins.
        final View root = findViewById(R.id.pnlOverlay);
        final LinearLayout pnlQAnswer = (LinearLayout) root.findViewById(R.id.pnlQAnswer);

        final FrameLayout frgTop = (FrameLayout) root.findViewById(R.id.frgTop);
        final FrameLayout frgMiddle = (FrameLayout) root.findViewById(R.id.frgMiddle);
        final FrameLayout frgBottom = (FrameLayout) root.findViewById(R.id.frgBottom);

        wasHide = true;

        final int KEYBOARD_MIN_HEIGHT = getResources().getDimensionPixelSize(R.dimen.keyboard_min_height);

        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);

                // A taller frame than any seen before raises screenHeight and counts as no
                // keyboard. Example: screenHeight 1920 and visible height 1100 give a difference
                // of 820, which means visible if it exceeds keyboard_min_height.
                int heightDiff = (screenHeight - (rect.bottom - rect.top));

                if (heightDiff < 0) {
                    screenHeight = (rect.bottom - rect.top);
                    heightDiff = 0;
                }
                boolean isVisible = heightDiff > KEYBOARD_MIN_HEIGHT;

                // Without a helper panel and with the overlay hidden, there is nothing to lay out.
                if (mKeyboardHelpPanel == null && pnlKeyboardOverlay.getVisibility() == View.GONE){
                    return;
                }

                LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams)frgMiddle.getLayoutParams();
                if (topParams == null)
                {
                    topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }

                if (isVisible && mKeyboardHelpPanel != null){

                    if (mKeyboardHelpPanel.getParent() == null) {
                        pnlKeyboardOverlay.addView(mKeyboardHelpPanel);
                    }

                    // The overlay is set up when it is hidden, or when showKeyboardOnHelpPanel
                    // asked for it through waitKeyboard even though it was already shown.
                    if (pnlKeyboardOverlay.getVisibility() == View.GONE || waitKeyboard){

                        pnlKeyboardOverlay.setVisibility(View.VISIBLE);
                        frgBottom.setVisibility(View.INVISIBLE);

                        if (wasHide) {
                            final LinearLayout.LayoutParams middleLayout = topParams;
                            // On the first showing after a hide, the bottom panel is removed 1 ms
                            // later and the answer area gets a bottom margin of half the overlay
                            // height. Example: a 600-pixel overlay gives a 300-pixel margin. The
                            // task does nothing if the overlay has been hidden by then.
                            pnlKeyboardOverlay.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (pnlKeyboardOverlay.getVisibility() != View.VISIBLE) {
                                            return;
                                        }

                                        frgBottom.setVisibility(View.GONE);

                                        int bottomMargin = (int) (pnlKeyboardOverlay.getHeight()*0.5);

                                        middleLayout.setMargins(0, 0, 0, bottomMargin);
                                        frgMiddle.setLayoutParams(middleLayout);

                                        mKeyboardHelpPanel.requestLayout();

                                    } catch (Throwable ex) {
                                        LogManager.logError(TAG, "overlay show error", ex);
                                    }
                                }
                            }, 1);
                        }

                        wasHide = false;
                        waitKeyboard = false;
                    }

                }
                else if (pnlKeyboardOverlay.getVisibility() == View.VISIBLE && !waitKeyboard) {
                    // When the keyboard closes and no showing is pending, the helper views are
                    // removed and the margin is reset. The bottom panel then takes the top panel's
                    // visibility, which is GONE on the finished screen.
                    wasHide = true;
                    if (pnlKeyboardOverlay.getChildCount() > 0) {
                        pnlKeyboardOverlay.removeAllViews();
                    }

                    topParams.setMargins(0, 0, 0, 0);
                    frgMiddle.setLayoutParams(topParams);

                    pnlKeyboardOverlay.setVisibility(View.GONE);
                    int visibility = frgTop.getVisibility();
                    frgBottom.setVisibility(visibility);
                }
            }
        };

        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    public void setKeyboardHelpPanel(View pnl){
    	// The panel is attached to the overlay only when the keyboard appears or
    	// showKeyboardOnHelpPanel runs.
    	mKeyboardHelpPanel = pnl;
    }
    
    /**
     * Set when the helper panel asks for the keyboard, so the next layout pass sets up the
     * overlay. Cleared once that happens, or by hideKeyboard.
     */
    private boolean waitKeyboard = false;
    
    @Override
    public void showKeyboardOnHelpPanel(){

    	// Если уже показали - то не надо
    	if (mKeyboardHelpPanel != null){
	    	if(mKeyboardHelpPanel.getParent() == null) {
	            pnlKeyboardOverlay.addView(mKeyboardHelpPanel);
	        }
	    	
    	}

        // Searches the overlay breadth-first for the first EditText, focuses it and opens the
        // keyboard on it. Clearing the queue ends the search. An overlay without an EditText is
        // left as it is.
        List<ViewGroup> viewGroups = new ArrayList<>();
        viewGroups.add(pnlKeyboardOverlay);

        while (!viewGroups.isEmpty()) {
            ViewGroup group = viewGroups.remove(0);
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);

                if (child instanceof EditText){

                    pnlKeyboardOverlay.setVisibility(View.VISIBLE);
                    waitKeyboard = true;

                    child.requestFocus();

                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(child, 0);

                    viewGroups.clear();

                    break;
                }
                else if (child instanceof ViewGroup){
                    viewGroups.add((ViewGroup) child);
                }
            }
        }
    }

    @Override
    public void hideKeyboard(){

        // Focus is cleared before the overlay is hidden, and waitKeyboard is reset so the layout
        // listener does not reopen it.
        View currentViewFocus = pnlKeyboardOverlay.findFocus();
        if (currentViewFocus != null) {
            currentViewFocus.clearFocus();
        }
    	pnlKeyboardOverlay.setVisibility(View.GONE);
        waitKeyboard = false;
    }

    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void lockOrientation() {
        try {
            // Before API 18 the matching fixed orientation is computed from the display rotation;
            // from API 18 the current orientation is locked directly.
            if (Build.VERSION.SDK_INT < 18) {
                setRequestedOrientation(getOrientation());
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        } catch (Throwable err) {
            LogManager.logError(TAG, "lockOrientation", err);
        }
    }

    // Orientation matching the current screen rotation, for APIs without SCREEN_ORIENTATION_LOCKED
    private int getOrientation() {

        int landscapeFlip = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int reversePortrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Reverse orientations are only available from API 9
        if (Build.VERSION.SDK_INT >= 9) {
            reversePortrait = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            if (isLandscape270()) {
                reverseLandscape = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                landscapeFlip = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        }

        // Get natural default display orientation
        Display display = getWindowManager().getDefaultDisplay();
        // lrPhone is true when the current configuration is landscape. At rotation 0 that means a
        // device whose natural orientation is landscape. The switch then turns the rotation into a
        // portrait or landscape constant, and an unknown rotation throws.
        boolean lrPhone = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        int rotation = display.getRotation();

        switch (rotation) {

            case Surface.ROTATION_0:
                // Example: a portrait-natural device at ROTATION_0 returns PORTRAIT; at
                // ROTATION_180 it returns reversePortrait, which is REVERSE_PORTRAIT from API 9.
                return lrPhone ? reverseLandscape : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            case Surface.ROTATION_90:
                return lrPhone ? reverseLandscape : reversePortrait;

            case Surface.ROTATION_180:
                return lrPhone ? landscapeFlip : reversePortrait;

            case Surface.ROTATION_270:
                return lrPhone ? landscapeFlip : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            default:
                throw new AssertionError();
        }
    }

    // Amazon devices except the "KFOT" and "Kindle Fire" models
    private static boolean isLandscape270() {
        return (Build.MANUFACTURER.equals("Amazon")
                && !(Build.MODEL.equals("KFOT")
                || Build.MODEL.equals("Kindle Fire")));
    }

    /**
     * Holds at most one activity reference. setActivity is private but still reachable from the
     * outer class, which sets it in onCreate and clears it in onDestroy.
     */
    public static class ActivityHandler extends Handler {

        private InterviewMainActivity activity;

        // хранит ссылку на текущую активность интервью
        public InterviewMainActivity getActivity() {
            return activity;
        }

        private void setActivity(InterviewMainActivity activity) {
            this.activity = activity;
        }
    }
}
