/*
 * Builds an indeterminate ProgressDialog that cannot be closed by back or by touching outside it.
 * One method also shows the dialog. Both return it so the caller can dismiss it.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.ProgressDialog;
import android.content.Context;

@Deprecated
public class ProgressDialogFactory {

	@Deprecated
	public static ProgressDialog createAndShowProgressDialog(Context context, String message) {

		// The dialog is shown straight away; the caller owns it and must dismiss it.
		ProgressDialog progressDialog = createProgressDialog(context, message);

		progressDialog.show();

		return progressDialog;
	}
	
	/**
	 * The dialog is returned unshown, so the caller decides when to show it.
	 */
	public static ProgressDialog createProgressDialog(Context context, String message) {
		
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		return progressDialog;
	}

}
