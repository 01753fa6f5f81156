/*
 * Offers to resume an interrupted interview document, or to delete it (or store it as incomplete
 * when storeIncomplete is set). Resume starts the interview screen or the survey point screen.
 * Delete or store goes through a second AlertDialog, shown while this dialog is only hidden. The
 * order fields come from the constructor. They survive configuration changes because the instance
 * is retained, and survive process death through the saved state. A pause dismisses the
 * confirmation and the next resume rebuilds it.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class ResumeDocument extends DialogFragment implements View.OnClickListener {
    final String TAG = "SF_ResumeDocumentDialog";
    protected View rootView;

    /**
     * Chooses what Yes in the confirmation does: true stores the interrupted document as
     * incomplete and false deletes it. It also picks the confirmation's title and message.
     */
    private boolean storeIncomplete;
    private String orderId;
    private String orderName;
    /**
     * When null or empty, Resume opens the main interview screen; otherwise it opens the survey
     * point screen for this point.
     */
    private String surveyPointId;
    /**
     * Non-null while the confirmation counts as open, including across a pause: onPause dismisses
     * the dialog but keeps this reference, and onResume treats the reference as the signal to
     * rebuild it.
     */
    AlertDialog deleteConfirmDialog;
    /**
     * Optional callback, run after this dialog is dismissed by Resume or by Yes in the
     * confirmation; No never runs it.
     */
    public Runnable onSuccess;
    public final String DELETE_CONFIRM_SHOW = "DELETE_CONFIRM_SHOW";

    /**
     * Callers use this constructor; the framework recreates the fragment through the empty one,
     * and onCreate then reloads the fields from the saved state.
     */
    public ResumeDocument(String orderId, String orderName, String surveyPointId, boolean storeIncomplete) {
        this.orderId = orderId;
        this.orderName = orderName;
        this.surveyPointId = surveyPointId;
        this.storeIncomplete = storeIncomplete;
    }

    public ResumeDocument() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After the process was killed the framework recreates this dialog empty, so its order
        // comes back from the saved state.
        if (savedInstanceState != null) {
            orderId = savedInstanceState.getString("orderId");
            orderName = savedInstanceState.getString("orderName");
            surveyPointId = savedInstanceState.getString("surveyPointId");
            storeIncomplete = savedInstanceState.getBoolean("storeIncomplete");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retaining the instance keeps the constructor-set fields across configuration changes;
        // the saved state brings them back only when the process was killed.
        setRetainInstance(true);
        setCancelable(false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        LayoutInflater lf = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = lf.inflate(R.layout.dialog_resume_document, container, false);
        rootView.findViewById(R.id.btnDelete).setOnClickListener(this);
        rootView.findViewById(R.id.btnResume).setOnClickListener(this);
        TextView lblResumeHint = (TextView) rootView.findViewById(R.id.lblResumeHint);
        // The hint fills the resume_interview string with orderName.
        lblResumeHint.setText(getString(R.string.resume_interview, orderName));
        return rootView;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.btnDelete) {
            showDeleteConfirm();
        } else if (v.getId() == R.id.btnResume) {
            LogManager.trackButtonPress(getActivity(), "resumeDocument", "OrderId: " + orderId);
            Intent intent = new Intent();
            // TextUtils.isEmpty treats null and "" alike, so either one sends only the order id to
            // InterviewMainActivity, with no point id or resume action.
            if (TextUtils.isEmpty(surveyPointId)) {
                intent.setClass(getActivity(), InterviewMainActivity.class);
                intent.putExtra("EXTRA_ORDER_ID", orderId);
            } else {
                intent.setClass(getActivity(), SurveyPointActivity.class);
                intent.putExtra("EXTRA_ORDER_ID", orderId);
                intent.putExtra("EXTRAS_SURVEY_POINT_ID", surveyPointId);
                intent.putExtra("EXTRA_ACTION", "ACTION_RESUME_INTERVIEW");
            }
            startActivity(intent);
            // The dialog is dismissed before onSuccess runs, so the callback sees it already
            // closing.
            dismiss();
            if (onSuccess != null) {
                onSuccess.run();
            }
        }
    }

    @Override
    public void onResume() {
        // A reference left by onPause means the confirmation was open. Its old AlertDialog is
        // already dismissed, so a new one is built, and that also hides this dialog again.
        if (deleteConfirmDialog != null) {
            deleteConfirmDialog = null;
            showDeleteConfirm();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (deleteConfirmDialog != null)
            deleteConfirmDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DELETE_CONFIRM_SHOW, deleteConfirmDialog != null && deleteConfirmDialog.isShowing());
        outState.putString("orderId", orderId);
        outState.putString("orderName", orderName);
        outState.putString("surveyPointId", surveyPointId);
        outState.putBoolean("storeIncomplete", storeIncomplete);
    }

    @Override
    public void onDestroyView() {
        // Keep the retained dialog from being dismissed along with its view
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void showDeleteConfirm() {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        // The same builder serves both modes, and only the strings differ: storeIncomplete true
        // uses the store_incomplete texts and false uses the delete texts.
        adb.setTitle(getString(storeIncomplete ? R.string.store_incomplete_confirmation_title : R.string.delete_confirmation_title));
        adb.setMessage(getString(storeIncomplete ? R.string.store_incomplete_confirmation : R.string.delete_confirmation));
        adb.setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
                    deleteConfirmDialog.dismiss();
                }
                // The reference is cleared on Yes, and likewise on No, so a later onResume does
                // not reopen the confirmation.
                deleteConfirmDialog = null;
                if (!storeIncomplete) {
                    LogManager.trackButtonPress(getActivity(), "deleteInterruptedDocument", "OrderId: " + orderId);
                    FullDocumentManager.getInstance().deleteInterruptedDocument(orderId);
                } else {
                    LogManager.trackButtonPress(getActivity(), "storeInterruptedDocument", "OrderId: " + orderId);
                    FullDocumentManager.getInstance().storeInterruptedDocument(orderId);
                }
                dismiss();
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        });
        adb.setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (deleteConfirmDialog != null && deleteConfirmDialog.isShowing()) {
                    deleteConfirmDialog.dismiss();
                }
                deleteConfirmDialog = null;
                // No brings back this dialog, which showDeleteConfirm only hid, so the user is
                // back at the Resume and Delete choice.
                getDialog().show();
            }
        });

        adb.setCancelable(false);
        // With the builder set not cancelable, only Yes or No closes the confirmation, and each of
        // them clears the reference.
        deleteConfirmDialog = adb.show();
        // Hiding rather than dismissing keeps the fragment and its dialog alive, so No can show it
        // again.
        getDialog().hide();
    }
}
