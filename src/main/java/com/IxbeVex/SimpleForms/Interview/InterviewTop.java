/*
 * Fragment that draws the top panel of an interview screen for one question: mode banners, a
 * progress bar, the numbered question label and comment (each collapsible with a trailing
 * ellipsis), media and tool buttons, and validation messages. The host passes the question through
 * setQuestionItem and then calls updateFragment; if the view does not exist yet, the update is
 * deferred through needUpdateFragment until onResume. Most button presses are not handled here but
 * forwarded as message codes through QuestionHandler to the main activity. Photo counts and
 * media-view rules feed saveAnswerIfCorrect, which decides whether the answer may be kept.
 * Expanded flags, fullscreen, the search panel and error texts survive recreation through the
 * saved bundle.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.TextSizeSelectorDialog;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.View.PhotoButton;
import com.IxbeVex.SimpleForms.View.photo.PreviewPhotoDialog;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.CommentQuest;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.NetQuest;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.ExtHtmlTagHandler;
import com.IxbeVex.SimpleForms.model.utils.HtmlUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the single click listener for every button wired in onCreateViewWithCustomTheme, and as
 * the error listener that fills the common error label.
 */
public class InterviewTop extends InterviewBaseFragment implements View.OnClickListener, InterviewBaseFragment.OnShowErrorListener {
    /**
     * Log tag passed to every LogManager call in this class.
     */
    final String TAG = "SF_InterviewTop";
    /**
     * Keys for the saved-state bundle. onCreate reads "QUESTION_INDEX" and "QUESTION_COUNT" as
     * literals, so any renamed key must stay equal to the literal read back.
     */
    private static final String ERROR_TEXT_COMMON = "ERROR_TEXT_COMMON";
    private static final String ERROR_TEXT_PHOTO = "ERROR_TEXT_PHOTO";
    protected final String QUESTION_COUNT = "QUESTION_COUNT";
    private static final String FULLSCREEN_MODE = "FULLSCREEN_MODE";
    private static final String QUESTION_COMMENT_EXPANDED = "QUESTION_COMMENT_EXPANDED";
    private static final String QUESTION_TITLE_EXPANDED = "QUESTION_TITLE_EXPANDED";
    private static final String SHOW_VALIDATION = "SHOW_VALIDATION";
    private static final String SEARCH_PANEL_EXPANDED = "SEARCH_PANEL_EXPANDED";
    /**
     * When false, the comment is cut to qCommentLines with "..."; updateFragment overwrites it
     * from mInterview.needExpandComments, so a restored or toggled value lasts only until the next
     * update.
     */
    protected boolean commentExpanded;
    /**
     * When false, the question label is cut to qTextLines with "..."; unlike commentExpanded it is
     * kept across updates.
     */
    protected boolean textExpanded;
    private Activity mContext;
    /**
     * Full, untruncated comment and label. Truncated display text is always rebuilt from these,
     * and expanding restores them, so they must never hold the shortened copy.
     */
    public Spanned CommentText;
    public Spanned QuestionText;
    /**
     * Inflated once and reused; later view creations hand back this same instance.
     */
    protected View rootView;
    protected IQuestItem QuestionItem;
    /**
     * Used as the progress bar maximum; QuestionIndex is compared against it.
     */
    public int QuestionCount;
    /**
     * Visible line limits for the collapsed label and comment.
     */
    protected int qTextLines = 3;
    protected int qCommentLines = 1;
    /**
     * While true, updateFragment hides the mode, question text, comment and media panels.
     */
    protected boolean inFullscreen = false;
    /**
     * Set when updateFragment runs before the view exists; onResume then repeats the update.
     */
    boolean needUpdateFragment = false;
    private TextView lblPhotoError;
    private TextView lblErrors;
    private TextView errorCommonView;
    private LinearLayout pnlExtraInfo;
    /**
     * Until this is true the photo button shows neither its ok nor its error state; it turns on
     * once photos exist, a save is attempted, or the photo dialog reports a count.
     */
    protected boolean showValidationRunTime = false;
    /**
     * Mirrors search panel visibility so it can be saved and re-applied by updateFragment.
     */
    protected boolean showSearchPanel = false;
    /**
     * Current photo count for the field, compared against its min and max.
     */
    protected int photosTaken = 0;
    /**
     * Fragment tag of the photo dialog; onAttach looks it up by the same literal to reconnect the
     * listener.
     */
    private static final String DIALOG_TAKE_PHOTO = "DIALOG_TAKE_PHOTO";
    private PhotoButton photoButton;
    private ImageView btnVideo;
    private ImageView btnAudio;
    private View pnlSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the state written by onSaveInstanceState; without a bundle the comment starts
        // collapsed and the label expanded.
        if (savedInstanceState != null) {
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
            QuestionCount = savedInstanceState.getInt("QUESTION_COUNT");
            commentExpanded = savedInstanceState.getBoolean(QUESTION_COMMENT_EXPANDED);
            textExpanded = savedInstanceState.getBoolean(QUESTION_TITLE_EXPANDED);
            inFullscreen = savedInstanceState.getBoolean(FULLSCREEN_MODE);
            showValidationRunTime = savedInstanceState.getBoolean(SHOW_VALIDATION, false);
            showSearchPanel = savedInstanceState.getBoolean(SEARCH_PANEL_EXPANDED, false);
        } else {
            commentExpanded = false;
            textExpanded = true;
        }
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused view may still be attached to the previous container; it is detached first
        // because a view can only have one parent. This early return skips the error-text restore
        // below.
        if (rootView != null) {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        // Every listener below points to this fragment's onClick, which dispatches on view id.
        rootView = inflater.inflate(R.layout.interview_top, null);
        //set listeners
        rootView.findViewById(R.id.btnInterviewExit).setOnClickListener(this);
        rootView.findViewById(R.id.btnExpandComment).setOnClickListener(this);
        rootView.findViewById(R.id.pnlQuestionComment).setOnClickListener(this);
        rootView.findViewById(R.id.lblQuestionComment).setOnClickListener(this);
        rootView.findViewById(R.id.btnCollapseText).setOnClickListener(this);
        rootView.findViewById(R.id.pnlQuestionText).setOnClickListener(this);
        rootView.findViewById(R.id.lblQuestionText).setOnClickListener(this);
        rootView.findViewById(R.id.btnImage).setOnClickListener(this);
        rootView.findViewById(R.id.btnNetScale).setOnClickListener(this);
        rootView.findViewById(R.id.btnSearch).setOnClickListener(this);

        btnVideo = (ImageView) rootView.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(this);
        btnAudio = (ImageView) rootView.findViewById(R.id.btnAudio);
        btnAudio.setOnClickListener(this);
        photoButton = (PhotoButton) rootView.findViewById(R.id.btnPhoto);
        photoButton.setOnClickListener(this);

        rootView.findViewById(R.id.btnShowToRespondent).setOnClickListener(this);
        rootView.findViewById(R.id.btnFullScreen).setOnClickListener(this);
        pnlExtraInfo = (LinearLayout) rootView.findViewById(R.id.pnlExtraInfo);
        lblPhotoError = (TextView) pnlExtraInfo.findViewById(R.id.lblPhotoError);
        lblPhotoError.setOnClickListener(this);
        lblErrors = (TextView) pnlExtraInfo.findViewById(R.id.lblErrors);
        errorCommonView = (TextView) pnlExtraInfo.findViewById(R.id.errorCommonView);
        initSearchPanel();
        // Runs after the error labels are looked up, since both helpers write to them.
        if (savedInstanceState != null) {
            showPhotoError(savedInstanceState.getString(ERROR_TEXT_PHOTO));
            onShowError(savedInstanceState.getString(ERROR_TEXT_COMMON));
        }
        //Hide font size dialog button on NOOK
        if (App.isNOOK)
            rootView.findViewById(R.id.btnTextSizeDialog).setVisibility(View.INVISIBLE);
        else
            rootView.findViewById(R.id.btnTextSizeDialog).setOnClickListener(this);
        return rootView;
    }

