package com.IxbeVex.SimpleForms.model.utils;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class ProxyWorker implements Runnable {
    private static final String TAG = "SF_PW";

    final Socket mSocket;

    protected ProxyWorker(Socket socket) {
        mSocket = socket;
    }

    @Override
    public void run() {
        try {
            InputStream in = mSocket.getInputStream();
            DataInputStream din = new DataInputStream(in);
            OutputStream out = mSocket.getOutputStream();
            // SOCKS4 request: version 4, command 1 (connect), then 2 port bytes and 4 address
            // bytes, which are skipped.
            if(din.readByte() != 4)  throw new Exception("Version");
            if(din.readByte() != 1)  throw new Exception("Request");
            din.skipBytes(6);
            // Reads the user ID up to its terminating zero byte, or until no more input is
            // available.
            while(din.available() > 0) {
                if (din.readByte() == 0) break;
                Thread.sleep(100);
            }
            // sending response
            out.write(new byte[]{0, 90});
            // The port goes out big-endian: 8080 is sent as 0x1F, then 0x90.
            out.write(ProxyListener.port >> 8 & 0xFF);
            out.write(ProxyListener.port & 0xFF);
            out.write(new byte[]{127,0,0,1});
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            out.flush();
        } catch (Exception e) {
            LogManager.d(TAG, "Socket exception:", e);
        }
    }
}
