/*
 * Same as the date-compare fragment but built on CustomListFragment. Attaching casts the activity
 * to DateMethods.CompareDateListener, and the field stays null if that cast fails.
 */
package com.IxbeVex.SimpleForms.fragments;

import android.app.Activity;

import com.IxbeVex.SimpleForms.model.utils.DateMethods;

public class BaseDateCompareListFragment extends CustomListFragment {

    protected DateMethods.CompareDateListener compareDateListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            compareDateListener = (DateMethods.CompareDateListener) activity;
        } catch (ClassCastException e) {
            // the activity does not listen for date comparisons
        }
    }
}
