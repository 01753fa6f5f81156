/*
 * Collects diagnostic text for a support log file and records app events as rows in the local log
 * table. Each event writer builds a one-line message and passes it to writeLog(Context, UIAccount,
 * String), which stores it through LogDAO and swallows every failure so logging never breaks the
 * caller. getMainInformation and getCurrentStatus build header line lists from settings, device
 * state and the account, order, document, photo and audio tables. getLogFile writes a list like
 * that to a new text file in the log directory and then hands that file to LogDAO.
 */
package com.IxbeVex.SimpleForms.model.utils.Log;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppSettings;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.TemplateScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.UIOrder;
import com.IxbeVex.SimpleForms.model.db.Account;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.LogDAO;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogManager {
    private static final String TAG = "SF_LogManager";

    /**
     * Table labels passed as the table argument of trackSendSomeFail and trackSendSomeSuccess,
     * which put the label into the log line.
     */
    public static final String TYPE_SENDING_AUDIO = "sound";
    public static final String TYPE_SENDING_DATA = "data";
    public static final String TYPE_SENDING_MEDIA = "media";

    /**
     * Write message in local DB for log file.
     * @param auth - UIAccount
     * @param message - message in log file
     */
    public static void writeLog(Context context, UIAccount auth, String message){
        // Any Throwable, including a database error, is caught and only printed, so callers never
        // see a failure here. A null account is stored as a null account id.
        try {
            LogObject obj = new LogObject(auth == null ? null : auth.getId(), message, "none");
            LogDAO.getInctanse(context).writeLogObject(obj);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Write message stack trace in local DB for log file.
     * @param auth - UIAccount
     * @param e - Throwable exception
     */
    public static void writeLog(Context context, UIAccount auth, Throwable e){
        // Stores the full stack trace text, with any chained causes, as the log message.
        writeLog(context, auth, printStackTrace(e));
    }

    public static void writeLog(String m, Throwable e) {
        StringBuilder sb = new StringBuilder();
        sb.append(m).append("\n");
        sb.append(printStackTrace(e));
        // Uses the application context and the signed-in account from App, so it can be called
        // from code that has no Context.
        writeLog(App.getInstance().getApplicationContext(), App.getAuth(), sb.toString());

    }

    public static void writeLog(String m) {
        writeLog(App.getInstance().getApplicationContext(), App.getAuth(), m);
    }

    public static void logError(String tag, String message, Throwable e) {

        // Wraps the cause so the stored trace starts with "tag:message" and then shows the
        // original throwable as its cause. The entry is written with no account.
        Exception toBeLogged = new Exception(tag +":"+message,e);
        writeLog(App.getInstance().getApplicationContext(), null,toBeLogged);
    }

    /**
     * Create logs based on current state and data in local database.
     * @param context
     * @return - File with log info
     */
    public static File getLogFile(Context context, List<String> list){
        // Builds the file name from the application key and the current time. Spaces become
        // underscores first, then any character other than a letter, digit, dot or hyphen also
        // becomes an underscore, so "k-a b:c" becomes "k-a_b_c".
        String namePre = App.getApplicationKey() + "-" + DateMethods.GetNow();
        String nameWithDate= namePre.replaceAll(" ", "_");
        String name = nameWithDate.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        File existFile = null;
        try {
            File fileLogs = new File(FileUtil.getLogDir().getAbsolutePath(), name + ".txt");
            // createNewFile leaves an existing file with the same name in place, and
            // writeStringAsFile then writes the header text into it.
            fileLogs.createNewFile();
            FileUtil.writeStringAsFile(logToString(list), fileLogs);
            existFile = fileLogs;
            // The file is handed to LogDAO only after the header lines are written.
            LogDAO.getInctanse(context).getAllLogs(existFile);

            return existFile;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on SQLException or IOException, so the caller gets null even when the header
        // text was already written.
        return null;
    }

    /**
     * Create base information about: application ID, application version, device info etc
     * @param context
     * @return List with info
     */
    public static List<String> getMainInformation(Context context){
        List<String> logList = new ArrayList<>();

        logList.add("--MAIN INFORMATION--\n");
        UIAccount account = App.getAuth();
        // With no signed-in account the name is left blank.
        logList.add("RunByUser: " + String.format("Name: %s", account == null ? "" : account.getName()));
        logList.add("Application ID: " + App.getApplicationKey());
        logList.add("Application Version: " + App.version);
        logList.add("Has License: " + (App.getApplicationSettings().hasLicense() ? "true" : "false"));
        logList.add("Device memory size: " + getMemorySize(context));
        logList.add("Device number in company: " + App.getApplicationSettings().getDeviceNumber());
        logList.add(String.format("About Device: %s %s Android %s", Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE));
        logList.add(String.format("Allow send media via cellular(innApp settings): %b", App.getApplicationSettings().isAudioMobileUploadEnabled()));
        logList.add(String.format("Type network available now: %s", checkAvailableMobileNetwork(context)));


        int n = App.getApplicationSettings().getCommentsQuota();
        // A quota of 0 is shown as "All", and any other value is shown as the number.
        logList.add("Expanded comments interview count: " + ((n == 0) ? "All" : n));
        // Reports free space on the volume that holds the images directory, converted to
        // megabytes.
        logList.add("Available space in app folder: " + FileUtil.byteToMByte(FileUtil.getImagesDir().getUsableSpace()));
        logList.add("Selected language: " + context.getString(R.string.language_name));
        logList.add("Proxy server: " + getProxyStatus());

        return logList;
    }

    /**
     * Get info about memory size, if API below 27 show unknown
     * @param context
     * @return Memory size description
     */
    private static String getMemorySize(Context context){
        String result = "Error occurred";
        try {
            // isLowRamDevice is only used from API 27; older devices report "unknown".
            if (Build.VERSION.SDK_INT >= 27) {
                ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                result = activityManager.isLowRamDevice() ? "low" : "normal";
            } else {
                result = "unknown";
            }
        } catch (Throwable ex) {
        }
        // If the ActivityManager lookup throws, the "Error occurred" default is returned.
        return result;
    }

    /**
     * Get info about available type network and his status
     * @param context
     * @return network type and subtype, or a note that no network is available
     */
    private static String checkAvailableMobileNetwork(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // A network counts if it is connected, connecting or merely available. A null info or
            // any exception gives the "unavailable" text.
            if (info != null && (info.isConnectedOrConnecting() || info.isAvailable())) {
                return info.getTypeName() + " " + info.getSubtypeName();
            }
        } catch (Exception ex) {
        }
        return "network is unavailable";
    }

    /**
     * Create information about current account and her local orders
     * @return list with current users account info
     */
    public static List<String> getCurrentStatus(){
        List<String> logList = new ArrayList<>();

        logList.add("--CURRENT STATUS--\n");
        try {
            // Loops over every local account. Any exception stops the whole walk, adds only the
            // exception message (which may be null), and keeps the lines built so far.
            List<Account> accounts = DatabaseHelperFactory.GetHelper().getAccountDAO().getListAccount();
            for (Account a : accounts)
            {
                logList.add(String.format("User: email %1$s (local id: %2$s)", a.getLogin(), a.getId()));
                logList.add("List orders on device:");
                List<UIOrder> Orders = getOrderList(a);
                for (UIOrder order : Orders){
                    // The four counts are upload, current, local and total, in that order, to
                    // match the label "not sent/current/local/total".
                    logList.add(String.format(Locale.getDefault(),"Order GUID %s Status: %s Amount (not sent/current/local/total): %d/%d/%d/%d   Name: %s", order.getId(), getOrderStatus(order), order.getUploadCount(), order.getCurrentNumber(), order.getLocalCount(), order.getAllNumber(), order.getName()));
                    logList.addAll(getDocumentLogListForOrder(order));
                    logList.add("\n");
                }
                logList.add("\n");
            }
        } catch (Exception e) {
            logList.add("Get current status exception:\n");
            logList.add(e.getMessage());
        }

        return logList;
    }

    /**
     * Gives one line per document of the order. A query failure yields a single error line that
     * names the order instead.
     */
    private static List<String> getDocumentLogListForOrder(UIOrder uiOrder) {
        List<String> logList = new ArrayList<>();

        try {
            List<Document> document = DatabaseHelperFactory.GetHelper().getDocumentDAO().getByOrder(uiOrder.getId());
            for (Document doc: document) {
                // Passes a null context, so a document with no coordinates reports "GPS: None" and
                // location providers are never checked.
                logList.add(String.format("GUID %s %s %s %s, Staus: %s", doc.getId(), getSoundInfoByDocument(doc), getPhotoInfoByDocument(doc), getGPSStatusByDocument(null, doc), getDocumentStatus(doc)));
            }
        } catch (Exception e) {
            logList.add(String.format("Error in documents list for order %s. (%s)", uiOrder.getId(), e.getMessage()));
        }
        return logList;
    }

    /**
     * Sums the on-disk lengths of all photo files. File.length is 0 for a missing file, so photos
     * that exist only in the database give "Photo: No".
     */
    private static String getPhotoInfoByDocument(Document doc) {
        List<Photo> photos;
        try {
            photos = DatabaseHelperFactory.GetHelper().getPhotoDAO().getByDocumentId(doc.getId());
            long size = 0;
            for (Photo photo : photos){
                File f = new File(photo.getPath());
                size += f.length();
            }
            if (size > 0) {
                return String.format("Photo: Yes, amount: %d size: %s", photos.size(), FileUtil.byteToMByte(size));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Also returned after an SQLException, which is only printed.
        return "Photo: No";
    }

    private static String getSoundInfoByDocument(Document doc) {
        try {
            // The audio row is looked up by the document id itself. An audio file that has a row
            // but a zero-length or missing file is reported as "only DB".
            Audio audio = DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(doc.getId());
            if (audio != null){
                File f = new File(audio.getFilePath());
                long size = f.length();
                if (size > 0)
                    return String.format("Sound: Yes, size: %s, sent: %b ready: %b", FileUtil.byteToMByte(size), audio.isSended(), audio.isReadyForSending());
                else
                    return String.format("Sound: only DB, sent: %b ready: %b", audio.isSended(), audio.isReadyForSending());
            } else {
                return "Sound: None";
            }
        } catch (Exception e) {
            // The failure is itself written to the log table through logError before "Sound:
            // Error" is returned.
            logError("LogManager", "Fail get sound info for document " + doc.getId(), e);
            return "Sound: Error";
        }
    }

    /**
     * A test project always reports TEST. Otherwise the order is complete when current plus
     * successfully uploaded reaches the total: for example 40 + 10 >= 50 is complete, and then the
     * closed flag picks between the two waiting texts.
     */
    private static String getOrderStatus(UIOrder order) {
        if (order.getTestProject()) {
            return "TEST";
        } else if (order.getCurrentNumber() + order.getUploadGoodCount() >= order.getAllNumber()) {
            if (order.getIsClosed())
                return "CLOSE AND WAITING SEND FILES TO SERVER";
            else return "WAITING ACCEPT";
        }

        return "WORK";
    }



    private static List<UIOrder> getOrderList(Account a){
        try {
            return TemplateScreen.convertOrderListToUIOrderList(DatabaseHelperFactory.GetHelper().getOrderDAO().GetByAccountId(a.getId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * save information in local database for log file about saved document
     * @param context
     * @param doc
     */
    public static void trackEventSaveDocument(Context context, Document doc) {
        try {
            String gpsInfo = getGPSStatusByDocument(context, doc);
            // The survey point part is left blank when the document has none.
            String surveyPoint = TextUtils.isEmpty(doc.getSurveyPointID()) ? "" : String.format("pointId: %s", doc.getSurveyPointID());

            String logString = String.format("Form %s saved on device. Order GUID: %s Staus: %s %s %s %s %s",
                    doc.getId(),
                    doc.getOrderId(),
                    getDocumentStatus(doc),
                    getSoundInfoByDocument(doc),
                    getPhotoInfoByDocument(doc),
                    gpsInfo,
                    surveyPoint);
            writeLog(context, App.getAuth(), logString);
        } catch (Throwable thr) {
            e(TAG, "trackEventSaveDocument error", thr);
        }
    }

    /**
     * A latitude of 180 or a longitude of 360 is treated as "no fix" for that end of the document.
     * Only when neither end has a fix and a context is given are the location providers checked,
     * to tell "Unavailable" from "Off".
     */
    private static String getGPSStatusByDocument(Context context, Document doc) {
        try {
            boolean hasStart = doc.getStartLatitude() != 180 && doc.getStartLongitude() != 360;
            boolean hasFinish = doc.getFinishLatitude() != 180 && doc.getFinishLongitude() != 360;
            if (hasStart && hasFinish) {
                return "GPS: All";
            } else if (hasFinish) {
                return "GPS: Only end";
            } else if (hasStart){
                return "GPS: Only start";
            } else if (context != null){
                boolean isProvidersEnabled = LocationProvider.isProvidersEnabled(1) || LocationProvider.isProvidersEnabled(16);
                return isProvidersEnabled ? "GPS: Unavailable" : "GPS: Off";
            } else {
                return "GPS: None";
            }
        } catch (Exception e) {
            e(TAG, "Error on get gps state of document", e);
        }
        // Reached only when reading the document or the providers throws.
        return "GPS: --";
    }

    /**
     * Checks the flags in priority order, so an incomplete document reports "Incomplete" even if
     * it is also over quota or a screener.
     */
    private static String getDocumentStatus(Document doc) {
        if (doc.getIsIncomplete()) return "Incomplete";
        else if (doc.getIsOverQuote()) return "IsOverQuote";
        else if (doc.getIsScreener()) return "IsScreener";

        return "OK";
    }

    /**
     * Get proxy status
     * @return status
     */
    private static String getProxyStatus() {
        // Non-negative positions mean a custom proxy, -1 is off and -2 is inner. Any other
        // negative value is printed as the raw number.
        int proxyPosition = AppSettings.getInstance().getProxyPosition();
        if (proxyPosition >= 0)
            return "custom";
        else if (proxyPosition == -1)
            return "off";
        else if (proxyPosition == -2)
            return "inner";
        return "" + proxyPosition;
    }

    /**
     * save in local database for log file about button press
     * @param context
     * @param buttonName - button name
     * @param info - information about press
     */
    public static void trackButtonPress(Context context, String buttonName, String info) {
        // info is appended after the button sentence; a null info is formatted as the text "null".
        writeLog(context, App.getAuth(), String.format("Button %s was pressed. %s", buttonName, info));
    }

    public static void startGenerateLog(Context context, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // Each entry goes on its own line, indented with two tabs under the header line.
            sb.append("\t\t").append(s).append("\n");
        }

        String logString = String.format("Starting test NETWORK \n%s", sb.toString());
        writeLog(context, App.getAuth(), logString);
    }

    @SuppressWarnings("all")
    public static void i(String tag, String msg) {
    }

    @SuppressWarnings("all")
    public static void d(String tag, String msg) {
    }

    @SuppressWarnings("all")
    public static void w(String tag, String msg) {
    }

    @SuppressWarnings("all")
    public static void e(String tag, String msg) {
    }

    @SuppressWarnings("all")
    public static void v(String tag, String msg) {
    }

    @SuppressWarnings("all")
    public static void i(String tag, String msg, Throwable throwable) {
    }

    @SuppressWarnings("all")
    public static void d(String tag, String msg, Throwable throwable) {
    }

    @SuppressWarnings("all")
    public static void w(String tag, String msg, Throwable throwable) {
    }

    @SuppressWarnings("all")
    public static void e(String tag, String msg, Throwable throwable) {
    }

    @SuppressWarnings("all")
    public static void v(String tag, String msg, Throwable throwable) {
    }

    private static String logToString(List<String> logList) {
        StringBuilder sb = new StringBuilder();
        // Every entry, the last one included, ends with a newline.
        for (String s : logList) sb.append(s).append("\n");

        return sb.toString();
    }

    private static String getOrderInfoString(UIOrder order) {
        return String.format("Order GUID %s Status: %s Amount (on device/sended/total): %d/%d/%d   Name: %s", order.getId(), getOrderStatus(order), order.getUploadCount(), order.getCurrentNumber(), order.getAllNumber(), order.getName());
    }

    /**
     * Shared formatter for the send result methods; status is "FAILED" or "OK".
     */
    private static void trackSendSomeThing(Context context, String table, String guid, String status, String info) {
        writeLog(context, App.getAuth(), String.format("Forms %s %s status: %s  %s", table, guid, status, info));
    }

    public static void trackSendSomeFail(Context context, String guid, String info, String table) {
        trackSendSomeThing(context, table, guid, "FAILED", info);
    }

    public static void trackSendSomeSuccess(Context context, String guid, String info, String table) {
        trackSendSomeThing(context, table, guid, "OK", info);
    }

    public static void trackIncorrectLocalTime(Context context, String message) {
        writeLog(context, App.getAuth(), message);
    }

    /**
     * Renders the trace into memory using the platform default charset and returns it as a String.
     */
    public static String printStackTrace(Throwable e){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        return baos.toString();
    }

}
