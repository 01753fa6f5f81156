/*
 * Shows one order's summary and its quotas as a collapsible tree in a list with sticky headers,
 * plus buttons that start a regular or test interview. On first view creation it loads the order
 * and its form, then builds the quota tree on a worker thread and hands the rows to QuotaAdapter.
 * Rows that are collapsed leave the adapter and are kept in their parent's ExtraInfo.children, and
 * expanding puts them back in the same order. The mode buttons, item clicks and header clicks all
 * work by this same remove-and-reinsert scheme, using each row's level and field id. Amounts and
 * balances are reloaded on resume and whenever the local refresh broadcast arrives.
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
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.AdvancedGpsDemand;
import com.IxbeVex.SimpleForms.Dialogs.GpsOffer;
import com.IxbeVex.SimpleForms.Dialogs.InterviewMapInfoDialog;
import com.IxbeVex.SimpleForms.Dialogs.ResumeDocument;
import com.IxbeVex.SimpleForms.Dialogs.TestModeInfoDialog;
import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.DateControl;
import com.IxbeVex.SimpleForms.model.FullDocument;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.FormSource;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.db.Quota;
import com.IxbeVex.SimpleForms.model.db.SurveyPoint;
import com.IxbeVex.SimpleForms.model.form.Form;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.SurveyPointQuotaField;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OrderQuotasFragment extends FragmentBaseContextWrapper {

    /**
     * Reloaded from TemplateScreen on every refreshAmountInfo call, so the header and action
     * buttons use its latest counts.
     */
    private Order order;
    final String TAG = "SF_Order_details_quotas";
    private View rootView;

    private StickyListHeadersListView listView;

    /**
     * Backing list for QuotaAdapter. ArrayAdapter keeps its items in the list it is given, so
     * adapter insert and remove calls change this list. It holds only the rows shown now.
     */
    private final List<Quota> quotaTree = new ArrayList<Quota>();
    /**
     * Per-row tree data keyed by quota id, filled by treeBuild for every row that passed its
     * filters, whether shown or hidden.
     */
    private final HashMap<String, ExtraInfo> quotasExtra = new HashMap<String, ExtraInfo>();
    /**
     * Keyed by the quota id that opens a run of one field's quotas and has children. A value of
     * true means the group is collapsed, which drives the header's expand button selected state.
     */
    private final HashMap<String, Boolean> headerExpand = new HashMap<String, Boolean>();

    private QuotaAdapter adapter;
    private FullDocument fullDocument;

    private String orderId;
    private View headView;
    private Form form;
    /**
     * Starts at show-all because treeBuild returns every row in expanded order.
     */
    protected int CurrentQuotaState = QUOTA_STATE_SHOW_All;
    private static final int QUOTA_STATE_HIDE_CLOSED = 0;
    private static final int QUOTA_STATE_HIDE_ALL = 1;
    private static final int QUOTA_STATE_SHOW_All = 2;
    /**
     * Set after a manual expand or collapse, so that no mode button shows as selected.
     */
    private static final int QUOTA_STATE_UNDEFINED = 3;
    private Button btnShowAll;
    private Button btnHideAll;
    private Button btnHideClosed;

    /**
     * Sticky header id per field id: survey point quota fields get numbers first, then form
     * fields. A form field id that also appears as a survey point field overwrites the earlier
     * number.
     */
    private HashMap<String, Integer> fieldMap;
    /**
     * Survey point field id to display name, used for header titles when the form has no such
     * field.
     */
    private HashMap<String, String> surveyPointQuotaFieldNames;
    /**
     * Field id to option id for the survey point passed in the arguments. treeBuild uses it to
     * hide quotas of other options.
     */
    private HashMap<String, String> selectedSurveyPointQuotas;
    /**
     * May be null or empty, in which case no survey point filtering happens.
     */
    private String surveyPointId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With a retained instance the fields, including rootView and the adapter, survive a
        // configuration change, so onCreateViewWithCustomTheme can reuse the built view instead of
        // building it again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse path: the retained view is still attached to the old container, and adding a view
        // that has a parent throws, so it is detached first.
        if (this.rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        } else {
            // Inflate the layout for this fragment
            Bundle bundleArgs = getArguments();
            // The same arguments bundle is also read by bindActionPanel, so it must be supplied
            // for the fragment to work.
            this.orderId = bundleArgs.getString("EXTRA_ORDER_ID");
            this.surveyPointId = bundleArgs.getString("EXTRAS_SURVEY_POINT_ID");
            // Must succeed before the form source lookup below, which reads the template id from
            // this order.
            this.order = TemplateScreen.GetOrder(this.orderId);
            this.rootView = inflater.inflate(R.layout.order_quotas, container, false);

            this.headView = inflater.inflate(R.layout.order_quotas_head, null);
            this.btnShowAll = (Button) this.headView.findViewById(R.id.btnShowAll);
            this.btnHideAll = (Button) this.headView.findViewById(R.id.btnHideAll);
            this.btnHideClosed = (Button) this.headView.findViewById(R.id.btnHideClosed);
            this.btnShowAll.setOnClickListener(this.quotasModeClickListener);
            this.btnHideAll.setOnClickListener(this.quotasModeClickListener);
            this.btnHideClosed.setOnClickListener(this.quotasModeClickListener);

            // Uses rootView, so it has to run after the layout is inflated.
            bindActionPanel();
            // Created over the still empty quotaTree; rows arrive later in onPostExecute.
            adapter = new QuotaAdapter(getActivity(), inflater, this.quotaTree);
            this.listView = (StickyListHeadersListView) rootView.findViewById(R.id.list);
            // The head view scrolls with the list and carries the order summary, the table title
            // and the three mode buttons.
            this.listView.addHeaderView(this.headView);
            this.listView.setAdapter(adapter);
            FormSource formSource = TemplateScreen.GetFormSource(this.orderId, order.getTemplateId());
            // The built document supplies both the form, used for field order and header titles,
            // and the quota map the tree is built from.
            this.fullDocument = FullDocumentManager.getInstance().constructFromTemplate(order, formSource);
            this.form = this.fullDocument.getForm();

            bindTableHeader();
            // Reads order counts and the template's attachment state to enable or hide the
            // interview buttons.
            bindActionButtons();

            // Needs the mode buttons looked up above, and the initial show-all state selects the
            // show-all button.
            this.highlightCurrentQuotaState();

            // Tree building reads the database and the document, so it runs on the thread pool and
            // not on the UI thread or the default serial AsyncTask executor.
            new AsyncTask<Void, Void, List<Quota>>() {
                LinearLayout pnlQuotasTableTitle;

                @Override
                protected void onPreExecute() {
                    pnlQuotasTableTitle = (LinearLayout) headView.findViewById(R.id.tblQuotasTitle);
                    // The quota table title stays hidden while loading and, if no quota survives
                    // the filters, after loading too.
                    pnlQuotasTableTitle.setVisibility(View.GONE);

                }

                @Override
                protected List<Quota> doInBackground(Void... params) {

                    // Also fills fieldMap and the survey point maps before returning, so they are
                    // ready by the time getHeaderId and getHeaderView read them after addAll.
                    return buildQuotaTree();
                }

                @Override
                protected void onPostExecute(final List<Quota> result) {
                    // Runs on the UI thread; adding to the adapter updates quotaTree and redraws
                    // the list.
                    adapter.addAll(result);

                    if (!adapter.isEmpty()) {
                        pnlQuotasTableTitle.setVisibility(View.VISIBLE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            // Brings back the text of an open magnifier panel across recreation; an empty or
            // absent value keeps the panel hidden.
            String magnifierText = "";
            if (savedInstanceState != null && savedInstanceState.containsKey(MAGNIFIER_TEXT)) {
                magnifierText = savedInstanceState.getString(MAGNIFIER_TEXT);
            }
            this.pnlMagnifier = rootView.findViewById(R.id.pnlMagnifier);
            // The close button only hides the panel, and the next long press on a truncated name
            // fills it again.
            pnlMagnifier.findViewById(R.id.btnCloseMagnifier).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pnlMagnifier.setVisibility(View.GONE);
                }
            });

            if (TextUtils.isEmpty(magnifierText)) {
                pnlMagnifier.setVisibility(View.GONE);
            } else {
                ((TextView) pnlMagnifier.findViewById(R.id.lblMagnifierText)).setText(magnifierText);
                pnlMagnifier.setVisibility(View.VISIBLE);
            }

            // Registered once, on the first build of the view, to match the single unregister in
            // onDestroy.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver((mMessageReceiver),
                    new IntentFilter("INTENT_FILTER_REFRESH_INTERVIEWS"));
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        LogManager.d(TAG, "Order quota fragment resumed");

        // Picks up amounts and order counts changed while another screen was in front, such as
        // after an interview finished.
        refreshAmountInfo();

        // bindActionButtons reads order fields and string resources, so it needs an attached
        // fragment and a loaded order.
        if (isAdded() && order != null) {
            bindActionButtons();
        }
    }

    /**
     * Reloads the order and its quota amounts from the database and copies them into the existing
     * rows and their ExtraInfo, without rebuilding the tree or changing what is expanded.
     */
    private void refreshAmountInfo() {
        try {
            // A null form means the view was never built, and a detached fragment has no Activity
            // for the header's resources.
            if (this.form == null || !isAdded()) {
                return;
            }
            this.order = TemplateScreen.GetOrder(orderId);
            bindTableHeader();


            // With no rows there is nothing to update, but the header above has already been
            // rebound.
            if (adapter == null || adapter.isEmpty()) {
                return;
            }

            // Indexes the database copies by id so each row finds its fresh values with one map
            // lookup.
            Map<String, Quota> quotaIdCacheMap = new HashMap<String, Quota>();
            List<Quota> quotas = DatabaseHelperFactory.GetHelper().getQuotaDAO().getQuotasForOrder(order.getId());
            for (Quota quota : quotas) {
                quotaIdCacheMap.put(quota.getId(), quota);
            }

            // Starts with the visible rows only; hidden rows are added by the loop below.
            int count = this.adapter.getCount();
            List<Quota> rows = new ArrayList<Quota>();
            for (int i = 0; i < count; i++) {
                rows.add(adapter.getItem(i));
            }

            // The list grows during the loop, since each row appends its hidden children, so an
            // index loop on the current size also reaches rows nested several collapsed levels
            // down.
            for (int i = 0; i < rows.size(); i++) {
                Quota quota = rows.get(i);
                rows.addAll(this.quotasExtra.get(quota.getId()).children);
                if (quotaIdCacheMap.containsKey(quota.getId())) {
                    Quota dbQuota = quotaIdCacheMap.get(quota.getId());
                    // Updates the row object in place, so the adapter and any hidden children
                    // lists that hold the same object see the new value.
                    quota.LocalAmount = dbQuota.LocalAmount;
                    if (this.quotasExtra.containsKey(dbQuota.getId())) {
                        ExtraInfo extra = this.quotasExtra.get(dbQuota.getId());
                        // Balance is remaining capacity: for example TotalAmount 20 with amount 15
                        // gives 5, which getView shows as "5 of 20" style text and paints black
                        // because it is above zero.
                        extra.balance = dbQuota.TotalAmount - dbQuota.getAmount();
                    }
                }
            }

            // Needed because only field values changed and no adapter insert or remove ran.
            adapter.notifyDataSetChanged();

        } catch (SQLException ex) {
            // A failed read leaves the previous amounts on screen.
            ex.printStackTrace();
        }
    }

    /**
     * Fired by a local broadcast with the interview refresh action, registered in
     * onCreateViewWithCustomTheme.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAmountInfo();
        }
    };

    @Override
    public void onDestroy() {
        // The fragment is retained, so this runs only when the fragment is really destroyed and
        // not on every rotation.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * Callers can hide the whole start and test button panel with SHOW_ACTION_BUTTONS; when the
     * argument is absent the panel is shown.
     */
    private void bindActionPanel() {
        LinearLayout pnlActionButtons = (LinearLayout) this.rootView.findViewById(R.id.pnlActionButtons);

        boolean needShowPanel = getArguments().getBoolean("SHOW_ACTION_BUTTONS", true);
        pnlActionButtons.setVisibility(needShowPanel ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables, shows and wires the start and test buttons from the order's limits and test rules.
     * It is called again on each resume, so every state it sets is set again here.
     */
    private void bindActionButtons() {
        boolean canInterview = true;
        Button btnStartInterview = (Button) this.rootView.findViewById(R.id.btnStartInterview);
        Button btnTestInterview = (Button) this.rootView.findViewById(R.id.btnTestInterview);

        int goodToUpload = TemplateScreen.GetGoodToUploadCount(this.order.getId());
        // Finished plus ready-to-upload interviews must stay below the total. For example current
        // 8, good to upload 2 and total 10 gives 10 < 10, which is false, so both buttons are
        // disabled.
        canInterview &= (this.order.getCurrentCount() + goodToUpload < this.order.getTotalCount()) && !this.order.isClosedOnServer();

        canInterview &= TemplateScreen.isAttachesDownloaded(order.getTemplateId());

        // The start button exists only for the classic project type; other types get only the test
        // button.
        btnStartInterview.setVisibility(order.getProjectType().equals("classic") ? View.VISIBLE : View.GONE);

        // Click listeners are attached only when interviews are allowed, and a disabled button
        // ignores clicks anyway.
        if (!canInterview) {
            btnStartInterview.setEnabled(false);
            btnTestInterview.setEnabled(false);
        } else {
            btnStartInterview.setEnabled(true);
            btnTestInterview.setEnabled(true);
            btnStartInterview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    startInterview();
                }
            });
        }

        int requiredTestAmount = order.getRequiredTestAmount();
        int requiredTestCount = order.getRequiredTestCount();
        boolean isRequiredTestConfirmed = order.isRequiredTestConfirmed();
        btnStartInterview.setText(getString(order.isAdvancedControl() ? R.string.startExtControl : R.string.fillTemplate));

        boolean needTest = requiredTestAmount > 0;
        // Required test interviews must all be done and confirmed. For example an amount of 3 with
        // 3 done but not confirmed still hides the start button.
        boolean isNeedTestSatisfy = requiredTestAmount <= requiredTestCount && isRequiredTestConfirmed;

        if(needTest && !isNeedTestSatisfy){
            btnStartInterview.setVisibility(View.GONE);
        }

        // A test project has no separate test mode, so the test button is removed.
        if (order.getTestProject()) {
            btnTestInterview.setEnabled(false);
            btnTestInterview.setVisibility(View.GONE);
        } else if (canInterview) {
            btnTestInterview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    testInterview();
                }
            });
            // A long press turns the test mode info message back on before starting, so
            // testInterview shows the info dialog.
            btnTestInterview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    App.getApplicationSettings().setShowTestInfoMessage(true);
                    testInterview();
                    return true;
                }
            });
        }
    }

    /**
     * Runs on a worker thread. It numbers every field for the sticky headers, records the selected
     * survey point's options, groups the document's quotas by parent id and flattens them in tree
     * order via treeBuild.
     */
    private List<Quota> buildQuotaTree() {

        HashMap<String, List<Quota>> childMap = new HashMap<String, List<Quota>>();
        this.fieldMap = new HashMap<String, Integer>();
        this.surveyPointQuotaFieldNames = new HashMap<String, String>();
        this.selectedSurveyPointQuotas = new HashMap<String, String>();
        List<Quota> result = new ArrayList<Quota>();

        int indexQuota = 0;
        // Only non-classic projects have survey points, and their quota fields are numbered before
        // any form field.
        if (!this.order.getProjectType().equals("classic")) {
            List<SurveyPoint> surveyPointList = new ArrayList<SurveyPoint>();

            try {
                surveyPointList = DatabaseHelperFactory.GetHelper().getSurveyPointDAO().getByOrderId(this.order.getId());


                for (SurveyPoint point : surveyPointList) {
                    // A point is selected only when its id matches the non-empty survey point id
                    // from the arguments.
                    boolean selectThisPoint = surveyPointId != null && !TextUtils.isEmpty(surveyPointId) && point.getPointId().equals(surveyPointId);
                    for (SurveyPoint.SurveyQuota quota : point.getSurveyQuotas()) {
                        this.fieldMap.put(quota.FieldId, indexQuota++);
                        if (selectThisPoint) {
                            selectedSurveyPointQuotas.put(quota.FieldId, quota.OptionId);
                        }
                    }
                }

                // Names come from the order, so headers for survey point fields have a title even
                // without a matching form field.
                for (SurveyPointQuotaField quotaField : this.order.getSurveyPointQuotaFields()) {
                    surveyPointQuotaFieldNames.put(quotaField.SurveyFieldID, quotaField.Name);
                }

            } catch (SQLException e) {
                // Rethrown unchecked so the failure is not silent in the background task.
                throw new RuntimeException(e);
            }
        }

        // Continues the same counter, so header ids stay unique across both field kinds.
        for (IField field : this.form.getFormFields()) {
            this.fieldMap.put(field.getId(), indexQuota++);
        }

        // Quotas from every question are pooled under their parent quota id; top-level quotas sit
        // under the empty key.
        for (List<Quota> questionQuotas : this.fullDocument.getQuotaMap().values()) {
            for (Quota quota : questionQuotas) {
                if (!childMap.containsKey(quota.getParentQuotaID())) {
                    childMap.put(quota.getParentQuotaID(), new ArrayList<Quota>());
                }
                childMap.get(quota.getParentQuotaID()).add(quota);
            }
        }
        // Without any quotas the empty-key lookup in treeBuild would find no list, so the tree is
        // built only when something was grouped.
        if (!childMap.isEmpty()) {
            treeBuild(result, childMap, "");
        }

        return result;
    }

    /**
     * Fills the head view's summary from the current order: name, template and version, deadline,
     * finished and screening counts, and undelivered documents.
     */
    private void bindTableHeader() {
        TextView lblProjectName = (TextView) this.headView.findViewById(R.id.lblProjectName);
        TextView lblTemplateName = (TextView) this.headView.findViewById(R.id.lblTemplateName);
        TextView lblDeadLine = (TextView) this.headView.findViewById(R.id.lblDeadLine);
        TextView lblFinishedInfo = (TextView) this.headView.findViewById(R.id.lblFinishedInfo);
        TextView lblScreeningInfo = (TextView) this.headView.findViewById(R.id.lblScreeningInfo);
        View rowUndelivered = this.headView.findViewById(R.id.rowUndelivered);

        lblProjectName.setText(TemplateScreen.getOrderName(order, getActivity()));

        // The version suffix appears only from version 2 on; version 1 or less shows the bare
        // template name.
        String version = this.order.getTemplateVersion() > 1
                ? getString(R.string.template_version, this.order.getTemplateVersion())
                : "";
        lblTemplateName.setText(
                getString(
                        R.string.project_template_format,
                        this.order.getTemplateName() + version)
        );


        lblDeadLine.setText(DateMethods.printDate(this.order.getDeadline(), true));

        // A passed deadline turns the date red, using the app's own clock.
        if (DateControl.getLocalTime().after(this.order.getDeadline())) {
            lblDeadLine.setTextColor(0xffFF0000);
        }
        int goodToUpload = TemplateScreen.GetGoodToUploadCount(this.order.getId());
        String countFormat = getString(R.string.doc_int_count_format);
        // Shows finished plus ready-to-upload out of the total, for example 7 + 2 of 20 shown as 9
        // out of 20 in the resource's format.
        lblFinishedInfo.setText(String.format(countFormat, this.order.getCurrentCount() + goodToUpload, this.order.getTotalCount()));

        lblScreeningInfo.setText(String.valueOf(this.order.getScreenerCount()));

        // The undelivered row is shown only when there is at least one document to upload.
        int undeliveredCount = TemplateScreen.GetUploadCount(this.order.getId());
        if (undeliveredCount > 0) {
            rowUndelivered.setVisibility(View.VISIBLE);
            ((TextView) rowUndelivered.findViewById(R.id.lblUndelivered)).setText(String.valueOf(undeliveredCount));
        } else {
            rowUndelivered.setVisibility(View.GONE);
        }
    }

    /**
     * Depth-first walk from parentKey that appends each kept quota and then its subtree to result,
     * so result is in display order with children right after their parent. It returns how many
     * direct children it kept.
     */
    private int treeBuild(List<Quota> result, HashMap<String, List<Quota>> childMap, String parentKey) {
        String currentFieldId = "";
        int counts = 0;
        for (Quota child : childMap.get(parentKey)) {
            // Quotas with no target are left out, and their subtrees are never visited.
            if (child.TotalAmount <= 0) {
                continue;
            }

            // When a survey point is selected, quotas of its fields that do not carry its option
            // are dropped, unless they are flex.
            if (selectedSurveyPointQuotas.containsKey(child.getFieldId()) && !child.isOptionValueContains(selectedSurveyPointQuotas.get(child.getFieldId())) && !child.isFlex()) {
                continue;
            }

            // Groups are runs of the same field id; the first quota of each run gets a header
            // expand entry, starting as not collapsed.
            if (!currentFieldId.equals(child.getFieldId())) {
                this.headerExpand.put(child.getId(), false);
                currentFieldId = child.getFieldId();
            }

            ExtraInfo subChildExtra = new ExtraInfo();
            subChildExtra.balance = child.TotalAmount - child.getAmount();
            // Level counts the parts of the parent id: an empty parent gives 0, "a" gives 1 and
            // "a_b" gives 2. It drives indentation and every collapse rule.
            subChildExtra.level = child.getParentQuotaID().equals("") ? 0 : child.getParentQuotaID().split("_").length;
            result.add(child);
            counts += 1;
            // Child keys chain fake answer ids: a root quota with fake answer id "a" has children
            // under "a", and its child "b" has children under "a_b".
            String childKey = parentKey.equals("") ? child.getFakeAnswerID() : parentKey + "_" + child.getFakeAnswerID();
            if (childMap.containsKey(childKey)) {
                // Only direct children are counted; deeper rows are counted by their own parent's
                // call.
                subChildExtra.childLength = treeBuild(result, childMap, childKey);
            }
            // Не выделяем ключ для последнего уровения
            if(subChildExtra.childLength == 0){
                this.headerExpand.remove(child.getId());
            }

            // Stored after recursion, so the entry holds the final childLength.
            quotasExtra.put(child.getId(), subChildExtra);
        }

        // Rows skipped by either filter are not counted.
        return counts;
    }

    /**
     * Handles the three mode buttons: it sets the state, reshapes the visible rows and updates the
     * button highlighting.
     */
    private View.OnClickListener quotasModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnShowAll:
                    CurrentQuotaState = QUOTA_STATE_SHOW_All;
                    showall();
                    break;
                case R.id.btnHideAll:
                    CurrentQuotaState = QUOTA_STATE_HIDE_ALL;
                    hideAll();
                    break;
                case R.id.btnHideClosed:
                    CurrentQuotaState = QUOTA_STATE_HIDE_CLOSED;
                    hideClosed();
                    break;
            }
            // Runs for every click, so the pressed button becomes the only selected one.
            highlightCurrentQuotaState();
        }

        // Walks the list from the top and reinserts each row's hidden children right after it.
        // Reinserted rows are visited next, so nested hidden rows open as well and the whole tree
        // ends up visible.
        private void showall() {
            Quota parent = adapter.getItem(0);
            int i = 0;
            while (parent != null) {
                ExtraInfo extra = quotasExtra.get(parent.getId());
                i += 1;
                int t = i;
                // t starts at the slot after the parent, so children return in the order they were
                // removed.
                for (Quota child : extra.children) {
                    adapter.insert(child, t++);
                }
                extra.children.clear();
                if (i < adapter.getCount()) {
                    parent = adapter.getItem(i);
                } else {
                    parent = null;
                }
            }

            // With everything open, every group header is marked not collapsed.
            Iterator it = headerExpand.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                pair.setValue(false);
            }
        }

        // Keeps only rows at the first row's level and moves every deeper row, flattened and in
        // order, into the hidden list of the nearest kept row above it.
        private void hideAll() {
            Quota parent = adapter.getItem(0);
            ExtraInfo extra = quotasExtra.get(parent.getId());
            // TODO Нужно обработать случай, когда первый уровень тоже нужно схлопнуть.
            for (int i = 1; i < adapter.getCount(); ) {
                Quota child = adapter.getItem(i);
                ExtraInfo childExtra = quotasExtra.get(child.getId());
                // A removed row shifts the next one into slot i, so i advances only when a row is
                // kept.
                if (childExtra.level != extra.level) {
                    adapter.remove(child);
                    extra.children.add(child);
                    // Only rows that open a field group have a header entry to mark as collapsed.
                    if (headerExpand.containsKey(parent.getId())) {
                        headerExpand.put(parent.getId(), true);
                    }
                } else {
                    i += 1;
                    parent = child;
                    extra = childExtra;
                }
            }
        }

        // Collapses each exhausted row and opens each row with remaining balance, walking top to
        // bottom.
        private void hideClosed() {
            Quota parent = adapter.getItem(0);
            int i = 0;
            while (parent != null) {
                ExtraInfo extra = quotasExtra.get(parent.getId());
                i += 1;
                // A nonzero balance means the quota still has room, so any hidden children are
                // shown again.
                if (extra.balance != 0) {
                    // Всё в порядке, посмотрим разворот
                    if (!extra.children.isEmpty()) {
                        int t = i;
                        //Разворачиваем список дочерей
                        for (Quota child : extra.children) {
                            adapter.insert(child, t++);
                        }
                        extra.children.clear();
                        if (headerExpand.containsKey(parent.getId())) {
                            headerExpand.put(parent.getId(), false);
                        }
                    }
                } else {
                    // Пора удалить куватку
                    if (extra.children.isEmpty()) {
                        // Takes all following deeper rows, stopping at the first row at the same
                        // or a higher level. An exhausted row that is already collapsed is left as
                        // it is.
                        while (i < adapter.getCount()) {
                            Quota child = adapter.getItem(i);
                            ExtraInfo childExtra = quotasExtra.get(child.getId());
                            if (childExtra.level > extra.level) {
                                adapter.remove(child);
                                extra.children.add(child);
                            } else {
                                break;
                            }
                        }
                        if (headerExpand.containsKey(parent.getId())) {
                            headerExpand.put(parent.getId(), true);
                        }
                    }
                }

                // Moves to the next row; rows reinserted above are visited next and get the same
                // balance check.
                if (i < adapter.getCount()) {
                    parent = adapter.getItem(i);
                } else {
                    parent = null;
                }
            }
        }
    };


    /**
     * Used by the row and header click handlers, which always pass the undefined state.
     */
    private void setCurrentQuotaState(int state) {
        CurrentQuotaState = state;
        this.highlightCurrentQuotaState();
    }

    /**
     * Selects the button of the current mode; in the undefined state none is selected.
     */
    private void highlightCurrentQuotaState() {
        btnShowAll.setSelected(CurrentQuotaState == QUOTA_STATE_SHOW_All);
        btnHideAll.setSelected(CurrentQuotaState == QUOTA_STATE_HIDE_ALL);
        btnHideClosed.setSelected(CurrentQuotaState == QUOTA_STATE_HIDE_CLOSED);

        final LinearLayout pnlQuotasButtons = (LinearLayout) headView.findViewById(R.id.tblQuotasTitle);
        // Posted so the check runs after the buttons have been laid out with their new text state,
        // when line counts and widths are measured.
        pnlQuotasButtons.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A wrapped hide-closed label means the buttons do not fit side by side, so they
                // are stacked.
                if (btnHideClosed.getLineCount() > 1) {
                    pnlQuotasButtons.setOrientation(LinearLayout.VERTICAL);
                } else if (pnlQuotasButtons.getOrientation() == LinearLayout.VERTICAL) {
                    // Увеличение массы кнопок. Пытаемся понять, можно ли сменить ориентацию
                    int width = 0;
                    // Adds up the stacked buttons' widths to test whether they would fit in one
                    // row within the panel's width.
                    for (int i = pnlQuotasButtons.getChildCount() - 1; i >= 0; i--) {
                        width += pnlQuotasButtons.getChildAt(i).getWidth();
                    }
                    if (width < pnlQuotasButtons.getWidth()) {
                        pnlQuotasButtons.setOrientation(LinearLayout.HORIZONTAL);
                    }
                }
            }
        }, 1);
    }

    /**
     * Resumes an interrupted document if one exists. Otherwise it starts advanced control, or
     * shows the interview map for a regular order.
     */
    public void startInterview() {
        Document interruptedDocument = null;
        try {
            // Any lookup error is logged and handled as having no interrupted document, so a new
            // interview can still begin.
            interruptedDocument = DatabaseHelperFactory.GetHelper().getDocumentDAO().getInterruptedDocument(order.getId());
        } catch (Exception e) {
            LogManager.e(TAG, "Interrupted documents find fail", e);
            interruptedDocument = null;
        }

        if (interruptedDocument != null) {
            ResumeDocument dialog = new ResumeDocument(order.getId(), order.getOrderName(), interruptedDocument.getSurveyPointID(), order.isStoreIncomplete());
            dialog.show(getActivity().getSupportFragmentManager(), "ResumeDocumentDialog");
        } else if (order.isAdvancedControl()) {
            // When the GPS demand dialog is shown, the activity is not started here; the dialog
            // receives the order id instead.
            if (!showGPSRequestDialog(order.getId())) {
                LogManager.trackButtonPress(
                        getActivity(),
                        "startAdvancedControl",
                        "OrderId: " + order.getId());

                final Intent intent = new Intent();
                intent.setClass(getActivity(), AdvancedControlActivity.class);
                intent.putExtra("EXTRA_ORDER_ID", order.getId());
                startActivity(intent);
            }
        } else {
            LogManager.trackButtonPress(
                    getActivity(),
                    "ShowInterviewMap",
                    "OrderId: " + order.getId());

            InterviewMapInfoDialog dialog = InterviewMapInfoDialog.getInstance(this.order.getId());
            dialog.show(
                    getActivity().getSupportFragmentManager(),
                    "InterviewMapInfoDialog");

            // The map dialog is shown in any case; the GPS offer only appears on top of it when
            // the location check fails.
            if (!LocationProvider.isProvidersEnabled(1)) {
                GpsOffer dialogGPS = new GpsOffer();
                dialogGPS.show(this.getFragmentManager(), "GpsAlert");
            }
        }
    }

    /**
     * Either explains test mode first or starts the interview screen in test mode for this order.
     */
    public void testInterview() {

        // While the info message setting is on, the dialog is shown instead of starting the
        // interview.
        if (App.getApplicationSettings().getShowTestInfoMessage()) {
            Bundle args = new Bundle();
            args.putString("EXTRAS_ORDER_ID", this.order.getId());

            TestModeInfoDialog dialog = new TestModeInfoDialog();
            dialog.setArguments(args);
            dialog.show(getActivity().getSupportFragmentManager(), "testModeInfoDialog");
        } else {
            LogManager.trackButtonPress(getActivity(), "startInterview", "TestMode orderId: " + order.getId());

            Intent intent = new Intent();

            intent.setClass(getActivity(), InterviewMainActivity.class);
            intent.putExtra("EXTRA_TEST_MODE", true);
            intent.putExtra("EXTRA_ORDER_ID", order.getId());

            startActivity(intent);
        }
    }

    /**
     * Returns true when it showed the GPS demand dialog, telling startInterview not to open the
     * advanced control screen itself. The NOOK flag skips the check.
     */
    private boolean showGPSRequestDialog(String orderId) {

        if (!App.isNOOK && !LocationProvider.isProvidersEnabled(17)) {
            AdvancedGpsDemand advancedGpsDemand = new AdvancedGpsDemand();
            advancedGpsDemand.setOrderId(orderId);
            advancedGpsDemand.show(getActivity().getSupportFragmentManager(), "AdvancedGpsDemand");
            return true;
        }
        return false;


    }

    /**
     * Draws quota rows and their field headers from quotaTree, using quotasExtra for level,
     * balance and collapse state. The click handlers in its holders change the adapter's contents
     * directly.
     */
    public class QuotaAdapter extends ArrayAdapter<Quota> implements StickyListHeadersAdapter {

        private final LayoutInflater inflater;
        private final Context mContext;

        public QuotaAdapter(Context context, LayoutInflater inflater, List<Quota> objects) {
            super(context, 0, objects);
            this.inflater = inflater;
            mContext = context;
        }

        /**
         * Binds a row's name and balance, indents it by level and sets its expand button from the
         * row's children state.
         */
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            itemViewHolder holder;
            // Click and long-press listeners belong to the holder and read holder.item, so a
            // recycled view only needs its item updated below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_quotas_item, null);
                holder = new itemViewHolder();
                convertView.setTag(holder);

                holder.imgLevel = (ImageView) convertView.findViewById(R.id.imgLevel);
                holder.btnExpand = (ImageView) convertView.findViewById(R.id.btnExpand);
                holder.lblQuotaName = (TextView) convertView.findViewById(R.id.lblQuotaName);
                holder.lblQuotaBalance = (TextView) convertView.findViewById(R.id.lblQuotaBalance);

                holder.btnExpand.setOnClickListener(holder.onBtnExpandClick);
                // A click anywhere on the row toggles it the same way as the expand button.
                convertView.setOnClickListener(holder.onBtnExpandClick);
                convertView.setOnLongClickListener(holder.onLongClick);
            } else {
                holder = (itemViewHolder) convertView.getTag();
            }

            Quota quota = getItem(position);
            ExtraInfo extraInfo = quotasExtra.get(quota.getId());

            holder.item = quota;

            holder.lblQuotaName.setText(quota.NativeName);
            // Shows remaining balance against the total, for example 5 and 20.
            holder.lblQuotaBalance.setText(mContext.getString(R.string.quotaBalance_format, extraInfo.balance, quota.TotalAmount));
            setLevelPadding(extraInfo.level, holder.imgLevel);

            // Leaf rows, with no kept direct children, get a disabled expand button.
            holder.btnExpand.setEnabled(extraInfo.childLength >= 1);
            // Selected means the row's children are hidden now.
            holder.btnExpand.setSelected(!extraInfo.children.isEmpty());

            int black = mContext.getResources().getColor(R.color.black);
            int gray = mContext.getResources().getColor(R.color.gray);
            // Exhausted or overfilled quotas, with balance 0 or less, are drawn gray.
            holder.lblQuotaName.setTextColor(extraInfo.balance > 0 ? black : gray);
            holder.lblQuotaBalance.setTextColor(extraInfo.balance > 0 ? black : gray);

            return convertView;
        }


        /**
         * Rows are not selectable list items; taps reach the listeners set on each row view
         * instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }


        /**
         * Holds one row's views and the quota shown in it; its listeners act on that quota's
         * subtree.
         */
        class itemViewHolder {
            public Quota item;
            public ImageView imgLevel;
            public ImageView btnExpand;
            public TextView lblQuotaName;
            public TextView lblQuotaBalance;
            /**
             * Toggles one row: it hides all following deeper rows into the row's children list, or
             * puts that list back right after the row.
             */
            public View.OnClickListener onBtnExpandClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A manual toggle no longer matches any mode, so all mode buttons lose their
                    // highlight.
                    setCurrentQuotaState(QUOTA_STATE_UNDEFINED);
                    ExtraInfo extra = quotasExtra.get(item.getId());
                    int i = adapter.getPosition(item);
                    // Not selected means nothing is hidden, so this click collapses.
                    if (!btnExpand.isSelected()) {
                        i += 1;
                        while (i < adapter.getCount()) {
                            Quota child = adapter.getItem(i);
                            ExtraInfo childExtra = quotasExtra.get(child.getId());
                            // Removing shifts the next row into slot i, so i stays put until a row
                            // at the same or a higher level ends the subtree.
                            if (extra.level < childExtra.level) {
                                adapter.remove(child);
                                extra.children.add(child);
                            } else {
                                break;
                            }
                        }
                    } else {
                        // Pre-increment puts the first child right after the row and each next one
                        // after the last.
                        for (Quota child : extra.children) {
                            adapter.insert(child, ++i);
                        }
                        extra.children.clear();
                    }
                }
            };
            /**
             * Only a name truncated with an ellipsis on its last line opens the magnifier panel
             * with the full text; otherwise the long press is not consumed.
             */
            public View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int lineCount = lblQuotaName.getLineCount();
                    boolean isEllipsize = lblQuotaName.getLayout().getEllipsisCount(lineCount - 1) > 0;

                    if (isEllipsize) {
                        ((TextView) pnlMagnifier.findViewById(R.id.lblMagnifierText)).setText(lblQuotaName.getText());
                        pnlMagnifier.setVisibility(View.VISIBLE);
                        return true;
                    }
                    return false;
                }
            };
        }

        /**
         * Holds one sticky header's views and the quota at its position; its listeners collapse or
         * open every quota of that field at the quota's level.
         */
        class headerViewHolder {
            public Quota item;
            public ImageView btnExpand;
            public ImageView imgLevel;
            public TextView lblQuotaQuestion;
            /**
             * Flips the header's collapsed flag, then walks the same-field sibling rows below it.
             * For each sibling it either reinserts its hidden children or hides its deeper rows.
             */
            public View.OnClickListener onBtnExpandClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentQuotaState(QUOTA_STATE_UNDEFINED);
                    ExtraInfo extra = quotasExtra.get(item.getId());
                    int i = adapter.getPosition(item);
                    // Selected means the group is collapsed now, so this click opens it.
                    boolean isExpand = btnExpand.isSelected();
                    headerExpand.put(item.getId(), !isExpand);
                    btnExpand.setSelected(!isExpand);

                    i += 1;

                    // Opening: each sibling's hidden children go back right after it. Deeper rows
                    // are stepped over, and the walk ends at a row at the same or a higher level
                    // that is not a sibling.
                    if (isExpand) {
                        while (i < adapter.getCount()) {
                            for (Quota subChild : extra.children) {
                                adapter.insert(subChild, i++);
                            }
                            extra.children.clear();

                            Quota child = adapter.getItem(i);
                            ExtraInfo childExtra = quotasExtra.get(child.getId());

                            // A sibling is a row at the same level with the same field id; any
                            // other row either ends the group or is a nested row to step over.
                            if (extra.level != childExtra.level || !item.getFieldId().equals(child.getFieldId())) {
                                if (extra.level >= childExtra.level) {
                                    break;
                                } else {
                                    i += 1;
                                    continue;
                                }
                            }

                            i += 1;
                            extra = childExtra;
                        }
                        // The last sibling reached also gets its hidden children back.
                        for (Quota subChild : extra.children) {
                            adapter.insert(subChild, i++);
                        }
                        extra.children.clear();
                    } else {
                        while (i < adapter.getCount()) {
                            Quota child = adapter.getItem(i);
                            ExtraInfo childExtra = quotasExtra.get(child.getId());

                            // Collapsing: deeper rows after each sibling are moved into that
                            // sibling's hidden list. i stays in place after a remove because the
                            // next row shifts into slot i.
                            if (extra.level != childExtra.level || !item.getFieldId().equals(child.getFieldId())) {
                                if (extra.level >= childExtra.level) {
                                    break;
                                } else {
                                    adapter.remove(child);
                                    extra.children.add(child);
                                    continue;
                                }
                            }

                            i += 1;
                            extra = childExtra;
                        }
                    }
                }
            };
            /**
             * Same ellipsis check as rows, applied to the question title.
             */
            public View.OnLongClickListener onLongClick = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int lineCount = lblQuotaQuestion.getLineCount();
                    boolean isEllipsize = lblQuotaQuestion.getLayout().getEllipsisCount(lineCount - 1) > 0;

                    if (isEllipsize) {
                        ((TextView) pnlMagnifier.findViewById(R.id.lblMagnifierText)).setText(lblQuotaQuestion.getText());
                        pnlMagnifier.setVisibility(View.VISIBLE);
                        return true;
                    }
                    return false;
                }
            };
        }

        /**
         * Binds a field group's header: its title, indentation and an expand button that is active
         * only for groups that have a header entry.
         */
        @Override
        public View getHeaderView(int position, View convertView, final ViewGroup parent) {
            headerViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.order_quotas_title, null);
                holder = new headerViewHolder();
                convertView.setTag(holder);

                holder.imgLevel = (ImageView) convertView.findViewById(R.id.imgLevel);
                holder.btnExpand = (ImageView) convertView.findViewById(R.id.btnExpand);
                holder.btnExpand.setOnClickListener(holder.onBtnExpandClick);
                holder.lblQuotaQuestion = (TextView) convertView.findViewById(R.id.lblQuotaQuestion);
                holder.lblQuotaQuestion.setOnClickListener(holder.onBtnExpandClick);
                holder.lblQuotaQuestion.setOnLongClickListener(holder.onLongClick);
            } else {
                holder = (headerViewHolder) convertView.getTag();
            }

            Quota quota = getItem(position);
            ExtraInfo extraInfo = quotasExtra.get(quota.getId());

            String fieldId = quota.getFieldId();
            String title = "Unknown";
            // The title comes from the form field's quota name, then from the survey point field
            // names, and otherwise shows "Unknown".
            if (form.getField(fieldId) != null) {
                title = form.getField(fieldId).getQuotaNativeName();
            } else if (surveyPointQuotaFieldNames.containsKey(fieldId)) {
                title = surveyPointQuotaFieldNames.get(fieldId);
            }

            holder.item = quota;
            holder.lblQuotaQuestion.setText(title);
            setLevelPadding(extraInfo.level, holder.imgLevel);

            // Groups whose first quota is a leaf have no entry, so their expand button is
            // disabled.
            if (headerExpand.containsKey(quota.getId())) {
                holder.btnExpand.setEnabled(true);
                holder.btnExpand.setSelected(headerExpand.get(quota.getId()));
            } else {
                holder.btnExpand.setEnabled(false);
            }

            return convertView;
        }

        /**
         * Rows with the same field id share this number, so each run of one field's quotas gets a
         * single sticky header.
         */
        @Override
        public long getHeaderId(int position) {
            return fieldMap.get(getItem(position).getFieldId());
        }

        /**
         * Indents by 8 dp per level, for example level 2 gives 16 dp turned into pixels by screen
         * density.
         */
        private void setLevelPadding(int level, View view) {
            int levelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, level * 8, mContext.getResources().getDisplayMetrics());

            // From API 17 the start padding is set, which lies on the right in right-to-left
            // layouts.
            if (Build.VERSION.SDK_INT >= 17) {
                view.setPaddingRelative(levelPadding, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
            } else {
                view.setPadding(levelPadding, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    /**
     * Tree data for one quota row that is not stored on the Quota itself.
     */
    private class ExtraInfo {
        public int level;
        /**
         * Number of direct children kept by treeBuild; zero marks a leaf.
         */
        public int childLength = 0;
        /**
         * TotalAmount minus amount, set in treeBuild and refreshed by refreshAmountInfo.
         */
        public int balance = 0;
        /**
         * Rows taken out of the adapter while this row is collapsed, in display order; empty when
         * the row is open.
         */
        public List<Quota> children = new ArrayList<Quota>();
    }

    /**
     * Overlay that shows the full text of a truncated quota name or question title.
     */
    private View pnlMagnifier;
    /**
     * Key of the magnifier text read from the saved state bundle.
     */
    public static final String MAGNIFIER_TEXT = "MAGNIFIER_TEXT";

}