    /**
     * Search text is pushed to the question on every edit; the search key only hides the keyboard.
     */
    private void initSearchPanel() {
        pnlSearch = rootView.findViewById(R.id.pnlSearch);
        pnlSearch.findViewById(R.id.btnClearSearch).setOnClickListener(clearSearchText);
        final EditText txtSearch = (EditText) pnlSearch.findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change sends the whole current text, not the delta; edits made while no
                // question is set are dropped.
                if (QuestionItem != null)
                    QuestionItem.updateSearch(s.toString());
            }
        });
        txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes only the search action; other editor actions keep their
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * First tap empties the field; a tap on an already empty field closes the panel. The setText
     * still fires afterTextChanged, so the question receives an empty search.
     */
    private View.OnClickListener clearSearchText = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText txtSearch = (EditText) pnlSearch.findViewById(R.id.txtSearch);
            if (txtSearch.getText().length() == 0) toggleSearchPanel();
            txtSearch.setText("");
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the context used by the search editor listener to reach the input method
        // service.
        mContext = activity;
        LogManager.v(TAG, "Top fragment onAttach");

        // A photo dialog restored by the fragment manager after recreation still points at the old
        // listener; reattaching makes its results reach this instance. The cast assumes the tagged
        // fragment is a PreviewPhotoDialog.
        Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_TAKE_PHOTO");
        if (f != null)
            ((PreviewPhotoDialog) f).setPhotoCreatedListener(photoUpdateListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Completes an update requested before the view existed, then re-applies respondent-view
        // visibility.
        if (needUpdateFragment) updateFragment();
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
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        outState.putInt(QUESTION_COUNT, QuestionCount);
        outState.putBoolean(SHOW_VALIDATION, showValidationRunTime);
        outState.putBoolean(QUESTION_COMMENT_EXPANDED, commentExpanded);
        outState.putBoolean(QUESTION_TITLE_EXPANDED, textExpanded);
        outState.putBoolean(FULLSCREEN_MODE, inFullscreen);
        outState.putBoolean(SEARCH_PANEL_EXPANDED, showSearchPanel);
        // Error texts are read back from the labels, so what is restored is exactly what was on
        // screen.
        outState.putString(ERROR_TEXT_PHOTO, lblPhotoError.getText().toString());
        outState.putString(ERROR_TEXT_COMMON, errorCommonView.getText().toString());
    }

    @Override
    public void setQuestionItem(IQuestItem itemQuestion) {
        // Only stores the item; nothing is redrawn until updateFragment runs.
        QuestionItem = itemQuestion;
    }

    @Override
    public String getQuestionFieldId() {
        // Requires a question to have been set.
        return QuestionItem.getId();
    }

    @Override
    public void updateFragment() {
        // Defers the whole update when no view exists yet; onResume calls this again.
        if (rootView == null) {
            needUpdateFragment = true;
            return;
        } else needUpdateFragment = false;

        // One visibility value shared by every panel that fullscreen mode hides.
        int modeVisible = inFullscreen ? View.GONE : View.VISIBLE;

        //update top panel: mode information - test or demo
        rootView.findViewById(R.id.pnlModeInfo).setVisibility(modeVisible);
        rootView.findViewById(R.id.pnlTestMode).setVisibility(isTestMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pnlTestProjectInfo).setVisibility(projectTestModeON ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.pnlDemoMode).setVisibility(isDemoMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.btnInterviewExit).setVisibility(isKioskMode ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btnShowToRespondent).setVisibility(isKioskMode ? View.GONE : View.VISIBLE);

        // Comment expansion follows the interview setting on every update, discarding any manual
        // toggle.
        commentExpanded = mInterview.needExpandComments;

        //update top panel: progress bar
        ProgressBar barProgress = (ProgressBar) rootView.findViewById(R.id.barInterviewProgress);
        // Primary progress counts questions before this one and secondary includes the current one
        // unless it is excluded. Example: QuestionCount 10, QuestionIndex 4 gives primary 3 and
        // secondary 4, or 3 and 3 when excluded.
        barProgress.setMax(QuestionCount);
        barProgress.setProgress(0);
        barProgress.setProgress(QuestionIndex - 1);
        barProgress.setSecondaryProgress(0);
        barProgress.setSecondaryProgress(QuestionItem.isExcludeFromProgress() ? QuestionIndex - 1 : QuestionIndex);

        //update top panel: question comment and text
        View pnlQuestionComment = rootView.findViewById(R.id.pnlQuestionComment);
        View pnlQuestionText = rootView.findViewById(R.id.pnlQuestionText);
        IField field = QuestionItem.getField();
        // Comment questions show neither label nor comment panel, and the text fields are not
        // rebuilt.
        if (QuestionItem instanceof CommentQuest) {
            pnlQuestionText.setVisibility(View.GONE);
            pnlQuestionComment.setVisibility(View.GONE);
        } else {
            pnlQuestionText.setVisibility(modeVisible);
            pnlQuestionComment.setVisibility(modeVisible);
            // Cleared so a question without a comment does not keep the previous question's text.
            CommentText = new SpannableString("");
            QuestionText = new SpannableString("");

            TextView lblQuestCommnet = (TextView) rootView.findViewById(R.id.lblQuestionComment);
            ImageButton btnExpandComment = (ImageButton) rootView.findViewById(R.id.btnExpandComment);

            // A rich comment is used as HTML as is; a plain comment is HTML-escaped so its
            // characters appear literally after fromHtml. If both are empty the panel is hidden.
            String inputText_comment = "";
            if (!TextUtils.isEmpty(QuestionItem.getRichComment()))
                inputText_comment = QuestionItem.getRichComment();
            else if (!TextUtils.isEmpty(QuestionItem.getComment()))
                inputText_comment = TextUtils.htmlEncode(QuestionItem.getComment());

            if (inputText_comment.equals(""))
                pnlQuestionComment.setVisibility(View.GONE);
            else {
                CommentText = HtmlUtils.fromHtml(inputText_comment, null, ExtHtmlTagHandler.getInsctance());
                lblQuestCommnet.setMaxLines(commentExpanded ? Integer.MAX_VALUE : qCommentLines);
                lblQuestCommnet.setText(CommentText);
                btnExpandComment.setImageResource(commentExpanded ? R.drawable.comment_collapse : R.drawable.comment_expand);

                // Line counts are only known after layout, so truncation waits for the next layout
                // pass; the listener removes itself at once so it acts only once per update.
                lblQuestCommnet.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        try {
                            View btnExpandComment = rootView.findViewById(R.id.btnExpandComment);
                            TextView lblQuestCommnet = (TextView) rootView.findViewById(R.id.lblQuestionComment);
                            // The expand button is shown only when the comment is longer than the
                            // limit.
                            boolean needExpand = lblQuestCommnet.getLayout().getLineCount() > qCommentLines;
                            btnExpandComment.setVisibility(needExpand ? View.VISIBLE : View.GONE);
                            if (needExpand && !commentExpanded) {
                                // Cuts at the end of the last allowed line minus three characters
                                // so "..." fits in the same space. Example: qCommentLines 1 and a
                                // first line ending at offset 40 keeps 37 characters plus "...".
                                // Concatenation yields a plain string, so spans of the kept part
                                // are copied back from CommentText.
                                int endIdx = lblQuestCommnet.getLayout().getLineEnd(qCommentLines - 1);
                                if (endIdx > 3) {
                                    int end = endIdx - 3;
                                    SpannableString newText = new SpannableString(lblQuestCommnet.getText().subSequence(0, end) + "...");
                                    TextUtils.copySpansFrom(CommentText, 0, end, null, newText, 0);
                                    lblQuestCommnet.setText(newText);
                                }
                            }
                        } catch (Exception e) {
                            // Covers a missing view or a layout not yet built; the comment then
                            // stays uncut.
                            LogManager.e(TAG, "txtQuestComment not found or something near", e);
                        }
                    }
                });
            }

            // The label has no line limit; collapsing is done only by substituting shortened text.
            TextView lblQuestText = (TextView) rootView.findViewById(R.id.lblQuestionText);
            lblQuestText.setMaxLines(Integer.MAX_VALUE);
            String inputText = "";
            // A rich label is used as HTML and its typeface forced to normal style; a plain label
            // is escaped.
            if (!TextUtils.isEmpty(QuestionItem.getRichLabel())) {
                inputText = QuestionItem.getRichLabel();
                lblQuestText.setTypeface(Typeface.create(lblQuestText.getTypeface(), Typeface.NORMAL));
            } else {
                inputText = TextUtils.htmlEncode(QuestionItem.getLabel());
            }
            // Outside kiosk mode the label gets a header: the question code with ". " when the
            // field has one, otherwise the question number with ": ". Required questions get a
            // large coloured asterisk before the separator, e.g. header, asterisk, ". ", label.
            // Kiosk mode shows the bare label.
            String header = "";
            String prefix = "";
            if (!isKioskMode) {
                if (field != null && !TextUtils.isEmpty(field.getQuestionCode())) {
                    header = String.format(getResources().getString(R.string.question_id_format), field.getQuestionCode());
                    prefix = ". ";
                } else {
                    header = String.format(getResources().getString(R.string.question_number_format), QuestionIndex);
                    prefix = ": ";
                }
                if (QuestionItem.isNotEmpty()) prefix = "<big><font color=\"#FF5430\">*</font></big>" + prefix;
            }
            QuestionText = HtmlUtils.fromHtml(header + prefix + inputText, null, ExtHtmlTagHandler.getInsctance());
            lblQuestText.setText(QuestionText);

            ImageView btnCollapse = (ImageView) rootView.findViewById(R.id.btnCollapseText);
            btnCollapse.setImageResource(!textExpanded ? R.drawable.comment_expand : R.drawable.comment_collapse);
            // Posted so it runs after the new text has been laid out; it applies the same
            // three-character ellipsis cut as the comment, using qTextLines.
            lblQuestText.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        View btnCollapse = rootView.findViewById(R.id.btnCollapseText);
                        TextView lblQuestText = (TextView) rootView.findViewById(R.id.lblQuestionText);
                        boolean needExpand = lblQuestText.getLineCount() > qTextLines;
                        btnCollapse.setVisibility(needExpand ? View.VISIBLE : View.GONE);
                        if (needExpand && !textExpanded) {
                            int endIdx = lblQuestText.getLayout().getLineEnd(qTextLines - 1);
                            if (endIdx > 3) {
                                int end = endIdx - 3;
                                SpannableString newText = new SpannableString(lblQuestText.getText().subSequence(0, end) + "...");
                                TextUtils.copySpansFrom(QuestionText, 0, end, null, newText, 0);
                                lblQuestText.setText(newText);
                            }
                        }
                    } catch (Exception e) {
                        LogManager.e(TAG, "lblQuestionText not found or something near", e);
                    }
                }
            });
        }
        View pnlMediaFiles = rootView.findViewById(R.id.pnlImagesAndButtons);
        pnlMediaFiles.setVisibility(modeVisible);

        //update audio recording panel
        if (field != null && !field.getHiddenAudio() && field.getRecordAudio() && AudioEncoder.getAudioRecorder().canRecordNow())
            rootView.findViewById(R.id.pnlAudioRecording).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.pnlAudioRecording).setVisibility(View.INVISIBLE);

        //Image button
        View btnImages = rootView.findViewById(R.id.btnImage);
        // The image button appears only when the field has at least one image; a null list counts
        // as none.
        if (field != null && field.getImages() != null && !field.getImages().isEmpty()) {
            btnImages.setVisibility(View.VISIBLE);
            btnImages.setEnabled(true);
        } else {
            btnImages.setVisibility(View.INVISIBLE);
            btnImages.setEnabled(false);
        }

        // Photos already on the field switch validation display on, so the button shows its state
        // as soon as the question opens.
        photosTaken = field == null ? 0 : field.getPhotoList().size();
        if (photosTaken > 0) showValidationRunTime = true;
        checkPhotoButtonState();
        updateVideoButtonState();
        updateAudioButtonState();

        LogManager.d(TAG, "Extra panel clear and refill");
        // show/hide net scale button
        View btnNetScale = rootView.findViewById(R.id.btnNetScale);
        // The scale icon reflects the current scale state of the net question.
        if (QuestionItem instanceof NetQuest && ((NetQuest) QuestionItem).canScaleToScreen) {
            btnNetScale.setVisibility(View.VISIBLE);
            ((ImageView) btnNetScale).setImageResource(((NetQuest) QuestionItem).scaleNetToScreen ? R.drawable.netquestion_scale_up : R.drawable.netquestion_scale_down);
        } else {
            btnNetScale.setVisibility(View.GONE);
        }
        View btnSearch = rootView.findViewById(R.id.btnSearch);
        if (QuestionItem.isSearchable())
            btnSearch.setVisibility(View.VISIBLE);
        else
            btnSearch.setVisibility(View.GONE);
        // Restores the search panel to its remembered state; its text is not reset here.
        pnlSearch.setVisibility(showSearchPanel ? View.VISIBLE : View.GONE);

        // Also tells the activity to enable or disable answering.
        checkMediaViewRequired();

        pnlExtraInfo = (LinearLayout) rootView.findViewById(R.id.pnlExtraInfo);

        lblPhotoError = (TextView) pnlExtraInfo.findViewById(R.id.lblPhotoError);

        // Duplicate messages are dropped through the set, so the joined text follows set iteration
        // order rather than the original order. With no messages the common error label is left as
        // it was.
        if (QuestionItem.getErrorMessages() != null && !QuestionItem.getErrorMessages().isEmpty()) {
            Set<String> messages = new HashSet<String>();

            for (String msg : QuestionItem.getErrorMessages()) {
                if (messages.contains(msg))
                    continue;
                messages.add(msg);
            }
            onShowError(TextUtils.join(", ", messages));
        }
        // Sent last, after all views reflect the new question.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean navigating) {
        boolean common_ok = true;
        if (!navigating) {
            showValidationRunTime = true;
            IField field = QuestionItem.getField();
            photosTaken = field == null ? 0 : field.getPhotoList().size();
            boolean photo_ok = true;
            boolean isCameraOk = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            // The photo rule is enforced only when camera permission is granted. Example: min 1,
            // max 3 and 0 photos shows the error and fails the save.
            if (field != null && field.isNeedPhoto() && (photosTaken < field.getMinPhoto() || photosTaken > field.getMaxPhoto()) && isCameraOk) {
                showPhotoError(getPhotoErrorMessage(photosTaken, field.getMinPhoto(), field.getMaxPhoto(), field.getUsePaint()));
                photo_ok = false;
            }
            // The non-short-circuit & makes checkMediaViewRequired run even when photos failed, so
            // its label and enable/disable message are always refreshed.
            common_ok = photo_ok & !checkMediaViewRequired();
        }
        return common_ok;
    }

    @Override
    void setRespondentViewMode(boolean isTrue) {
        // In respondent view the whole top panel is hidden.
        isRespondentViewMode = isTrue;
        checkRespondentViewMode();
    }

    private void checkRespondentViewMode() {
        // Without a view only the flag changes; onResume applies it later.
        if (rootView != null)
            rootView.setVisibility(isRespondentViewMode ? View.GONE : View.VISIBLE);
    }

    /**
     * The paint message wins regardless of counts. The 1/1 case is checked before min == max, so
     * it never reaches the exact branch; with more than one photo it names the count. Example: min
     * 2, max 5, 1 photo gives the general message with 1, 2 and 5.
     */
    private String getPhotoErrorMessage(int photosTaken, int minPhoto, int maxPhoto, boolean needPaint) {
        if (needPaint) {
            return getString(R.string.need_paint);
        } else {
            if (minPhoto == 1 && maxPhoto == 1) {
                if (photosTaken > 1)
                    return getString(R.string.photo_count_error_one_more, photosTaken);
                else
                    return getString(R.string.photo_count_error_one);
            } else if (minPhoto == 0 && maxPhoto > 0) {
                return getString(R.string.photo_count_error_many, photosTaken, maxPhoto);
            } else if (minPhoto == maxPhoto) {
                return getString(R.string.photo_count_error_exact, photosTaken, maxPhoto);
            } else {
                return getString(R.string.photo_count_error_other, photosTaken, minPhoto, maxPhoto);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until the interview and its handler are available.
        if (mInterview == null || QuestionHandler == null)
            return;
        switch (v.getId()) {
            case R.id.btnTextSizeDialog:
                TextSizeSelectorDialog dialog = new TextSizeSelectorDialog(new TextSizeSelectorDialog.TextSizeCallBack() {
                    @Override
                    public void run() {
                        // Non-positive sizes are ignored. Otherwise the size is mapped to a theme
                        // style stored app-wide and sent to the activity as the message object.
                        if (selectedFontSize <= 0) return;
                        Integer newStyle = TextSizeSelectorDialog.getStyleByFontSize(selectedFontSize);
                        App.getInstance().CurrentInterviewTheme = newStyle;
                        Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_SET_FONT_SIZE, selectedFontSize);
                        QuestionHandler.sendMessage(msg);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "textSizeSelector");
                break;
            case R.id.btnNetScale:
                // Flips the scale state, then asks the activity to refresh the question so the new
                // scale is drawn.
                if (QuestionItem instanceof NetQuest) {
                    ((NetQuest) QuestionItem).scaleNetToScreen = !((NetQuest) QuestionItem).scaleNetToScreen;
                    QuestionHandler.sendEmptyMessage(InterviewMainActivity.REFRESH_QUESTION);
                }
                break;
            case R.id.btnAudio:
                try {
                    // The keyboard is hidden before the activity opens the player; any failure is
                    // only logged.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_AUDIO);
                } catch (Exception e) {
                    LogManager.e(TAG, "onShow video button pressed", e);
                }
                break;
            case R.id.btnVideo:
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_VIDEO);
                } catch (Exception e) {
                    LogManager.e(TAG, "onShow video button pressed", e);
                }
                break;
            case R.id.btnFullScreen:
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_FULLSCREEN);
                break;
            case R.id.btnPhoto:
            // Tapping the photo error label opens the same photo flow as the photo button.
            case R.id.lblPhotoError:
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ShowPhotoFragment();
                break;
            case R.id.btnImage:
                InputMethodManager imm2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ShowImageFragment();
                break;
            case R.id.btnSearch:
                toggleSearchPanel();
                break;
            case R.id.lblQuestionText:
            case R.id.pnlQuestionText:
            case R.id.btnCollapseText:
                ImageView btnCollapse = (ImageView) rootView.findViewById(R.id.btnCollapseText);
                // The toggle acts only when the collapse button is visible, that is, when the
                // label exceeds qTextLines.
                if (btnCollapse.getVisibility() == View.VISIBLE) {
                    TextView lblQuestText = (TextView) rootView.findViewById(R.id.lblQuestionText);
                    // Flips textExpanded inside the expression; collapsing limits the label to
                    // qTextLines. The full text is set first so the cut is measured against the
                    // whole label, not a previous shortened copy.
                    lblQuestText.setMaxLines(!(textExpanded = !textExpanded) ? qTextLines : Integer.MAX_VALUE);
                    lblQuestText.setText(QuestionText);
                    btnCollapse.setImageResource(!textExpanded ? R.drawable.comment_expand : R.drawable.comment_collapse);
                    if (!textExpanded) {
                        int endIdx = lblQuestText.getLayout().getLineEnd(qTextLines - 1);
                        if (endIdx > 3) {
                            int end = endIdx - 3;
                            SpannableString newText = new SpannableString(lblQuestText.getText().subSequence(0, end) + "...");
                            TextUtils.copySpansFrom(QuestionText, 0, end, null, newText, 0);
                            lblQuestText.setText(newText);
                        }
                        // Resets any scroll so the collapsed text starts at its first line.
                        lblQuestText.scrollTo(0, 0);
                    }
                }
                break;
            case R.id.lblQuestionComment:
            case R.id.pnlQuestionComment:
            case R.id.btnExpandComment:
                ImageButton btnExpandComment = (ImageButton) rootView.findViewById(R.id.btnExpandComment);
                // Same toggle as the label, using qCommentLines and CommentText.
                if (btnExpandComment.getVisibility() == View.VISIBLE) {
                    TextView lblQuestComment = (TextView) rootView.findViewById(R.id.lblQuestionComment);
                    commentExpanded = !commentExpanded;
                    lblQuestComment.setText(CommentText);
                    lblQuestComment.setMaxLines(!commentExpanded ? qCommentLines : Integer.MAX_VALUE);
                    btnExpandComment.setImageResource(!commentExpanded ? R.drawable.comment_expand : R.drawable.comment_collapse);
                    if (!commentExpanded) {
                        int endIdx = lblQuestComment.getLayout().getLineEnd(qCommentLines - 1);
                        if (endIdx > 3) {
                            int end = endIdx - 3;
                            SpannableString newText = new SpannableString(lblQuestComment.getText().subSequence(0, end) + "...");
                            TextUtils.copySpansFrom(CommentText, 0, end, null, newText, 0);
                            lblQuestComment.setText(newText);
                        }
                        lblQuestComment.scrollTo(0, 0);
                    }
                }
                break;
            case R.id.btnInterviewExit:
                // Logs the press with the order id before asking the activity for the exit dialog.
                LogManager.trackButtonPress(getActivity(), "showExitDialog", "OrderId: " + mInterview.getOrderId());
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_EXIT_DIALOG);
                break;
            case R.id.btnShowToRespondent:
                // The confirmation appears only once: the flag is cleared as soon as it is shown,
                // so even if the dialog is dismissed without YES, later presses switch directly.
                // Only YES sends the switch message.
                if (App.getInstance().isNeedShowRespondentViewDialog()) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle(getString(R.string.respondent_view_title));
                    ad.setMessage(getString(R.string.respondent_view_text));
                    ad.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int arg1) {
                            QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_RESPONDENT_VIEW);
                            if (dialog != null)
                                dialog.dismiss();
                        }
                    });
                    ad.show();
                    App.getInstance().setNeedShowRespondentViewDialog(false);
                } else {
                    QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_RESPONDENT_VIEW);
                }
                break;
        }
    }

    /**
     * Visibility flips from the panel's current state, and the assignment inside the condition
     * records the result in showSearchPanel.
     */
    private void toggleSearchPanel() {
        int newVisibility = pnlSearch.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        final EditText txtSearch = (EditText) pnlSearch.findViewById(R.id.txtSearch);
        if ((showSearchPanel = newVisibility == View.VISIBLE)) {
            txtSearch.requestFocusFromTouch();
            // The keyboard is requested 100 ms after focus is requested rather than at once.
            txtSearch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager lManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(txtSearch, InputMethodManager.SHOW_FORCED);
                }
            }, 100);
        } else {
            // Hiding only drops focus and the keyboard when the field has focus; the search text,
            // and so the question's filter, is kept.
            if (txtSearch.isFocused()) {
                txtSearch.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
        pnlSearch.setVisibility(newVisibility);
    }

    private void ShowImageFragment() {
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_IMAGE);
    }

    /**
     * Receives results from the photo dialog, including one reconnected in onAttach.
     */
    private PreviewPhotoDialog.PhotoCreatedListener photoUpdateListener = new PreviewPhotoDialog.PhotoCreatedListener() {
        @Override
        public void photoCreated(List<AddedPhoto> photos) {
            if (QuestionItem != null) {
                IField field = QuestionItem.getField();
                if (field != null) {
                    // The field's own list is cleared and refilled rather than replaced, so other
                    // holders of that list see the new photos. The button is not redrawn here;
                    // photoCount does that.
                    List<AddedPhoto> newPhotos = field.getPhotoList();
                    newPhotos.clear();
                    newPhotos.addAll(photos);
                    photosTaken = newPhotos.size();
                }
            }
        }

        @Override
        public void photoCount(final int count) {
            // A reported count turns on validation display.
            showValidationRunTime = true;
            final long startTime = new Date().getTime();
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Retry for up to a second until the question item is set
                    if (QuestionItem == null) {
                        if (new Date().getTime() - startTime > 1000)
                            return;
                        else
                            getView().postDelayed(this, 100);
                    } else {
                        photosTaken = count;
                        checkPhotoButtonState();
                    }
                }
            };
            getView().post(r);
        }
    };

    //Shows the paint fragment or the photo dialog for the current field
    private void ShowPhotoFragment() {
        // Requires a question to be set; a question without a field does nothing. The dialog gets
        // the field's photo list and its min/max quota, and is tagged so onAttach can find it
        // after recreation.
        IField field = QuestionItem.getField();
        if (field != null) {
            if (field.getUsePaint()) {
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_PAINT);
            } else {
                PreviewPhotoDialog dialog = PreviewPhotoDialog.newInstance(field.getPhotoList());
                dialog.setPhotoQuote(field.getMinPhoto(), field.getMaxPhoto());
                dialog.setPhotoCreatedListener(photoUpdateListener);
                dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAKE_PHOTO);
            }
        }
    }

    /**
     * The valid range is inclusive. Example: min 1, max 2 gives an error at 0 and 3 and ok at 1
     * and 2. Before validation display is on, no state is drawn and an existing photo error text
     * is left untouched.
     */
    public void checkPhotoButtonState() {
        if (QuestionItem == null)
            return;

        IField field = QuestionItem.getField();
        if (field != null && field.isNeedPhoto()) {
            photoButton.setVisibility(View.VISIBLE);
            photoButton.setEnabled(true);
            photoButton.usePaintResources(field.getUsePaint());
            if (showValidationRunTime) {
                if (photosTaken >= field.getMinPhoto() && photosTaken <= field.getMaxPhoto()) {
                    photoButton.itsOk();
                    showPhotoError(null);
                } else {
                    photoButton.itsError();
                    //Show photo error text
                    showPhotoError(getPhotoErrorMessage(photosTaken, field.getMinPhoto(), field.getMaxPhoto(), field.getUsePaint()));
                }
            }
        } else {
            photoButton.setVisibility(View.INVISIBLE);
            photoButton.setEnabled(false);
        }
    }

    /**
     * The video and audio buttons appear only when the field has attachments of that kind;
     * INVISIBLE keeps their slots in the row.
     */
    public void updateVideoButtonState() {
        if (QuestionItem == null)
            return;
        IField field = QuestionItem.getField();
        if (field != null && !field.getVideos().isEmpty()) {
            btnVideo.setVisibility(View.VISIBLE);
            btnVideo.setEnabled(true);
        } else {
            btnVideo.setVisibility(View.INVISIBLE);
            btnVideo.setEnabled(false);
        }
    }

    public void updateAudioButtonState() {
        if (QuestionItem == null)
            return;
        IField field = QuestionItem.getField();
        if (field != null && !field.getAudios().isEmpty()) {
            btnAudio.setVisibility(View.VISIBLE);
            btnAudio.setEnabled(true);
        } else {
            btnAudio.setVisibility(View.INVISIBLE);
            btnAudio.setEnabled(false);
        }
    }

    /**
     * Stores the flag on the net question so later updateFragment calls keep it; other question
     * types are ignored.
     */
    public void showNetScaleButton(boolean visible) {
        if (QuestionItem instanceof NetQuest) {
            ((NetQuest) QuestionItem).canScaleToScreen = visible;
            View btnNetScale = rootView.findViewById(R.id.btnNetScale);
            ((ImageView) btnNetScale).setImageResource(((NetQuest) QuestionItem).scaleNetToScreen ? R.drawable.netquestion_scale_up : R.drawable.netquestion_scale_down);
            btnNetScale.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only panels currently visible are animated away; each ends GONE when its animation finishes.
     */
    public void showFullscreen() {
        inFullscreen = true;
        View pnlModeInfo = rootView.findViewById(R.id.pnlModeInfo);
        View pnlImagesAndButtons = rootView.findViewById(R.id.pnlImagesAndButtons);
        View pnlQuestionComment = rootView.findViewById(R.id.pnlQuestionComment);
        View pnlQuestionText = rootView.findViewById(R.id.pnlQuestionText);
        if (pnlModeInfo.getVisibility() == View.VISIBLE)
            pnlModeInfo.startAnimation(new goneAnimation(1f, 0f, 500, pnlModeInfo, true, View.GONE));
        if (pnlImagesAndButtons.getVisibility() == View.VISIBLE)
            pnlImagesAndButtons.startAnimation(new goneAnimation(1f, 0f, 500, pnlImagesAndButtons, true, View.GONE));
        if (pnlQuestionComment.getVisibility() == View.VISIBLE)
            pnlQuestionComment.startAnimation(new goneAnimation(1f, 0f, 500, pnlQuestionComment, true, View.GONE));
        if (pnlQuestionText.getVisibility() == View.VISIBLE)
            pnlQuestionText.startAnimation(new goneAnimation(1f, 0f, 500, pnlQuestionText, true, View.GONE));
    }

    /**
     * updateFragment runs first with inFullscreen false, making panels visible where their content
     * allows; only those then animate in. Panels hidden for other reasons, such as an empty
     * comment, stay hidden.
     */
    public void closeFullScreen() {
        inFullscreen = false;
        View pnlModeInfo = rootView.findViewById(R.id.pnlModeInfo);
        View pnlImagesAndButtons = rootView.findViewById(R.id.pnlImagesAndButtons);
        View pnlQuestionComment = rootView.findViewById(R.id.pnlQuestionComment);
        View pnlQuestionText = rootView.findViewById(R.id.pnlQuestionText);
        updateFragment();
        if (pnlModeInfo.getVisibility() == View.VISIBLE)
            pnlModeInfo.startAnimation(new goneAnimation(0f, 1f, 500, pnlModeInfo, true, View.VISIBLE));
        if (pnlImagesAndButtons.getVisibility() == View.VISIBLE)
            pnlImagesAndButtons.startAnimation(new goneAnimation(0f, 1f, 500, pnlImagesAndButtons, true, View.VISIBLE));
        if (pnlQuestionComment.getVisibility() == View.VISIBLE)
            pnlQuestionComment.startAnimation(new goneAnimation(0f, 1f, 500, pnlQuestionComment, true, View.VISIBLE));
        if (pnlQuestionText.getVisibility() == View.VISIBLE)
            pnlQuestionText.startAnimation(new goneAnimation(0f, 1f, 500, pnlQuestionText, true, View.VISIBLE));
    }

    /**
     * Adds at most one entry per category (video, images, audio) when any required attachment is
     * unviewed in the current question. Example: unviewed video and audio gives the generic header
     * with the video and audio entries. Without an interview every required attachment counts as
     * unviewed. The label text is only rebuilt when the field requires media viewing and the
     * question has no HTML view.
     */
    public boolean checkMediaViewRequired() {
        boolean res = false;
        List<String> list = new ArrayList<String>();
        IField field = QuestionItem.getField();
        if (!QuestionItem.hasHtmlView() && field != null && field.isMediaViewRequired()) {
            for (Attach attach : (List<Attach>) field.getVideos()) {
                if (attach.isViewRequired && !(mInterview != null && mInterview.isAttachmentWasViewed(mInterview.getCurrentQuestion().getId(), attach.Url))) {
                    list.add(getString(R.string.media_view_required_video));
                    res = true;
                    break;
                }
            }
            for (Attach attach : (List<Attach>) field.getImages()) {
                if (attach.isViewRequired && !(mInterview != null && mInterview.isAttachmentWasViewed(mInterview.getCurrentQuestion().getId(), attach.Url))) {
                    list.add(getString(R.string.media_view_required_images));
                    res = true;
                    break;
                }
            }
            // Generic header by default.
            int headerRes = R.string.media_view_required;
            for (Attach attach : (List<Attach>) field.getAudios()) {
                if (attach.isViewRequired && !(mInterview != null && mInterview.isAttachmentWasViewed(mInterview.getCurrentQuestion().getId(), attach.Url))) {
                    // Only unviewed audio uses the audio-specific header
                    if (list.isEmpty()) headerRes = R.string.audio_view_required;
                    list.add(getString(R.string.media_view_required_audio));
                    res = true;
                    break;
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append(getString(headerRes));
            sb.append(" ").append(TextUtils.join(", ", list));
            lblErrors.setText(sb.toString());
        }

        // Always tells the activity whether answering is allowed, so every call refreshes that
        // state.
        QuestionHandler.sendEmptyMessage(res ? InterviewMainActivity.QUESTION_ANSWER_DISABLE : InterviewMainActivity.QUESTION_ANSWER_ENABLE);
        lblErrors.setVisibility(res ? View.VISIBLE : View.GONE);
        if (res) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(500);
            anim.setStartOffset(10);
            // fillAfter keeps the label fully opaque once the fade-in ends.
            anim.setFillAfter(true);

            lblErrors.startAnimation(anim);
        }
        return res;
    }

    @Override
    public void onShowError(String errorMessage) throws RuntimeException {
        // Empty or null hides and clears the label; updateFragment and the bundle restore rely on
        // this to reset it.
        if (TextUtils.isEmpty(errorMessage)) {
            errorCommonView.setVisibility(View.GONE);
            errorCommonView.setText("");
            return;
        }

        if (errorCommonView.getVisibility() != View.VISIBLE)
            errorCommonView.setVisibility(View.VISIBLE);

        errorCommonView.setText(errorMessage);
    }

    private void showPhotoError(String error) {
        // Same show/clear rule as onShowError, applied to the photo error label.
        if (TextUtils.isEmpty(error)) {
            lblPhotoError.setVisibility(View.GONE);
            lblPhotoError.setText("");
            return;
        }

        if (lblPhotoError.getVisibility() != View.VISIBLE)
            lblPhotoError.setVisibility(View.VISIBLE);

        lblPhotoError.setText(error);
    }

    /**
     * Set custom view to show error.
     */
    @Override
    public void setCustomErrorView(View newView) {
        // Each call appends another view to the extra-info panel; none is removed here.
        errorCommonView.setVisibility(View.GONE);
        pnlExtraInfo.addView(newView);
    }

    /**
     * Collapses or expands a view by scaling it vertically (X stays 1) while moving its bottom
     * margin, so the views below move along. Both callers pass vanishAfter true.
     */
    public class goneAnimation extends ScaleAnimation {
        /**
         * Margin values at the start and end of the animation, and the margin restored when it
         * finishes.
         */
        private int mMarginBottomFromY;
        private int mMarginBottomToY;
        private int mOriginalBottomMargin;
        private int mResultVisibility;
        private View mView;
        private boolean mVanishAfter = false;
        private LinearLayout.LayoutParams mLayoutParams;

        public goneAnimation(float fromY, float toY, int duration, View view, boolean vanishAfter, int resultVisibility) {
            super(1f, 1f, fromY, toY);
            setDuration(duration);
            mResultVisibility = resultVisibility;
            mView = view;
            mVanishAfter = vanishAfter;
            // Assumes the view sits in a LinearLayout. Height and margin are read once here, at
            // construction.
            mLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            int fullMarginY = mView.getHeight();
            mOriginalBottomMargin = mLayoutParams.bottomMargin;
            // With height h and margin m, hiding (1 to 0) moves the margin from m to -m - h.
            // Example: h 100, m 10 goes from 10 to -110.
            mMarginBottomFromY = (int) (fullMarginY * fromY) + mLayoutParams.bottomMargin - fullMarginY;
            mMarginBottomToY = (int) (0 - (fullMarginY * toY + mLayoutParams.bottomMargin)) - fullMarginY;

            // Showing (0 to 1) runs the opposite way: from -m - h to m. Example: from -110 to 10.
            if (fromY < toY) {
                mMarginBottomFromY = (int) (0 - (fullMarginY * fromY + mLayoutParams.bottomMargin)) - fullMarginY;
                mMarginBottomToY = (int) (fullMarginY * toY) + mLayoutParams.bottomMargin - fullMarginY;
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Intermediate frames interpolate the margin linearly and relayout the parent.
            // Example: halfway from 10 to -110 gives -50.
            if (interpolatedTime < 1.0f) {
                int newMargin = mMarginBottomFromY + (int) ((mMarginBottomToY - mMarginBottomFromY) * interpolatedTime);
                mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, newMargin);
                mView.getParent().requestLayout();

            } else if (mVanishAfter) {
                mView.setVisibility(mResultVisibility);
                mLayoutParams.setMargins(mLayoutParams.leftMargin, mLayoutParams.topMargin, mLayoutParams.rightMargin, mOriginalBottomMargin);
            }
        }
    }
}
