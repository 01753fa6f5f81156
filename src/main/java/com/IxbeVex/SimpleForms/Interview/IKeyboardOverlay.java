/*
 * Contract for showing the keyboard on a help panel and hiding it.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.view.View;

public interface IKeyboardOverlay {
    void showKeyboardOnHelpPanel();

    void hideKeyboard();

    void setKeyboardHelpPanel(View keyboardHelpView);
}
