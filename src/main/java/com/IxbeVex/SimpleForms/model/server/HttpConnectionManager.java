package com.IxbeVex.SimpleForms.model.server;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.utils.ProxyListener;
import com.IxbeVex.SimpleForms.model.utils.TLSSocketFactoryProxy;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang3.time.StopWatch;

public class HttpConnectionManager {
    /**
     * Static and replaced in place by useLegacyOpener, so the switch affects every later call from
     * any thread; this class offers no way back to the default opener.
     */
    private static BaseConnectionOpener connectionOpener = new ConnectionOpener();

    public static HttpURLConnection openConnection(URL url) throws IOException {
        return connectionOpener.openConnection(url, null, false);
    }

    public static HttpURLConnection openConnection(URL url, ProxySettings proxySettings) throws IOException {
        return connectionOpener.openConnection(url, proxySettings, false);
    }

    public static HttpURLConnection openConnection(URL url, ProxySettings proxySettings, boolean useDirectConnection) throws IOException {
        return connectionOpener.openConnection(url, proxySettings, useDirectConnection);
    }

    public static void useLegacyOpener() {
        connectionOpener = new LegacyConnectionOpener();
    }

    private static abstract class BaseConnectionOpener {
        public abstract HttpURLConnection openConnection(URL url, ProxySettings proxy, boolean useDirectConnection) throws IOException;
    }

    private static class ConnectionOpener extends BaseConnectionOpener {
        /**
         * Credentials are keyed by proxy host name, and the map is synchronized because the
         * Authenticator may be queried from whichever thread makes the connection.
         */
        private static final Map<String, PasswordAuthentication> authMap = Collections.synchronizedMap(new HashMap<>());
        public static Authenticator proxyAuthenticator = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The requesting host is matched against the address stored in createProxy; an
                // unknown host yields null, meaning no credentials.
                String s = this.getRequestingHost();
                return authMap.get(s);
            }
        };

        @Override
        public HttpURLConnection openConnection(URL url, ProxySettings proxySettings, boolean useDirectConnection) throws IOException {
            // proxySettings stays null only when the caller asked for a direct connection or the
            // application has no proxy configured; either way the connection opens without a
            // proxy.
            if (proxySettings == null && !useDirectConnection) {
                proxySettings = App.getApplicationSettings().getProxy();
            }
            java.net.Proxy proxy = (proxySettings != null) ? createProxy(proxySettings) : null;
            return (HttpURLConnection) ((proxy == null) ? url.openConnection() : url.openConnection(proxy));
        }

        public java.net.Proxy createProxy(ProxySettings proxySettingsIn) {
            // createUnresolved leaves the host name for the SOCKS proxy to resolve instead of
            // looking it up on the device.
            InetSocketAddress proxyAddress = InetSocketAddress.createUnresolved(proxySettingsIn.address, proxySettingsIn.port);
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, proxyAddress);
            // Without a login nothing is stored or registered, and credentials stored earlier for
            // the same address stay in the map.
            if (proxySettingsIn.login != null && !proxySettingsIn.login.isEmpty()){
                char[] pass = proxySettingsIn.password.toCharArray();
                String login = proxySettingsIn.login;
                authMap.put(proxySettingsIn.address, new PasswordAuthentication(login, pass));
                // Authenticator.setDefault is JVM-wide, so it replaces any default authenticator
                // installed elsewhere in the process.
                Authenticator.setDefault(proxyAuthenticator);
            }
            return proxy;
        }
    }

    private static class LegacyConnectionOpener extends BaseConnectionOpener {
        @Override
        public HttpURLConnection openConnection(URL url, ProxySettings proxySettings, boolean useDirectConnection) throws IOException {
            HttpsURLConnection urlConnection;
            if (proxySettings == null && !useDirectConnection) {
                proxySettings = App.getApplicationSettings().getProxy();
            }
            if (proxySettings != null) {
                // Starts the local listener once, then polls every 100 ms for up to 5 seconds for
                // it to report running; if it is still not running, an IOException is thrown.
                if (!ProxyListener.isRunning) {
                    ProxyListener.run();
                    StopWatch stopWatch = new StopWatch();
                    stopWatch.start();
                    while (!ProxyListener.isRunning && stopWatch.getTime() < 5000)
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException iex) {
                            // Restores the interrupt flag before turning the interruption into an
                            // InterruptedIOException, so callers higher up can still see it.
                            Thread.currentThread().interrupt();
                            throw new InterruptedIOException("Interrupted while starting legacy proxy");
                        }
                    stopWatch.stop();
                    if (!ProxyListener.isRunning)
                        throw new IOException("Can't start legacy proxy");
                }

                java.net.Proxy lProxy = new java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("127.0.0.1", ProxyListener.port));
                // The cast requires an HTTPS URL; for an http URL the connection is not an
                // HttpsURLConnection and the cast throws ClassCastException.
                urlConnection = (HttpsURLConnection) url.openConnection(lProxy);
                // The real proxy settings go to the TLS socket factory, while the connection
                // itself only knows the local listener's port.
                TLSSocketFactoryProxy tls = new TLSSocketFactoryProxy(proxySettings);
                urlConnection.setSSLSocketFactory(tls);
                urlConnection.setUseCaches(false);
            } else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }

            return urlConnection;
        }
    }
}
