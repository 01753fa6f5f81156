/*
 * Shows the screen before an interview while advanced control is active. It loads the order whose
 * id comes from the intent or saved state and builds its document from the template. It then shows
 * order figures and greeting text and handles buttons to start an interview, record a rejection,
 * open order details, change text size or stop work. On a fresh start it saves a start-work
 * control record, asks the document service to send control data, stores an end-work record as
 * current and starts a five-minute timer. Each timer tick repeats the rejection, current-record
 * and send steps. Location updates run from resume to pause, drive the GPS icon and stamp every
 * control record.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.TextSizeSelectorDialog;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.NoActionBarActivityBase;
import com.IxbeVex.SimpleForms.OrderActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.AdvancedControl;
import com.IxbeVex.SimpleForms.model.DateControl;
import com.IxbeVex.SimpleForms.model.FullDocument;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.LocationWork.ILocationListener;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.AControl;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.exceptions.NotImplementedException;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.ExtHtmlTagHandler;
import com.IxbeVex.SimpleForms.model.utils.HtmlUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvancedControlActivity extends NoActionBarActivityBase implements View.OnClickListener {
    protected FullDocument fullDocument;
    final String TAG = "SF_AC_Activity";
    protected App ApplicationInstance;
    protected Order order;
    protected String orderId = "";
    /**
     * java.util.Timer runs its tasks on its own background thread, so controlTimerTask does not
     * run on the main thread; onDestroy cancels the timer.
     */
    private Timer informTimer = new Timer();
    /**
     * Set by updateOrderInfo: true while finished plus pending documents stay below the order
     * total, and it enables the start button.
     */
    private boolean canFill;
    private boolean activityIsInSaveInstanceState;
    /**
     * Handlers for the back key; each back-key release removes and runs at most one.
     */
    private LinkedBlockingQueue<Runnable> BackStackHandlers = new LinkedBlockingQueue<Runnable>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ApplicationInstance = App.getInstance();
        // The theme is set before super.onCreate and setContentView so the layout inflates in the
        // chosen text size; the text size dialog changes this value and recreates the screen.
        setTheme(ApplicationInstance.CurrentInterviewTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.interview_adv_control);

        // A fresh launch reads the order id from the intent; a recreated screen reads it from the
        // bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            orderId = intent.getStringExtra("EXTRA_ORDER_ID");
        } else {
            orderId = savedInstanceState.getString("EXTRA_ORDER_ID");
        }
        order = TemplateScreen.GetOrder(orderId);
        // An unknown order shows a message and closes; the return keeps the rest of setup from
        // touching a null order.
        if (order == null) {
            Toast.makeText(this, R.string.template_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            FormSource formSource = TemplateScreen.GetFormSource(orderId,
                order.getTemplateId());
            fullDocument = FullDocumentManager.getInstance().constructFromTemplate(order,
                formSource);

            findViewById(R.id.btnStartInterview).setOnClickListener(this);
            findViewById(R.id.btnRespondentRejection).setOnClickListener(this);
            findViewById(R.id.btnTemplateDetails).setOnClickListener(this);
            findViewById(R.id.btnInterviewExit).setOnClickListener(this);
            findViewById(R.id.btnTextSizeDialog).setOnClickListener(this);

            showOrderGreatingTexts();
            // Work starts only on a fresh start; a recreated screen only restarts the timer.
            if (savedInstanceState == null) {
                LocationProvider.startLocationUpdate(onLocationUpdate);
                initAdvancedControl();
            } else {
                // 5 * 60 * 1000 is 300000 ms, so the first tick comes five minutes after creation
                // and then every five minutes.
                informTimer.schedule(controlTimerTask, 5 * 60 * 1000, 5 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogManager.v(TAG, "New AdvancedControlActivity intent");
        // A new intent only resets the respondent search start time; no start-work record is
        // written again.
        App.getInstance().setRespondentSearchStartTime(new Date().getTime());
    }

    private void initAdvancedControl() {
        App.getInstance().setRespondentSearchStartTime(new Date().getTime());
        // The order matters: the start-work record is saved before the service is asked to send,
        // then an end-work record stamped now is kept as the app's current control item.
        updateAdditionalControlState(AdvancedControl.STATE_START_WORK);
        sendMessageToServer();
        App.getApplicationSettings().setCurrentAC(
            createControlItem(AdvancedControl.STATE_END_WORK));
        informTimer.schedule(controlTimerTask, 5 * 60 * 1000, 5 * 60 * 1000);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        activityIsInSaveInstanceState = true;
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        outState.putString("EXTRA_ORDER_ID", orderId);
    }

    @Override
    protected void onResumeSafely() {
        // Runs on every resume, so returning from an interview refreshes the counts and whether
        // the start button is enabled.
        updateOrderInfo();
        LocationProvider.startLocationUpdate(onLocationUpdate);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping updates here pairs with the restart in onResumeSafely, so updates run only
        // while the screen is in front.
        LocationProvider.stopLocationUpdate(onLocationUpdate);
    }

    @Override
    protected void onDestroy() {
        // Timer.cancel drops scheduled tasks without calling their cancel method, so destroying
        // the screen does not trigger the extra send in controlTimerTask.cancel.
        informTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnInterviewExit:
            this.showExitDialog();
            break;
        case R.id.btnStartInterview:
            this.startInterview();
            break;
        case R.id.btnRespondentRejection:
            // A rejection is recorded and a short message shown; the screen stays open.
            updateAdditionalControlState(AdvancedControl.STATE_REJECT_INC);
            Toast.makeText(this, R.string.respondent_reject, Toast.LENGTH_SHORT).show();
            break;
        case R.id.btnTemplateDetails:
            OrderActivity.startWithOrderId(this, order.getId(), false);
            break;

        case R.id.btnTextSizeDialog:
            showTextSizeDialog();
            break;
        }
    }

    /**
     * Every call builds a fresh record stamped now with the current location and saves it with
     * createOrUpdate; a SQLException is only printed, so the caller goes on as if it were saved.
     */
    private void updateAdditionalControlState(int state) {
        try {
            LogManager.v(TAG, "New AC state saved: " + state);
            DatabaseHelperFactory.GetHelper().getAControlDAO()
                .createOrUpdate(createControlItem(state));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private AControl createControlItem(int state) {
        AControl control = new AControl(App.getAuth().getId(), new Date());
        control.setOrderId(orderId);
        control.setState(state);
        control.setLocation(LocationProvider.getLocation());
        return control;
    }

    private void showTextSizeDialog() {
        TextSizeSelectorDialog dialog = new TextSizeSelectorDialog(
            new TextSizeSelectorDialog.TextSizeCallBack() {
                @Override
                public void run() {
                    // A size of zero or less means nothing was chosen, so the theme stays
                    // unchanged.
                    if (this.selectedFontSize <= 0) {
                        return;
                    }
                    Integer selectedTheme = TextSizeSelectorDialog
                        .getStyleByFontSize(this.selectedFontSize);
                    ApplicationInstance.CurrentInterviewTheme = selectedTheme;
                    // recreate rebuilds the screen with a saved bundle, so onCreate takes the
                    // recreated path: the timer restarts and no new start-work record is written.
                    recreate();
                }
            });
        dialog.show(getSupportFragmentManager(), "textSizeSelector");
    }

    private void updateOrderInfo() {
        TextView lblProjectName = (TextView) findViewById(R.id.lblProjectName);
        TextView lblTemplateName = (TextView) findViewById(R.id.lblTemplateName);
        TextView lblDeadLine = (TextView) findViewById(R.id.lblDeadLine);
        TextView lblFinished = (TextView) findViewById(R.id.lblFinishedInfo);
        TextView lblScreeningInfo = (TextView) findViewById(R.id.lblScreeningInfo);

        String projectNameLabel = this.getString(R.string.project_name_format, order.getOrderName());

        if (order.getTestProject()) {
            lblProjectName.setText(getString(R.string.test_project_prefix) + " " + projectNameLabel,
                TextView.BufferType.SPANNABLE);

            Spannable sb = (Spannable) lblProjectName.getText();
            int prefixLength = getString(R.string.test_project_prefix).length();
            if (prefixLength < sb.length()) {
                // Only the prefix characters, from 0 to the prefix length, get the test-project
                // colour; the project name keeps the default colour.
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(
                    R.color.test_project_label)), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            lblProjectName.setText(projectNameLabel);
        }

        // The version suffix is shown only for versions above 1, so version 1 shows the bare
        // template name.
        String templateVersionStr = order.getTemplateVersion().intValue() > 1 ? getString(
            R.string.template_version, order.getTemplateVersion()) : "";
        lblTemplateName.setText(getString(R.string.project_template_format,
            order.getTemplateName() + templateVersionStr));
        lblDeadLine.setText(DateMethods.printDate(order.getDeadline(), true));
        // A deadline earlier than the current local time turns the label red.
        if (DateControl.getLocalTime().after(order.getDeadline()))
            lblDeadLine.setTextColor(Color.RED);

        int templatesCount = TemplateScreen.GetGoodToUploadCount(order.getId());
        lblFinished.setText(String.format(getString(R.string.doc_int_count_format),
            order.getCurrentCount() + templatesCount, order.getTotalCount()));

        lblScreeningInfo.setText(String.valueOf(order.getScreenerCount()));

        // Finished counts add documents ready to upload; with 8 done, 2 pending and a total of 10
        // the label shows 10 of 10 and canFill is false because 10 < 10 fails.
        canFill = (order.getCurrentCount() + templatesCount < order.getTotalCount()) ? true : false;

        findViewById(R.id.btnStartInterview).setEnabled(canFill);

        List<IField> fields = fullDocument.getForm().getFormFields();
        for (IField cur : fields) {
            if (!cur.allowFastFill()) {
                break;
            }
        }
    }

    private void showOrderGreatingTexts() {
        TextView tvComment = (TextView) findViewById(R.id.lblComment);
        TextView tvQuestion = (TextView) findViewById(R.id.lblQuestion);

        Spanned comment = null;
        Spanned question = null;

        // Intro text wins when enabled; otherwise screener text appears only if enabled and the
        // first form field is not itself a screener.
        if (fullDocument.getForm().TextIntro.show) {
            comment = HtmlUtils.fromHtml(fullDocument.getForm().TextIntro.richComment, null,
                ExtHtmlTagHandler.getInsctance());
            question = HtmlUtils.fromHtml(fullDocument.getForm().TextIntro.richLabel, null,
                ExtHtmlTagHandler.getInsctance());
        } else {
            List<IField> fields = fullDocument.getForm().getFormFields();
            IField firstField = fields == null ? null : fields.get(0);
            boolean containScreener = firstField != null && firstField.getIsScreener();

            if (fullDocument.getForm().TextScreener.show && !containScreener) {
                comment = HtmlUtils.fromHtml(fullDocument.getForm().TextScreener.richComment, null,
                    ExtHtmlTagHandler.getInsctance());
                question = HtmlUtils.fromHtml(fullDocument.getForm().TextScreener.richLabel, null,
                    ExtHtmlTagHandler.getInsctance());
            }
        }

        if (comment != null) {
            tvComment.setText(comment);
        } else {
            // INVISIBLE keeps the label's space in the layout, unlike GONE.
            tvComment.setVisibility(View.INVISIBLE);
        }

        if (question != null) {
            tvQuestion.setText(question);
        } else {
            tvQuestion.setVisibility(View.INVISIBLE);
        }

    }

    private void startInterview() {
        LogManager.trackButtonPress(this, "startInterview", "Advanced control, orderId: "
                                                            + order.getId());
        Intent intent = new Intent();
        intent.setClass(this, InterviewMainActivity.class);
        intent.putExtra("EXTRA_ORDER_ID", orderId);
        // Asks the interview screen to skip the greeting this screen already showed.
        intent.putExtra("EXTRA_SKIP_GREETING", true);
        startActivity(intent);
    }

    private void showExitDialog() {
        InterviewExitDialog esd = new InterviewExitDialog(getString(R.string.stop_work_message),
            false);
        esd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                switch (v.getId()) {
                case R.id.btnYes:
                    // Stop work click
                    updateAdditionalControlState(AdvancedControl.STATE_END_WORK);
                    controlTimerTask.cancel();
                    App.getApplicationSettings().setCurrentAC(null);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 100);

                    LocationProvider.stopLocationUpdate(onLocationUpdate);
                    break;
                default:
                    break;
                }
            }
        });
        esd.show(getSupportFragmentManager(), "InterviewExitDialog");
    }

    private TimerTask controlTimerTask = new TimerTask() {

        @Override
        public boolean cancel() {
            sendMessageToServer();
            return super.cancel();
        }

        @Override
        public void run() {
            // No signed-in user or logout time expired: stop the timer and ask the service for
            // CLOSE_ADVANCED_CONTROL_WORK.
            if (App.getAuth() == null || App.isLogoutTimeExpired()) {
                // Cancelling the task itself ends later ticks and through the override triggers
                // one more send before the service is asked to close advanced control work.
                controlTimerTask.cancel();
                Context parent = getApplicationContext();

                Intent intent = new Intent(parent, DocumentManagerService.class);
                intent.putExtra("ACTION", DocumentManagerService.CLOSE_ADVANCED_CONTROL_WORK);

                parent.startService(intent);
                return;
            }
            // Each normal tick saves a rejection record, replaces the current item with a fresh
            // end-work record and asks for a send.
            updateAdditionalControlState(AdvancedControl.STATE_REJECT);
            App.getApplicationSettings().setCurrentAC(
                createControlItem(AdvancedControl.STATE_END_WORK));
            sendMessageToServer();
        }
    };

    /**
     * Only asks the document service for SEND_ADVANCED_CONTROL; the sending happens there.
     */
    private void sendMessageToServer() {
        Context parent = getApplicationContext();

        Intent intent = new Intent(parent, DocumentManagerService.class);
        intent.putExtra("ACTION", DocumentManagerService.SEND_ADVANCED_CONTROL);

        parent.startService(intent);
    }

    private void updateLocationInfo(Location location) {
        // Age of the fix in ms, or -1 with no location; a fix counts only if its age is above 0
        // and below 900000, so a 20-minute-old fix (1200000 ms) or one stamped in the future shows
        // no GPS.
        long locationKnownFor = location != null ? (new Date().getTime() - location.getTime())
            : -1;
        // a fix counts as valid for 15 minutes
        boolean hasFix = location != null && locationKnownFor < 900000L && locationKnownFor > 0;

        ImageView img = (ImageView) findViewById(R.id.imgGPS);
        if (hasFix) {
            img.setImageResource(R.drawable.gps_yes);
        } else {
            img.setImageResource(R.drawable.gps_no);
        }
    }

    ILocationListener.LocationRunnable onLocationUpdate = new ILocationListener.LocationRunnable() {

        @Override
        public void locationUpdate(Location location) {
            LogManager.v(TAG, "Location updated " + location.toString());
            updateLocationInfo(location);
        }
    };

    // Home, power and menu keys are swallowed; back only runs a queued handler
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed on press, with tracking started; the action itself happens on
                // release.
                event.startTracking();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (!BackStackHandlers.isEmpty()) {
                    // poll removes the head, so each back press runs exactly one queued handler,
                    // and with an empty queue back does nothing.
                    BackStackHandlers.poll().run();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_MENU) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public int getAuthActivityType() {
        return 1;
    }
}
