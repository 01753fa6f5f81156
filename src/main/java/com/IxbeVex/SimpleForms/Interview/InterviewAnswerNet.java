/*
 * Shows a matrix question as a table: one row title per row, one check or radio cell per row and
 * column, and scrollers that keep the column titles and the cell grid lined up. updateFragment
 * calls buildNet, which builds the column titles and row titles and then polls until the table has
 * a height. buildNetTable then sizes the columns, creates the cells, restores saved answers and
 * redraws through answersUpdated. Clicks go through cellSelect and setExcluderState, which change
 * the shared Answers matrix. saveAnswerIfCorrect checks each row's Min/Max and any "other" text,
 * then writes the values back to Question.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.ForceExcluder;
import com.IxbeVex.SimpleForms.EditTextBackEvent;
import com.IxbeVex.SimpleForms.EditTextImeBackListener;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.FieldOptionLog;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.NetQuest;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.form.NetField;
import com.IxbeVex.SimpleForms.model.form.NetFieldColumn;
import com.IxbeVex.SimpleForms.model.form.NetFieldRow;
import com.IxbeVex.SimpleForms.model.form.NetFieldValue;
import com.IxbeVex.SimpleForms.model.form.NetFieldsColumnValue;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterviewAnswerNet extends InterviewBaseFragment {
    public static final String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
    final String TAG = "SF_IAnswerNet";
    private final String SHOW_VALIDATION = "SHOW_VALIDATION";
    private final String SCROLLABLE_SHOWN = "SCROLLABLE_SHOWN";
    private final String TABLE_ROWS_NAME_COLLAPSE = "TABLE_ROWS_NAME_COLLAPSE";
    private final String TABLE_COLUMNS_COLLAPSE = "TABLE_COLUMNS_COLLAPSE";
    protected View rootView;
    protected TableLayout qTable;
    protected LinearLayout tblHeaders;
    protected ExtHorizontalScrollView tblTitlesHorizontal;
    protected ExtHorizontalScrollView tblHorizontal;
    protected ScrollView tblVertical;
    /**
     * Cell state indexed [row][column]. Row i matches child i of both qTable and tblHeaders. It is
     * created only when null, so selections and disabled counters survive rebuilds such as the one
     * setRespondentViewMode triggers.
     */
    protected netCell[][] Answers;
    public NetQuest Question;
    private NetField QField;
    private List<NetFieldColumn> Columns;
    private List<NetFieldRow> Rows;
    boolean needUpdateFragment = false;
    protected boolean showValidationRunTime = false;
    /**
     * One char per row: '0' means the row title is collapsed to 3 lines and '1' means it is fully
     * expanded. It is saved as a string in onSaveInstanceState and rebuilt as all zeros when
     * empty.
     */
    protected char[] tableRowsCollapseMap = null;
    protected boolean tableColumnCollapseFlag = true;
    protected boolean needRestoreAnswers = false;
    protected boolean scrollableHintWasShown = false;
    protected IKeyboardOverlay keyboardOverlay;
    protected View otherHintOverlay;
    Runnable otherHintOverlayHideRunnable;
    private boolean isFastMode;
    /**
     * -2 means no orientation is waiting to be restored; any other value is the requested
     * orientation that onPause puts back.
     */
    private int oldScreenOrientation = -2;
    /**
     * Set when onResume has just forced a new orientation, so that the onPause in the same pass
     * does not undo it at once.
     */
    private boolean setOrientationNow;
    private EditTextBackEvent otherOverlayEditText;
    /**
     * The cell whose "other" text is open in the keyboard help panel, or null when none is being
     * edited; setCellImage highlights this cell.
     */
    private netCell otherOverlayNetCellInfo;
    /**
     * On every layout pass while an "other" cell is being edited (for example when the keyboard
     * resizes the window), scrolls vertically so that cell's row title is at the top.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LogManager.v(TAG, "Update please");
            if (otherOverlayNetCellInfo == null) {
                return;
            }
            int actTop = tblHeaders.getChildAt(otherOverlayNetCellInfo.row).getTop();
            // On NOOK devices the scroll jumps instantly; elsewhere it animates. The same split is
            // used in saveAnswerIfCorrect.
            if(App.isNOOK){
                tblVertical.scrollTo(0, actTop);
            } else {
                tblVertical.smoothScrollTo(0, actTop);
            }
        }
    };
    protected View scrollHintPanel;
    /**
     * Drives the polling loop of runBuildNetTable; onDestroy and buildNet remove pending posts so
     * that only one loop runs.
     */
    private Handler TableBuilderWaiter = new Handler();
    /**
     * Column widths are taken from measured sizes, so building waits in 10 ms steps until qTable
     * has been laid out with a height above zero.
     */
    private Runnable runBuildNetTable = new Runnable() {
        @Override
        public void run() {
            if (qTable != null && qTable.getHeight() > 0) {
                buildNetTable();
            } else TableBuilderWaiter.postDelayed(runBuildNetTable, 10);
        }
    };
    /**
     * Mirrors horizontal scrolling between the column titles and the cell grid so the columns stay
     * over their cells. Calls where only the vertical position changed are ignored.
     */
    public ExtHorizontalScrollView.ScrollListener syncHorizontalScrollers = new ExtHorizontalScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(View view, int l, int t, int old_l, int old_t) {
            if (l == old_l) return;
            switch (view.getId()) {
                case R.id.tblHorizontal:
                    tblTitlesHorizontal.scrollTo(l, t);
                    break;
                case R.id.tblTitlesHorizontal:
                    tblHorizontal.scrollTo(l, t);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Any touch on the grid scroller first clears focus from the focused table child. It returns
     * false so the touch still scrolls.
     */
    private View.OnTouchListener scrollTouchUnFocus = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            View focused = qTable.getFocusedChild();
            if (focused != null) {
                focused.clearFocus();
            }
            return false;
        }
    };
    /**
     * One-shot listener: it removes itself on the first layout that gives qTable a height, then
     * shows the scroll hint.
     */
    private View.OnLayoutChangeListener answerListShowWaiter = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (bottom - top > 0) {
                qTable.removeOnLayoutChangeListener(answerListShowWaiter);
                showScrollableHint();
            }
        }
    };
    Handler otherHintOverlayHideHandler = new Handler();

    @Override
    public void setQuestionItem(IQuestItem IQuestion) {
        Question = (NetQuest) IQuestion;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the UI flags. The collapse map comes back as a string, and an empty string
        // becomes an empty array that buildNet replaces with all zeros.
        if (savedInstanceState != null) {
            showValidationRunTime = savedInstanceState.getBoolean(SHOW_VALIDATION, false);
            oldScreenOrientation = savedInstanceState.getInt(SCREEN_ORIENTATION, -2);
            scrollableHintWasShown = savedInstanceState.getBoolean(SCROLLABLE_SHOWN, false);
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
            tableRowsCollapseMap = savedInstanceState.getString(TABLE_ROWS_NAME_COLLAPSE).toCharArray();
            tableColumnCollapseFlag = savedInstanceState.getBoolean(TABLE_COLUMNS_COLLAPSE, true);
        }
        // Set on every creation so that the first buildNetTable loads the stored answer from
        // Question; buildNetTable clears it afterwards.
        needRestoreAnswers = true;
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container,
                              final Bundle savedInstanceState) {

        // Both overlays are inflated without a parent; they are attached to the activity's
        // pnlOverlay only while a hint is visible.
        rootView = inflater.inflate(R.layout.answer_net, null);
        scrollHintPanel = inflater.inflate(R.layout.scroll_hint_overlay, null);
        otherHintOverlay = inflater.inflate(R.layout.answer_check_other_overlay, null);
        qTable = (TableLayout) rootView.findViewById(R.id.pnlNetQuestion);
        tblHeaders = (LinearLayout) rootView.findViewById(R.id.tblRowsHeader);
        tblTitlesHorizontal = (ExtHorizontalScrollView) rootView.findViewById(R.id.tblTitlesHorizontal);
        tblTitlesHorizontal.setScrollListener(syncHorizontalScrollers);
        tblHorizontal = (ExtHorizontalScrollView) rootView.findViewById(R.id.tblHorizontal);
        tblHorizontal.setScrollListener(syncHorizontalScrollers);
        tblHorizontal.setOnTouchListener(scrollTouchUnFocus);
        tblVertical = (ScrollView) rootView.findViewById(R.id.tblVertical);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only NOOK devices force an orientation (landscape); -2 means nothing is forced, so the
        // block below is skipped.
        int needNewRequestedOrientation = App.isNOOK ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : -2;
        int oldRequestedOrientation = getActivity().getRequestedOrientation();
        if (needNewRequestedOrientation != -2 && oldRequestedOrientation != needNewRequestedOrientation) {
            // UNSPECIFIED is turned into the current real orientation so it can be compared with
            // the target and restored later in onPause.
            if (oldRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                oldRequestedOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            // Remembers the old orientation, requests the new one and skips the rest of resume;
            // onPause of this pass sees setOrientationNow and leaves the request alone.
            if (needNewRequestedOrientation != oldRequestedOrientation) {
                oldScreenOrientation = oldRequestedOrientation;
                getActivity().setRequestedOrientation(needNewRequestedOrientation);
                setOrientationNow = true;
                return;
            }
        }
        // Catches up on an update that was asked for before the view existed.
        if (needUpdateFragment) updateFragment();
        // Removing first keeps exactly one registration of the listener across repeated resumes.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // With a null cell this only rebinds an already open force-excluder dialog to this
        // fragment's cells; it never opens a new one.
        showOrRestoreForceDialog(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogManager.d(TAG, "answer net onPause");
        // Puts back the orientation that onResume replaced and resets the sentinel so it is
        // restored only once.
        if (!setOrientationNow && oldScreenOrientation != -2) {
            int screenOrientationToRestore = oldScreenOrientation;
            oldScreenOrientation = -2;
            getActivity().setRequestedOrientation(screenOrientationToRestore);
        }
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IKeyboardOverlay)
            this.keyboardOverlay = (IKeyboardOverlay) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unhooks the help panel from the host activity and takes the scroll hint off the shared
        // overlay so they don't outlive this fragment.
        if (keyboardOverlay != null)
            keyboardOverlay.setKeyboardHelpPanel(null);
        ((RelativeLayout) getActivity().findViewById(R.id.pnlOverlay)).removeView(scrollHintPanel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the layout-polling loop so buildNetTable doesn't run after destruction.
        TableBuilderWaiter.removeCallbacks(runBuildNetTable);
    }

    @Override
    void updateFragment() {
        // Without a view the update is deferred; onResume runs it once needUpdateFragment is set.
        if (rootView == null) {
            needUpdateFragment = true;
            return;
        } else needUpdateFragment = false;
        // A failure while building is logged and does not stop the overlay setup below.
        try {
            buildNet();
        } catch (Exception ex) {
            LogManager.logError(TAG, "Build net", ex);
        }
        // Fast mode needs both the field's permission and the application setting; cellSelect uses
        // it to move on automatically.
        isFastMode = Question.getField().allowFastFill() && App.getApplicationSettings().getFastFillEnable();

        // The "other" text editor lives in a panel handed to the host activity, shown above the
        // keyboard; it exists only when the activity implements IKeyboardOverlay.
        if (keyboardOverlay != null) {
            //
            // inflate overlay panel
            //
            View pnlOtherOverlay = mInflater.inflate(R.layout.answer_net_overlay, (ViewGroup) rootView, false);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.END | Gravity.BOTTOM;
            // 5 dp converted to pixels with the screen density, used as the margin on all four
            // sides.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            lp.setMargins(margin, margin, margin, margin);
            pnlOtherOverlay.setLayoutParams(lp);
            otherOverlayEditText = (EditTextBackEvent) pnlOtherOverlay.findViewById(R.id.txtValue);
            otherOverlayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean gotFocus) {
                    // Losing focus commits the edit: the edited cell is marked changed so its
                    // highlight is redrawn, editing ends, the table refreshes and the keyboard is
                    // hidden.
                    if (!gotFocus) {
                        if (otherOverlayNetCellInfo != null) {
                            otherOverlayNetCellInfo.hasChanges = true;
                            otherOverlayNetCellInfo = null;
                            answersUpdated();
                        }
                        try {
                            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } catch (Exception ex) {
                            LogManager.e(TAG, "Overlay edit text lose focus error. Can't hide keyboard", ex);
                        }
                    }
                }
            });
            // The back key during editing drops focus, which runs the commit in the focus
            // listener, and then hides the keyboard.
            otherOverlayEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent ctrl, String text) {
                    ctrl.clearFocus();
                    InputMethodManager imm = (InputMethodManager) ctrl.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ctrl.getWindowToken(), 0);
                }
            });

            // DONE does the same as back. Returning false leaves the default editor handling in
            // place.
            otherOverlayEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
            otherOverlayEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The trimmed text is written straight into the edited cell on every change;
                    // saving and validation read it from there.
                    if (otherOverlayNetCellInfo != null)
                        otherOverlayNetCellInfo.otherValue = editable.toString().trim();
                }
            });
            pnlOtherOverlay.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyboardOverlay.hideKeyboard();
                }
            });
            // Replaces any earlier panel on the host activity.
            keyboardOverlay.setKeyboardHelpPanel(pnlOtherOverlay);
        }

        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean forceSave) {
        // Once a non-forced save has been tried, validation highlighting stays on for the life of
        // the fragment.
        showValidationRunTime = showValidationRunTime || !forceSave;
        if (Answers == null || Question == null) {
            return false;
        }

        List<NetFieldValue> fieldValues = new ArrayList<NetFieldValue>();
        String OHint = null;
        for (int i = 0; i < Answers.length; i++) {
            NetFieldRow Row = null;
            // Finds the row definition by the id stored in the row's first cell, since Answers
            // rows follow Rows order by position.
            for (NetFieldRow item : Rows) {
                if (Answers[i][0].rowId.equals(item.Id)) {
                    Row = item;
                    break;
                }
            }
            NetFieldValue RowValue = new NetFieldValue();
            RowValue.rowID = Row.Id;
            RowValue.columns = new ArrayList<NetFieldsColumnValue>();
            boolean RowInvalid = false;
            int RowCount = 0;
            boolean columnExcluder = false;
            for (int j = 0; j < Answers[i].length; j++) {
                netCell cell = Answers[i][j];
                NetFieldsColumnValue ColumnValue = new NetFieldsColumnValue();
                ColumnValue.columnId = cell.columnId;
                // An "other" cell makes the row invalid only when it is selected and its text
                // fails isOtherInvalid; the hint shown is taken from the first such row.
                if (cell.isOthers) {
                    ColumnValue.otherValue = cell.otherValue;
                    RowInvalid |= cell.selected && cell.isOtherInvalid();
                    if (OHint == null && RowInvalid) {
                        OHint = cell.getOtherHint(getActivity());
                    }
                }
                // Selected cells are stored as they are. Unselected cells that still hold "other"
                // text are stored with checked=false so the text isn't lost.
                if (cell.selected) {
                    RowCount++;
                    columnExcluder |= cell.isColumnExcluder;
                    RowValue.columns.add(ColumnValue);
                } else if (!TextUtils.isEmpty(ColumnValue.otherValue)) {
                    ColumnValue.checked = false;
                    RowValue.columns.add(ColumnValue);
                }
            }
            // Rows with nothing selected and no text add no value entry.
            if (!RowValue.columns.isEmpty())
                fieldValues.add(RowValue);
            // A row is checked only when not forced and it has a minimum, any selection or bad
            // "other" text. It fails when no column excluder is selected and the count is outside
            // Min..Max, or when the text is bad. Example: Min 1, Max 2, three cells selected, no
            // excluder: 3 > 2, so the save stops.
            if (!forceSave && (Row.Min != 0 || RowCount != 0 || RowInvalid) &&
                    (!columnExcluder && (RowCount < Row.Min || RowCount > Row.Max) || RowInvalid)) {

                // answersUpdated redraws the invalid colours and returns the top of the first
                // invalid row title, which is used as the scroll target.
                int scrollToPosition = answersUpdated();
                if(App.isNOOK){
                    tblVertical.scrollTo(0, scrollToPosition);
                } else {
                    tblVertical.smoothScrollTo(0, scrollToPosition);
                }

                showOtherOverlayHint(OHint);
                return false;
            }
        }
        // Only reached when every row passed or the save was forced; the result then depends on
        // Question's own answered check.
        Question.setAnswer(fieldValues);
        return Question.isAnswered();
    }

    @Override
    void setRespondentViewMode(boolean isRespondentViewMode) {
        this.isRespondentViewMode = isRespondentViewMode;
        // Entering respondent mode ends any open "other" edit and hides its keyboard.
        if (isRespondentViewMode) {
            // hide all open dialogs
            if(otherOverlayNetCellInfo != null) {
                otherOverlayNetCellInfo = null;
                keyboardOverlay.hideKeyboard();
            }
        }

        // Every cell is marked changed so the rebuild in updateFragment redraws all of them with
        // the new column and row visibility.
        for (int i = 0; i < Question.getRows().size(); i++)
            for (int j = 0; j < Question.columnSize; j++)
                Answers[i][j].hasChanges = true;
        updateFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LogManager.d(TAG, "SaveInstanceState");
        // A forced save copies the current cell state into Question, so the answers come back
        // through needRestoreAnswers after recreation.
        saveAnswerIfCorrect(true);
        outState.putBoolean(SHOW_VALIDATION, showValidationRunTime);
        outState.putBoolean(SCROLLABLE_SHOWN, scrollableHintWasShown);
        outState.putInt(SCREEN_ORIENTATION, oldScreenOrientation);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        // Stored as a plain string of '0'/'1' chars; null is saved as "" and is turned back into a
        // fresh map by buildNet.
        outState.putString(TABLE_ROWS_NAME_COLLAPSE, tableRowsCollapseMap == null ? "" : String.valueOf(tableRowsCollapseMap));
        outState.putBoolean(TABLE_COLUMNS_COLLAPSE, tableColumnCollapseFlag);
    }

    public void buildNet() {
        // Local copies of the column and row lists; later lookups by position (Rows.get(i),
        // Columns order) rely on them matching Answers.
        QField = (NetField) Question.getField();
        Columns = new ArrayList<NetFieldColumn>();
        for (NetFieldColumn item : Question.getColumns()) {
            Columns.add(item);
        }
        Rows = new ArrayList<NetFieldRow>();
        for (NetFieldRow item : Question.getRows()) {
            Rows.add(item);
        }
        // With no rows or no columns there is nothing to draw: the titles are hidden, Answers
        // becomes empty so save and redraw loops do nothing, and the question is reported ready at
        // once.
        if (Rows.isEmpty() || Columns.isEmpty()) {
            rootView.findViewById(R.id.pnlColumnTitles).setVisibility(View.GONE);
            Answers = new netCell[0][0];
            QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
            return;
        }
        //
        // Build the titles
        //
        final LinearLayout tblColumnTitles = (LinearLayout) tblTitlesHorizontal.findViewById(R.id.tblColumnTitles);
        // Titles are rebuilt from scratch on every update, so old title views and listeners are
        // dropped.
        tblColumnTitles.removeAllViews();
        for (final NetFieldColumn col : Columns) {
            View title = mInflater.inflate(R.layout.answer_net_title, tblColumnTitles, false);
            final TextView lblTitle = (TextView) title.findViewById(R.id.lblTitle);
            lblTitle.setText(col.Name);
            tblColumnTitles.addView(title);

            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping any column title switches all titles between 3 lines and no limit
                    // together. Titles measured at width 0 (hidden columns) are skipped so they
                    // stay at one line.
                    tableColumnCollapseFlag = !tableColumnCollapseFlag;
                    for (int i = tblColumnTitles.getChildCount() - 1; i >= 0; i--) {
                        TextView title = (TextView) tblColumnTitles.getChildAt(i).findViewById(R.id.lblTitle);
                        if (title.getMeasuredWidth() > 0)
                            title.setMaxLines(tableColumnCollapseFlag ? 3 : Integer.MAX_VALUE);
                    }
                }
            });

            // In respondent or kiosk mode a column not meant for respondents gets a zero-width
            // title; buildNetTable also gives its cells zero width.
            if ((isRespondentViewMode || isKioskMode) && !col.showRespondent) {
                title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                lblTitle.setMaxLines(1);
            } else lblTitle.setMaxLines(tableColumnCollapseFlag ? 3 : Integer.MAX_VALUE);

            ImageView imgMedia = (ImageView) title.findViewById(R.id.imgMedia);
            // Only the first image is previewed, and only when its attachment has a non-empty
            // local file path; otherwise the preview stays as inflated.
            if (col.images.isEmpty())
                imgMedia.setVisibility(View.GONE);
            else {
                try {
                    Attachment attachment = DatabaseHelperFactory.GetHelper().getAttachmentDAO()
                            .getAttachmentByUrl(col.images.get(0).Url);
                    if (attachment != null && attachment.localPath != null && !TextUtils.isEmpty(attachment.localPath)) {
                        imgMedia.setVisibility(View.VISIBLE);

                        File file = new File(attachment.localPath);
                        Picasso.with(getActivity()).load(file).resizeDimen(R.dimen.answer_image_preview, R.dimen.answer_image_preview).centerInside().into(imgMedia);

                        imgMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The tap sends the whole image list of the column, not just the
                                // previewed one, to the question handler.
                                ArrayList listAttachments = new ArrayList<>(col.images);
                                Bundle data = new Bundle();
                                data.putParcelableArrayList("Images", listAttachments);
                                Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_ANSWER_SHOW_IMAGE);
                                msg.setData(data);
                                QuestionHandler.sendMessage(msg);
                            }
                        });
                    }
                } catch (SQLException ex) {
                    LogManager.logError(TAG, "Can't get image on net column", ex);
                }
            }
        }

        //
        // Build rows
        //
        int idx = 0;
        tblHeaders.removeAllViews();
        if (tableRowsCollapseMap == null || tableRowsCollapseMap.length == 0) {
            // Builds one '0' per row, so every row starts collapsed. Example: 4 rows gives format
            // "%04d" of 0, which is "0000".
            tableRowsCollapseMap = String.format("%0" + Rows.size() + "d", 0).toCharArray();
        }
        for (final NetFieldRow row : Rows) {
            idx++;
            // Rows alternate backgrounds starting from the odd one: idx 1 is odd, 2 is even, and
            // so on; buildNetTable uses the same scheme for the cells.
            final int rowBackground = idx % 2 == 0 ? R.drawable.answer_net_cell_even : R.drawable.answer_net_cell_odd;
            View title = mInflater.inflate(R.layout.answer_net_row_title, tblHeaders, false);
            title.setBackgroundResource(rowBackground);

            // '0' means collapsed (3 lines); the row index is stored in the tag so the click
            // handler can find its map entry.
            final Boolean rowCollapseCurrent = tableRowsCollapseMap[idx - 1] == '0' ? true : false;

            TextView lblTitle = (TextView) title.findViewById(R.id.lblTitle);
            lblTitle.setTag(R.id.rowIndex, idx - 1);
            lblTitle.setMaxLines(rowCollapseCurrent ? 3 : Integer.MAX_VALUE);
            lblTitle.setText(row.Name);
            lblTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips this row's map entry. Example: '0' (collapsed) becomes expanded, with
                    // no line limit, and is stored as '1'.
                    int rowPos = (int) view.getTag(R.id.rowIndex);
                    Boolean rowCollapse = !(tableRowsCollapseMap[rowPos] == '0' ? true : false);
                    ((TextView) view).setMaxLines(rowCollapse ? 3 : Integer.MAX_VALUE);
                    tableRowsCollapseMap[rowPos] = rowCollapse ? '0' : '1';

                    // The title's grandparent holds the rowElement tag (the row's TableRow) that
                    // buildNetTable attaches.
                    final View rowContainer = (View) view.getParent().getParent();
                    // Posted so it runs after the title has re-measured, then each cell in that
                    // table row is set to the container's new height to keep the row aligned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            TableRow answerСontrolRow = (TableRow) rowContainer.getTag(R.id.rowElement);
                            if (answerСontrolRow == null)
                                return;
                            for (int i = answerСontrolRow.getChildCount() - 1; i >= 0; i--) {
                                View checkCellLayout = answerСontrolRow.getChildAt(i);
                                TableRow.LayoutParams rowParams = (TableRow.LayoutParams) checkCellLayout.getLayoutParams();
                                rowParams.height = rowContainer.getMeasuredHeight();
                                checkCellLayout.setLayoutParams(rowParams);
                            }
                        }
                    });
                }
            });

            TextView minMax = (TextView) title.findViewById(R.id.lblAmountHint);
            // Radio rows get a single space rather than a Min/Max hint.
            if (QField.isRadio) minMax.setText(" ");
            else minMax.setText(getMinMaxText(row.Min, row.Max, Columns.size()));

            ImageView imgMedia = (ImageView) title.findViewById(R.id.imgMedia);
            if (row.images.isEmpty())
                imgMedia.setVisibility(View.GONE);
            else {
                try {
                    Attachment attachment = DatabaseHelperFactory.GetHelper().getAttachmentDAO()
                            .getAttachmentByUrl(row.images.get(0).Url);
                    if (attachment != null && attachment.localPath != null && !TextUtils.isEmpty(attachment.localPath)) {
                        imgMedia.setVisibility(View.VISIBLE);

                        File file = new File(attachment.localPath);
                        Picasso.with(getActivity()).load(file).resizeDimen(R.dimen.answer_image_preview, R.dimen.answer_image_preview).centerInside().into(imgMedia);

                        imgMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ArrayList listAttachments = new ArrayList<>(row.images);
                                Bundle data = new Bundle();
                                data.putParcelableArrayList("Images", listAttachments);
                                Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_ANSWER_SHOW_IMAGE);
                                msg.setData(data);
                                QuestionHandler.sendMessage(msg);
                            }
                        });
                    }
                } catch (SQLException ex) {
                    LogManager.logError(TAG, "Can't get image on net row", ex);
                }
            }

            tblHeaders.addView(title);
        }
        // Starts a fresh polling loop for buildNetTable, cancelling any earlier one.
        TableBuilderWaiter.removeCallbacks(runBuildNetTable);
        TableBuilderWaiter.postDelayed(runBuildNetTable, 10);
    }

    public void buildNetTable() {
        // The loop may fire after the fragment has left its activity; resources and views are not
        // touched then.
        if (!isAdded())
            return;
        int columnExlude = 0;
        int imagesCount = 0;
        // Counts the columns hidden in respondent/kiosk mode and the visible columns that carry
        // images.
        for (NetFieldColumn column : Columns) {
            if (isRespondentViewMode || isKioskMode) {
                if (!column.showRespondent) {
                    columnExlude++;
                    continue;
                }
            }
            if (!column.images.isEmpty()) {
                imagesCount++;
            }
        }
        int columnCount = Columns.size() - columnExlude;

        LinearLayout tblColumnTitles = (LinearLayout) tblTitlesHorizontal.findViewById(R.id.tblColumnTitles);
        // Widths are in pixels from the last layout: the root width and the natural width of all
        // column titles together.
        int applicationWidth = rootView.getMeasuredWidth();
        int columnTitleWidth = tblColumnTitles.getMeasuredWidth();
        int oneThirdWidth = applicationWidth / 3;
        // The minimum column is 64 dp, plus one image preview width when any visible column has an
        // image.
        int columnMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        if (imagesCount > 0) {
            columnMinWidth = (int) (columnMinWidth + getResources().getDimension(R.dimen.answer_image_preview));
        }

        // fit the rows title width and the column width limits into the screen
        int rowsTitleWidth = applicationWidth - columnTitleWidth;
        int defaultColumnWidth;
        // Column titles need more than two thirds of the width. Example with width 900: one column
        // gets 600, two columns get 300 each, three or more default to 300 (3×300 ≥ 600), and the
        // row titles take 300.
        if (rowsTitleWidth < oneThirdWidth) {
            if (columnCount == 1) {
                defaultColumnWidth = 2 * applicationWidth / 3;
                columnMinWidth = defaultColumnWidth;
            } else if (columnCount == 2) {
                defaultColumnWidth = oneThirdWidth;
                columnMinWidth = defaultColumnWidth;
            } else if (oneThirdWidth * columnCount >= 2 * applicationWidth / 3) {
                defaultColumnWidth = oneThirdWidth;
            } else {
                defaultColumnWidth = 2 * applicationWidth / (3 * columnCount);
                columnMinWidth = defaultColumnWidth;
            }
            rowsTitleWidth = oneThirdWidth;
        } else
            defaultColumnWidth = oneThirdWidth;

        // Column titles need under a third. Example with width 900: one column gets 300, two get
        // 150, and four columns at default 300 (1200 > 300) shrink to 900/12 = 75; the row titles
        // take 600.
        if (rowsTitleWidth > 2 * applicationWidth / 3) {
            if (columnCount == 1) {
                defaultColumnWidth = oneThirdWidth;
                columnMinWidth = oneThirdWidth;
            } else if (columnCount == 2) {
                defaultColumnWidth = applicationWidth / 6;
                columnMinWidth = defaultColumnWidth;
            } else if (defaultColumnWidth * columnCount > oneThirdWidth) {
                defaultColumnWidth = applicationWidth / (3 * columnCount);
                columnMinWidth = defaultColumnWidth;
            }
            rowsTitleWidth = 2 * applicationWidth / 3;
        }

        // Row titles and their header label share the width chosen above.
        tblHeaders.setLayoutParams(new LinearLayout.LayoutParams(rowsTitleWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.findViewById(R.id.lblRowsTitle).setLayoutParams(new LinearLayout.LayoutParams(rowsTitleWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        // Scale-to-screen mode splits the remaining width evenly, e.g. (900 − 300) / 4 = 150 for
        // four columns, and never goes below the minimum width.
        if (Question.scaleNetToScreen) {
            defaultColumnWidth = (applicationWidth - rowsTitleWidth) / columnCount;
            if (columnMinWidth < defaultColumnWidth)
                columnMinWidth = defaultColumnWidth;
        }
        // The minimum always wins over the default.
        if (columnMinWidth > defaultColumnWidth) {
            defaultColumnWidth = columnMinWidth;
        }

        //Set column width and save into column
        int[] columnWidths = new int[Columns.size()];
        int colIdx = 0;
        for (NetFieldColumn column : Columns) {
            View columnTitle = tblColumnTitles.getChildAt(colIdx);
            int columnWidth = columnTitle.getMeasuredWidth();
            // Each visible column keeps its natural title width, clamped to at most the default
            // and then at least the minimum; hidden columns get 0. The widths are stored for the
            // cells built below.
            if (!isRespondentViewMode && !isKioskMode || column.showRespondent) {
                if (defaultColumnWidth < columnWidth)
                    columnWidth = defaultColumnWidth;
                if (columnMinWidth > columnWidth)
                    columnWidth = columnMinWidth;
            } else
                columnWidth = 0;
            columnTitle.setLayoutParams(new LinearLayout.LayoutParams(columnWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            columnWidths[colIdx] = columnWidth;
            colIdx++;
        }

        List<NetFieldValue> answers;
        // Saved answers are applied only on the first build after creation; later rebuilds keep
        // what is already in Answers.
        if (needRestoreAnswers)
            answers = Question.getAnswer();
        else answers = new ArrayList<NetFieldValue>();

        // Dimensions come from Question (row count and columnSize), and
        // cellSelect/setExcluderState index cells by these positions.
        if (Answers == null) {
            Answers = new netCell[Question.getRows().size()]
                    [Question.columnSize];
            for (int i = 0; i < Question.getRows().size(); i++)
                for (int j = 0; j < Question.columnSize; j++)
                    Answers[i][j] = new netCell(i, j);
        }

        qTable.removeAllViews();
        int idx = 0;
        for (final NetFieldRow row : Rows) {
            View rowTitle = tblHeaders.getChildAt(idx);

            // A row behaves as radio when the whole field is radio or when the row needs exactly
            // one answer (Min and Max both 1).
            Boolean isRadio = QField.isRadio || (row.Min == 1 && row.Min == row.Max);
            TableRow SelectorRow = new TableRow(getActivity());
            idx++;
            final int rowBackground = idx % 2 == 0 ? R.drawable.answer_net_cell_even : R.drawable.answer_net_cell_odd;
            SelectorRow.setBackgroundResource(rowBackground);
            // Links each row title to its TableRow so the title's collapse click can resize the
            // cells.
            rowTitle.setTag(R.id.rowElement, SelectorRow);
            if (isRespondentViewMode || isKioskMode) {
                if (!row.showRespondent)
                    rowTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }
            List<NetFieldsColumnValue> columns = new ArrayList<NetFieldsColumnValue>();
            // Finds the stored column values for this row by row id; rows without a stored entry
            // keep an empty list.
            if (needRestoreAnswers) {
                for (NetFieldValue item : answers) {
                    if (item.rowID.equals(row.Id)) {
                        columns = item.columns;
                        break;
                    }
                }
            }

            int col = 0;
            for (NetFieldColumn column : Columns) {
                // col is advanced here, so cellWidth below reads columnWidths[col - 1] for the
                // same column.
                netCell cellInfo = Answers[idx - 1][col++];
                cellInfo.isOthers = row.IsOther || column.IsOther;
                cellInfo.isRowRadio = isRadio;
                cellInfo.isRowExcluder = row.IsExcluder;
                cellInfo.isColumnExcluder = column.IsExcluder;
                cellInfo.rowId = row.Id;
                cellInfo.columnId = column.Id;
                cellInfo.backgroundId = rowBackground;
                // Every cell is redrawn by the answersUpdated call after the loop.
                cellInfo.hasChanges = true;
                if (cellInfo.isOthers) {
                    // Picks whose "other" limits apply: the column's when only the column is
                    // "other", the row's when only the row is, and when both are, the column's
                    // unless the row's otherPriority is higher.
                    boolean setColumn = (column.IsOther || !row.IsOther) && (!column.IsOther || !row.IsOther || column.otherPriority >= row.otherPriority);
                    cellInfo.otherNumber = setColumn ? column.otherNumber : row.otherNumber;
                    cellInfo.otherMin = setColumn ? column.otherMin : row.otherMin;
                    cellInfo.otherMax = setColumn ? column.otherMax : row.otherMax;
                    // A missing or reversed maximum falls back to 15 for numbers and 9999 for
                    // text.
                    if(cellInfo.otherMax < cellInfo.otherMin || cellInfo.otherMax==0)
                        cellInfo.otherMax = cellInfo.otherNumber ? 15 : 9999;
                }
                for (NetFieldsColumnValue columnInfo : columns) {
                    if (columnInfo.columnId.equals(column.Id)) {
                        cellInfo.otherValue = columnInfo.otherValue;
                        cellInfo.selected = columnInfo.checked;
                        // A restored selection of an excluder must also disable and clear the
                        // cells it excludes; it is forced so no confirmation dialog appears.
                        if (cellInfo.selected)//set excluder state
                            setExcluderState(cellInfo, true, true);
                    }
                }

                View cell = mInflater.inflate(R.layout.answer_net_check, SelectorRow, false);
                cell.setBackgroundResource(rowBackground);
                final View finalCell = cell;
                final int cellWidth = columnWidths[col - 1];
                // Run after layout: the cell takes its column's width and its row title's height.
                // If the check image needs more than half the width, a horizontal cell is switched
                // to vertical so its parts stack.
                finalCell.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        final int rowHeight = rowTitle.getMeasuredHeight();
                        finalCell.setLayoutParams(new TableRow.LayoutParams(cellWidth, rowHeight));
                        if(finalCell.findViewById(R.id.btnCheck).getMeasuredWidth() > cellWidth / 2
                                && ((LinearLayout)finalCell).getOrientation() == LinearLayout.HORIZONTAL) {
                            ((LinearLayout)finalCell).setOrientation(LinearLayout.VERTICAL);
                        }
                    }
                }, 1);

                cell.setTag(R.id.cellInfo, cellInfo);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long now = System.currentTimeMillis();
                        // Taps less than 200 ms after the last one are dropped; the timer is
                        // static, so all instances and all cells share it.
                        if (now - blockButtonTimer < 200)
                            return;//avoid double click
                        blockButtonTimer = now;
                        netCell cellInfo = (netCell) view.getTag(R.id.cellInfo);
                        cellSelect(cellInfo, false);
                    }
                });

                View.OnClickListener othersClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        long now = System.currentTimeMillis();
                        if (now - blockButtonTimer < 200)
                            return;//avoid double click
                        blockButtonTimer = now;
                        // The "other" icon and text sit inside the cell, so the cell state is read
                        // from the parent's tag.
                        netCell cellInfo = (netCell) ((View)view.getParent()).getTag(R.id.cellInfo);
                        // Tapping "other" on a selected cell opens its text editor and marks the
                        // previously edited cell changed so its highlight is cleared; on an
                        // unselected cell it selects the cell instead.
                        if (cellInfo.selected) {
                            if (otherOverlayNetCellInfo != null) {
                                otherOverlayNetCellInfo.hasChanges = true;
                            }
                            otherOverlayNetCellInfo = cellInfo;
                            setOverlayEditText(cellInfo);
                            showOtherOverlayHint(cellInfo.getOtherHint(getActivity()));
                            keyboardOverlay.showKeyboardOnHelpPanel();
                            cellInfo.hasChanges = true;
                            answersUpdated();
                        } else {
                            cellSelect(cellInfo, false);
                        }
                    }
                };
                ImageView others = (ImageView) cell.findViewById(R.id.btnOther);
                others.setOnClickListener(othersClick);
                EditText otherText = (EditText) cell.findViewById(R.id.txtOther);
                otherText.setOnClickListener(othersClick);

                SelectorRow.addView(cell);
            }
            qTable.addView(SelectorRow);
        }
        // Draws all cells, then switches off restoring and tells the question handler the view is
        // ready.
        answersUpdated();
        needRestoreAnswers = false;
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);

        // After layout: checks the scroll hint, and shows the net scale button in scale mode or
        // when the column titles are wider than the space left beside the row titles.
        qTable.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkScrollableHint();
                if (Question != null) {
                    boolean showScaleButton = Question.scaleNetToScreen;
                    if (!showScaleButton) {
                        LinearLayout tblColumnTitles = (LinearLayout) tblTitlesHorizontal.findViewById(R.id.tblColumnTitles);
                        int applicationWidth = rootView.getMeasuredWidth();
                        int columnTitleWidth = tblColumnTitles.getMeasuredWidth();
                        int rowsTitleWidth = tblHeaders.getMeasuredWidth();
                        if (columnTitleWidth > applicationWidth - rowsTitleWidth) {
                            showScaleButton = true;
                        }
                    }
                    if(getActivity() != null) {
                        InterviewTop headerFragment = (InterviewTop) getActivity().getSupportFragmentManager().findFragmentById(R.id.frgTop);
                        headerFragment.showNetScaleButton(showScaleButton);
                    }
                }
                qTable.requestLayout();
            }
        }, 10);


        // In right-to-left layouts the grid's horizontal position is aligned once to the titles'
        // position after 100 ms.
        if (rootView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            qTable.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tblHorizontal.scrollTo(tblTitlesHorizontal.getScrollX(), tblHorizontal.getScrollY());
                }
            }, 100);
        }
    }

    /**
     * Loads the cell's text into the shared editor and sets the input type for it.
     */
    private void setOverlayEditText(netCell rowInfo) {
        otherOverlayEditText.setText(rowInfo.otherValue);
        // Number mode accepts digits, signs, commas and dots, up to 17 characters; isOtherInvalid
        // turns commas into dots before checking.
        if (rowInfo.otherNumber) {
            otherOverlayEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            otherOverlayEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789-+,."));
            otherOverlayEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(17)
            });
        } else {
            otherOverlayEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            otherOverlayEditText.setKeyListener(TextKeyListener.getInstance());
            // An empty filter array removes the length limit left over from number mode.
            otherOverlayEditText.setFilters(new InputFilter[]{
            });
        }
        // Focus is requested after 100 ms, once the panel can take it.
        otherOverlayEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                otherOverlayEditText.requestFocusFromTouch();
            }
        }, 100);
    }

    /**
     * Time of the last accepted cell tap, in milliseconds.
     */
    private static long blockButtonTimer = 0;

    /**
     * Toggles one cell. A selected radio cell can't be cleared by tapping it, and disabled cells
     * ignore taps. byForce is true only when the user confirms the force-excluder dialog.
     */
    private void cellSelect(netCell cellInfo, boolean byForce) {
        boolean selected = !cellInfo.selected;
        if (cellInfo.isRowRadio && !selected || cellInfo.isDisabled()) {
            return;
        }
        //
        // Check excluder states
        //
        if (setExcluderState(cellInfo, selected, byForce)) {
            showOrRestoreForceDialog(cellInfo);
            return;
        }

        if (cellInfo.isRowRadio) {
            //
            // unselect other cell in a row
            //
            for (int c = 0; c < Answers[cellInfo.row].length; c++) {
                if (Answers[cellInfo.row][c].selected) {
                    setExcluderState(Answers[cellInfo.row][c], false, false);// remove TableRow changes from excluder
                    Answers[cellInfo.row][c].selected = false;
                    Answers[cellInfo.row][c].hasChanges = true;
                    mInterview.addOptionLog(Question.getId(),
                            new FieldOptionLog(Answers[cellInfo.row][c].rowId, Answers[cellInfo.row][c].columnId, false));
                }
            }
        }

        cellInfo.selected = selected;
        cellInfo.hasChanges = true;
        // Every change of selection is logged with row and column ids.
        mInterview.addOptionLog(Question.getId(),
                new FieldOptionLog(cellInfo.rowId, cellInfo.columnId, selected));

        // Selecting an "other" cell opens its editor at once; any other change closes an open
        // editor.
        if (cellInfo.isOthers && cellInfo.selected) { // others selected
            if (otherOverlayNetCellInfo != null) {
                otherOverlayNetCellInfo.hasChanges = true;
            }
            otherOverlayNetCellInfo = cellInfo;
            setOverlayEditText(cellInfo);
            showOtherOverlayHint(cellInfo.getOtherHint(getActivity()));
            keyboardOverlay.showKeyboardOnHelpPanel();
        } else {
            if (otherOverlayNetCellInfo != null) { //hide keyboard
                keyboardOverlay.hideKeyboard();
            }
        }

        // In fast mode, VALIDATE_ANSWER is sent once the number of selected cells equals the row
        // count, unless any selected cell is an "other" cell. The scan stops at the first selected
        // "other" cell.
        if (!isRespondentViewMode && isFastMode) {
            boolean toNext = false;
            // Example: three rows, each with one plain cell selected, gives cellCount 3 =
            // Rows.size(), so validation is requested.
            int cellCount = 0;
            for (int i = 0; i < Answers.length && !toNext; i++) {
                for (int j = 0; j < Answers[i].length && !toNext; j++) {
                    if (Answers[i][j].selected) {
                        cellCount++;
                        if (Answers[i][j].isOthers) {
                            toNext = true; // release from cycle
                        }
                    }
                }
            }
            if (!toNext && cellCount == Rows.size()) {
                QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
            }
        }

        answersUpdated();
    }

    /**
     * Confirm action for the force-excluder dialog that also keeps the chosen cell, so that after
     * recreation the dialog can be rebound to the new fragment's cells by row and column.
     */
    class forceExcluderRunnable implements Runnable {
        public netCell selectedCell;
        private Runnable runnable;

        forceExcluderRunnable(netCell selectedCell, Runnable runnable) {
            this.selectedCell = selectedCell;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            if (runnable != null)
                runnable.run();
        }
    }

    /**
     * With an existing dialog, replaces its confirm action so it acts on this instance's Answers.
     * Otherwise, when a cell is given, opens a new dialog for it.
     */
    private void showOrRestoreForceDialog(netCell cellInfo) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment dialogFragment = fragmentManager.findFragmentByTag("ForceExcluder");
        if(dialogFragment != null && dialogFragment instanceof ForceExcluder) {
            ForceExcluder dialog = (ForceExcluder) dialogFragment;
            Runnable dialogRunnableObject = dialog.getOnConfirmClick();
            if (dialogRunnableObject instanceof forceExcluderRunnable) {
                netCell oldCell = ((forceExcluderRunnable) dialogRunnableObject).selectedCell;
                dialog.setOnConfirmClick(new forceExcluderRunnable(oldCell, new Runnable() {
                    @Override
                    public void run() {
                        // Answers may not be built yet after recreation; the action retries every
                        // 100 ms while the fragment still has an activity.
                        if (Answers == null) {
                            if (getActivity() != null)
                                getView().postDelayed(this, 100);
                            return;
                        }
                        netCell cellInfo = Answers[oldCell.row][oldCell.column];
                        cellSelect(cellInfo, true);
                    }
                }));
            }
        } else if(cellInfo != null) {
            // The message depends on the excluder type: the row text by default, the column text
            // when only a column excluder is involved, and a combined text when both are.
            int confirmTextResourceId = R.string.force_excluder_confirm_row;
            if (cellInfo.isRowExcluder && cellInfo.isColumnExcluder)
                confirmTextResourceId = R.string.force_excluder_confirm;
            else if (cellInfo.isColumnExcluder)
                confirmTextResourceId = R.string.force_excluder_confirm_col;

            ForceExcluder dialog = new ForceExcluder(confirmTextResourceId);
            dialog.setOnConfirmClick(new forceExcluderRunnable(cellInfo, new Runnable() {
                @Override
                public void run() {
                    cellSelect(cellInfo, true);
                }
            }));
            dialog.show(fragmentManager, "ForceExcluder");
        }
    }

    /**
     * Returns true, changing nothing, when a non-forced selection would conflict: a column
     * excluder with another selection in its row, or a non-radio row excluder with another
     * selection in its column. Otherwise it applies the exclusion and returns false.
     */
    private boolean setExcluderState(netCell cellInfo, boolean selected, boolean byForce) {
        if (!byForce) {//try check excluders and show force dialog in cellSelect
            if (cellInfo.isColumnExcluder) {
                for (int i = 0; i < Answers[cellInfo.row].length; i++)
                    if (i != cellInfo.column && Answers[cellInfo.row][i].selected)
                        return true;
            }
            if (cellInfo.isRowExcluder && !cellInfo.isRowRadio) {
                for (int i = 0; i < Answers.length; i++)
                    if (i != cellInfo.row && Answers[i][cellInfo.column].selected)
                        return true;
            }
        }
        //column excluder
        if (cellInfo.isColumnExcluder) {
            for (int i = 0; i < Answers[cellInfo.row].length; i++) {
                if (i != cellInfo.column) {//exclude self
                    // The other cell is a selected row excluder that is about to be cleared, so
                    // the disable it placed on its own column is released here.
                    if (selected && Answers[cellInfo.row][i].selected && Answers[cellInfo.row][i].isRowExcluder) {
                        for (int j = 0; j < Answers.length; j++) {//found crossing excluders
                            Answers[j][i].changeDisable(true);
                            Answers[j][i].hasChanges = true;
                        }
                    }
                    if (!cellInfo.isRowRadio)
                        Answers[cellInfo.row][i].changeDisable(!selected);
                    Answers[cellInfo.row][i].hasChanges = true;
                    if (Answers[cellInfo.row][i].selected) {
                        Answers[cellInfo.row][i].selected = false;
                        mInterview.addOptionLog(Question.getId(),
                                new FieldOptionLog(Answers[cellInfo.row][i].rowId, Answers[cellInfo.row][i].columnId, false));
                    }
                }
            }
        }
        //row excluder
        if (cellInfo.isRowExcluder) {
            for (int i = 0; i < Answers.length; i++) {
                if (i != cellInfo.row) {//exclude self
                    // A selected column excluder in the same column is about to be cleared, so the
                    // disable it placed on its whole row is released.
                    if (selected && Answers[i][cellInfo.column].selected && Answers[i][cellInfo.column].isColumnExcluder) {
                        for (int j = 0; j < Answers[i].length; j++) {//found crossing excluders
                            Answers[i][j].changeDisable(true);
                            Answers[i][j].hasChanges = true;
                        }
                    }
                    Answers[i][cellInfo.column].changeDisable(!selected);
                    Answers[i][cellInfo.column].hasChanges = true;
                    if (Answers[i][cellInfo.column].selected) {
                        Answers[i][cellInfo.column].selected = false;
                        mInterview.addOptionLog(Question.getId(),
                                new FieldOptionLog(Answers[i][cellInfo.column].rowId, Answers[i][cellInfo.column].columnId, false));
                    }
                }
            }
        }
        return false;
    }

    /**
     * With validation on, recolours each row title and its cells by validity and records the top
     * of the first invalid row. It then redraws only cells flagged hasChanges and clears the flag.
     * It returns -1 when no row is invalid or validation is off.
     */
    private int answersUpdated() {
        int mostTopInvalidChildPosition = -1;
        for (int i = 0; i < Answers.length; i++) {

            TableRow answerСontrolRow = null;
            if (showValidationRunTime) {
                boolean hasColumnExcluder = false;
                int count = 0;
                for (int j = 0; j < Answers[i].length; j++) {
                    if (Answers[i][j].selected) {
                        count++;
                        hasColumnExcluder |= Answers[i][j].isColumnExcluder;
                    }
                }
                NetFieldRow row = Rows.get(i);
                View titleRow = tblHeaders.getChildAt(i);
                answerСontrolRow = (TableRow) qTable.getChildAt(i);
                TextView titleText = (TextView) titleRow.findViewById(R.id.lblTitle);
                TextView titleHintText = (TextView) titleRow.findViewById(R.id.lblAmountHint);

                boolean rowSelectInvalid = false;
                // A row is valid when a column excluder is selected or the count is within
                // Min..Max; even then, a selected "other" cell with bad text gets the invalid
                // background.
                if (hasColumnExcluder || row.Min <= count && count <= row.Max) {
                    // Indexes here are 0-based, so i = 0 is the first row and gets the odd
                    // background, the same as idx = 1 in the builders.
                    int rowBg = i % 2 == 0 ? R.drawable.answer_net_cell_odd : R.drawable.answer_net_cell_even;
                    titleRow.setBackgroundResource(rowBg);
                    for (int j = 0; j < Question.columnSize; j++) {
                        rowSelectInvalid |= Answers[i][j].selected && Answers[i][j].isOthers && Answers[i][j].isOtherInvalid();
                        if (Answers[i][j].selected && Answers[i][j].isOthers && Answers[i][j].isOtherInvalid()) {
                            answerСontrolRow.getChildAt(j).setBackgroundResource(R.drawable.answer_net_cell_invalid);
                            Answers[i][j].backgroundId = R.drawable.answer_net_cell_invalid;
                        } else {
                            answerСontrolRow.getChildAt(j).setBackgroundResource(rowBg);
                            Answers[i][j].backgroundId = rowBg;
                        }
                    }
                    titleText.setTextColor(getResources().getColor(R.color.answer_net_title));
                    titleHintText.setTextColor(getResources().getColor(R.color.answer_net_hint));
                } else {
                    rowSelectInvalid = true;
                    titleRow.setBackgroundResource(R.drawable.answer_net_cell_title_invalid);
                    titleText.setTextColor(getResources().getColor(R.color.answer_net_title_invalid));
                    titleHintText.setTextColor(getResources().getColor(R.color.answer_net_hint_invalid));
                    for (int j = 0; j < Question.columnSize; j++) {
                        answerСontrolRow.getChildAt(j).setBackgroundResource(R.drawable.answer_net_cell_invalid);
                        Answers[i][j].backgroundId = R.drawable.answer_net_cell_invalid;
                    }
                }

                if (rowSelectInvalid && mostTopInvalidChildPosition < 0) {
                    mostTopInvalidChildPosition = titleRow.getTop();
                }
            }

            for (int j = 0; j < Answers[i].length; j++) {
                if (Answers[i][j].hasChanges) {
                    // Rows skipped by validation fetch their table row only when a cell actually
                    // needs redrawing.
                    if (answerСontrolRow == null) {
                        answerСontrolRow = (TableRow) qTable.getChildAt(i);
                    }
                    setCellImage(answerСontrolRow.getChildAt(j), Answers[i][j]);
                    Answers[i][j].hasChanges = false;
                }
            }
        }
        return mostTopInvalidChildPosition;
    }

    /**
     * Redraws one cell from its state: dimmed when disabled, check or radio image, and the "other"
     * control. The stored background is used unless this cell is the one being edited.
     */
    private void setCellImage(View cell, netCell cellInfo) {
        ImageView btnCheck = (ImageView) cell.findViewById(R.id.btnCheck);
        ImageView btnOthers = (ImageView) cell.findViewById(R.id.btnOther);
        EditText txtOthers = (EditText) cell.findViewById(R.id.txtOther);

        if (cellInfo.isDisabled()) {
            btnCheck.setAlpha(0.2f);
            btnOthers.setAlpha(0.2f);
        } else {
            btnCheck.setAlpha(1.0f);
            btnOthers.setAlpha(1.0f);
        }
        btnOthers.setVisibility(View.GONE);
        txtOthers.setVisibility(View.GONE);
        // On screens not in the XLARGE size class, "other" shows as an icon that is empty or
        // filled depending on the text; on XLARGE screens the text is shown inline.
        if (cellInfo.isOthers) {
            if (App.getInstance().getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                btnOthers.setVisibility(View.VISIBLE);
            } else {
                txtOthers.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(cellInfo.otherValue))
                btnOthers.setImageResource(R.drawable.others_empty);
            else
                btnOthers.setImageResource(R.drawable.others_filled);
            txtOthers.setText(cellInfo.otherValue);
        }
        if (cellInfo.selected) {
            btnCheck.setImageResource(cellInfo.isRowRadio ? R.drawable.btn_radio_on : R.drawable.btn_check_on);
        } else {
            btnCheck.setImageResource(cellInfo.isRowRadio ? R.drawable.btn_radio_off : R.drawable.btn_check_off);
        }
        if (cellInfo == otherOverlayNetCellInfo) {
            cell.setBackgroundResource(R.drawable.answer_net_cell_selected);
        } else {
            cell.setBackgroundResource(cellInfo.backgroundId);
        }
    }

    public class netCell {
        public int row;
        public int column;
        public boolean selected;
        public boolean isOthers;
        public boolean otherNumber;
        public String otherValue;
        public int otherMin;
        public int otherMax;
        public boolean hasChanges;
        public String rowId;
        public String columnId;
        public boolean isRowRadio;
        public int backgroundId;
        public boolean isColumnExcluder;
        public boolean isRowExcluder;
        /**
         * Counter, not a flag: each excluder that blocks the cell adds one and each release takes
         * one away, never below zero. Example: blocked by a row excluder and a column excluder it
         * holds 2, so releasing one leaves it disabled.
         */
        protected int disabled;

        public netCell(int row, int column) {
            this.row = row;
            this.column = column;
            disabled = 0;
            hasChanges = true;
        }

        public boolean isDisabled() {
            return disabled > 0;
        }

        /**
         * true decreases the counter (release), false increases it.
         */
        public void changeDisable(boolean toRelease) {
            if (toRelease)
                disabled--;
            else
                disabled++;
            if (disabled < 0)
                disabled = 0;
        }

        /**
         * Text mode checks the trimmed length against otherMin..otherMax. Number mode matches
         * optional minus and either otherMin..otherMax digits or a decimal form. For decimals
         * (groups 5 and 7) the digits without dots are counted again. Example: min 1, max 3,
         * "12,5" becomes "12.5", then "125" has 3 digits and is valid; "1234.5" has 5 and fails.
         */
        public boolean isOtherInvalid() {
            if (!otherNumber)
                return otherValue.trim().length() < otherMin || otherValue.trim().length() > otherMax;

            String pattern = String.format(Locale.ENGLISH,
                "^-?((0*+((\\d{%1$d,%2$d})|(\\d+\\.+\\d*?)))|(0*(\\d+\\.+\\d*?)))$", otherMin, otherMax);
            Pattern p = Pattern.compile(pattern);

            Matcher m = p.matcher(otherValue.trim().replace(",", "."));
            boolean valid = m.matches();
            if (valid) {
                String group5 = m.group(5);
                String group7 = m.group(7);
                if (!TextUtils.isEmpty(group5))
                    valid = group5
                            .replace(".", "")
                            .matches(String.format(Locale.ENGLISH, "(\\d{%1$d,%2$d})", otherMin, otherMax));
                else if (!TextUtils.isEmpty(group7)) {
                    valid = group7
                            .replace(".", "")
                            .matches(String.format(Locale.ENGLISH, "(\\d{%1$d,%2$d})", otherMin, otherMax));
                }
            } else if (otherMin == 1 && "0".equals(otherValue.trim()) ||
                    otherMin == 0 && otherValue.trim().length() == 0)
                valid = true;

            return !valid;
        }

        /**
         * Without a context it returns ""; for cells that aren't "other" it returns null, which
         * showOtherOverlayHint ignores.
         */
        public String getOtherHint(Context context) {
            String hint = null;
            if (context == null) {
                return "";
            }
            if (isOthers && otherMin > 0) {
                hint = context.getString(otherNumber ? R.string.check_other_number_min : R.string.check_other_text_min, otherMin, otherMax);
            } else if (isOthers) {
                hint = context.getString(otherNumber ? R.string.check_other_number : R.string.check_other_text, otherMax);
            }
            return hint;
        }
    }

    /**
     * Chooses the row hint text. Examples with 5 columns: Min 2 Max 2 uses net_check_exactly; Min
     * 1 Max 5 uses net_check_not_less; Min 0 Max 2 uses net_check_not_more; Min 1 Max 3 uses
     * net_check_from_to.
     */
    public String getMinMaxText(int Min, int Max, int colCount) {
        if (Max == Min)
            return getString(R.string.net_check_exactly, Min);
        if (Min > 0 && Max >= colCount)
            return getString(R.string.net_check_not_less, Min);
        else if (Min == 0 && Max < colCount)
            return getString(R.string.net_check_not_more, Max);
        return getString(R.string.net_check_from_to, Min, Max);
    }

    /**
     * The hint is shown at most once per fragment, a flag kept across recreation; if the table
     * isn't laid out yet, it waits for the first layout with a height.
     */
    private void checkScrollableHint() {
        if (scrollableHintWasShown)
            return;
        int height = qTable.getHeight();
        if (height > 0) {
            showScrollableHint();
        } else {
            qTable.addOnLayoutChangeListener(answerListShowWaiter);
        }
    }

    private void showScrollableHint() {
        if (getActivity() == null) return;
        if (getView() == null) return;

        // Directions are summed into one code: 1 for down, 10 for right and 20 for left (checked
        // only right-to-left). Example: down plus right gives 11, the "both" text with a
        // down-right arrow.
        int canScroll = ViewCompat.canScrollVertically(tblVertical, 1) ? 1 : 0;
        canScroll += ViewCompat.canScrollHorizontally(tblTitlesHorizontal, 1) ? 10 : 0;
        if (getView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
            canScroll += ViewCompat.canScrollHorizontally(tblTitlesHorizontal, -1) ? 20 : 0;

        if (canScroll == 0)
            return;

        TextView lblScrollHint = (TextView) scrollHintPanel.findViewById(R.id.lblHintInfo);
        switch (canScroll) {
            case 1:
                lblScrollHint.setText(R.string.scroll_hint_vertical);
                ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.down_arrow);
                break;
            case 10:
                lblScrollHint.setText(R.string.scroll_hint_horizontal);
                ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.right_arrow);
                break;
            case 20:
                lblScrollHint.setText(R.string.scroll_hint_horizontal);
                ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.left_arrow);
                break;
            case 11:
                lblScrollHint.setText(R.string.scroll_hint_both);
                ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.array_down_right);
                break;
            case 21:
                lblScrollHint.setText(R.string.scroll_hint_both);
                ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.array_down_left);
                break;
        }

        // Marked as shown before it is displayed; the panel goes away on the first touch-down or
        // after 3 seconds, whichever comes first.
        scrollableHintWasShown = true;
        final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);
        View.OnTouchListener hideScrollHintTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pnlOverlay.removeView(scrollHintPanel);
                    scrollHintPanel.setOnTouchListener(null);
                    return true;
                }
                return false;
            }
        };
        scrollHintPanel.setOnTouchListener(hideScrollHintTouchListener);

        pnlOverlay.addView(scrollHintPanel, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        pnlOverlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                pnlOverlay.removeView(scrollHintPanel);
                scrollHintPanel.setOnTouchListener(null);
            }
        }, 3000);

    }

    /**
     * Shows the "other" input hint over the screen for 3 seconds or until touched; an empty hint
     * shows nothing.
     */
    private void showOtherOverlayHint(String hintText) {
        if (TextUtils.isEmpty(hintText)) {
            return;
        }
        final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);
        View.OnTouchListener hideOtherNetHintTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pnlOverlay.removeView(otherHintOverlay);
                    otherHintOverlay.setOnTouchListener(null);
                    return true;
                }
                return false;
            }
        };

        otherHintOverlay.setOnTouchListener(hideOtherNetHintTouchListener);
        ((TextView) otherHintOverlay.findViewById(R.id.lblHintText)).setText(hintText);

        // The hide runnable is made once and keeps the overlay panel found on that first call.
        if (otherHintOverlayHideRunnable == null) {
            otherHintOverlayHideRunnable = new Runnable() {
                @Override
                public void run() {
                    pnlOverlay.removeView(otherHintOverlay);
                    otherHintOverlay.setOnTouchListener(null);
                }
            };
        }
        // The panel is added only when not already attached, so calling again just updates the
        // text.
        if (otherHintOverlay.getParent() == null)
            pnlOverlay.addView(otherHintOverlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Each new hint restarts the 3-second timer.
        otherHintOverlayHideHandler.removeCallbacks(otherHintOverlayHideRunnable);
        otherHintOverlayHideHandler.postDelayed(otherHintOverlayHideRunnable, 3000);
    }
}
