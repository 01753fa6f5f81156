/*
 * Shows the list of orders from TemplateScreen.getUIOrders() and turns taps on it into actions.
 * Every button, both the list-level refresh button and the row buttons wired through the adapter,
 * reaches onClick, which hands off to start an interview, open kiosk mode, show details or refresh
 * the list. A refresh runs the shared UpdateTemplatesTask. Its result comes back as a local
 * broadcast, and the receiver passes it to TemplatesUpdated and then rebuilds the list. Rebuilding
 * is suppressed from onSaveInstanceState until the next onResume, and an error header above the
 * list reflects two AppSettings flags.
 */
package com.IxbeVex.SimpleForms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.Dialogs.AdvancedGpsDemand;
import com.IxbeVex.SimpleForms.Dialogs.DownloadPdfAppDialog;
import com.IxbeVex.SimpleForms.Dialogs.GpsOffer;
import com.IxbeVex.SimpleForms.Dialogs.InterviewMapInfoDialog;
import com.IxbeVex.SimpleForms.Dialogs.KioskModeInit;
import com.IxbeVex.SimpleForms.Dialogs.RequiredTestDialog;
import com.IxbeVex.SimpleForms.Dialogs.ResumeDocument;
import com.IxbeVex.SimpleForms.Dialogs.SurveyPointSelectDialog;
import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.fragments.BaseDateCompareListFragment;
import com.IxbeVex.SimpleForms.model.InfoUpdateTemplates;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.PDFViewer;

import java.sql.SQLException;
import java.util.List;

public class TemplateFragment extends BaseDateCompareListFragment implements View.OnClickListener {
    /**
     * Tag used for every LogManager call in this fragment.
     */
    final String TAG = "SF_TemplatesList";
    /**
     * Value of the "messageExtra" string that marks a broadcast as carrying a template update
     * result.
     */
    public static final String TEMPLATE_UPDATE = "TEMPLATE_UPDATE";
    public static final String TEMPLATE_UPDATE_CONTINUE = "TEMPLATE_UPDATE_CONTINUE";
    /**
     * Extra key under which the broadcast carries the InfoUpdateTemplates parcelable.
     */
    public static final String TEMPLATE_UPDATE_RESULT = "TEMPLATE_UPDATE_RESULT";
    public static final String TEMPLATE_UPDATE_INFO = "TEMPLATE_UPDATE_INFO";
    public static final String ordersAmount = "ordersAmount";
    public static final String documentsAmount = "documentsAmount";

