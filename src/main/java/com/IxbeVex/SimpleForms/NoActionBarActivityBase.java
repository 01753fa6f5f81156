/*
 * Swaps each app theme for its no-action-bar variant when setTheme is called, so subclasses can
 * pass the app-wide theme id as it is; ids missing from the map pass through unchanged. onCreate
 * turns off the base class's theme check and home-as-up before the base onCreate runs.
 */
package com.IxbeVex.SimpleForms;

import android.os.Bundle;
import android.util.SparseIntArray;

/**
 * Abstract activity base class that uses themes without an action bar.
 */
public abstract class NoActionBarActivityBase extends BaseActivity {

    static SparseIntArray styleMap = new SparseIntArray() {{
        put(R.style.SimpleFormsDefaultTheme, R.style.DefaultTheme_NoActionBar);
        put(R.style.SimpleForms1, R.style.SimpleForms1_NoActionBar);
        put(R.style.SimpleForms2, R.style.SimpleForms2_NoActionBar);
        put(R.style.SimpleForms3, R.style.SimpleForms3_NoActionBar);
        put(R.style.SimpleForms4, R.style.SimpleForms4_NoActionBar);
        put(R.style.SimpleForms5, R.style.SimpleForms5_NoActionBar);
    }};

    @Override
    public void setTheme(int resid) {
        // indexOfKey is checked because get returns 0 for an absent key.
        if (styleMap.indexOfKey(resid) >= 0) {
            super.setTheme(styleMap.get(resid));
        } else {
            super.setTheme(resid);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNeedCheckCurrentTheme(false);
        setShowHomeAsUp(false);
        super.onCreate(savedInstanceState);
    }
}
