/*
 * Queries the sizes of queued attachments with HEAD requests on a background thread and downloads
 * nothing. Each URL yields a DownloadResult holding the reported length with status "getSize", or
 * length 0 with the error text, and isDownloaded is false in every case. The singleton and its
 * queue are guarded by a lock on the TAG string, and entries added while the loop runs are handled
 * as well.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.os.AsyncTask;

import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetAttachmentsSizeTask extends AsyncTask<Void,Integer, List<DownloadAttachmentsTask.DownloadResult>> {
    public static final String TAG = "SF_AttachSizeTask";
    private HashMap<String, Attachment> attachmentMap;

    private static GetAttachmentsSizeTask instance;
    public static GetAttachmentsSizeTask getInstance() {
        // Double-checked creation: the second check under the lock stops two threads from both
        // replacing a finished task, and a finished one is replaced because an AsyncTask runs only
        // once.
        if (instance == null || instance.getStatus().equals(Status.FINISHED)) {
            synchronized (TAG) {
                if (instance == null || instance.getStatus().equals(Status.FINISHED)) {
                    instance = new GetAttachmentsSizeTask();
                }
            }
        }
        return instance;
    }

    private GetAttachmentsSizeTask(){
        attachmentMap = new HashMap<>();
    }

    public void addAttachments(List<Attachment> attachments){
        for (Attachment a : attachments) {
            synchronized (TAG) {
                // The first Attachment queued for a URL wins, and later duplicates are dropped.
                if (!attachmentMap.containsKey(a.url))
                    attachmentMap.put(a.url, a);
            }
        }
    }

    @Override
    protected List<DownloadAttachmentsTask.DownloadResult> doInBackground(Void... params) {
        List<DownloadAttachmentsTask.DownloadResult> results = new ArrayList<>();
        while (true){
            String key;
            Attachment a;
            synchronized (TAG) {
                if (attachmentMap.isEmpty())
                    break;
                key = attachmentMap.keySet().iterator().next();
                a = attachmentMap.get(key);
            }
            HttpURLConnection connection = null;
            try {
                LogManager.v(TAG, "start load " + a.url);
                connection = HttpConnectionManager.openConnection(new URL(a.url));
                // HEAD asks for headers only; getInputStream sends the request and throws on an
                // error status, which leads to the error result.
                connection.setRequestMethod("HEAD");
                connection.getInputStream();
                // Is -1 when the server sends no Content-Length.
                int bytesLoad = connection.getContentLength();
                results.add(new DownloadAttachmentsTask.DownloadResult(a.url, bytesLoad, false, "getSize"));
            } catch (Exception e) {
                results.add(new DownloadAttachmentsTask.DownloadResult(a.url, 0, false, String.format("Error: %s", e.getMessage())));
                LogManager.e("Error", e.getMessage());
            } finally {
                // Disconnecting and removing the key in finally means each URL is tried once even
                // on failure, so the loop ends.
                if(connection != null)
                    connection.disconnect();
                synchronized (TAG) {
                    attachmentMap.remove(key);
                }
            }
        }
        return results;
    }
}
