package com.IxbeVex.SimpleForms.model.utils.Log;

import android.content.Context;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a log file or a backup archive to Google Drive. The calls block, so they run off the UI
 * thread. The connection is opened through HttpConnectionManager, so the proxy settings apply.
 */
public class GoogleDriveSender {
    private static final String TAG = "SF_GoogleDriveSender";
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files?uploadType=media";

    public static boolean sendTextToGoogleDrive(Context context, File file) {
        return send(context, file, "text/plain");
    }

    public static boolean sendZipToGoogleDrive(Context context, File file) {
        return send(context, file, "application/zip");
    }

    /**
     * POSTs the file's bytes as the body. True only on a 2xx reply; a failure is written to the
     * log and gives false.
     */
    private static boolean send(Context context, File file, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = HttpConnectionManager.openConnection(new URL(UPLOAD_URL));
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.setFixedLengthStreamingMode((int) file.length());

            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = connection.getOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.close();
            } finally {
                in.close();
            }

            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                return true;
            }
            LogManager.writeLog(context, App.getAuth(), String.format("Upload of %s to Google Drive failed, response code %d", file.getName(), code));
        } catch (IOException e) {
            LogManager.writeLog(context, App.getAuth(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }
}
