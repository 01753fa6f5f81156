/*
 * Displays a comment-type question that takes no input. updateFragment fills the question text and
 * the comment, either from rich HTML or from HTML-encoded plain text, and then signals
 * QUESTION_READY through QuestionHandler. If it runs before the view exists, a flag defers it
 * until onResume.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.CommentQuest;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.utils.ExtHtmlTagHandler;
import com.IxbeVex.SimpleForms.model.utils.HtmlUtils;

public class InterviewAnswerArea extends InterviewBaseFragment {
	final String TAG = "SF_IAnswerArea";
	protected View rootView;
	public CommentQuest Question;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateViewWithCustomTheme(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.answer_comment, null);
		if (savedInstanceState != null) {
			// Restores the question position saved by onSaveInstanceState under the same key.
			QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
		}
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();

		if(needUpdateFragment) updateFragment();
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

	}

	@Override
	public void setQuestionItem(IQuestItem question) {
		Question = (CommentQuest) question;
	}

	@Override
	public String getQuestionFieldId() {
		return Question.getId();
	}
	boolean needUpdateFragment = false;

	@Override
	void updateFragment() {
		// With no view yet there is nothing to fill, so the work is postponed and onResume calls
		// this method again.
		if(rootView == null){
			needUpdateFragment = true;
			return;
		} else  needUpdateFragment = false;
		
		TextView lblText = (TextView) rootView.findViewById(R.id.lblQuestionText);
		String label;
		// The rich label is HTML already, while the plain label is HTML-encoded so fromHtml shows
		// characters such as < and & literally.
		if(!TextUtils.isEmpty(Question.getRichLabel())){
			label = Question.getRichLabel();
			Typeface tf = lblText.getTypeface();
			// Typeface.create with NORMAL keeps the layout's font family but drops any style it
			// set, so rich labels get their styling only from their own markup.
			tf = Typeface.create(tf, Typeface.NORMAL);
			lblText.setTypeface(tf);
		} else label = TextUtils.htmlEncode(Question.getLabel());
		lblText.setText(HtmlUtils.fromHtml(label, null,
				ExtHtmlTagHandler.getInsctance()));
		
		if(TextUtils.isEmpty(Question.getRichComment())) 
			label = TextUtils.htmlEncode(Question.getComment());
		else label = Question.getRichComment();
		
		lblText = (TextView) rootView.findViewById(R.id.lblQuestionComment);
		lblText.setText(HtmlUtils.fromHtml(label, null,
				ExtHtmlTagHandler.getInsctance()));
		
		QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
	}

	@Override
	boolean saveAnswerIfCorrect(boolean ignoreErrors) {
		// A comment question holds no answer, so it always counts as saved.
		return true;		
	}

	@Override
	void setRespondentViewMode(boolean isRespondentViewMode) {
		//Not needed
	}
}
