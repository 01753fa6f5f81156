/*
 * Dialog whose content depends on whether arguments were set. Without arguments it shows one of
 * two recording messages, chosen by isFirstTry, and keeps Retry. With arguments it shows MSG,
 * hides Retry, and takes the Yes label and result code from the arguments. Every button press
 * reports to the listener found in onAttach and then dismisses the dialog.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.R;

/**
 * A modal alert about audio recording that cannot be cancelled by back or by touching outside. The
 * host activity receives TRY_REINITIALIZE for Retry, and for Yes it receives
 * CONTINUE_WITH_OUT_AUDIO or the OK_RESULT_CODE argument.
 */
public class AudioAlertDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The caller sets this to false to show the "yet unavailable" text; it is saved and restored
     * under FIRST_TRY_FLAG.
     */
    public Boolean isFirstTry = true;
    public static final String FIRST_TRY_FLAG = "FIRST_TRY_FLAG";

    AudioAlertDialogListener mListener;
    /**
     * The result sent for Yes; it is replaced from OK_RESULT_CODE only when arguments exist.
     */
    private Integer yesResultCode = InterviewMainActivity.CONTINUE_WITH_OUT_AUDIO;

    /**
     * Argument keys. When absent, OK_BUTTON_TEXT falls back to the resume string and
     * OK_RESULT_CODE to CONTINUE_WITH_OUT_AUDIO.
     */
    public static final String MSG = "MSG";
    public static final String OK_BUTTON_TEXT = "OK_BUTTON_TEXT";
    public static final String OK_RESULT_CODE = "OK_RESULT_CODE";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Restoring before the text is chosen makes a recreated dialog show the same message as
        // before.
        if(savedInstanceState != null)
           isFirstTry = savedInstanceState.getBoolean(FIRST_TRY_FLAG, true);

        Context ctx = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        LayoutInflater lInflater = inflater.cloneInContext(ctx);
        View view = lInflater.inflate(R.layout.dialog_audio_alert, container, false);
        TextView text = (TextView)view.findViewById(R.id.lblDialogText);
        if (getArguments() == null) {
            int msgId = R.string.audio_recording_unavailable;
            if(!isFirstTry)
                msgId = R.string.audio_recording_yet_unavailable;
            text.setText(getActivity().getString(msgId));
        } else {
            String msg = getArguments().getString(MSG);
            // A missing or empty MSG falls back to the not-enough-space text.
            if(TextUtils.isEmpty(msg))
                msg = getString(R.string.not_enough_space);
            text.setText(msg);
            view.findViewById(R.id.btnRetry).setVisibility(View.GONE);
            String okButtonText = getArguments().getString(OK_BUTTON_TEXT, getString(R.string.resume));
            ((Button) view.findViewById(R.id.btnYes)).setText(okButtonText);
            yesResultCode = getArguments().getInt(OK_RESULT_CODE, InterviewMainActivity.CONTINUE_WITH_OUT_AUDIO);
        }
        view.findViewById(R.id.btnYes).setOnClickListener(this);
        view.findViewById(R.id.btnRetry).setOnClickListener(this);

        return view;
    }

    /**
     * The listener gets the result before dismiss, and a click on any other view just dismisses.
     */
    @Override
    public void onClick(View v){
        int id = v.getId();
        switch (id) {
            case R.id.btnRetry:
                mListener.onAudioAlertDialogClick(this, InterviewMainActivity.TRY_REINITIALIZE);
                break;
            case R.id.btnYes:
                mListener.onAudioAlertDialogClick(this, yesResultCode);
                break;
        }
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_TRY_FLAG, isFirstTry);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Clearing the dismiss message keeps the retained dialog from being dismissed when its view is
     * destroyed during a configuration change.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * A host that does not implement AudioAlertDialogListener fails here with a
     * ClassCastException, not later at the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (AudioAlertDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    public interface AudioAlertDialogListener {
        void onAudioAlertDialogClick(DialogFragment dialog, int resultCode);
    }
}
