/*
 * Shows a question as a local HTML page in a WebView with JavaScript enabled. The first
 * updateFragment exposes an InterviewHtmlControl to the page as "interviewControl" and loads the
 * question's HTML file. It routes every resource request to local files through the question's URL
 * map. The fragment keeps its instance across recreation and reuses its view. The answer is
 * managed through the control object, and saveAnswerIfCorrect only reports whether the question is
 * answered.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.HtmlQuest;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class InterviewAnswerHtml extends InterviewBaseFragment {
	protected View rootView;
	protected WebView pnlWebView;
	private IQuestItem Question;
	private HtmlQuest ViewInfo;
	boolean wasInitialized;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		wasInitialized = false;
		// With a retained instance, rootView and wasInitialized survive a configuration change, so
		// the page is not built or loaded again.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateViewWithCustomTheme(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = mInflater.inflate(R.layout.answer_html, container,
					false);
			pnlWebView = (WebView) rootView.findViewById(R.id.pnlWebView);
			WebSettings webSettings = pnlWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// The respondent view is requested only on the first build with no saved state.
			if(savedInstanceState == null)
				QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_RESPONDENT_VIEW);
		} else if (rootView.getParent() != null) {
			// the retained view must be detached from its old parent first
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	boolean needUpdateFragment = false;

	@Override
	public void onResume() {
		super.onResume();
		if (needUpdateFragment)
			updateFragment();

	}

	@Override
	public void setQuestionItem(IQuestItem question) {
		this.Question = question;
		ViewInfo = question.getHtmlView();
	}

	@Override
	public String getQuestionFieldId() {
		return Question.getId();
	}

	@Override
	void updateFragment() {
		if (rootView == null){
			needUpdateFragment = true;
			return;
		}
		// Setup runs once per instance; later calls only signal QUESTION_READY.
		if (!wasInitialized) {
			needUpdateFragment = false;
			wasInitialized = true;
			InterviewHtmlControl mHtmlContotrol =
					new InterviewHtmlControl(Question, mInterview, QuestionHandler);
			// Scripts in the page reach the interview through the object registered under this
			// name.
			pnlWebView.addJavascriptInterface(mHtmlContotrol, "interviewControl");
			String html = loadHtmlFile();
			// Relative links in the page resolve under this base URL, and the resulting URLs are
			// the keys looked up in shouldInterceptRequest.
			pnlWebView.loadDataWithBaseURL("http://local/", html, "text/html",
					"UTF-8", null);

			pnlWebView.clearCache(true);
			// Tells the page's scripts that there is no network connection.
			pnlWebView.setNetworkAvailable(false);
			pnlWebView.setWebViewClient(answerWebClient);
			pnlWebView.setWebChromeClient(new WebChromeClient());
			pnlWebView
					.getSettings()
					.setPluginState(WebSettings.PluginState.ON);
		}
		QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
	}

	 protected WebViewClient answerWebClient = new WebViewClient() {
		// intercept load of local file
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			LogManager.v("SF_Answer_html","Intercept load url: " + url);
			// A mapped URL whose file exists is served from disk, with its type guessed from the
			// extension.
			if (ViewInfo.getMapToLocalPath().containsKey(url)) {
				String localPath = ViewInfo.getMapToLocalPath().get(url);
				File file = new File(localPath);
				if (file.exists()) {
					try {
						FileInputStream fis = new FileInputStream(file);
						BufferedInputStream buf = new BufferedInputStream(fis);
						// Any extension other than .js or .css is served as image/jpg.
						String mime_type = "image/jpg";
						if (url.endsWith(".js"))
							mime_type = "text/javascript";
						else if (url.endsWith(".css"))
							mime_type = "text/css";
						return new WebResourceResponse(mime_type, "UTF-8", buf);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Unmapped URLs, missing files and open failures all get an empty response, so nothing
			// is fetched from the network.
			byte[] buf = new byte[0];
			ByteArrayInputStream bis = new ByteArrayInputStream(buf);
			return new WebResourceResponse("image/jpg", "UTF-8", bis);
		}

	};

	/**
	 * Reads the page line by line, rejoins the lines with "\n" and returns null if the file is
	 * missing or cannot be read.
	 */
	private String loadHtmlFile() {
		String html = null;
		File file = new File(ViewInfo.getLocalPath());
		if (file.exists()) {
			try {
				FileInputStream inputStream = new FileInputStream(file);
				BufferedReader buffreader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder str = new StringBuilder();
				String line;
				while ((line = buffreader.readLine()) != null) {
					str.append(line).append("\n");
				}
				html = str.toString();
				buffreader.close();
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return html;
	}

	@Override
	boolean saveAnswerIfCorrect(boolean ignoreErrors) {
		if(Question == null) return false;
		// Any answer comes from the page through the control object, so this only reports the
		// question's state.
		return Question.isAnswered();
	}

	@Override
	void setRespondentViewMode(boolean isRespondentViewMode) {
		//Not needed
	}

}
