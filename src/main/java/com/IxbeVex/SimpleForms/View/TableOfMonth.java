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

import java.text.DateFormatSymbols;

/**
 * The twelve months in three rows of four, named in the default locale. A tap selects a month
 * and reports it (0-based, as Calendar.MONTH) to the listener.
 */
public class TableOfMonth extends LinearLayout implements View.OnClickListener {

    public interface OnMonthChangeListener {
        void onMonthChange(int month);
    }

    private static final int COLUMNS = 4;
    private static final int SELECTED_COLOR = 0x6633B5E5;

    private OnMonthChangeListener onMonthChangeListener;
    private final TextView[] cells = new TextView[12];
    private int currentMonth = -1;

    public TableOfMonth(Context context) {
        super(context);
        init();
    }

    public TableOfMonth(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        String[] months = new DateFormatSymbols().getShortMonths();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        LinearLayout row = null;
        for (int i = 0; i < cells.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            TextView cell = new TextView(getContext());
            cell.setText(months[i]);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, padding, 0, padding);
            cell.setTag(i);
            cell.setOnClickListener(this);
            row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            cells[i] = cell;
        }
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
    }

    /**
     * Selects the month, 0-based as Calendar.MONTH.
     */
    public void setCurrentMonth(int month) {
        if (currentMonth >= 0)
            cells[currentMonth].setBackgroundColor(Color.TRANSPARENT);
        currentMonth = month;
        cells[month].setBackgroundColor(SELECTED_COLOR);
    }

    @Override
    public void onClick(View v) {
        int month = (Integer) v.getTag();
        setCurrentMonth(month);
        if (onMonthChangeListener != null)
            onMonthChangeListener.onMonthChange(month);
    }
}
