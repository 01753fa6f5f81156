/*
 * Offers five font sizes and a Cancel button. Any click writes the choice into the
 * TextSizeCallBack (1 to 5, or -1 for Cancel), runs it and then dismisses the dialog.
 * getStyleByFontSize maps a size to its style resource and is also used by TextSizeApplyDialog. A
 * dialog built with no callback closes itself shortly after its view is created.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class TextSizeSelectorDialog extends DialogFragment implements View.OnClickListener {

    final String LOG_TAG = "SF_TextSizeSelectorDialog";

    private View rootView;

    /**
     * Set only by the one-argument constructor; the instance is retained, so it survives
     * configuration changes.
     */
    private TextSizeCallBack callBack;

    public TextSizeSelectorDialog(TextSizeCallBack callBack) {
        this.callBack = callBack;
    }

    public TextSizeSelectorDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = localInflater.inflate(R.layout.dialog_text_size, container, false);

        rootView.findViewById(R.id.btnTextSize1).setOnClickListener(this);
        rootView.findViewById(R.id.btnTextSize2).setOnClickListener(this);
        rootView.findViewById(R.id.btnTextSize3).setOnClickListener(this);
        rootView.findViewById(R.id.btnTextSize4).setOnClickListener(this);
        rootView.findViewById(R.id.btnTextSize5).setOnClickListener(this);
        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);

        // With no callback a choice can't be reported, so the dialog dismisses itself 100 ms after
        // its view is created.
        if (callBack == null) {
            rootView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismiss();
                }
            }, 100);
        }

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Stays -1 for Cancel or any unlisted view, so the callback sees -1 when no size was
        // chosen.
        int fontSize = -1;
        switch (id) {
            case R.id.btnTextSize1:
                fontSize = 1;
                break;
            case R.id.btnTextSize2:
                fontSize = 2;
                break;
            case R.id.btnTextSize3:
                fontSize = 3;
                break;
            case R.id.btnTextSize4:
                fontSize = 4;
                break;
            case R.id.btnTextSize5:
                fontSize = 5;
                break;
        }

        if (callBack != null) {
            // The size is stored before run() so the callback can read it from its own field.
            callBack.selectedFontSize = fontSize;
            callBack.run();
        }

        dismiss();
    }

    /**
     * Sizes 1 to 5 map to the matching style; any other value, such as -1, returns the current
     * theme, so the look stays the same.
     */
    public static Integer getStyleByFontSize(int fontSize) {
        switch (fontSize) {
            case 1:
                return R.style.SimpleForms1;
            case 2:
                return R.style.SimpleForms2;
            case 3:
                return R.style.SimpleForms3;
            case 4:
                return R.style.SimpleForms4;
            case 5:
                return R.style.SimpleForms5;
        }
        return App.getInstance().CurrentTheme;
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

    /**
     * Carries the chosen size into run(); it starts at -1 until a click sets it.
     */
    public static abstract class TextSizeCallBack implements Runnable {
        public int selectedFontSize = -1;
    }
}
