/*
 * Edits one proxy entry from the application settings, or creates a new one. onCreate turns the
 * POSITION argument into an existing entry. If the argument is missing, negative or past the end
 * of the list, it falls back to a blank entry on port 80 with position -1. onCreateView fills the
 * four fields from that entry. OK parses the port, writes the fields back, stores the list and
 * reports result 0 to the target fragment; Cancel reports -1. Because the instance is retained,
 * settings and position survive while the views are rebuilt.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ProxySettings;

import java.util.Arrays;

public class ProxyEditDialog extends DialogFragment implements View.OnClickListener {
	
	final String TAG = "SF_ProxyEditDialog";

    private ProxySettings settings;
    private int position;
	
	private View rootView;
	
	private EditText txtAddress;
	private EditText txtPort;
	private EditText txtLogin;
	private EditText txtPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        int pos = -1;
        if (args != null) {
            pos = args.getInt("POSITION", -1);
        }
        // A position of -1 marks add mode; it stays -1 when there are no arguments or the argument
        // is absent.
        position = pos;

        // A position is only used if it indexes the current list. For example, POSITION 3 against
        // 2 stored proxies leaves settings null, so the block below resets the dialog to add mode.
        if (position >= 0) {
            ProxySettings[] proxies = App.getApplicationSettings().getProxies();
            if (position < proxies.length) {
                settings = proxies[position];
            }
        }
        if (settings == null) {
            position = -1;
            settings = new ProxySettings("", 80);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		setRetainInstance(true);
		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		// Cloning the inflater with a theme wrapper makes the layout take the app's current theme
		// rather than the activity's.
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
		rootView = localInflater.inflate(R.layout.dialog_proxy_edit, container, false);
        View btnOk = rootView.findViewById(R.id.btnOk);
        View btnCancel = rootView.findViewById(R.id.btnCancel);
		
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
		
		txtAddress = (EditText) rootView.findViewById(R.id.txtAddress);
		txtPort = (EditText) rootView.findViewById(R.id.txtPort);
		txtLogin = (EditText) rootView.findViewById(R.id.txtLogin);
		txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
		
		txtAddress.setText(settings.address);
		txtPort.setText(String.valueOf(settings.port));
		txtLogin.setText(settings.login);
		txtPassword.setText(settings.password);
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Every button other than OK leaves -1, which the target treats as "nothing changed".
		int resultCode = -1;
		if (v.getId() == R.id.btnOk) {
            // The fields are copied into settings on OK only; Cancel leaves the proxy as it was.
            int port;
            // A port that doesn't parse as an int, such as "abc" or an empty field, returns focus
            // to the port box and keeps the dialog open, with nothing saved or reported.
            try {
                port = Integer.parseInt(txtPort.getText().toString().trim());
            } catch (NumberFormatException e) {
                txtPort.requestFocus();
                return;
            }
            settings.address = txtAddress.getText().toString();
            settings.port = port;
            settings.login = txtLogin.getText().toString();
            settings.password = txtPassword.getText().toString();
            ProxySettings[] proxies = App.getApplicationSettings().getProxies();
            // An edited entry is replaced at its index. A new one grows the array by one and goes
            // last; with 2 stored proxies, the copy has length 3 and the new entry lands at index
            // 2.
            if (position >= 0) {
                proxies[position] = settings;
            } else {
                proxies = Arrays.copyOf(proxies, proxies.length + 1);
                proxies[proxies.length - 1] = settings;
            }
            // The list is stored in its own order, so the selection follows its entry.
            ProxySettings selected = App.getApplicationSettings().getProxy();
            App.getApplicationSettings().setProxies(proxies);
            int selectedPosition = Arrays.asList(App.getApplicationSettings().getProxies()).indexOf(selected);
            if (selectedPosition >= 0)
                App.getApplicationSettings().selectProxy(selectedPosition);
            resultCode = 0;
		}
		// The target's onActivityResult is called directly with a null Intent, so only the result
		// code carries information.
		Fragment targetFragment = getTargetFragment();
		if (targetFragment != null)
			targetFragment.onActivityResult(getTargetRequestCode(), resultCode, null);
        dismiss();
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// On a retained dialog, clearing the dismiss message stops the teardown of the view during
		// a configuration change from being reported as a dismissal.
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
	}
}
