/*
 * Shows a rank question as a list of options in a RecyclerView and turns the user's ranking into
 * the question's answer. updateFragment refills the adapter from the question's options and sorts
 * them by rank. In respondent or kiosk view it keeps only options marked for respondents. It also
 * installs a next-button overlay that asks the host to validate through QuestionHandler. A
 * detached info panel, handed to setErrorView, shows how many options remain unranked or how many
 * percent are left, and turns red once a non-silent validation has failed.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.RankQuest;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class InterviewAnswerRank extends InterviewBaseFragment {
    final String TAG = "SF_IAnswerRank";
    /**
     * Bundle keys; only SHOW_VALIDATION and SCROLLABLE_SHOWN are both written and read here,
     * alongside the literal "QUESTION_INDEX".
     */
    private final String IS_RESTART = "IS_RESTART";
    private final String SHOW_VALIDATION="SHOW_VALIDATION";
    private final String SCROLLABLE_SHOWN="SCROLLABLE_SHOWN";
    private final String SCROLL_POSITION="SCROLL_POSITION";
    private final int root_layout= R.layout.answer_rank;

    protected View rootView;
    protected RankQuest Question;
    private AdapterAnswersRank adapter;
    /**
     * Set when updateFragment is called before the view exists, so onResume can replay it.
     */
    boolean needUpdateFragment = false;
    protected View infoPanel;
    protected View scrollHintPanel;
    protected IKeyboardOverlay keyboardOverlay;
    /**
     * Turned on by the first non-silent save and kept across restarts, so the info panel stays red
     * until the ranking is valid.
     */
    protected boolean showValidationRunTime = false;
    protected boolean scrollableHintWasShown = false;
    // Time of the last accepted "next" click, used to ignore fast repeated clicks
    static long blockButtonTimer;



    /**
     * Restored from the bundle when present, otherwise 0.
     */
    private int firstVisiblePosition = 0;


    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_rank, null);
        scrollHintPanel=inflater.inflate(R.layout.scroll_hint_overlay,null);
        // The info panel is built before the adapter exists; its clear-selection listener reads
        // adapter only when clicked.
        InflateAnswerInfo(rootView);
        if (savedInstanceState != null)
        {
            showValidationRunTime  = savedInstanceState.getBoolean(SHOW_VALIDATION,false);
            scrollableHintWasShown= savedInstanceState.getBoolean(SCROLLABLE_SHOWN,false);
            QuestionIndex= savedInstanceState.getInt("QUESTION_INDEX");
            firstVisiblePosition =savedInstanceState.getInt(SCROLL_POSITION);
        }
        RecyclerView recycler = (RecyclerView) rootView.findViewById(R.id.rvAnswers);
        // Starts empty; updateFragment fills it.
        adapter = new AdapterAnswersRank(getActivity(), new ArrayList<RankOption>(), R.layout.answer_rank_item);
        // Every data change refreshes the remaining-count hint.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateSelectedHint(null);
                super.onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                updateSelectedHint(null);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateSelectedHint(null);
                super.onItemRangeChanged(positionStart,itemCount);
            }
        });
        // Gives the adapter a hook that runs the same hint refresh.
        adapter.mUpdateExternalSummary = new Runnable() {
            @Override
            public void run() {
                updateSelectedHint(null);
            }
        };
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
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
    public void setQuestionItem(IQuestItem field) {
        Question = (RankQuest) field;
    }

    @Override
    public String getQuestionFieldId() {
        return Question.getId();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IKeyboardOverlay)
            keyboardOverlay = (IKeyboardOverlay) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the overlay panel and hides the keyboard. Removing the scroll hint throws if
        // pnlOverlay is absent or not a RelativeLayout; that case is only logged.
        if (keyboardOverlay != null)
            keyboardOverlay.setKeyboardHelpPanel(null);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        try {
            ((RelativeLayout) getActivity().findViewById(R.id.pnlOverlay)).removeView(scrollHintPanel);
        } catch (Exception e) {
            LogManager.e(TAG, "Error on detach from activity", e);
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogManager.d(TAG, "SaveInstanceState");
        // A silent save skips validation, so even an incomplete ranking is written to the question
        // before the state is saved.
        saveAnswerIfCorrect(true);
        outState.putBoolean(IS_RESTART, true);
        outState.putBoolean(SHOW_VALIDATION,showValidationRunTime);
        outState.putInt("QUESTION_INDEX", QuestionIndex);
        outState.putBoolean(SCROLLABLE_SHOWN,scrollableHintWasShown);
    }

    @Override
    void updateFragment() {
        if (rootView == null) {
            needUpdateFragment = true;
            return;
        }
        needUpdateFragment = false;
        // The list is cleared and rebuilt on each call, so repeated refreshes do not duplicate
        // options.
        adapter.getList().clear();
        adapter.updateItemViewId(Question.isPercentDistribution() ? R.layout.answer_rank_percent_item : R.layout.answer_rank_item);
        // With neither mode flag set, every option is listed; in respondent or kiosk view only
        // those with isShowRespondent are listed.
        for (RankOption ro : Question.getAnswer())
            if (!isRespondentViewMode && !isKioskMode || (ro).isShowRespondent())
                adapter.getList().add(ro);
        adapter.setPercentDistribution(Question.isPercentDistribution());
        // Percent mode sorts highest share first; otherwise ranks ascend, e.g. ranks 2,0,1 become
        // 0,1,2. The sort is stable, so equal ranks keep question order.
        Collections.sort(adapter.getList(), Question.isPercentDistribution() ? rankDescOptionComparator : rankOptionComparator);
        adapter.notifyDataSetChanged();
        if (keyboardOverlay != null) {
            if (!isRespondentViewMode) {
                View clNext = mInflater.inflate(R.layout.answer_next_overlay, (ViewGroup)rootView, false);
                ((Button) clNext.findViewById(R.id.btnNext))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Debounce shared by all instances through the static timer:
                                // clicks at t and t+400 ms send one message, and a click at t+1000
                                // ms sends another.
                                long now = System.currentTimeMillis();
                                if (now - blockButtonTimer < 1000)
                                    return;
                                blockButtonTimer = now;
                                QuestionHandler.sendMessage(QuestionHandler.obtainMessage(InterviewMainActivity.VALIDATE_ANSWER,
                                        Question.getId()));
                            }
                        });
                keyboardOverlay.setKeyboardHelpPanel(clNext);
            } else {
                keyboardOverlay.setKeyboardHelpPanel(null);
            }
        }
        // Sent on every completed refresh, including deferred ones replayed from onResume.
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.QUESTION_READY);
    }

    @Override
    boolean saveAnswerIfCorrect(boolean silent) {
        if (Question==null)
            return  false;
        // A non-silent attempt switches on persistent error colouring even if this one succeeds.
        if (!silent) showValidationRunTime = true;
        boolean isCorrect = false;
        ArrayList<RankOption> ranked = adapter.getRankedList();
        if (Question.isPercentDistribution()) {
            // Percent mode needs the ranks to sum to exactly 100: 60+30+10 passes, 60+30 does not.
            int percentCount = 0;
            for (RankOption ro : ranked)
                percentCount += ro.getRank();
            isCorrect = percentCount == 100;
        } else if (ranked.size() == adapter.getItemCount())
            isCorrect = true;
        // A failed non-silent check repaints the hint and returns without touching the stored
        // answer.
        if (!silent && !isCorrect) {
            updateSelectedHint(ranked);
            return false;
        }
        // Result reflects the question's own answered state, not just isCorrect.
        Question.setAnswer(ranked);
        return Question.isAnswered();
    }

    @Override
    void setRespondentViewMode(boolean isRespondentsView) {
        this.isRespondentViewMode = isRespondentsView;
        // Rebuilds because the option filter depends on the view mode.
        updateFragment();
    }

    /**
     * Builds the info panel once by detaching it from its inflated layout, then hands it to
     * setErrorView on every call.
     */
    private void InflateAnswerInfo(View rootView){
        if (infoPanel==null){
            // With no root given, a fresh copy of the rank layout is inflated just to take the
            // panel from it.
            if (rootView==null)
                rootView=mInflater.inflate(root_layout,null);

            infoPanel = rootView.findViewById(R.id.pnlAnswerInfo);
            ((ViewGroup)rootView).removeView(infoPanel);
            infoPanel.findViewById(R.id.btnClearSelection)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Resets every ranked option to rank 0; the adapter's observer then
                            // refreshes the hint.
                            for (RankOption ro : adapter.getRankedList())
                                ro.setRank(0);
                            adapter.notifyDataSetChanged();
                        }
                    });
        }
        setErrorView(infoPanel);
    }

    protected void updateSelectedHint(ArrayList<RankOption> ranked) {
        // A panel that has lost its parent is handed to setErrorView again.
        if (infoPanel == null||infoPanel.getParent()==null)
            InflateAnswerInfo(null);
        if (infoPanel==null)
            return;

        // Null means recompute from the adapter.
        if (ranked == null)
            ranked = adapter.getRankedList();
        View clClearSelection = infoPanel.findViewById(R.id.btnClearSelection);
        TextView lblSelectHint = (TextView) infoPanel.findViewById(R.id.lblSelectedCount);
        boolean success = false;
        if (Question.isPercentDistribution()) {
            int curPercent = 0;
            for (RankOption ro : ranked)
                curPercent += ro.getRank();
            // E.g. ranks summing to 70 are shown with 70 used and 30 left.
            lblSelectHint.setText(String.format(getString(R.string.rank_percent_format), curPercent, 100 - curPercent));
            success = curPercent == 100;
        } else {
            int curItem = ranked.size();
            // Shows options still unranked, e.g. 5 listed and 3 ranked gives 2.
            lblSelectHint.setText(String.format(getString(R.string.rank_checked_format), adapter.getList().size() - curItem));
            success = curItem == adapter.getList().size();
        }
        // Clear is enabled only when something is ranked.
        clClearSelection.setEnabled(!ranked.isEmpty());
        // Red only after a non-silent validation and while the ranking is still invalid.
        if (showValidationRunTime && !success)
            infoPanel.setBackgroundResource(R.color.redError);
        else
            infoPanel.setBackgroundResource(R.color.gray_background);
        TextView mHintText = (TextView) infoPanel.findViewById(R.id.lblSelectHint);
        LinearLayout mHintPanel= (LinearLayout) infoPanel.findViewById(R.id.pnlSelectHint);
    }

    /**
     * Orders options by rank, highest first.
     */
    private Comparator<RankOption> rankDescOptionComparator = new Comparator<RankOption>() {
        @Override
        public int compare(RankOption lhs, RankOption rhs) {
            return Integer.valueOf(rhs.getRank()).compareTo(lhs.getRank());
        }
    };

    /**
     * Orders options by rank, lowest first.
     */
    private Comparator<RankOption> rankOptionComparator = new Comparator<RankOption>() {
        @Override
        public int compare(RankOption lhs, RankOption rhs) {
            return  Integer.valueOf(lhs.getRank()).compareTo(rhs.getRank());
        }
    };

}
