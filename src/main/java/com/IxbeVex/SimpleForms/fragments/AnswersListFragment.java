/*
 * Lists saved answer documents under sticky order headers, either for every order from
 * TemplateScreen or for one order whose id comes in the arguments, optionally narrowed to one
 * survey point. Each onResume registers a local refresh receiver, rebinds any earlier
 * UpdateFormNumbersTask and reloads. The receiver, the task's result callback and onResume all
 * call updateAdapterData, which rebuilds the order list, refills the shared documentList and then
 * sets which views are visible. The update-numbers button starts the shared numbering task when
 * online, and the auto-fill button sends the order id and a count to DocumentManagerService.
 */
package com.IxbeVex.SimpleForms.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateFormNumbersTask;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.ulils.adapters.AnswerAdapter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AnswersListFragment extends FragmentBaseContextWrapper implements View.OnClickListener {
    private AnswerAdapter adapter;
    private StickyListHeadersListView listView;
    private boolean needShowAutoFillButton;

    /**
     * The same instance is handed to the adapter at construction and is only cleared and refilled
     * in place, never reassigned.
     */
    private final List<Document> documentList = new ArrayList<>();
    private View textViewWithEmptyMsg;
    private View buttonUpdateNumbers;
    /**
     * Empty means all-orders mode; initSingleOrderId may set it to null, which TextUtils.isEmpty
     * also treats as empty.
     */
    private String orderId = "";
    /**
     * Null or empty means every document of each order is loaded, not just those of one survey
     * point.
     */
    private String surveyPointId;

    public AnswersListFragment() {
    }

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initSingleOrderId();
        return initRootView(inflater);
    }

    private View initRootView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_answers_list, null);
        listView = view.findViewById(R.id.list);
        // On API 26 and above the list and all its rows are excluded from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // The adapter starts with no orders; onResume fills it through updateAdapterData.
        adapter = new AnswerAdapter(getActivity(), new ArrayList<UIOrder>(), documentList);
        listView.setAdapter(adapter);
        textViewWithEmptyMsg = view.findViewById(R.id.lstEmptyMsg);
        buttonUpdateNumbers = view.findViewById(R.id.btnUpdateNumbers);
        buttonUpdateNumbers.setOnClickListener(this);
        // The button and the list stay hidden until updateUI knows whether any documents exist.
        buttonUpdateNumbers.setVisibility(View.GONE);

        listView.setVisibility(View.GONE);
        needShowAutoFillButton = false;
        return view;
    }

    /**
     * Panel visibility follows needShowAutoFillButton, and the click listener is set again on each
     * call. getView is null before the view exists, and any error is logged instead of thrown.
     */
    private void updateAutoFillButton() {
        try {
            View view = getView();
            if (view != null) {
                final View pnlAutoFill = view.findViewById(R.id.pnlAutoFill);
                pnlAutoFill.setVisibility(needShowAutoFillButton ? View.VISIBLE : View.GONE);
                pnlAutoFill.findViewById(R.id.btnAutoFillOrder).setOnClickListener(this);


            }
        } catch (Throwable ex) {
            LogManager.logError("SF_ALF", "UpdateUI", ex);
        }
    }

    private void initSingleOrderId() {
        if (getArguments() != null) {
            orderId = getArguments().getString("EXTRA_ORDER_ID");
            surveyPointId = getArguments().getString("EXTRAS_SURVEY_POINT_ID");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so refresh broadcasts only reload the list
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("INTENT_FILTER_REFRESH_INTERVIEWS")
        );
        // A task started before the fragment was recreated is rebound to the new activity and
        // callback. If it already finished while detached, applyResults is called here because its
        // completion callback was missed.
        UpdateFormNumbersTask task = UpdateFormNumbersTask.getLastInstance();
        if (task != null) {
            task.updateFragment(getActivity());
            task.onUpdateResult = onNumberUpdateResult;
            if (task.getStatus() == AsyncTask.Status.FINISHED)
                task.applyResults();
        }
        updateAdapterData();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAdapterData();
        }

    };

    private Runnable onNumberUpdateResult = new Runnable() {
        @Override
        public void run() {
            updateAdapterData();
        }
    };

    /**
     * In single-order mode header views are turned off; the all-orders branch leaves that setting
     * as it is. The order list goes to the adapter before documents are reloaded and visibility is
     * set, and notifyDataSetChanged runs last so the list redraws with both.
     */
    private void updateAdapterData() {
        List<UIOrder> orderList;
        if (TextUtils.isEmpty(orderId)) {
            orderList = TemplateScreen.getUIOrders();
        } else {
            orderList = generateListWithOneOrder();
            adapter.setEnableHeaderView(false);
        }
        adapter.setOrderList(orderList);
        updateDocumentList(orderList);
        updateUI();
        adapter.notifyDataSetChanged();
    }

    private List<UIOrder> generateListWithOneOrder() {
        List<UIOrder> list = new ArrayList<>();
        // The order returned here is used without a null check, including for the project type
        // comparison below.
        Order order = TemplateScreen.GetOrder(orderId);
        final UIOrder uiOrder = TemplateScreen.convertOrderToUIOrder(order);
        list.add(uiOrder);

        if (!order.getProjectType().equals("classic")) {
            needShowAutoFillButton = false;
        }

        return list;
    }

    /**
     * Each order is queried separately. An exception for one order is printed and skipped, so with
     * three orders where the second fails, the list holds the documents of the first and third.
     */
    private void updateDocumentList(List<UIOrder> orderList) {
        documentList.clear();
        for (final UIOrder order : orderList) {
            try {
                List<Document> documents;
                if (TextUtils.isEmpty(surveyPointId)) {
                    documents = DatabaseHelperFactory.GetHelper().getDocumentDAO().getAllByOrder(order.getId());
                } else {
                    documents = DatabaseHelperFactory.GetHelper().getDocumentDAO().getAllBySurveyPoint(order.getId(), surveyPointId);
                }
                documentList.addAll(documents);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A negative document number means no number has been assigned yet. For numbers 5 and -1 the
     * loop stops at -1 and the update button is enabled; if every number is 0 or more it is
     * disabled. An empty list hides the list and the button and shows the empty message.
     */
    private void updateUI() {
        if (documentList.isEmpty()) {
            listView.setVisibility(View.GONE);
            buttonUpdateNumbers.setVisibility(View.GONE);
            textViewWithEmptyMsg.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            buttonUpdateNumbers.setVisibility(View.VISIBLE);
            textViewWithEmptyMsg.setVisibility(View.GONE);
            boolean isAllNumbersUpdated = true;
            for (Document doc : documentList) {
                if (doc.getNumber() < 0) {
                    isAllNumbersUpdated = false;
                    break;
                }
            }
            buttonUpdateNumbers.setEnabled(!isAllNumbersUpdated);
        }
        updateAutoFillButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpdateNumbers: {
                startTaskForUpdateAnswersNumbers();
                break;
            }
            case R.id.btnAutoFillOrder: {
                View rootView = getView();
                // The count stays 1 if the root view is missing. Text that does not parse, such as
                // an empty field, returns without starting the service. Zero or negative values
                // are passed on unchanged.
                int count = 1;
                if (rootView != null) {
                    EditText txtAutoFillCount = rootView.findViewById(R.id.txtAutoFillCount);
                    try {
                        count = Integer.parseInt(txtAutoFillCount.getText().toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                }
                startFillOrderDocument(count);
                break;
            }
        }
    }

    private void startFillOrderDocument(int count) {
        Intent intent = new Intent(getActivity(), DocumentManagerService.class);
        intent.putExtra("ACTION", DocumentManagerService.FILL_ORDER);
        intent.putExtra("ORDER_ID", orderId);
        intent.putExtra("DOCUMENT_COUNT", count);
        getActivity().startService(intent);

    }

    /**
     * Offline shows a toast. Online, the shared task is only executed if it is not already
     * running, so repeated taps while it runs do nothing.
     */
    private void startTaskForUpdateAnswersNumbers() {
        if (App.isOnline()) {
            UpdateFormNumbersTask task = UpdateFormNumbersTask.getInstance();
            if (task.getStatus() != AsyncTask.Status.RUNNING) {
                task.updateFragment(getActivity());
                task.onUpdateResult = onNumberUpdateResult;
                task.executeOnExecutor(UpdateFormNumbersTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_internet),
                    Toast.LENGTH_LONG).show();
        }
    }
}
