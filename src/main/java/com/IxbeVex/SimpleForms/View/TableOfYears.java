package com.IxbeVex.SimpleForms.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The years of one decade in three rows of four, between a cell turning to the previous decade
 * and one turning to the next. A tap on a year selects it and reports it to the listener.
 */
public class TableOfYears extends LinearLayout implements View.OnClickListener {

    public interface OnYearChangedListener {
        void onYearChanged(int year);
    }

    private static final int COLUMNS = 4;
    private static final int SELECTED_COLOR = 0x6633B5E5;

    private OnYearChangedListener onYearChangedListener;
    // Cell 0 turns back a decade, cells 1..10 are the years, cell 11 turns forward.
    private final TextView[] cells = new TextView[12];
    private int currentYear;
    private int firstYear;

    public TableOfYears(Context context) {
        super(context);
        init();
    }

    public TableOfYears(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        LinearLayout row = null;
        for (int i = 0; i < cells.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, padding, 0, padding);
            cell.setTag(i);
            cell.setOnClickListener(this);
            row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            cells[i] = cell;
        }
        cells[0].setText("\u00AB");
        cells[cells.length - 1].setText("\u00BB");
        setCurrentDate(Calendar.getInstance().get(Calendar.YEAR));
    }

    public void setOnYearChangedListener(OnYearChangedListener listener) {
        onYearChangedListener = listener;
    }

    /**
     * Selects the year and shows its decade.
     */
    public void setCurrentDate(int year) {
        currentYear = year;
        showDecade(year - year % 10);
    }

    private void showDecade(int first) {
        firstYear = first;
        for (int i = 1; i <= 10; i++) {
            int year = first + i - 1;
            cells[i].setText(String.valueOf(year));
            cells[i].setBackgroundColor(year == currentYear ? SELECTED_COLOR : Color.TRANSPARENT);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (index == 0) {
            showDecade(firstYear - 10);
        } else if (index == cells.length - 1) {
            showDecade(firstYear + 10);
        } else {
            currentYear = firstYear + index - 1;
            showDecade(firstYear);
            if (onYearChangedListener != null)
                onYearChangedListener.onYearChanged(currentYear);
        }
    }
}
