/*
 * Makes every subclass inflate through a theme wrapper built from App's CurrentTheme. onAttach
 * creates the wrapper, and the final onCreateView clones the given inflater into it before calling
 * onCreateViewWithCustomTheme. Because onCreateView is final, subclasses cannot skip the theming,
 * and onAttach must have run first.
 */
package com.IxbeVex.SimpleForms.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.App;

public abstract class FragmentBaseContextWrapper extends Fragment{
    protected Context mContextWrapper;
    protected LayoutInflater mInflater;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContextWrapper = new ContextThemeWrapper(activity, App.getInstance().CurrentTheme);
    }

    protected abstract View onCreateViewWithCustomTheme(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState);

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The themed inflater is stored so subclasses can inflate more views later with the same
        // theme.
        mInflater = inflater.cloneInContext(mContextWrapper);
        return onCreateViewWithCustomTheme(mInflater, container, savedInstanceState);
    }
}
