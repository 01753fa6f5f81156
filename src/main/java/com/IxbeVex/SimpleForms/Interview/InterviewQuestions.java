/*
 * Lists the questions answered so far in an interview, with a progress bar, and sends navigation
 * requests to the host through QuestionHandler. The view is inflated with the app's current theme,
 * and onActivityCreated, which runs after onCreateView, hands that themed inflater to the row
 * adapter. Each resume rebinds the list. Tapping a row rewinds the interview to that question and
 * requests SHOW_QUESTION, while the buttons request the current question or the exit dialog. A
 * one-time hint overlay appears when the list can scroll.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.List;

public class InterviewQuestions extends ListFragment implements View.OnClickListener {
    private final String SCROLLABLE_SHOWN = "SCROLLABLE_SHOWN";
    /**
     * bindQuestions does nothing until both this and the root view exist.
     */
    public Interview interview;
    public Handler QuestionHandler;
    questionsAdapter adapter;
    View rootView;
    /**
     * Set only once the hint has actually been displayed, and kept in the saved state, so it isn't
     * shown again after recreation.
     */
    protected boolean scrollableHintWasShown = false;
    protected View scrollHintPanel;
    LayoutInflater ThemeInflater;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new questionsAdapter(getActivity(), R.layout.interview_questions_item);
        adapter.clickListener = this;
        // ThemeInflater already exists here because onCreateView runs before onActivityCreated, so
        // rows use the same theme as the list.
        adapter.themeInflater = ThemeInflater;

        setListAdapter(adapter);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        ThemeInflater = inflater.cloneInContext(contextThemeWrapper);

        rootView = ThemeInflater.inflate(
                R.layout.interview_questions, null);
        // The hint panel is inflated once and reused; it goes into the activity's overlay, not
        // into this fragment's view.
        scrollHintPanel = ThemeInflater.inflate(R.layout.scroll_hint_overlay, null);

        rootView.findViewById(R.id.btnCommand).setOnClickListener(this);
        rootView.findViewById(R.id.btnInterviewExit).setOnClickListener(this);

        if (savedInstanceState != null) {
            scrollableHintWasShown = savedInstanceState.getBoolean(SCROLLABLE_SHOWN, false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        bindQuestions();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        RelativeLayout overlayRL = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);
        // The hint lives in the activity's overlay panel, so it has to be removed explicitly when
        // the fragment detaches.
        overlayRL.removeView(scrollHintPanel);
    }

    public void bindQuestions() {
        if ((interview != null) && (rootView != null)) {
            TextView l = ((TextView) rootView.findViewById(R.id.lblTemplateName));
            l.setText(interview.getName());

            ProgressBar p = (ProgressBar) rootView.findViewById(R.id.barInterviewProgress);
            p.setMax(interview.getLongestBranchLength());

            // This uses the adapter made in onActivityCreated, so it relies on being called after
            // that step, as onResume is.
            adapter.clear();
            List<IQuestItem> uanq = interview.getUserAnsweredQuestions();
            for (IQuestItem qq : uanq) {
                adapter.add(qq);
            }

            // For example, with a longest branch of 10 and 4 questions in the list, the bar shows
            // 3 of 10 with the secondary mark at 4.
            p.setProgress(uanq.size() - 1);
            p.setSecondaryProgress(uanq.size());

            checkScrollableHint();

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SCROLLABLE_SHOWN, scrollableHintWasShown);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnInterviewExit:
                LogManager.trackButtonPress(getActivity(), "showExitDialog", "(from question list) OrderId: " + interview.getOrderId());
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_EXIT_DIALOG);
                break;
            case R.id.btnCommand:
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.SHOW_QUESTION);
                break;
            case R.id.qItem:
                // Row clicks arrive through the adapter's clickListener; the tag holds the row
                // position set in getView.
                onQuestionItemClick((Integer) v.getTag());
                break;
        }

    }

    public void onQuestionItemClick(int selection) {
        IQuestItem q = adapter.getItem(selection);
        if (q != null) {
            // The interview is rewound to the chosen question before the host is told to show it.
            interview.setNextQuestionTo(q);

            // The message obj is the position plus one: tapping the third row (index 2) sends 3.
            Message m = QuestionHandler.obtainMessage(InterviewMainActivity.SHOW_QUESTION, selection + 1);
            QuestionHandler.sendMessage(m);
        }
    }

    private void checkScrollableHint() {
        if (scrollableHintWasShown) return;

        // A zero height means the list hasn't been laid out yet, so the check waits for the first
        // layout that gives it height.
        if (getListView().getHeight() > 0) {
            showScrollableHint();
        } else {
            getListView().addOnLayoutChangeListener(answerListShowWaiter);
        }
    }

    private void showScrollableHint() {
        // Direction 1 asks whether the list can scroll further down. If all rows fit, the flag
        // stays false so a later bind can try again.
        if (!ViewCompat.canScrollVertically(getListView(), 1)) return;

        scrollableHintWasShown = true;

        final RelativeLayout overlayRL = (RelativeLayout) getActivity().findViewById(R.id.pnlOverlay);
        View.OnTouchListener clickListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ACTION_DOWN dismisses the hint and consumes the touch, so that tap doesn't
                    // reach the views beneath.
                    overlayRL.removeView(scrollHintPanel);
                    scrollHintPanel.setOnTouchListener(null);
                    return true;
                }
                return false;
            }
        };

        scrollHintPanel.setOnTouchListener(clickListener);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlayRL.addView(scrollHintPanel, params);
        // The hint is dismissed after 3000 ms unless a touch removed it first; removing a panel
        // that is no longer attached has no effect.
        overlayRL.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayRL.removeView(scrollHintPanel);
                scrollHintPanel.setOnTouchListener(null);
            }
        }, 3000);
    }

    private View.OnLayoutChangeListener answerListShowWaiter = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (bottom - top > 0) {
                // The listener removes itself before showing the hint, so it acts at most once per
                // wait.
                getListView().removeOnLayoutChangeListener(this);
                showScrollableHint();
            }
        }
    };

    public class questionsAdapter extends ArrayAdapter<IQuestItem> {
        private int layoutResourceId;
        private Context context;
        public LayoutInflater themeInflater;
        public View.OnClickListener clickListener;

        public questionsAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId);
            this.layoutResourceId = layoutResourceId;
            this.context = context;

            // The fragment replaces this plain inflater with its themed one before any row is
            // built.
            themeInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            IQuestItem item = getItem(position);

            // convertView is a recycled row when not null, so every field below is set again on
            // each call.
            if (row == null) {
                row = themeInflater.inflate(layoutResourceId, parent, false);
            }

            TextView l = (TextView) row.findViewById(R.id.lblName);
            ImageView img = (ImageView) row.findViewById(R.id.imgRequired);
            ImageView statusImg = (ImageView) row.findViewById(R.id.imgStatus);

            String labelText = item.getLabel();
            if ((item.getField() != null) && !TextUtils.isEmpty(item.getField().getQuestionCode()))
                labelText = item.getField().getQuestionCode() + ". " + labelText;

            l.setText(labelText);
            if (item.isNotEmpty())
                img.setVisibility(View.VISIBLE);
            else
                img.setVisibility(View.INVISIBLE);
            if (item.isAnswered())
                statusImg.setImageResource(R.drawable.answered);
            else
                statusImg.setImageResource(R.drawable.unanswered);

            if (clickListener != null) {
                // The tag is refreshed on every bind so that a recycled row reports its current
                // position.
                row.setTag(position);
                row.setOnClickListener(clickListener);
            }
            return row;
        }
    }
}
