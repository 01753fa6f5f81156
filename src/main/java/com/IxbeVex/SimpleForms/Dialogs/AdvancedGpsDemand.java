/*
 * Asks the user to turn on location and opens the system location settings on Yes. Each onResume,
 * including the one after the user returns from settings, checks the location providers. Once they
 * are enabled, it starts AdvancedControlActivity with the order id and dismisses itself.
 * setOrderId must be called before showing, because orderId is passed on as it is.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class AdvancedGpsDemand extends DialogFragment implements View.OnClickListener {

    final String TAG = "SF_GpsAdvancedDemand";
    private String orderId;
    private View rootView;

    public AdvancedGpsDemand() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The retained instance keeps orderId across configuration changes, since orderId is not
        // written to the saved state.
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        Context ctx = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        LayoutInflater lInflater = inflater.cloneInContext(ctx);
        rootView = lInflater.inflate(R.layout.dialog_gps_adv_demand, container, false);

        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnYes).setOnClickListener(this);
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

    /**
     * If the providers are already enabled when the dialog first appears, it forwards at once
     * without the user pressing anything.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogManager.v(TAG, "Resume and check conditions");
        if(LocationProvider.isProvidersEnabled(17)) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AdvancedControlActivity.class);
            intent.putExtra("EXTRA_ORDER_ID", orderId);
            startActivity(intent);
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnCancel:
                dismiss();
                break;
            // Yes leaves the dialog open, and the check in onResume acts when the user comes back.
            case R.id.btnYes:
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;
        }
    }

    /**
     * Clearing the dismiss message stops the retained dialog from being dismissed when its view is
     * torn down on rotation.
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
