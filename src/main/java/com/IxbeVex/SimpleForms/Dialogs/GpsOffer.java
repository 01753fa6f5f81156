/*
 * Offers to turn on location services. The confirm button opens the system location source
 * settings screen, and either button then dismisses the dialog. It holds no state beyond its
 * inflated view. Outside touches are ignored, while back presses can still cancel it. It is
 * retained across configuration changes and clears its dismiss message in onDestroyView so the
 * dialog survives view teardown.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class GpsOffer extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_GpsOfferDialog";

    private View rootView;

    public GpsOffer() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(STYLE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        LayoutInflater customInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        rootView = customInflater.inflate(R.layout.dialog_gps_offer, container, false);

        View btnCancel = rootView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        View btnOk = rootView.findViewById(R.id.btnYes);
        btnOk.setOnClickListener(this);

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
            // This uses the fragment's own startActivity, which needs the fragment attached, as it
            // is during a click.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        dismiss();
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }


}
