/*
 * Logs an account in on a background thread. It builds a UIAccount from four string parameters,
 * asks the server when online, and checks locally stored credentials when offline or when the
 * server reply leaves the outcome open. On success the account is saved and made the current auth.
 * Some server codes also announce device lock or unlicensed states app-wide through
 * LocalBroadcastManager. The result and a user message reach the handler passed to
 * setLoginHandler, which must be set before the task finishes.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.DeviceInitModel;
import com.IxbeVex.SimpleForms.model.SettingsScreen;
import com.IxbeVex.SimpleForms.model.UIAccount;
import com.IxbeVex.SimpleForms.model.parser.DeviceInitXmlParser;
import com.IxbeVex.SimpleForms.model.server.Response;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import org.w3c.dom.Element;

public class LoginTask extends AsyncTask<String, Void, Boolean>  {
    private final String TAG = "SF_LoginTask";
    public static final int LOGIN_RESULT = 1;
    /**
     * Filled in the background and read in onPostExecute; it stays empty on a plain server
     * success.
     */
    String message = "";

    private Handler loginHandler;
    private Context mContext;

    public LoginTask(Context context) {
        mContext = context;
    }

    public void setLoginHandler(Handler handler) {
        loginHandler = handler;
    }

    public Handler getLoginHandler() {
        return loginHandler;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        LogManager.d(TAG, "Start login async task");
        boolean result = false;
        // Fewer than four parameters fail at once with an empty message; the email at index 1 is
        // lower-cased so its letter case does not affect the login.
        if(params.length < 4)
            return false;
        String email = params[1].toLowerCase();
        UIAccount account = UIAccount.constructAccount(params[0], email, params[2], params[3]);
        if(account != null) {
            // Stays true when offline and for codes 8, -3 and any unlisted code, so those fall
            // back to the local check; definitive server answers set it false.
            boolean needCheckLocal = true;

            SharedPreferences prefs = mContext.getSharedPreferences("SimpleFormsSettings", Context.MODE_PRIVATE);

            boolean isOnline = App.isOnline();
            if (isOnline) {
                Response response = SettingsScreen.checkAccount(account);
                int responseCode = response.getCode();
                switch (responseCode) {
                    case 6: // компания не активна
                        needCheckLocal = false;
                        message = response.getMessage();
                        // A message sent by the server is preferred, and the built-in text is used
                        // only when it is empty.
                        if (TextUtils.isEmpty(message))
                            message = mContext.getString(R.string.COMPANY_NOT_ACTIVE);
                        break;
                    case 7: // старая версия API
                        needCheckLocal = false;
                        message = mContext.getString(R.string.OLD_API);
                        break;
                    case 8: // сервер на техобслуживании
                        message = mContext.getString(R.string.SERVER_UNDER_CONSTRUCTION);
                        break;

                    case 10: // Неправильный email или пароль
                        needCheckLocal = false;
                        message = mContext.getString(R.string.wrong_password);
                        break;
                    case 20: // Device Lock
                        needCheckLocal = false;
                        int dc = response.getDataCount();
                        // The first data entry is parsed for the device's own lock message, and
                        // the generic lock text is used when there is none or parsing gives null;
                        // the message then goes out with a DEVICE_LOCKED broadcast.
                        if (dc > 0) {
                            Element element = (Element) response.getDataEntries().get(0);
                            DeviceInitModel deviceInit = new DeviceInitXmlParser().parse(element, null);
                            message = deviceInit != null ? deviceInit.getDeviceMessage() : mContext.getString(R.string.UNKNOWN_LOCK);
                        }else {
                            message = mContext.getString(R.string.UNKNOWN_LOCK);
                        }

                        Intent i = new Intent("APPLICATION_BROADCAST");
                        i.putExtra("ACTION", "DEVICE_LOCKED");
                        i.putExtra("MESSAGE", message);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                    break;
                    case 21: // Device Unlicense
                        needCheckLocal = false;
                        message =  mContext.getString(R.string.UNKNOWN_UNLICENSED);
                        // i was declared in the case 20 branch; all cases of a switch share one
                        // scope, so it is reassigned here.
                        i = new Intent("APPLICATION_BROADCAST");
                        i.putExtra("ACTION", "UNLICENSED");
                        i.putExtra("MESSAGE", "");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                        break;
                    case -3:
                        // The local check still follows this code; if it fails, its message
                        // replaces the SSL text.
                        result = false;
                        message = mContext.getString(R.string.SSL_ERROR_NOCONNECTION);
                        break;
                    case 0:
                        //успешная авторизация на сервере
                        needCheckLocal = false;
                        result = true;
                        updateDeviceInfoFromServer(response);
                        break;
                    default:
                        message = mContext.getString(R.string.login_noconnection);
                        break;
                }
                LogManager.d("APP_TEST", message);
            }
            if (needCheckLocal) {
                // A stored UNLICENSED flag blocks offline login entirely.
                if (!prefs.getBoolean("UNLICENSED", false)) {
                    result = SettingsScreen.checkAccountLocal(account);
                    //если локально нельзя авторизоваться, то пишем это
                    if (!result) {
                        message = mContext.getString(R.string.wrong_password_noconnection);
                    }
                } else {
                    message = mContext.getString(R.string.UNKNOWN_UNLICENSED_OFFLINE);
                    result = false;
                }
            }

            //если у нас не получилось получить информацию от сервиса и локально авторизоваться, то пишем это
            if (!result && !isOnline && TextUtils.isEmpty(message)) {
                message = mContext.getString(R.string.login_noconnection);
            }

            if (result) {
                // вход разрешен, убираем предыдущий статус UNLICENSED
                if (prefs.getBoolean("UNLICENSED", false)) {
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putBoolean("UNLICENSED", false);
                    edt.apply();
                }

                SettingsScreen.addOrUpdate(account);
                App.SetAuth(account);
            }
        } else {
            message = mContext.getString(R.string.wrong_password);
        }
        return result;
    }

    /**
     * Reads device data from the first entry of a successful reply; a missing entry or a null
     * parse leaves settings unchanged, and exceptions are only logged so the login still counts as
     * successful.
     */
    private void updateDeviceInfoFromServer(Response response) {
        try {
            LogManager.v(TAG, "Success login, see device info");
            if (response != null && response.getDataCount() > 0) {
                Element dataEntry = (Element) response.getDataEntries().get(0);
                DeviceInitModel deviceInit = new DeviceInitXmlParser().parse(dataEntry, null);

                if (deviceInit == null)
                    return;

                App.getApplicationSettings().setHasLicense(response.isDeviceHasLicense());
                App.getApplicationSettings().setDeviceNumber(deviceInit.getDeviceNumber());
                LogManager.v(TAG, "device info OK");
            }
        } catch (Exception ex) {
            LogManager.e(TAG, "Update device info after successful login error:", ex);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The handler gets what = LOGIN_RESULT, obj = the Boolean result, and the text under the
        // "MESSAGE" key of the data bundle.
        Message msg = loginHandler.obtainMessage(LOGIN_RESULT, result);
        Bundle bundle = new Bundle();
        bundle.putString("MESSAGE", message);
        msg.setData(bundle);

        loginHandler.sendMessage(msg);
    }
}
