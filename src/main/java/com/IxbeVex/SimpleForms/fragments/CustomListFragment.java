package com.IxbeVex.SimpleForms.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.App;

/**
 * ListFragment counterpart of FragmentBaseContextWrapper: views are inflated with the app's
 * CurrentTheme rather than the activity's own theme.
 */
public class CustomListFragment extends ListFragment {
    protected Context mContextWrapper;
    protected LayoutInflater mInflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created in onAttach so the themed context exists before onCreateView runs.
        mContextWrapper = new ContextThemeWrapper(activity, App.getInstance().CurrentTheme);
    }

    /**
     * Subclasses return their own layout, which must hold a ListView with id android.R.id.list.
     * By default this is the ListFragment's standard list.
     */
    protected View onCreateViewWithCustomTheme(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater.cloneInContext(mContextWrapper);
        return onCreateViewWithCustomTheme(mInflater, container, savedInstanceState);
    }
}
