/*
 * Shows a list of rank options, where each row holds either a rank spinner or, in percent mode, a
 * number field. The list passed to the constructor is kept as is, so getList returns that same
 * list. Picking a spinner rank moves that option to the chosen position and renumbers every option
 * by its place in the list. It then redraws the whole list. In percent mode a typed number becomes
 * the option's rank and runs the optional summary callback. The percent flag and row layout are
 * read only when a view is created, so set them before the list is first shown.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.form.RankOption;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class AdapterAnswersRank extends RecyclerView.Adapter<AdapterAnswersRank.RankViewHolder> {

    private Context mContext;

    /**
     * Layout inflated for each new row; updateItemViewId affects only rows created after the call,
     * and existing holders keep their views.
     */
    private int mItemViewId;

    public void updateItemViewId(int itemViewId) {
        this.mItemViewId = itemViewId;
    }

    /**
     * Read in onCreateViewHolder: true builds PercentViewHolder rows with a text field, false
     * builds spinner rows.
     */
    private boolean mPercentDistribution;

    public boolean isPercentDistribution() {
        return mPercentDistribution;
    }

    public void setPercentDistribution(boolean percentDistribution) {
        this.mPercentDistribution = percentDistribution;
    }

    /**
     * Optional hook that PercentViewHolder runs after a typed value changes a rank; when null
     * nothing runs.
     */
    public Runnable mUpdateExternalSummary;

    /**
     * The caller's list itself; choosing a positive rank in a spinner reorders it in place.
     */
    private ArrayList<RankOption> mAnswers;

    private Context getContext() {
        return mContext;
    }

    public AdapterAnswersRank(Context context, ArrayList<RankOption> AlCs, int itemViewID) {
        mContext = context;
        mAnswers = AlCs;
        mItemViewId = itemViewID;
    }

    public ArrayList<RankOption> getList() {
        return mAnswers;
    }

    /**
     * Builds a new list of options whose rank is above zero, keeping list order; rank 0 means
     * unranked, so ranks [2, 0, 1] give the first and third options.
     */
    public ArrayList<RankOption> getRankedList() {
        ArrayList<RankOption> rankedList = new ArrayList<>();
        for (int i = 0; i < mAnswers.size(); i++) {
            RankOption option = mAnswers.get(i);
            if (option.getRank() > 0)
                rankedList.add(option);
        }
        return rankedList;
    }

    @Override
    public RankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View contactView = inflater.inflate(mItemViewId, parent, false);
        RankViewHolder vh;
        if (isPercentDistribution())
            vh = new PercentViewHolder(contactView);
        else
            vh = new RankViewHolder(contactView, getItemCount());
        // Holders need the adapter to reach the shared list, the summary callback and
        // notifyDataSetChanged.
        vh.parentAdapter = this;
        return vh;
    }

    @Override
    public void onBindViewHolder(RankViewHolder holder, int position) {
        holder.updateOption(mAnswers.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mAnswers.size();
    }

    public static class RankViewHolder extends RecyclerView.ViewHolder {

        public List<String> rankList = new ArrayList<>();
        public AdapterAnswersRank parentAdapter;
        public Spinner spnRank;
        public TextView lblTitle;
        /**
         * Option bound to this row; the listeners write the chosen or typed rank into it.
         */
        protected RankOption mOption;
        public ArrayAdapter<String> adapter;

        /**
         * Finds only the title, so holders built through this constructor alone, as
         * PercentViewHolder is, leave spnRank and adapter null.
         */
        public RankViewHolder(View itemView) {
            super(itemView);

            lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
        }

        public RankViewHolder(View itemView, int count) {
            this(itemView);

            spnRank = (Spinner) itemView.findViewById(R.id.spnRank);

            // Entry 0 is blank for rank 0 and entry i is the text of i, so a spinner position
            // equals the rank; with count 3 the entries are "", "1", "2", "3".
            rankList.add("");
            for (int i = 1; i <= count; i++) {
                rankList.add(String.valueOf(i));
            }

            adapter = new ArrayAdapter<String>(itemView.getContext(),
                    android.R.layout.simple_spinner_item, rankList);
            adapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnRank.setAdapter(adapter);
            spnRank.setOnItemSelectedListener(onRankSelectedListener);
        }

        private AdapterView.OnItemSelectedListener onRankSelectedListener = new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                try {
                    String curItem = (String) parent.getItemAtPosition(pos);
                    int curRank = TextUtils.isEmpty(curItem) ? 0 : Integer
                            .parseInt(curItem);
                    // A selection equal to the stored rank does nothing, so updateOption setting
                    // the spinner to the bound rank triggers no reorder.
                    if (curRank != mOption.getRank()) {
                        mOption.setRank(curRank);

                        // reorder
                        if (curRank > 0) {
                            ArrayList<RankOption> list = parentAdapter
                                    .getList();
                            list.remove(list.indexOf(mOption));
                            // Example: options A, B, C ranked 1, 2, 3 and C set to 1: removing C
                            // gives [A, B], inserting at index 0 gives [C, A, B], and the loop
                            // sets C=1, A=2, B=3; unranked options also get their position as
                            // rank.
                            list.add(curRank - 1, mOption);
                            for (int j = 0; j < list.size(); j++) {
                                RankOption item = list.get(j);
                                int tmp = j + 1;
                                if (item.getRank() != tmp)
                                    item.setRank(tmp);
                            }
                        }

                        // Every row is refreshed because a reorder can change the position and
                        // rank of many options.
                        parentAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    LogManager.e("SF_rankAdapter", "reorder exception", e);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }

        };

        /**
         * The title is set only when a different option is bound, but the spinner is set on every
         * bind because a reorder may have changed the rank.
         */
        public void updateOption(RankOption option, int position) {
            if (mOption != option) {
                mOption = option;
                lblTitle.setText(option.getName());
            }

            if (mOption.getRank() > 0) {
                spnRank.setSelection(adapter.getPosition(String
                        .valueOf(mOption.getRank())));
            } else {
                spnRank.setSelection(adapter.getPosition(""));
            }
        }
    }

    /**
     * Row with a number field instead of a spinner; typed values change only this option's rank
     * and never reorder the list.
     */
    public static class PercentViewHolder extends RankViewHolder {

        EditText txtRank;

        private int mPosition;

        /**
         * True while updateOption writes the field, so the watcher ignores text set by code and
         * only user typing updates the option.
         */
        private boolean ignoreChanges = false;

        public PercentViewHolder(View itemView) {
            super(itemView);

            txtRank = (EditText) itemView.findViewById(R.id.txtRank);
            txtRank.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}

                @Override
                public void afterTextChanged(Editable text) {
                    if (!ignoreChanges) {
                        String value = text.toString();
                        // An empty field counts as 0; any other text goes through
                        // Integer.parseInt.
                        int intValue = TextUtils.isEmpty(value) ? 0: Integer.parseInt(value);
                        // The rank is written and the summary callback runs only when the value
                        // really differs from the stored rank.
                        if (mOption.getRank() != intValue) {
                            mOption.setRank(intValue);
                            if (parentAdapter.mUpdateExternalSummary != null)
                                parentAdapter.mUpdateExternalSummary.run();
                        }
                    }
                }
            });
            txtRank.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done action hides the soft keyboard from this field's window.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager in = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false; // pass on to other listeners.
                }
            });
        }

        @Override
        public void updateOption(RankOption option, int position) {
            // The TextWatcher fires during setText, so the flag must be set before the field is
            // written and cleared after.
            ignoreChanges = true;
            mPosition = position;
            if (mOption != option) {
                mOption = option;
                lblTitle.setText(option.getName());
            }

            if (mOption.getRank() > 0) {
                txtRank.setText(String.valueOf(mOption.getRank()));
            } else {
                txtRank.setText("");
            }
            ignoreChanges = false;
        }
    }
}
