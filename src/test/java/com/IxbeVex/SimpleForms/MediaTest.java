package com.IxbeVex.SimpleForms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import com.IxbeVex.SimpleForms.Interview.AdvancedControlActivity;
import com.IxbeVex.SimpleForms.Interview.InterviewImage;
import com.IxbeVex.SimpleForms.Interview.InterviewMainActivity;
import com.IxbeVex.SimpleForms.View.photo.PictureTakerActivity;
import com.IxbeVex.SimpleForms.View.photo.PictureViewActivity;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos, drawings and attachments of a question (job 19). */
public class MediaTest extends AppTestBase {

    /**
     * Opens order-media-1's interview as the app does (AdvancedControlActivity, then its start
     * button) with the given permissions granted; the microphone delivers a tone in real time.
     */
    static InterviewMainActivity openMediaInterview(String... permissions) throws Exception {
        nextStarted(loginAsUser());
        fillableOrder("order-media-1");
        // the app downloads the order's files after a refresh over Wi-Fi
        wifi();
        ImageHelper.getImageHelper().runAttachmentsDownloader();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // the media test of the settings passed on this device before
        App.getApplicationSettings().setTakePhotoTestSuccess(true);
        App.getApplicationSettings().setAudioRecordTestSuccess(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long samples;

            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, samples++)
                    buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / AudioEncoder.SAMPLE_RATE));
                try {
                    Thread.sleep(1000L * size / AudioEncoder.SAMPLE_RATE);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        documentService();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AdvancedControlActivity.class);
        start.putExtra("EXTRA_ORDER_ID", "order-media-1");
        control = Robolectric.buildActivity(AdvancedControlActivity.class, start).setup().get();
        control.findViewById(R.id.btnStartInterview).performClick();
        Intent started = nextStarted(control);
        assertEquals(InterviewMainActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InterviewMainActivity> interview = Robolectric.buildActivity(InterviewMainActivity.class, started).create();
        runStartedServices();
        interview.start().postCreate(null).resume().visible();
        idle();
        lastInterview = interview;
        return interview.get();
    }

    private static AdvancedControlActivity control;
    static ActivityController<InterviewMainActivity> lastInterview;

    /** The interviewer ends the work on the advanced control screen, which stops its 5-minute timer. */
    static void endWork() {
        control.findViewById(R.id.btnInterviewExit).performClick();
        idle();
        ((DialogFragment) control.getSupportFragmentManager().findFragmentByTag("InterviewExitDialog")).getView()
                .findViewById(R.id.btnYes).performClick();
    }

    static void waitForQuestion(final InterviewMainActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle) != null);
    }

    @Test
    public void photosDrawingAndAttachmentsAreStored() throws Exception {
        final InterviewMainActivity activity = openMediaInterview(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        waitForQuestion(activity);
        String docId = documentService().Interview.getDocumentId();

        // m01: the photo dialog opens the camera at once; a second photo through its add button
        activity.findViewById(R.id.btnPhoto).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        AddedPhoto first = takePhoto(activity, shadowOf(activity).getNextStartedActivityForResult());
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAKE_PHOTO");
        dialog.getView().findViewById(R.id.addPhoto).performClick();
        AddedPhoto second = takePhoto(activity, shadowOf(activity).getNextStartedActivityForResult());
        ViewGroup strip = dialog.getView().findViewById(R.id.photoContent);
        assertEquals(2, strip.getChildCount());

        // the viewer retakes the first photo and deletes the second
        strip.getChildAt(0).performClick();
        ShadowActivity.IntentForResult viewRequest = shadowOf(activity).getNextStartedActivityForResult();
        PictureViewActivity viewer = Robolectric.buildActivity(PictureViewActivity.class, viewRequest.intent).setup().get();
        viewer.findViewById(R.id.btn_retry).performClick();
        AddedPhoto retaken = takePhoto(viewer, shadowOf(viewer).getNextStartedActivityForResult());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(1);
        viewer.findViewById(R.id.btn_delete).performClick();
        viewer.findViewById(R.id.btn_ok).performClick();
        assertTrue(viewer.isFinishing());
        shadowOf(activity).receiveResult(viewRequest.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals(1, strip.getChildCount());
        assertFalse(new File(first.getPath()).exists());
        assertFalse(new File(second.getPath()).exists());
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        idle();

        // the attachments: image shown, audio and video played to their end
        activity.findViewById(R.id.btnImage).performClick();
        idle();
        InterviewImage image = (InterviewImage) overlay(activity);
        // Picasso hands its decoded images over in batches, 200 ms of the clock apart
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) image.getView().findViewById(R.id.imageView)).getDrawable() != null;
        });
        image.getView().findViewById(R.id.btnClose).performClick();
        idle();
        String audioPath = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(AUDIO).localPath;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(new File(audioPath))),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity.findViewById(R.id.btnAudio).performClick();
        idle();
        overlay(activity).getView().findViewById(R.id.btnPlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(overlay(activity));
        activity.findViewById(R.id.btnVideo).performClick();
        idle();
        VideoView video = overlay(activity).getView().findViewById(R.id.vwVideo);
        assertEquals(Uri.fromFile(new File(DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(VIDEO).localPath)).toString(),
                shadowOf(video).getVideoURIString());
        overlay(activity).getView().findViewById(R.id.btnPlay).performClick();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertNull(overlay(activity));

        answerAndGoOn(activity, "Red posters");
        List<Photo> photos = DatabaseHelperFactory.GetHelper().getPhotoDAO().getByDocumentId(docId);
        assertEquals(1, photos.size());
        assertEquals("m01", photos.get(0).getFieldId());
        assertEquals(retaken.getPath(), photos.get(0).getPath());
        assertEquals(FileUtil.fileToMD5(retaken.getPath()), photos.get(0).getHash());
        Document stored = DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId);
        assertEquals(Arrays.asList("m01|" + IMAGE, "m01|" + AUDIO, "m01|" + VIDEO), stored.getViewedAttachments());

        // m02: the paint question draws on the canvas and keeps the drawing as the field's photo
        activity.findViewById(R.id.btnPhoto).performClick();
        idle();
        View paint = overlay(activity).getView();
        View canvas = paint.findViewById(R.id.canvas);
        assertFalse(paint.findViewById(R.id.btnOk).isEnabled());
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 60, 0));
        // the interviewer leaves the app briefly and comes back before saving the drawing
        lastInterview.pause().resume();
        idle();
        assertTrue(paint.findViewById(R.id.btnOk).isEnabled());
        paint.findViewById(R.id.btnOk).performClick();
        idle();
        assertNull(overlay(activity));
        answerAndGoOn(activity, "Dairy");
        runStartedServices();
        waitFor(() -> DatabaseHelperFactory.GetHelper().getDocumentDAO().queryForId(docId).getCurrentSendStatus() == 15);
        photos = DatabaseHelperFactory.GetHelper().getPhotoDAO().getByDocumentId(docId);
        assertEquals(2, photos.size());
        Photo drawing = photos.get(0).getFieldId().equals("m02") ? photos.get(0) : photos.get(1);
        assertEquals("m02", drawing.getFieldId());
        Bitmap drawn = BitmapFactory.decodeFile(drawing.getPath());
        assertEquals(canvas.getWidth(), drawn.getWidth());
        assertEquals(FileUtil.fileToMD5(drawing.getPath()), drawing.getHash());
        endWork();
    }

    static final String IMAGE = "https://media-api.example/files/brands.png";
    static final String AUDIO = "https://media-api.example/files/jingle.mp3";
    static final String VIDEO = "https://media-api.example/files/spot.mp4";

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment overlay(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.pnlOverlay);
    }

    private static long lastTap;

    /** Types the text answer and taps the next button; waits for the next question's fragments. */
    static void answerAndGoOn(final InterviewMainActivity activity, String text) throws Exception {
        final Fragment answer = activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle);
        ((EditText) answer.getView().findViewById(R.id.txtAnswer)).setText(text);
        // the next button takes no tap within a second of the last one
        final long last = lastTap;
        waitFor(() -> System.currentTimeMillis() - last > 1000);
        activity.findViewById(R.id.btnNextQuestion).performClick();
        lastTap = System.currentTimeMillis();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.frgMiddle) != answer
                && activity.findViewById(R.id.pnlFullScreen).getVisibility() == View.GONE);
    }

    /**
     * The file behind a FileProvider uri, as the provider maps it (its stream can't be closed under
     * Robolectric on this JDK: java.io is not opened to it).
     */
    static File providerFile(Uri uri) throws Exception {
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, RuntimeEnvironment.getApplication(), uri.getAuthority());
        Method file = paths.getClass().getMethod("getFileForUri", Uri.class);
        file.setAccessible(true);
        return (File) file.invoke(paths, uri);
    }

    /** The camera app's part: writes a picture where PictureTakerActivity asked, then the results go back. */
    static AddedPhoto takePhoto(FragmentActivity host, ShadowActivity.IntentForResult request) throws Exception {
        final PictureTakerActivity taker = Robolectric.buildActivity(PictureTakerActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(taker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(providerFile(output))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(taker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> taker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(taker).getResultCode());
        AddedPhoto photo = shadowOf(taker).getResultIntent().getParcelableExtra(PictureTakerActivity.PHOTO_RESULT);
        assertEquals(1024, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        shadowOf(host).receiveResult(request.intent, shadowOf(taker).getResultCode(), shadowOf(taker).getResultIntent());
        idle();
        return photo;
    }
}
