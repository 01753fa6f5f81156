package com.IxbeVex.SimpleForms.View;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * Button that starts taking the question's photos, or its drawing when the field uses paint. After
 * validation it is tinted green when the number of photos is fine and red when it is not.
 */
public class PhotoButton extends AppCompatImageButton {

    private static final int OK_COLOR = 0xFF2E9E3E;
    private static final int ERROR_COLOR = 0xFFD32F2F;

    public PhotoButton(Context context) {
        super(context);
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the brush (paint) or camera icon and clears the ok or error mark; the caller sets the
     * mark again when validation is shown.
     */
    public void usePaintResources(boolean usePaint) {
        setImageResource(usePaint ? android.R.drawable.ic_menu_edit : android.R.drawable.ic_menu_camera);
        clearColorFilter();
    }

    public void itsOk() {
        setColorFilter(OK_COLOR);
    }

    public void itsError() {
        setColorFilter(ERROR_COLOR);
    }
}
