/*
 * Downloads queued attachments one at a time on a background thread into the image directory and
 * returns one result per URL that got past the space check. Each saved attachment is marked as no
 * longer needing a load and written back through the attachment DAO. Callers get the shared task
 * from getInstance, queue work with addAttachments or addAttachment, and the worker loop drains
 * the map under the task's lock until it is empty, so items added while it runs are picked up too.
 * Bytes that could not be stored add up in spaceWantage, which onPostExecute checks to warn with a
 * dialog or, failing that, a notification.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.AttachesDownloadFail;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SimpleFormsActivity;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class DownloadAttachmentsTask extends AsyncTask<Void, Integer, List<DownloadAttachmentsTask.DownloadResult>> {
    private static final String TAG = "SF_DownloadAttachsTask";

    /**
     * Running total of bytes that could not be stored: the advertised sizes of files skipped for
     * lack of space or lost to an IOException, counting only positive lengths.
     */
    private long spaceWantage;
    private File attachmentDir;
    /**
     * Keyed by URL, so duplicate URLs collapse to the first Attachment queued; an entry stays here
     * until its download attempt ends.
     */
    private HashMap<String, Attachment> attachmentMap;
    /**
     * URLs whose start and end are announced with toasts through publishProgress; each one is
     * cleared together with its map entry.
     */
    private HashSet<String> needProgressNotify;

    private static DownloadAttachmentsTask instance;
    public static DownloadAttachmentsTask getInstance() {
        // A fresh task replaces one that has finished, because an AsyncTask can run only once; a
        // pending or running instance is returned as is, so new attachments join its live queue.
        if (instance == null || instance.getStatus().equals(Status.FINISHED)){
            instance = new DownloadAttachmentsTask();
        }
        return instance;
    }
    private DownloadAttachmentsTask(){
        spaceWantage = 0;
        attachmentDir = ImageHelper.getImageDir();
        attachmentMap = new HashMap<>();
        needProgressNotify = new HashSet<>();
    }

    public synchronized void addAttachments(List<Attachment> attachments){
        for (Attachment a : attachments) {
            // An existing entry for the same URL is kept, and the later Attachment object is
            // ignored.
            if (!attachmentMap.containsKey(a.url)){
                attachmentMap.put(a.url, a);
            }
        }
    }

    public synchronized void addAttachment(Attachment attachment, boolean needProgress){
        if (!attachmentMap.containsKey(attachment.url)){
            attachmentMap.put(attachment.url, attachment);
        }
        // The progress flag is set even when the URL was already queued, so a silent download
        // becomes a notifying one if it has not been taken off the queue yet.
        if (needProgress){
            needProgressNotify.add(attachment.url);
        }
    }

    private synchronized boolean needsProgress(String url){
        return needProgressNotify.contains(url);
    }

    @Override
    protected List<DownloadResult> doInBackground(Void... params) {
        List<DownloadResult> results = new ArrayList<>();
        while (true){
            String key;
            Attachment a;
            // Only picking the next entry happens under the lock, and the download itself runs
            // outside it, so other threads can queue work meanwhile; the entry stays in the map
            // until the finally, so re-adding the same URL during its download is ignored.
            synchronized (this) {
                if (attachmentMap.isEmpty()) break;
                // Items come out in HashMap iteration order, not in the order they were added.
                key = attachmentMap.keySet().iterator().next();
                a = attachmentMap.get(key);
            }
            String url = a.url;
            InputStream in = null;
            OutputStream out = null;
            File file = null;
            try {
                LogManager.v(TAG, "start load " + url);
                //восcтановим коннект
                long availableSpace = attachmentDir.getUsableSpace();
                URLConnection connection = HttpConnectionManager.openConnection(new URL(url));
                // getContentLength gives -1 when the size is unknown; the comparison is then
                // false, and the download goes ahead with no space check.
                int bytesLoad = connection.getContentLength();
                // Example: a 10 MB file with 4 MB free adds 10 MB to spaceWantage and is skipped
                // without a DownloadResult; the outer finally still removes it, so it is not
                // retried in this run.
                if (bytesLoad > availableSpace) {
                    if (bytesLoad > 0) {
                        spaceWantage += bytesLoad;
                    }
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                    continue;
                }
                if (needsProgress(url))
                    publishProgress(0);

                // A stored path is reused only if the file is writable; canWrite is false for a
                // file that does not exist, so a fresh name is then generated.
                if (a.localPath != null && !TextUtils.isEmpty(a.localPath)){
                    file = new File(a.localPath);
                }
                if (file == null || !file.canWrite()) {
                    String fileName;
                    int i = 0;
                    do {
                        // The name is id, an optional "(i)" and "." plus type, so for id 42 and
                        // type jpg the loop tries 42.jpg, then 42(1).jpg, 42(2).jpg, until one is
                        // free; the chosen path is stored on the attachment so the later DB update
                        // saves it.
                        fileName = String.format("%1$s%3$s.%2$s", a.id, a.type, i > 0 ? "(" + i + ")" : "");
                        file = new File(attachmentDir, fileName);
                        i++;
                    }
                    while (file.exists());
                    a.localPath = file.getAbsolutePath();
                }

                //будем отслеживать скачивание
                boolean succ = false;
                //работаем с потоками
                try {
                    in = connection.getInputStream();
                    out = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while (true) {
                        int n = in.read(buffer, 0, buffer.length);
                        if (n < 0) break;
                        out.write(buffer, 0, n);
                    }
                    succ = true;
                } catch (IOException e) {
                    // A failed transfer is recorded with its advertised length and also counts
                    // toward spaceWantage.
                    results.add(new DownloadResult(url, bytesLoad, false, String.format("IOException: %s", LogManager.printStackTrace(e))));
                    LogManager.e("Error", e.getMessage());
                    if (bytesLoad > 0) {
                        spaceWantage += bytesLoad;
                    }
                } finally {
                    //и не забываем закрыть все потоки в контексте блока finally
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    // On any failure the partial file is deleted, so a truncated file is not left
                    // at localPath.
                    if (!succ && file.exists()) {
                        file.delete();
                    }
                }
                if (succ) {
                    results.add(new DownloadResult(url, bytesLoad, true, "Ok"));
                    a.needLoad = false;
                    // This update persists both needLoad = false and any newly chosen localPath.
                    DatabaseHelperFactory.GetHelper().getAttachmentDAO().update(a);
                    LogManager.v(TAG, "Loaded " + url);
                }
                // Sends 1 on success and -1 on an IOException; earlier exceptions skip this, so no
                // end toast is shown for them.
                if (needsProgress(url))
                    publishProgress(succ ? 1 : -1);
            } catch (Exception e) {
                // Covers URL, connection, stream-close and database errors, which are recorded
                // with length 0.
                results.add(new DownloadResult(url, 0, false, String.format("Error: %s", LogManager.printStackTrace(e))));
                LogManager.e("Error", e.getMessage());
            } finally {
                // Removing the entry in finally takes every picked URL off the queue whatever
                // happened, which lets the loop reach an empty map and end.
                synchronized (this) {
                    attachmentMap.remove(key);
                    needProgressNotify.remove(key);
                }
            }
        }
        LogManager.v(TAG, "Loading finish");
        return results;
    }

    @Override
    protected void onPostExecute(List<DownloadResult> res) {
        long availableSpace = attachmentDir.getUsableSpace();
        // A warning appears only if the shortfall is still larger than free space after the run;
        // 5,000,000 bytes of margin are added, so a 12,000,000-byte shortfall is reported as
        // 17,000,000.
        if (spaceWantage > 0 && availableSpace < spaceWantage) {
            spaceWantage += 5000000;
            try {
                new AttachesDownloadFail(spaceWantage)
                        .show(App.getInstance().getSupportFragmentManager(), "attachDialog");
            } catch (Exception e) {
                // If showing the dialog throws, a notification is posted instead, and tapping it
                // opens SimpleFormsActivity with action SHOW_DOWNLOAD_FAIL and the required byte
                // count.
                Context c = App.getInstance();
                NotificationCompat.Builder notificationBuilder;
                notificationBuilder = new NotificationCompat.Builder(c, "SF_SYNC")
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(c.getString(R.string.template_loading))
                        .setContentText(c.getString(R.string.not_enough_space))
                        .setOnlyAlertOnce(false)
                        .setAutoCancel(true);

                Intent intent = new Intent(c, SimpleFormsActivity.class);
                intent.setAction("SHOW_DOWNLOAD_FAIL");
                intent.putExtra("SPACE_WANTAGE", spaceWantage);

                // FLAG_IMMUTABLE is added only from API 23, where it exists; FLAG_UPDATE_CURRENT
                // makes an already pending intent carry the latest SPACE_WANTAGE extra.
                PendingIntent pIntent = PendingIntent.getActivity(c, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pIntent);

                // Get an instance of the NotificationManager service
                NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                // Build the notification and issues it with notification manager.
                notificationManager.notify(2, notificationBuilder.build());
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer ... args) {
        // 0 marks a start, whose text depends on connectivity, 1 a success and -1 a failure; any
        // other value would give a null message.
        int result = args[0];
        Context c = App.getInstance().getApplicationContext();
        String message = result == 0 ?
                c.getString(App.isOnline() ? R.string.file_not_exist_wait : R.string.file_not_exist_need_internet) :
                result == 1 ? c.getString(R.string.file_loading_success) :
                        result == -1 ? c.getString(R.string.file_loading_error) :
                                null;
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    /**
     * An Attach carrying a success flag and status text, which is "Ok", error details, or
     * "getSize" from the size query task.
     */
    public static class DownloadResult extends Attach {
        public boolean isDownloaded;
        public String Status;

        public DownloadResult(String _url, int contentLength, boolean isDownloaded, String status) {
            super(_url, contentLength);
            this.isDownloaded = isDownloaded;
            this.Status = status;
        }
    }

}
