package com.IxbeVex.SimpleForms;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: runs stubs/server/FormServer.java, the stand-in for the app's form server, upload API
 * and file hosts, on port 443 of stub.address (127.0.0.1 unless the build sets another). Its work
 * folder is the folder of the trustStore the test JVM uses
 * (the server writes that keystore on its first start).
 */
public class StubServer {
    private static Process process;
    private static boolean hookAdded;

    /** Starts the server unless something already answers on port 443 of its address. */
    public static synchronized void ensureStarted() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address(), 443), 1000);
            return;
        } catch (IOException notListening) {
            start();
        }
    }

    public static synchronized void start() {
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/server/FormServer.java", "stubs/server/data", workDir().getPath(), address())
                    .redirectErrorStream(true).start();
            final Process started = process;
            final CountDownLatch ready = new CountDownLatch(1);
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try (BufferedReader out = new BufferedReader(new InputStreamReader(started.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = out.readLine()) != null) {
                            System.out.println("[FormServer] " + line);
                            if (line.equals("FormServer ready"))
                                ready.countDown();
                        }
                    } catch (IOException ignored) {
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
            if (!hookAdded) {
                hookAdded = true;
                Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }));
            }
            if (!ready.await(60, TimeUnit.SECONDS))
                throw new IllegalStateException("FormServer did not start within 60 s");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("Can't start FormServer", e);
        }
    }

    /** Stops the server this class started, e.g. to test an unreachable server. */
    public static synchronized void stop() {
        if (process == null)
            return;
        process.destroy();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        process = null;
    }

    /** Folder of what the server received: answer/, photo/, audio/, drive/, queue.jsonl. */
    public static File received() {
        return new File(workDir(), "received");
    }

    private static String address() {
        return System.getProperty("stub.address", "127.0.0.1");
    }

    private static File workDir() {
        return new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile().getParentFile();
    }
}
