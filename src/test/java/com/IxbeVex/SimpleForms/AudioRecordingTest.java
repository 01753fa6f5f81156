package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.content.pm.PackageManager;

import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The interview's audio recording through libmp3lame (job 20). */
public class AudioRecordingTest extends AppTestBase {

    @Test
    public void recordAudioFieldsAreRecordedToMp3WithTimeStamps() throws Exception {
        final InterviewMainActivity activity = MediaTest.openMediaInterview(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        // the camera is asked for and the user denies it (it may be asked again): no photos are needed then
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        MediaTest.waitForQuestion(activity);
        final String docId = documentService().Interview.getDocumentId();
        final File mp3 = AudioEncoder.getAudioFile(docId);

        // m01 records for a while, m02 too
        waitFor(() -> mp3.length() > 4000);
        MediaTest.answerAndGoOn(activity, "Red posters");
        final long afterFirst = mp3.length();
        waitFor(() -> mp3.length() > afterFirst + 4000);
        MediaTest.answerAndGoOn(activity, "Dairy");
        runStartedServices();
        waitFor(() -> DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(docId) != null);

        Audio audio = DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(docId);
        assertEquals(mp3.getAbsolutePath(), audio.getFilePath());
        assertEquals(FileUtil.fileToMD5(mp3.getPath()), audio.getHash());
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(mp3)) {
            assertEquals(2, in.read(head));
        }
        // an MPEG audio frame starts with eleven set bits
        assertEquals(0xFF, head[0] & 0xFF);
        assertEquals(0xE0, head[1] & 0xE0);
        Document document = DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId);
        String[] stamps = document.getFieldsAudioTimeStamps().split("\0");
        assertEquals(Arrays.toString(stamps), 2, stamps.length);
        assertEquals("m01\u00010", stamps[0]);
        assertTrue(stamps[1], stamps[1].startsWith("m02\u0001"));
        // m01 recorded at least the 4000 bytes of 32 kbit/s mp3 waited for: about a second
        assertTrue(stamps[1], Integer.parseInt(stamps[1].substring(4)) >= 900);
        MediaTest.endWork();
    }
}
