/*
 * A yes/no dialog that shows a message and, optionally, a comment field. Both button clicks go to
 * the one listener set through setOnClickListener, and then the dialog dismisses itself. Pressing
 * the keyboard's done action in the comment field calls that listener with the yes button but
 * leaves the dialog open. setComment only pre-fills the field when the view is next built, and
 * getComment reads the live text, so it needs onCreateView to have run first. The message and the
 * comment flag survive state saving; the listener and the comment do not.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;

public class InterviewExitDialog extends DialogFragment implements View.OnClickListener {
	final String LOG_TAG = "SF_InterviewExitDialog";

    private String dialogMessage;
	private boolean showComment;
	protected View rootView;
	/**
	 * Gets both yes and no clicks, so the caller tells them apart by the view's id.
	 */
	private View.OnClickListener buttonOnClick;
	private String comment;

	/**
	 * The framework recreates fragments through the no-argument constructor below, so these values
	 * reach a recreated dialog only through the saved bundle.
	 */
	public InterviewExitDialog(String dialogMessage, boolean showComment) {
		this.dialogMessage = dialogMessage;
		this.showComment = showComment;
	}

	public InterviewExitDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated after the process was killed, the dialog gets its message back; its listener
		// is gone, so the buttons only close it.
		if (savedInstanceState != null) {
			dialogMessage = savedInstanceState.getString("dialogMessage");
			showComment = savedInstanceState.getBoolean("showComment");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("dialogMessage", dialogMessage);
		outState.putBoolean("showComment", showComment);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this instance across configuration changes, so the listener and comment fields
		// survive rotation; onDestroyView relies on this flag.
		setRetainInstance(true);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		// Clones the inflater with the app's current theme so the dialog layout is styled by it
		// rather than by the activity's theme.
		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),  App.getInstance().CurrentTheme));
		rootView = inflater.inflate(R.layout.dialog_interview_exit, container, false);

		((TextView)rootView.findViewById(R.id.lblDialogText)).setText(dialogMessage);

		// Held final so the editor listener below can pass this same view to the click listener.
		final View btnYes = rootView.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(this);
		rootView.findViewById(R.id.btnNo).setOnClickListener(this);
		
		EditText txtComment = (EditText)rootView.findViewById(R.id.txtComment);
		// The layout may lack the comment field; every use of it here checks for null.
		if (txtComment != null) {
            txtComment.setVisibility(showComment ? View.VISIBLE : View.GONE);
			txtComment.setText(comment);
			txtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// Treats done like a yes press and consumes the event; other actions return
					// false so the default handling goes ahead.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (buttonOnClick != null)
							buttonOnClick.onClick(btnYes);
						return true;
					}
					return false;
				}
			});
		}

		return rootView;
	}

	@Override
	public void onClick(View v) {
		// The listener runs before dismiss, so it can still read the comment from the view.
		if (buttonOnClick != null)
			buttonOnClick.onClick(v);
		
		this.dismiss();
	}

    @Override
    public void onDismiss(DialogInterface dlg) {
        super.onDismiss(dlg);
    }

    @Override
    public void onCancel(DialogInterface dlg) {
        super.onCancel(dlg);
    }
	
	public void setOnClickListener(View.OnClickListener onClickListener){
		buttonOnClick = onClickListener;
	}
	
	public String getComment() {
		// Reads from rootView, which onCreateView sets, and returns an empty string when the
		// layout has no comment field.
		EditText txtComment = (EditText)rootView.findViewById(R.id.txtComment);
		return txtComment != null ? txtComment.getText().toString() : "";
	}
	
	/**
	 * Only stored; it reaches the text field the next time onCreateView runs.
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keeps a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance()) {
        	dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
