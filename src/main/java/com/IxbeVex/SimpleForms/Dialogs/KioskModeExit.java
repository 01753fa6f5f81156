/*
 * Asks for a four-character unlock code in four single-character cells and leaves kiosk mode when
 * the code matches the order's password. The order id comes from setOrderId or from saved state,
 * and onCreateView looks up the Order in the database. One shared CellWatcher keeps a bitmask of
 * the filled cells, moves focus forward on input and back on delete, and enables Yes only when all
 * four cells are filled. checkPassword runs from Yes or from the Done action on the last cell. It
 * either shows an error label, or clears the kiosk order setting, stops lock task mode, posts
 * INTERVIEW_EXIT and dismisses.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.Tools.EditTextKeyEvent;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class KioskModeExit extends DialogFragment implements View.OnClickListener {
	

	final String TAG = "SF_KioskModeInit";

	private String orderId;
	private Order order;
	private View rootView;
	private InterviewMainActivity.ActivityHandler eventHandler;

	/**
	 * The public no-argument constructor lets the fragment framework recreate the dialog; the
	 * order id then comes back through onSaveInstanceState, not through the setters.
	 */
	public KioskModeExit(){

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		// On recreation, the id saved under EXTRA_ORDER_ID replaces any value from setOrderId
		// before the order lookup below uses it.
		if(savedInstanceState != null)
			orderId = savedInstanceState.getString("EXTRA_ORDER_ID");


		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
								   App.getInstance().CurrentTheme));
		rootView = inflater.inflate(R.layout.dialog_kiosk_exit, container, false);
		View v = rootView.findViewById(R.id.btnCancel);
		v.setOnClickListener(this);
		v = rootView.findViewById(R.id.btnYes);
		v.setOnClickListener(this);
		// Yes starts disabled; CellWatcher enables it once all four cells hold a character.
		v.setEnabled(false);

		EditTextKeyEvent et = (EditTextKeyEvent)rootView.findViewById(R.id.txtCell1);
		EditTextKeyEvent et2 = (EditTextKeyEvent)rootView.findViewById(R.id.txtCell2);
		EditTextKeyEvent et3 = (EditTextKeyEvent)rootView.findViewById(R.id.txtCell3);
		EditTextKeyEvent et4 = (EditTextKeyEvent)rootView.findViewById(R.id.txtCell4);

		et.addTextChangedListener(pwdWatcher);
		et2.addTextChangedListener(pwdWatcher);
		et3.addTextChangedListener(pwdWatcher);
		et4.addTextChangedListener(pwdWatcher);
		// The first cell gets no key listener, since there is no earlier cell to step back to.
		et2.setOnKeyListener(pwdWatcher);
		et3.setOnKeyListener(pwdWatcher);
		et4.setOnKeyListener(pwdWatcher);

		// Focuses the first cell and asks for the soft keyboard so typing can start at once.
		et.requestFocusFromTouch();
		InputMethodManager lManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (lManager != null)
			lManager.showSoftInput(et, 0);
		
		EditText editText = (EditText)rootView.findViewById(R.id.txtCell4);
		// Lets the keyboard's Done action on the last cell submit the code; other actions are left
		// to default handling.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkPassword();
					return true;
				}
				return false;
			}
		});
		
		try {
			// If the lookup fails, the error is logged and order stays null.
			order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);
		} catch (Exception e) {
			LogManager.logError("Kiosk_dialog_exit", "Get order at onCreateView", e);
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
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btnCancel:
        	dismiss();
            break;
        case R.id.btnYes:
        	checkPassword();
            break;
        }
		
	}

	public void checkPassword () {
		String password = order.getPassword();
		String value = "";
		EditText et = (EditText)rootView.findViewById(R.id.txtCell1);
		// Each cell is trimmed and the cells are joined in order, so "1","2","3","4" give "1234",
		// which must equal the stored password exactly.
		value = value.concat(et.getText().toString().trim());
		et = (EditText)rootView.findViewById(R.id.txtCell2);
		value = value.concat(et.getText().toString().trim());
		et = (EditText)rootView.findViewById(R.id.txtCell3);
		value = value.concat(et.getText().toString().trim());
		et = (EditText)rootView.findViewById(R.id.txtCell4);
		value = value.concat(et.getText().toString().trim());
		
		boolean passwordCorrect = value.equals(password);

		if (!passwordCorrect) {
			View view = rootView.findViewById(R.id.lblIncorrectPassword);
			view.setVisibility(View.VISIBLE);
			// Restarts from transparent each time, so every wrong try fades the label in again
			// over 600 ms; the next edit hides it.
			view.setAlpha(0);
			view.animate().alpha(1).setDuration(600);
		}
		else
		{
            FragmentActivity activity = getActivity();
			// Log tracking action with analytics
			LogManager.trackButtonPress(activity, "Exit kiosk mode", String.format("OrderId: %1$s", orderId));

            App.getApplicationSettings().setKioskModeOrderId("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Lock task can be stopped only when this package is permitted. API 23 and later
                // read the mode state, earlier releases use isInLockTaskMode, and stopLockTask
                // runs only when a lock task is active.
                if (myDevicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
                    ActivityManager myActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    boolean inLockTaskMode = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        inLockTaskMode = myActivityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
                    } else {
                        inLockTaskMode = myActivityManager.isInLockTaskMode();
                    }
                    if (inLockTaskMode) {
                        activity.stopLockTask();
                    }
                }
            }

			// Without a handler, the exit consists only of the cleared setting, the lock task step
			// and the dismiss below.
			if (eventHandler != null) {
				eventHandler.sendEmptyMessage(InterviewMainActivity.INTERVIEW_EXIT);
            }
			dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		// keep a retained dialog from being dismissed along with its view
		if ((dialog != null) && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreateView reads back.
		outState.putString("EXTRA_ORDER_ID", orderId);
	}
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setEventHandler(InterviewMainActivity.ActivityHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	CellWatcher pwdWatcher = new CellWatcher ();

	/**
	 * One instance serves all four cells, so it finds the edited cell from the current focus, not
	 * from its callback arguments.
	 */
	class CellWatcher implements View.OnKeyListener, TextWatcher {
		public Integer mCellComplete = 0; //ключ-бит-карта заполненности ячеек пин-кода

		@Override
		public void afterTextChanged(Editable arg0) {
			int nextActionId =0;
			int actionId = 0;
			View focused;
			View actionButton;
			focused = rootView.findFocus();

			switch (focused.getId()){
				case R.id.txtCell1:actionId = 1; nextActionId = R.id.txtCell2; break;
				case R.id.txtCell2:actionId = 2; nextActionId = R.id.txtCell3; break;
				case R.id.txtCell3:actionId = 4; nextActionId = R.id.txtCell4; break;
				// A character in the last cell moves focus to the Yes button.
				case R.id.txtCell4:actionId = 8; nextActionId = R.id.btnYes; break;
				default:break;
			}

			if (arg0.length() == 1) {
				// Mark the cell as filled and move on to the next one
				mCellComplete |= actionId;
				actionButton = rootView.findViewById(nextActionId);
				actionButton.requestFocus();
			} else if (arg0.length() == 0) {
				// Clear the cell's bit if it was set
				if ((mCellComplete & actionId) == actionId) {
					// XOR after the check clears only this bit; for example, 7 with cell 2 emptied
					// becomes 5.
					mCellComplete ^= actionId;
				}
			}
			View lblIncorrect = rootView.findViewById(R.id.lblIncorrectPassword);
			lblIncorrect.setVisibility(View.INVISIBLE);
			View btnYes = rootView.findViewById(R.id.btnYes);
			// Cells map to bits 1, 2, 4 and 8. With cells 1 to 3 filled the mask is 7 and the
			// button stays disabled; filling cell 4 adds 8, giving 15 and enabling it.
			boolean allCellsIsFull = mCellComplete == 15;
			btnYes.setEnabled(allCellsIsFull);

		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			// Only the key-down of Delete is handled; the key-up of the same press is ignored.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL ) {
				int prevActionId =0;
				int actionId = 0;
				EditText et;
				View actionButton;
				View focused = rootView.findFocus();
			
				switch (focused.getId()){
					case R.id.txtCell1:actionId = 1; prevActionId = 0; break;
					case R.id.txtCell2:actionId = 2; prevActionId = R.id.txtCell1; break;
					case R.id.txtCell3:actionId = 4; prevActionId = R.id.txtCell2; break;
					case R.id.txtCell4:actionId = 8; prevActionId = R.id.txtCell3; break;
					default:break;
				}
			
				// Delete on an empty cell moves back and clears the previous one
				if (prevActionId != 0 && (actionId & mCellComplete) == 0) {
					actionButton = rootView.findViewById(prevActionId);
					actionButton.requestFocus();
					et = (EditText)actionButton;
					et.setText("");
				}
			}
			
			// Returning false lets the EditText still handle the key itself.
			return false;
		}
	}
}
