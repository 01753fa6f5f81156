/*
 * Lists the configured proxies and lets the user pick one, pick none, or pick the internal proxy
 * when the settings have one; it also opens an editor to add or change entries. The current choice
 * lives in proxyAdapter.selectedPosition, where -1 means no proxy and -2 the internal proxy, and
 * every pick writes the same value through selectProxy. A data-set observer on the adapter then
 * brings both checkboxes and the internal status label in line with it. Add and edit open
 * ProxyEditDialog with this fragment as target, and a result of 0 reloads the adapter's list.
 * Picking a proxy starts CheckProxyTask, which reports each step of a reachability check as a
 * message and colour through OnStatusUpdate.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ProxySelectDialog extends DialogFragment {

	/**
	 * The request code lets onActivityResult tell results from ProxyEditDialog apart from other
	 * results passed to this fragment.
	 */
	private static final int EDIT_DIALOG_REQUEST_CODE = 10;
	final String TAG = "SF_ProxySelectDialog";
	
	private View rootView;
	private View btnAddProxy;
	private CheckBox cbxProxyDisabled;
    private CheckBox cbxInternalEnabled;
    private TextView lblState;
	private ListView listView;
	
	private ProxyAdapter proxyAdapter;
	/**
	 * These hold the latest internal proxy check result. They live on the retained fragment rather
	 * than in the views, so a rebuilt view can show them again.
	 */
	private String internalProxyState;
    private int internalProxyStateColor = Color.BLACK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The style uses the app's current theme with no frame, so the inflated layout supplies
        // all of the dialog's chrome.
        setStyle(DialogFragment.STYLE_NO_FRAME, App.getInstance().CurrentTheme);

		proxyAdapter = new ProxyAdapter();
		proxyAdapter.setOnClickListener(onItemClickListener, onCheckBoxClickListener);
		// Each notifyDataSetChanged in this class passes through here. That keeps the "disabled"
		// and "internal" checkboxes exclusive with the row selection and refreshes the internal
		// status label.
		proxyAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();

				// selected position -1 means no proxy, -2 the internal proxy
				cbxProxyDisabled.setChecked(proxyAdapter.selectedPosition == -1);
                // The internal checkbox and the label are only looked up when an internal proxy
                // exists, so they can be null here.
                if (cbxInternalEnabled != null) {
                    cbxInternalEnabled.setChecked(proxyAdapter.selectedPosition == -2);
                }
                if (lblState != null) {
                    lblState.setText(internalProxyState);
                    lblState.setTextColor(internalProxyStateColor);
                }
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		
		getDialog().setCanceledOnTouchOutside(false);
		
		LayoutInflater localInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
		rootView = localInflater.inflate(R.layout.dialog_proxy_selection, container, false);
		btnAddProxy = rootView.findViewById(R.id.btnAddProxy);
		cbxProxyDisabled = (CheckBox) rootView.findViewById(R.id.cbxEnabled);
		listView = (ListView) rootView.findViewById(R.id.lstProxies);

        View pnlProxyInternal = rootView.findViewById(R.id.pnlProxyInternal);
        // When the settings have no internal proxy, the panel keeps its layout visibility and its
        // views are never wired up.
        final ProxySettings internalProxy = App.getApplicationSettings().getInternalProxy();
        if (internalProxy != null) {
            pnlProxyInternal.setVisibility(View.VISIBLE);
            lblState = (TextView)rootView.findViewById(R.id.lblState);
            cbxInternalEnabled = (CheckBox) rootView.findViewById(R.id.cbxInternalEnabled);
            // A checked box is made unclickable so tapping it again can't deselect it. It becomes
            // clickable once the observer unchecks it because another choice was made.
            cbxInternalEnabled.setOnCheckedChangeListener(disableCheckedClick);
            cbxInternalEnabled.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a tap that checks the box acts. The listener order means the box is
                    // already checked and disabled by the time this runs.
                    if (cbxInternalEnabled.isChecked()) {
                        App.getApplicationSettings().selectProxy(-2);
                        proxyAdapter.selectedPosition = -2;
                        proxyAdapter.notifyDataSetChanged();
                        // The status callback stores the text and colour on the fragment and then
                        // notifies the adapter, so the observer pushes them into lblState.
                        new CheckProxyTask(new OnStatusUpdate() {
                            @Override
                            public void onUpdate(String status, int color) {
                                internalProxyState = status;
                                internalProxyStateColor = color;
                                proxyAdapter.notifyDataSetChanged();
                            }
                        }).execute(internalProxy);
                    }
                }
            });
            // This first sync is needed because the observer only runs on later changes.
            cbxInternalEnabled.setChecked(proxyAdapter.selectedPosition == -2);
            lblState.setText(internalProxyState);
            lblState.setTextColor(internalProxyStateColor);
        }

		listView.setAdapter(proxyAdapter);
		btnAddProxy.setOnClickListener(new View.OnClickListener() {
			// This is a 1000 ms debounce. With taps at 5000 ms and 5600 ms the second is ignored;
			// a tap at 6100 ms opens another dialog.
			private static final long TIMEOUT = 1000L;
			private long lastClickTime = 0;
			
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < TIMEOUT)
					return;
				lastClickTime = SystemClock.elapsedRealtime();
				
				// No arguments are set, so ProxyEditDialog starts in add mode with position -1.
				ProxyEditDialog proxyDialog = new ProxyEditDialog();
				proxyDialog.setTargetFragment(ProxySelectDialog.this, EDIT_DIALOG_REQUEST_CODE);
				proxyDialog.show(getFragmentManager(), "proxy_add");
			}
		});

        cbxProxyDisabled.setOnCheckedChangeListener(disableCheckedClick);

        cbxProxyDisabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbxProxyDisabled.isChecked()) {
                    App.getApplicationSettings().selectProxy(-1);
                    proxyAdapter.selectedPosition = -1;
                    proxyAdapter.notifyDataSetChanged();
                }
            }
        });
        // This sets the initial checked state, which the change listener above turns into
        // clickability.
        cbxProxyDisabled.setChecked(proxyAdapter.selectedPosition == -1);
		
		return rootView;
	}

	/**
	 * Each row's tag carries its ViewHolder, whose position is handed to the editor. With no tag,
	 * the editor opens in add mode instead.
	 */
	public View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final ProxyEditDialog proxySelector = new ProxyEditDialog();
			
			Object tag = v.getTag();
			final ProxyAdapter.ViewHolder holder = (ProxyAdapter.ViewHolder) tag;
			if (holder != null) {
                Bundle args = new Bundle();
				args.putInt("POSITION", holder.position);
                proxySelector.setArguments(args);
			}
			proxySelector.setTargetFragment(ProxySelectDialog.this, EDIT_DIALOG_REQUEST_CODE);
			proxySelector.show(getFragmentManager(), "proxy_edit");
		}
	};
	
	/**
	 * The row checkbox's tag holds its list position as an Integer. Unchecking is ignored, because
	 * a choice is only changed by checking another box.
	 */
	public View.OnClickListener onCheckBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof CheckBox) {
				final CheckBox cbx = (CheckBox) v;
				if (cbx.isChecked()) {
					Object tag = v.getTag();
					Integer position = (Integer) tag;
					// The row's model is captured so the check's status is written onto that row
					// even after the selection moves on.
					final ProxyAdapter.ProxySettingsModel proxySettings = proxyAdapter.getItem(position);
					
					App.getApplicationSettings().selectProxy(position);
					proxyAdapter.selectedPosition = position;
					proxyAdapter.notifyDataSetChanged();

					// The model is passed as the task's ProxySettings argument, and each status
					// update is stored on it for the adapter to draw.
					new CheckProxyTask(new OnStatusUpdate() {
						@Override
						public void onUpdate(String status, int color) {
							proxySettings.status = status;
							proxySettings.statusColor = color;
							proxyAdapter.notifyDataSetChanged();
						}
                    }).execute(proxySettings);
				}
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == EDIT_DIALOG_REQUEST_CODE) {
	        // 0 is ProxyEditDialog's OK result. Cancel's -1 leaves the list as it was.
	        if (resultCode == 0) {
		        proxyAdapter.updateList();
		        proxyAdapter.notifyDataSetChanged();
	        }
	    }

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();
		if (dialog != null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
	}

    /**
     * A checked button is made unclickable and an unchecked one clickable again, so a selected
     * option can't be cleared by tapping it.
     */
    public CompoundButton.OnCheckedChangeListener disableCheckedClick = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            buttonView.setClickable(!isChecked);
        }
    };	
	
	/**
	 * Callers receive a resolved message string and a colour for each step of a proxy check.
	 */
	public interface OnStatusUpdate {
		void onUpdate(String message, int color);
	}
	
	/**
	 * Each progress value is an index into messages: 0 resolving, 1 connecting, 2 success, 3
	 * unknown error, 4 socket error, 5 timeout.
	 */
	static class CheckProxyTask extends AsyncTask<ProxySettings, Integer, Void> {
		
		static final String TAG = "SF_CheckProxy";
		final static int[] messages = { 
			R.string.proxy_check_search, 
			R.string.proxy_check_connection, 
			R.string.proxy_check_success,
			R.string.proxy_check_error_unknown,
			R.string.proxy_check_error_socket,
			R.string.proxy_check_error_timeout
			};
		
		private final OnStatusUpdate updateState;
		
		public CheckProxyTask(OnStatusUpdate updateState) {
			this.updateState = updateState;
		}

		@Override
		protected Void doInBackground(ProxySettings... args) {
            // Only the first argument is checked.
            ProxySettings settings = args[0];
			publishProgress(0);
			try {
				// The host name is resolved and a plain TCP connection made with a 10 s timeout
				// before any HTTP is tried, so an unreachable proxy fails early.
				SocketAddress proxyAddress = new InetSocketAddress(InetAddress.getByName(settings.address), settings.port);
				Socket proxyChecker = new Socket();
				proxyChecker.connect(proxyAddress, 10000);
				proxyChecker.close();
				publishProgress(1);
				// A HEAD request goes out through the proxy with 5 s timeouts. The response code
				// is only logged, so any reply counts as success.
				HttpURLConnection connection = HttpConnectionManager.openConnection(new URL("https://api.forms-service.example/"), settings, true);
		        connection.setReadTimeout(5000);
		        connection.setConnectTimeout(5000);
			    connection.setUseCaches(false);
			    connection.setRequestMethod("HEAD");
			    connection.connect();
			    LogManager.i(TAG, "connection " + connection.getResponseCode());
				connection.disconnect();
				publishProgress(2);
			} catch (SocketTimeoutException e) {
				LogManager.e(TAG, "error ste: ", e);
				publishProgress(5);
			} catch (SocketException e) {
				LogManager.e(TAG, "error se: ", e);
				publishProgress(4);
			} catch (IOException e) {
				LogManager.e(TAG, "error io: ", e);
				publishProgress(3);
			} catch (Throwable e) {
				LogManager.e(TAG, "error: ", e);
				publishProgress(3);
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... stepArr) {
			super.onProgressUpdate(stepArr);
			int step = stepArr[0];
			int color = Color.BLACK;
			switch (step) {
			case 0:
			case 1:
				color = Color.BLACK; 
				break;
			case 2:
				color = 0xFF16C707; 
				break;
			case 3:
			case 4:
			case 5:
				color = Color.RED; 
				break; 
			}
			
			// The step indexes messages, so every published value must lie between 0 and 5.
			updateState.onUpdate(App.getResourceString(messages[step]), color);
		}		
	}	
}
