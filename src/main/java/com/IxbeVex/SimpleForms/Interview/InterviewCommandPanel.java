/*
 * Bottom command panel with a Next button and a question-list button, which pass taps to
 * QuestionHandler as messages. The whole panel is hidden in respondent view mode, and the list
 * button is removed in kiosk mode. checkRespondentViewMode applies both rules on resume, on
 * updateFragment and on each mode change. The panel holds no answer of its own, so
 * saveAnswerIfCorrect always returns false.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.IQuestItem;

public class InterviewCommandPanel extends InterviewBaseFragment implements View.OnClickListener {
    final String TAG = "SF_ICommPnl";
    IQuestItem QuestionItem;
    protected View rootView;
    /**
     * Static and separate from InterviewAnswerText's timer, so taps on this panel within 1000 ms
     * of each other are ignored across its instances.
     */
    static long blockButtonTimer;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            QuestionIndex = savedInstanceState.getInt(QUESTION_INDEX);
    }

    @Override
    public void setQuestionItem(IQuestItem questItem) {
        QuestionItem = questItem;
    }

    @Override
    public String getQuestionFieldId() {
        // QuestionItem must have been set through setQuestionItem, or this throws
        // NullPointerException.
        return QuestionItem.getId();
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.interview_command_panel, null);
        View btnNextQuestion = rootView.findViewById(R.id.btnNextQuestion);
        btnNextQuestion.setOnClickListener(this);
        View btnQuestionList = rootView.findViewById(R.id.btnQuestionList);
        btnQuestionList.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkRespondentViewMode();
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
        outState.putInt(QUESTION_INDEX, QuestionIndex);
    }

    @Override
    public void updateFragment() {
        checkRespondentViewMode();
        // QUESTION_READY is sent on every update, even when the panel is hidden.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    @Override
    void setRespondentViewMode(boolean isOn) {
        isRespondentViewMode = isOn;
        checkRespondentViewMode();
    }

    /**
     * Before the view exists nothing changes; onResume applies the mode again once rootView is
     * set.
     */
    private void checkRespondentViewMode() {
        if(rootView != null) {
            rootView.setVisibility(isRespondentViewMode ? View.GONE : View.VISIBLE);
        }

        // Once hidden in kiosk mode, the list button is never shown again by this class.
        if(rootView != null && isKioskMode) {
            // hide question list button in kiosk mode
            Button btnQuestionList = (Button) rootView.findViewById(R.id.btnQuestionList);
            btnQuestionList.setEnabled(false);
            btnQuestionList.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the same VALIDATE_ANSWER message with the question id as the Next overlay in
     * InterviewAnswerText.
     */
    public void ValidateAnswer() {
        Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, QuestionItem.getId());
        QuestionHandler.sendMessage(msg);
    }

    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // Shared debounce: a second tap on either button within one second of the last accepted
        // tap is dropped.
        if (now-blockButtonTimer < 1000) return;
        blockButtonTimer = now;
        switch (v.getId()) {
            case R.id.btnNextQuestion:
                ValidateAnswer();
                break;
            case R.id.btnQuestionList:
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_LIST);
                break;
        }
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean ignoreValidationRules) {
        //Do nothing
        return false;
    }
}
