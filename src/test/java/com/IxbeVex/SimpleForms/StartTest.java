package com.IxbeVex.SimpleForms;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app's start: the form server, the launcher activity from the manifest, a picture of the screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {


    @Test
    public void startShowsLoginScreen() throws Exception {
        LoginActivity activity = startApp();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // App.onCreate: database, settings, notification channels, install key, broadcast receiver
        assertTrue(DatabaseHelperFactory.GetHelper().getAccountDAO().isTableExists());
        SharedPreferences prefs = activity.getSharedPreferences(App.SETTINGS_STORAGE, 0);
        assertFalse(prefs.getBoolean("needRemoveArchivedForms", true));
        assertEquals(App.getApplicationKey(), prefs.getString("currentInstallKey", null));
        assertTrue(App.getMacSignature().startsWith(App.getApplicationKey() + ";"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("SF_INFO"));
        assertNotNull(notifications.getNotificationChannel("SF_SYNC"));
        Intent unlicensed = new Intent(App.APPLICATION_BROADCAST).putExtra("ACTION", "UNLICENSED");
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(unlicensed);
        assertTrue(prefs.getBoolean("UNLICENSED", false));

        assertNotNull(activity.findViewById(R.id.txtLogin));
        assertNotNull(activity.findViewById(R.id.txtPass));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSettings).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.txtVersion)).getText().toString().contains(App.version));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("user.dir"), "target/login.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
