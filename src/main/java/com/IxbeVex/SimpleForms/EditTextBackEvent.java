package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.IxbeVex.SimpleForms.Tools.EditTextKeyEvent;

/**
 * EditText that tells its EditTextImeBackListener when Back closes the keyboard. tempDetached is
 * true while the view is temporarily detached, e.g. while a list recycles its row.
 */
public class EditTextBackEvent extends EditTextKeyEvent {

    private EditTextImeBackListener mOnImeBack;
    public boolean tempDetached;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back reaches the view before the input method only while the keyboard is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null)
                mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        tempDetached = true;
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        tempDetached = false;
    }
}
