/*
 * Shows a template-update run in a dialog that the back key and outside touches can't close, with
 * five display modes: status text, a progress bar with a percentage, a result summary, a cancel
 * message and an error panel. Callers drive it through showContinuousView, showProgressView,
 * showResultView, showCancelView and setMessage. Each of these stores state and then calls
 * updateView, which draws only after onCreateView has inflated the layout, so state set earlier is
 * drawn when the view appears. Only the mode and the last status object are written to the
 * saved-state bundle. Cancel stops the UpdateTemplatesTask given through setParentProcess.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.DocumentScreen;
import com.IxbeVex.SimpleForms.model.InfoUpdateTemplates;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class TemplatesUpdateProgress extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "SF_TemplatesUpdateProgress";
    /**
     * Each mode shows one panel; VIEW_CANCEL reuses the continuous panel, and VIEW_ERROR only
     * switches panels without setting any text.
     */
    private static final int VIEW_CONTINUOUS = 0;
    private static final int VIEW_PROGRESS = 1;
    private static final int VIEW_RESULT = 2;
    private static final int VIEW_CANCEL = 3;
    private static final int VIEW_ERROR = 4;

    /**
     * Read by updateView in VIEW_PROGRESS and VIEW_RESULT without a null check, so it must be set
     * before either mode is drawn; showResultView turns a null status into VIEW_ERROR instead.
     */
    private InfoUpdateTemplates currentStatus;
    /**
     * When null, Cancel simply dismisses the dialog.
     */
    private UpdateTemplatesTask parentProcess;

    private static final String DIALOG_CURRENT_STATUS = "DIALOG_CURRENT_STATUS";
    private static final String DIALOG_MODE = "DIALOG_MODE";

    private View rootView;

    /**
     * Stays in continuous mode until one of the show methods changes it.
     */
    private int mode = VIEW_CONTINUOUS;
    private String message;

    /**
     * Found once by initViewsIfNeeded and reused on every redraw.
     */
    private View pnlContinuous;
    private View pnlPercent;
    private View pnlResult;
    private View pnlError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The back key and outside touches can't close the dialog, so only the Cancel and Close
        // buttons or calling code end it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Restored before updateView at the end of this method, so a recreated dialog comes back
        // on the same panel with the same counters.
        if (savedInstanceState != null) {
            this.mode = savedInstanceState.getInt(DIALOG_MODE);
            this.currentStatus = savedInstanceState.getParcelable(DIALOG_CURRENT_STATUS);
        }

        // Inflates the layout with the app's current theme rather than the activity's theme.
        LayoutInflater cloneInContext = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = cloneInContext.inflate(R.layout.dialog_update_progress, container, false);
        initViewsIfNeeded(rootView);

        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnClose).setOnClickListener(this);

        // Draws any mode, status or message that was set before the view existed.
        updateView();
        return rootView;
    }

    private void updateView() {
        // Calls made before onCreateView only store state; the first real draw happens in
        // onCreateView.
        if(rootView == null) {
            return;
        }
        initViewsIfNeeded(rootView);
        switch (this.mode) {
            case VIEW_CONTINUOUS:
                ((TextView) pnlContinuous.findViewById(R.id.lblStatus)).setText(message);
                break;
            case VIEW_PROGRESS:
                ((TextView) pnlPercent.findViewById(R.id.lblStatusInfo)).setText(message);

                // The number of orders on the server is the bar's maximum and the denominator of
                // the percentage.
                Integer total = currentStatus.GetOrdersOnServer();

                ProgressBar prs = (ProgressBar) pnlPercent.findViewById(R.id.pgbLoading);
                prs.setMax(total);

                // Every handled order counts once, whether it succeeded, failed or was processed;
                // e.g. 3 received, 1 receive error, 2 updated, 0 update errors and 1 processed out
                // of 10 gives 7, shown as "70%" and "7/10".
                int progress = currentStatus.ordersGetSuccessfully +
                        currentStatus.ordersGetErrors +
                        currentStatus.ordersUpdateSuccessfully +
                        currentStatus.ordersUpdateErrors +
                        currentStatus.ordersUpdateProcessed;
                prs.setProgress(progress);

                String percent = "";
                // With a total of 0 the percentage label stays empty, which avoids dividing by
                // zero; integer division truncates, so 2 of 3 shows "66%".
                if (total > 0) {
                    percent = progress*100/total + "%";
                }

                ((TextView) pnlPercent.findViewById(R.id.lblPercent)).setText(percent);
                LogManager.v(TAG, "Loading templates progress: " + percent);


                ((TextView) pnlPercent.findViewById(R.id.lblNumbers)).setText(progress + "/" + total);
                break;
            case VIEW_RESULT:
                String template = App.getResourceString(R.string.template_upload_new);
                ((TextView) pnlResult.findViewById(R.id.lblNew)).setText(String.format(template, currentStatus.ordersGetSuccessfully));

                template = App.getResourceString(R.string.template_upload_update);
                ((TextView) pnlResult.findViewById(R.id.lblUpdate)).setText(String.format(template, currentStatus.ordersUpdateSuccessfully));

                template = App.getResourceString(R.string.template_upload_new_errors);
                View lblNewErrors = pnlResult.findViewById(R.id.lblNewErrors);
                // Error lines appear only when their counter is positive; otherwise they are
                // removed from the layout.
                if (currentStatus.ordersGetErrors > 0) {
                    ((TextView) lblNewErrors).setText(String.format(template, currentStatus.ordersGetErrors));
                    lblNewErrors.setVisibility(View.VISIBLE);
                } else {
                    lblNewErrors.setVisibility(View.GONE);
                }

                template = App.getResourceString(R.string.template_upload_update_errors);
                View lblUpdateErrors = pnlResult.findViewById(R.id.lblUpdateErrors);
                if (currentStatus.ordersUpdateErrors > 0) {
                    ((TextView) lblUpdateErrors).setText(String.format(template, currentStatus.ordersUpdateErrors));
                    lblUpdateErrors.setVisibility(View.VISIBLE);
                } else {
                    lblUpdateErrors.setVisibility(View.GONE);
                }

                TextView lblAttachDisabled = ((TextView)pnlResult.findViewById(R.id.lblAttachDisabled));
                // The attachment line is built only when there are attachments: a plural count,
                // then the size in megabytes if it is known, then one of two notes chosen by
                // attachDownloadEnabled.
                if(currentStatus.attachesCounter == 0){
                    lblAttachDisabled.setVisibility(View.GONE);
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append(getResources().getQuantityString(R.plurals.template_attaches_info, currentStatus.attachesCounter, currentStatus.attachesCounter));
                    if(currentStatus.attachesSize > 0) {
                        sb.append(" ").append(getString(R.string.template_attaches_size_info, FileUtil.byteToMByte(currentStatus.attachesSize)));
                    }
                    sb.append(getString(currentStatus.attachDownloadEnabled
                            ? R.string.template_attaches_error
                            : R.string.template_attaches_download_disabled
                    ));
                    lblAttachDisabled.setText(sb.toString());
                    lblAttachDisabled.setVisibility(View.VISIBLE);
                }

                break;
            case VIEW_CANCEL:
                ((TextView) pnlContinuous.findViewById(R.id.lblStatus)).setText(message);
                break;
        }

        // Visibility is applied after the texts, so a panel is filled before it is shown.
        pnlContinuous.setVisibility(this.mode == VIEW_CONTINUOUS || mode == VIEW_CANCEL ? View.VISIBLE : View.GONE);
        pnlPercent.setVisibility(this.mode == VIEW_PROGRESS ? View.VISIBLE : View.GONE);
        pnlResult.setVisibility(this.mode == VIEW_RESULT ? View.VISIBLE : View.GONE);
        pnlError.setVisibility(this.mode == VIEW_ERROR ? View.VISIBLE : View.GONE);

        // Cancel shows only in the continuous and progress modes, and Close only in the result and
        // error modes, so VIEW_CANCEL shows neither button.
        rootView.findViewById(R.id.btnCancel).setVisibility(this.mode == VIEW_RESULT
                || this.mode == VIEW_CANCEL
                || this.mode == VIEW_ERROR ? View.GONE : View.VISIBLE);

        rootView.findViewById(R.id.btnClose).setVisibility(this.mode == VIEW_RESULT
                || this.mode == VIEW_ERROR ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills in only the panel references that are still null, so repeated calls cost no extra
     * lookups.
     */
    private void initViewsIfNeeded(final View rootView) {
        if(pnlPercent == null){
            pnlPercent = rootView.findViewById(R.id.pnlPercent);
        }
        if(pnlContinuous == null){
            pnlContinuous = rootView.findViewById(R.id.pnlContinuous);
        }
        if(pnlResult == null){
            pnlResult = rootView.findViewById(R.id.pnlResult);
        }
        if(pnlError == null){
            pnlError = rootView.findViewById(R.id.pnlError);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                // With no task, Cancel just closes; with a running task, cancel(true) may
                // interrupt it and the dialog switches to the cancel message; if the task is
                // pending or finished, nothing happens.
                if (this.parentProcess == null) {
                    dismiss();
                    return;
                }
                if (this.parentProcess.getStatus() == AsyncTask.Status.RUNNING) {
                    this.parentProcess.cancel(true);
                    setMessage(App.getResourceString(R.string.template_upload_canceled));
                    showCancelView();
                }
                break;
            case R.id.btnClose:
                // When documents are still unsent, the send prompt opens before this dialog is
                // dismissed.
                if(DocumentScreen.getUnsendCount() > 0) {
                    new SendDocumentsDailog().show(getFragmentManager(), "SendDocuments");
                }
                dismiss();
                break;
        }
    }

    /**
     * Updates the text shown in the continuous, progress and cancel modes and redraws the dialog.
     */
    public void setMessage(String msg) {
        message = msg;
        updateView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DIALOG_MODE, mode);
        // Read back in onCreateView; the message and the task reference are not written to the
        // bundle.
        outState.putParcelable(DIALOG_CURRENT_STATUS, currentStatus);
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
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // When the fragment is retained, clearing the dismiss message keeps the dialog's teardown
        // during recreation from dismissing the fragment.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void showProgressView(InfoUpdateTemplates status) {
        this.mode = VIEW_PROGRESS;
        this.currentStatus = status;
        updateView();
    }

    public void showContinuousView() {
        this.mode = VIEW_CONTINUOUS;
        updateView();
    }

    public void showCancelView() {
        this.mode = VIEW_CANCEL;
        updateView();
    }

    /**
     * A null status or status code -2 shows the error panel in place of the summary.
     */
    public void showResultView(InfoUpdateTemplates status) {
        this.mode = VIEW_RESULT;
        this.currentStatus = status;

        if (currentStatus == null || currentStatus.GetStatusCode() == -2) {
            this.mode = VIEW_ERROR;
        }

        updateView();
    }

    public void setParentProcess(UpdateTemplatesTask parentProcess) {
        this.parentProcess = parentProcess;
    }
}
