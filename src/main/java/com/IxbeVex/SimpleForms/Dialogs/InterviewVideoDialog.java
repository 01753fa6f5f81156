/*
 * Shows a horizontal list of video attachments in a dialog with no title and sends the one the
 * user taps back to the target fragment. The list comes from getInstance. onCreate binds to
 * DocumentManagerService, and once onServiceConnected supplies the current Interview, the adapter
 * is refreshed so each row can show whether a required video is still unseen. A tap goes from the
 * row's ViewHolder through the adapter's shared listener to the dialog's listener, which sends
 * request code 10 with RESULT_OK and the Attach under "VIDEO". Cancelling sends code 10 with
 * RESULT_CANCELED.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.Interview;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class InterviewVideoDialog extends DialogFragment implements ServiceConnection {
    private final static String TAG = "SF_VideoDialog";
    private DocumentManagerService InterviewService;
    private Interview mInterview;

    private List<Attach> videos;
    private RecyclerView rcPreviews;
    private RecyclerViewAdapter adapter;
    private View rootView;

    /**
     * Keeps the caller's list by reference in a field; onCreateView hands that same list to the
     * adapter, which reads it for every bind and for the item count.
     */
    public static InterviewVideoDialog getInstance(List<Attach> videos) {
        InterviewVideoDialog result = new InterviewVideoDialog();
        result.videos = videos;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(getActivity(), DocumentManagerService.class);
        // Flag 0 leaves out BIND_AUTO_CREATE, so this bind does not start the service;
        // onServiceConnected fires only while the service exists by other means, and until then
        // mInterview stays null.
        getActivity().bindService(serviceIntent, this, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(),
                App.getInstance().CurrentTheme));
        rootView = inflater.inflate(R.layout.dialog_interview_video_list, container, false);

        rcPreviews = (RecyclerView) rootView.findViewById(R.id.rcPreviews);

        adapter = new RecyclerViewAdapter(videos, R.layout.dialog_interview_video_list_item);
        rcPreviews.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rcPreviews.setAdapter(adapter);

        adapter.addOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClick(View view, Attach item) {
                Intent result = new Intent();
                result.putExtra("VIDEO", item);
                // Calls the target fragment's onActivityResult directly with request code 10, so a
                // target fragment must be set before the dialog is shown; onCancel relies on it
                // too.
                getTargetFragment().onActivityResult(10, Activity.RESULT_OK, result);
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        getTargetFragment().onActivityResult(10, Activity.RESULT_CANCELED, null);
        super.onCancel(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        getActivity().unbindService(this);
        super.onDestroy();
    }

    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
        private List<Attach> videos;
        private int recyclerViewItemLayout;
        private List<OnItemClickListener> onItemClickListeners;
        /**
         * One listener shared by every ViewHolder; it forwards each click to all listeners added
         * through addOnItemClickListener, in the order they were added, so listeners added after
         * the holders exist still get clicks.
         */
        private OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onClick(View view, Attach item) {
                if (onItemClickListeners != null) {
                    for (OnItemClickListener listener : onItemClickListeners) {
                        listener.onClick(view, item);
                    }
                }
            }
        };

        public RecyclerViewAdapter(List<Attach> videos, int recyclerViewItemLayout) {
            this.videos = videos;
            this.recyclerViewItemLayout = recyclerViewItemLayout;
            onItemClickListeners = new ArrayList<>();
        }

        @Override
        public RecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(recyclerViewItemLayout, parent, false);
            return new RecyclerViewAdapter.ViewHolder(view, onItemClickListener);
        }

        @Override
        public void onBindViewHolder(final RecyclerViewAdapter.ViewHolder viewHolder, int position) {
            final Attach item = videos.get(position);
            // Reference comparison: when a holder is bound again to the same Attach object, title
            // and thumbnail are left as they are and no reload starts; only the required-view
            // badge below is recomputed.
            if (viewHolder.item != item) {
                viewHolder.item = item;

                final String title = item.Name;
                viewHolder.lblTitle.setText(title);
                if (!TextUtils.isEmpty(item.Thumbnail)) {
                    LogManager.d(TAG, "bind " + title + ": " + item.Thumbnail);
                    // The image loads asynchronously, and the holder may be recycled for another
                    // item before it arrives.
                    ImageHelper.showImage(item.Thumbnail, new ImageHelper.ImageLoadListener() {
                        @Override
                        public void onUpdateProgress(boolean show) {
                        }

                        @Override
                        public void onImageLoad(Bitmap image) {
                            LogManager.d(TAG, "bind " + title + "finish");
                            // Drops a late result for a holder that now shows a different item, so
                            // a stale thumbnail never replaces the current one.
                            if (viewHolder.item != item)
                                return;
                            // A failed load (null bitmap) falls back to the play icon, the same
                            // image shown when there is no thumbnail.
                            if (image != null)
                                viewHolder.imgPreview.setImageBitmap(image);
                            else
                                viewHolder.imgPreview.setImageResource(R.drawable.btn_play);
                        }
                    }, getActivity());
                } else {
                    viewHolder.imgPreview.setImageResource(R.drawable.btn_play);
                }
            }
            // The badge shows when the video is required and either no interview is known yet or
            // this URL was not viewed for the current question's id. Example: with isViewRequired
            // true and no service connected, needView is true; after connecting, if the video was
            // viewed, it becomes false and the badge is GONE.
            boolean needView = item.isViewRequired && (mInterview == null || !mInterview.isAttachmentWasViewed(mInterview.getCurrentQuestion().getId(), item.Url));
            viewHolder.lblRequiredView.setVisibility(needView ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        public void addOnItemClickListener(OnItemClickListener listener) {
            onItemClickListeners.add(listener);
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView lblTitle;
            private ImageView imgPreview;
            private View lblRequiredView;
            private OnItemClickListener clickListener;
            private Attach item;

            public ViewHolder(View itemView, OnItemClickListener clickListener) {
                super(itemView);
                itemView.setOnClickListener(this);
                lblTitle = (TextView) itemView.findViewById(R.id.lblTitle);
                imgPreview = (ImageView) itemView.findViewById(R.id.imgPreview);
                lblRequiredView = itemView.findViewById(R.id.lblRequiredView);

                this.clickListener = clickListener;
            }

            @Override
            public void onClick(View view) {
                // Passes the item this holder was last bound to, not an adapter position.
                clickListener.onClick(view, item);
            }
        }
    }

    public interface OnItemClickListener {
        void onClick(View sender, Attach item);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        this.InterviewService = ((DocumentManagerService.SelfBinder) binder)
                .getService();
        mInterview = InterviewService.Interview;
        // Binds all rows again so the badges are recomputed against the interview that is now
        // known.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        this.InterviewService = null;
        // With mInterview null again, later binds treat every required video as unseen.
        mInterview = null;
    }

}
