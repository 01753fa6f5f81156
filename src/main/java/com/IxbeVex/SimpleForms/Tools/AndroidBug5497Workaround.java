/*
 * Keeps the activity's root content view sized to the visible part of its window. The constructor
 * captures the first child of the android.R.id.content container and that child's layout params.
 * onResume registers a global-layout listener and onPause removes it, so the two are meant to be
 * called in pairs from the activity lifecycle. On each layout pass the visible display frame is
 * measured. Only when its height differs from the last applied height is the child's height set,
 * laid out again and re-requested.
 */
package com.IxbeVex.SimpleForms.Tools;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a nonzero visible height always triggers a
     * resize.
     */
    private int usableHeightPrevious = 0;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ViewGroup contentContainer;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private ViewTreeObserver viewTreeObserver;
    private Rect contentAreaOfWindowBounds = new Rect();

    public AndroidBug5497Workaround(Activity activity) {
        this.listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AndroidBug5497Workaround.this.possiblyResizeChildOfContent();
            }
        };

        this.contentContainer = (ViewGroup) activity.findViewById(android.R.id.content);
        mChildOfContent = this.contentContainer.getChildAt(0);
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    public void onPause() {
        if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
            viewTreeObserver.removeGlobalOnLayoutListener(listener);
        }
    }

    public void onResume() {
        if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
            viewTreeObserver = mChildOfContent.getViewTreeObserver();
        }

        viewTreeObserver.addOnGlobalLayoutListener(listener);
    }

    private void possiblyResizeChildOfContent() {
        this.contentContainer.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);

        int usableHeightNow = contentAreaOfWindowBounds.height();
        // Comparing with the last applied height stops a loop: requestLayout causes another global
        // layout, which then sees the same height and does nothing.
        if (usableHeightNow != usableHeightPrevious) {
            frameLayoutParams.height = usableHeightNow;

            mChildOfContent.layout(contentAreaOfWindowBounds.left, contentAreaOfWindowBounds.top,
                    contentAreaOfWindowBounds.right, contentAreaOfWindowBounds.bottom);
            mChildOfContent.requestLayout();

            usableHeightPrevious = usableHeightNow;
        }
    }
}
