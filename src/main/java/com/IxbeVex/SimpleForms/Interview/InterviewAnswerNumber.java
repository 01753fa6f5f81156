/*
 * Shows a number question as a list of numeric options (ranges, an exact-value entry, a decline
 * option) and stores the checked options as the question's answer. updateFragment fills the
 * adapter from the saved answer or the question's variants, item clicks go through itemSelected,
 * and saveAnswerIfCorrect maps a typed exact value onto a range and validates. Progress reaches
 * the host as QuestionHandler messages (QUESTION_READY, VALIDATE_ANSWER). If updateFragment is
 * called before the list view exists, it sets a flag and onResume runs it later. A scroll hint
 * overlay appears once when the list can scroll further down.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.FieldOptionLog;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.NumberQuest;
import com.IxbeVex.SimpleForms.model.form.NumberFieldOption;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class InterviewAnswerNumber extends InterviewBaseFragment
        implements AdapterView.OnItemClickListener
{
    final String TAG = "SF_IAnswerNumber";

    /**
     * Bundle keys written in onSaveInstanceState; SHOW_VALIDATION and SCROLLABLE_SHOWN are read
     * back in onCreateViewWithCustomTheme.
     */
    private final String IS_RESTART = "IS_RESTART";
    private final String SHOW_VALIDATION = "SHOW_VALIDATION";
    private final String SCROLLABLE_SHOWN = "SCROLLABLE_SHOWN";

    /**
     * Set when updateFragment runs before rootAnswersList exists, so onResume can rebuild the list
     * once the view is ready.
     */
    boolean             needUpdateFragment            = false;
    protected NumberQuest      Question;
    /**
     * Null until it is taken from a previous answer or filled from Question.getVariants() in
     * updateFragment; itemSelected clears checks across this whole list, not just the visible
     * adapter rows.
     */
    protected List<NumberFieldOption>  incomeAnswers = null;
    protected AdapterAnswersNumber    adapter;

    protected boolean oneItemSelectionMode = true;
    /**
     * Turned on by the first validating save; after that every selection re-validates so the error
     * text follows the user's changes.
     */
    protected boolean showValidationRunTime = false;
    protected boolean scrollableHintWasShown = false;

    /**
     * Adapter position of the checked exact-value row being edited, or -1 when none is.
     */
    public int currentOtherValuePosition = -1;

    private boolean isFastMode;

    /**
     * Static, so the one-second debounce is shared by every instance of this fragment.
     */
    static long blockButtonTimer; // for block speed clicking on Next panel button

    protected ListView rootAnswersList;
    protected IKeyboardOverlay   keyboardOverlay;
    protected View scrollHintPanel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogManager.v(TAG, "Create fragment");
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Create layout container
        rootAnswersList = (ListView) inflater.inflate(R.layout.answer_number, container, false);

        // Inflated without a parent; showScrollableHint attaches it to the activity's pnlOverlay.
        scrollHintPanel = inflater.inflate(R.layout.scroll_hint_overlay, null);

        rootAnswersList.setOnItemClickListener(this);
        rootAnswersList.setItemsCanFocus(true);

        if (savedInstanceState != null)
        {
            showValidationRunTime = savedInstanceState.getBoolean(SHOW_VALIDATION, false);
            scrollableHintWasShown = savedInstanceState.getBoolean(SCROLLABLE_SHOWN, false);
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
        }

        // Set income answers
        if (Question != null)
        {
            // Reusing the stored answer keeps earlier checked states and exact values instead of
            // showing fresh variants.
            if (Question.isAnswered())
            {
                incomeAnswers = Question.getAnswer();
            }
        }

        // Create adapter
        adapter = new AdapterAnswersNumber(getActivity(), R.layout.answer_number_item, mInflater);
        rootAnswersList.setAdapter(adapter);

        return rootAnswersList;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Check need update
        if (needUpdateFragment == true) updateFragment();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity may not provide a keyboard overlay, in which case no Next panel is
        // shown.
        if (activity instanceof IKeyboardOverlay) keyboardOverlay = (IKeyboardOverlay) activity;
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Removes the Next panel, the soft keyboard and any scroll hint so none of them stay on
        // screen after the fragment leaves.
        if (keyboardOverlay != null) keyboardOverlay.setKeyboardHelpPanel(null);
        InputMethodManager m = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(rootAnswersList.getWindowToken(), 0);

        RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);
        pnlOverlay.removeView(scrollHintPanel);
    }

    @Override
    void updateFragment()
    {
        if (rootAnswersList == null)
        {
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;

        // Clearing first keeps repeated calls, such as from setRespondentViewMode, from adding
        // duplicate rows.
        adapter.clear();
        adapter.itemClickListener = this;

        // Set income answers
        if (incomeAnswers == null)
            incomeAnswers = Question.getVariants();

        boolean showRange = Question.getShowRange();

        for (NumberFieldOption item : incomeAnswers)
        {
            // Range options appear only when the question shows ranges, while exact and decline
            // options always qualify; hidden options never appear, and in respondent or kiosk mode
            // an option must also be marked for the respondent. Example: with showRange false, a
            // range "10–20" is skipped but the exact entry is added.
            if ((showRange || item.isExact || item.isDecline) && !item.hideFromUser && (!(isRespondentViewMode || isKioskMode) || item.isShowRespondent()))
            {
                adapter.add(item);
            }
        }

        // Fast mode needs both the field and the app settings to allow it.
        isFastMode = Question.getField().allowFastFill() && App.getApplicationSettings().getFastFillEnable();

        if (keyboardOverlay != null)
        {
            if (!isRespondentViewMode)
            {
                View nextButton = mInflater.inflate(R.layout.answer_next_overlay,
                        rootAnswersList, false);
                ((Button)nextButton.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        long currentTime = System.currentTimeMillis();
                        // Example: taps at 5000 ms and 5600 ms are 600 ms apart, so the second is
                        // ignored; a tap at 6100 ms would pass.
                        if (currentTime - blockButtonTimer < 1000) return;
                        blockButtonTimer = currentTime;
                        QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
                    }
                });
                keyboardOverlay.setKeyboardHelpPanel(nextButton);
            }
            else
            {
                // In respondent view the Next panel is removed rather than left over from
                // interviewer mode.
                keyboardOverlay.setKeyboardHelpPanel(null);
            }
        }

        checkScrollableHint();

        // Tells the host the list is built and the question can be shown.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }


    @Override
    public void setQuestionItem(IQuestItem q)
    {
        Question = (NumberQuest) q;
    }

    @Override
    public String getQuestionFieldId()
    {
        return Question.getId();
    }

    @Override
    public boolean saveAnswerIfCorrect(boolean ignore_validation)
    {
        // Before the view is created there is no adapter, so nothing can be read and no answer is
        // saved.
        if (Question == null || adapter == null) return false;

        List<NumberFieldOption> checkedItems = new ArrayList<NumberFieldOption>();
        int checkCount = 0;
        NumberFieldOption exactItem = null;

        if (!ignore_validation) showValidationRunTime = true;

        // Get data from adapter
        for (int i = 0; i< adapter.getCount(); i++)
        {
            NumberFieldOption aObj = adapter.getItem(i);
            if (aObj.isChecked)
            {
                checkCount++;
                checkedItems.add(aObj);
                if (aObj.isExact) exactItem = aObj;
            }
        }


        // Set exact range
        if (exactItem != null)
        {
            // Reset so a range found for an earlier value does not remain after the value changes.
            exactItem.exactRangeId = null;
            Integer exactValue = exactItem.getExactValueAsInt();

            // Values below zero are never matched, so exactRangeId stays null and validation
            // reports the value as out of range.
            if (exactValue > -1)
            {
                for (NumberFieldOption one : Question.getVariants())
                {
                    // A -1 bound means open-ended, and the first matching variant wins. Example:
                    // variants [-1..10], [11..20], [21..-1]; an exact value of 15 fails the first
                    // test, matches the second, and 25 matches only the third through the open
                    // upper bound.
                    if ((one.valueFrom == -1 && exactValue <= one.valueTo)
                            || (exactValue >= one.valueFrom && exactValue <= one.valueTo)
                            || (exactValue >= one.valueFrom && one.valueTo == -1 && one.valueFrom > -1)
                       )
                    {
                        exactItem.exactRangeId = one.value;
                        break;
                    }
                }
            }
        }


        if (!ignore_validation)
        {
            // Validate exact
            if (exactItem != null && (exactItem.exactRangeId == null || TextUtils.isEmpty(exactItem.exactRangeId)))
            {
                showError(getString(R.string.exact_not_in_range));
                return false;
            }

            // Validate
            if (checkCount < 1)
            {
                showError(getString(R.string.check_one_variant));
                return false;
            }
            // An empty message clears any earlier error once both checks pass.
            showError("");
        }

        // Set answer
        Question.setAnswer(checkedItems);
        return Question.isAnswered();
    }

    @Override
    void setRespondentViewMode(boolean isRespondentViewMode)
    {
        this.isRespondentViewMode = isRespondentViewMode;
        // Row visibility and the Next panel depend on this mode, so the list is rebuilt.
        updateFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        // Writes the current selection into the question without validation, so a recreated
        // fragment restores it through Question.getAnswer().
        saveAnswerIfCorrect(true);
        outState.putBoolean(IS_RESTART, true);
        outState.putBoolean(SHOW_VALIDATION, showValidationRunTime);
        outState.putBoolean(SCROLLABLE_SHOWN, scrollableHintWasShown);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        LogManager.v(TAG, "Item clicked");
        itemSelected(position);
    }

    public void itemSelected(int position)
    {
        NumberFieldOption aObj = adapter.getItem(position);
        // In single-choice mode every checked option is unchecked and logged before the clicked
        // one is toggled.
        if (oneItemSelectionMode)
        {
            for (NumberFieldOption item : incomeAnswers)
            {
                if (item.isChecked == true)
                {
                    item.isChecked = false;
                    mInterview.addOptionLog(Question.getId(), new FieldOptionLog(item.value, null, item.isChecked));
                }
            }
        }

        // Read after the clearing loop, so in single-choice mode it reflects the item as the loop
        // left it.
        boolean checkedNewValue = !aObj.isChecked;
        aObj.isChecked = checkedNewValue;
        mInterview.addOptionLog(Question.getId(), new FieldOptionLog(aObj.value, null, aObj.isChecked));

        // A newly checked exact row needs typed input, so the adapter is asked to open the
        // keyboard; any other change hides it.
        if (aObj.isExact && checkedNewValue)
        {
            currentOtherValuePosition = position;
            adapter.needShowKeyboard = true;
        }
        else
        {
            currentOtherValuePosition = -1;
            InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            m.hideSoftInputFromWindow(rootAnswersList.getWindowToken(), 0);
        }
        adapter.notifyDataSetChanged();

        // Fast mode moves on at once after a non-exact option is checked; an exact option waits
        // for the typed value.
        if (!isRespondentViewMode &&
                isFastMode && checkedNewValue && !aObj.isExact)
        {
            QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER, Question.getId()));
        }

        if (showValidationRunTime)
        {
            saveAnswerIfCorrect(false);
        }
    }

    /**
     * Waits for the list's first layout with non-zero height; if it can scroll down, the hint is
     * posted after 100 ms, otherwise any pending hint is cancelled. The listener removes itself
     * through a delayed post rather than inside its own callback.
     */
    private View.OnLayoutChangeListener answerListShowWaiter = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            if ((bottom - top) > 0)
            {
                if (ViewCompat.canScrollVertically(rootAnswersList, 1))
                {
                    getView().postDelayed(showScrollableHint, 100);
                }
                else
                {
                    getView().removeCallbacks(showScrollableHint);
                }

                getView().postDelayed(new Runnable()
                {
                    @Override public void run() { rootAnswersList.removeOnLayoutChangeListener(answerListShowWaiter); }
                }, 100);
            }
        }
    };

    /**
     * Marks the hint as shown, adds the overlay over the whole panel, and removes it on the first
     * touch-down or after 3000 ms, whichever comes first.
     */
    private Runnable showScrollableHint = new Runnable()
    {
        @Override
        public void run()
        {
            View root = getView();

            // The fragment's view may be gone by the time this delayed task runs.
            if (root == null)
                return;

            root.removeCallbacks(showScrollableHint);

            scrollableHintWasShown = true;
            rootAnswersList.removeOnLayoutChangeListener(answerListShowWaiter);

            final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);

            View.OnTouchListener o = new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        pnlOverlay.removeView(scrollHintPanel);
                        scrollHintPanel.setOnTouchListener(null);
                        return true;
                    }
                    return false;
                }
            };
            scrollHintPanel.setOnTouchListener(o);


            pnlOverlay.addView(scrollHintPanel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            pnlOverlay.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A touch may already have removed the hint, so it is removed only while still
                    // attached to this overlay.
                    if (scrollHintPanel.getParent() == pnlOverlay)
                    {
                        pnlOverlay.removeView(scrollHintPanel);
                    }
                    scrollHintPanel.setOnTouchListener(null);

                }
            }, 3000);
        }
    };

    private void checkScrollableHint()
    {
        // Once the hint has been shown, including before a restart, the layout listener is not
        // added again.
        if (scrollableHintWasShown) return;

        rootAnswersList.addOnLayoutChangeListener(answerListShowWaiter);
    }
}
