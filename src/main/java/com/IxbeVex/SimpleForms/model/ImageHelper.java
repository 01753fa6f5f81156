package com.IxbeVex.SimpleForms.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AsyncTasks.DownloadAttachmentsTask;
import com.IxbeVex.SimpleForms.AsyncTasks.GetAttachmentsSizeTask;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.AttachmentDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.utils.AsyncTaskUtils;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Template attachments: queues the ones still to load for download (or only for a size check when
 * media may not be downloaded on the current network) and shows downloaded images.
 */
public class ImageHelper {
    private static final String TAG = "SF_ImageHelper";

    private static ImageHelper instance;

    /**
     * Picasso keeps its targets only weakly, so each pending target is held here until it is
     * called back.
     */
    private static final HashSet<Target> pendingTargets = new HashSet<>();

    public interface ImageLoadListener {
        void onUpdateProgress(boolean isLoadingNow);

        void onImageLoad(Bitmap bmp);
    }

    public static ImageHelper getImageHelper() {
        if (instance == null)
            instance = new ImageHelper();
        return instance;
    }

    private ImageHelper() {
    }

    public static File getImageDir() {
        return App.getDirectory("/Images");
    }

    /**
     * Waits for the task and returns its results. With media allowed on the current network the
     * pending attachments are downloaded; otherwise only their sizes are asked for, and every result
     * has isDownloaded false. An interrupt of the waiting thread reaches the caller.
     */
    public List<DownloadAttachmentsTask.DownloadResult> runAttachmentsDownloader() throws SQLException, InterruptedException, ExecutionException {
        List<Attachment> attachments = getNeedDownload();
        if (attachments.isEmpty())
            return new ArrayList<>();

        LogManager.v(TAG, "Attachments to load: " + attachments.size());
        if (App.canUploadMedia()) {
            DownloadAttachmentsTask task = DownloadAttachmentsTask.getInstance();
            task.addAttachments(attachments);
            // A task already running picks up the added attachments itself. The project's own
            // executor keeps this wait from blocking a caller that runs on AsyncTask's executors.
            if (task.getStatus() == AsyncTask.Status.PENDING)
                AsyncTaskUtils.executeAsyncTask(task);
            return task.get();
        } else {
            GetAttachmentsSizeTask task = GetAttachmentsSizeTask.getInstance();
            task.addAttachments(attachments);
            if (task.getStatus() == AsyncTask.Status.PENDING)
                AsyncTaskUtils.executeAsyncTask(task);
            return task.get();
        }
    }

    /**
     * The attachments of the signed-in account's orders; before login (demo template) every
     * attachment still flagged needLoad.
     */
    private List<Attachment> getNeedDownload() throws SQLException {
        AttachmentDAO dao = DatabaseHelperFactory.GetHelper().getAttachmentDAO();
        if (App.getAuth() != null)
            return dao.getNeedDownload(App.getAuth().getId());
        return dao.queryForEq("needLoad", true);
    }

    /**
     * Queues one attachment for download without waiting; the task shows the start and end toasts.
     */
    public void downloadAttach(String url) {
        try {
            Attachment attachment = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(url);
            DownloadAttachmentsTask task = DownloadAttachmentsTask.getInstance();
            task.addAttachment(attachment, true);
            if (task.getStatus() == AsyncTask.Status.PENDING)
                AsyncTaskUtils.executeAsyncTask(task);
        } catch (SQLException e) {
            LogManager.logError(TAG, "Can't download attachment " + url, e);
        }
    }

    /**
     * Loads the downloaded file of the attachment with this url. The listener gets a null bitmap
     * when the file is not on the device or can't be decoded.
     */
    public static void showImage(String url, final ImageLoadListener listener, Context context) {
        Attachment attachment = null;
        try {
            attachment = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(url);
        } catch (SQLException e) {
            LogManager.logError(TAG, "Can't get attachment " + url, e);
        }
        if (attachment == null || TextUtils.isEmpty(attachment.localPath) || !new File(attachment.localPath).exists()) {
            listener.onImageLoad(null);
            return;
        }

        listener.onUpdateProgress(true);
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pendingTargets.remove(this);
                listener.onUpdateProgress(false);
                listener.onImageLoad(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                pendingTargets.remove(this);
                listener.onUpdateProgress(false);
                listener.onImageLoad(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        pendingTargets.add(target);
        Picasso.with(context).load(new File(attachment.localPath)).into(target);
    }
}
