/*
 * Explains test mode before an interview starts. onStart reads the order id from the fragment
 * arguments and sizes the window. The one button saves the "don't show again" choice, starts
 * InterviewMainActivity in test mode for that order, dismisses the dialog and then runs the
 * optional onSuccess callback.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class TestModeInfoDialog extends DialogFragment implements View.OnClickListener {

    protected View rootView;
    /**
     * The arguments must contain this key; without arguments, onStart fails when it reads them.
     */
    public static final String EXTRAS_ORDER_ID = "EXTRAS_ORDER_ID";

    private String orderId;
    /**
     * Optional; it runs after dismiss() and after the activity has been started.
     */
    public Runnable onSuccess;

    public TestModeInfoDialog() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a dialog, as when the fragment is used as a plain fragment, there is no window
        // to size.
        if (getDialog() == null)
            return;

        Bundle args = getArguments();
        orderId = args.getString(EXTRAS_ORDER_ID);

        // The width is 500dp converted to pixels and capped at the screen width, and then raised
        // to 80% of the screen if that is at least as wide; e.g. a 1000px screen at density 1
        // gives 500 then 800, while a 600px screen at density 2 gives 1000, capped to 600, and
        // stays 600 because 480 is smaller.
        int dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        int maxWidth = displayMetrics.widthPixels;
        if (dialogWidth > maxWidth)
            dialogWidth = maxWidth;

        int defaultWidth = (int) (displayMetrics.widthPixels * 0.8);
        if (defaultWidth >= dialogWidth)
            dialogWidth = (int) (displayMetrics.widthPixels * 0.8);

        getDialog().getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance, and with it orderId and onSuccess, across configuration changes.
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = localInflater.inflate(R.layout.dialog_test_mode_info, container, false);

        rootView.findViewById(R.id.btnTest).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btnTest:
                CheckBox dontShow = (CheckBox) rootView.findViewById(R.id.cbxShowDialog);
                boolean dontShowAgain = dontShow.isChecked();
                // The setting stores the opposite of the box, so a checked "don't show" saves
                // false.
                App.getApplicationSettings().setShowTestInfoMessage(!dontShowAgain);

                LogManager.trackButtonPress(getActivity(), "startInterview", "TestMode orderId: " + orderId);

                Intent intent = new Intent();
                intent.setClass(getActivity(), InterviewMainActivity.class);
                // The interview screen reads the order id and the test flag from these extras.
                intent.putExtra("EXTRA_ORDER_ID", orderId);
                intent.putExtra("EXTRA_TEST_MODE", true);
                startActivity(intent);
                dismiss();
                if (onSuccess != null)
                    onSuccess.run();
                break;
        }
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
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // When the fragment is retained, clearing the dismiss message keeps the dialog's teardown
        // during recreation from dismissing the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
