/*
 * Wraps a ProgressDialog in a non-cancelable DialogFragment and keeps its message, style,
 * indeterminate flag, max, progress and secondary progress in fields. Each setter stores its value
 * and also pushes it to the live dialog if there is one. onCreateDialog applies only the fields
 * that are non-null, so unset values keep the ProgressDialog defaults. The fields are written to
 * the saved state and read back in onCreate, so a recreated dialog shows the last values.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Bundle keys used by onSaveInstanceState and onCreate.
     */
    public static final String DIALOG_MESSAGE = "DIALOG_MESSAGE";
    public static final String DIALOG_PROGRESS = "DIALOG_PROGRESS";
    public static final String DIALOG_SECONDARY_PROGRESS = "DIALOG_SECONDARY_PROGRESS";
    public static final String DIALOG_PROGRESSSTYLE = "DIALOG_PROGRESSSTYLE";
    public static final String DIALOG_INDETERMINATE = "DIALOG_INDETERMINATE";
    public static final String DIALOG_MAX = "DIALOG_MAX";

    private String message;
    /**
     * Boxed types let null mean "never set", so onCreateDialog can skip those fields.
     */
    private Integer progressStyle;
    private Boolean indeterminate;
    private Integer max;
    private Integer progress;
    private Integer secondaryProgress;

    private ProgressDialog dialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(false);

        // getInt and getBoolean return 0 and false for keys that were never saved. Fields that
        // were unset before recreation therefore come back as 0 or false, not null, and
        // onCreateDialog then applies them. For example, an unset max becomes 0.
        if(savedInstanceState != null){
            message = savedInstanceState.getString(DIALOG_MESSAGE, "");
            indeterminate = savedInstanceState.getBoolean(DIALOG_INDETERMINATE);
            progressStyle = savedInstanceState.getInt(DIALOG_PROGRESSSTYLE);
            max = savedInstanceState.getInt(DIALOG_MAX);
            progress = savedInstanceState.getInt(DIALOG_PROGRESS);
            secondaryProgress = savedInstanceState.getInt(DIALOG_SECONDARY_PROGRESS);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Built with the fragment's theme, then given whatever values were set before creation or
        // restored in onCreate.
        dialog = new ProgressDialog(getActivity(), getTheme());

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        if (message != null)
            dialog.setMessage(message);
        if (indeterminate != null)
            dialog.setIndeterminate(indeterminate);
        if (progressStyle != null)
            dialog.setProgressStyle(progressStyle);
        if (max != null)
            dialog.setMax(max);
        if (progress != null)
            dialog.setProgress(progress);
        if (secondaryProgress != null)
            dialog.setSecondaryProgress(secondaryProgress);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The message is always written, even when it is null; the other fields are written only
        // when set.
        outState.putString(DIALOG_MESSAGE, message);

        if(indeterminate != null)
            outState.putBoolean(DIALOG_INDETERMINATE, indeterminate);
        if(progressStyle != null)
            outState.putInt(DIALOG_PROGRESSSTYLE, progressStyle);
        if(max != null)
            outState.putInt(DIALOG_MAX, max);
        if(progress != null)
            outState.putInt(DIALOG_PROGRESS, progress);
        if(secondaryProgress != null)
            outState.putInt(DIALOG_SECONDARY_PROGRESS, secondaryProgress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every setter follows the same pattern: store the value so it survives recreation, and update
     * the dialog if it already exists.
     */
    public void setMessage(String message) {
        this.message = message;
        if(dialog != null)
            dialog.setMessage(message);
    }

    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
        if(dialog != null)
            dialog.setProgressStyle(progressStyle);
    }

    /**
     * Needs setProgressStyle or a restore first, because unboxing a null field throws
     * NullPointerException. The same holds for the other getters.
     */
    public int getProgressStyle() {
        return progressStyle;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if(dialog != null)
            dialog.setIndeterminate(indeterminate);
    }

    public boolean getIndeterminate() {
        return indeterminate;
    }

    public void setMax(int max) {
        this.max = max;
        if(dialog != null)
            dialog.setMax(max);
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if(dialog != null)
            dialog.setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        this.secondaryProgress = secondaryProgress;
        if(dialog != null)
            dialog.setSecondaryProgress(secondaryProgress);
    }

    public int getSecondaryProgress() {
        return secondaryProgress;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // For a retained instance, clearing the dismiss message keeps the dialog from being
        // dismissed when only the view is destroyed.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
