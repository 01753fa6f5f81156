/*
 * Runs network diagnostics and the automatic internal proxy checks. getNetworkTestConnectionLog
 * runs its checks in the calling thread: whether a network is active, then the configured proxy
 * socket, then DNS and an HTTPS GET for each test host. It records the outcome in a
 * ConnectionResult whose log list is filled as it goes. Two AsyncTasks do the proxy work off the
 * main thread and report back by sending Handler messages. CheckInternalProxyTask resolves and
 * stores the internal proxy address. CheckNeedProxyTask asks for the proxy dialog when the API
 * host can be reached only through that proxy.
 */
package com.IxbeVex.SimpleForms.model.utils.Log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.AppSettings;
import com.IxbeVex.SimpleForms.BuildConfig;
import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.server.HttpConnectionManager;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TestConnection {

    public static final int RESULT_NO_INTERNET = 0;
    public static final int RESULT_DNS_NOT_RESOLVE = 1;
    public static final int RESULT_CAN_NOT_CONNECT = 2;
    /**
     * Default error of a ConnectionResult, meaning no check reported a problem.
     */
    public static final int RESULT_OK = -1;

    public static ConnectionResult getNetworkTestConnectionLog(Context context) {
        List<String> logList = new ArrayList<>();
        logList.add("--NETWORK DIAGNOSTIC--\n");

        ConnectionResult result = new ConnectionResult();
        // The result keeps this same list, so lines added below also appear in the result.
        result.setLog(logList);

        // Stops at the first failed stage: without an active network nothing else is tried.
        if(!checkNetworkAvailable(context)){
            logList.add("No internet connection");
            result.setError(RESULT_NO_INTERNET);
            return result;
        }

        ProxySettings proxySettings = AppSettings.getInstance().getProxy();
        if(proxySettings != null) {
            try {
                // Proxy reachability is a plain TCP connect with a 10-second timeout. A proxy
                // failure is reported as RESULT_NO_INTERNET and skips the host checks.
                InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(proxySettings.address), proxySettings.port);
                Socket socket = new Socket();
                try {
                    socket.connect(socketAddress, 10000);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                logList.add("Connection to proxy server... FAILED");
                logList.add(e.getMessage());
                result.setError(RESULT_NO_INTERNET);
                return result;
            }
        }

        // Every host is checked even after a failure. Each failure overwrites the error, so the
        // result holds the last one set, not the first.
        for (String siteHostname : BuildConfig.TEST_URLS) {
            logList.add("Hostname: "+siteHostname);


            try {
                InetAddress[] inetAddresses = InetAddress.getAllByName(siteHostname);
                logList.add("Checking DNS... OK (Total Addresses: " + inetAddresses.length+")");
            } catch (Exception e) {
                // A DNS failure is recorded, but the HTTPS attempt for the same host still runs.
                result.setError(RESULT_DNS_NOT_RESOLVE);
                logList.add("Checking DNS... FAILED");
                logList.add(e.getMessage());
            }

            String url = "https://" + siteHostname + "/";

            logList.add(connectToIpWithPort(url, result));

        }

        return result;
    }

    public static boolean checkNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Unlike the check in LogManager, a network that is only available but not connected or
        // connecting counts as absent here.
        return info != null && info.isConnectedOrConnecting();
    }

    private static String connectToIpWithPort(String url, ConnectionResult result){
        try {
            int code = checkUrl(url, null, false);
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                // A 400 response also counts as success, because any HTTP answer proves the host
                // is reachable. Other codes give a FAILED line but leave the error code unchanged.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return String.format("Connecting to %s... OK", url);
                default:
                    return String.format("Connecting to %s... FAILED error is unknown", url);
            }
        } catch (IOException e) {
            // Only an IOException, such as a timeout or a refused connection, sets
            // RESULT_CAN_NOT_CONNECT.
            if (result != null)
                result.setError(RESULT_CAN_NOT_CONNECT);
            return String.format("Connecting to %s... FAILED  %s", url, e.getMessage());
        }
    }

    /**
     * Opens a GET with 5-second connect and read timeouts and no caching, and returns the status
     * code. Connection errors are thrown to the caller.
     */
    private static int checkUrl(String urlStr, ProxySettings proxySettings, boolean useProxy) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = HttpConnectionManager.openConnection(url, proxySettings, useProxy);
        connection.setReadTimeout(5000);
        connection.setConnectTimeout(5000);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.connect();

        int result = connection.getResponseCode();
        connection.disconnect();
        return result;
    }


    /**
     * Sends message NeedShowProxyDialog only when the direct request fails and the same request
     * through the stored internal proxy returns 200. The Handler is held weakly, so the task does
     * not keep it alive.
     */
    @SuppressLint("StaticFieldLeak")
    public static class CheckNeedProxyTask extends AsyncTask<Void, Void, Boolean> {

        final static String TAG = "SF_ProxyNeed";
        final WeakReference<Handler> handler;
        public final static int NeedShowProxyDialog = 1;

        public CheckNeedProxyTask(Handler handler) {
            this.handler = new WeakReference<>(handler);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!checkNetworkAvailable(App.getInstance().getBaseContext()))
                return null;
            boolean result = false;
            //при ошибке доступа - пытаемся проверить с прокси
            if (!checkUrl("https://api.survey-app.example/", null)) {
                if (checkUrl("https://api.survey-app.example/", AppSettings.getInstance().getInternalProxy())) {
                    Log.i(TAG, "Proxy helped");
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean needProxy) {
            super.onPostExecute(needProxy);
            Handler handler = this.handler.get();
            if (needProxy != null && needProxy && handler != null) {
                handler.sendEmptyMessage(NeedShowProxyDialog);
            }
        }

        protected boolean checkUrl(String rawUrl, ProxySettings proxySettings){
            boolean result = false;
            try {
                // Uses the proxy path with the given settings. Any IOException counts as "not
                // reachable" and returns false.
                result = TestConnection.checkUrl(rawUrl, proxySettings, true) == HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                LogManager.d(TAG, "checkUrl " + rawUrl + ", with proxy: " + proxySettings, e);
            }
            return result;
        }
    }

    /**
     * Resolves the internal proxy hostname and stores a new internal proxy when its address
     * differs from the saved one. It then sends InternalProxyAdded if it stored one, otherwise
     * InternalProxyChecked.
     */
    @SuppressLint("StaticFieldLeak")
    public static class CheckInternalProxyTask extends AsyncTask<Void, Void, Boolean> {

        final static String TAG = "SF_CheckIntProxy";
        final WeakReference<Handler> handler;
        public final static int InternalProxyAdded = 2;
        public final static int InternalProxyChecked = 3;

        public CheckInternalProxyTask(Handler handler) {
            this.handler = new WeakReference<>(handler);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                InetAddress address = InetAddress.getByName("proxy.survey-app.example");
                ProxySettings cur = App.getApplicationSettings().getInternalProxy();
                // Storing happens only on a change, so a repeated run with the same address
                // reports InternalProxyChecked.
                if (address != null && (cur == null || !cur.address.equals(address.getHostAddress()))) {
                    // The settings text joins the address and port 1080 with semicolons before
                    // ProxySettings.parse reads it.
                    ProxySettings ps = ProxySettings.parse(address.getHostAddress() + ";" + 1080 + ";PROXY_USER;PROXY_PASSWORD");
                    App.getApplicationSettings().setInternalProxy(ps);
                    LogManager.writeLog("found internal proxy: " + ps.address);
                    result = true;
                }

            } catch (UnknownHostException ex) {
                // A host that cannot be resolved leaves the saved proxy unchanged and gives false.
                LogManager.d(TAG, "checkInternalProxy unknown host: ", ex);
            } catch (Throwable ex) {
                LogManager.d(TAG, "checkInternalProxy exception: ", ex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean createdProxy) {
            super.onPostExecute(createdProxy);
            Handler handler = this.handler.get();
            // The result comes from a primitive boolean, so it is never null here.
            if (handler != null)
                handler.sendEmptyMessage(createdProxy ? InternalProxyAdded : InternalProxyChecked);
        }
    }

    /**
     * Carries the diagnostic log lines and one error code out of getNetworkTestConnectionLog. It
     * stays RESULT_OK unless a check calls setError.
     */
    public static class ConnectionResult implements Serializable {
        private List<String> log;
        private int error = RESULT_OK;

        public void setLog(List<String> log) {
            this.log = log;
        }

        public void setError(int error) {
            this.error = error;
        }

        public List<String> getLog() {
            return log;
        }

        public int getError() {
            return error;
        }

        @Override
        public String toString() {
            return "ConnectionResult{" +
                    "log=" + log +
                    ", error=" + error +
                    '}';
        }
    }

}
