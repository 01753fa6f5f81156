/*
 * Asks the user to confirm a font size and shows that size in the dialog itself. It inflates its
 * layout with the style that TextSizeSelectorDialog maps from selectedFontSize. Callers set
 * selectedFontSize, and optionally interview, before showing it.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.Interview;

public class TextSizeApplyDialog extends DialogFragment implements View.OnClickListener {

    View rootView;

    /**
     * Expected to be 1 to 5; any other value falls back to the current app theme through
     * getStyleByFontSize.
     */
    public int selectedFontSize;
    public Interview interview;

    public TextSizeApplyDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // If the bundle has no saved value, the current field value is kept.
        if (savedInstanceState != null)
            selectedFontSize = savedInstanceState.getInt("selectedFontSize", selectedFontSize);

        // Styling the inflater with the candidate size makes the dialog itself a preview of that
        // size.
        Integer style = TextSizeSelectorDialog.getStyleByFontSize(selectedFontSize);
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), style));
        rootView = localInflater.inflate(R.layout.dialog_apply_text_size, container, false);

        rootView.findViewById(R.id.btnYes).setOnClickListener(this);
        rootView.findViewById(R.id.btnNo).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btnYes) {
            Integer themeId = TextSizeSelectorDialog.getStyleByFontSize(selectedFontSize);
            // Yes changes the app theme and, when an interview is set, its question font sizes.
            // No changes nothing.
            App.getInstance().setCurrentTheme(themeId);
            if (interview != null)
                interview.clearQuestionsFontSize();

            dismiss();
        }

        if (view.getId() == R.id.btnNo) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView when the dialog is recreated.
        outState.putInt("selectedFontSize", selectedFontSize);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // When the fragment is retained, clearing the dismiss message keeps the dialog's teardown
        // during recreation from dismissing the fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
