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
import java.util.Calendar;
import java.util.Date;

/**
 * Day grid of one month: a row of weekday names, then a row per week starting on the locale's
 * first day of the week. A tap on a day selects it and reports it to the listener.
 */
public class TableOfDays extends LinearLayout implements View.OnClickListener {

    public interface OnDayChangeListener {
        void onDayChange(int day);
    }

    private static final int SELECTED_COLOR = 0x6633B5E5;

    private OnDayChangeListener onDayChangeListener;
    private final Calendar calendar = Calendar.getInstance();
    private TextView selectedCell;

    public TableOfDays(Context context) {
        super(context);
        init();
    }

    public TableOfDays(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        buildDays();
    }

    public void setOnDayChangeListener(OnDayChangeListener listener) {
        onDayChangeListener = listener;
    }

    /**
     * Shows the month of the date with its day selected.
     */
    public void setCurrentDate(Date date) {
        calendar.setTime(date);
        buildDays();
    }

    private void buildDays() {
        removeAllViews();
        selectedCell = null;
        int firstDayOfWeek = calendar.getFirstDayOfWeek();
        // Indexes 1..7 are Calendar.SUNDAY..Calendar.SATURDAY.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        LinearLayout row = addRow();
        for (int i = 0; i < 7; i++) {
            addCell(row, weekdays[(firstDayOfWeek - 1 + i) % 7 + 1]);
        }

        Calendar first = (Calendar) calendar.clone();
        first.set(Calendar.DATE, 1);
        int offset = (first.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int selectedDay = calendar.get(Calendar.DATE);
        // Empty cells before the first day and after the last keep the columns aligned.
        for (int i = 0; i < offset + days || i % 7 != 0; i++) {
            if (i % 7 == 0)
                row = addRow();
            int day = i - offset + 1;
            if (i < offset || day > days) {
                addCell(row, "");
            } else {
                TextView cell = addCell(row, String.valueOf(day));
                cell.setTag(day);
                cell.setOnClickListener(this);
                if (day == selectedDay)
                    select(cell);
            }
        }
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private TextView addCell(LinearLayout row, String text) {
        TextView cell = new TextView(getContext());
        cell.setText(text);
        cell.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        cell.setPadding(0, padding, 0, padding);
        row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return cell;
    }

    private void select(TextView cell) {
        if (selectedCell != null)
            selectedCell.setBackgroundColor(Color.TRANSPARENT);
        selectedCell = cell;
        cell.setBackgroundColor(SELECTED_COLOR);
    }

    @Override
    public void onClick(View v) {
        int day = (Integer) v.getTag();
        calendar.set(Calendar.DATE, day);
        select((TextView) v);
        if (onDayChangeListener != null)
            onDayChangeListener.onDayChange(day);
    }
}
