/*
 * Sets up process-wide state when the app process starts and exposes it through static helpers
 * that all read the instance field set at the top of onCreate. Startup restores the install key,
 * theme and database helper, creates notification channels, adjusts HTTPS handling on older
 * releases, and recovers saved data before anything registers for broadcasts. Language is resolved
 * even earlier, in attachBaseContext, so every resource lookup afterwards uses the chosen locale.
 * The remaining methods answer connectivity, storage-directory, version and device-identity
 * questions for the rest of the app, and hold a little UI state shared between screens.
 */
package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.os.LocaleListCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.Uploader.UploadTools;
import com.IxbeVex.SimpleForms.model.AnswerSaverHelper;
import com.IxbeVex.SimpleForms.model.GPSHelper;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Order;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;
import com.IxbeVex.SimpleForms.model.utils.ApplicationUpgradeHandler;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.ProxyListener;
import com.IxbeVex.SimpleForms.model.utils.TLSSocketFactory;
import com.IxbeVex.SimpleForms.model.utils.UnhandledExceptionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class App extends Application {
    static final String TAG = "SF_Application";
    public final static String SETTINGS_STORAGE = "SimpleFormsSettings";
    public final static String APPLICATION_BROADCAST = "APPLICATION_BROADCAST";
    /**
     * Filled from the package's versionName in onCreate, or set to "---" if the package lookup
     * fails.
     */
    public static String version = "";

    /**
     * Stable per-install UUID string from getInstallKey, used by getMacSignature and
     * getApplicationKey.
     */
    private static String currentInstallKey;
    private static String macAddr;
    /**
     * Cached base data directory; null or empty means getDirectoryAbsolutePath must work it out
     * again.
     */
    private static String dataDirectoryPath;
    public static Boolean isNOOK;
    /**
     * Start of the logout window, set at creation; isLogoutTimeExpired measures elapsed time from
     * here.
     */
    public Date AppLoginTimeOut = null;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public int autoLogOutLimit = 60*60*1000;

    public int CurrentTheme = R.style.SimpleFormsDefaultTheme;

	private UIAccount CurrentUser;
    private final String FAKE_MAC = "58:67:1a:95:55:11";
    private int currentVersion = BuildConfig.APPLICATION_VERSION;
    /**
     * Starts equal to CurrentTheme after the saved theme is loaded, and can then change on its
     * own.
     */
    public int CurrentInterviewTheme;
    /**
     * -1 means not computed yet; getScreenSize fills it on first call.
     */
    private int _screenSize = -1;
    private boolean needShowRespondentViewDialog = true;

    /**
     * Set at the start of onCreate; static helpers return defaults such as "" or false while it is
     * still null.
     */
    protected static App instance;
    private FragmentManager supportFragmentManager;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.v(TAG, "Create application");

        // Assigned before any other step because getInstallKey and later helpers such as
        // getDirectory go through the static instance.
        instance = this;
        currentInstallKey = getInstallKey();

        UnhandledExceptionHandler.setUndhandledException(Thread.currentThread());

        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "---";
            e.printStackTrace();
        }

        AppLoginTimeOut = new Date();
		//create MAC signature
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        macAddr = wm.getConnectionInfo().getMacAddress();
        if ("google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT) || "sdk_x86".equals(Build.PRODUCT))
            macAddr = FAKE_MAC; // используем фиксированный фейковый мак для эмулятора
		
        // Mode 0 is private mode; the same preferences file holds the theme index, install key,
        // archive flag and UNLICENSED flag.
        SharedPreferences settings = getSharedPreferences(SETTINGS_STORAGE, 0);
        int selectedTheme = settings.getInt("selectedTheme", 0);
        // Maps the stored index 1 to 5 to a style; 0 or any other value falls back to the default
        // theme, and setCurrentTheme writes these same indexes.
        switch (selectedTheme)
        {
            case 1:
                CurrentTheme = R.style.SimpleForms1;
                break;
            case 2:
                CurrentTheme = R.style.SimpleForms2;
                break;
            case 3:
                CurrentTheme = R.style.SimpleForms3;
                break;
            case 4:
                CurrentTheme = R.style.SimpleForms4;
                break;
            case 5:
                CurrentTheme = R.style.SimpleForms5;
                break;
            default:
                CurrentTheme = R.style.SimpleFormsDefaultTheme;
                break;
        }
        CurrentInterviewTheme = CurrentTheme;

        //init nook flag
        isNOOK = Build.PRODUCT.toLowerCase().contains("nook");
        // Must run before the DAO calls further down (recoverSaveError, findUnsendedConfirmation),
        // which go through DatabaseHelperFactory.GetHelper().
        DatabaseHelperFactory.SetHelper(getApplicationContext());

        //init uploader
        UploadTools.getInstance();

        //Notification channel for android 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.info_channel_name);
            String description = getString(R.string.info_channel_description);
            // Both channels share this low importance; they are created only on API 26+, where
            // notifications need a channel id such as "SF_INFO" or "SF_SYNC".
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("SF_INFO", name, importance);
            channel.setDescription(description);

            CharSequence name2 = getString(R.string.sync_channel_name);
            String description2 = getString(R.string.sync_channel_description);
            NotificationChannel channel2 = new NotificationChannel("SF_SYNC", name2, importance);
            channel2.setDescription(description2);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notificationManager.createNotificationChannel(channel2);
        }

        try
        {
            // Below API 26 every HttpsURLConnection gets the custom TLS socket factory; any
            // failure is logged and startup goes on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
        }
        catch (Throwable e)
        {
            LogManager.logError("Application", "use tls socket factory" , e);
        }

        try
        {
            // Below API 21 the legacy connection opener is used, and the proxy listener starts
            // only when a proxy is configured.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                HttpConnectionManager.useLegacyOpener();
                AppSettings appSettings = AppSettings.getInstance();
                if (appSettings.getProxy() != null)
                {
                    ProxyListener.run();
                }
            }
        }
        catch (Throwable e)
        {
            LogManager.logError("Application", "init legacy connection opener" , e);
        }

        // The flag defaults to true, so archives are removed on the first launch only; writing
        // false afterwards keeps it from running again.
        if(settings.getBoolean("needRemoveArchivedForms", true)) {
            AnswerSaverHelper.removeFormsArchives();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("needRemoveArchivedForms", false);
            editor.apply();
        }
        try
        {
            // Failures here are logged and do not stop startup, so later steps still run.
            DatabaseHelperFactory.GetHelper().getDocumentDAO().recoverSaveError();
        }
        catch (Throwable e)
        {
            LogManager.logError("Application", "On save_state recover", e);
        }
        //check application version and upgrade if needed
        checkAppUpdateOverlook();

        checkAdvancedControl();
        checkRequiredTestConfirmation();

        //set handler for broadcast
        IntentFilter filter = new IntentFilter(APPLICATION_BROADCAST);
        filter.addAction("INTENT_FILTER_SELF_TEST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    @Override
    public void onTerminate() {
        // Stops GPS tracking only if a tracker was ever created.
        if(GPSHelper.getTracker() != null)
            GPSHelper.getTracker().stopUsingGPS();
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Runs before onCreate, so the language is read straight from the base context's
        // preferences the first time; the localized context then becomes the application's base.
        if(mCurrentLanguage == null)
            defineLanguage(base);
        super.attachBaseContext(applyLocale(base, mCurrentLanguage));
    }

    public Locale getCurrentLocale()
    {
        Configuration config = getResources().getConfiguration();
        return getLocale(config);
    }

    /**
     * API 24+ keeps a locale list and the first entry is the primary one; older releases keep a
     * single locale field.
     */
    public static Locale getLocale(Configuration config)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return config.getLocales().get(0);
        }
        else
        {
            return config.locale;
        }
    }

    private String mCurrentLanguage;

    /**
     * A saved language wins; otherwise the system locales are scanned in priority order and the
     * first language code listed in R.array.locales is chosen. For example, system [de, fr] with
     * supported [en, fr] gives "fr", and no match keeps "en".
     */
    public void defineLanguage(Context baseContext)
    {
        mCurrentLanguage = AppSettings.getLanguage(baseContext.getSharedPreferences(App.SETTINGS_STORAGE, 0));
        if(mCurrentLanguage == null)
        {
            LocaleListCompat systemLocales = LocaleListCompat.getDefault();
            String[] cffLocales = baseContext.getResources().getStringArray(R.array.locales);
            String baseLocale = "en"; // default locale
            localeSearch:
            for (int i = 0; i < systemLocales.size(); i++) {
                Locale loc = systemLocales.get(i);
                for (String l : cffLocales) {
                    if (l.equals(loc.getLanguage())) {
                        baseLocale = l;
                        // The labeled break leaves both loops at once, so an earlier system locale
                        // always beats a later one.
                        break localeSearch;
                    }
                }
            }
            mCurrentLanguage = baseLocale;
            LogManager.d(TAG, "default language selected");
        }
        LogManager.d(TAG, "Selected language: '" +mCurrentLanguage + "'");
    }

    /**
     * An empty or null locale returns the context unchanged. On API 24+ a new configuration
     * context is returned; on older releases the existing Resources are updated in place and the
     * same context is returned.
     */
    public static Context applyLocale(Context context, String locale)
    {
        Context localizedContext = context;
        if(! TextUtils.isEmpty(locale))
        {
            Locale appLocale;
            // "ar" is mapped to Arabic with region MA; any other code becomes a language-only
            // Locale.
            if("ar".equals(locale))
            {
                appLocale = new Locale("ar", "MA");
            }
            else
                appLocale = new Locale(locale);

            Configuration config = context.getResources().getConfiguration();
            // Also changes the JVM default locale, which affects formatting outside Android
            // resources.
            Locale.setDefault(appLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                config.setLocale(appLocale);
                // Sets left-to-right or right-to-left layout from the locale; the older branch can
                // only do this on API 17+.
                config.setLayoutDirection(appLocale);
                localizedContext = context.createConfigurationContext(config);
            }
            else
            {
                config.locale = appLocale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    config.setLayoutDirection(appLocale);
                }
                Resources resources = context.getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
        return localizedContext;
    }

    /**
     * Both accessors go through the static instance, so they need onCreate to have run first.
     */
    public static void SetAuth(UIAccount auth)
    {
        App app = instance;
        app.CurrentUser = auth;
    }

    public static UIAccount getAuth()
    {
        return instance.CurrentUser;
    }

    /**
     * Adds a slash only when the name has none in front, so "forms" and "/forms" both resolve to
     * base + "/forms". If the folder can't be created, the base directory itself is returned.
     */
    public static File getDirectory(String dirName)
    {
        String separator = dirName.trim().startsWith("/") ? "" : "/";
        String baseDirName = getDirectoryAbsolutePath();
        File directory = new File(baseDirName + separator + dirName.trim());
        directory = directory.exists() || directory.mkdirs() ? directory : new File(baseDirName);
        return directory;
    }

    /**
     * The first call picks a "SimpleForms" folder on external storage if that storage is writable
     * and the folder exists or can be made; otherwise it uses internal files storage. The result
     * is cached until onWritePermissionChange clears it.
     */
    private static String getDirectoryAbsolutePath()
    {
        if(TextUtils.isEmpty(dataDirectoryPath))
        {
            File sdDirectory = Environment.getExternalStorageDirectory();
            if(sdDirectory.canWrite()) {
                File directory = new File(sdDirectory.getAbsolutePath() + "/SimpleForms");
                if (!directory.exists() && !directory.mkdirs()) {
                    directory = null;
                }
                sdDirectory = directory;
            }
            else
                sdDirectory = null;

            if(sdDirectory == null)
                sdDirectory = instance.getApplicationContext().getFilesDir();

            dataDirectoryPath  = sdDirectory.getAbsolutePath();
        }
        return dataDirectoryPath;
    }

    /**
     * Clearing the cache makes the next path lookup check external storage again, for example
     * after write permission is granted.
     */
    public static void onWritePermissionChange()
    {
        dataDirectoryPath = null;
    }
    /**
     * Detects a change of data directory by keeping an id file in it and comparing the id with the
     * storage key held in settings. A mismatch with a non-empty stored key that is not UUID(0,0)
     * shows a dialog, and in every mismatch the new id is saved as the storage key. IOException is
     * only logged.
     */
    public static void checkApplicationDirectoryChange(final FragmentManager fm)
    {
        try
        {
            App app = getInstance();
            Context context = app.getApplicationContext();

            File idFile = new File(getDirectoryAbsolutePath(), "identification.dat");
            boolean isLocalDirectory = idFile.getParentFile().equals(context.getFilesDir());

            boolean isNewDirectory = false;
            String externalDirectoryUUID;
            if(idFile.exists())
            {
                BufferedReader idReader = new BufferedReader(new FileReader(idFile));

                externalDirectoryUUID = idReader.readLine();
                idReader.close();
            }
            else
            {
                if(idFile.createNewFile())
                {
                    BufferedWriter idWriter = new BufferedWriter(new FileWriter(idFile));

                    // The internal files directory is always tagged UUID(0,0), and an external
                    // directory gets a random id, so different storage locations are told apart.
                    UUID id = isLocalDirectory ? new UUID(0,0) : UUID.randomUUID();
                    externalDirectoryUUID = id.toString();
                    idWriter.write(externalDirectoryUUID);
                    idWriter.flush();
                    idWriter.close();

                    isNewDirectory = true;
                }
                else
                {
                    throw new IOException("Can't create sd card identification file(path:'"+idFile.getAbsolutePath() + "')");
                }
            }

            String uuid = getApplicationSettings().getStorageKey();
            if(!uuid.equals(externalDirectoryUUID))
            {
                boolean permissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                // An empty stored key or the internal-directory id skips the dialog, so a first
                // run or a move away from internal storage only updates the key.
                if(!TextUtils.isEmpty(uuid) && !new UUID(0, 0).toString().equals(uuid))
                {
                    LogManager.writeLog(context, null, String.format("Directory changed from %s to %s (%s)%s", uuid, externalDirectoryUUID, isNewDirectory ? "new dir" : "seen before", permissionGranted ? "" : "and write permission denied"));

                    final CustomAlertDialog alertDialog = new CustomAlertDialog();
                    // The message depends on write permission: one text for a changed card and
                    // another for missing permission.
                    alertDialog.setMessage(getResourceString(permissionGranted ? R.string.sd_card_changed : R.string.sd_card_permission));
                    alertDialog.setOkButtonText(getResourceString(R.string.btn_text_ok));
                    alertDialog.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show(fm, "alertDialog");

                }
                getApplicationSettings().setStorageKey(externalDirectoryUUID);
            }
        }
        catch (IOException e)
        {
            LogManager.writeLog("directory id check fail",e);
        }

    }

    /**
     * Returns false before the application exists; otherwise true when the active network is
     * connected or connecting.
     */
    public static boolean isOnline() {
        boolean result = false;
        App app = instance;
        if (app != null) {
            ConnectivityManager connMgr =  (ConnectivityManager)
                    app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Only when online, starts DocumentManagerService once for each order whose required-test
     * confirmation has not been sent, passing that order's id.
     */
    public void checkRequiredTestConfirmation(){
        if(isOnline())
        {
            try
            {
                List<Order> orders = DatabaseHelperFactory.GetHelper().getOrderDAO().findUnsendedConfirmation();
                for (Order order : orders) {
                    Intent sendConfirmIntent = new Intent(getApplicationContext(), DocumentManagerService.class);
                    sendConfirmIntent.putExtra("ACTION", DocumentManagerService.SEND_REQUIRED_TEST_CONFIRMATION);
                    sendConfirmIntent.putExtra("ORDER_ID", order.getId());
                    startService(sendConfirmIntent);
                }
            }
            catch (SQLException e)
            {
                LogManager.e(App.TAG, "On checkRequiredTestConfirmation", e);
            }
            catch (Throwable e)
            {
                LogManager.logError(App.TAG, "On checkRequiredTestConfirmation", e);
            }
        }
    }

    /**
     * Mobile data counts only if audio upload on mobile is enabled. With it disabled, Wi-Fi gives
     * true and any of the five mobile network types gives false; no active network always gives
     * false.
     */
    public static boolean canUploadMedia()
    {
        boolean result = false;
        App app = instance;
        if (app != null) {
            ConnectivityManager connMgr =  (ConnectivityManager)
                    app.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

                if(!getApplicationSettings().isAudioMobileUploadEnabled())
                    result = networkInfo.getType() != ConnectivityManager.TYPE_MOBILE
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_DUN
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_HIPRI
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_MMS
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_SUPL;
                else
                    result = true;

            }
        }
        return result;
    }

    /**
     * True when there is no instance or more than autoLogOutLimit has passed since
     * AppLoginTimeOut; with the one-hour limit, 61 minutes is expired and exactly 60 is not.
     */
    public static boolean isLogoutTimeExpired()
    {
        if(instance == null)
            return true;
        Date nowDate = new Date();
        long dif = nowDate.getTime() - instance.AppLoginTimeOut.getTime();
        return dif > instance.autoLogOutLimit;
    }

    public int getCurrentVersion()
    {
        return currentVersion;
    }

    /**
     * Joins the install key and MAC address with ";"; returns "" before the application exists.
     */
    public static String getMacSignature()
    {
        return instance == null ? "" : (currentInstallKey + ";" + macAddr);
    }

    public static String getApplicationKey()
    {
        return instance == null ? "" : currentInstallKey;
    }

    public static AppSettings getApplicationSettings()
    {
        return AppSettings.getInstance();
    }

    /**
     * Returns "" instead of throwing when called before onCreate.
     */
    public static String getResourceString(int resourceId)
    {
        if(instance == null)
            return "";
        return instance.getString(resourceId);
    }

    private Intent lastSelfTestIntent;

    /**
     * Consumes the stored self-test intent: a second call returns null until another one arrives.
     */
    public Intent getLastSelfTestIntent()
    {
        Intent temp = lastSelfTestIntent;
        lastSelfTestIntent = null;
        return temp;
    }

    // Handler for application broadcasts and self-test intents.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "App on receive");
            String message = "";
            // The "ACTION" extra and the intent's own action are handled separately, so one intent
            // can both show a toast and be stored as a self-test intent.
            String action = intent.getStringExtra("ACTION");
            if(action != null)
            {
                if (action.equals("DEVICE_LOCKED")) {
                    message = intent.hasExtra("MESSAGE")
                            ? intent.getStringExtra("MESSAGE")
                            : App.this.getString(R.string.UNKNOWN_LOCK);
                } else if (action.equals("UNLICENSED")) {
                    // Besides the toast, sets a persistent UNLICENSED flag in settings that
                    // outlives this process.
                    message = intent.hasExtra("MESSAGE")
                            ? intent.getStringExtra("MESSAGE")
                            : App.this.getString(R.string.UNKNOWN_UNLICENSED);

                    SharedPreferences settings = context.getSharedPreferences(App.SETTINGS_STORAGE, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("UNLICENSED", true);
                    editor.apply();
                } else if(action.equals("SERVER_UNDER_CONSTRUCTION")){
                    message = App.this.getString(R.string.SERVER_UNDER_CONSTRUCTION);
                } else if(action.equals("ORDER_EXCEEDED")){
                    message = App.this.getString(R.string.ORDER_EXCEEDED);
                }
                // Unknown actions leave the message empty, so no toast is shown.
                if(!message.equals(""))
                {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }

            String iAction = intent.getAction();
            switch (iAction) {
                case "INTENT_FILTER_SELF_TEST":
                    lastSelfTestIntent = intent;
                    break;
            }
        }
    };

    /**
     * Stores the inverse of the onCreate mapping. A style outside the five known ones stores index
     * 0 yet still becomes CurrentTheme for now, so the next start loads the default theme.
     */
    public void setCurrentTheme(int themeId)
    {
        SharedPreferences settings = getSharedPreferences(SETTINGS_STORAGE, 0);
        SharedPreferences.Editor editor = settings.edit();

        int index = 0;
        switch (themeId)
        {
            case R.style.SimpleForms1:
                index = 1;
                break;
            case R.style.SimpleForms2:
                index = 2;
                break;
            case R.style.SimpleForms3:
                index = 3;
                break;
            case R.style.SimpleForms4:
                index = 4;
                break;
            case R.style.SimpleForms5:
                index = 5;
                break;
        }

        editor.putInt("selectedTheme", index);
        editor.apply();

        CurrentTheme = themeId;
    }

    /**
     * Reuses the saved key when present. Otherwise it builds a name-based UUID from ANDROID_ID,
     * skipping an empty id and one specific excluded value; then from the telephony device id if
     * READ_PHONE_STATE is granted; and otherwise uses a random UUID. The key is saved so later
     * starts return the same value.
     */
    private String getInstallKey()
    {
        SharedPreferences settings = getSharedPreferences(SETTINGS_STORAGE, 0);
        String installKeyStr = settings.getString("currentInstallKey", null);
        UUID installKey;
        if (installKeyStr != null) {
            installKey = UUID.fromString(installKeyStr);
        }
        else
        {
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            try
            {
                if(!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId))
                    installKey = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                else
                {
                    String deviceId = null;
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager telephonyManager = (TelephonyManager)
                                getSystemService(Context.TELEPHONY_SERVICE);
                        deviceId = telephonyManager.getDeviceId();
                    }
                    else
                    {
                        LogManager.writeLog("READ_PHONE_STATE permission isn't granted");
                    }
                    if(deviceId != null)
                        installKey = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                    else
                        installKey =  UUID.randomUUID();
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // Any failure while deriving the key falls back to a random UUID, which is then
                // saved like any other key.
                installKey = UUID.randomUUID();
            }
            catch (Throwable e)
            {
                LogManager.logError("App", "Can't get install key", e);
                installKey = UUID.randomUUID();
            }
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("currentInstallKey", installKey.toString());
            editor.apply();
        }

        return installKey.toString();
    }
    /**
     * Runs the upgrade handler with the old and new build codes whenever the stored build differs
     * from this one, including on a first install.
     */
    private void checkAppUpdateOverlook()
    {
        int lastInstalledBuild = getApplicationSettings().getAppVersionCode();
        if(lastInstalledBuild != BuildConfig.VERSION_CODE)
        {
            ApplicationUpgradeHandler.processUpdate(App.getInstance(), lastInstalledBuild, BuildConfig.VERSION_CODE);
        }
    }

    /**
     * Asks the service to close advanced-control work only when settings hold a current AC.
     */
    private void checkAdvancedControl() {
        if(getApplicationSettings().getCurrentAC() == null)
            return;
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, DocumentManagerService.class);
        serviceIntent.putExtra("ACTION", DocumentManagerService.CLOSE_ADVANCED_CONTROL_WORK);
        context.startService(serviceIntent);
    }

    private long respondentSearchStartTime;

    public long getRespondentSearchStartTime() {
        return respondentSearchStartTime;
    }

    public void setRespondentSearchStartTime(long respondentSearchStartTime) {
        this.respondentSearchStartTime = respondentSearchStartTime;
    }

    public FragmentManager getSupportFragmentManager() {
        return supportFragmentManager;
    }

    public void setSupportFragmentManager(FragmentManager supportFragmentManager) {
        this.supportFragmentManager = supportFragmentManager;
    }

    /**
     * Masks the size bits out of screenLayout once and caches them; the -1 start value marks "not
     * yet computed".
     */
    public int getScreenSize() {
        if(_screenSize < 0) {
            Configuration configuration = getResources().getConfiguration();
            _screenSize = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        return _screenSize;
    }

    public boolean isNeedShowRespondentViewDialog() {
        return needShowRespondentViewDialog;
    }

    public void setNeedShowRespondentViewDialog(boolean needShowRespondentViewDialog) {
        this.needShowRespondentViewDialog = needShowRespondentViewDialog;
    }

    public String getCurrentLanguage()
    {
        return mCurrentLanguage;
    }

    public void setCurrentLanguage(String value)
    {
        mCurrentLanguage = value;
    }

    /**
     * Reads dot-separated numbers from right to left, multiplying each by a power of ten that
     * grows by 10 per part: "1.2.3" gives 3*1 + 2*10 + 1*100 = 123.
     */
    public static int parseAppVersion(String value)
    {
        String[] parts = value.split("\\.");
        Integer result = 0;
        Integer mul = 1;
        for (int i = parts.length -1; i >=0; i--)
        {
            result+=Integer.parseInt(parts[i]) * mul;
            mul*=10;
        }
        return result;
    }

    /**
     * -1 unknown, 0 disallowed, 1 allowed; updateMockLocationAvailable logs only on the first
     * allowed report or on a real change.
     */
    public int mockLocationAvailable = -1;

    public void updateMockLocationAvailable(boolean value)
    {
        if(mockLocationAvailable < 0 && value )
            LogManager.writeLog("Mock location is allowed");
        else if (mockLocationAvailable == 0 && value )
            LogManager.writeLog("enabled 'Mock location allowed' setting");
        else if (mockLocationAvailable == 1 && !value)
            LogManager.writeLog("disabled 'Mock location allowed' setting");

        // wasAllowedMockLocation, once set, stays true for the life of the process even if the
        // setting is later turned off.
        if(value && !wasAllowedMockLocation)
        {
            wasAllowedMockLocation = true;
        }
        mockLocationAvailable = value ? 1: 0;
    }

    public boolean wasAllowedMockLocation = false;
    public Location lastMockLocation;
    public void setLastMockedLocation(Location location)
    {
        lastMockLocation = location;
    }

    /**
     * Builds a comma-separated list of scan results, each as SSID, a "|" only when the SSID is
     * non-empty, then BSSID; a network with an empty SSID contributes only its BSSID. Any error is
     * logged and null is returned.
     */
    public static String getWiFiList() {

        try {
            WifiManager wm = 	(WifiManager)App.getInstance()
                    .getBaseContext()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults=wm.getScanResults();

            StringBuilder str = new StringBuilder();
            boolean hasData = false;
            for (ScanResult result:
                 scanResults) {
                if(hasData)
                    str.append(",");
                str.append(result.SSID);
                if(! result.SSID.isEmpty())
                    str.append("|");
                str.append(result.BSSID);
                hasData = true;
            }
            LogManager.v(App.TAG, str.toString());
            return str.toString();
        }catch (Throwable t)
        {
            LogManager.e(App.TAG,"get wifi error", t);
            return null;
        }
    }
}
