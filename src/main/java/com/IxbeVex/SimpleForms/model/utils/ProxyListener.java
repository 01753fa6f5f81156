package com.IxbeVex.SimpleForms.model.utils;

import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ProxyListener {
    private static final String TAG = "SF_PL";

    public static boolean isRunning;
    public static int port;

    public static void run() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ServerSocket socket = null;
                try {
                    // Port 0 picks any free port and backlog 0 takes the default; the chosen port
                    // is published for the ProxyWorker reply.
                    socket = new ServerSocket(0,0, InetAddress.getLocalHost());
                    port = socket.getLocalPort();
                    isRunning = true;
                    LogManager.d(TAG, "Server started: " + socket);
                    // Each connection is handed to the pool so accept() is free for the next
                    // client.
                    while (!Thread.currentThread().isInterrupted()) {
                        Socket connectionToProxy = socket.accept();
                        AsyncTaskUtils.THREAD_POOL_EXECUTOR.execute(new ProxyWorker(connectionToProxy));
                    }
                } catch (Exception e) {
                    LogManager.d(TAG, "Exception:", e);
                } finally {
                    // Cleared on any exit, so a later run() can start a new listener.
                    isRunning = false;
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            LogManager.d(TAG, "Server socket exception:", e);
                        }
                    }
                }
            }
        };

        if (!isRunning) AsyncTaskUtils.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
