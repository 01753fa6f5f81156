package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.DocumentInfo;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter for per-order sending rows: forms and media to send, sent and total, plus upload
 * bars while the bound service works on that order.
 */
public class DocumentsAdapter extends ArrayAdapter<DocumentInfo> {
    final String TAG = "SF_DocAdapter";

    protected Context context;
    protected int layoutResourceId;
    protected View.OnClickListener clickListener;
    /**
     * Media file sizes by media id, measured once and kept for the adapter's lifetime; later size
     * changes are not seen.
     */
    protected HashMap<String, Long> mapMediaSize;
    public LayoutInflater themeInflater;
    /**
     * Set by the fragment when the service connects and cleared on disconnect; while null no row
     * shows upload progress.
     */
    public DocumentManagerService sendService;

    public DocumentsAdapter(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.themeInflater = LayoutInflater.from(context);
        this.mapMediaSize = new HashMap<String, Long>();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DocumentInfo documentInfo = getItem(position);
        if (view == null) {
            view = themeInflater.inflate(layoutResourceId, parent, false);
            // The animated secondary progress is installed only when a row view is first inflated;
            // recycled views keep it.
            initProgressBarAnimation(view, R.id.pbrFormUpload);
            initProgressBarAnimation(view, R.id.pbrMediaUpload);
        }
        TextView lblTemplateName = (TextView) view.findViewById(R.id.lblTemplateName);
        TextView lblErrorMessage = (TextView) view.findViewById(R.id.lblErrorMessage);
        TextView lblFormReady = (TextView) view.findViewById(R.id.lblFormReady);
        TextView lblFormSended = (TextView) view.findViewById(R.id.lblFormSended);
        TextView lblFormAmount = (TextView) view.findViewById(R.id.lblFormAmount);

        View pnlMediaInfo = view.findViewById(R.id.pnlMediaInfo);
        TextView lblMediaReady = (TextView) view.findViewById(R.id.lblMediaReady);
        TextView lblMediaSended = (TextView) view.findViewById(R.id.lblMediaSended);
        TextView lblMediaAmount = (TextView) view.findViewById(R.id.lblMediaAmount);

        ProgressBar pbrFormUpload = (ProgressBar) view.findViewById(R.id.pbrFormUpload);
        ProgressBar pbrMediaUpload = (ProgressBar) view.findViewById(R.id.pbrMediaUpload);

        if (documentInfo.isTestProject) {
            // The SPANNABLE buffer type lets getText be cast to Spannable below.
            lblTemplateName.setText(context.getString(R.string.test_project_prefix) + " " +
                    documentInfo.projectName, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) lblTemplateName.getText();
            int testLabelMarkCount = context.getString(R.string.test_project_prefix).length();
            if (testLabelMarkCount < spannable.length()) {
                // Colours only the prefix characters, leaving the space and project name in the
                // default colour.
                spannable.setSpan(
                        new ForegroundColorSpan(context.getResources().getColor(R.color.test_project_label)),
                        0, testLabelMarkCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else {
            lblTemplateName.setText(documentInfo.projectName);
        }

        if (this.sendService != null && this.sendService.SendingInfo.isOrderInProgress(documentInfo.orderId)) {
            pbrFormUpload.setVisibility(View.VISIBLE);
            int orderFormsCount = this.sendService.SendingInfo.getFormsCount(documentInfo.orderId);
            int orderMediaCount = this.sendService.SendingInfo.getMediaCount(documentInfo.orderId);
            // Forms already done in this order, e.g. 10 queued with 3 still to send gives 7.
            int progress0 = orderFormsCount - documentInfo.document2Send;

            pbrFormUpload.setMax(orderFormsCount);
            pbrFormUpload.setProgress(progress0);
            // The secondary bar marks the item now uploading, e.g. 8 of 10; it is not set once all
            // are done.
            if(progress0 < orderFormsCount) {
                pbrFormUpload.setSecondaryProgress(progress0 + 1);
            }

            if(App.canUploadMedia()) {
                int progress1 = orderMediaCount - documentInfo.audio2Send - documentInfo.photo2Send;
                pbrMediaUpload.setVisibility(View.VISIBLE);
                pbrMediaUpload.setMax(orderMediaCount);
                pbrMediaUpload.setProgress(progress1);
                if(progress1 < orderMediaCount) {
                    pbrMediaUpload.setSecondaryProgress(progress1 + 1);
                }
            } else {
                pbrMediaUpload.setVisibility(View.INVISIBLE);
            }

        } else {
            pbrFormUpload.setVisibility(View.INVISIBLE);
            pbrMediaUpload.setVisibility(View.INVISIBLE);
        }

        lblFormReady.setText(String.valueOf(documentInfo.document2Send));
        lblFormSended.setText(String.valueOf(documentInfo.documentAmount - documentInfo.document2Send));
        lblFormAmount.setText(String.valueOf(documentInfo.documentAmount));

        if((documentInfo.audioAmount + documentInfo.photoAmount) > 0) {
            // Plain counts first; the size checker below overwrites these labels with count and
            // size, and if it fails these counts remain.
            lblMediaReady.setText(String.valueOf(documentInfo.audio2Send + documentInfo.photo2Send));
            lblMediaSended.setText(String.valueOf((
                    (documentInfo.audioAmount + documentInfo.photoAmount)
                    - documentInfo.audio2Send - documentInfo.photo2Send)));
            lblMediaAmount.setText(String.valueOf(documentInfo.audioAmount + documentInfo.photoAmount));
            pnlMediaInfo.setVisibility(View.VISIBLE);

            final MediaFilesSizeChecker fileSizeCheckerThread =
                    new MediaFilesSizeChecker(pnlMediaInfo, documentInfo, mapMediaSize);
            // Runs synchronously on the calling thread, so the database queries and file lookups
            // happen inside getView.
            fileSizeCheckerThread.run();

        } else {
            pnlMediaInfo.setVisibility(View.GONE);
            // With no media, the media bar is removed from layout even if it was made visible
            // above.
            pbrMediaUpload.setVisibility(View.GONE);
        }

        if(!documentInfo.hasLicense){
            lblErrorMessage.setText(R.string.disable_send_no_license);
        }
        // Visibility is set on every bind because a recycled view may carry the previous row's
        // state.
        lblErrorMessage.setVisibility(!documentInfo.hasLicense ? View.VISIBLE : View.GONE);

        return view;
    }

    private void initProgressBarAnimation(View view, int id){
        ProgressBar pbrUpload=(ProgressBar)view.findViewById(id);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.progress_bar_background);
        // The resource must be an AnimationDrawable; the check only covers a null drawable.
        AnimationDrawable background = (AnimationDrawable)drawable;
        if(background != null) {
            // Clips the animation horizontally from the start edge so it shows only up to the
            // secondary progress level.
            ClipDrawable clip = new ClipDrawable(background, Gravity.START, ClipDrawable.HORIZONTAL);
            LayerDrawable progress = (LayerDrawable) pbrUpload.getProgressDrawable();
            progress.setDrawableByLayerId(android.R.id.secondaryProgress, clip);
            background.start();
        }
    }

    /**
     * Sums an order's audio and photo file sizes split by sent state and writes count-with-size
     * labels into the row's media panel.
     */
    private class MediaFilesSizeChecker implements Runnable {
        public String orderId;
        public View pnlMediaInfo;
        public DocumentInfo dInfo;
        private final HashMap<String, Long> mapMediaSize;

        public MediaFilesSizeChecker(View pnlMediaInfo, DocumentInfo dInfo,
                                     HashMap<String, Long> mapMediaSize) {
            this.orderId = dInfo.orderId;
            this.pnlMediaInfo = pnlMediaInfo;
            this.dInfo = dInfo;
            this.mapMediaSize = mapMediaSize;
        }

        public void run() {
            try {
                List<Audio> audio = DatabaseHelperFactory.GetHelper().getAudioDAO().getByOrder(this.orderId);
                List<com.IxbeVex.SimpleForms.model.db.Photo> photos = DatabaseHelperFactory.GetHelper()
                        .getPhotoDAO().getByOrder(this.orderId);

                long fileSizeAudioReady = 0;
                long fileSizeAudioSended = 0;
                for (Audio audioFile : audio) {
                    // File.length() returns 0 for a missing file, and that 0 is cached like any
                    // other size.
                    if (!mapMediaSize.containsKey(audioFile.getId())) {
                        File rawFile = new File(audioFile.getFilePath());
                        mapMediaSize.put(audioFile.getId(), rawFile.length());
                    }
                    if (audioFile.isSended()) {
                        fileSizeAudioSended +=
                                mapMediaSize.get(audioFile.getId());
                    } else {
                        fileSizeAudioReady +=
                                mapMediaSize.get(audioFile.getId());
                    }
                }

                long fileSizePhotoReady = 0;
                long fileSizePhotoSended = 0;
                for (Photo photo : photos) {
                    if (!mapMediaSize.containsKey(photo.getId())) {
                        File rawFile = new File(photo.getPath());
                        mapMediaSize.put(photo.getId(), rawFile.length());
                    }
                    if (photo.isSended()) {
                        fileSizePhotoSended +=
                                mapMediaSize.get(photo.getId());
                    } else {
                        fileSizePhotoReady +=
                                mapMediaSize.get(photo.getId());
                    }
                }

                // Ready uses unsent sizes, Sended the sent ones, Amount their sum; counts come
                // from the DocumentInfo, not from the lists above.
                Resources res = App.getInstance().getApplicationContext().getResources();
                String lblMediaReady = res.getString(R.string.send_media_count_size_format,
                        dInfo.audio2Send + dInfo.photo2Send,
                        FileUtil.byteToMByte(fileSizeAudioReady + fileSizePhotoReady));
                String lblMediaSended = res.getString(R.string.send_media_count_size_format,
                            (dInfo.audioAmount + dInfo.photoAmount - dInfo.audio2Send - dInfo.photo2Send),
                             FileUtil.byteToMByte(fileSizeAudioSended + fileSizePhotoSended));
                String lblMediaAmount = res.getString(R.string.send_media_count_size_format,
                        (dInfo.audioAmount + dInfo.photoAmount),
                        FileUtil.byteToMByte(fileSizeAudioReady + fileSizePhotoReady + fileSizeAudioSended + fileSizePhotoSended));
                ((TextView) pnlMediaInfo.findViewById(R.id.lblMediaReady)).setText(lblMediaReady);
                ((TextView) pnlMediaInfo.findViewById(R.id.lblMediaSended)).setText(lblMediaSended);
                ((TextView) pnlMediaInfo.findViewById(R.id.lblMediaAmount)).setText(lblMediaAmount);
            } catch (Exception ex) {
                // A failure only logs; the labels keep the plain counts set in getView.
                LogManager.e("SF_DocAdapter", "Media files size checker error", ex);
            }
        }
    }
}
