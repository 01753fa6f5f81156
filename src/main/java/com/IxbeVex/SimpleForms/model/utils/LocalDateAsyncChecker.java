package com.IxbeVex.SimpleForms.model.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.ProgressDialogFactory;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

/**
 * The task keeps the passed Context until it finishes, so the lint warning is suppressed here.
 */
@SuppressLint("StaticFieldLeak")
public class LocalDateAsyncChecker extends AsyncTask<Object, Object, DateMethods.DateComparator> {

    private final Context context;
    private ProgressDialog progressDialog;


    public LocalDateAsyncChecker(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = ProgressDialogFactory.createAndShowProgressDialog(context, context.getString(R.string.load_demo_progress));
    }

    @Override
    protected DateMethods.DateComparator doInBackground(Object... params) {
        // The comparator is always returned to onPostExecute, whether or not the local date is
        // correct.
        DateMethods.DateComparator comparator = DateMethods.getComparatorDeviseAndServerTime();

        if (!comparator.isCorrectLocalDate()) {
            //Log
            String logMessage = String.format("local time: %s \t server time: %s", comparator.getLocalDateString(), comparator.getServerDateString());
            // Only a mismatch is logged, with both times for comparison.
            LogManager.trackIncorrectLocalTime(context, logMessage);
        }
        return comparator;
    }

    @Override
    protected void onPostExecute(DateMethods.DateComparator result) {
        // Dismiss failures are logged instead of thrown, so the task ends quietly.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            LogManager.writeLog(context, App.getAuth(), e);
        }
    }

}
