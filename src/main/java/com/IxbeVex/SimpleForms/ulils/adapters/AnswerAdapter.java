/*
 * Lists filled-in documents grouped under sticky headers, with one header per order. The
 * constructor and setOrderList build two maps keyed by order id: one holds header data (the
 * order's name and its continue and close flags), and the other holds the order's index, which
 * becomes the header id. getView fills each row from a Document. For continuous documents it also
 * shows Continue and Close buttons, enabled according to the order's flags. Every document's order
 * id must be a key in the maps built from the last order list given.
 */
package com.IxbeVex.SimpleForms.ulils.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.AnswerViewerActivity;
import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.Interview.SurveyPointActivity;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AnswerAdapter extends ArrayAdapter<Document>
        implements StickyListHeadersAdapter, View.OnClickListener {
    private static final String TAG = "SF_AnswerAdapter";
    private final LayoutInflater inflater;
    /**
     * Order id to header data, read by getView for button state and by getHeaderView for the
     * header text.
     */
    private HashMap<String, OrderHeader> orderHashMap;
    /**
     * Order id to its position in the order list, used as the sticky header id so that documents
     * of the same order share one header; for example, orders [A, B] give A→0 and B→1.
     */
    private HashMap<String, Integer> idHeaders;
    /**
     * When false, getHeaderView returns an empty plain View instead of the order name.
     */
    private boolean enableHeaderView = true;
    private Context context;

    public AnswerAdapter(Context context, List<UIOrder> orders, List<Document> documents) {
        super(context, 0, documents);
	    // Setting app theme for listView
	    inflater = LayoutInflater.from(new ContextThemeWrapper(context, App.getInstance().CurrentTheme));
        updateMaps(orders);
        this.context = context;
    }

    /**
     * Replaces both maps rather than merging into them, so orders missing from the new list lose
     * their headers; if two orders share an id, the later one wins in both maps.
     */
    private void updateMaps(List<UIOrder> orders) {
        orderHashMap = new HashMap<String, OrderHeader>();
        idHeaders = new HashMap<String, Integer>();
        for (int i = 0; i < orders.size(); i++) {
            UIOrder order = orders.get(i);
            orderHashMap.put(order.getId(), new OrderHeader(order));
            idHeaders.put(order.getId(), i);
        }
    }

    /**
     * Only rebuilds the lookups; the document list is untouched and no redraw is requested here.
     */
    public void setOrderList(List<UIOrder> orders) {
        updateMaps(orders);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
	    // Rows are recycled, so child views are looked up once on inflate and cached in a
	    // ViewHolder stored as the view's tag.
	    if (convertView == null) {
            convertView = inflater.inflate(R.layout.answer_list_item, null);
            holder = new ViewHolder();
            holder.lblNumber = (TextView) convertView.findViewById(R.id.lblNumber);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.lblStatus = (TextView) convertView.findViewById(R.id.lblStatus);
            holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.lblComment = (TextView) convertView.findViewById(R.id.lblComment);
            holder.button = (Button) convertView.findViewById(R.id.buttonSee);
            holder.btnContinue = (Button) convertView.findViewById(R.id.btnContinue);
            holder.btnClose = (Button) convertView.findViewById(R.id.btnClose);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Displaying data
        final Document item = getItem(position);
        int n = item.getNumber();
        // A negative number prints blank padding instead of a prefix, while 7 prints "7 - ".
        holder.lblNumber.setText(n<0 ? "     " : String.format("%d - ", n));
        holder.title.setText(DateMethods.printDate(item.getEndDate()));
        holder.subTitle.setText(item.getId());
	    // The document id on the tag is how the adapter's shared onClick knows which document to
	    // open.
	    holder.button.setTag(item.getId());
	    holder.button.setOnClickListener(this);
        String incompleteComment = item.getIncompleteComment();
	    // Both branches set visibility because a recycled row may still show the previous
	    // document's comment; GONE also frees the space.
	    if (!TextUtils.isEmpty(incompleteComment)) {
		    holder.lblComment.setText(incompleteComment);
		    holder.lblComment.setVisibility(View.VISIBLE);
	    } else {
		    holder.lblComment.setVisibility(View.GONE);
	    }
	    // Incomplete takes priority; otherwise a screener or over-quota document both show the
	    // screener label.
	    if (item.getIsIncomplete()) {
			  holder.lblStatus.setText(context.getString(R.string.form_incomplete));
		  } else {
			  holder.lblStatus.setText((item.getIsScreener() || item.getIsOverQuote()) ? context.getString(R.string.form_is_screener)
					  : context.getString(R.string.form_good));
	    }

	    // Only continuous documents get Continue and Close; the else branch hides them again
	    // because a recycled row may have shown them for another document.
	    if (item.isContinuous()) {
			  holder.btnContinue.setEnabled(orderHashMap.get(item.getOrderId()).isContinuous);
			  holder.btnContinue.setVisibility(View.VISIBLE);
			  holder.btnContinue.setTag(item);
	      holder.btnContinue.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View view) {
			        Document doc = (Document) view.getTag();
	            LogManager.trackButtonPress(getContext(), "continue filling", "OrderId: " + doc.getOrderId() + ", form id:" + doc.getId());
	            Intent interviewIntent = new Intent();
				      // Without a survey point id, the interview resumes in InterviewMainActivity
				      // with just the order id; with one, SurveyPointActivity also gets the survey
				      // point id and the resume action, and both paths get the document id.
				      if (TextUtils.isEmpty(doc.getSurveyPointID())) {
					      interviewIntent.setClass(getContext(), InterviewMainActivity.class);
					      interviewIntent.putExtra("EXTRA_ORDER_ID", doc.getOrderId());
				      } else {
					      interviewIntent.setClass(getContext(), SurveyPointActivity.class);
					      interviewIntent.putExtra("EXTRA_ORDER_ID", doc.getOrderId());
					      interviewIntent.putExtra("EXTRAS_SURVEY_POINT_ID", doc.getSurveyPointID());
					      interviewIntent.putExtra("EXTRA_ACTION", "ACTION_RESUME_INTERVIEW");
				      }
				      interviewIntent.putExtra("EXTRA_DOCUMENT_ID", doc.getId());
	            getContext().startActivity(interviewIntent);
	          }
	      });

			  holder.btnClose.setEnabled(orderHashMap.get(item.getOrderId()).isStoreIncomplete);
			  holder.btnClose.setVisibility(View.VISIBLE);
			  holder.btnClose.setTag(item);
	      holder.btnClose.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View view) {
			        final Document doc = (Document) view.getTag();
	            // The dialog is not cancelable, so only the two buttons can close it.
	            AlertDialog.Builder adb = new AlertDialog.Builder(context);
	            adb.setTitle(context.getString(R.string.attention));
	            adb.setMessage(context.getString(R.string.document_close_alert));
	            adb.setPositiveButton(context.getString(R.string.btn_close_form),
	                    new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    // Clears the continuous flag and saves it; if the update throws, the error
	                    // is logged and the refresh broadcast is still sent.
	                    doc.setContinuous(false);
	                    try {
	                        DatabaseHelperFactory.GetHelper().getDocumentDAO().update(doc);
	                    } catch (SQLException e) {
	                        LogManager.logError(TAG, "Close button error", e);
	                    }
	                    // Local broadcast so that in-app receivers registered for this action
	                    // reload the list and drop the closed document's buttons.
	                    Intent intent = new Intent("INTENT_FILTER_REFRESH_INTERVIEWS");
	                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	                    dialog.dismiss();
	                }
	            });
	            adb.setNegativeButton(context.getString(R.string.abort),
	                    new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                }
	            });
	            adb.setCancelable(false);
	            adb.show();
	          }
	      });
			} else {
				holder.btnContinue.setVisibility(View.GONE);
				holder.btnClose.setVisibility(View.GONE);
		  }
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (!enableHeaderView) {
            return new View(context);
        }

        TextView holder;
        if (convertView == null) {
            holder = (TextView) inflater.inflate(R.layout.answer_list_header_item, null);
            convertView = holder;
        } else {
	        holder =  (TextView) convertView;
        }

        // The header text is the name of the order that the document at this position belongs to.
        OrderHeader header = orderHashMap.get(getItem(position).getOrderId());
        holder.setText(header.Name);
            return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// For a document of order B with orders [A, B], this returns 1; the order id must be in
		// idHeaders or the unboxing fails.
		return idHeaders.get(getItem(position).getOrderId());
	}

	@Override
	public void onClick(View view) {
		// Handles each row's view button: opens AnswerViewerActivity for the document id put on
		// the button's tag in getView.
		Intent intAnswerView = new Intent(getContext(), AnswerViewerActivity.class);
		intAnswerView.putExtra("EXTRA_DOCUMENT_ID", (String) view.getTag());
		getContext().startActivity(intAnswerView);
	}

    private class ViewHolder {
        public TextView lblNumber;
        public TextView lblStatus;
        public TextView lblComment;
        private TextView title;
        private TextView subTitle;
        private Button button;
        public Button btnContinue;
        public Button btnClose;
    }

    public void setEnableHeaderView(boolean enableHeaderView) {
        this.enableHeaderView = enableHeaderView;
    }

    /**
     * Copies the order's fields when the maps are built, so later changes to an order show only
     * after setOrderList is called again.
     */
    public static class OrderHeader {
        public String Name;
        public boolean isContinuous;
        public boolean isStoreIncomplete;

        public OrderHeader(UIOrder order) {
            this.Name = order.getName();
            this.isContinuous = order.isContinuous();
            this.isStoreIncomplete = order.isStoreIncomplete();
        }
    }
}
