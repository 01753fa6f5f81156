/*
 * Collects a numeric answer in a text field. onAttach takes the activity as IKeyboardOverlay when
 * it implements it. updateFragment then builds a Next panel for the soft keyboard and limits the
 * allowed characters and digits from the question's settings. It also shows the units and a range
 * hint. saveAnswerIfCorrect checks the number format, then the question's own validation, before
 * storing the text. If the view does not exist yet, the update is postponed to onResume through
 * needUpdateFragment.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.DigitalQuest;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.utils.DecimalDigitsInputFilter;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class InterviewAnswerDigital extends InterviewBaseFragment {
	final String TAG = "SF_IDigital";
	protected View rootView;
	public DigitalQuest Question;
	protected EditText txtAnswer;
	private TextView lblUnits;
	private TextView lblHint;
	private final String TYPED_TEXT = "TYPED_TEXT";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof IKeyboardOverlay) {
			keyboardOverlay = (IKeyboardOverlay) activity;
		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		if (keyboardOverlay != null) {
			// Removes the Next panel so the activity no longer shows a panel tied to this detached
			// fragment.
			keyboardOverlay.setKeyboardHelpPanel(null);
		}
	}

	@Override
	public void setQuestionItem(IQuestItem question) {
		Question = (DigitalQuest) question;
	}

	@Override
	public String getQuestionFieldId() {
		return Question.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	IKeyboardOverlay keyboardOverlay;
	@Override
	public View onCreateViewWithCustomTheme(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = mInflater.inflate(R.layout.answer_digital, null);

		txtAnswer = (EditText) rootView.findViewById(R.id.txtAnswer);
		lblUnits = (TextView) rootView.findViewById(R.id.lblUnits);
		lblHint = (TextView) rootView.findViewById(R.id.lblHint);

		String sText = "";
		// Text saved at recreation takes priority over the stored answer, so unsaved typing is
		// kept.
		if (savedInstanceState != null) {
			sText = savedInstanceState.getString(TYPED_TEXT);
			QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
		} else {
			if(Question != null && Question.isAnswered()) {
				sText = Question.getAnswer(); 
				if(sText == null) sText = "";
			}
		}
		txtAnswer.setText(sText);  
		
		txtAnswer.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty input clears the error shown by a failed save.
				if ( s != null && s.length() > 0) {
					showError(null);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}

		});
		return rootView;
	}

	/**
	 * Static, so one one-second window is shared by the Next buttons of every instance.
	 */
	static long blockButtonTimer = 0;
	boolean needUpdateFragment = false;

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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogManager.d(TAG, "SaveInstanceState");
		outState.putString(TYPED_TEXT, txtAnswer.getText().toString());
		outState.putInt("QUESTION_INDEX", QuestionIndex);
	}

	@Override
	void updateFragment() {
		if (rootView == null) {
			needUpdateFragment = true;
			return;
		}
		
		if(keyboardOverlay != null){
			// In respondent view mode, no Next panel is shown above the keyboard.
			if(!isRespondentViewMode){
				View helpPanel = mInflater.inflate(R.layout.answer_next_overlay, (ViewGroup) rootView,
						false);
				((Button) helpPanel.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// ignore repeated taps within one second
						long currentTime = System.currentTimeMillis();
						// For example, a tap at 10000 ms stores that time, and a second tap at
						// 10400 ms is dropped.
						if (currentTime - blockButtonTimer < 1000)
							return;
						else blockButtonTimer = currentTime;
						// Validation is requested through the handler with the question id as the
						// message object, rather than saving directly.
						QuestionHandler.sendMessage(QuestionHandler.obtainMessage(
								InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
					}
				});
				keyboardOverlay.setKeyboardHelpPanel(helpPanel);
			} else keyboardOverlay.setKeyboardHelpPanel(null);
		}
		updateHintLabel();		
		Integer dec = Question.getDecimalPlaces();
		String symbols = "0123456789";
		symbols += Question.allowNegative() ? "-+" : "";
		// For example, with 2 decimal places and negatives allowed, the keys are "0123456789-+,."
		// and both comma and dot work as separators.
		symbols += dec > 0 ? ",." : "";
		txtAnswer.setKeyListener(DigitsKeyListener
				.getInstance(symbols));
		// Integer and decimal limits together total 15 digits; 2 decimals leave 13 integer digits.
		int intPart = 15 - dec;
		txtAnswer.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(intPart, dec)
		});

		String units = Question.getUnits();
		if (TextUtils.isEmpty(units))
			lblUnits.setVisibility(View.GONE);
		else {
			lblUnits.setText(units);
			lblUnits.setVisibility(View.VISIBLE);
		}
		// Cleared only after the view is fully configured.
		needUpdateFragment = false;
		QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
	}

	private void updateHintLabel() {
		StringBuilder hintString = new StringBuilder();
		hintString.append(getString(R.string.digital_hint,
				getString(Question.getDecimalPlaces() > 0 ? R.string.decimal
						: R.string.Integer)));
		if (!Question.allowNegative()) {
			// When negatives are not allowed, the hint's lower bound is the minimum if it is
			// non-negative and 0 otherwise; a minimum of -5 is shown as "from 0".
			String min = ((Question.getMin() != null && Question.getMin().signum() >= 0) ? Question
					.getMin().toString() : "0");
			hintString.append(" ").
			append(getString(R.string.from_format, min));
		} else {
			if (Question.getMin() != null)
				hintString.append(" ").
				append(getString(R.string.from_format, Question.getMin().toString()));
		}
		if (Question.getMax() != null)
			hintString.append(" ").
			append(getString(R.string.to_format, Question.getMax()));
		lblHint.setText(hintString.toString());
	}

	@Override
	public boolean saveAnswerIfCorrect(boolean ignoreErrors) {
		if(txtAnswer == null || Question == null) return false;
		String answer = txtAnswer.getText().toString().trim();
		// The check accepts an optional sign, digits and at most one comma or dot, so "-12,5"
		// passes and "1.2.3" fails. Empty text skips this check.
		if(!TextUtils.isEmpty(answer) && !answer.matches("[-+]?\\d*[,\\.]?\\d*")) {
			showError(getString(R.string.input_number));
			return false;
		}
		// ignoreErrors bypasses only the question's rules; the format check above still applies.
		if (!ignoreErrors && !Question.validateAnswer(answer)) {
			showError(Question.getLastValidationError());
			return false;
		}

		Question.setAnswer(answer);
		return Question.isAnswered();
	}

	@Override
	void setRespondentViewMode(boolean isRespondentViewMode) {
		this.isRespondentViewMode = isRespondentViewMode;
		txtAnswer.clearFocus();
		InputMethodManager imm = (InputMethodManager) txtAnswer.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden, and updateFragment then adds or removes the Next panel for
		// the new mode.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		updateFragment();
	}
}
