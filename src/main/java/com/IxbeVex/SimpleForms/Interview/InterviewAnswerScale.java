/*
 * Shows a scale question either as a row of tappable number labels or as a seek bar paired with a
 * number field, and stores the chosen integer as the answer. curValue holds the current choice,
 * with Integer.MIN_VALUE meaning none. onCreate seeds it from saved state or the existing answer;
 * taps, the bar or the text field change it. saveAnswerIfCorrect writes it back, rejecting
 * out-of-range values in non-silent mode when Question.isNotEmpty() holds. updateFragment waits
 * for the view, reads labels and range from the ScaleField and picks the control from its scale
 * type.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.ScaleQuest;
import com.IxbeVex.SimpleForms.model.form.ScaleField;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class InterviewAnswerScale extends InterviewBaseFragment implements View.OnClickListener {
    final String TAG = "SF_IAnswerScale";
    private final String SELECTED_VALUE = "SELECTED_VALUE";

    protected View rootView;
    public ScaleQuest Question;

    /**
     * Integer.MIN_VALUE marks "nothing chosen"; it can also be stored by a silent save.
     */
    protected int curValue = Integer.MIN_VALUE;

    /**
     * Inclusive bounds read from the ScaleField on every refresh.
     */
    protected int minValue;
    protected int maxValue;
    /**
     * When true, a tap on a number validates immediately instead of waiting for a next button.
     */
    private boolean isFastMode;

    protected View pnlAnswer;
    boolean needUpdateFragment = false;
    /**
     * Kept so a repeated initExtendedScale removes its previous watcher before adding a new one,
     * instead of stacking them.
     */
    private TextWatcher extendedValueWatcher;

    @Override
    public void setQuestionItem(IQuestItem field) {
        Question = (ScaleQuest) field;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the question's stored answer; the answer is only used on a fresh
        // start.
        if (savedInstanceState != null) {
            curValue = savedInstanceState.getInt(SELECTED_VALUE);
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
        } else if (Question != null && Question.isAnswered()) {
            curValue = Question.getAnswer();
        }
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_scale, null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needUpdateFragment)
            updateFragment();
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
    void updateFragment() {
        // Deferred until the view exists; onResume replays it.
        if (rootView == null) {
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;
        ((TextView) rootView.findViewById(R.id.lblMinTitle)).setText(Question.getMinLabel().trim());
        ((TextView) rootView.findViewById(R.id.lblMaxTitle)).setText(Question.getMaxLabel().trim());
        ((TextView) rootView.findViewById(R.id.lblMiddle1)).setText(Question.getM1Label().trim());
        ((TextView) rootView.findViewById(R.id.lblMiddle2)).setText(Question.getM2Label().trim());
        ((TextView) rootView.findViewById(R.id.lblMiddle3)).setText(Question.getM3Label().trim());
        ScaleField scaleField = (ScaleField) Question.getField();
        minValue = scaleField.getMinValue();
        maxValue = scaleField.getMaxValue();
        pnlAnswer = rootView.findViewById(R.id.pnlScaleAnswers);
        // Fast fill needs both the field and the application setting to allow it.
        isFastMode = (Question.getField().allowFastFill() &&
                App.getApplicationSettings().getFastFillEnable());
        // Any other scale type builds no answer control, though QUESTION_READY is still sent.
        if (scaleField.getScaleType().equals("normal"))
            initNormalScale();
        else if (scaleField.getScaleType().equals("extended"))
            initExtendedScale();
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean silent) {
        if (Question==null)
            return  false;
        // Silent saves skip the range check, so MIN_VALUE can be stored. For range 1..10 and
        // curValue 0, a non-silent save shows the error with 1 and 10 and returns false.
        if (!silent && Question.isNotEmpty()) {
            if (curValue > maxValue || curValue < minValue) {
                showError(getString(R.string.scale_range_error, minValue, maxValue));
                return false;
            }
        }
        Question.setAnswer(curValue);
        return Question.isAnswered();
    }

    @Override
    void setRespondentViewMode(boolean isRespondentsView) {
        this.isRespondentViewMode = isRespondentsView;
        updateFragment();
    }

    @Override
    public void onClick(View v) {
        // Labels are tagged with their value as a string, so the previous choice is found by tag
        // and deselected.
        if (curValue != Integer.MIN_VALUE) {
            View prev = rootView.findViewWithTag(String.valueOf(curValue));
            if (prev != null)
                prev.setSelected(false);
        }
        v.setSelected(true);
        // The tapped label's tag becomes the value, e.g. tag "7" gives 7.
        curValue = Integer.valueOf((String) v.getTag());
        // In fast mode outside respondent view, a tap sends VALIDATE_ANSWER right away.
        if (!isRespondentViewMode && isFastMode)
            QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER,
                    Question.getId()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        // May save MIN_VALUE; onCreate restores it as is.
        outState.putInt(SELECTED_VALUE, curValue);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
    }

    private void initNormalScale() {
        ((ViewGroup) pnlAnswer).removeAllViews();
        // Inclusive range: min 1 and max 5 give five labels.
        for (int i = minValue; i <= maxValue; ++i) {
            View v = mInflater.inflate(R.layout.answer_scale_item, (ViewGroup) pnlAnswer, false);
            TextView lbl = (TextView) v.findViewById(R.id.lblScaleAnswer);
            lbl.setText(String.valueOf(i));
            // Kept invisible until the layout listener has sized them, so they do not appear at
            // their inflated size first.
            lbl.setVisibility(View.INVISIBLE);
            lbl.setTag(String.valueOf(i));
            lbl.setOnClickListener(this);
            // Restores the highlight for the current choice.
            if (i == curValue)
                lbl.setSelected(true);
            ((ViewGroup) pnlAnswer).addView(lbl);
        }

        pnlAnswer.addOnLayoutChangeListener(onPanelAnswerLayoutChanged);
    }

    // Once the panel is measured, resizes the scale items to fit its width and shows them
    View.OnLayoutChangeListener onPanelAnswerLayoutChanged = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Acts only once the panel has a real height, and posts the work so size changes
            // happen outside the current layout pass.
            if (v.getMeasuredHeight() > 0)
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        LogManager.v(TAG, "getMeasuredHeight > 0");
                        int countItem = ((ViewGroup) v).getChildCount();
                        int width = v.getMeasuredWidth();
                        int height = v.getMeasuredHeight();
                        // Each label's cell is the panel width split evenly, e.g. 600 px over 5
                        // labels gives 120. The width then starts at the smaller of that and the
                        // height, e.g. 80.
                        int itemHeight = width / countItem;
                        int itemWidth = Math.min(itemHeight, height);
                        int[] curSize = new int[countItem];
                        // One dp in pixels, rounded.
                        int dp0point99 = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, v.getResources()
                                .getDisplayMetrics()));
                        boolean widthUpdated = false;
                        for (int i = 0; i < countItem; ++i) {
                            TextView item = (TextView) ((ViewGroup) v).getChildAt(i);
                            LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) item.getLayoutParams();
                            int padding = rlp.leftMargin + rlp.rightMargin;
                            curSize[i] = item.getMeasuredWidth();
                            LogManager.d(TAG, String.format("%d item width %d", i, curSize[i]));
                            // Grows to the widest label so no text is clipped.
                            if (itemWidth < curSize[i]) {
                                itemWidth = curSize[i];
                            }
                            // If the width would not fit the cell minus margins, it becomes cell
                            // minus 1 dp and margins are later cut down. E.g. cell 120, margins 8
                            // and a 115 px label give 120 minus 1 dp.
                            if (itemWidth > itemHeight - padding) {
                                itemWidth = itemHeight - dp0point99;
                                widthUpdated = true;
                            }
                        }
                        // Labels are at least as tall as the panel, or square when wider.
                        int itemSize = Math.max(itemWidth, height);
                        for (int i = 0; i < countItem; ++i) {
                            TextView item = (TextView) ((ViewGroup) v).getChildAt(i);
                            // Params are only replaced when a size differs, so a settled layout
                            // does not start another pass.
                            if (itemWidth != curSize[i] || itemSize != item.getMeasuredHeight()) {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemSize);
                                LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) item.getLayoutParams();
                                // After shrinking, only a 1 dp right margin separates labels.
                                if (widthUpdated)
                                    lp.setMargins(0, rlp.topMargin, dp0point99, rlp.bottomMargin);
                                else
                                    lp.setMargins(rlp.leftMargin, rlp.topMargin, rlp.rightMargin, rlp.bottomMargin);
                                item.setLayoutParams(lp);
                            }
                            item.setVisibility(View.VISIBLE);
                        }
                    }
                });
        }
    };

    private void initExtendedScale() {
        // The bar and field need a number, so an empty choice starts at the minimum.
        if (curValue == Integer.MIN_VALUE)
            curValue = minValue;
        final ScaleField scaleField = (ScaleField) Question.getField();
        // Dash markers are hidden for empty middle labels.
        if (TextUtils.isEmpty(scaleField.getM1Label().trim()))
            rootView.findViewById(R.id.m1dash).setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(scaleField.getM2Label().trim()))
            rootView.findViewById(R.id.m2dash).setVisibility(View.INVISIBLE);
        if (TextUtils.isEmpty(scaleField.getM3Label().trim()))
            rootView.findViewById(R.id.m3dash).setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.pnlExtendedValue).setVisibility(View.VISIBLE);
        final SeekBar scaleBar = (SeekBar) pnlAnswer.findViewById(R.id.scaleBar);
        final EditText txtValue = (EditText) rootView.findViewById(R.id.txtValue);
        // Progress runs from 0 to max-min. For range -5..5 the bar max is 10, and value 2 maps to
        // progress 7.
        scaleBar.setMax(maxValue - minValue);
        final int tmpProgress = curValue - minValue;
        txtValue.setText(Integer.toString(curValue));
        scaleBar.setProgress(tmpProgress);
        scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress maps back to a value by adding the minimum.
                curValue = minValue + progress;
                String str = Integer.toString(curValue);
                // Skipping identical text stops a loop: the watcher sets progress, which lands
                // here with the same text and stops.
                if (!txtValue.getText().toString().equals(str))
                    txtValue.setText(str);
            }
        });
        if (extendedValueWatcher != null)
            txtValue.removeTextChangedListener(extendedValueWatcher);
        extendedValueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Integer value = null;
                // Empty or non-numeric text throws, leaving value null.
                try {
                    value = Integer.parseInt(s.toString());
                } catch (Exception exc) {
                    exc.printStackTrace();
                }

                // Unparsable or out-of-range text clears the choice and leaves the bar where it
                // was. For range 1..10, "12" gives MIN_VALUE, which a non-silent save then
                // reports.
                if (value != null && value >= minValue && value <= maxValue) {
                    curValue = value;
                    scaleBar.setProgress(curValue - minValue);
                } else
                    curValue = Integer.MIN_VALUE;
            }
        };
        txtValue.addTextChangedListener(extendedValueWatcher);
    }
}
