/*
 * Asks whether to send the documents that have not been sent yet. On Yes, if the device is online,
 * it starts DocumentManagerService once for each entry in DocumentScreen's not-sent list; if
 * offline, it only shows a no-internet toast. Both buttons then dismiss the dialog. The fragment
 * is retained and not cancelable, so only its buttons close it.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.DocumentScreen;

public class SendDocumentsDailog extends DialogFragment implements View.OnClickListener {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        LayoutInflater lf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = lf.inflate(R.layout.dialog_documents_send, container, false);
        rootView.findViewById(R.id.btnYes).setOnClickListener(this);
        rootView.findViewById(R.id.btnNo).setOnClickListener(this);
        updateView();
        return rootView;
    }

    public void updateView() {
        if (rootView == null)
            return;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnYes: {
                if (App.isOnline()) {
                    // The list is read again on each pass, and each start carries one order, so
                    // three unsent documents start the service three times; an empty list starts
                    // nothing.
                    for (int i = 0; i < DocumentScreen.getNotSendList().size(); i++) {
                        Intent intent = new Intent(getActivity(), DocumentManagerService.class);
                        intent.putExtra("ACTION", DocumentManagerService.SEND_BY_ORDER);
                        intent.putExtra("ORDER_ID", DocumentScreen.getNotSendList().get(i).orderId);
                        getActivity().startService(intent);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
            // The Yes case has no break, so it falls through to here and the dialog closes after
            // the sends start or the toast shows.
            case R.id.btnNo: {
                dismiss();
            }
            break;
            default: {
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
        // Keep the retained dialog from being dismissed along with its view
        Dialog dialog = getDialog();
        // With the dismiss message cleared, tearing down the view for a configuration change does
        // not close the retained dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
