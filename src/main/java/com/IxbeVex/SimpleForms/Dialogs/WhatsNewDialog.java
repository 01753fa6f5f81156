/*
 * Shows release notes in a WebView, using the app's current theme and a page path stored as a
 * string resource. Only the Close button is wired to the click handler, and any click dismisses
 * the dialog. The fragment is retained across configuration changes, and touches outside the
 * dialog don't close it.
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
import android.view.Window;
import android.webkit.WebView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class WhatsNewDialog  extends DialogFragment implements View.OnClickListener {

	private View rootView;
	
	final String TAG = "SF_WhatsNewDialog";
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = localInflater.inflate(R.layout.dialog_whats_new, container, false);

        rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        
        WebView wv = (WebView) rootView.findViewById(R.id.wvFeatures);
		// Sets UTF-8 as the default encoding for the page when it declares none.
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.loadUrl(getString(R.string.whats_new_html_path));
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
     * Only btnClose uses this listener, so every click here means close.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // When the fragment is retained, clearing the dismiss message keeps the dialog's teardown
        // during recreation from dismissing the fragment.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
