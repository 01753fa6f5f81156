/*
 * Singleton AsyncTask that fetches form numbers from the server behind a progress dialog, then
 * dismisses the dialog and shows a toast on a negative result. getInstance hands out the live
 * task, or a fresh one once the old task has finished. updateFragment must run before execute,
 * because onPreExecute reads wContext. applyResults clears the static instance only when an
 * activity is still attached, and it always runs onUpdateResult.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.Dialogs.ProgressDialogFragment;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.TemplateScreen;

import java.lang.ref.WeakReference;

public class UpdateFormNumbersTask extends AsyncTask<Void, Void, Integer> {

  private static final String PROGRESS_DIALOG = "PROGRESS_DIALOG";
  public int updateResult;
  public Runnable onUpdateResult;
  final String TAG = "SF_UpdateFormNumbersTask";
  private WeakReference<Context> wContext;
  private FragmentManager fragmentManager;
  //region get instance

  private static UpdateFormNumbersTask instance;

  public static UpdateFormNumbersTask getLastInstance() {
    return instance;
  }

  /**
   * An AsyncTask can execute only once, so a FINISHED task is replaced.
   */
  public static UpdateFormNumbersTask getInstance() {
    if (instance == null || instance.getStatus() == Status.FINISHED)
      instance = new UpdateFormNumbersTask();
    return instance;
  }
  //endregion

  private UpdateFormNumbersTask() {
  }

  /**
   * Writes to the static instance, which lets a recreated activity take over the dialog. A context
   * that is not a FragmentActivity leaves the earlier fragment manager in place.
   */
  public void updateFragment(Context fragmentActivity) {
    instance.wContext = new WeakReference<>(fragmentActivity);
    if (fragmentActivity instanceof FragmentActivity)
      instance.fragmentManager = ((FragmentActivity) fragmentActivity).getSupportFragmentManager();
  }

  protected void onPreExecute() {
    Context activity = wContext.get();
    if (fragmentManager == null || activity == null) {
      return;
    }
    ProgressDialogFragment progressDialog = new ProgressDialogFragment();
    progressDialog.setMessage(
        activity.getString(R.string.form_numbers_get_message));
    progressDialog.show(fragmentManager, PROGRESS_DIALOG);
  }

  protected Integer doInBackground(Void... v) {
    return TemplateScreen.updateFormNumbersFromServer();
  }

  @Override
  protected void onPostExecute(Integer result) {
    updateResult = result;
    applyResults();
  }

  /**
   * A result of -1 shows the empty-list toast, any other negative value shows the error toast, and
   * zero or above shows nothing. With no live activity the instance stays set, so a later caller
   * can reach it through getLastInstance and apply it again.
   */
  public void applyResults() {
    Context activity = wContext.get();
    if (fragmentManager != null && activity != null) {
      Fragment progressDialog = fragmentManager.findFragmentByTag(PROGRESS_DIALOG);
      if (progressDialog != null && progressDialog.isAdded())
        ((ProgressDialogFragment) progressDialog).dismissAllowingStateLoss();

      if(updateResult == -1)
        Toast.makeText(activity, activity.getString(R.string.update_numbers_empty_list), Toast.LENGTH_LONG).show();
      else if(updateResult < 0)
        Toast.makeText(activity, activity.getString(R.string.update_numbers_error), Toast.LENGTH_LONG).show();
      instance = null;
    }
    if (onUpdateResult != null)
      onUpdateResult.run();
  }
}
