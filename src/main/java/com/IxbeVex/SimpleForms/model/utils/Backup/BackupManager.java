package com.IxbeVex.SimpleForms.model.utils.Backup;

import android.content.Context;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelper;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Copies of the database file, kept as main_<time>.db in the application's Backup directory, and
 * a zip of them for sending.
 */
public class BackupManager {
    private static final String TAG = "SF_BackupManager";

    private static File getBackupDir() {
        return App.getDirectory("/Backup");
    }

    private static List<File> getBackups() {
        List<File> backups = new ArrayList<>();
        File[] files = getBackupDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith("main_") && file.getName().endsWith(".db")) {
                    backups.add(file);
                }
            }
        }
        return backups;
    }

    private static String timeStamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
    }

    public static boolean existBackups() {
        return !getBackups().isEmpty();
    }

    /**
     * Copies the database file into the Backup directory. A failure is written to the log and
     * leaves no partial copy.
     */
    public static void createBackupBD(Context context) {
        File source = context.getDatabasePath(DatabaseHelper.DATABASE_NAME);
        File target = new File(getBackupDir(), "main_" + timeStamp() + ".db");
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(source, out);
            } finally {
                out.close();
            }
            LogManager.writeLog("Database backup created: " + target.getName());
        } catch (IOException e) {
            LogManager.logError(TAG, "Database backup failed", e);
            target.delete();
        }
    }

    /**
     * Zips every backup into one archive named after the application key and the time. Returns
     * null when there is no backup; a write failure removes the archive and is thrown.
     */
    public static File createBackupArchive() throws IOException {
        List<File> backups = getBackups();
        if (backups.isEmpty()) {
            return null;
        }
        File archive = new File(getBackupDir(), App.getApplicationKey() + "-" + timeStamp() + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
        try {
            for (File backup : backups) {
                zip.putNextEntry(new ZipEntry(backup.getName()));
                copy(backup, zip);
                zip.closeEntry();
            }
            zip.close();
        } catch (IOException e) {
            zip.close();
            archive.delete();
            throw e;
        }
        return archive;
    }

    private static void copy(File source, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
    }
}
