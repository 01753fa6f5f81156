/*
 * Shows a multiple-choice question as a list of options, tracks how many are checked, and enforces
 * the question's minimum and maximum when the answer is saved. updateFragment builds the list from
 * the question's variants or its earlier answer. It applies pre-checked and excluder states, fills
 * the selection hint panel, and sends QUESTION_READY through QuestionHandler; if the view does not
 * exist yet it defers itself to onResume. Taps go through onItemClick to itemSelected, which
 * toggles options, logs each change to mInterview, keeps SelectedCount in step, and may ask for
 * confirmation before an excluder clears other choices. Two overlays on the activity's pnlOverlay,
 * a one-time scroll hint and an "other" text hint, go away on touch or after 3 seconds.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.ForceExcluder;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.CheckQuest;
import com.IxbeVex.SimpleForms.model.FieldOptionLog;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the list's item-click listener and is also handed to the adapter as itemClickListener,
 * so taps from both places reach itemSelected.
 */
public class InterviewAnswerCheck extends InterviewBaseFragment implements AdapterView.OnItemClickListener {

    protected ListView AnswersList;
    protected AdapterAnswersCheck adapter;
    protected CheckQuest Question;
    final String TAG = "SF_IAnswerCheck";
    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in
     * onCreateViewWithCustomTheme.
     */
    private final String IS_RESTART = "IS_RESTART";
    private final String SHOW_VALIDATION = "SHOW_VALIDATION";
    private final String SCROLLABLE_SHOWN = "SCROLLABLE_SHOWN";
    private final String SCROLL_POSITION = "SCROLL_POSITION";
    protected View rootView;
    protected View infoPanel;
    protected View scrollHintPanel;
    protected View otherHintOverlay;
    /**
     * Set only when the activity implements IKeyboardOverlay; while it is null, updateFragment
     * installs no Next button panel.
     */
    protected IKeyboardOverlay keyboardOverlay;
    boolean needUpdateFragment = false; // флаг -- нужно ли обновить фрагмент в onResume(), так как updateFragment() был вызван до создания view
    /**
     * Options to list: the question's stored answer if it was already answered when the view was
     * created, otherwise all variants on the first updateFragment. Once non-null it is reused by
     * later updates.
     */
    protected List<Option> incomeAnswers = null;
    /**
     * Set true in updateFragment when min and max are both 1 and never set back to false; it makes
     * the list behave like radio buttons.
     */
    protected boolean oneItemSelectionMode = false;
    /**
     * Becomes true after the first real validation attempt (saveAnswerIfCorrect(false)). From then
     * on, too few selections also turn the panel red, not only too many.
     */
    protected boolean showValidationRunTime = false;
    protected boolean scrollableHintWasShown = false;
    /**
     * Restored from saved state and scrolled to once the adapter is first attached.
     */
    private int firstVisiblePosition = 0;
    /**
     * Running count of checked options. updateFragment recounts it in full; itemSelected and the
     * clear button adjust it step by step.
     */
    protected int SelectedCount = 0;
    /**
     * When true, a selection that leaves at least one option checked asks right away for
     * validation and moving on.
     */
    private boolean isFastMode;

    // шаблон для обновления отображения при поиске по вариантам
    private CheckQuest.onUpdateSearchListener updateSearchFilter = new CheckQuest.onUpdateSearchListener() {
        @Override
        public void updateSearch(String filter) {
            // The shared empty view shows one message when the variant list is empty and another
            // when a non-empty filter hides every option; the adapter is then re-filtered.
            TextView empty = (TextView) rootView.findViewById(android.R.id.empty);
            empty.setText(TextUtils.isEmpty(filter) ? R.string.empty_answers_list : R.string.empty_answers_filtered_list);
            LogManager.v(TAG, "Search text: '" + filter + "'");
            adapter.updateFilter(filter);
        }
    };

