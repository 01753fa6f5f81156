/*
 * Tells the user about the required test interviews for an order, then either starts one or
 * confirms they are done. getInstance copies the order's id, required amount and completed count
 * into the arguments, and onCreate reads them back so a recreated fragment has the same values.
 * When the count has reached the amount, a confirmation layout appears and Close asks
 * DocumentManagerService to send the confirmation. Otherwise an info layout shows progress and
 * Start opens InterviewMainActivity in test mode for the order. Each button press dismisses the
 * dialog.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class RequiredTestDialog extends DialogFragment implements View.OnClickListener {

	private String orderId;
	private int requiredAmount;
	private int requiredCount;
    private boolean showConfirmView;

	private View rootView;

	/**
	 * The order's values are kept in plain fields and also in the arguments Bundle.
	 */
	public static RequiredTestDialog getInstance(UIOrder order) {
		RequiredTestDialog dialog = new RequiredTestDialog();
		dialog.orderId = order.getId();
		dialog.requiredAmount = order.getRequiredTestAmount();
		dialog.requiredCount = order.getRequiredTestCount();
        // For example, amount 3 with count 3 gives the confirmation view, while count 1 gives the
        // info view.
        dialog.showConfirmView = dialog.requiredCount >= dialog.requiredAmount;
		Bundle args = new Bundle();
		args.putString("orderId", dialog.orderId);
		args.putInt("requiredAmount", dialog.requiredAmount);
		args.putInt("requiredCount", dialog.requiredCount);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their Java defaults, and showConfirmView stays false.
		Bundle args = getArguments();
		if (args != null) {
			orderId = args.getString("orderId");
			requiredAmount = args.getInt("requiredAmount");
			requiredCount = args.getInt("requiredCount");
			showConfirmView = requiredCount >= requiredAmount;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
		// Both layouts must provide btnClose, btnStart and lbl_info_message, because the lines
		// below look up all three.
		rootView = inflater.inflate(showConfirmView ? R.layout.dialog_required_test_confirm :R.layout.dialog_required_test, container, false);

		rootView.findViewById(R.id.btnClose).setOnClickListener(this);
		rootView.findViewById(R.id.btnStart).setOnClickListener(this);

        if (showConfirmView) {
            String message = getString(R.string.required_test_confirm_message, requiredCount);
            ((TextView) rootView.findViewById(R.id.lbl_info_message)).setText(message);
        } else {
            // A single required test gets its own message. Otherwise count + 1 is the number of
            // the next test; count 1 of amount 3 formats the message with 2 and 3.
            if (requiredAmount == 1) {
                ((TextView) rootView.findViewById(R.id.lbl_info_message)).setText(R.string
                        .required_test_single_info_message);
                } else {
                String message = getString(R.string.required_test_info_message, requiredCount + 1, requiredAmount);
                ((TextView) rootView.findViewById(R.id.lbl_info_message)).setText(message);
            }
        }
		return rootView;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		// Close in the info view only dismisses. Only the confirmation view sends anything.
		switch (v.getId()) {
		case R.id.btnClose:
            if (showConfirmView) {
                confirmRequiredTestComplete();
            }
			break;
		case R.id.btnStart:
            // The button press is recorded with the order id before the interview activity starts.
            LogManager.trackButtonPress(getActivity(), "startInterviewRequiredTest", String.format("OrderId: %1$s", orderId));
			Intent intent = new Intent();
			intent.setClass(getActivity(), InterviewMainActivity.class);
			intent.putExtra("EXTRA_ORDER_ID", orderId);
			intent.putExtra("EXTRA_TEST_MODE", true);
			startActivity(intent);
			break;
		}
		// Both buttons end here, so the dialog closes whether a test was started or confirmed.
		dismiss();
	}

	private void confirmRequiredTestComplete() {
		Activity activity = getActivity();
		// A detached fragment has no activity, and then the confirmation is silently not sent.
		if (activity == null) {
			return;
		}

		// The service reads which job to do from the ACTION extra and which order it concerns from
		// ORDER_ID.
		Intent iDocService = new Intent(activity, DocumentManagerService.class);
		iDocService.putExtra("ACTION", DocumentManagerService.SEND_REQUIRED_TEST_CONFIRMATION);
		iDocService.putExtra("ORDER_ID", orderId);
		activity.startService(iDocService);
	}
}
