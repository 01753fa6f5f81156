package com.IxbeVex.SimpleForms.model.db;

import android.content.Context;

import com.IxbeVex.SimpleForms.App;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Holds the application's one DatabaseHelper, taken from ORMLite's OpenHelperManager.
 */
public class DatabaseHelperFactory {

    private static DatabaseHelper databaseHelper;

    public static synchronized void SetHelper(Context context) {
        databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
    }

    /**
     * Logging can reach the database before App.onCreate calls SetHelper, so a missing helper is
     * taken here from the application context.
     */
    public static synchronized DatabaseHelper GetHelper() {
        if (databaseHelper == null) {
            SetHelper(App.getInstance().getApplicationContext());
        }
        return databaseHelper;
    }
}
