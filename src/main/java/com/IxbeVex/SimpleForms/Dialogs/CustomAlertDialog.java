/*
 * Shows a themed two-button alert. Its title, message, button labels and click listeners are set
 * through setters and read once in onCreateView. A button is shown only when its listener is set,
 * and onClick forwards each button's click to that listener. The dialog never dismisses itself, so
 * the listeners decide when it closes, and back presses and outside touches are turned off. The
 * retained instance carries the set values across configuration changes.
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
import android.widget.Button;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class CustomAlertDialog extends DialogFragment implements View.OnClickListener {

    private View.OnClickListener cancelClickListener;
    private View.OnClickListener okClickListener;
    /**
     * When the label and title fields are null, onCreateView fills them from string resources. The
     * message instead defaults to empty text, so a dialog with no message shows a blank body
     * rather than a default line.
     */
    private String okButtonText = null;
    private String cancelButtonText = null;
    private String title = null;
    private String message = "";


    public CustomAlertDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Retaining the instance is what keeps the listeners and texts alive across rotation,
        // since none of them are written to a Bundle.
        setRetainInstance(true);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        if(okButtonText == null){
            okButtonText = getString(R.string.btn_text_ok);
        }
        if(cancelButtonText == null){
            cancelButtonText = getString(R.string.cancel);
        }
        if(title == null){
            title = getString(R.string.attention);
        }

        // Inflating through a wrapper of the app's current theme styles the layout with that theme
        // instead of the dialog's own.
        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        View rootView = customInflater.inflate(R.layout.dialog_custom_alert, container, false);

        Button btnYesView = (Button) rootView.findViewById(R.id.btnYes);
        btnYesView.setText(okButtonText);

        Button btnNoView = (Button) rootView.findViewById(R.id.btnNo);
        btnNoView.setText(cancelButtonText);

        TextView messageView = (TextView) rootView.findViewById(R.id.lblDialogText);
        messageView.setText(message);

        TextView titleView = (TextView) rootView.findViewById(R.id.lblTitle);
        titleView.setText(title);

        // With neither listener set, both buttons are gone. Because cancelling is off, the dialog
        // can then only be closed from code.
        if(okClickListener != null) {
            btnYesView.setOnClickListener(this);
        } else {
            btnYesView.setVisibility(View.GONE);
        }

        if(cancelClickListener != null) {
            btnNoView.setOnClickListener(this);
        } else {
            btnNoView.setVisibility(View.GONE);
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
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message stops the retained fragment from being dismissed when its
        // view is destroyed during a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Only the two button ids are handled, and the listener receives the clicked button view.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnYes:
                if(okClickListener != null) {
                    okClickListener.onClick(view);
                }
                break;
            case R.id.btnNo:
                if(cancelClickListener != null) {
                    cancelClickListener.onClick(view);
                }
                break;
        }
    }

    /**
     * These setters take effect only if called before onCreateView runs, because that is where the
     * values are copied into the views.
     */
    public void setCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
    }

    public void setOkClickListener(View.OnClickListener listener) {
        this.okClickListener = listener;
    }

    public void setOkButtonText(String text) {
        this.okButtonText = text;
    }

    public void setCancelButtonText(String text) {
        this.cancelButtonText = text;
    }

    public void setMessage(String text) {
        this.message = text;
    }

    public void setTitle(String text) {
        this.title = text;
    }

}
