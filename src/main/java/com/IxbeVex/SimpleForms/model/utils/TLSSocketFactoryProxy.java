/*
 * Opens TLS connections through a SOCKS5 proxy. Each createSocket variant that takes a target
 * first connects a plain socket to the proxy address, which the constructor resolves once. create
 * then runs the SOCKS5 greeting, optional login/password authentication and a CONNECT to the
 * target by host name. Finally it layers a TLS socket from the default HttpsURLConnection factory
 * over the tunnel. Cipher suite queries and the no-argument createSocket go straight to that
 * default factory, without the proxy.
 */
package com.IxbeVex.SimpleForms.model.utils;

import com.IxbeVex.SimpleForms.model.ProxySettings;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactoryProxy extends SSLSocketFactory {

    private static final String TAG = "SF_SP";

    private final ProxySettings settings;
    private final SocketAddress address;
    private final SSLSocketFactory internalSSLSocketFactory;


    public TLSSocketFactoryProxy(ProxySettings settings) throws UnknownHostException {

        this.settings = settings;
        // The proxy host is resolved here, so an unknown host fails construction with
        // UnknownHostException rather than failing at connect time.
        this.address = new InetSocketAddress(InetAddress.getByName(settings.address), settings.port);
        this.internalSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    }

    @Override
    public String[] getDefaultCipherSuites() {
        return internalSSLSocketFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return internalSSLSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return internalSSLSocketFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean useClose)
            throws IOException {
        // The given socket is closed rather than reused, and a fresh tunnel is opened through the
        // proxy.
        if (s != null && s.isConnected())
            s.close();
        return create(host, port, useClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return create(host, port, true);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress local, int localPort)
            throws IOException {

        Socket s = new Socket();
        s.bind(new InetSocketAddress(local, localPort));
        // Binding first fixes the local end of the proxy connection; the connect to the proxy
        // times out after 10 seconds.
        s.connect(address, 10000);

        return create(s, host, port, true);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {

        Socket s;
        s = new Socket();
        s.connect(address, 10000);

        // The IP address is sent as text under the host-name address type.
        return create(s, host.getHostAddress(), port, true);
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress local, int localPort) throws IOException {

        Socket s = new Socket();
        s.bind(new InetSocketAddress(local, localPort));
        s.connect(this.address, 10000);

        return create(s, address.getHostAddress(), port, true);
    }


    private Socket create(String host, int port, boolean useClose) throws IOException {

        Socket s;
        s = new Socket();
        s.connect(address, 10000);

        return create(s, host, port, useClose);
    }

    /**
     * Any failure closes the socket, is logged, and is thrown as an IOException to the caller.
     */
    private Socket create(Socket s, String host, int port, boolean useClose) throws IOException {

        if (s == null)
            return null;

        try {

            String login = settings.login;
            String password = settings.password;
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());


            // SOCKS5 greeting: no auth or login/password
            out.write(new byte[]{5,2,0,2});
            // The reply carries the server's version and its chosen method: 0 means no
            // authentication and 2 means login/password.
            byte version = in.readByte();
            if (version != 5)
                throw new IOException("proxy version not sock5");

            byte type = in.readByte();
            if (type != 0 && type != 2)
                throw new IOException("unsupported auth type");
            if (type == 2){
                // login/password authentication
                out.write(1); // auth subnegotiation version
                // Each credential is preceded by a one-byte length. The reply must be version 1
                // with status 0.
                out.write((byte)login.length());
                out.write(login.getBytes());
                out.write((byte)password.length());
                out.write(password.getBytes());

                if (in.readByte() != 1 || in.readByte() != 0)
                    throw new IOException("wrong password|login");
            }

            // connect request
            out.write(5); // sock5
            out.write(1); // set connection
            out.write(0); //reserved
            out.write(3); //addres type 3-host
            // The host name goes out with a one-byte length prefix, followed by the port as two
            // big-endian bytes.
            out.write((byte)host.length());
            out.write(host.getBytes());
            out.writeShort((short)port);


            // The first two reply bytes must be version 5 and status 0, which means the request
            // succeeded.
            if (in.readByte() != 5 || in.readByte() != 0)
                throw new IOException("request failed");

            // Reading past these 8 bytes leaves the stream at the tunnelled data; this length fits
            // a reply whose bound address is IPv4.
            in.skipBytes(8); //reserved + address type + ipv4 + port


            // The host and port are passed to the TLS layer for the session. useClose decides
            // whether closing the TLS socket also closes the tunnel.
            return internalSSLSocketFactory.createSocket(s, host, port, useClose);

        }
        catch (Throwable e){
            try {
                s.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            LogManager.d(TAG, "proxy connect: ", e);
            if (e instanceof IOException)
                throw (IOException) e;
            throw new IOException(e);
        }
    }
}
