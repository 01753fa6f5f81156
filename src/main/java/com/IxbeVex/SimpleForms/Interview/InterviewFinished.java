/*
 * Shows the last screen of an interview, works out whether another interview may be started for
 * the order, and handles the new-interview, close and confirm-tests buttons. On first creation,
 * onCreate reads the order through initFromOrder, which uses Question, so setQuestionItem must be
 * called before then; after recreation the flags come from the saved bundle. updateFragment fills
 * the view, or sets needUpdateFragment so onResume repeats it once the view exists, and ends by
 * sending QUESTION_READY. A click is ignored if it comes within two seconds of the last accepted
 * one. Otherwise it may wait for an async check of local time against server time before
 * casePressedButton runs the action. Starting a new interview or closing first queues unsent
 * documents with DocumentManagerService.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SimpleFormsActivity;
import com.IxbeVex.SimpleForms.model.DocumentInfo;
import com.IxbeVex.SimpleForms.model.DocumentScreen;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.LastQuest;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.ExtHtmlTagHandler;
import com.IxbeVex.SimpleForms.model.utils.HtmlUtils;
import com.IxbeVex.SimpleForms.model.utils.LocalDateAsyncChecker;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class InterviewFinished extends InterviewBaseFragment implements View.OnClickListener {

    final String TAG = "SF_IFinished";
    /**
     * Set only through setQuestionItem, which casts; passing any other IQuestItem type throws
     * ClassCastException.
     */
    public LastQuest Question;
    protected View rootView;
    /**
     * Set when updateFragment runs before the view is inflated, so onResume can repeat the update.
     */
    private boolean needUpdateFragment = false;
    /**
     * Once the wrong-time notice has been raised, later clicks skip the time check; saved across
     * recreation.
     */
    private boolean wrongTimeDialogWasShown = false;

    /**
     * Holds the host activity when it implements the interface; otherwise the cast fails, the
     * exception is only printed, and this stays null.
     */
    private DateMethods.CompareDateListener compareDateListener;

    private static final String WRONG_LOCAL_TIME_DIALOG_SHOWN = "WRONG_LOCAL_TIME_DIALOG_SHOWN";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            compareDateListener = (DateMethods.CompareDateListener) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setQuestionItem(IQuestItem question) {
        Question = (LastQuest) question;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flags as they were first computed instead of re-reading the order.
        if (savedInstanceState != null) {
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
            wrongTimeDialogWasShown = savedInstanceState.getBoolean(WRONG_LOCAL_TIME_DIALOG_SHOWN, false);
            mCanFillNewOne = savedInstanceState.getBoolean(CAN_FILL_NEW_ONE, false);
            mRequiredTestAmount = savedInstanceState.getInt(REQUIRED_TEST_AMOUNT, 0);
            mRequiredTestCount = savedInstanceState.getInt(REQUIRED_TEST_COUNT, 0);
            mRequiredTestConfirmed = savedInstanceState.getBoolean(REQUIRED_TEST_CONFIRMED, false);
        } else {
            // Needs Question already set, since it reads its order id, document id and survey
            // point fields.
            initFromOrder();
        }
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.interview_finished, null);

        rootView.findViewById(R.id.btnNewInterview).setOnClickListener(this);
        rootView.findViewById(R.id.btnCancelInterview).setOnClickListener(this);
        rootView.findViewById(R.id.btnConfirmTests).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needUpdateFragment) {
            this.updateFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        outState.putBoolean(WRONG_LOCAL_TIME_DIALOG_SHOWN, wrongTimeDialogWasShown);
        outState.putBoolean(CAN_FILL_NEW_ONE, mCanFillNewOne);
        outState.putInt(REQUIRED_TEST_AMOUNT, mRequiredTestAmount);
        outState.putInt(REQUIRED_TEST_COUNT, mRequiredTestCount);
        outState.putBoolean(REQUIRED_TEST_CONFIRMED, mRequiredTestConfirmed);
    }

    @Override
    void updateFragment() {
        // With no view yet, the update is deferred to onResume.
        if ( rootView == null) {
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;
        
        TextView lblDocumentState = (TextView)rootView.findViewById(R.id.lblDocumentState);
        TextView lblThankMessage = (TextView)rootView.findViewById(R.id.lblThankMessage);
        TextView lblThankComment = (TextView)rootView.findViewById(R.id.lblThankComment);
        TextView lblTestMode = (TextView)rootView.findViewById(R.id.lblTestMode);
                        
        // Thank You Message
        lblThankMessage.setVisibility(View.GONE);
        // Over-quota takes priority over a failed screener, which takes priority over the normal
        // thank-you text.
        if (Question.isOverQuote)
        {
	        lblDocumentState.setText(R.string.overQuoted);
	        lblDocumentState.setVisibility(View.VISIBLE);
        }
        else if (Question.isScreener)
        {
	        lblDocumentState.setText(R.string.screenerNotPassed);
	        lblDocumentState.setVisibility(View.VISIBLE);
        }
        else
        {
	        // In test mode the default thank-you line stays hidden.
	        lblThankMessage.setVisibility(isTestMode ? View.GONE : View.VISIBLE);
	        lblThankMessage.setText(R.string.thank_you);
	        lblDocumentState.setVisibility(View.GONE);
        }
	    // A configured text block replaces the default message. A rich label is used as HTML as it
	    // is and aligned to start, while a plain label is HTML-escaped first so its characters
	    // show literally, e.g. "a<b" becomes "a&lt;b" and displays as "a<b".
	    if (Question.textBlock.show) {
	        String text;
	        if(!TextUtils.isEmpty(Question.getRichLabel())) {
	        	lblThankMessage.setGravity(Gravity.START);
	        	text = Question.getRichLabel();
	        } else
	        	text = TextUtils.htmlEncode(Question.getLabel());
	        lblThankMessage.setText(HtmlUtils.fromHtml(text, null, ExtHtmlTagHandler.getInsctance()));
	        lblThankMessage.setVisibility(View.VISIBLE);

	        // Same choice between rich and escaped plain text for the comment line.
	        if(!TextUtils.isEmpty(Question.getRichComment())) {
	        	lblThankComment.setGravity(Gravity.START);
	        	text = Question.getRichComment();
	        }
	        else
	        	text = TextUtils.htmlEncode(Question.getComment());

	        lblThankComment.setText(HtmlUtils.fromHtml(text, null, ExtHtmlTagHandler.getInsctance()));
	        lblThankComment.setVisibility(View.VISIBLE);
	    }
        // With required tests in test mode, the buttons are relabelled and progress is shown. With
        // count 2 and amount 5 the finish message shows "2" and "5". Once the count reaches the
        // amount, the confirm message and the confirm button appear instead. After confirmation,
        // neither text is set.
        if (isTestMode && mRequiredTestAmount > 0) {
            ((Button)rootView.findViewById(R.id.btnNewInterview)).setText(R.string.required_test_continue_button);
            ((Button)rootView.findViewById(R.id.btnCancelInterview)).setText(R.string.exit_capital);

            if (!mRequiredTestConfirmed) {
                if (mRequiredTestCount < mRequiredTestAmount)
                    lblTestMode.setText(getString(R.string.required_test_finish, mRequiredTestCount, mRequiredTestAmount));
                else {
                    lblTestMode.setText(getString(R.string.required_test_confirm_message, mRequiredTestCount));
                    rootView.findViewById(R.id.btnConfirmTests).setVisibility(View.VISIBLE);
                }
            }

        }

        // New Interview Button
        rootView.findViewById(R.id.btnNewInterview).setEnabled(mCanFillNewOne || isTestMode || isDemoMode);

        // Kiosk mode hides both normal buttons. The continue button shows only when the order has
        // room; otherwise a kiosk-finished message is shown.
        if (isKioskMode) {
            rootView.findViewById(R.id.btnNewInterview).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnCancelInterview).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnKioskContinue).setVisibility(mCanFillNewOne ? View.VISIBLE : View.GONE);
            if (mCanFillNewOne) {
                rootView.findViewById(R.id.btnKioskContinue).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the application context because the activity is finished before the
                        // start; starting from a non-activity context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        Context cxt = App.getInstance().getApplicationContext();
                        Activity oldActivity = getActivity();

                        if (oldActivity != null)
                            oldActivity.finish();

                        Intent nIntent = new Intent();
                        nIntent.setClass(cxt, InterviewMainActivity.class);

                        nIntent.putExtra("EXTRA_ORDER_ID", Question.orderId);
                        nIntent.putExtra("EXTRA_TEST_MODE", isTestMode);
                        nIntent.putExtra("EXTRA_KIOSKMODE", isKioskMode);
                        nIntent.putExtra("EXTRA_SURVEYPOINT_ID", Question.surveyPointId);
                        nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        cxt.startActivity(nIntent);
                    }
                });
            } else {
                lblDocumentState.setText(R.string.kioskOrderFinished);
                lblDocumentState.setVisibility(View.VISIBLE);
            }
        }

        lblTestMode.setVisibility(isTestMode ? View.VISIBLE : View.GONE);
        // Tells the host the screen is ready, every time the view is refreshed.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    /**
     * True when the order still has room for another interview; drives the new-interview and kiosk
     * buttons.
     */
    private boolean mCanFillNewOne;

    private static final String CAN_FILL_NEW_ONE = "CAN_FILL_NEW_ONE";

    private static final String REQUIRED_TEST_AMOUNT = "REQUIRED_TEST_AMOUNT";

    private static final String REQUIRED_TEST_COUNT = "REQUIRED_TEST_COUNT";

    /**
     * Required-test amount, count and confirmed flag are copied from the order in initFromOrder,
     * or restored from the saved bundle.
     */
    private int mRequiredTestAmount;

    private int mRequiredTestCount;

    private boolean mRequiredTestConfirmed;

    private static final String REQUIRED_TEST_CONFIRMED = "REQUIRED_TEST_CONFIRMED";

    private void initFromOrder() {
        // With no order, all flags stay false or zero, so the new-interview button is enabled only
        // in test or demo mode.
        Order order = TemplateScreen.GetOrder(Question.orderId);
        if (order != null) {
            // Test mode never counts as room, but updateFragment still enables the button through
            // isTestMode.
            if (isTestMode) {
                mCanFillNewOne = false;
            } else if (!TextUtils.isEmpty(Question.surveyPointId) && Question.surveyPointQuotaAmount == 0) {
                mCanFillNewOne = false;
            } else {
                int documentStatus = TemplateScreen.GetDocumentStatus(Question.documentId);
                int documentForSend = TemplateScreen.GetGoodToUploadCount(Question.orderId);
                // The current document counts only when its status is negative and it was neither
                // screened out nor over quota.
                int currentDocumentNotSynced = ( documentStatus < 0 && !Question.isScreener && !Question.isOverQuote) ? 1 : 0;
                int approximateTotalAmount = order.getCurrentCount() + documentForSend + currentDocumentNotSynced;

                // E.g. current count 8, 1 document ready to upload and this document counted as 1
                // gives 10; with a total of 10, 10 < 10 is false, so no new interview, while a
                // total of 11 would allow one.
                mCanFillNewOne = approximateTotalAmount < order.getTotalCount();
            }
            mRequiredTestAmount = order.getRequiredTestAmount();
            mRequiredTestCount = order.getRequiredTestCount();
            mRequiredTestConfirmed = order.isRequiredTestConfirmed();
        }
    }

    /**
     * Time of the last accepted click, in milliseconds; shared by all three buttons.
     */
    private long blockButtonTimer = 0;

    @Override
    public void onClick(View v) {
        long currentClickTime = System.currentTimeMillis();
        // E.g. an accepted click at t blocks another at t+1500 but accepts one at t+2100.
        if ((currentClickTime - blockButtonTimer) < 2000)
            return;
        blockButtonTimer = currentClickTime;

        checkLocalTimeAndNextStep(v.getId());
    }

    private void checkLocalTimeAndNextStep(int curBtnId) {
        // The server time check is skipped in test mode, after the notice was already raised, or
        // when offline.
        if (isTestMode || wrongTimeDialogWasShown || !App.isOnline())
            casePressedButton(curBtnId);
        else
            compareLocalAndServerTime(curBtnId);
    }

    private void compareLocalAndServerTime(final int pressedBtnId) {
        // The checker runs in the background, and onPostExecute runs on the main thread, where the
        // button action is safe to perform.
        AsyncTaskUtils.executeAsyncTask(new LocalDateAsyncChecker(getActivity()) {
            @Override
            protected void onPostExecute(DateMethods.DateComparator comparator) {
                super.onPostExecute(comparator);

                // When the local time is wrong, the button action is not performed: the host is
                // told instead, and with no listener the click simply does nothing.
                if (comparator.isCorrectLocalDate()) {
                    casePressedButton(pressedBtnId);
                } else if (compareDateListener != null) {
                    wrongTimeDialogWasShown = true;
                    compareDateListener.onCompareIsIncorrect(comparator);
                }
            }
        });
    }

    private void casePressedButton(int curBtnId) {
        // Ids other than these three are ignored.
        switch (curBtnId) {
            case R.id.btnNewInterview:
                startNewInterview();
                break;
            case R.id.btnCancelInterview:
                closeInterview();
                break;
            case R.id.btnConfirmTests:
                confirmRequiredTestComplete();
                break;
        }
    }

    /**
     * Queues the confirmation with the service and finishes the activity; unlike the other two
     * actions, it does not queue documents for upload.
     */
    private void confirmRequiredTestComplete() {
        Activity activity = getActivity();
        if (activity != null) {
            LogManager.trackButtonPress(getActivity(), "confirmRequiredTestComplete", String.format(
					"OrderId: %1$s", Question.orderId));

            Intent intent = new Intent(activity, DocumentManagerService.class);
            intent.putExtra("ACTION", DocumentManagerService.SEND_REQUIRED_TEST_CONFIRMATION);
            intent.putExtra("ORDER_ID", Question.orderId);

            activity.startService(intent);

            activity.finish();
        }
    }

    private void startNewInterview() {
        sendDocumentIfOnline();

        Activity oldActivity = getActivity();

        // The normal path returns to SimpleFormsActivity with the START_NEW_INTERVIEW action,
        // bringing an existing instance to the front; here the test flag is always false and the
        // survey point id is empty.
        if (!isDemoMode && !isTestMode && TextUtils.isEmpty(Question.surveyPointId)) {
            if (oldActivity == null)
                return;
            Intent newInterviewIntent = new Intent(oldActivity, SimpleFormsActivity.class);
            newInterviewIntent.setAction("START_NEW_INTERVIEW");
            newInterviewIntent.putExtra("EXTRA_ORDER_ID", Question.orderId);
            newInterviewIntent.putExtra("EXTRA_TEST_MODE", isTestMode);
            newInterviewIntent.putExtra("EXTRA_SURVEYPOINT_ID", Question.surveyPointId);
            newInterviewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            oldActivity.startActivity(newInterviewIntent);
            oldActivity.finish();
        } else {
            // Demo, test and survey-point interviews relaunch InterviewMainActivity directly from
            // the application context instead.
            Context cxt = App.getInstance().getApplicationContext();
            LogManager.trackButtonPress(cxt, "Start new interview" + (isTestMode ? "[TEST]" : ""), String.format(
					"OrderId: %1$s", Question.orderId));

            Intent nIntent = new Intent();
            nIntent.setClass(cxt, InterviewMainActivity.class);

            nIntent.putExtra("EXTRA_ORDER_ID", Question.orderId);
            nIntent.putExtra("EXTRA_TEST_MODE", isTestMode);
            nIntent.putExtra("EXTRA_DEMOTEMPLATE", isDemoMode);
            nIntent.putExtra("EXTRA_SURVEYPOINT_ID", Question.surveyPointId);
            nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The old activity is finished before the new one starts.
            if (oldActivity != null)
                oldActivity.finish();
            cxt.startActivity(nIntent);
        }
    }

    /**
     * Queues the upload, logs the press, and then finishes the activity if it is still attached.
     */
    private void closeInterview() {
        sendDocumentIfOnline();

        LogManager.trackButtonPress(getActivity(), "close interview" + (isTestMode ? "[TEST]" : ""), String.format(
				"OrderId: %1$s", Question.orderId));

        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    private void sendDocumentIfOnline() {

        // Test-mode documents are never uploaded from here.
        if (isTestMode) {
            return;
        }

        if (App.isOnline()) {
            Context cxt = App.getInstance().getApplicationContext();

            // send all documents under any order
            for (DocumentInfo docInfo : DocumentScreen.getNotSendList()) {

                Intent intent = new Intent(cxt, DocumentManagerService.class);
                intent.putExtra("ACTION", DocumentManagerService.SEND_BY_ORDER);
                intent.putExtra("ORDER_ID", docInfo.orderId);
                intent.putExtra("ORDER_FORMS_COUNT", docInfo.document2Send);
                // Media count sums audio and photo, e.g. 2 audio and 3 photos give 5.
                int mediaCount = docInfo.audio2Send + docInfo.photo2Send;
                intent.putExtra("ORDER_MEDIA_COUNT", mediaCount);

                cxt.startService(intent);

            }

        } else {
            // Offline, only a short toast with the saved-not-sent message is shown, provided the
            // fragment is still attached.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast infoMessage = Toast.makeText(activity, getString(R.string.saved_not_sended), Toast.LENGTH_SHORT);
                infoMessage.show();
            }
        }
    }

    @Override
    void setRespondentViewMode(boolean IsRespondent) {
        // The finished screen has no respondent mode to switch.
        return;
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean goUp) {
        // There is no answer on this screen, so this always reports false.
        return false;
    }
}
