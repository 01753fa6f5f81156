package com.IxbeVex.SimpleForms;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An .mp3 in the audio folder that no row knows becomes an Audio row after login and is sent. */
public class OrphanAudioTest extends AppTestBase {


    @Test
    public void unknownMp3BecomesAudioAndIsSent() throws Exception {
        wifi();
        final String id = UUID.randomUUID().toString();
        byte[] sound = new byte[4096];
        for (int i = 0; i < sound.length; i++)
            sound[i] = (byte) i;
        Files.write(new File(FileUtil.getAudioDir(), id + ".mp3").toPath(), sound);

        Intent main = nextStarted(loginAsUser());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(id) != null;
            }
        });
        Audio audio = DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(id);
        assertEquals("", audio.getOrderId());
        assertTrue(audio.isReadyForSending());

        documentService();
        final SimpleFormsActivity activity = Robolectric.buildActivity(SimpleFormsActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the found-audio dialog waits for the main screen
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AudioRestoredDialog");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.btnYes).performClick();
        runStartedServices();
        final File received = new File(StubServer.received(), "audio/" + id);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return DatabaseHelperFactory.GetHelper().getAudioDAO().queryForId(id).isSended();
            }
        });
        assertArrayEquals(sound, Files.readAllBytes(received.toPath()));
        assertTrue(new String(Files.readAllBytes(new File(StubServer.received(), "queue.jsonl").toPath()), "UTF-8")
                .contains("\"queueCommand\":\"audio\",\"queueName\":\"data\",\"formId\":\"" + id + "\""));
    }
}