    /**
     * Holds whatever UpdateTemplatesTask.getInstance returned most recently; it is fetched again
     * in both onResume and updateTemplates.
     */
    private  UpdateTemplatesTask doInBackgroundProcess;
    /**
     * Set by a cast in onAttach, so attaching to any activity that is not a SimpleFormsActivity
     * throws ClassCastException.
     */
    protected SimpleFormsActivity mainView;
    private TemplateAdapter templateAdapter;
    protected View rootView;
    private TextView errorHeaderView;
    /**
     * Header visibility computed by the last bindTemplates. It is compared with the view's current
     * visibility to decide whether the adapter must be notified.
     */
    private int errorHeaderVisibility = View.VISIBLE;
    /**
     * Handles every broadcast on the refresh action. Only broadcasts tagged TEMPLATE_UPDATE
     * deliver a result, but all of them trigger a rebind.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("messageExtra");
            if(TEMPLATE_UPDATE.equals(message)){
                // Null when the extra is absent; TemplatesUpdated answers null with a failure
                // toast.
                InfoUpdateTemplates infoUpdateTemplates = intent.getParcelableExtra(TEMPLATE_UPDATE_RESULT);
                TemplatesUpdated(infoUpdateTemplates);
            }
            // Runs after TemplatesUpdated, so flag changes made there, such as the old-API flag
            // for code 7, appear in the header at once.
            bindTemplates();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter only exists from here on, which is why setMenuVisibility checks it for null
        // before rebinding.
        templateAdapter = new TemplateAdapter(getActivity(), R.layout.template_list_item);
        // Row buttons report back to this fragment's onClick, and rows are inflated with the same
        // themed inflater as the root view.
        templateAdapter.clickListener = this;
        templateAdapter.themeInflater = mInflater;
        this.setListAdapter(templateAdapter);
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the themed mInflater from the base class rather than the inflater passed
        // in, and with no parent.
        rootView = mInflater.inflate(R.layout.template_list, null);

        rootView.findViewById(R.id.btnUpdateTemplates).setOnClickListener(this);
        errorHeaderView = (TextView) rootView.findViewById(R.id.errorTextView);
        // Any earlier registration is dropped first so a recreated view registers only once. It is
        // otherwise unregistered in onDestroy, so the receiver keeps rebinding
        // while the fragment is stopped but not destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("INTENT_FILTER_REFRESH_INTERVIEWS"));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for checkPdfAttachments, which reads its dialog message string through this
        // activity.
        mainView = (SimpleFormsActivity) activity;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        LogManager.v(TAG, "visibility: " + visible);
        // May be called before onActivityCreated, when there is no adapter yet; the rebind is
        // skipped then and happens later in onResume.
        if (visible && templateAdapter != null) {
            bindTemplates();
        }
    }

    /**
     * True from onSaveInstanceState until onResume. While it is set, bindTemplates leaves the
     * adapter and header untouched.
     */
    private boolean activityIsInSaveInstanceState;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        activityIsInSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityIsInSaveInstanceState = false;
        bindTemplates();
        // If the shared task is still running from an earlier refresh, its progress bar is shown
        // again.
        doInBackgroundProcess = UpdateTemplatesTask.getInstance(getActivity());
        if (doInBackgroundProcess.getStatus() == AsyncTask.Status.RUNNING)
            doInBackgroundProcess.showProgressBar();
    }

    @Override
    public void onDestroy() {
        LogManager.v(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the adapter from TemplateScreen with change notification turned off, so clearing
     * and adding many rows cause at most one notifyDataSetChanged.
     */
    private void bindTemplates() {
        if (activityIsInSaveInstanceState) return;
        // Must run before setVisibility below, because showErrorHeader also sets the header text.
        errorHeaderVisibility = showErrorHeader() ? View.VISIBLE : View.GONE;

        int countOldOrders = templateAdapter.getCount();
        templateAdapter.setNotifyOnChange(false);
        templateAdapter.clear();

        for (UIOrder o : TemplateScreen.getUIOrders()) templateAdapter.add(o);
        // Notification is skipped only when the list was empty, is still empty and the header
        // visibility is unchanged. For example, 0 old rows, 0 new rows and a header already GONE
        // give no notify, while 3 old rows always notify.
        if (countOldOrders != 0  || templateAdapter.getCount() != countOldOrders || errorHeaderView.getVisibility() != errorHeaderVisibility) {
            templateAdapter.notifyDataSetChanged();
        }
        errorHeaderView.setVisibility(errorHeaderVisibility);
    }


    /**
     * Sets the header text as a side effect. The old-API message takes priority over the
     * not-connected message when both flags are set.
     */
    private boolean showErrorHeader() {
        AppSettings settings = AppSettings.getInstance();
        if (settings.isOldApiServer()) {
            errorHeaderView.setText(R.string.OLD_API);
            return true;
        } else if (settings.getNeedUpdateInfoFromServer()) {
            errorHeaderView.setText(R.string.template_fragment_log_time_not_connect_to_server);
            return true;
        }
        return false;
    }


    /**
     * Time of the last accepted tap, shared by startInterview and startKioskMode. A tap on either
     * is ignored within 1000 ms of an accepted tap on the other: taps at 5000, 5600 and 6000 ms
     * are accepted, ignored and accepted.
     */
    long blockButtonTimer = 0;

    /**
     * Checks in order: an interrupted document for the order, then a non-classic project type,
     * then a classic order. A classic order goes to advanced control, then to a required test,
     * then to a template test, and otherwise to the interview map.
     */
    public void startInterview(View target) {
        long now = System.currentTimeMillis();
        if (now - blockButtonTimer < 1000) return;//клики не чаще чем 1 раз в сек.
        blockButtonTimer = now;

        // The row's tag must be an Integer position; any other type throws ClassCastException, and
        // null throws NullPointerException on unboxing.
        int position = (Integer) target.getTag();
        UIOrder item = templateAdapter.getItem(position);

        Document noCompleteDoc = null;
        // A failed lookup is only logged, and the order is treated as having no interrupted
        // document.
        try {
            noCompleteDoc = DatabaseHelperFactory.GetHelper().getDocumentDAO().getInterruptedDocument(item.getId());
        } catch (Exception ex) {
            LogManager.e(TAG, "Interrupted documents find fail", ex);
        }

        if (noCompleteDoc != null) {//если есть незавершенный документ по этому шаблону запрашиваем о продолжении.
            ResumeDocument dialog = new ResumeDocument(item.getId(), item.getName(), noCompleteDoc.getSurveyPointID(), item.isStoreIncomplete());

            dialog.show(getActivity().getSupportFragmentManager(), "ResumeDocumentDialog");
        } else if (!item.getProjectType().equals("classic")) {
            // Only an offer: the flow goes on, so the GPS dialog can appear alongside the next
            // dialog or activity.
            if (!LocationProvider.isProvidersEnabled(1))
                new GpsOffer().show(getFragmentManager(), "GpsAlert");

            // a city project with a single survey point starts it right away
            if (item.getProjectType().equals("city")) {
                List<SurveyPoint> surveyPoints = null;
                try {
                    surveyPoints = DatabaseHelperFactory.GetHelper().getSurveyPointDAO().getByOrderId(item.getId());
                } catch (Exception e) {
                    LogManager.logError(TAG, "Fail get survey points for Order by id: " + item.getId(), e);
                }
                // No points, several points or a failed lookup all fall through to the point
                // selection dialog.
                if (surveyPoints != null && surveyPoints.size() == 1) {
                    String surveyPointId = surveyPoints.get(0).getPointId();
                    LogManager.trackButtonPress(getActivity(), "cityProjectAutoSelect", String.format("OrderId: %1$s, pointId: %2$s", item.getId(), surveyPointId));
                    Intent startInterview = new Intent();
                    startInterview.setClass(getActivity(), SurveyPointActivity.class);
                    startInterview.putExtra("EXTRA_ORDER_ID", item.getId());
                    startInterview.putExtra("EXTRAS_SURVEY_POINT_ID", surveyPointId);
                    startActivity(startInterview);
                    return;
                }
            }

            SurveyPointSelectDialog dialog = SurveyPointSelectDialog.getInstance(item);
            dialog.show(getActivity().getSupportFragmentManager(), "SurveyPointSelectDialog");
        } else {
            if (item.getIsAdvancedControl()) {
                // The activity starts only when no GPS demand dialog was shown. The method returns
                // in both cases, so the required-test and template checks never run for advanced
                // control orders.
                if (!showGPSRequestDialog(item.getId())) {
                    LogManager.trackButtonPress(getActivity(), "startAdvancedControl", "OrderId: " + item.getId());
                    Intent startInterview = new Intent();
                    startInterview.setClass(getActivity(), AdvancedControlActivity.class);
                    startInterview.putExtra("EXTRA_ORDER_ID", item.getId());
                    startActivity(startInterview);
                }
                return;
            }
            if (item.isRequiredTestMode()) {
                RequiredTestDialog dialog = RequiredTestDialog.getInstance(item);
                dialog.show(getActivity().getSupportFragmentManager(), "RequiredTestDialog");
                return;
            }
            // An order whose id equals its template id is run in InterviewMainActivity with test
            // mode on, rather than through the map dialog.
            if (item.getId().equals(item.getTemplateId())) {//Если документ по шаблону, начинаем тест шаблона
                LogManager.trackButtonPress(getActivity(), "startTemplateTest", String.format("TemplateId: %1$s", item.getId()));
                Intent startInterview = new Intent();
                startInterview.setClass(getActivity(), InterviewMainActivity.class);
                startInterview.putExtra("EXTRA_ORDER_ID", item.getId());
                startInterview.putExtra("EXTRA_TEST_MODE", true);
                startActivity(startInterview);

            } else {
                LogManager.trackButtonPress(getActivity(), "ShowInterviewMap", "OrderId: " + item.getId());
                InterviewMapInfoDialog map = InterviewMapInfoDialog.getInstance(item.getId());
                map.show(getActivity().getSupportFragmentManager(), "InterviewMapInfoDialog");
                // The map dialog is shown first and the GPS offer after it.
                if (!LocationProvider.isProvidersEnabled(1))
                    new GpsOffer().show(getFragmentManager(), "GpsAlert");
            }
        }
    }

    public void startKioskMode(View view) {
        final long now = System.currentTimeMillis();
        if (now - blockButtonTimer < 1000) return;//клики не чаще чем 1 раз в сек.
        blockButtonTimer = now;
        // Same Integer-tag rule as in startInterview; only the order id is passed on to the kiosk
        // dialog.
        int position = (Integer) view.getTag();
        UIOrder item = templateAdapter.getItem(position);

            final KioskModeInit initKiosk = new KioskModeInit();
            initKiosk.setOrderId(item.getId());
            initKiosk.show(getActivity().getSupportFragmentManager(), "kioskInit");
    }

    /**
     * Returns true only after showing the demand dialog, which happens when the device is not a
     * NOOK and the provider check fails. On a NOOK it always returns false.
     */
    private boolean showGPSRequestDialog(String id) {
        if (!App.isNOOK) {
            if (!LocationProvider.isProvidersEnabled(17)) {
                AdvancedGpsDemand advancedGpsDemand = new AdvancedGpsDemand();
                advancedGpsDemand.setOrderId(id);
                advancedGpsDemand.show(getActivity().getSupportFragmentManager(), "AdvancedGpsDemand");
                return true;
            }
        }
        return false;
    }

    /**
     * Not throttled, unlike the interview and kiosk buttons.
     */
    public void showTemplateDetails(View target) {
        int position = (Integer) target.getTag();
        UIOrder item = templateAdapter.getItem(position);
        OrderActivity.startWithOrderId(getActivity(), item.getId(), true);
    }


    public void updateTemplates(View v) {
        if (App.isOnline()) {
            LogManager.trackButtonPress(getActivity(), "RefreshOrderList", "");
            doInBackgroundProcess = UpdateTemplatesTask.getInstance(getActivity());
            // An AsyncTask can execute only once, so only a PENDING instance is started. A running
            // or finished one is left alone, and a tap during a refresh does nothing.
            if (doInBackgroundProcess.getStatus() == AsyncTask.Status.PENDING)
                AsyncTaskUtils.executeAsyncTask(doInBackgroundProcess);

        } else {
            LogManager.trackButtonPress(getActivity(), "RefreshOrderList", "NO INTERNET CONNECTION");
            Toast.makeText(getActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the task's status code into user feedback or settings changes. The receiver rebinds
     * after this returns, so header changes show at once.
     */
    public void TemplatesUpdated(InfoUpdateTemplates res) {
        if (res == null) {
            Toast.makeText(getActivity(), getString(R.string.NODOWNLOADPATTERN), Toast.LENGTH_LONG).show();
            return;
        }
        switch (res.GetStatusCode()) {
            case 200:
                // A successful sync clears the old-API flag, so the header falls back to the
                // connection message or hides on the next bind.
                AppSettings.getInstance().setOldApiServer(false);
                // Looks for PDF attachments only when the sync brought at least one new order.
                if (res.GetOrdersNew().intValue() > 0) {
                    checkPdfAttachments();
                }

                break;
            case -4: {
                Toast.makeText(getActivity(), getString(R.string.DOWNLOADPATTERNFAIL), Toast.LENGTH_LONG).show();
                break;
            }
            case -3: {
                Toast.makeText(getActivity(), getString(R.string.NODOWNLOADPATTERN), Toast.LENGTH_LONG).show();
                break;
            }
            case -2: {
                Toast.makeText(getActivity(), getString(R.string.NODOWNLOADPATTERN), Toast.LENGTH_LONG).show();
                break;
            }
            case -1: {
                Toast.makeText(getActivity(), getString(R.string.NODOWNLOADPATTERN), Toast.LENGTH_LONG).show();
                break;
            }
            case 7: {
                // Sets the flag that makes showErrorHeader display the old-API message.
                AppSettings.getInstance().setOldApiServer(true);
                break;
            }
            case 8: {
                Toast.makeText(getActivity(), getString(R.string.SERVERONMANAGMENT), Toast.LENGTH_LONG).show();
                break;
            }
            case 6: {
                Toast.makeText(getActivity(), getString(R.string.COMPANY_NOT_ACTIVE), Toast.LENGTH_LONG).show();
                break;
            }
            case 21: {
                // Sent as an app-wide local broadcast rather than handled in this fragment.
                Intent new_intent = new Intent("APPLICATION_BROADCAST");
                new_intent.putExtra("ACTION", "UNLICENSED");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new_intent);
                break;
            }
            case 20: {
                Toast.makeText(getActivity(), getString(R.string.DEVICE_LOCKED), Toast.LENGTH_LONG).show();
                break;
            }
            case -6: {
                // date comparison is incorrect
                if (compareDateListener != null) {
                    // The comparator from the result goes to the listener set on the base class;
                    // with no listener the code is ignored.
                    compareDateListener.onCompareIsIncorrect(res.getComparator());
                }
                break;
            }

            // Any other code, including codes added later, produces no feedback.
            default:
                break;
        }
    }

    /**
     * Offers the viewer download dialog only when at least one PDF attachment exists and no PDF
     * viewer app is found. A database error is printed and no dialog is shown.
     */
    private void checkPdfAttachments() {
        long pdfAttachCount = 0;

        try {
            pdfAttachCount = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getPdfAttachmentsCount();
            if (pdfAttachCount > 0 && !PDFViewer.pdfAppExist(getActivity())) {
                //show dialog for download 3d party pdf app
                DownloadPdfAppDialog dialog = new DownloadPdfAppDialog(mainView.getString(R.string.can_not_found_pdf_viewer_app_msg));

                dialog.show(getActivity().getSupportFragmentManager(), "DownloadPdfAppDialog");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
	public void onClick(View view) {
		// Ids not listed here are ignored. The update button is wired directly from the root view,
		// and the other three from rows through the adapter's clickListener.
		switch (view.getId()) {
			case R.id.btnKioskMode: {
                startKioskMode(view);
				break;
			}
        	case R.id.btnStartInterview: {
				startInterview(view);
				break;
			}
			case R.id.btnTemplateDetails: {
				showTemplateDetails(view);
				break;
			}
			case R.id.btnUpdateTemplates: {
				updateTemplates(view);
				break;
			}
		}
		
	}

}
