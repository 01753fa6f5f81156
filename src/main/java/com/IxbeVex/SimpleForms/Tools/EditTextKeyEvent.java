/*
 * An AppCompat text field that tells its hosting BaseActivity about typing that arrives through
 * the input method. onCreateInputConnection wraps the platform connection in FixedInputConnection.
 * Each of its four overridden calls (key events, composing text, committing text, deleting text)
 * calls onUserInteraction first and then delegates unchanged.
 */
package com.IxbeVex.SimpleForms.Tools;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import com.IxbeVex.SimpleForms.BaseActivity;

public class EditTextKeyEvent extends AppCompatEditText {
    public EditTextKeyEvent(Context context) {
        super(context);
    }

    public EditTextKeyEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextKeyEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Strips one ContextThemeWrapper layer with getBaseContext. It then forwards to
     * BaseActivity.onUserInteraction only if the result is a BaseActivity; any other context makes
     * the call a no-op.
     */
    public void onUserInteraction() {
        Context context = getContext();
        if(context != null && context instanceof ContextThemeWrapper ){
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).onUserInteraction();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The wrapper is created mutable (true), and the connection built by the superclass stays
        // the target of every delegated call.
        return new FixedInputConnection(super.onCreateInputConnection(editorInfo), true);
    }

    /**
     * Non-static so its overrides can reach the outer view's onUserInteraction.
     */
    private class FixedInputConnection extends InputConnectionWrapper {

        public FixedInputConnection(InputConnection ic, boolean mutable) {
            super(ic, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // The interaction is reported before delegating, so the activity is notified even when
            // the wrapped connection rejects the event.
            onUserInteraction();
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            onUserInteraction();
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            onUserInteraction();
            return super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Deletions also count as interaction.
            onUserInteraction();
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
