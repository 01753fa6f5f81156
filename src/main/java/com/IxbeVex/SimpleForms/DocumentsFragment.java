package com.IxbeVex.SimpleForms;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.fragments.BaseDateCompareListFragment;
import com.IxbeVex.SimpleForms.model.DocumentInfo;
import com.IxbeVex.SimpleForms.model.DocumentScreen;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.LocalDateAsyncChecker;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.List;

/**
 * Orders with unsent forms or media, with a send-all button that queues every row to
 * DocumentManagerService.
 */
public class DocumentsFragment extends BaseDateCompareListFragment implements View.OnClickListener, ServiceConnection {
    final String TAG = "SF_DocumentsList";

    private DocumentsAdapter adapter;
    private Button btnSendAll;
    private View rootView;
    private DocumentManagerService sendService;

    @Override
    public View onCreateViewWithCustomTheme(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = mInflater.inflate(R.layout.documents_list, null);

        btnSendAll = (Button) rootView.findViewById(R.id.btnSendAllDocuments);
        btnSendAll.setOnClickListener(this);
        btnSendAll.setVisibility(View.GONE);

        // Registered here and unregistered in onDestroy; each refresh broadcast reloads the list.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("INTENT_FILTER_REFRESH_INTERVIEWS"));

        Intent intent = new Intent(getActivity(), DocumentManagerService.class);
        // Flags 0 means the bind does not create the service; onServiceConnected fires only once
        // the service is running.
        getActivity().bindService(intent, this, 0);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new DocumentsAdapter(getActivity(), R.layout.documents_list_item);
        adapter.clickListener = this;
        adapter.themeInflater = mInflater;
        setListAdapter(adapter);
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.sendService = ((DocumentManagerService.SelfBinder) binder).getService();
        // Redraw so rows of orders already in progress show their progress bars.
        this.adapter.sendService = this.sendService;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.sendService = null;
        // No redraw here; bars stay until the next refresh.
        this.adapter.sendService = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDocumentsList();
    }

    @Override
    public void onDestroy() {
        LogManager.v(TAG, "onDestroy");
        // Unregister since the fragment is being destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        getActivity().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Can be called before onActivityCreated, when the adapter does not exist yet.
        if(!isVisibleToUser || adapter == null) {
            return;
        }
        refreshDocumentsList();
    }

    // Обновляем список интервью
    private void refreshDocumentsList() {
        // Skipped while hidden; onResume and setUserVisibleHint retry when the page is shown.
        if(!isVisible()) {
            return;
        }

        int listCountBefore = adapter.getCount();

        List<DocumentInfo> list = DocumentScreen.getNotSendList();
        DocumentInfo documentInfoMediaCount = DocumentScreen.getOrderLessAudioCount();
        // Audio without an order appears as an extra row only when some of it is unsent.
        if(documentInfoMediaCount.audio2Send > 0){
            list.add(documentInfoMediaCount);
        }

        // Stops clear and addAll from each notifying; ArrayAdapter.notifyDataSetChanged turns
        // notify-on-change back on.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.addAll(list);

        // Skips the redraw only when the list was empty before and after.
        if( listCountBefore != 0 ||  adapter.getCount() != listCountBefore ) {
            adapter.notifyDataSetChanged();
        }

        boolean hasDocumentsWithLicense = false;
        for (DocumentInfo documentInfo : list) {
            if (documentInfo.hasLicense) {
                hasDocumentsWithLicense = true;
                break;
            }
        }

        if (hasDocumentsWithLicense) {
            this.btnSendAll.setVisibility(View.VISIBLE);
        }else{
            this.btnSendAll.setVisibility(View.GONE);
        }

        boolean hasDocument2Send = false;
        // While anything is sending, the button is hidden even if licensed rows exist, and the
        // sending label shows.
        if(this.sendService != null && this.sendService.SendingInfo.hasAnythingInProgress()) {
            this.btnSendAll.setVisibility(View.GONE);
            hasDocument2Send = true;
        }
        rootView.findViewById(R.id.lblSending).setVisibility(hasDocument2Send ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onClick(View v) {
        // The local date is checked first; sending starts only if it is correct, otherwise the
        // listener handles it if set, and nothing is sent.
        LocalDateAsyncChecker task = new LocalDateAsyncChecker(
                getActivity()){
            @Override
            protected void onPostExecute(DateMethods.DateComparator comparator) {
                super.onPostExecute(comparator);
                if(comparator.isCorrectLocalDate()){
                    SendAllDocuments();
                }else if(compareDateListener!=null){
                    compareDateListener.onCompareIsIncorrect(comparator);
                }
            }
        };
        AsyncTaskUtils.executeAsyncTask(task);
    }

    protected void SendAllDocuments(){
        if(App.isOnline()){
            LogManager.trackButtonPress(getActivity(),
                    "SendAllDocuments", "");

            // Посылаем сервису запрос на отправку
            int idx=0;
            int numMedia = 0;
            int numForms = 0;
            // One service request per row, including rows without a license; the counts let the
            // service track progress per order.
            while(idx < adapter.getCount()){
                DocumentInfo documentInfo = adapter.getItem(idx);
                Intent intent = new Intent(getActivity(), DocumentManagerService.class);
                intent.putExtra("ACTION", DocumentManagerService.SEND_BY_ORDER);
                intent.putExtra("ORDER_ID", documentInfo.orderId);
                intent.putExtra("ORDER_FORMS_COUNT", documentInfo.document2Send);
                intent.putExtra("ORDER_MEDIA_COUNT", documentInfo.audio2Send + documentInfo.photo2Send);
                getActivity().startService(intent);

                numMedia += documentInfo.audio2Send + documentInfo.photo2Send;
                numForms += documentInfo.document2Send;

                idx++;
            }

            // Media counts are still passed above; the dialog uses audio_will_not_upload when
            // forms go too, else audio_upload_deny.
            if(!App.canUploadMedia()) {
                if(numMedia>0) {
                    if(numForms>0)
                        ShowAlertDialog(getString(R.string.audio_will_not_upload));
                    else
                        ShowAlertDialog(getString(R.string.audio_upload_deny));
                }
            }
        }else{
            LogManager.trackButtonPress(getActivity(), "SendAllDocuments",
                    "NO INTERNET CONNECTION");
            ShowAlertDialog(getString(R.string.no_internet));
        }
    }

    protected void ShowAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.YES),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });
        builder.show();
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("messageExtra");
            refreshDocumentsList();
            // Every broadcast refreshes; a toast is shown only for the FAIL message.
            if("FAIL".equals(message))
                Toast.makeText(DocumentsFragment.this.getActivity(), R.string.SENDEDFAIL, Toast.LENGTH_LONG).show();

        }
    };
}
