/*
 * Exposes one question and its interview to JavaScript in a WebView page. The page reads the
 * question as JSON, together with its current answer, and writes answers back. It asks for
 * validation by posting VALIDATE_ANSWER to the handler, since bridge calls run off the UI thread.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.FillOptionLog;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;

public class InterviewHtmlControl {
    private IQuestItem mQuestion;
    private Interview mInterview;
	private Handler mQuestionHandler;
	
	public InterviewHtmlControl(IQuestItem question, Interview interview,
			Handler handler) {
		super();
		this.mQuestion = question;
		this.mInterview = interview;
		this.mQuestionHandler = handler;
	}

	@JavascriptInterface   // For API 17+
	public String _getAppVersion()
	{
		return App.version;
	}
	
    @JavascriptInterface   // For API 17+
    public String _getQuestion(){
    	FillOptionLog answer = mInterview.getOptionLog(mQuestion.getId());
    	// The stored answer for this question's id is merged into the JSON.
    	return mQuestion.getJsonQuestion(answer);
    }
    
    @JavascriptInterface   // For API 17+
    public int _setAnswer(String answer) {
    	boolean res = false;
    	if (answer != null)
    		res = mQuestion.setJsonAnswer(answer, mInterview);
    	
        // Returns 0 when accepted, and -1 when the answer is null or rejected.
        return res ? 0 : -1;
    }

    @JavascriptInterface   // For API 17+
    public void _nextQuestion() {
    	// Sends the question id as the message object, so the handler's thread does the
    	// validation.
    	mQuestionHandler.sendMessage(mQuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, mQuestion.getId()));
    }
    
    @JavascriptInterface   // For API 17+
    public String _getSubstitution(String html){
    	return mInterview.makeSubstitution(html);
    }
}
