/*
 * Shows one text question as an editable field and can fill it from a barcode scan. Initial text
 * comes from saved state, or else from the question's stored answer. The host passes the question
 * in through setQuestionItem and later calls updateFragment. That call either waits until the view
 * exists or installs a Next overlay above the keyboard, shows the scan panel for barcode fields,
 * and reports QUESTION_READY through QuestionHandler. The scan and manual-entry buttons share
 * isManualInput, which decides whether the field is enabled. saveAnswerIfCorrect validates the
 * trimmed text, reports errors through the base listener and stores the answer on the question.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.TextQuest;
import com.IxbeVex.SimpleForms.model.form.TextField;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class InterviewAnswerText extends InterviewBaseFragment {

    final String TAG = "SF_IAnswerText";
    private final String TYPED_TEXT = "TYPED_TEXT";
    private final String TEXT_DISABLED = "TEXT_DISABLED";
    public TextQuest Question;
    protected View rootView;
    protected View scanPanel;
    protected EditText txtAnswer;
    //indicates either user manually changed text in field. If false, it was changed by scan operation
    protected boolean isManualInput;
    /**
     * Set when updateFragment runs before the view exists; onResume checks it and runs the update
     * again once the view is there.
     */
    boolean needUpdateFragment = false;

    /**
     * Non-null only when the hosting activity implements IKeyboardOverlay; it receives the Next
     * panel and is handed null on detach.
     */
    IKeyboardOverlay keyboardOverlay;
    /**
     * Static, so every instance of this class shares it: the scan, manual and Next buttons ignore
     * any tap within 1000 ms of the last accepted one. For example, taps at 5000 and 5600 ms
     * accept only the first, and a tap at 6100 is accepted.
     */
    static long blockButtonTimer;

    /**
     * Editable by default; onCreateView overwrites this from saved state or from the field's
     * barcode setting.
     */
    public InterviewAnswerText(){
        isManualInput = true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IKeyboardOverlay)
            keyboardOverlay = (IKeyboardOverlay) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (keyboardOverlay != null)
            keyboardOverlay.setKeyboardHelpPanel(null);
    }

    @Override
    public void setQuestionItem(IQuestItem questItem) {
        // The item must be a TextQuest, or the cast throws ClassCastException.
        Question = (TextQuest) questItem;
    }

    @Override
    public String getQuestionFieldId() {
        // Question must already be set, or this throws NullPointerException.
        return Question.getId();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_text, null);
        txtAnswer = (EditText) rootView.findViewById(R.id.txtAnswer);
        String textValue = "";
        // Saved state wins over the question's stored answer, so typed but unsaved text survives
        // recreation. The TEXT_DISABLED key holds isManualInput as is, so true means editable.
        if (savedInstanceState != null) {
            textValue = savedInstanceState.getString(TYPED_TEXT);
            QuestionIndex = savedInstanceState.getInt(QUESTION_INDEX);
            isManualInput = savedInstanceState.getBoolean(TEXT_DISABLED);
        } else {
            // With no saved state and no question, the field starts empty and isManualInput keeps
            // the constructor's true.
            if (Question!=null) {
                if (Question.isAnswered())
                    textValue = Question.getAnswer();
                //editText is disabled by default for barcode fields
                isManualInput = !((TextField) Question.getField()).isScanBarCode();
            }
        }
        // The text is set before the watcher is attached, so the initial fill does not call
        // showError.
        txtAnswer.setText(textValue);
        txtAnswer.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //hide error on entering
                if(s!=null && s.length()>0)
                    showError(null);
            }

            public void afterTextChanged(Editable s) {

            }
        });

        scanPanel = rootView.findViewById(R.id.pnlBarCode);
        Button btnCaptureBarcode = (Button) scanPanel.findViewById(R.id.btnRunScanner);
        Button btnEditBarCode = (Button) scanPanel.findViewById(R.id.btnManualInput);

        btnCaptureBarcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now-blockButtonTimer<1000)  return;
                blockButtonTimer = now;
                // Scanning needs the camera permission, which is checked on every tap.
                boolean cameraPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!cameraPermission) {
                    LogManager.writeLog("can't open camera - permission denied");
                    String[] permissions = new String[] {Manifest.permission.CAMERA};
                    // Without permission the scan is not started on this tap. The request code
                    // REQUEST_CODE_PERMISSION_REQUEST is handed to the activity's permission result.
                    ActivityCompat.requestPermissions(getActivity(), permissions, InterviewMainActivity.REQUEST_CODE_PERMISSION_REQUEST);
                } else {
                    // The field is disabled before the scan, so until the user taps manual input
                    // only a scan result changes its text.
                    isManualInput = false;
                    updateEditTextState();
                    // forSupportFragment routes the scanner result back to this fragment's
                    // onActivityResult.
                    IntentIntegrator.forSupportFragment(InterviewAnswerText.this).initiateScan();
                }
            }
        });

        btnEditBarCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long now = System.currentTimeMillis();
                if (now-blockButtonTimer<1000)  return;
                blockButtonTimer = now;
                // Acts only while the field is locked for scanning; taps while it is already
                // editable do nothing beyond resetting the timer.
                if(!isManualInput) {
                    isManualInput = true;
                    updateEditTextState();
                    txtAnswer.requestFocusFromTouch();
                    //show keyboard
                    txtAnswer.postDelayed(new Runnable(){
                        public void run() {
                            InputMethodManager keyboard = (InputMethodManager)
                                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            keyboard.showSoftInput(txtAnswer, InputMethodManager.SHOW_FORCED);
                        }
                    }, 100);
                }
            }
        });
        //should be enabled\disabled in updateFragment method
        scanPanel.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // update fragment if it was invalid state
        if(needUpdateFragment){
            updateFragment();
        }
    }

    @Override
    public void onPause() {
        // drop current focus
        txtAnswer.clearFocus();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        // txtAnswer must exist, so this relies on the view having been created.
        outState.putString(TYPED_TEXT, txtAnswer.getText().toString());
        outState.putInt(QUESTION_INDEX, QuestionIndex);
        outState.putBoolean(TEXT_DISABLED, isManualInput);
    }

    @Override
    void updateFragment() {
        // Called before onCreateView, so the update is deferred to onResume.
        if(rootView == null) {
            // set invalid state flag
            needUpdateFragment = true;
            return;
        }
        // set custom 'next' button
        if (keyboardOverlay != null) {
            // next button bar will be overlap android keyboard
            if (!isRespondentViewMode) {
                // Inflated with rootView only for layout parameters, without attaching it, because
                // the panel is placed by the activity.
                View nextPanel = mInflater.inflate(R.layout.answer_next_overlay, (ViewGroup)rootView, false);
                Button btnNext = (Button) nextPanel.findViewById(R.id.btnNext);
                btnNext.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        long now = System.currentTimeMillis();
                        if (now-blockButtonTimer<1000)  return;
                        blockButtonTimer = now;
                        // Sends the question id with VALIDATE_ANSWER, the same message the command
                        // panel's Next button sends.
                        QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
                    }
                });

                keyboardOverlay.setKeyboardHelpPanel(nextPanel);
            } else {
                // don't show custom button in readonly mode
                keyboardOverlay.setKeyboardHelpPanel(null);
            }
        }
        // The scan panel, hidden in onCreateView, becomes visible only for barcode fields; nothing
        // here hides it again.
        if (((TextField) Question.getField()).isScanBarCode()) {
            updateEditTextState();
            scanPanel.setVisibility(View.VISIBLE);
        }
        // set validate state
        needUpdateFragment = false;
        // QUESTION_READY is sent after every update that reaches this point, not after a deferred
        // one.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    void updateEditTextState() {
        txtAnswer.setEnabled(isManualInput);
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean ignoreValidationRules) {
        // Returns false without validating when the view or question is missing.
        if (txtAnswer == null || Question == null) {
            return false;
        }

        //there should be checking for answer validation
        String answerText = txtAnswer.getText().toString().trim();
        if (!ignoreValidationRules) {
            int validationResult = Question.validateAnswer(answerText.replaceAll("\n", "").trim());
            TextField field = (TextField) Question.getField();
            // Code 1 shows the length error with the field's min and max, and code 2 shows the
            // field's regexp message. Any other code passes.
            if (validationResult == 1) {
                showError(getString(R.string.FLOORNOEMPTY,
                        field.getLengthMin(), field.getLengthMax()));
                return false;
            } else if (validationResult == 2) {
                showError(field.getRegexpMessage());
                return false;
            }
        }

        // The text is stored even when validation is skipped, and the result still depends on the
        // question's own isAnswered check.
        Question.setAnswer(answerText);
        return Question.isAnswered();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null parse means the request code was not the scanner's, so the base class handles the
        // result.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult == null) {
            super.onActivityResult(requestCode, resultCode, intent);
        } else {
            // A cancelled scan gives null contents and leaves the field unchanged; new text fires
            // the watcher, which clears the error.
            String scanCode = scanResult.getContents();
            // handle scan result
            if (scanCode != null) {
                txtAnswer.setText(scanResult.getContents());
            }
        }
    }


    @Override
    void setRespondentViewMode(boolean isOn) {
        // The keyboard is hidden and updateFragment is rerun so the Next overlay is swapped or
        // removed for the new mode; rootView and the activity must exist.
        isRespondentViewMode = isOn;
        txtAnswer.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        updateFragment();
    }
}
