package com.IxbeVex.SimpleForms.model.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.DownloadPdfAppDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class PDFViewer {

    //region GET

    /**
     * method return info about exist pdf application on the device
     * @param context working context
     */
    public static boolean pdfAppExist(Context context) {
        // A real file is needed only so the probe intent carries a PDF URI; its content does not
        // matter.
        File file = new File(context.getFilesDir(), "temp.pdf");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
        if (packageManager == null) {
            return false;
        }
        // This only queries matching activities and launches nothing; any handler for ACTION_VIEW
        // of application/pdf counts.
        List list = packageManager.queryIntentActivities(testIntent, 0);
        return list.size() > 0;
    }

    //endregion

    //region OTHER

    /**
     * method for viewing file
     * @param activity working activity
     * @param transportTempDoc path to file
     * @throws FileNotFoundException if file not found
     */
    public static void showPdf(FragmentActivity activity, String transportTempDoc) throws FileNotFoundException {
        File file = new File(transportTempDoc);
        Uri pdfUri = Uri.fromFile(file);
        Intent intend = new Intent(Intent.ACTION_VIEW);
        // From Android M onward a FileProvider content URI with a read grant is passed; the
        // authority must match the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pdfUri = FileProvider.getUriForFile(App.getInstance().getApplicationContext(),
                    "com.IxbeVex.SimpleForms.fileProvider", file);
            intend.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intend.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intend.setDataAndType(pdfUri, "application/pdf");
        // Just of precaution, check if it really exists
        if (file.exists()) {
            try {
                activity.startActivity(intend);
            } catch (ActivityNotFoundException e) {
                DownloadPdfAppDialog alert = new DownloadPdfAppDialog();
                alert.show(activity.getSupportFragmentManager(), "DownloadPdfAppDialog");
            }
        } else {
            String message = String.format("file %s not found. check it", transportTempDoc);
            throw new FileNotFoundException(message);
        }
    }

    //endregion

}
