/*
 * Wraps a thread's existing uncaught exception handler, so that each uncaught exception is first
 * written to the app log with the current auth and then passed on to the previous handler, if
 * there was one.
 */
package com.IxbeVex.SimpleForms.model.utils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class UnhandledExceptionHandler {

    private static final String TAG = "SF_ExceptionHandler";

    public static void setUndhandledException(Thread thread){
        final Thread.UncaughtExceptionHandler defaultHandler = thread.getUncaughtExceptionHandler();

        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogManager.writeLog(App.getInstance().getApplicationContext(), App.getAuth(), e);
                if (defaultHandler != null)
                    defaultHandler.uncaughtException(t, e);
            }
        });
    }
}
