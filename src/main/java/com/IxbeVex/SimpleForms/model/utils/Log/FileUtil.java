package com.IxbeVex.SimpleForms.model.utils.Log;

import com.IxbeVex.SimpleForms.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * The application's media and log directories, and small file helpers. The helpers log their
 * failures instead of throwing.
 */
public class FileUtil {
    private static final String TAG = "SF_FileUtil";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static File getAudioDir() {
        return App.getDirectory("/Audio");
    }

    public static File getImagesDir() {
        return App.getDirectory("/Images");
    }

    public static File getLogDir() {
        return App.getDirectory("/Logs");
    }

    /**
     * MD5 of the file's content as 32 lowercase hex digits, or null when the file can't be read.
     */
    public static String fileToMD5(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LogManager.e(TAG, "Can't calculate md5 of " + filePath, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LogManager.e(TAG, "Can't close " + filePath, e);
                }
            }
        }
    }

    /**
     * Adds the text and a line break at the end of the file. A failure is only logged, so the
     * export goes on with the next line.
     */
    public static void appendStringToFile(String text, File file) {
        try {
            write(text + "\n", file, true);
        } catch (IOException e) {
            LogManager.e(TAG, "Can't write to " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Replaces the content of the file with the text.
     */
    public static void writeStringAsFile(String text, File file) throws IOException {
        write(text, file, false);
    }

    /**
     * Size in megabytes with two decimals and the unit, for example 1572864 gives "1.50 MB".
     */
    public static String byteToMByte(long bytes) {
        return String.format(Locale.ENGLISH, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    private static void write(String text, File file, boolean append) throws IOException {
        OutputStream out = new FileOutputStream(file, append);
        try {
            out.write(text.getBytes(UTF8));
        } finally {
            out.close();
        }
    }
}
