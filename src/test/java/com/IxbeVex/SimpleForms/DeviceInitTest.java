package com.IxbeVex.SimpleForms;

import android.content.Intent;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.model.DateControl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DeviceInit at the start and the device info of the login answer. */
public class DeviceInitTest extends AppTestBase {
    static final String LOCKED_KEY = "0c4ed000-0000-4000-8000-00000000dead";


    @Test
    public void serverTimeAndDeviceNumberStored() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            startApp();
            // the server sends its UTC clock; the app keeps it as server time, 3 hours behind this zone
            final long expected = System.currentTimeMillis() - 3 * 3600 * 1000;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return Math.abs(DateControl.getServerTime().getTime() - expected) < 60000;
                }
            });
        } finally {
            TimeZone.setDefault(zone);
        }

        loginAsUser();
        String number = null;
        for (String line : Files.readAllLines(new File(StubServer.received().getParentFile(), "devices.txt").toPath()))
            if (line.endsWith("\t" + App.getMacSignature()))
                number = line.split("\t")[0];
        assertEquals(number, App.getApplicationSettings().getDeviceNumber());
        App.SetAuth(null);
        assertTrue(((TextView) startApp().findViewById(R.id.txtVersion)).getText().toString().contains(number));
    }

    /** A device whose stored install key is one the server lists as locked. */
    public static class LockedDeviceApp extends App {
        @Override
        public void onCreate() {
            getSharedPreferences(SETTINGS_STORAGE, 0).edit().putString("currentInstallKey", LOCKED_KEY).commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = LockedDeviceApp.class)
    public void lockedDeviceOpensLockDown() throws Exception {
        final LoginActivity activity = startApp();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent next = nextStarted(activity);
        assertEquals(LockDown.class.getName(), next.getComponent().getClassName());
        LockDown lockDown = Robolectric.buildActivity(LockDown.class, next).setup().get();
        assertEquals("This device is locked by the administrator",
                ((TextView) lockDown.findViewById(R.id.lockMessage)).getText().toString());
    }
}
