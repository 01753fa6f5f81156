/*
 * HorizontalScrollView that passes every scroll-offset change to a single optional listener, along
 * with itself and the new and old offsets, after the normal scroll handling in the base class has
 * run. A listener registered later replaces the earlier one, and passing null stops the
 * notifications.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ExtHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollListener {
        void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private ScrollListener scrollListener = null;

    public ExtHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The base class runs first, so the listener sees the view already at its new offset.
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (this.scrollListener != null) {
            this.scrollListener.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }

    /**
     * Keeps only one listener; a new one replaces the old, and null turns notifications off.
     */
    public void setScrollListener(ScrollListener sl) {
        this.scrollListener = sl;
    }

    public ScrollListener getScrollListener() {
        return this.scrollListener;
    }
}
