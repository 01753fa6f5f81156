/*
 * Shows the progress of loading a demo template as one of three panels: in progress, succeeded or
 * failed. The owner calls setCurrentState as loading advances. The state is kept in a field and
 * applied to the views whenever they exist. The fragment instance is retained, so the state
 * survives configuration changes without being written to a bundle. The Start button opens
 * InterviewMainActivity with the demo-template extra and the OK button dismisses the dialog.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.R;

public class LoadingDemoDialog extends DialogFragment implements View.OnClickListener{

    /**
     * These are the values setCurrentState accepts. Any other value leaves the panels as they
     * were.
     */
    public final static int STATE_PROGRESS = 0;
    public final static int STATE_SUCCESS = 1;
    public final static int STATE_FAIL = 2;

    private View rootView;
    /**
     * Starts in progress. Because the instance is retained, this field is how the state survives
     * recreation.
     */
    private int currentState = STATE_PROGRESS;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retaining the instance keeps currentState across recreation, since onSaveInstanceState
        // stores nothing for it.
        setRetainInstance(true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // The dialog cannot be cancelled while loading. updateViewByState makes it cancelable once
        // the state becomes success or failure.
        setCancelable(false);

        final LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        rootView = themedInflater.inflate(R.layout.dialog_demo_loading, container, false);
        rootView.findViewById(R.id.btnOk).setOnClickListener(this);
        rootView.findViewById(R.id.btnStart).setOnClickListener(this);

        // Applies any state set through setCurrentState before the view existed.
        updateViewByState();

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOk: {
                this.dismiss();
                break;
            }
            // Launches the interview with the demo template flag and closes this dialog.
            case R.id.btnStart: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), InterviewMainActivity.class);

                intent.putExtra("EXTRA_DEMOTEMPLATE", true);
                startActivity(intent);

                this.dismiss();
            }
        }
    }

    /**
     * Safe to call before the view is created: the value is stored, and onCreateView shows it
     * later.
     */
    public void setCurrentState(int newState){
        currentState=newState;

        updateViewByState();

    }

    private void updateViewByState(){

        // rootView is null until the first onCreateView. Until then only the field is updated.
        if (rootView!=null){
            View pnlContinuous = rootView.findViewById(R.id.pnlContinuous);
            View pnlSuccessfull = rootView.findViewById(R.id.pnlLoadingSuccess);
            View pnlFalse = rootView.findViewById(R.id.pnlLoadingFalse);
            switch (currentState){
                case STATE_PROGRESS:{
                    // Exactly one panel is visible per state, and cancelability follows it: off
                    // while in progress, on after success or failure.
                    setCancelable(false);
                    pnlContinuous.setVisibility(View.VISIBLE);
                    pnlSuccessfull.setVisibility(View.GONE);
                    pnlFalse.setVisibility(View.GONE);
                    break;
                }
                case STATE_SUCCESS:{
                    setCancelable(true);
                    pnlContinuous.setVisibility(View.GONE);
                    pnlSuccessfull.setVisibility(View.VISIBLE);
                    pnlFalse.setVisibility(View.GONE);
                    break;
                }
                case STATE_FAIL:{
                    setCancelable(true);
                    pnlContinuous.setVisibility(View.GONE);
                    pnlSuccessfull.setVisibility(View.GONE);
                    pnlFalse.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        // Clearing the dismiss message keeps the retained dialog from being dismissed when only
        // its view is destroyed on a configuration change.
        Dialog dialog = getDialog();
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }
}
