/*
 * LinearLayout that caps its measured width and height at limits read from XML attributes; the
 * height limit can also follow a fraction of the visible window frame.
 */
package com.IxbeVex.SimpleForms.CustomLayouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.IxbeVex.SimpleForms.R;

public class BoundedLinearLayout extends LinearLayout {
  private final int mBoundedHeight;
  private final int mBoundedWidth;
  private final float mScaleHeight;
  private final Rect rect = new Rect();

  public BoundedLinearLayout(Context context) {
    super(context);
    mBoundedHeight = 0;
    mBoundedWidth = 0;
    mScaleHeight = 1;
  }

  public BoundedLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout);
      // styleable indices: 0 = bounded height, 1 = bounded width, 2 = height scale
      mBoundedWidth = a.getDimensionPixelSize(1, 0);
      mBoundedHeight = a.getDimensionPixelSize(0, 0);
      mScaleHeight = a.getFloat(2, 1);
      a.recycle();
    } else {
      mBoundedHeight = 0;
      mBoundedWidth = 0;
      // In edit mode the scale is 0, which makes the computed height 0; with both bounds also 0,
      // nothing is capped.
      mScaleHeight = 0;
    }
  }

  /**
   * Limits only shrink a spec and keep its mode. Example: a scale of 0.5 with a 1600 px visible
   * frame gives 800, and against a 600 px bounded height the larger value, 800, wins. A 1200 px
   * spec then becomes 800, while a 700 px spec is left alone. With a scale of 1 or more only the
   * bounded height applies.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = MeasureSpec.getSize(widthMeasureSpec);
    if (mBoundedWidth > 0 && mBoundedWidth < w) {
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, MeasureSpec.getMode(widthMeasureSpec));
    }

    int h = MeasureSpec.getSize(heightMeasureSpec);
    int maxHeight = mBoundedHeight;
    if (mScaleHeight < 1) {
      getWindowVisibleDisplayFrame(rect);
      int screenHeight = rect.height();
      maxHeight = (int) (screenHeight * mScaleHeight);
      maxHeight = Math.max(mBoundedHeight, maxHeight);
    }
    if (maxHeight > 0 && maxHeight < h) {
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
