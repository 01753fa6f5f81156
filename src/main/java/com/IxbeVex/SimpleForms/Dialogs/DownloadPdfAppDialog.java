/*
 * Tells the user that no app can open a PDF and offers to open a store listing for one. The
 * confirm button starts a view intent for that listing as a new task, and either button then
 * dismisses the dialog. An optional message passed to the constructor replaces the layout's text.
 * Without it, the text shown is whatever the layout was inflated with.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class DownloadPdfAppDialog extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_DownloadPdfAppDialog";

    private String mMessage = null;

    public DownloadPdfAppDialog() {
    }

    /**
     * The message lives only in a field, not in fragment arguments. The retained instance set in
     * onCreateView is what keeps it across rotation.
     */
    public DownloadPdfAppDialog(String message) {
        mMessage = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        // Cancelable is left on, so a back press can still close the dialog; only outside touches
        // are ignored.
        getDialog().setCanceledOnTouchOutside(false);

        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        View rootView = customInflater.inflate(R.layout.dialog_no_pdf_app, container, false);

        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        View btnOk = rootView.findViewById(R.id.btnYes);
        btnOk.setOnClickListener(this);

        if(mMessage != null) {
            TextView messageView = (TextView)rootView.findViewById(R.id.message);
            messageView.setText(mMessage);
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
    public void onClick(View view) {
        if(view.getId() == R.id.btnYes) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String urlForMarket = "https://play.google.com/store/apps/details?id=com.quickoffice.android";
            i.setData(Uri.parse(urlForMarket));
            // NEW_TASK lets the store page open in its own task, apart from this app's activity
            // stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
            dismiss();
        }
        dismiss();
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is torn down during a configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
