/*
 * Shows a confirmation that the system log was sent, as an untitled dialog that cannot be
 * cancelled and is inflated under the app's current theme. The Close button is its only way out.
 * The text view gets a movement method tied to an email intent built by IntentMethods. The
 * instance is retained, and its dismiss message is cleared when the view is destroyed, so the
 * dialog can outlive a configuration change.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.IntentMethods;

public class SystemLogSendSuccessDialog extends DialogFragment {

    public SystemLogSendSuccessDialog() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Together with the disabled outside touch, this blocks back and outside taps, leaving
        // Close as the only exit.
        this.setCancelable(false);

        // переключаем текущую тему на нашу из приложения
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        // клонируем LayoutInflater для взятого выше конткекста
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View v = localInflater.inflate(R.layout.dialog_systemlog_success, container, false);

        Button btn = (Button) v.findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemLogSendSuccessDialog.this.dismiss();
            }
        });


        TextView tvDialogText = (TextView) v.findViewById(R.id.lblDialogText);
        // Links in the dialog text are handled through the email intent supplied here.
        IntentMethods.setMovementMethod(tvDialogText, IntentMethods.createDummyEmailIntent());

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dlgIntf) {
        super.onDismiss(dlgIntf);
    }

    @Override
    public void onCancel(DialogInterface dlgIntf) {
        super.onCancel(dlgIntf);

    }

    @Override
    public void onDestroyView() {
        Dialog dlg = getDialog();
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is destroyed on a configuration change.
        if (dlg != null && getRetainInstance())
            dlg.setDismissMessage(null);
        super.onDestroyView();
    }


}
