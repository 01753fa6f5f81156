/*
 * Base class for interview question fragments that themes their views, saves shared state and
 * passes error display to a listener. onAttach wraps the activity in the app's current interview
 * theme. The final onCreateView clones the inflater into that theme before calling the subclass,
 * and keeps it as mInflater for later inflation. The fingerprint and respondent-view flag are
 * saved and restored here, and subclasses add their own keys. The abstract methods define what the
 * host can call on any question fragment.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;

abstract public class InterviewBaseFragment extends Fragment {
    protected static final String QUEST_ERROR_STRING = "QUEST_ERROR_STRING";
    /**
     * Only the key is defined here; subclasses save and restore QuestionIndex under it themselves.
     */
    protected final String QUESTION_INDEX = "QUESTION_INDEX";
    public static final String QUESTION_FINGERPRINT = "QUESTION_FINGERPRINT";
    public static final String QUESTION_RESPONDENT_VIEW_MODE = "QUESTION_RESPONDENT_VIEW_MODE";

    /**
     * Set by the host; subclasses send QUESTION_READY, VALIDATE_ANSWER and similar messages
     * through it.
     */
    public Handler QuestionHandler;
    public int QuestionIndex;
    public String QuestionFingerprint;
    public boolean isTestMode;
    /** this interview is running in demo mode
     */
    public boolean isDemoMode;
    /**
     * this project is running in test mode
     */
    public boolean projectTestModeON = false;
    /** this interview is running in kiosk mode
     */
    public boolean isKioskMode;

    /**
     * Interview instance
     */
    protected Interview mInterview;
    /**
     * The themed inflater kept from onCreateView, so views inflated later, such as the Next
     * overlay, get the same theme.
     */
    protected LayoutInflater mInflater;
    protected boolean isRespondentViewMode;
    protected Context mContextWrapper;

    /**
     * When no listener is set, showError and setErrorView do nothing.
     */
    private OnShowErrorListener onShowErrorListener;

    public interface OnShowErrorListener {
        void onShowError(String errorText) throws RuntimeException;
        void setCustomErrorView(View errorView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Must run before onCreateView, because the inflater is cloned into this wrapper there.
        mContextWrapper = new ContextThemeWrapper(activity, App.getInstance().CurrentInterviewTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            QuestionFingerprint = savedInstanceState.getString(QUESTION_FINGERPRINT);
            isRespondentViewMode = savedInstanceState.getBoolean(QUESTION_RESPONDENT_VIEW_MODE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater.cloneInContext(mContextWrapper);
        return onCreateViewWithCustomTheme(mInflater, container, savedInstanceState);
    }

    abstract protected View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(QUESTION_FINGERPRINT, QuestionFingerprint);
        outState.putBoolean(QUESTION_RESPONDENT_VIEW_MODE, isRespondentViewMode);
    }

    /**
     * Set error listener callback
     * @param listener listener instance
     */
    public void setOnShowErrorListener(OnShowErrorListener listener) {
        onShowErrorListener = listener;
    }

    protected void setErrorView(View view) {
        if (onShowErrorListener != null) {
            onShowErrorListener.setCustomErrorView(view);
        }
    }

    /**
     * InterviewAnswerText passes null here to clear the error as the user types.
     */
    protected void showError(String message) {
        if (onShowErrorListener != null) {
            onShowErrorListener.onShowError(message);
        }
    }

    abstract void setRespondentViewMode(boolean isOn);
    abstract boolean saveAnswerIfCorrect(boolean ignoreValidationRules);
    abstract void updateFragment();
    abstract public void setQuestionItem(IQuestItem questItem);
    abstract public String getQuestionFieldId();

    public void setInterview(Interview interview) { mInterview = interview; }
}
