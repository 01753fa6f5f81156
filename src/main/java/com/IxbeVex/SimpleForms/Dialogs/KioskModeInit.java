/*
 * Asks for a four-character password, one character per input cell, and checks it against the
 * password stored on an order loaded from the database. The caller must call setOrderId before the
 * dialog is shown; the id is also saved and restored across recreation. The inner CellWatcher is
 * shared by all four cells. It records which cells hold a character in a bit mask, moves focus
 * forward as characters are typed and back when deleting, and enables Yes only when all four cells
 * are filled. On a match the order id is stored as the kiosk order, lock-task mode is started if
 * permitted, and InterviewMainActivity is launched in kiosk mode.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class KioskModeInit extends DialogFragment implements View.OnClickListener {

    /**
     * Set by setOrderId or restored from the saved state under "EXTRA_ORDER_ID". It is used both
     * for the database query and for the extras of the launch intent.
     */
    private String orderId;

    final String TAG="SF_KioskModeInit";

    private View rootView;


    /**
     * A single watcher instance serves as the text and key listener for every cell, so its mask
     * describes the whole dialog, not one cell.
     */
    CellWatcher pwdWatcher = new CellWatcher();

    class CellWatcher implements TextWatcher, View.OnKeyListener{

        // Bit mask of filled cells: cell1 = 1, cell2 = 2, cell3 = 4, cell4 = 8
        public Integer mCellComplete = 0;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            int CellStatus = 0;
            int nextControl = 0;
            // The edited cell is taken to be the focused view. If focus is on some other view, no
            // case matches and CellStatus stays 0, so the mask is not changed.
            View focusedView = rootView.findFocus();

            switch (focusedView.getId()) {
                case R.id.txtCell1: {
                    CellStatus = 1;
                    nextControl = R.id.txtCell2;
                    break;
                }
                case R.id.txtCell2: {
                    CellStatus = 2;
                    nextControl = R.id.txtCell3;
                    break;
                }
                case R.id.txtCell3: {
                    CellStatus = 4;
                    nextControl = R.id.txtCell4;
                    break;
                }
                case R.id.txtCell4: {
                    CellStatus = 8;
                    nextControl = R.id.btnYes;
                    break;
                }
            }

            // Example: with mask 1, typing into cell2 gives mask 1|2 = 3 and focus jumps to cell3.
            // After cell4 the mask is 15 and focus moves to the Yes button. Text of any length
            // other than 0 or 1 leaves the mask unchanged.
            if (s.length() == 1){
                mCellComplete |= CellStatus;

                View nextView = rootView.findViewById(nextControl);

                nextView.requestFocus();

            } else if (s.length() == 0) {
                // The XOR only runs when the bit is set, so it always clears the bit. Example:
                // mask 15 with cell3 emptied gives 15^4 = 11.
                if ((mCellComplete & CellStatus) == CellStatus)
                    mCellComplete = mCellComplete ^ CellStatus;
            }

            // Any edit hides the wrong-password message shown by checkPassword.
            rootView.findViewById(R.id.lblIncorrectPassword).setVisibility(View.INVISIBLE);

            // Yes is enabled only when all four bits are set: 1+2+4+8 = 15.
            rootView.findViewById(R.id.btnYes).setEnabled(mCellComplete==15);
        }

        /**
         * When backspace is pressed in an empty cell, moves focus to the previous cell and clears
         * it, so deleting continues backwards. Returns false so the key still reaches the
         * EditText's own handling.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            int CellStatus = 0;
            int nextControl = 0;

            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                View focusedView = rootView.findFocus();

                switch (focusedView.getId()) {
                    case R.id.txtCell1: {
                        CellStatus = 1;
                        break;
                    }
                    case R.id.txtCell2: {
                        CellStatus = 2;
                        nextControl = R.id.txtCell1;
                        break;
                    }
                    case R.id.txtCell3: {
                        CellStatus = 4;
                        nextControl = R.id.txtCell2;
                        break;
                    }
                    case R.id.txtCell4: {
                        CellStatus = 8;
                        nextControl = R.id.txtCell3;
                        break;
                    }
                }

                // This runs only when the current cell's bit is clear, meaning the cell is empty.
                // A filled cell loses its character through normal deletion instead. cell1 has no
                // earlier cell, so nextControl stays 0 there.
                if ((nextControl != 0) && ((CellStatus & mCellComplete) == 0)) {
                    EditText nextView = (EditText)rootView.findViewById(nextControl);
                    nextView.requestFocus();
                    // Focus is moved before setText on purpose. The afterTextChanged call that
                    // setText triggers then finds this cell focused and clears this cell's bit.
                    nextView.setText("");
                }
            }

            return false;
        }
    }

    /**
     * Loaded in onCreateView from orderId; checkPassword reads the expected password from it.
     */
    private Order order;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window features must be requested before content is set, and this runs before the
        // returned view is attached to the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // After recreation setOrderId is not called again, so the id comes back from
        // onSaveInstanceState's bundle.
        if (savedInstanceState!=null){

            orderId = savedInstanceState.getString("EXTRA_ORDER_ID");
        }
        // The inflater is cloned with the app's current theme so the dialog layout follows it.
        final LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));

        rootView = themedInflater.inflate(R.layout.dialog_kiosk_init, container, false);

        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnYes).setOnClickListener(this);

        // Yes stays disabled until the watcher's mask reaches 15.
        rootView.findViewById(R.id.btnYes).setEnabled(false);

        EditTextKeyEvent cell1 = ((EditTextKeyEvent)rootView.findViewById(R.id.txtCell1));
        EditTextKeyEvent cell2 = ((EditTextKeyEvent)rootView.findViewById(R.id.txtCell2));
        EditTextKeyEvent cell3 = ((EditTextKeyEvent)rootView.findViewById(R.id.txtCell3));
        EditTextKeyEvent cell4 = ((EditTextKeyEvent)rootView.findViewById(R.id.txtCell4));

        cell1.addTextChangedListener(pwdWatcher);
        cell2.addTextChangedListener(pwdWatcher);
        cell3.addTextChangedListener(pwdWatcher);
        cell4.addTextChangedListener(pwdWatcher);

        // cell1 gets no key listener because there is no earlier cell to step back to.
        cell2.setOnKeyListener(pwdWatcher);
        cell3.setOnKeyListener(pwdWatcher);
        cell4.setOnKeyListener(pwdWatcher);

        cell1.requestFocus();

        // Shows the keyboard for cell1 so the user can type straight away. getSystemService can
        // return null, hence the check.
        InputMethodManager imm = (InputMethodManager) cell1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.showSoftInput(cell1, 0);

        EditText et = (EditText)rootView.findViewById(R.id.txtCell4);

        // Pressing Done on the last cell runs the same check as Yes. It does not consult the mask,
        // so it can run while Yes is still disabled.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    checkPassword();

                    return true;
                }

                return false;
            }
        });

        // A failed query is logged and the dialog is still returned. order then keeps whatever
        // value it had before.
        try {

            order = DatabaseHelperFactory.GetHelper().getOrderDAO().queryForId(orderId);

        } catch (Exception e) {

            LogManager.logError("Kiosk_dialog_init","Get order at onCreateView",e);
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

        switch (view.getId()) {

            case R.id.btnCancel:
                this.dismiss();
                break;
            case R.id.btnYes:

                checkPassword();

                break;
        }

    }

    /**
     * Joins the trimmed text of cells 1 to 4 in order and compares it with the order's password.
     * For example, cells "1","2","3","4" are compared as "1234". A mismatch fades the error label
     * in; a match enters kiosk mode and dismisses the dialog.
     */
    public void checkPassword() {

        String password = order.getPassword();

        if (!"".concat(((EditText) rootView.findViewById(R.id.txtCell1)).getText().toString().trim()).concat(((EditText) rootView.findViewById(R.id.txtCell2)).getText().toString().trim()).concat(((EditText) rootView.findViewById(R.id.txtCell3)).getText().toString().trim()).concat(((EditText) rootView.findViewById(R.id.txtCell4)).getText().toString().trim()).equals(password)) {
            View missed = rootView.findViewById(R.id.lblIncorrectPassword);
            missed.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 before animating, so the label fades in again on every failed
            // attempt, even when it is already visible.
            missed.setAlpha(0);
            missed.animate().alpha(1).setDuration(600);
        } else {
            // The kiosk order id is stored in application settings before the interview activity
            // is launched.
            App.getApplicationSettings().setKioskModeOrderId(orderId);

            FragmentActivity activity = getActivity();

            // Lock-task mode exists from API 21. It is started only when the device policy permits
            // this package.
            if (Build.VERSION.SDK_INT >= 21) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if(devicePolicyManager.isLockTaskPermitted(activity.getPackageName())) {
                    activity.startLockTask();
                }
            }

            LogManager.trackButtonPress(activity,"startKioskMode", String.format("OrderId: %1$s", orderId));

            // The interview is opened in kiosk mode for this order, in a new task, and the dialog
            // is then closed.
            Intent intent = new Intent();
            intent.setClass(activity, InterviewMainActivity.class);

            intent.putExtra("EXTRA_ORDER_ID", orderId);
            intent.putExtra("EXTRA_KIOSKMODE", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            dismiss();
        }
    }

    @Override
    public void onDestroyView() {

        Dialog dialog = getDialog();
        // With a retained instance, clearing the dismiss message stops the dialog's dismissal from
        // reaching the fragment when only the view is being torn down, such as on rotation.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreateView when the fragment is recreated.
        outState.putString("EXTRA_ORDER_ID", orderId);
    }

    /**
     * Must be called before the dialog is shown, because onCreateView queries the order by this
     * id.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
