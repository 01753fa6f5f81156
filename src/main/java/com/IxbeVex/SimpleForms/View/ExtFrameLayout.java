package com.IxbeVex.SimpleForms.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that, while disabled, takes every touch itself so none reaches its children. The
 * disabled look comes from the foreground the caller sets.
 */
public class ExtFrameLayout extends FrameLayout {

    public ExtFrameLayout(Context context) {
        super(context);
    }

    public ExtFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return true;
        return super.dispatchTouchEvent(ev);
    }
}
