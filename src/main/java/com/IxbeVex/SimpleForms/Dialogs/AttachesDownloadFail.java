package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;

/**
 * Tells the user that template attachments could not be downloaded and shows the space needed.
 * spaceWantage comes from the constructor; retaining the instance keeps it across configuration
 * changes, and the saved state across a killed process.
 */
public class AttachesDownloadFail extends DialogFragment implements View.OnClickListener {

    private long spaceWantage;

    public AttachesDownloadFail(long spaceWantage) {
        this.spaceWantage = spaceWantage;
    }

    public AttachesDownloadFail() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after the process was killed, the dialog shows the same amount.
        if (savedInstanceState != null)
            spaceWantage = savedInstanceState.getLong("spaceWantage");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("spaceWantage", spaceWantage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context ctx = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        LayoutInflater lInflater = inflater.cloneInContext(ctx);
        View view = lInflater.inflate(R.layout.dialog_download_fail, container, false);
        TextView text = (TextView)view.findViewById(R.id.lblDialogText);
        // spaceWantage is in bytes and is shown in megabytes.
        String textString = getString(R.string.template_attaches_fail_message, FileUtil.byteToMByte(spaceWantage));
        text.setText(textString);

        view.findViewById(R.id.btnYes).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Clearing the dismiss message keeps the retained dialog open when its view is recreated
        // on rotation.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Only btnYes has a listener, so any click here closes the dialog.
        dismiss();
    }
}
