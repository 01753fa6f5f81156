/*
 * Runs a network test on a background task, shows a progress dialog while it runs, then shows
 * success or the error code, with a details link to the log. The fragment is retained and keeps
 * the last result in the saved-state bundle. The static task holds only a weak reference to the
 * fragment. onCreateView rebinds the last task and, if it already finished, takes its result and
 * closes a progress dialog that may still be open.
 */
package com.IxbeVex.SimpleForms.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.ProgressDialogFragment;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.Log.NetworkInfoDialog;
import com.IxbeVex.SimpleForms.model.utils.Log.TestConnection;

import java.lang.ref.WeakReference;

/**
 * Фрагмент проверки соединения с сервером
 */
public class TestConnectionFragment extends FragmentBaseContextWrapper {
    /**
     * Bundle key for the last ConnectionResult.
     */
    public static final String TEST_RESULT = "TEST_RESULT";
    /**
     * Fragment tag used to find the progress dialog again after recreation.
     */
    public static final String PROGRESS_DIALOG = "TEST_CONNECTION_PROGRESS_DIALOG";

    private TestConnection.ConnectionResult connectionResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps connectionResult across configuration changes, while the
        // task still reaches the new view through updateFragment.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null)
            connectionResult = (TestConnection.ConnectionResult) savedInstanceState.getSerializable(TEST_RESULT);
        View rootView = inflater.inflate(R.layout.fragment_connection_test, container, false);
        Button testButton = rootView.findViewById(R.id.btnTestConnection);
        testButton.setOnClickListener(onTestButtonClick);

        // Needed when the task finished while no fragment was attached: its result and the
        // leftover progress dialog are handled here, because onPostExecute could not do it then.
        TestConnectionTask task = TestConnectionTask.getLastInstance();
        if (task != null) {
            task.updateFragment(this);
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                connectionResult = task.connectionResult;
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    Fragment currentDialog = fragmentManager.findFragmentByTag(PROGRESS_DIALOG);
                    if (currentDialog != null && currentDialog.isAdded()) {
                        ((ProgressDialogFragment) currentDialog).dismiss();
                    }
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // No result has been shown until a test completes or one is restored.
        if (connectionResult != null)
            updateResultView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updateResultView() {
        View rootView = getView();
        if (rootView == null)
            return;
        TextView testResultDescription = rootView.findViewById(R.id.lblStatus);
        TextView linkToDetails = rootView.findViewById(R.id.btnDetails);
        testResultDescription.setVisibility(View.VISIBLE);
        // An error value of -1 means success; any other value is shown as the code in the failure
        // text, together with the details link.
        if (connectionResult.getError() == -1) {
            testResultDescription.setText(rootView.getResources().getString(R.string.test_internet_connection_success));
            linkToDetails.setVisibility(View.GONE);
        } else {
            testResultDescription.setText(rootView.getResources().getString(R.string
                    .test_internet_connection_failed_format, connectionResult.getError()));
            linkToDetails.setVisibility(View.VISIBLE);
            linkToDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new NetworkInfoDialog(v.getContext(), connectionResult.getLog())
                            .show();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(TEST_RESULT, connectionResult);
        super.onSaveInstanceState(outState);
    }

    View.OnClickListener onTestButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            testConnection();
        }
    };


    private void testConnection() {
        TestConnectionTask task = TestConnectionTask.getInstance();
        // A test that is already running is not started twice.
        if (task.getStatus() == AsyncTask.Status.RUNNING) return;

        task.updateFragment(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class TestConnectionTask extends AsyncTask<Object, Object, TestConnection.ConnectionResult> {

        private static TestConnectionTask instance;
        private WeakReference<TestConnectionFragment> wTestConnectionFragment;

        public TestConnection.ConnectionResult connectionResult;

        public static TestConnectionTask getLastInstance() {
            return instance;
        }

        /**
         * A new task is created when there is none or the last one finished, because an AsyncTask
         * can only be executed once. A running or pending instance is returned as is.
         */
        public static TestConnectionTask getInstance() {
            if (instance == null || instance.getStatus() == Status.FINISHED) {
                instance = new TestConnectionTask();
            }
            return instance;
        }

        public void updateFragment(TestConnectionFragment fragment) {
            this.wTestConnectionFragment = new WeakReference<>(fragment);
        }

        /**
         * Runs on the UI thread before the test. No dialog is shown if the fragment has already
         * been collected.
         */
        @Override
        protected void onPreExecute() {
            TestConnectionFragment fragment = wTestConnectionFragment.get();
            if (fragment != null) {
                ProgressDialogFragment dialog = new ProgressDialogFragment();
                dialog.setMessage(fragment.getString(R.string.test_internet_connection));

                FragmentManager fragmentManager = fragment.getFragmentManager();
                dialog.show(fragmentManager, PROGRESS_DIALOG);
            }
        }

        /**
         * Uses the application context so the background work does not hold the fragment or
         * activity.
         */
        @Override
        protected TestConnection.ConnectionResult doInBackground(Object... params) {
            Context context = App.getInstance().getApplicationContext();
            TestConnection.ConnectionResult result = TestConnection.getNetworkTestConnectionLog(context);
            LogManager.startGenerateLog(context, result.getLog());
            return result;
        }

        @Override
        protected void onPostExecute(TestConnection.ConnectionResult connectionResult) {
            // Kept on the task so a fragment created later can read it through getLastInstance.
            this.connectionResult = connectionResult;
            TestConnectionFragment fragment = wTestConnectionFragment.get();
            if (fragment != null && fragment.isAdded()) {
                fragment.connectionResult = connectionResult;
                FragmentManager fragmentManager = fragment.getFragmentManager();
                if (fragmentManager != null) {
                    Fragment currentDialog = fragmentManager.findFragmentByTag(PROGRESS_DIALOG);
                    // Allowing state loss avoids an exception when the result arrives after the
                    // fragment's state was saved.
                    if (currentDialog != null && currentDialog.isAdded()) {
                        ((ProgressDialogFragment) currentDialog).dismissAllowingStateLoss();
                    }
                }
                fragment.updateResultView();
            }
        }
    }

}
