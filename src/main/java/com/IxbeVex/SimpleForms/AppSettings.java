/*
 * Keeps the app's persistent settings in one private SharedPreferences file named
 * SimpleFormsSettings, reached through a lazily created singleton. Most keys have a getter and
 * setter pair. Each setter writes through an editor and apply(), so the new value is visible in
 * memory at once and is written to disk in the background. Each getter supplies a fallback for a
 * key that was never saved. Some values are encoded: the call-centre order as an AdvancedControl
 * string, survey projects as a prefixed string set, and proxies as text lines. The proxy section
 * also keeps three in-memory caches (active proxy, proxy list, internal proxy), which the proxy
 * setters reset so later reads reflect the write.
 */
package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.AdvancedControl;
import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.db.AControl;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class AppSettings {

    /**
     * 28 days in milliseconds. 60*60*24*28 = 2,419,200 still fits in an int, and multiplying by
     * 1000L promotes the result to long. That matters because 2,419,200,000 is larger than
     * Integer.MAX_VALUE (2,147,483,647).
     */
    public static final long ONE_MONTH = 60 * 60 * 24 * 28 * 1000L;

    /**
     * These strings are the keys in the preferences file. Changing one leaves the value stored
     * under the old key unreadable by this class.
     */
    private static final String SETTINGS_APP_VERSION_CODE = "APP_VERSION_CODE";
    private static final String SETTINGS_DEMO_TEMPLATE = "demo_template";
    private static final String SETTINGS_DEMO_TEMPLATE_ID = "DemoTemplateId";
    private static final String SETTINGS_DEMO_TEMPLATE_DT = "DemoTemplateDT";
    private static final String SETTINGS_DEMO_SUPPORTED_VERSION = "DemoSupportedVersion";
    private static final String SETTINGS_AC_ORDER_IN_PROGRESS = "SETTINGS_AC_ORDER_IN_PROGRESS";
    private static final String SETTINGS_DEVICE_HAS_LICENSE = "SETTINGS_DEVICE_HAS_LICENSE";
    private static final String SERVER_RESPONSE_TIME = "SERVER_RESPONSE_TIME";
    private static final String SETTINGS_AUDIO_UPLOAD = "SETTINGS_AUDIO_UPLOAD";
    private static final String SERVER_OLD_API = "SERVER_OLD_API";

    private static final String SETTINGS_DEVICE_NUMBER = "SETTINGS_DEVICE_NUMBER";
    private static final String SETTINGS_SHOW_TEST_INFO_MESSAGE = "SETTINGS_SHOW_TEST_INFO_MESSAGE";
    private static final String SETTINGS_FAST_FILL_ENABLE = "SETTINGS_FAST_FILL_ENABLE";
    private static final String SETTINGS_COMMENT_QUOTA = "SETTINGS_COMMENT_QUOTA";

    private static final String SETTINGS_SHOW_WHATS_NEW_VERSION = "SETTINGS_SHOW_WHATS_NEW_VERSION";
    private static final String SETTINGS_SHOW_SELF_TEST_DIALOG = "SETTINGS_SHOW_SELF_TEST_DIALOG";
    private static final String SETTINGS_SELF_TEST_STATE = "SETTINGS_SELF_TEST_STATE";
    private static final String SETTINGS_PROXY = "SETTINGS_PROXY";
    private static final String SETTINGS_PROXY_INTERNAL = "SETTINGS_PROXY_INTERNAL";
    private static final String SETTINGS_PROXY_SELECTED = "SETTINGS_PROXY_SELECTED";
    private static final String SETTINGS_EXTENDED_PROPERTIES = "SETTINGS_EXTENDED_PROPERTIES";
    private static final String SETTINGS_DEVICE_PROPERTIES = "SETTINGS_DEVICE_PROPERTIES";
    private static final String SETTINGS_EXECUTED_COMMANDS_IDS = "SETTINGS_EXECUTED_COMMANDS_IDS";
    private static final String SETTINGS_STORAGE_KEY = "SETTINGS_STORAGE_KEY";
    private static final String SETTINGS_KIOSK_MODE_ORDER_ID = "SETTINGS_KIOSK_MODE_ORDER_ID";
    private static final String SETTINGS_MEDIA_TEST_SOUND = "SETTINGS_MEDIA_TEST_SOUND";
    private static final String SETTINGS_MEDIA_TEST_PHOTO = "SETTINGS_MEDIA_TEST_PHOTO";
    /**
     * This is a prefix, not a whole key. setSurveyPointProject and getSurveyPointProject append
     * the account id, giving one key per survey point.
     */
    private static final String SETTINGS_SURVEY_PROJECT = "SETTINGS_SURVEY_PROJECT_";

    /**
     * This class only reads this key; getLastServer falls back to LoginActivity.server when it is
     * absent.
     */
    private static final String SETTINGS_LAST_SERVER = "last_server";
    private static final String SETTINGS_LANGUAGE = "SETTINGS_LANGUAGE";

    public static final String TAG = "SF_AppSettings";

    /**
     * Created on the first getInstance call. The constructor calls App.getInstance(), so the
     * application object must exist before the first call.
     */
    private static AppSettings instance;
    private SharedPreferences settings;

    private AppSettings() {
        settings = App.getInstance().getSharedPreferences("SimpleFormsSettings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public boolean isAudioMobileUploadEnabled() {
        return settings.getBoolean(SETTINGS_AUDIO_UPLOAD, false);
    }

    public void setAudioMobileUpload(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_AUDIO_UPLOAD, value);
        editor.apply();
    }

    /**
     * Получить сохраненную версию приложения, для отслеживания обновлений
     *
     * @return версия приложения
     */
    public  int getAppVersionCode() {
        // Returns 0 when nothing was saved yet, which is what a fresh install reads.
        return settings.getInt(SETTINGS_APP_VERSION_CODE, 0);
    }

    /**
     * Сохранить версию приложения
     *
     * @param versionCode версия приложения
     */
    public void setAppVersionCode(int versionCode) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTINGS_APP_VERSION_CODE, versionCode);
        editor.apply();
    }

    /**
     * Получить номер версии demo режима, который поддерживает установленное приложение
     *
     * @return версия demo режима
     */
    public int getDemoSupportVersion() {
        return settings.getInt(SETTINGS_DEMO_SUPPORTED_VERSION, 0);
    }

    /**
     * Сохранить версию demo режима, который поддерживает установленное приложение
     *
     * @param version версия demo режима
     */
    public void setDemoSupportVersion(int version) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SETTINGS_DEMO_SUPPORTED_VERSION, version);
        editor.apply();
    }

    /**
     * Получить Id заказа в демонстрационном режиме
     *
     * @return Id заказа
     */
    public String getDemoTemplateId() {
        // The demo-mode string getters all return "" rather than null when the value was never
        // saved.
        return settings.getString(SETTINGS_DEMO_TEMPLATE_ID, "");
    }

    /**
     * Сохранить Id заказа, в демонстрационном режиме
     *
     * @param templateId Id заказа
     */
    public void setDemoTemplateId(String templateId) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_DEMO_TEMPLATE_ID, templateId);
        editor.apply();
    }

    /**
     * Получить DemoTemplateDT, в демонстрационном режиме
     *
     * @return DemoTemplateDT
     */
    public String getDemoTemplateDT() {
        return settings.getString(SETTINGS_DEMO_TEMPLATE_DT, "");
    }

    /**
     * Сохранить DemoTemplateDT, в демонстрационном режиме
     *
     * @param templateDT DemoTemplateDT
     */
    public void setDemoTemplateDT(String templateDT) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_DEMO_TEMPLATE_DT, templateDT);
        editor.apply();
    }

    /**
     * Получить название шаблона в демонстрационном режиме
     *
     * @return название шаблона
     */
    public String getDemoTemplate() {
        return settings.getString(SETTINGS_DEMO_TEMPLATE, "");
    }

    /**
     * Сохранить значение названия шаблона, в демонстрационном режиме
     *
     * @param template значение названия шаблона
     */
    public void setDemoTemplate(String template) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SETTINGS_DEMO_TEMPLATE, template);
        editor.apply();
    }

    /**
     * Получить заказ по call-центру в обработке
     */
    public AControl getCurrentAC() {
        // Passing null as the default lets TextUtils.isEmpty treat a missing key and an empty
        // string the same way. In both cases null is returned without calling fromString.
        String roSafe = settings.getString(SETTINGS_AC_ORDER_IN_PROGRESS, null);
        if (TextUtils.isEmpty(roSafe)) {
            return null;
        }
        return AdvancedControl.fromString(roSafe);
    }

    /**
     * Сохранить заказ по call-центру в обработке
     */
    public void setCurrentAC(AControl ac) {
        SharedPreferences.Editor editor = settings.edit();
        // A null order removes the key instead of storing anything, so a later getCurrentAC
        // returns null.
        if (ac != null) {
            editor.putString(SETTINGS_AC_ORDER_IN_PROGRESS, AdvancedControl.SerializeToString(ac));
        } else {
            editor.remove(SETTINGS_AC_ORDER_IN_PROGRESS);
        }
        editor.apply();
    }

    @Deprecated
    public boolean hasLicense() {
        return this.settings.getBoolean(SETTINGS_DEVICE_HAS_LICENSE, false);
    }

    public void setHasLicense(boolean hasLicense) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(SETTINGS_DEVICE_HAS_LICENSE, hasLicense);
        editor.apply();
    }

    /**
     * Expects a wall-clock timestamp in milliseconds, because getNeedUpdateInfoFromServer
     * subtracts it from System.currentTimeMillis().
     */
    public void setServerResponseTime(long milliseconds) {
        this.settings.edit().putLong(SERVER_RESPONSE_TIME, milliseconds).apply();
    }

    public boolean getNeedUpdateInfoFromServer() {
        long responseTime = getServerResponseTime();
        // The default of -1 (never saved) fails the first test, so no update is requested.
        // Example: saved time T and now T + 2,419,200,001 gives true. Now T + exactly ONE_MONTH
        // gives false, because the comparison is strict. A clock set back before T gives a
        // negative difference and also false.
        boolean updateNeed = responseTime >= 0 && System.currentTimeMillis() - responseTime > ONE_MONTH;
        return updateNeed;

    }

    public long getServerResponseTime() {
        return settings.getLong(SERVER_RESPONSE_TIME, -1);
    }

    public void setOldApiServer(boolean old) {
        this.settings.edit().putBoolean(SERVER_OLD_API, old).apply();
    }

    public boolean isOldApiServer() {
        return this.settings.getBoolean(SERVER_OLD_API, false);
    }

    public void setDeviceNumber(String pin) {
        this.settings.edit().putString(SETTINGS_DEVICE_NUMBER, pin).apply();
    }

    public String getDeviceNumber() {
        return this.settings.getString(SETTINGS_DEVICE_NUMBER, "");
    }

    public void setShowTestInfoMessage(boolean show) {
        this.settings.edit().putBoolean(SETTINGS_SHOW_TEST_INFO_MESSAGE, show).apply();
    }

    public boolean getShowTestInfoMessage() {
        // Defaults to true, so the message shows until something explicitly stores false.
        // getShowingSelfTestDialog works the same way.
        return this.settings.getBoolean(SETTINGS_SHOW_TEST_INFO_MESSAGE, true);
    }

    public void setFastFillEnable(boolean enable) {
        this.settings.edit().putBoolean(SETTINGS_FAST_FILL_ENABLE, enable).apply();
    }

    public boolean getFastFillEnable() {
        return this.settings.getBoolean(SETTINGS_FAST_FILL_ENABLE, false);
    }

    public void setShowingWhatNewDialog(int versionCode) {
        this.settings.edit().putInt(SETTINGS_SHOW_WHATS_NEW_VERSION, versionCode).apply();
    }

    public int getShowingWhatNewDialog() {
        return this.settings.getInt(SETTINGS_SHOW_WHATS_NEW_VERSION, 0);
    }

    public void setShowingSelfTestDialog(boolean show) {
        this.settings.edit().putBoolean(SETTINGS_SHOW_SELF_TEST_DIALOG, show).apply();
    }

    public boolean getShowingSelfTestDialog() {
        return this.settings.getBoolean(SETTINGS_SHOW_SELF_TEST_DIALOG, true);
    }

    public void setSelfTestState(int state) {
        this.settings.edit().putInt(SETTINGS_SELF_TEST_STATE, state).apply();
    }

    public int getSelfTestState() {
        return this.settings.getInt(SETTINGS_SELF_TEST_STATE, 400);
    }

    public void setExtendedProperties(String properties) {
        this.settings.edit().putString(SETTINGS_EXTENDED_PROPERTIES, properties).apply();
    }

    public String getExtendedProperties() {
        // When the value was never saved, callers get the text "{}" rather than null.
        // getDeviceProperties behaves the same.
        return this.settings.getString(SETTINGS_EXTENDED_PROPERTIES, "{}");
    }

    public void setDeviceProperties(String properties) {
        this.settings.edit().putString(SETTINGS_DEVICE_PROPERTIES, properties).apply();
    }

    public String getDeviceProperties() {
        return this.settings.getString(SETTINGS_DEVICE_PROPERTIES, "{}");
    }

    public void setExecutedDeviceCommandIds(String value) {
        this.settings.edit().putString(SETTINGS_EXECUTED_COMMANDS_IDS, value).apply();
    }

    public String[] getExecutedDeviceCommandIds() {
        // The setter takes an already joined string, and this getter splits it on semicolons. A
        // missing key gives "".split(";"), which is a one-element array holding "", not an empty
        // array. A value such as "a;b;" gives ["a", "b"], because String.split drops trailing
        // empty strings.
        return this.settings.getString(SETTINGS_EXECUTED_COMMANDS_IDS, "").split(";");
    }

    public void setStorageKey(String value) {
        this.settings.edit().putString(SETTINGS_STORAGE_KEY, value).apply();
    }

    public String getStorageKey() {
        return this.settings.getString(SETTINGS_STORAGE_KEY, "");
    }

    public void setKioskModeOrderId(String value) {
        this.settings.edit().putString(SETTINGS_KIOSK_MODE_ORDER_ID, value).apply();
    }

    public String getKioskModeOrderId() {
        return this.settings.getString(SETTINGS_KIOSK_MODE_ORDER_ID, "");
    }

    public void setAudioRecordTestSuccess(boolean success) {
        this.settings.edit().putBoolean(SETTINGS_MEDIA_TEST_SOUND, success).apply();
    }

    public boolean isAudioRecordTestSuccess() {
        return this.settings.getBoolean(SETTINGS_MEDIA_TEST_SOUND, false);
    }

    public void setTakePhotoTestSuccess(boolean success) {
        this.settings.edit().putBoolean(SETTINGS_MEDIA_TEST_PHOTO, success).apply();
    }

    public boolean isTakePhotoTestSuccess() {
        return this.settings.getBoolean(SETTINGS_MEDIA_TEST_PHOTO, false);
    }

    public void setSurveyPointProject(UIAccount surveyPoint, String surveyProject, String version) {

        Set<String> values = new HashSet<>();
        // If either value is null an empty set is stored. The leading 0 and 1 keep the two apart
        // and tell the reader which is which.
        if (surveyProject != null && version != null) {
            values.add("0" + surveyProject);
            values.add("1" + version);
        }
        // surveyPoint must not be null, since its id is appended to the key. Each call replaces
        // the whole stored set for that account.
        this.settings.edit().putStringSet(SETTINGS_SURVEY_PROJECT + surveyPoint.getId(), values).apply();
    }

    public Set<String> getSurveyPointProject(UIAccount surveyPoint) {
        // The returned set has no order, so readers must tell the entries apart by their leading
        // '0' or '1'. Android's documentation says a set returned by getStringSet must not be
        // modified.
        return this.settings.getStringSet(SETTINGS_SURVEY_PROJECT + surveyPoint.getId(), new HashSet<String>());
    }

    public void setCommentQuota(int quota) {
        this.settings.edit().putInt(SETTINGS_COMMENT_QUOTA, quota).apply();
    }

    public int getCommentsQuota() {
        return this.settings.getInt(SETTINGS_COMMENT_QUOTA, 0);
    }

    public String getLastServer() {
        // The fallback is read from LoginActivity.server at the moment of the call, not when the
        // singleton was created.
        return this.settings.getString(SETTINGS_LAST_SERVER, LoginActivity.server);
    }

    public void setLanguage(String value) {
        this.settings.edit().putString(SETTINGS_LANGUAGE, value).apply();
    }

    public String getLanguage() {
        return getLanguage(this.settings);
    }

    /**
     * Being static, this can read the language from any SharedPreferences the caller passes,
     * without creating the singleton. It returns null when no language was saved.
     */
    public static String getLanguage(SharedPreferences settings) {
        return settings.getString(SETTINGS_LANGUAGE, null);
    }

    //region Proxy

    ProxySettings _activeProxy;

    /**
     * Selected position codes: 0 or more indexes the parsed proxy list, -2 picks the internal
     * proxy, and anything else (the default is -1) means no proxy. An index past the end also
     * yields null. A non-null result is cached until selectProxy, setProxies or setInternalProxy
     * clears it.
     */
    public ProxySettings getProxy() {
        // A null result (position -1, an index past the end, or no internal proxy) is never
        // cached. Every call in that state therefore rereads the position and may rebuild the
        // list.
        if (_activeProxy == null) {
            int position = getProxyPosition();
            if (position >= 0) {
                ProxySettings[] proxies = getProxies();
                _activeProxy = position < proxies.length ? proxies[position] : null;

            }
            // This test is separate from the one above, but the two cannot both hold because -2 is
            // negative.
            if (position == -2)
            {
                _activeProxy = getInternalProxy();
            }
        }
        return _activeProxy;
    }

    public void selectProxy(int position) {
        // The cache is cleared before the new position is stored, so the next getProxy resolves
        // the new choice. For example, position 2 with only two parsed proxies gives null.
        _activeProxy = null;
        this.settings.edit().putInt(SETTINGS_PROXY_SELECTED, position).apply();
    }

    public int getProxyPosition() {
        return this.settings.getInt(SETTINGS_PROXY_SELECTED, -1);
    }

    /**
     * Cache of the parsed proxy list, built on first use or replaced by setProxies.
     */
    ProxySettings[] _proxiesList;

    public ProxySettings[] getProxies() {
        if (_proxiesList == null) {
            Set<String> set = this.settings.getStringSet(SETTINGS_PROXY, null);
            List<ProxySettings> list = new ArrayList<>();
            if (set != null) {
                // A stored string set has no order. Sorting the lines through a TreeSet gives the
                // same order on every read, and that order is what a selected position indexes. A
                // line that fails to parse is logged and dropped, which shifts the later indexes.
                // Example: lines "a", "b", "c" with "b" unparseable give [a, c], so position 1 now
                // means "c".
                for (String line : new TreeSet<>(set)) {
                    try {
                        list.add(ProxySettings.parse(line));
                    } catch (Exception e) {
                        LogManager.d(TAG,"getProxies parse '" + line + "'", e);
                    }
                }
            }
            _proxiesList = list.toArray(new ProxySettings[0]);
        }
        // Returns a copy of the array so callers cannot reorder the cache. The ProxySettings
        // objects inside it are still shared.
        return _proxiesList.clone();
    }

    public void setProxies(ProxySettings[] proxies) {
        // Entries with equal toString() collapse into one stored line. The cache keeps the order
        // of the lines, as getProxies reads the stored set back after a restart.
        TreeMap<String, ProxySettings> lines = new TreeMap<>();
        // A null array, or a null element, throws NullPointerException here, before the cache or
        // the stored set is changed.
        for (ProxySettings s: proxies) {
            lines.put(s.toString(), s);
        }
        _proxiesList = lines.values().toArray(new ProxySettings[0]);
        HashSet<String> set = new HashSet<>(lines.keySet());
        // The selected position is left as it was, so after a new list is saved the same index may
        // point to a different proxy.
        _activeProxy = null;
        this.settings.edit().putStringSet(SETTINGS_PROXY, set).apply();
    }

    ProxySettings _internalProxy;

    public ProxySettings getInternalProxy() {
        // A missing or empty stored value means there is no internal proxy. If parsing fails, the
        // failure is logged and the cache stays null, so the next call tries to parse again.
        if (_internalProxy == null) {
            String data = this.settings.getString(SETTINGS_PROXY_INTERNAL, null);
            if (data != null && !data.isEmpty()) {
                try {
                    _internalProxy = ProxySettings.parse(data);
                } catch (Exception e) {
                    LogManager.d(TAG, "getInternalProxy:", e);
                }
            }
        }
        return _internalProxy;
    }

    public void setInternalProxy(ProxySettings value) {
        _internalProxy = value;
        _activeProxy = null;
        // null is stored as "", which getInternalProxy reads as "no proxy". The cache is set
        // directly to the object passed in, not to a re-parsed copy.
        this.settings.edit().putString(SETTINGS_PROXY_INTERNAL, value == null ? "" : value.toString()).apply();
    }

    //endregion
}