    /**
     * Static, so the 1000 ms Next debounce is shared by every instance of this fragment: taps at
     * 5000 ms and 5600 ms mean the second is ignored.
     */
    static long blockButtonTimer = 0;
    /**
     * Registered by checkScrollableHint; it decides whether to show the scroll hint once the list
     * has a real size.
     */
    private View.OnLayoutChangeListener answerListShowWaiter = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layouts with zero height are skipped, because whether the list can scroll cannot be
            // judged before it has a height.
            if(bottom - top > 0){
                // если список можно прокрутить вниз, показываем подсказку
                if (ViewCompat.canScrollVertically(AnswersList, 1)) {
                    // The 100 ms delay lets layout settle; another layout pass before the listener
                    // is removed can re-post or cancel the hint, so the last result wins.
                    getView().postDelayed(showScrollableHint, 100);
                }else {
                    getView().removeCallbacks(showScrollableHint);
                }

                // снимаем этот слушатель после первой раскладки списка
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnswersList.removeOnLayoutChangeListener(answerListShowWaiter);
                    }
                }, 100);
            }
        }
    };

    private Runnable showScrollableHint = new Runnable() {
        @Override
        public void run() {

            // The fragment's view may be gone by the time this delayed task runs.
            View answerView = getView();
            if (answerView == null)
                return;

            // Drops any other pending copy so the hint is added only once.
            answerView.removeCallbacks(showScrollableHint);

            AnswersList.removeOnLayoutChangeListener(answerListShowWaiter);
            // Saved in state, so after recreation checkScrollableHint does not show the hint
            // again.
            scrollableHintWasShown = true;
            final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);

            // скрываем по тапу куда можно
            View.OnTouchListener touchListener = new View.OnTouchListener() {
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
            scrollHintPanel.setOnTouchListener(touchListener);

            // Full-screen layout params let a tap anywhere over the hint dismiss it.
            pnlOverlay.addView(scrollHintPanel, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // Auto-removal after 3000 ms; whichever comes first, a touch or this timeout, takes
            // the panel down.
            pnlOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pnlOverlay.removeView(scrollHintPanel);
                    scrollHintPanel.setOnTouchListener(null);
                }
            }, 3000);
        }
    };

    public InterviewAnswerCheck() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager.v(TAG, "Create fragment");
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container,
                                            Bundle savedInstanceState) {
        // Inflated without a parent; the two overlay views below are inflated once here and reused
        // every time a hint is shown.
        rootView = inflater.inflate(R.layout.answer_check, null);
        scrollHintPanel = inflater.inflate(R.layout.scroll_hint_overlay, null);
        otherHintOverlay = inflater.inflate(R.layout.answer_check_other_overlay, null);

        AnswersList = (ListView) rootView.findViewById(R.id.lvCheckAnswers);

        // назначаем обработчик нажатия на ответ и поле чтобы получала фокус
        AnswersList.setOnItemClickListener(this);
        AnswersList.setItemsCanFocus(true);

        AnswersList.setEmptyView(rootView.findViewById(android.R.id.empty));

        // Pulls the info panel out of rootView and registers it with setErrorView.
        InflateAnswerInfo(rootView);

        adapter = new AdapterAnswersCheck(getActivity(), R.layout.answer_check_item, inflater);

        if (savedInstanceState != null) {
            showValidationRunTime = savedInstanceState.getBoolean(SHOW_VALIDATION, false);
            scrollableHintWasShown = savedInstanceState.getBoolean(SCROLLABLE_SHOWN, false);
            // Restores the base class's question index under a literal key that matches the one
            // written in onSaveInstanceState.
            QuestionIndex = savedInstanceState.getInt("QUESTION_INDEX");
            firstVisiblePosition = savedInstanceState.getInt(SCROLL_POSITION);
        }

            // Question must already be set through setQuestionItem for this to apply. When it was
            // answered, incomeAnswers becomes the stored answer rather than all variants, and
            // updateFragment lists options from it.
            if (Question != null && Question.isAnswered())
                incomeAnswers = Question.getAnswer();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needUpdateFragment)
            updateFragment();

        // With -1 no new dialog is opened; only a ForceExcluder already held by the
        // FragmentManager, for example after recreation, gets its confirm callback reattached to
        // this instance.
        showOrRestoreForceDialog(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IKeyboardOverlay) {
            keyboardOverlay = (IKeyboardOverlay) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Any exception in this cleanup is logged instead of thrown, so detach always completes.
        try {
            if (keyboardOverlay != null)
                keyboardOverlay.setKeyboardHelpPanel(null);
            // удаляем подсказку о прокрутке списка
            ((RelativeLayout) getActivity().findViewById(R.id.pnlOverlay)).removeView(scrollHintPanel);
            // Unregisters the search listener so the question stops calling into this fragment's
            // views.
            Question.removeUpdateSearchListener(updateSearchFilter);
        } catch (Exception ex) {
            LogManager.e(TAG, "Error on detach from activity", ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    void updateFragment() {
        // Without a view there is nothing to fill; the flag makes onResume run this again.
        if (rootView == null) {
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;

        boolean hasExcluder = false;
        SelectedCount = 0;
        // Count and adapter are reset so repeated calls rebuild from scratch instead of adding
        // duplicates.
        adapter.clear();

        adapter.itemClickListener = this;
        adapter.QuestionHandler = QuestionHandler;
        if (incomeAnswers == null)
            incomeAnswers = Question.getVariants();
        // Integer getters are unboxed here; min = max = 1 switches both fragment and adapter to
        // single choice.
        if (Question.getMin() == 1 && Question.getMax() == 1) {
            oneItemSelectionMode = true;
            adapter.oneItemSelectionMode = true;
        }

        // Pre-checked options are forced on and logged; the !getChecked guard stops repeated
        // updates from logging them again.
        for(Option o : Question.getVariants()){
            if(o.isPreChecked() && !o.getChecked()) {
                o.setChecked(true);
                mInterview.addOptionLog(Question.getId(), (new FieldOptionLog(o.getValue(), null, true)));
            }
        }


        // In respondent or kiosk mode only options marked for the respondent are listed, but every
        // option in incomeAnswers is counted, so a hidden checked option still adds to
        // SelectedCount.
        for (Option o : incomeAnswers) {
            if ((!isRespondentViewMode && !isKioskMode) || o.isShowRespondent())
                adapter.add(o);

            if (o.getChecked()) {
                SelectedCount++;

                if (o.getIsExcluder())
                    hasExcluder = true;
            }
        }
        // A checked excluder disables every option that is not checked.
        if (hasExcluder) {
            for (Option o : incomeAnswers) {
                if (!o.getChecked())
                    o.isDisabled = true;
            }
        }
        // Calls InflateAnswerInfo again, which re-registers the panel with setErrorView; a new
        // panel is inflated only when none exists.
        if (infoPanel == null || infoPanel.getParent() == null)
            InflateAnswerInfo(null);

        // добавляем обработчик на изменение отображаемого листа вариантов
        Question.addUpdateSearchListener(updateSearchFilter);

        if (oneItemSelectionMode) {
            // Hidden for single choice; updateSelectedHint may show it again once validation is
            // visible.
            infoPanel.setVisibility(View.GONE);
            ((TextView) infoPanel.findViewById(R.id.lblSelectHint)).setText(getResources().getString(R.string.check_one_variant));

        } else {
            // Hint text comes from min and max compared with the total number of variants; a later
            // matching rule overrides an earlier one. With 5 variants, min 2 and max 2 give
            // "exactly 2"; min 1 and max 5 give "not less 1".
            int totalCount = Question.getVariants().size();
            String s = "";
            if (Question.getMin() == 0 && Question.getMax() == totalCount)
                s = getString(R.string.check_any_number);

            // equals rather than == because both sides are Integer objects, and == would compare
            // references.
            if (Question.getMax().equals(Question.getMin()))
                s = getString(R.string.check_exactly) + " " + Question.getMin();

            if (Question.getMin() > 0 && Question.getMax() >= totalCount)
                s = getString(R.string.check_not_less) + " " + Question.getMin();

            if (Question.getMin() == 0 && Question.getMax() < totalCount)
                s = getString(R.string.check_not_more) + " " + Question.getMax();

            // Range case, for example 6 variants with min 2 and max 4 gives "from 2 to 4".
            if (Question.getMin() > 0 && Question.getMax() < totalCount && !Question.getMax().equals(Question.getMin()))
                s = getString(R.string.check_from) + " " + Question.getMin() + " " + getString(R.string.check_to) + " " + Question.getMax();

            ((TextView) infoPanel.findViewById(R.id.lblSelectHint)).setText(s);
            // Hidden here; updateSelectedHint, called below, shows them again.
            infoPanel.findViewById(R.id.lblSelectedCount).setVisibility(View.INVISIBLE);
            infoPanel.findViewById(R.id.btnClearSelection).setVisibility(View.INVISIBLE);
            infoPanel.setVisibility(View.VISIBLE);
        }

        // On the first call the adapter is attached and, after 100 ms so the rows exist, the list
        // scrolls to the restored position; later calls only refresh.
        if (AnswersList.getAdapter() == null) {
            AnswersList.setAdapter(adapter);
            AnswersList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnswersList.smoothScrollToPosition(firstVisiblePosition);
                }
            }, 100);

        } else {
            adapter.notifyDataSetChanged();
        }
        updateSelectedHint();

        // Fast fill needs both the field's permission and the global setting.
        isFastMode = Question.getField().allowFastFill() && App.getApplicationSettings().getFastFillEnable();

        if (keyboardOverlay != null) {
            if (!isRespondentViewMode) {
                // The Next button is placed in the keyboard help panel; respondent view gets no
                // panel.
                View buttons = mInflater.inflate(R.layout.answer_next_overlay, (ViewGroup) rootView, false);

                Button btnNext = (Button) buttons.findViewById(R.id.btnNext);
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long timeNow = System.currentTimeMillis();
                        // Ignores a tap within 1000 ms of the previous one.
                        if (timeNow - blockButtonTimer < 1000)
                            return;
                        blockButtonTimer = timeNow;

                        // Validation is requested through the handler with the question id rather
                        // than by calling saveAnswerIfCorrect directly.
                        QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER,
                                Question.getId()));
                    }
                });

                keyboardOverlay.setKeyboardHelpPanel(buttons);
            } else {
                keyboardOverlay.setKeyboardHelpPanel(null);
            }
        }

        checkScrollableHint();

        // Sent last, after the list, hint panel and keyboard panel are set up.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    @Override
    public void setQuestionItem(IQuestItem item) {
        // The item must be a CheckQuest, or the cast throws ClassCastException.
        Question = (CheckQuest) item;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    /**
     * Refreshes the count label, the clear button and the panel background from SelectedCount and
     * the question's bounds.
     */
    protected void updateSelectedHint() {
        if (infoPanel == null || infoPanel.getParent() == null)
            InflateAnswerInfo(null);

        if(infoPanel == null)
            return;

        // In single choice, once validation is visible, the panel is hidden exactly when one
        // option is selected and shown otherwise so the error can be seen.
        if (Question.getMax() == 1 && Question.getMin() == 1) {
            if (showValidationRunTime)
                infoPanel.setVisibility(SelectedCount == 1 ? View.GONE : View.VISIBLE);
        }

        View btnClearSelection = infoPanel.findViewById(R.id.btnClearSelection);
        final TextView lblSelectedCount = (TextView) infoPanel.findViewById(R.id.lblSelectedCount);
        if (Question.getMax() == 1 && Question.getMin() == 1) {
            btnClearSelection.setVisibility(View.INVISIBLE);
        } else {
            btnClearSelection.setVisibility(View.VISIBLE);
        }
        lblSelectedCount.setVisibility(View.VISIBLE);
        lblSelectedCount.setText(String.format(getString(R.string.checkedFormat), SelectedCount));
        // Clearing is disabled when nothing is selected.
        btnClearSelection.setEnabled(SelectedCount > 0);

        // Red for more than max at any time, and for fewer than min only after validation. With
        // min 2 and max 3: 1 selected is gray before validation and red after; 4 selected is
        // always red.
        if (SelectedCount > Question.getMax() || (showValidationRunTime && SelectedCount < Question.getMin())) {
            infoPanel.setBackgroundResource(R.color.redError);
        } else {
            infoPanel.setBackgroundResource(R.color.gray_background);
        }

        final TextView lblSelectHint = (TextView) infoPanel.findViewById(R.id.lblSelectHint);
        final LinearLayout pnlSelectHint = (LinearLayout) infoPanel.findViewById(R.id.pnlSelectHint);
        // The 10 ms delay lets measured widths become available; the layout only switches from
        // vertical to horizontal, never back.
        pnlSelectHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                // если подсказка и счётчик помещаются в одну строку, располагаем их горизонтально
                if (lblSelectHint.getMeasuredWidth() + lblSelectedCount.getMeasuredWidth() <
                        pnlSelectHint.getMeasuredWidth() &&
                        pnlSelectHint.getOrientation() == LinearLayout.VERTICAL)
                    pnlSelectHint.setOrientation(LinearLayout.HORIZONTAL);
            }
        }, 10);
    }

    /**
     * With fillAnswer true, whatever is checked is stored without checks, as onSaveInstanceState
     * does. With false it validates first and returns false on failure. Otherwise it returns
     * Question.isAnswered() after storing.
     */
    @Override
    public boolean saveAnswerIfCorrect(boolean fillAnswer) {
        if (Question == null)
            return false;
        boolean hasExcluder = false;

        Option lastOther = null;
        boolean needOtherWarning = false;

        ArrayList<Option> answers = new ArrayList<Option>();
        if (!fillAnswer)
            showValidationRunTime = true;

        Option currentOption = null;
        // Walks every variant, not the adapter, so filtered or hidden options count too.
        for (int i = 0; i < Question.getVariants().size(); i++) {
            currentOption = Question.getVariants().get(i);
            if (currentOption.getChecked()) {
                answers.add(currentOption);
                hasExcluder |= currentOption.getIsExcluder();
                // Only the first checked "other" option with invalid text is kept, for the hint
                // and the scroll.
                if (!needOtherWarning && currentOption.getOther() && currentOption.isOtherInvalid()) {
                    lastOther = currentOption;
                    needOtherWarning = true;
                }
            }
        }

        // && binds tighter than ||, so validation fails if an "other" text is invalid, or if no
        // excluder is checked and the count is outside [min, max]. A lone checked excluder passes
        // even when min is 2.
        if (!fillAnswer && (needOtherWarning || !hasExcluder && (answers.size() < Question.getMin() || answers.size() > Question.getMax()))) {
            updateSelectedHint();
            adapter.notifyDataSetChanged();

            if (lastOther != null) {
                showOtherOverlayHint(lastOther.getOtherHint(getActivity()));

                int unblockOtherPosition = adapter.getPosition(lastOther);
                AnswersList.smoothScrollToPosition(unblockOtherPosition);
            }
            return false;
        }



        // Reached with fillAnswer true even when the selection breaks the bounds or is empty.
        Question.setAnswer(answers);

        return Question.isAnswered();
    }

    @Override
    void setRespondentViewMode(boolean mode) {
        isRespondentViewMode = mode;
        updateFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        // Checked options are stored on the question before the state is written, so they survive
        // recreation; passing true avoids turning on the validation display.
        saveAnswerIfCorrect(true);
        outState.putBoolean(IS_RESTART, true);
        outState.putBoolean(SHOW_VALIDATION, showValidationRunTime);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        outState.putBoolean(SCROLLABLE_SHOWN, scrollableHintWasShown);
        outState.putInt(SCROLL_POSITION, AnswersList.getFirstVisiblePosition());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        LogManager.v(TAG, "Item clicked");
        itemSelected(i, false);
    }

    /**
     * i is a position in the adapter, which may be filtered. forceMode true skips the excluder
     * confirmation, as the dialog's confirm callback does.
     */
    public void itemSelected(int i, boolean forceMode) {
        LogManager.v(TAG, "Item selected start " + i);
        Option o = adapter.getItem(i);

        if (o.isDisabled)
            return;

        boolean selected;
        // Pre-checked options cannot be toggled: selected just reflects their current state, but
        // the "other" keyboard handling below still runs.
        if (o.isPreChecked()) {
            selected = o.getChecked().booleanValue();
        } else {
            // Single choice clears every checked option and logs each one first. Tapping the
            // option that is already checked therefore unchecks it, then selected = !false sets it
            // again, so a second tap never clears it.
            if (oneItemSelectionMode) {
                for (Option or : incomeAnswers) {
                    if (or.getChecked()) {
                        or.setChecked(false);
                        mInterview.addOptionLog(Question.getId(), (new FieldOptionLog(or.getValue(), null, false)));
                    }
                }
                SelectedCount = 0;
            }
            // Keyboard state is reset here and set again below only for a selected "other" option.
            adapter.selectedItem = -1;
            adapter.needShowKeyboard = false;
            selected = !o.getChecked();

            if (o.getIsExcluder() && !oneItemSelectionMode) {
                // Confirmation is needed when other choices would be lost: more than one checked,
                // or exactly one that is not this excluder. With only the excluder itself checked,
                // unchecking it needs no dialog.
                if (!forceMode && (SelectedCount > 1 || (SelectedCount == 1 && !o.getChecked()))) {
                    showOrRestoreForceDialog(i);
                    return;
                }

                // Uses the adapter's original list, including filtered-out options, matched by
                // value. Checking the excluder disables and unchecks all others; unchecking it
                // enables them again.
                for (Option or : adapter.getOriginalList()) {
                    if (!or.getValue().equals(o.getValue())) {
                        or.isDisabled = selected;
                        if (or.getChecked()) {
                            or.setChecked(false);
                            mInterview.addOptionLog(Question.getId(), (new FieldOptionLog(or.getValue(), null, false)));
                        }
                    }
                }
                SelectedCount = selected ? 1 : 0;
            } else if (!oneItemSelectionMode) {
                if (selected) {
                    SelectedCount++;
                } else {
                    SelectedCount--;
                }
            } else {
                SelectedCount = selected ? 1 : 0;
            }

            o.setChecked(selected);
            mInterview.addOptionLog(Question.getId(), (new FieldOptionLog(o.getValue(), null, selected)));
        }

        // Remembers the row so the adapter can focus its text field and open the keyboard.
        if (o.getOther() && selected) {
            adapter.selectedItem = i;
            adapter.needShowKeyboard = true;
            showOtherOverlayHint(o.getOtherHint(getActivity()));
        } else {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // Any other tap hides the soft keyboard.
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        updateSelectedHint();
        adapter.notifyDataSetChanged();

        // Если выбран хотя бы 1 вариант,
        // Режим быстрого заполнения,
        // и режим оператора (не респондента),
        // то следующий ответ
        if (!isRespondentViewMode && isFastMode && SelectedCount > 0) {
            boolean otherChecked = false;
            // не переходим дальше, если отмечен вариант "другое" (нужно ввести текст)
            for(int j = 0; j < adapter.getCount(); j++) {
                Option ai = adapter.getItem(j);
                if (ai.getChecked() && ai.getOther()) {
                    otherChecked = true;
                    break;
                }
            }
            // Fast fill moves on only when no checked option still needs "other" text.
            if (!otherChecked)
                QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER,
                        Question.getId()));
        }
        LogManager.v(TAG, "Item selected end " + i);
    }

    /**
     * Looks up a dialog under the tag "ForceExcluder". One that already exists, such as after
     * recreation, has its callback reattached using the position stored on it. Otherwise a new
     * dialog is shown, but only for a real position.
     */
    private void showOrRestoreForceDialog(final int position){
        // показываем диалог или восстанавливаем обработчик уже показанного
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Fragment fmDialog = fm.findFragmentByTag("ForceExcluder");
        if(fmDialog != null && fmDialog instanceof ForceExcluder){
            ForceExcluder restored = (ForceExcluder) fmDialog;
            final int restoredPosition = restored.position;
            restored.setOnConfirmClick(new Runnable() {
                @Override
                public void run() {
                    itemSelected(restoredPosition, true);
                }
            });
        }else if(position != -1) {
            ForceExcluder force = new ForceExcluder(R.string.force_excluder_check);
            force.setOnConfirmClick(new Runnable() {
                @Override
                public void run() {
                    itemSelected(position, true);
                }
            });
            // Stored on the dialog so a found instance can report which row it was for.
            force.position = position;
            force.show(fm, "ForceExcluder");
        }
    }

    private void InflateAnswerInfo(View root) {
        // вынесено в отдельный метод, чтобы вызывать из updateFragment так же как из onCreateView
        if (infoPanel == null) {
            if (root == null)
                root = mInflater.inflate(R.layout.answer_check, null);

            // Detached from its parent layout, so the panel stands alone and can be placed
            // wherever setErrorView puts it.
            infoPanel = root.findViewById(R.id.pnlAnswerInfo);
            ((ViewGroup) root).removeView(infoPanel);

            infoPanel.findViewById(R.id.btnClearSelection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectedCount = 0;

                    // Pre-checked options stay checked and are counted, so after clearing
                    // SelectedCount equals the number of pre-checked options. Every other option
                    // is enabled again, which lifts excluder disabling, and unchecked with a log
                    // entry.
                    for (int i = Question.getVariants().size() - 1; i >= 0; i--) {
                        Option o = Question.getVariants().get(i);
                        if (o.isPreChecked()) {
                            SelectedCount++;
                            continue;
                        }
                        o.isDisabled = false;
                        if (o.getChecked()) {
                            o.setChecked(false);
                            mInterview.addOptionLog(Question.getId(), (new FieldOptionLog(o.getValue(), null, false)));
                        }
                    }

                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

                    updateSelectedHint();
                    adapter.notifyDataSetChanged();
                }
            });
        }
        // указываем панель для отображения ошибок
        setErrorView(infoPanel);
    }

    // однократная подсказка о том, что список можно прокрутить
    private void checkScrollableHint() {
        // Once shown, including before a recreation, the hint is never shown again.
        if (scrollableHintWasShown)
            return;
        // после раскладки списка слушатель покажет подсказку, если список можно прокрутить
        AnswersList.addOnLayoutChangeListener(answerListShowWaiter);
    }

    /**
     * Created once and reused so removeCallbacks can cancel the pending hide; it keeps the overlay
     * panel found on the first call.
     */
    Runnable otherHintOverlayHideRunnable;
    Handler otherHintOverlayHideHandler = new Handler();
    private void showOtherOverlayHint(String text) {

        // Empty hint text shows no overlay.
        if (TextUtils.isEmpty(text)) return;

        final RelativeLayout pnlOverlay = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);

        View.OnTouchListener touchListener = new View.OnTouchListener() {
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
        otherHintOverlay.setOnTouchListener(touchListener);

        TextView tv = (TextView) otherHintOverlay.findViewById(R.id.lblHintText);
        tv.setText(text);

        if (otherHintOverlayHideRunnable == null)
            otherHintOverlayHideRunnable = new Runnable() {
                @Override
                public void run() {
                    pnlOverlay.removeView(otherHintOverlay);
                    otherHintOverlay.setOnTouchListener(null);
                }
            };

        // Added only if not already attached, so a repeat call just updates the text and restarts
        // the timer.
        if (otherHintOverlay.getParent() == null)
            pnlOverlay.addView(otherHintOverlay, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // убираем старый, если вдруг он остался, и перезапускаем
        otherHintOverlayHideHandler.removeCallbacks(otherHintOverlayHideRunnable);
        otherHintOverlayHideHandler.postDelayed(otherHintOverlayHideRunnable, 3000);

    }
}
