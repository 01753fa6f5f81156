/*
 * Asks the user to confirm an action and runs a caller-supplied Runnable when the confirm button
 * is pressed. The question text is a string resource id given to the constructor. Either button
 * dismisses the dialog afterwards, and cancel runs nothing. The resource id and the public
 * position field are saved to and restored from the instance state Bundle. The Runnable is held
 * only in memory.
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
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class ForceExcluder extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_ForceExcluder";

    /**
     * This must hold a string resource id by the time onCreateView runs. The no-argument
     * constructor leaves it 0, so in that case it has to come from the saved Bundle.
     */
    private int msgResource;
    private View rootView;
    private Runnable onConfirmClick;

    /**
     * Stored for the caller and round-tripped through the Bundle; this class never reads it
     * otherwise.
     */
    public int position;
    public ForceExcluder(int msgResource) {
        this.msgResource = msgResource;
    }

    public ForceExcluder() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated after the process was killed gets its text and position back; the
        // confirm action is set again by the question that shows it.
        if (savedInstanceState != null) {
            msgResource = savedInstanceState.getInt("msgResource");
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("msgResource", msgResource);
        outState.putInt("position", position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        rootView = customInflater.inflate(R.layout.dialog_force_excluder, container, false);

        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        View btnOk = rootView.findViewById(R.id.btnYes);
        btnOk.setOnClickListener(this);

        TextView txtConfirm = (TextView) rootView.findViewById(R.id.txtConfirm);
        txtConfirm.setText(msgResource);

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
    public void onClick(View view) {
        // The Runnable runs before dismiss, so it executes while the dialog is still attached. A
        // null Runnable makes confirm behave like cancel.
        if(view.getId() == R.id.btnYes) {
            if(onConfirmClick != null) {
                onConfirmClick.run();
            }
        }
        dismiss();
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // Clearing the dismiss message stops the retained fragment from being dismissed when its
        // view is destroyed on rotation.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Replaces any earlier action. It may be set after the dialog is shown, since it is read only
     * on click.
     */
    public void setOnConfirmClick(Runnable onConfirmClick) {
        this.onConfirmClick = onConfirmClick;
    }

    public Runnable getOnConfirmClick() {
        return onConfirmClick;
    }
}
