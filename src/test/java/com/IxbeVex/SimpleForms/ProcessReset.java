package com.IxbeVex.SimpleForms;

import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.IxbeVex.SimpleForms.AsyncTasks.DownloadAttachmentsTask;
import com.IxbeVex.SimpleForms.AsyncTasks.GetAttachmentsSizeTask;
import com.IxbeVex.SimpleForms.AsyncTasks.UpdateTemplatesTask;
import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.GPSHelper;
import com.IxbeVex.SimpleForms.model.LocationWork.LocationHelper;
import com.IxbeVex.SimpleForms.model.LocationWork.LocationListenerWithBackgroundProcess;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric makes a new Application for every test but keeps the static fields of
 * the app's and its libraries' classes, so singletons made for an earlier test's App (settings,
 * database helper, data folder, running tasks, recorder, location listeners, broadcast receivers)
 * would serve the next one. Called after each test, this forgets them, as a new process would; called
 * again before the next test (whose App has registered its receivers by then, so the broadcast
 * manager stays), it forgets what the earlier test's late background work set meanwhile.
 */
public class ProcessReset {
    public static void reset(boolean broadcasts) throws Exception {
        AudioEncoder.getAudioRecorder().releaseRecorder();
        OpenHelperManager.setHelper(null);
        App.onWritePermissionChange();
        ((java.util.Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        Object[][] singletons = {{DatabaseHelperFactory.class, "databaseHelper"}, {AppSettings.class, "instance"},
                {AudioEncoder.class, "Instance"}, {UpdateTemplatesTask.class, "instance"},
                {DownloadAttachmentsTask.class, "instance"}, {GetAttachmentsSizeTask.class, "instance"},
                {LocationHelper.class, "mLocationHelper"}, {GPSHelper.class, "tracker"},
                {LocationListenerWithBackgroundProcess.class, "listenerWithBackgrounProcess"},
                {LocationProvider.class, "lastLocation"}};
        for (Object[] singleton : singletons)
            field((Class<?>) singleton[0], (String) singleton[1]).set(null, null);
        if (broadcasts)
            field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
