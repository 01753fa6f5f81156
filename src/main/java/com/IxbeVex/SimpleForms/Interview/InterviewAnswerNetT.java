/*
 * Shows a grid question with its axes swapped: each NetFieldColumn becomes a table row with its
 * title in the left strip, and each NetFieldRow becomes a table column with its title and min/max
 * hint along the top. updateFragment calls buildNet, which fills both title strips. buildNet then
 * polls through runBuildNetTable until the table has a height, and buildNetTable sizes and fills
 * the cells and restores saved answers into the Answers matrix. Taps go through cellSelect, which
 * may call setExcluderState and may show a confirmation dialog, and then answersUpdated repaints.
 * saveAnswerIfCorrect checks each NetFieldRow's limits and writes the result back to Question.
 * Answers and otherOverlayNetCellInfo are the shared state, and Answers only exists after
 * buildNetTable has run.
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
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InterviewAnswerNetT extends InterviewBaseFragment {
    /**
     * Set through setQuestionItem; it supplies the rows, columns and saved answers, and receives
     * the answer list from saveAnswerIfCorrect.
     */
    public NetQuest Question;
    /**
     * Read from Question in each buildNet; its isRadio flag makes every NetFieldRow single-choice
     * and blanks the min/max hints.
     */
    private NetField QField;
    /**
     * Copied from Question in each buildNet; a NetFieldColumn's index here is the second index of
     * Answers, the table row in qTable and the child in tblHeaders.
     */
    private List<NetFieldColumn> Columns;
    /**
     * A NetFieldRow's index here is the first index of Answers, the cell position inside each
     * TableRow and the child in tblColumnTitles.
     */
    private List<NetFieldRow> Rows;

    final String TAG = "SF_IAnswerNetT";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private final String SHOW_VALIDATION = "SHOW_VALIDATION";
    private final String SCROLLABLE_SHOWN = "SCROLLABLE_SHOWN";
    private final String TABLE_ROWS_NAME_COLLAPSE = "TABLE_ROWS_NAME_COLLAPSE";
    private final String TABLE_COLUMNS_COLLAPSE = "TABLE_COLUMNS_COLLAPSE";
    /**
     * Public so other classes can read the same bundle key for the orientation put aside by this
     * fragment.
     */
    public static final String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";

    /**
     * Set when updateFragment runs before the view exists; onResume sees it and runs
     * updateFragment again.
     */
    boolean needUpdateFragment = false;

    protected View rootView;
    protected TableLayout qTable;
    /**
     * Worked out at the end of each updateFragment; cellSelect only checks for fast fill when it
     * is true.
     */
    private boolean isFastMode;
    /**
     * Stays false until the first non-forced save; while false, answersUpdated redraws cells but
     * paints no validation colours.
     */
    protected boolean showValidationRunTime = false;
    /**
     * One character per NetFieldColumn: '0' limits the left title to 3 lines and '1' lets it grow.
     * It is kept as a String in the bundle.
     */
    protected char[] tableRowsCollapseMap = null;
    /**
     * One flag shared by every top title: true limits them to 3 lines.
     */
    protected boolean tableColumnCollapseFlag = true;
    /**
     * Indexed [NetFieldRow][NetFieldColumn]. It is created once in buildNetTable and kept across
     * rebuilds, so selections survive updateFragment. It is not put into the bundle; answers
     * survive recreation through Question instead.
     */
    protected netCell[][] Answers;
    /**
     * Set in onCreate so that only the first buildNetTable copies Question.getAnswer() into the
     * cells; later builds keep the in-memory cell state.
     */
    protected boolean needRestoreAnswers = false;
    /**
     * Saved in the bundle so the scroll hint appears at most once per question, even across
     * recreation.
     */
    protected boolean scrollableHintWasShown = false;

    /**
     * Set in onAttach only when the activity implements the interface; it hosts the panel used to
     * type 'other' values.
     */
    protected IKeyboardOverlay keyboardOverlay;

    /**
     * -2 means nothing is put aside; otherwise it holds the orientation the activity requested
     * before onResume forced landscape.
     */
    private int oldScreenOrientation = -2;
    /**
     * Set once this instance has itself changed the requested orientation, so its own onPause does
     * not undo that change.
     */
    private boolean setOrientationNow = false;

    /**
     * The cast means only a NetQuest can be passed; any other IQuestItem raises ClassCastException
     * here.
     */
    @Override
    public void setQuestionItem(IQuestItem Item){
        Question = (NetQuest) Item;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    /**
     * Restores the UI flags and collapse state from the bundle; answers come back later through
     * Question, because needRestoreAnswers is always set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            showValidationRunTime = savedInstanceState.getBoolean(SHOW_VALIDATION, false);
            oldScreenOrientation = savedInstanceState.getInt(SCREEN_ORIENTATION, -2);
            scrollableHintWasShown = savedInstanceState.getBoolean(SCROLLABLE_SHOWN, false);
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
            // A saved empty string gives an empty array, which buildNet then replaces with all
            // zeros.
            tableRowsCollapseMap = savedInstanceState.getString(TABLE_ROWS_NAME_COLLAPSE).toCharArray();
            tableColumnCollapseFlag = savedInstanceState.getBoolean(TABLE_COLUMNS_COLLAPSE, true);
        }
        needRestoreAnswers = true;
    }

    /**
     * Inflates the grid layout and the two overlay panels, which are later added to the activity's
     * pnlOverlay rather than to this view.
     */
    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflaterThemeWrapper, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the overlays are only attached to pnlOverlay when a hint is
        // shown.
        rootView = inflaterThemeWrapper.inflate(R.layout.answer_net, null);
        scrollHintPanel = inflaterThemeWrapper.inflate(R.layout.scroll_hint_overlay, null);
        otherHintOverlay = inflaterThemeWrapper.inflate(R.layout.answer_check_other_overlay, null);
        qTable = (TableLayout) rootView.findViewById(R.id.pnlNetQuestion);

        tblHeaders = (LinearLayout)rootView.findViewById(R.id.tblRowsHeader);

        tblTitlesHorizontal = (ExtHorizontalScrollView)rootView.findViewById(R.id.tblTitlesHorizontal);
        // The top titles and the table body use the same listener, so scrolling either one moves
        // the other horizontally.
        tblTitlesHorizontal.setScrollListener(syncHorizontalScrollers);

        tblHorizontal = (ExtHorizontalScrollView)rootView.findViewById(R.id.tblHorizontal);
        tblHorizontal.setScrollListener(syncHorizontalScrollers);

        // Touching the body's horizontal scroller takes focus away from any focused cell.
        tblHorizontal.setOnTouchListener(scrollTouchUnFocus);
        tblVertical = (ScrollView)rootView.findViewById(R.id.tblVertical);
        return rootView;
    }

    /**
     * On NOOK devices it forces landscape first; when it has to change the orientation it returns
     * early and leaves the rest of the setup to a later resume.
     */
    @Override
    public void onResume(){
        super.onResume();
        // -2: orientation is not forced
        int targetOrientation = -2;
        if(App.isNOOK){
            targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        int currentRequestedOrientation = getActivity().getRequestedOrientation();
        // Only acts when a target is set and the activity does not already request it.
        if(targetOrientation != -2 && currentRequestedOrientation != targetOrientation) {
            if(currentRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
                // resolve the actual orientation from the current configuration
                currentRequestedOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            // UNSPECIFIED has been turned into a concrete value, so a device that is already in
            // landscape is left alone.
            if(targetOrientation != currentRequestedOrientation) {
                // Kept so onPause, or an instance built from the saved state, can restore it.
                oldScreenOrientation = currentRequestedOrientation;
                getActivity().setRequestedOrientation(targetOrientation);
                setOrientationNow = true;
                return;
            }
        }

        // A deferred update rebuilds everything and re-adds the layout listener itself; otherwise
        // only the listener is re-attached.
        if(needUpdateFragment)
            updateFragment();
        else {
            // Removing before adding keeps a single registration when onResume runs several times.
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

        // Passing null never opens a new dialog; it only rebinds a ForceExcluder dialog that is
        // still shown, so its confirm acts on this instance's cells.
        this.showOrRestoreForceDialog(null);
    }

    /**
     * Puts back the orientation saved in onResume, unless this same instance just forced it, and
     * detaches the layout listener.
     */
    @Override
    public void onPause(){
        super.onPause();
        LogManager.d(TAG, "answer net onPause");

        if(!setOrientationNow && oldScreenOrientation != -2) {
            // The field is cleared before the request so a second pause does not restore it again.
            int oldRequestedOrientation = oldScreenOrientation;
            oldScreenOrientation = -2;
            getActivity().setRequestedOrientation(oldRequestedOrientation);
        }
        // Pairs with the add at the end of updateFragment or in onResume.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
    }

    /**
     * keyboardOverlay stays null when the activity does not implement IKeyboardOverlay, and
     * updateFragment then skips building the help panel.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        if(activity instanceof IKeyboardOverlay)
            keyboardOverlay = (IKeyboardOverlay)activity;
    }

    /**
     * Takes the help panel off the activity and removes the scroll hint from pnlOverlay, since
     * both belong to the activity's views.
     */
    @Override
    public void onDetach(){
        super.onDetach();
        if(keyboardOverlay != null){
            keyboardOverlay.setKeyboardHelpPanel(null);
        }
        ((RelativeLayout)getActivity().findViewById(R.id.pnlOverlay)).removeView(scrollHintPanel);
    }

    /**
     * Stops the polling chain started by buildNet, so buildNetTable cannot run after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        TableBuilderWaiter.removeCallbacks(runBuildNetTable);
    }

    /**
     * Rebuilds the titles, which starts the table build, and then installs the 'other' value
     * editor panel on the activity.
     */
    @Override
    void updateFragment() {
        // Runs before the view exists are remembered and replayed from onResume.
        if(rootView == null){
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;
        // build net
        try{
            // A build failure is only logged, so the help panel and the layout listener are still
            // set up.
            buildNet();
        }
        catch (Exception e){
            LogManager.logError(TAG, "Build net", e);
        }
        // Fast fill needs both the field's own permission and the app-wide setting.
        isFastMode = Question.getField().allowFastFill() && App.getApplicationSettings().getFastFillEnable();

        if(keyboardOverlay != null) {
            // The panel is inflated against rootView only for its layout params; it is attached
            // through setKeyboardHelpPanel.
            View overlay = mInflater.inflate(R.layout.answer_net_overlay, (ViewGroup) rootView, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            params.gravity = Gravity.END | Gravity.BOTTOM;
            // 5 dp turned into pixels for the current display density, used as the margin on every
            // side.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            overlay.setLayoutParams(params);
            otherOverlayEditText = (EditTextBackEvent) overlay.findViewById(R.id.txtValue);
            // Losing focus commits an 'other' edit: the cell is marked for redraw, the target is
            // cleared, the grid is repainted, and then the keyboard is hidden.
            otherOverlayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (otherOverlayNetCellInfo != null) {
                            otherOverlayNetCellInfo.hasChanges = true;
                            otherOverlayNetCellInfo = null;
                            answersUpdated();
                        }
                        try{
                            InputMethodManager inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }catch (Exception e){
                            LogManager.e(TAG, "Overlay edit text lose focus error. Can't hide keyboard", e);
                        }
                    }
                }
            });
            // Back on the keyboard clears focus, which runs the focus listener above and commits
            // the value.
            otherOverlayEditText.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent ctrl, String text) {
                    ctrl.clearFocus();
                    InputMethodManager imm = (InputMethodManager) ctrl.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ctrl.getWindowToken(), 0);
                }
            });
            // IME Done also just clears focus; returning false lets the editor's default handling
            // go on.
            otherOverlayEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        textView.clearFocus();
                        InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                    return false;
                }
            });
            otherOverlayEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text changes made while no cell is being edited, for example by setText in
                    // setOverlayEditText before a target exists, are ignored.
                    if (otherOverlayNetCellInfo == null)
                        return;
                    // Stored trimmed on every keystroke, but the cell is only redrawn when focus
                    // is lost.
                    otherOverlayNetCellInfo.otherValue = s.toString().trim();
                }
            });
            // Done behaves like IME Done: clearing focus triggers the commit in the focus
            // listener.
            overlay.findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    otherOverlayEditText.clearFocus();
                }
            });

            keyboardOverlay.setKeyboardHelpPanel(overlay);
        }

        // Removed first so repeated updates keep one registration; onPause removes it again.
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Builds a value for every NetFieldRow from the Answers matrix. Unless forceSave is set, it
     * stops at the first NetFieldRow that breaks its limits or holds an invalid 'other' value, and
     * then returns false without calling Question.setAnswer.
     */
    @Override
    public boolean saveAnswerIfCorrect(boolean forceSave) {
        // Once a non-forced save has happened, live validation stays on for later repaints and
        // forced saves.
        showValidationRunTime = showValidationRunTime || !forceSave;
        NetFieldRow row;
        // With an empty grid, Answers is a 0x0 array, so an empty list is saved.
        if(Answers != null && Question != null) {
            List<NetFieldValue> rowValues = new ArrayList<NetFieldValue>();
            String otherCellHint = null;
            for (int r = 0; r < Answers.length; r++) {
                row = null;
                // The first cell of each Answers row carries the NetFieldRow id, which
                // buildNetTable copied into every cell of that row.
                for (NetFieldRow rr : Rows) {
                    if (Answers[r][0].rowId.equals(rr.Id)) {
                        row = rr;
                        break;
                    }
                }
                NetFieldValue rowValue = new NetFieldValue();
                rowValue.rowID = row.Id;
                rowValue.columns = new ArrayList<NetFieldsColumnValue>();
                int rowCheckedCount = 0;
                boolean otherRowInvalid = false;
                boolean columnExcluder = false;
                for (int c = 0; c < Answers[r].length; c++) {
                    netCell cellInfo = Answers[r][c];
                    NetFieldsColumnValue colValue = new NetFieldsColumnValue();
                    colValue.columnId = cellInfo.columnId;
                    // The 'other' text is copied even for unselected cells, so it can be kept
                    // below.
                    if(cellInfo.isOthers) {
                        colValue.otherValue = cellInfo.otherValue;
                        // Only a selected cell with an invalid 'other' value marks the row
                        // invalid; the first hint found is kept for the message.
                        otherRowInvalid |= cellInfo.selected && cellInfo.isOtherInvalid();
                        if (otherCellHint == null && otherRowInvalid) {
                            otherCellHint = cellInfo.getOtherHint(getActivity());
                        }
                    }
                    if (cellInfo.selected) {
                        // A selected column excluder lets the row pass its count check.
                        columnExcluder |= cellInfo.isColumnExcluder;
                        rowCheckedCount++;
                        rowValue.columns.add(colValue);
                    }
                    else if(!TextUtils.isEmpty(colValue.otherValue)) {
                        // save other value for unchecked cell
                        colValue.checked = false;
                        rowValue.columns.add(colValue);
                    }
                }
                // A NetFieldRow with nothing selected and no 'other' text is left out of the list.
                if(!rowValue.columns.isEmpty())
                    rowValues.add(rowValue);

                // A NetFieldRow with Min 0, no selection and no invalid 'other' value is always
                // accepted.
                if (!forceSave && (row.Min != 0 || rowCheckedCount != 0 || otherRowInvalid)) {
                    // Example: with Min 1 and Max 2, three selected cells fail, unless one of them
                    // is a column excluder. An invalid 'other' value fails either way.
                    if (!columnExcluder && (rowCheckedCount < row.Min || rowCheckedCount > row.Max) || otherRowInvalid) {
                        // Repaints with validation on and scrolls to the first invalid top title
                        // that answersUpdated returns; an error position of -1 is passed as it is.
                        int left = answersUpdated();
                        if (App.isNOOK) {
                            tblHorizontal.scrollTo(left, 0);
                        } else {
                            tblHorizontal.smoothScrollTo(left, 0);
                        }
                        showOtherOverlayHint(otherCellHint);
                        // Returning here means Question keeps whatever answer it had before this
                        // call.
                        return false;
                    }
                }
            }
            Question.setAnswer(rowValues);
            return Question.isAnswered();
        }

        return false;
    }

    /**
     * Turning respondent mode on drops any open 'other' edit. Every cell is then marked changed
     * and the whole grid is rebuilt, so hidden rows and columns are applied.
     */
    @Override
    void setRespondentViewMode(boolean value){
        isRespondentViewMode = value;
        if(isRespondentViewMode && otherOverlayNetCellInfo != null) {
            otherOverlayNetCellInfo = null;
            // keyboardOverlay is only set when the activity implements IKeyboardOverlay.
            keyboardOverlay.hideKeyboard();
        }
        for(int r=0;r<Question.getRows().size();r++){
            for(int c=0; c < Question.columnSize; c++)
                Answers[r][c].hasChanges = true;
        }
        updateFragment();
    }

    /**
     * Puts the current grid into Question through a forced save first, so a rebuilt instance
     * restores the answers from there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        this.saveAnswerIfCorrect(true);
        outState.putBoolean(SHOW_VALIDATION, showValidationRunTime);
        outState.putBoolean(SCROLLABLE_SHOWN, scrollableHintWasShown);
        outState.putInt(SCREEN_ORIENTATION, oldScreenOrientation);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        // The collapse map is written as a String, or "" when the map has never been built.
        outState.putString(TABLE_ROWS_NAME_COLLAPSE, tableRowsCollapseMap == null ? "" : String.valueOf(tableRowsCollapseMap));
        outState.putBoolean(TABLE_COLUMNS_COLLAPSE, tableColumnCollapseFlag);
    }
////** Net **////
    protected LinearLayout tblHeaders;
    protected ExtHorizontalScrollView tblTitlesHorizontal;
    private LinearLayout tblColumnTitles;

    /**
     * Rebuilds the left titles from the NetFieldColumns and the top titles from the NetFieldRows,
     * including min/max hints and image previews. It then schedules buildNetTable, which needs
     * measured title sizes.
     */
    public void buildNet(){
        QField = (NetField) Question.getField();
        Columns = new ArrayList<NetFieldColumn>();
        for(NetFieldColumn col: Question.getColumns()){
            Columns.add(col);
        }
        Rows = new ArrayList<NetFieldRow>();
        for(NetFieldRow row: Question.getRows()){
            Rows.add(row);
        }

        // An empty grid still sends QUESTION_READY, as a normal build does, with an empty Answers
        // array.
        if(Rows.isEmpty() || Columns.isEmpty()) {
            rootView.findViewById(R.id.pnlColumnTitles).setVisibility(View.GONE);
            Answers = (netCell[][]) Array.newInstance(netCell.class, 0, 0);
            QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
            return;
       }

        if(tableRowsCollapseMap == null || tableRowsCollapseMap.length == 0) {
            // Example: 4 columns give the format "%04d", so 0 becomes "0000", one collapsed flag
            // per left title.
            tableRowsCollapseMap = String.format("%0" + Columns.size() + "d", 0).toCharArray();
        }

        tblHeaders.removeAllViews();
        int rowIndex = 0;
        for (final NetFieldColumn item : Columns) {
            rowIndex++;
            // rowIndex counts from 1 here, so the first left title gets the odd background,
            // matching the TableRow backgrounds in buildNetTable.
            final int backgroundId = rowIndex % 2 == 0 ? R.drawable.answer_net_cell_even : R.drawable.answer_net_cell_odd;
            final View rowTitlesView = mInflater.inflate(R.layout.answer_net_t_row_title, tblHeaders, false);
            rowTitlesView.setBackgroundResource(backgroundId);
            // The 0-based index is stored on the view, so the shared click code can find its
            // collapse flag.
            rowTitlesView.setTag(R.id.rowIndex, rowIndex - 1);
            rowTitlesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    int rowIndex = (Integer) v.getTag(R.id.rowIndex);
                    // A '1' (expanded) title goes back to 3 lines and a '0' one becomes unlimited;
                    // the flag is then flipped.
                    Boolean hasCollapsed = !(tableRowsCollapseMap[rowIndex] == '0');
                    ((TextView) v.findViewById(R.id.lblTitle)).setMaxLines(hasCollapsed ? 3 : Integer.MAX_VALUE);
                    tableRowsCollapseMap[rowIndex] = !hasCollapsed ? '1' : '0';

                    // Deferred so the title has a chance to be measured at its new height before
                    // the cells of its TableRow are matched to it.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            // buildNetTable tags each left title with its TableRow; before that
                            // the tag is null and nothing is resized.
                            TableRow tblRow = (TableRow) v.getTag(R.id.rowElement);
                            if (tblRow == null)
                                return;
                            for (int ch= tblRow.getChildCount() - 1; ch >= 0; ch--) {
                                View childView = tblRow.getChildAt(ch);
                                TableRow.LayoutParams layoutParams = (TableRow.LayoutParams) childView.getLayoutParams();
                                layoutParams.height = v.getMeasuredHeight();
                                childView.setLayoutParams(layoutParams);
                            }
                        }
                    });
                }
            });

            tblHeaders.addView(rowTitlesView);
            TextView tmpTxt = (TextView) rowTitlesView.findViewById(R.id.lblTitle);
            tmpTxt.setText(item.Name);

            // In respondent or kiosk mode a NetFieldColumn with showRespondent off has its title
            // shrunk; buildNetTable later collapses its height to zero.
            if(isRespondentViewMode || isKioskMode) {
                if (!item.showRespondent) {
                    rowTitlesView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                    tmpTxt.setMaxLines(1);
                }
                else
                    tmpTxt.setMaxLines(tableRowsCollapseMap[rowIndex - 1] == '0' ? 3 : Integer.MAX_VALUE);
            }
            else
                tmpTxt.setMaxLines(tableRowsCollapseMap[rowIndex - 1] == '0' ? 3 : Integer.MAX_VALUE);

            ImageView imgMedia = (ImageView)rowTitlesView.findViewById(R.id.imgMedia);
            // A preview needs a stored attachment that has a local file; otherwise the image view
            // stays in its layout state.
            if(item.images.isEmpty())
                imgMedia.setVisibility(View.GONE);
            else {
                try {
                    // Only the first image is previewed, and only once it has a local file. The
                    // click passes the whole image list to QuestionHandler as
                    // QUESTION_ANSWER_SHOW_IMAGE.
                    Attachment attach = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(item.images.get(0).Url);
                    if(attach != null && attach.localPath != null && !TextUtils.isEmpty(attach.localPath)) {
                        imgMedia.setVisibility(View.VISIBLE);
                        File pictureFile = new File(attach.localPath);
                        Picasso.with(getActivity())
                                .load(pictureFile)
                                .resizeDimen(R.dimen.answer_image_preview, R.dimen.answer_image_preview)
                                .centerInside()
                                .into(imgMedia);
                        imgMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList imageList = new ArrayList<>(item.images);

                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("Images", imageList);
                                Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_ANSWER_SHOW_IMAGE);
                                msg.setData(bundle);
                                QuestionHandler.sendMessage(msg);
                            }
                        });
                    }
                }
                catch (SQLException ex){
                    LogManager.logError(TAG, "Can't get image on net column (trans)", ex);
                }
            }
        }
        // The top title strip sits inside the horizontal scroller, so it scrolls together with the
        // table body.
        tblColumnTitles = (LinearLayout) tblTitlesHorizontal.findViewById(R.id.tblColumnTitles);

        tblColumnTitles.removeAllViews();
        for (final NetFieldRow r: Rows){
            final View view = mInflater.inflate(R.layout.answer_net_t_title, tblColumnTitles, false);
            final TextView tmp = (TextView) view.findViewById(R.id.lblTitle);
            // New titles follow the shared flag; a tap on any top title flips it for all of them.
            tmp.setMaxLines(this.tableColumnCollapseFlag ? 3 : Integer.MAX_VALUE);
            tmp.setText(r.Name);
            tmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tableColumnCollapseFlag = !tableColumnCollapseFlag;

                    // Titles with zero measured width are skipped; that is how buildNetTable hides
                    // NetFieldRows in respondent mode.
                    for (int col=tblColumnTitles.getChildCount() - 1; col >= 0; col--) {
                        TextView lblTitle = (TextView) tblColumnTitles.getChildAt(col).findViewById(R.id.lblTitle);
                        if(lblTitle.getMeasuredWidth() > 0)
                            lblTitle.setMaxLines(tableColumnCollapseFlag ? 3 : Integer.MAX_VALUE);
                    }
                }
            });
            TextView lblAmountHint = (TextView) view.findViewById(R.id.lblAmountHint);
            // Radio grids show a single space instead of a min/max hint.
            if(QField.isRadio) {
                lblAmountHint.setText(" ");
            }
            else {
                // The hint is worked out against the number of NetFieldColumns, which is the
                // number of cells in each NetFieldRow.
                lblAmountHint.setText(getMinMaxText(r.Min, r.Max, Columns.size()));
            }

            ImageView imgMedia = (ImageView)view.findViewById(R.id.imgMedia);
            if(r.images.isEmpty())
                imgMedia.setVisibility(View.GONE);
            else {
                try {
                    Attachment attach = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(r.images.get(0).Url);
                    if (attach != null && attach.localPath != null && !TextUtils.isEmpty(attach.localPath)) {
                        imgMedia.setVisibility(View.VISIBLE);
                        File pictureFile = new File(attach.localPath);
                        Picasso.with(getActivity())
                                .load(pictureFile)
                                .resizeDimen(R.dimen.answer_image_preview, R.dimen.answer_image_preview)
                                .centerInside()
                                .into(imgMedia);
                        imgMedia.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList imageList = new ArrayList<>(r.images);

                                Bundle bundle = new Bundle();
                                bundle.putParcelableArrayList("Images", imageList);
                                Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_ANSWER_SHOW_IMAGE);
                                msg.setData(bundle);
                                QuestionHandler.sendMessage(msg);
                            }
                        });
                    }
                }
                catch (SQLException ex){
                    LogManager.logError(TAG, "Can't get image on net row (trans)", ex);
                }
            }
            tblColumnTitles.addView(view);
        }

        // Cancelling first keeps one polling chain even when buildNet runs again quickly.
        TableBuilderWaiter.removeCallbacks(runBuildNetTable);
        TableBuilderWaiter.postDelayed(runBuildNetTable, 10);
    }

    protected ExtHorizontalScrollView tblHorizontal;
    protected ScrollView tblVertical;

    protected View otherHintOverlay;
    Runnable otherHintOverlayHideRunnable;
    Handler otherHintOverlayHideHandler = new Handler();

    /**
     * Returns false so the scroller still handles the touch after focus is cleared.
     */
    private View.OnTouchListener scrollTouchUnFocus = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View cellView = qTable.getFocusedChild();
            if(cellView != null)
                cellView.clearFocus();
            return false;
        }
    };

    /**
     * A one-shot listener: it waits for qTable to get a non-zero height, then unregisters itself
     * and shows the scroll hint.
     */
    private View.OnLayoutChangeListener answerListShowWaiter = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if(bottom - top > 0){
                qTable.removeOnLayoutChangeListener(answerListShowWaiter);
                showScrollableHint();
            }
        }
    };

    /**
     * After each layout pass it keeps the cell being edited in view by scrolling vertically to its
     * left title.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            LogManager.v(TAG, "Update please");

            if(otherOverlayNetCellInfo != null) {
                // The cell's column index picks the left title, because each NetFieldColumn is a
                // table row on screen.
                int checkedChild = tblHeaders.getChildAt(otherOverlayNetCellInfo.column).getTop();

                if(App.isNOOK)
                    tblVertical.scrollTo(0, checkedChild);
                else
                    tblVertical.smoothScrollTo(0, checkedChild);
            }
        }
    };

    /**
     * Drives the 10 ms polling that waits for the table to be laid out.
     */
    private Handler TableBuilderWaiter = new Handler();

    private Runnable runBuildNetTable = new Runnable() {
        @Override
        public void run() {
            // Retries every 10 ms until qTable has a height, because buildNetTable needs measured
            // widths; onDestroy ends the chain.
            if(qTable != null && qTable.getHeight() > 0)
                buildNetTable();
            else
                TableBuilderWaiter.postDelayed(runBuildNetTable, 10);
        }
    };

    /**
     * Sizes the left and top title strips, creates Answers if needed, and fills each cell from its
     * NetFieldRow and NetFieldColumn definitions, restoring saved answers on the first build. It
     * creates one TableRow per NetFieldColumn with one cell per NetFieldRow, and finally reports
     * QUESTION_READY.
     */
    public void buildNetTable(){
        // The method runs from a delayed message, so the fragment may already be detached.
        if(!this.isAdded())
            return;

        // Counts only the NetFieldRows that will be shown, because the width rules divide the
        // space between them.
        int rows = 0;
        boolean imgVisible = false;
        for(NetFieldRow row : Rows){
            if(isRespondentViewMode || isKioskMode) {
                if(!row.showRespondent)
                    continue;
            }
            rows++;
            if(!row.images.isEmpty())
                imgVisible = true;
        }
        int viewWidth = rootView.getMeasuredWidth();
        int totalTitlesWidth = tblColumnTitles.getMeasuredWidth();
        // Example: a 900 px view gives a maximum of 300 px per column, and 64 dp is 128 px at
        // density 2.
        int maxColumnWidth = viewWidth / 3;
        int minColumnWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());

        if(imgVisible)
            minColumnWidth += getResources().getDimension(R.dimen.answer_image_preview);
        // width of the left column with the titles
        int calcColumnWidth = viewWidth - totalTitlesWidth;
        // upper limit of a cell width
        int rightColumnWidth;
        // When the top titles already need most of the width, the left strip gets a third.
        // Example: with 900 px and one shown column, the cell width becomes 600 px.
        if (calcColumnWidth < maxColumnWidth) {
            calcColumnWidth = maxColumnWidth;
            if(rows == 1) {
                rightColumnWidth = (viewWidth * 2)/3;
                minColumnWidth = rightColumnWidth;
            }
            else if(rows == 2){
                rightColumnWidth = maxColumnWidth;
                minColumnWidth = maxColumnWidth;
            }
            else {
                // Example: 5 columns at 300 px is 1500, at least 600, so 300 stays the upper limit
                // per cell.
                if(maxColumnWidth * rows >= viewWidth * 2 / 3) {
                    rightColumnWidth = maxColumnWidth;
                }
                else {
                    rightColumnWidth = viewWidth * 2 / (rows * 3);
                    minColumnWidth = rightColumnWidth;
                }
            }
        }
        else {
            rightColumnWidth = maxColumnWidth;
        }
        // The left strip may take at most two thirds. Example: 900 px with 200 px of titles gives
        // 700, cut to 600, and with two columns each cell becomes 150 px.
        int leftColumnWidth = (viewWidth * 2) / 3;
        if(calcColumnWidth > leftColumnWidth) {
            calcColumnWidth = leftColumnWidth;
            if(rows == 1){
                rightColumnWidth = maxColumnWidth;
                minColumnWidth = maxColumnWidth;
            }
            else if(rows == 2){
                minColumnWidth = viewWidth / 6;
                rightColumnWidth = minColumnWidth;
            }
            else {
                // Example: 900 px and 3 columns give 900 > 300, so every cell becomes 900 / 9 =
                // 100 px.
                if(rightColumnWidth * rows > maxColumnWidth){
                    minColumnWidth = viewWidth / (rows * 3);
                    rightColumnWidth = minColumnWidth;
                }
            }
        }

        // The left strip and its header both get the width chosen above, so they stay aligned.
        tblHeaders.setLayoutParams(new LinearLayout.LayoutParams(calcColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.findViewById(R.id.lblRowsTitle).setLayoutParams(new LinearLayout.LayoutParams(calcColumnWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        int tableWidth = viewWidth - calcColumnWidth;
        // Scaling splits the remaining width evenly. Example: 600 px over 5 columns is 120, raised
        // to a 128 px minimum if that is larger.
        if(Question.scaleNetToScreen) {
            rightColumnWidth = tableWidth / rows;
            if(minColumnWidth < rightColumnWidth)
                minColumnWidth = rightColumnWidth;
        }
        // The minimum wins over the upper limit, so every shown column is at least minColumnWidth
        // wide.
        if(minColumnWidth > rightColumnWidth)
            rightColumnWidth = minColumnWidth;

        int i=0;
        int[] columnWidth = new int[Rows.size()]; // calc width once
        for(final NetFieldRow r: Rows) {
            final View view = tblColumnTitles.getChildAt(i);
            // Each top title's natural width is clamped between the minimum and the upper limit;
            // hidden ones get 0, which also hides their cells.
            int curWidth = view.getMeasuredWidth();
            if(isRespondentViewMode || isKioskMode){
                if(!r.showRespondent) {
                    curWidth = 0;
                }
                else {
                    if(rightColumnWidth < curWidth)
                        curWidth = rightColumnWidth;
                    if(minColumnWidth > curWidth)
                        curWidth = minColumnWidth;
                }
            }
            else {
                if(rightColumnWidth < curWidth)
                    curWidth = rightColumnWidth;
                if(minColumnWidth > curWidth)
                    curWidth = minColumnWidth;
            }
            view.setLayoutParams(new LinearLayout.LayoutParams(curWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            columnWidth[i++] = curWidth;
        }
        // Built only once, sized from Question rather than the copied lists; later builds reuse
        // the same cells and their selections.
        if(Answers == null) {
            Answers = (netCell[][]) Array.newInstance(netCell.class, Question.getRows().size(), Question.columnSize);
            for (int r = 0; r < Question.getRows().size(); r++) {
                for (int c = 0; c < Question.columnSize; c++) {
                    Answers[r][c] = new netCell(r, c);
                }
            }
        }

        HashMap<String, NetFieldsColumnValue> rowValues = new HashMap<String, NetFieldsColumnValue>();
        // Answers are looked up by the key "rowId-columnId"; after the first build an empty list
        // is used, so in-memory state wins.
        for(NetFieldValue val:(needRestoreAnswers ? Question.getAnswer() : new ArrayList<NetFieldValue>())){
            for(NetFieldsColumnValue cellValue : val.columns){
                rowValues.put(val.rowID + "-" + cellValue.columnId, cellValue);
            }
        }

        qTable.removeAllViews();
        i = 0;

        for(final NetFieldColumn col : Columns) {
            // Each NetFieldColumn's left title is paired with the TableRow for that column, and
            // that title's height sets the row's cell height.
            final View rowTitle = tblHeaders.getChildAt(i);

            TableRow row = new TableRow(getActivity());
            i++;
            int backgroundId = i % 2 == 0 ? R.drawable.answer_net_cell_even : R.drawable.answer_net_cell_odd;
            row.setBackgroundResource(backgroundId);
            rowTitle.setTag(R.id.rowElement, row);
            // Hidden NetFieldColumns get a zero-height title; their cells copy that height and
            // disappear.
            if((isRespondentViewMode || isKioskMode) && !col.showRespondent){
                rowTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }

            int j = 0;
            for(NetFieldRow r: Rows){
                // A NetFieldRow is single-choice when the field is radio or when it needs exactly
                // one answer (Min and Max both 1).
                Boolean isRadio = QField.isRadio || r.Min == 1 && r.Min == r.Max;
                // j counts NetFieldRows, and i has already been increased, so i-1 is the 0-based
                // NetFieldColumn index.
                netCell cell = Answers[j++][i-1]; //index in array from 0
                // The definition flags are copied on every build, so changes to the question's
                // rows or columns reach cells that already exist.
                cell.isOthers = r.IsOther || col.IsOther;
                cell.isRowRadio = isRadio;
                cell.isRowExcluder = r.IsExcluder;
                cell.isColumnExcluder = col.IsExcluder;
                cell.rowId = r.Id;
                cell.columnId = col.Id;
                cell.backgroundId = backgroundId;
                cell.hasChanges = true;

                if(cell.isOthers) {
                    // When both axes allow 'other', the column's settings win if its otherPriority
                    // is at least the row's; otherwise the row's are used.
                    boolean useColumn = col.IsOther && !r.IsOther ||
                            col.IsOther && r.IsOther && col.otherPriority >= r.otherPriority;
                    cell.otherNumber = useColumn ? col.otherNumber : r.otherNumber;
                    cell.otherMin = useColumn ? col.otherMin : r.otherMin;
                    cell.otherMax = useColumn ? col.otherMax : r.otherMax;
                    // A missing or inverted maximum is replaced: 15 for numeric input, 9999 for
                    // text.
                    if(cell.otherMax < cell.otherMin || cell.otherMax == 0)
                        cell.otherMax = cell.otherNumber ? 15 : 9999;
                }

                NetFieldsColumnValue answer = rowValues.get(r.Id + "-" + col.Id);
                if(answer != null) {
                    cell.otherValue = answer.otherValue;
                    cell.selected = answer.checked;
                    // Restoring a selected excluder reapplies its locks without asking, because it
                    // was confirmed when it was first chosen.
                    if(cell.selected)
                        setExcluderState(cell, true, true);
                }

                final View cellView = mInflater.inflate(R.layout.answer_net_check, row, false);
                cellView.setBackgroundResource(backgroundId);

                final int cellWidth = columnWidth[j - 1];
                // Deferred so the left title has been measured. If the check button takes more
                // than half the cell width, the cell switches from horizontal to vertical layout.
                cellView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int rowHeight = rowTitle.getMeasuredHeight();
                        cellView.setLayoutParams(new TableRow.LayoutParams(cellWidth, rowHeight));
                        if(cellView.findViewById(R.id.btnCheck).getMeasuredWidth() > cellWidth / 2 &&
                                ((LinearLayout)cellView).getOrientation() == LinearLayout.HORIZONTAL) {
                            ((LinearLayout) cellView).setOrientation(LinearLayout.VERTICAL);
                        }
                    }
                }, 1);
                // Handlers read the cell back from this tag, so the view and Answers always share
                // the same object.
                cellView.setTag(R.id.cellInfo, cell);

                cellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps less than 200 ms after the previous accepted tap are ignored.
                        long currentTime = System.currentTimeMillis();
                        if(currentTime - blockButtonTimer < 200)
                            return;
                        blockButtonTimer = currentTime;

                        netCell cell = (netCell) v.getTag(R.id.cellInfo);
                        cellSelect(cell, false);
                    }
                });

                View.OnClickListener otherListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long currentTime = System.currentTimeMillis();
                        if(currentTime - blockButtonTimer < 200)
                            return;
                        blockButtonTimer = currentTime;

                        // The 'other' button and text sit inside the cell view, so the cell is
                        // read from the parent's tag.
                        netCell cell = (netCell) ((View)v.getParent()).getTag(R.id.cellInfo);
                        // On a selected cell it opens the editor for its 'other' value; on an
                        // unselected cell it selects it like a normal tap.
                        if(cell.selected) {
                            if(otherOverlayNetCellInfo != null)
                                otherOverlayNetCellInfo.hasChanges = true;
                            otherOverlayNetCellInfo = cell;
                            setOverlayEditText(cell);
                            showOtherOverlayHint(cell.getOtherHint(getActivity()));
                            keyboardOverlay.showKeyboardOnHelpPanel();
                            cell.hasChanges = true;
                            answersUpdated();
                        }
                        else {
                            cellSelect(cell, false);
                        }
                    }
                };
                ImageView btnOthers = (ImageView) cellView.findViewById(R.id.btnOther);
                btnOthers.setOnClickListener(otherListener);
                EditText txtOthers = (EditText) cellView.findViewById(R.id.txtOther);
                txtOthers.setOnClickListener(otherListener);

                row.addView(cellView);
            }
            // Add row to table
            qTable.addView(row);
        }

        // Draws every cell, since all of them were just marked as changed.
        answersUpdated();
        needRestoreAnswers = false;

        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
        // After 10 ms it checks whether the scroll hint is needed, and shows the scale button when
        // scaling is on or the top titles are wider than the space left of the left strip.
        qTable.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkScrollableHint();
                if(Question != null) {
                    boolean showScale = Question.scaleNetToScreen;
                    if(!showScale) {
                        int viewWidth = rootView.getMeasuredWidth();
                        int totalTitlesWidth = tblColumnTitles.getMeasuredWidth();
                        int leftSideWidth =  tblHeaders.getMeasuredWidth();

                        showScale = totalTitlesWidth > (viewWidth - leftSideWidth);
                    }
                    if(getActivity() != null) {
                        // This assumes the activity holds an InterviewTop fragment in frgTop.
                        final InterviewTop top = (InterviewTop) getActivity()
                                .getSupportFragmentManager().findFragmentById(R.id.frgTop);
                        top.showNetScaleButton(showScale);
                    }
                }
                qTable.requestLayout();
            }
        }, 10);

        // In right-to-left layouts the body is aligned to the title strip's horizontal offset once
        // both have been laid out.
        if(rootView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            qTable.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tblHorizontal.scrollTo(tblTitlesHorizontal.getScrollX(), tblHorizontal.getScrollY());
                }
            }, 100);
        }
    }

    /**
     * The cell whose 'other' value is being edited; it is drawn with the selected background, and
     * the layout listener keeps it in view.
     */
    private netCell otherOverlayNetCellInfo;
    private EditTextBackEvent otherOverlayEditText;

    /**
     * Loads the cell's text into the shared editor, switches between numeric and text input, and
     * asks for focus after 100 ms.
     */
    private void setOverlayEditText(netCell cell){
        otherOverlayEditText.setText(cell.otherValue);
        if(cell.otherNumber) {
            otherOverlayEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            // Numeric entry accepts digits, signs, comma and dot, up to 17 characters; the value
            // is only checked later, by isOtherInvalid.
            otherOverlayEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789-+,."));
            otherOverlayEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
        }
        else {
            otherOverlayEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            otherOverlayEditText.setKeyListener(TextKeyListener.getInstance());
            otherOverlayEditText.setFilters(new InputFilter[]{});
        }
        otherOverlayEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                otherOverlayEditText.requestFocusFromTouch();
            }
        }, 100);
    }
    /**
     * Toggles a cell. It respects radio rows, locks and excluders, logs each change to the
     * interview, opens the 'other' editor when needed, may trigger fast-fill validation, and
     * repaints. confirmed skips the excluder conflict check.
     */
    private void cellSelect(final netCell tmpCell, boolean confirmed){
        boolean isSet = !tmpCell.selected;
        // A radio cell can't be cleared by tapping it again, and a locked cell ignores taps.
        if(tmpCell.isRowRadio && !isSet || tmpCell.isDisabled())
            return;

        if(setExcluderState(tmpCell, isSet, confirmed)) {
            // Wait answer on confirm dialog
            showOrRestoreForceDialog(tmpCell);
            return;
        }

        // In a single-choice NetFieldRow, every other selected cell in it is cleared first, and
        // each one's excluder locks are released.
        if(tmpCell.isRowRadio) {
            for(int i = 0; i < Answers[tmpCell.row].length; i++) {
                if(Answers[tmpCell.row][i].selected) {
                    setExcluderState(Answers[tmpCell.row][i], false, false);
                    Answers[tmpCell.row][i].selected = false;
                    Answers[tmpCell.row][i].hasChanges = true;
                    mInterview.addOptionLog(Question.getId(), new FieldOptionLog(Answers[tmpCell.row][i].rowId, Answers[tmpCell.row][i].columnId, false));
                }
            }
        }
        tmpCell.selected = isSet;
        tmpCell.hasChanges = true;
        mInterview.addOptionLog(Question.getId(), new FieldOptionLog(tmpCell.rowId, tmpCell.columnId, isSet));

        // Picking an 'other' cell moves the editor to it; the cell that was edited before is
        // marked for redraw so its highlight goes.
        if(tmpCell.isOthers && tmpCell.selected){
            if(otherOverlayNetCellInfo != null)
                otherOverlayNetCellInfo.hasChanges = true;
            otherOverlayNetCellInfo = tmpCell;
            setOverlayEditText(tmpCell);
            showOtherOverlayHint(tmpCell.getOtherHint(getActivity()));
            keyboardOverlay.showKeyboardOnHelpPanel();
        }
        else if(otherOverlayNetCellInfo != null){
            keyboardOverlay.hideKeyboard();
        }

        // Fast fill sends VALIDATE_ANSWER with the question id when no 'other' cell is checked and
        // the number of checked cells in the whole grid equals the number of rows. The count is
        // over the whole grid, not per row.
        if(!isRespondentViewMode && isFastMode) {
            // Counting stops at the first selected 'other' cell, because fast fill never validates
            // while one is checked.
            boolean hasOther = false;
            int checkedCell = 0;
            for(int r=0; r < Answers.length && !hasOther; r++) {
                for(int c=0; c < Answers[r].length; c++) {
                    if (Answers[r][c].selected) {
                        checkedCell++;
                        if (Answers[r][c].isOthers) {
                            hasOther = true;
                            break;
                        }
                    }
                }
            }
            if(!hasOther && checkedCell == Rows.size())
                QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
        }
        answersUpdated();
    }

    /**
     * Static, so the 200 ms tap debounce is shared by every instance of this class.
     */
    private static long blockButtonTimer = 0;

    /**
     * With a ForceExcluder dialog already shown, it rebinds the dialog's confirm to this instance
     * by cell position. Otherwise it opens a new dialog for the given cell, or does nothing when
     * the cell is null.
     */
    private void showOrRestoreForceDialog(final netCell netCellInfo) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment forceFragment = fm.findFragmentByTag("ForceExcluder");
        if(forceFragment != null && forceFragment instanceof ForceExcluder){
            ForceExcluder currForce = (ForceExcluder)forceFragment;
            Runnable saveRunnable = currForce.getOnConfirmClick();
            if(saveRunnable instanceof forceExcluderRunnable) {
                // The saved cell may belong to an earlier instance, so only its row and column are
                // used.
                final netCell oldCell = ((forceExcluderRunnable)saveRunnable).selectedCell;
                currForce.setOnConfirmClick(new forceExcluderRunnable(oldCell, new Runnable() {
                    @Override
                    public void run() {
                        // If the table isn't built yet, it retries every 100 ms, and gives up once
                        // the fragment has no activity.
                        if(Answers == null) {

                            if(getActivity() == null)
                                return;

                            getView().postDelayed(this, 100);
                            return;
                        }
                        netCell tmpCell = Answers[oldCell.row][oldCell.column];
                        cellSelect(tmpCell, true);
                    }
                }));
            }
        }
        else {
            if (netCellInfo == null)
                return;
            // Only a row excluder: confirm_col. Only a column excluder: confirm_row. Both: the
            // general message.
            int messageRes = R.string.force_excluder_confirm_col;
            if (netCellInfo.isRowExcluder && netCellInfo.isColumnExcluder)
                messageRes = R.string.force_excluder_confirm;
            else if (netCellInfo.isColumnExcluder)
                messageRes = R.string.force_excluder_confirm_row;

            ForceExcluder forceExcluder = new ForceExcluder(messageRes);
            forceExcluder.setOnConfirmClick(new forceExcluderRunnable(netCellInfo, new Runnable() {
                @Override
                public void run() {
                    cellSelect(netCellInfo, true);
                }
            }));
            forceExcluder.show(fm, "ForceExcluder");
        }
    }

    /// Method to set excluder state, disable row or column
    /// return TRUE if need request confirmation
    private boolean setExcluderState(netCell cellInfo, boolean isSel, boolean confirmed){
        // The first pass only detects conflicts: another selected cell in the same NetFieldRow for
        // a column excluder, or in the same NetFieldColumn for a row excluder. Radio rows never
        // ask, because cellSelect clears them itself.
        if(!confirmed) {
            if (cellInfo.isColumnExcluder && !cellInfo.isRowRadio) {
                for (int c = 0; c < Answers[cellInfo.row].length; c++) {
                    if (c == cellInfo.column)
                        continue;
                    if (Answers[cellInfo.row][c].selected)
                        return true;
                }
            }
            if (cellInfo.isRowExcluder) {
                for (int r = 0; r < Answers.length; r++) {
                    if (r == cellInfo.row)
                        continue;
                    if (Answers[r][cellInfo.column].selected)
                        return true;
                }
            }
        }
        // Each call adds or removes one lock per affected cell, through netCell.changeDisable.
        if(cellInfo.isColumnExcluder){
            // Lock or unlock the other cells of this row and clear their selection
            for(int c = 0; c < Answers[cellInfo.row].length; c++) {
                if(c == cellInfo.column)
                    continue;
                // Selecting a column excluder clears a row excluder in the same row, so the locks
                // that row excluder put on its whole column are released first.
                if(isSel && Answers[cellInfo.row][c].selected && Answers[cellInfo.row][c].isRowExcluder) {
                    // release the cells locked by the deselected row excluder
                    for (int r = 0; r < Answers.length; r++) {
                        Answers[r][c].changeDisable(true);
                        Answers[r][c].hasChanges = true;
                    }
                }
                if(!cellInfo.isRowRadio) {
                    // radio rows are not locked
                    Answers[cellInfo.row][c].changeDisable(!isSel);
                }
                Answers[cellInfo.row][c].hasChanges = true;
                if(Answers[cellInfo.row][c].selected)
                {
                    Answers[cellInfo.row][c].selected = false;
                    mInterview.addOptionLog(Question.getId(), new FieldOptionLog(Answers[cellInfo.row][c].rowId, Answers[cellInfo.row][c].columnId, false));
                }
            }
        }
        if(cellInfo.isRowExcluder){
            for(int r = 0; r < Answers.length; r++) {
                if(r == cellInfo.row)
                    continue;
                // Selecting a row excluder clears a column excluder in the same column, so that
                // column excluder's row locks are released first.
                if(isSel && Answers[r][cellInfo.column].selected && Answers[r][cellInfo.column].isColumnExcluder) {
                    for (int c = 0; c < Answers[r].length; c++) {
                        Answers[r][c].changeDisable(true);
                        Answers[r][c].hasChanges = true;
                    }
                }
                // Unlike column excluders, row excluders lock the other cells of their
                // NetFieldColumn even in radio rows.
                Answers[r][cellInfo.column].changeDisable(!isSel);
                Answers[r][cellInfo.column].hasChanges = true;
                if(Answers[r][cellInfo.column].selected)
                {
                    Answers[r][cellInfo.column].selected = false;
                    mInterview.addOptionLog(Question.getId(), new FieldOptionLog(Answers[r][cellInfo.column].rowId, Answers[r][cellInfo.column].columnId, false));
                }
            }
        }
        return false; //done without request for confirm
    }
    /**
     * Wraps the confirm action and exposes the cell it was made for, so showOrRestoreForceDialog
     * can rebuild the action after recreation.
     */
    class forceExcluderRunnable implements Runnable{
        private Runnable runnable;
        public netCell selectedCell;

        forceExcluderRunnable(netCell selectedCell, Runnable runnable){
            this.selectedCell = selectedCell;
            this.runnable = runnable;
        }
        @Override
        public void run() {
            if(runnable != null)
                runnable.run();
        }
    }

    /**
     * Repaints the grid and returns the left edge of the first top title with an error, or -1.
     * Validation colours are only applied while showValidationRunTime is on; cells flagged
     * hasChanges are always redrawn and then unflagged.
     */
    private int answersUpdated(){
        int errorLeft = -1;
        for(int r=0; r < Answers.length; r++) {
            boolean showError = false;
            if(showValidationRunTime) {
                int checkedCell = 0;
                boolean hasExcluder = false;
                for (int c = 0; c < Answers[r].length; c++) {
                    if (Answers[r][c].selected){
                        checkedCell++;
                        hasExcluder |= Answers[r][c].isColumnExcluder;
                    }
                }
                NetFieldRow row = Rows.get(r);
                View colView = tblColumnTitles.getChildAt(r);
                TextView lblTitle = (TextView) colView.findViewById(R.id.lblTitle);
                TextView lblLimit = (TextView) colView.findViewById(R.id.lblAmountHint);

                // A NetFieldRow is valid when a selected column excluder is in it or its count
                // lies in Min..Max. Example: Min 1, Max 3 with 2 selected passes.
                if(hasExcluder || (row.Min <= checkedCell && checkedCell <= row.Max)) {
                    colView.setBackgroundResource(R.drawable.answer_net_cell_title);
                    for (int c = 0; c < Question.columnSize; c++) {
                        TableRow tmpRow = (TableRow) qTable.getChildAt(c);
                        if(Answers[r][c].selected && Answers[r][c].isOthers && Answers[r][c].isOtherInvalid()){
                            tmpRow.getChildAt(r).setBackgroundResource(R.drawable.answer_net_cell_invalid);
                            Answers[r][c].backgroundId = R.drawable.answer_net_cell_invalid;
                            showError = true;
                        }
                        else {
                            // c counts from 0, so the first table row gets the odd background, the
                            // same as in buildNetTable.
                            int backgroundId = c % 2 == 0 ? R.drawable.answer_net_cell_odd : R.drawable.answer_net_cell_even;
                            tmpRow.getChildAt(r).setBackgroundResource(backgroundId);
                            Answers[r][c].backgroundId = backgroundId;
                        }
                    }
                    lblTitle.setTextColor(getResources().getColor(R.color.answer_net_title));
                    lblLimit.setTextColor(getResources().getColor(R.color.answer_net_hint));
                }
                else {
                    showError = true;
                    colView.setBackgroundResource(R.drawable.answer_net_cell_title_invalid);
                    lblTitle.setTextColor(getResources().getColor(R.color.answer_net_title_invalid));
                    lblLimit.setTextColor(getResources().getColor(R.color.answer_net_hint_invalid));
                    // Every cell of an invalid NetFieldRow is painted invalid, and backgroundId is
                    // updated so setCellImage keeps that colour.
                    for (int c = 0; c < Question.columnSize; c++) {
                        TableRow tmpRow = (TableRow) qTable.getChildAt(c);
                        tmpRow.getChildAt(r).setBackgroundResource(R.drawable.answer_net_cell_invalid);
                        Answers[r][c].backgroundId = R.drawable.answer_net_cell_invalid;
                    }
                }
                if(showError && errorLeft < 0){
                    errorLeft = colView.getLeft();
                }

            }
            // Cells are redrawn only when they are flagged; the flag is set by every code path
            // that changes a cell.
            for (int c = 0; c < Answers[r].length; c++) {
                if(Answers[r][c].hasChanges) {
                    TableRow tmpRow = (TableRow) qTable.getChildAt(c);
                    setCellImage(tmpRow.getChildAt(r), Answers[r][c]);
                    Answers[r][c].hasChanges = false;
                }
            }
        }
        return errorLeft;
    }
    /**
     * Draws one cell from its netCell: dimmed when locked, the 'other' marker, the check or radio
     * image, and the highlight when the cell is being edited.
     */
    private void setCellImage(View rawView, netCell cellInfo){
        ImageView img = (ImageView) rawView.findViewById(R.id.btnCheck);
        ImageView otherImg = (ImageView) rawView.findViewById(R.id.btnOther);
        EditText otherTxt = (EditText) rawView.findViewById(R.id.txtOther);

        if (cellInfo.isDisabled()) {
            img.setAlpha(0.2f);
            otherImg.setAlpha(0.2f);
        } else {
            img.setAlpha(1.0f);
            otherImg.setAlpha(1.0f);
        }
        otherImg.setVisibility(View.GONE);
        otherTxt.setVisibility(View.GONE);
        if (cellInfo.isOthers) {
            // Extra-large screens show the 'other' text inline; other screen sizes show a button
            // whose image tells whether text is present.
            if (App.getInstance().getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                otherImg.setVisibility(View.VISIBLE);
            }
            else {
                otherTxt.setVisibility(View.VISIBLE);
            }
            if(TextUtils.isEmpty(cellInfo.otherValue))
                otherImg.setImageResource(R.drawable.others_empty);
            else
                otherImg.setImageResource(R.drawable.others_filled);
            otherTxt.setText(cellInfo.otherValue);
        }
        if (cellInfo.selected) {
            img.setImageResource(cellInfo.isRowRadio ? R.drawable.btn_radio_on : R.drawable.btn_check_on);
        } else {
            img.setImageResource(cellInfo.isRowRadio ? R.drawable.btn_radio_off : R.drawable.btn_check_off);
        }
        if(cellInfo == otherOverlayNetCellInfo){
            rawView.setBackgroundResource(R.drawable.answer_net_cell_selected);
        }
        else {
            rawView.setBackgroundResource(cellInfo.backgroundId);
        }
    }

    /**
     * Example with 5 cells: min 2, max 2 gives "exactly"; min 1, max 5 gives "not less"; min 0,
     * max 3 gives "not more"; min 1, max 3 gives "from 1 to 3". The equal case is tested first, so
     * 0..0 reads "exactly 0".
     */
    public String getMinMaxText(int min, int max, int columnSize){
        String minMaxValue;
        if(max == min){
            minMaxValue = getString(R.string.net_check_exactly, min);
        } else if(min > 0 && max >= columnSize){
            minMaxValue = getString(R.string.net_check_not_less, min);
        } else if(min == 0 && max < columnSize){
            minMaxValue = getString(R.string.net_check_not_more, max);
        }
        else {
            minMaxValue = getString(R.string.net_check_from_to, min, max);
        }
        return minMaxValue;
    }

    /**
     * The state of one grid cell; row and column are its indexes in Answers, and the other fields
     * are copied from the definitions in buildNetTable.
     */
    public class netCell{
        public int row;
        public int column;
        /**
         * A count of active locks rather than a flag, so a cell locked by both a row excluder and
         * a column excluder stays disabled until both release it.
         */
        protected int disabled;
        public boolean hasChanges;
        public boolean isOthers;
        public int otherMax;
        public int otherMin;
        public boolean otherNumber;
        public String otherValue;
        public boolean isColumnExcluder;
        public boolean isRowExcluder;
        public boolean isRowRadio;
        public boolean selected;
        public String rowId;
        public String columnId;
        public int backgroundId;

        public netCell(int r, int c){
            row = r;
            column = c;
            selected = false;
            disabled = 0;
            hasChanges = true;
        }

        public boolean isDisabled(){
            return disabled > 0;
        }

        /**
         * true removes a lock and false adds one; the count never goes below zero. Example: 2
         * locks then one unlock leaves 1, so the cell is still disabled.
         */
        public void changeDisable(boolean unlocked){
            if(unlocked)
                disabled--;
            else
                disabled++;

            if(disabled < 0)
                disabled = 0;
        }

        /**
         * Text is checked by trimmed length within otherMin..otherMax. Numbers are matched as an
         * optional minus sign, leading zeros and digits, with an optional decimal part; a comma
         * counts as a dot.
         */
        public boolean isOtherInvalid(){
            boolean isInvalid = false;
            if(!otherNumber)
            {
                int length = otherValue.trim().length();
                isInvalid = length < otherMin || length > otherMax;
                return isInvalid;
            }
            // Group 4 is a whole number whose digit count is otherMin..otherMax. Groups 5 and 7
            // are decimal forms, whose digits are counted after the dots are removed.
            String patternString = String.format("^-?((0*+((\\d{%1$d,%2$d})|(\\d+\\.+\\d*?)))|(0*(\\d+\\.+\\d*?)))$", otherMin, otherMax);
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(otherValue.trim().replace(",", "."));
            if(matcher.matches()){
                // Example with min 1 and max 3: "0042" matches group 4 and is valid, and "1,5"
                // becomes "1.5", group 5, 2 digits, valid.
                String group = matcher.group(5);
                String group2 = matcher.group(7);
                if(!TextUtils.isEmpty(group))
                {
                    group = group.replace(".", "");
                    isInvalid = !group.matches(String.format("(\\d{%1$d,%2$d})", otherMin, otherMax));
                }
                else if(!TextUtils.isEmpty(group2))
                {
                    group2 = group2.replace(".", "");
                    isInvalid = !group2.matches(String.format("(\\d{%1$d,%2$d})", otherMin, otherMax));
                }
            }
            else {
                // Without a match, only a lone "0" with otherMin 1, or empty text with otherMin 0,
                // counts as valid; "12345" with max 3 is invalid.
                isInvalid = !((otherMin == 1 && "0".equals(otherValue.trim())) || (otherMin == 0 && otherValue.trim().length() == 0));
            }
            return isInvalid;
        }

        /**
         * Returns "" without a context and null for cells that are not 'other';
         * showOtherOverlayHint skips both.
         */
        public String getOtherHint(Context mContext){
            if(mContext == null)
                return "";
            String hint = null;
            if(isOthers && otherMin > 0)
                hint = mContext.getString(
                    otherNumber ? R.string.check_other_number_min : R.string.check_other_text_min,
                    otherMin, otherMax
                );
            else if(isOthers)
                hint = mContext.getString(
                    otherNumber ? R.string.check_other_number : R.string.check_other_text, otherMax
                );

            return hint;
        }
    }

    /**
     * Shows the hint now if the table has a height, or waits for its first layout through
     * answerListShowWaiter.
     */
    private void checkScrollableHint(){
        if(scrollableHintWasShown)
            return;
        if(qTable.getHeight() > 0)
            showScrollableHint();
        else
            qTable.addOnLayoutChangeListener(answerListShowWaiter);
    }
    protected View scrollHintPanel;
    /**
     * Picks the hint from the scroll directions still open, shows it over the activity, and
     * removes it on the first touch or after 3 seconds.
     */
    private void showScrollableHint(){
        if(getActivity() != null && getView() != null) {
            // Encoded as a sum: 1 for down, 10 for right, 20 for left in right-to-left layouts.
            // Example: down and right give 11, the combined hint with a down-right arrow.
            int hintId = ViewCompat.canScrollVertically(tblVertical, 1) ? 1 : 0;
            hintId += ViewCompat.canScrollHorizontally(tblTitlesHorizontal, 1) ? 10 : 0;
            if(getView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
                hintId += ViewCompat.canScrollHorizontally(tblTitlesHorizontal, -1) ? 20 : 0;
            if(hintId == 0)
                return;
            TextView lblHintInfo = (TextView) scrollHintPanel.findViewById(R.id.lblHintInfo);
            switch (hintId) {
                case 1:
                    lblHintInfo.setText(R.string.scroll_hint_vertical);
                    ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.down_arrow);
                    break;
                case 10:
                    lblHintInfo.setText(R.string.scroll_hint_horizontal);
                    ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.right_arrow);
                    break;
                case 20:
                    lblHintInfo.setText(R.string.scroll_hint_horizontal);
                    ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(R.drawable.left_arrow);
                    break;
                case 11:
                case 21:
                    lblHintInfo.setText(R.string.scroll_hint_both);
                    ((ImageView) scrollHintPanel.findViewById(R.id.imgHint)).setImageResource(hintId == 11 ? R.drawable.array_down_right : R.drawable.array_down_left);
                    break;
            }
            // Marked as shown before the panel is added, so the hint appears once even if it is
            // removed right away.
            scrollableHintWasShown = true;

            final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);

            scrollHintPanel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The panel consumes the first touch and removes itself.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pnlOverlay.removeView(scrollHintPanel);
                        scrollHintPanel.setOnTouchListener(null);
                        return true;
                    }
                    return false;
                }
            });

            pnlOverlay.addView(scrollHintPanel, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));

            pnlOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pnlOverlay.removeView(scrollHintPanel);
                    scrollHintPanel.setOnTouchListener(null);
                }
            }, 3000);
        }
    }
    /**
     * Shows the 'other' hint over the activity. Repeated calls reuse the one panel and restart its
     * 3 second timer.
     */
    private void showOtherOverlayHint(String hintText){
        if(TextUtils.isEmpty(hintText))
            return;

        final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);

        otherHintOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    pnlOverlay.removeView(otherHintOverlay);
                    otherHintOverlay.setOnTouchListener(null);
                    return true;
                }
                return false;
            }
        });
        ((TextView)otherHintOverlay.findViewById(R.id.lblHintText)).setText(hintText);
        // One hide runnable is created and reused, so removeCallbacks can cancel the timer that is
        // pending.
        if(otherHintOverlayHideRunnable == null){
            otherHintOverlayHideRunnable = new Runnable() {
                @Override
                public void run() {
                    pnlOverlay.removeView(otherHintOverlay);
                    otherHintOverlay.setOnTouchListener(null);
                }
            };
        }
        // Added only when it is not already attached, so the same view is never added twice.
        if(otherHintOverlay.getParent() == null) {
            pnlOverlay.addView(otherHintOverlay, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            ));
        }
        otherHintOverlayHideHandler.removeCallbacks(otherHintOverlayHideRunnable);
        otherHintOverlayHideHandler.postDelayed(otherHintOverlayHideRunnable, 3000);
    }

    /**
     * Mirrors horizontal scrolling between the table body and the top title strip.
     */
    public ExtHorizontalScrollView.ScrollListener syncHorizontalScrollers = new ExtHorizontalScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(View sender, int scrollX, int scrollY, int oldX, int oldY) {
            // Events that don't change X, such as vertical-only moves, are ignored.
            if(scrollX == oldX)
                return;
            switch (sender.getId()){
                case R.id.tblHorizontal:{
                    tblTitlesHorizontal.scrollTo(scrollX, scrollY);
                    break;
                }
                case R.id.tblTitlesHorizontal:{
                    tblHorizontal.scrollTo(scrollX, scrollY);
                    break;
                }
            }
        }
    };
}
