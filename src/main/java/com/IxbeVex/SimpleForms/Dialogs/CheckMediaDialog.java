/*
 * Guides the user through a staged media check: record a short audio clip, play it back for a
 * yes/no verdict, take a photo and rate it, then read a summary. Each step is a child panel of
 * pnlDialogBody, and every transition goes through selectStep. selectStep hides all panels, shows
 * the chosen one, records it in currentStepId and runs that step's setup. Verdicts are written to
 * the application settings as they are made and read back by populateSummary. currentStepId,
 * nextStepOnError and runForResult are saved in the instance state so a restored dialog resumes at
 * the same step.
 */
package com.IxbeVex.SimpleForms.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.SettingsActivity;
import com.IxbeVex.SimpleForms.View.photo.PictureTakerActivity;
import com.IxbeVex.SimpleForms.model.AudioEncoder;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class CheckMediaDialog extends DialogFragment {
    //region Constants
    public static final String MEDIA_TEST_DOCUMENT_ID = "media_test";
    public static final int MEDIA_SUCCESS_AUDIO = 0x01;
    public static final int MEDIA_SUCCESS_PHOTO = 0x02;
    /**
     * Message that myHandler handles; initSoundRecording posts it 15 seconds after recording
     * starts to end the recording step.
     */
    public static final int STOP_AUDIORECORD_MESSAGE = 543;
    public static final String EXTRA_RUN_FOR_RESULT = "EXTRA_RUN_FOR_RESULT";
    public static final String EXTRA_CURRENT_STEP = "EXTRA_CURRENT_STEP";
    public static final String EXTRA_NEXT_ERROR_STEP = "EXTRA_NEXT_ERROR_STEP";

    private static final String TAG = "CheckMediaDialog";
    //endregion

    //region Members
    private String soundCheckFileName;
    private View rootView;
    /**
     * Set from the camera result; it stays null until a photo returns, and showPhotoResult treats
     * null as a failed test.
     */
    private AddedPhoto testPhoto;
    /**
     * Text shown by the pnlError step; every caller sets it before calling
     * selectStep(R.id.pnlError).
     */
    private String ErrorMessage;
    private View dialogBody;
    private int currentStepId;
    /**
     * A value of -1 makes the error panel's Continue button dismiss the dialog; any other value
     * names the step to show next.
     */
    private int nextStepOnError = -1;
    /**
     * Non-null while a timed stop is pending; checkRecordedSound clears it so that a later
     * recording step posts a new stop message.
     */
    private myHandler handler;
    private MediaPlayer mediaPlayer;
    private boolean runForResult;
    //endregion

    private View.OnClickListener onStepPlayButtonClick = new View.OnClickListener() {
        // Rewinding first means Retry always replays from the start, and Yes or No stop playback
        // before the step changes.
        @Override
        public void onClick(View v) {
            // seek to start position for any click
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.pause();

                mediaPlayer.seekTo(0);
            }

            File soundFile = new File(soundCheckFileName);

            switch (v.getId()) {
                case R.id.btnYes:
                    LogManager.writeLog("User test sound recording successfully");
                    App.getApplicationSettings().setAudioRecordTestSuccess(true);
                    // Both verdicts delete the temporary recording; a failed delete is only logged
                    // and does not block the next step.
                    if (!soundFile.delete())
                        LogManager.logError(TAG, "Can't delete temp sound file wrote on success media test", new Exception(soundCheckFileName));
                    selectStep(R.id.pnlPhotoRequest);
                    break;
                case R.id.btnNo:
                    LogManager.writeLog("User test sound failed by quality button");
                    App.getApplicationSettings().setAudioRecordTestSuccess(false);

                    if (!soundFile.delete())
                        LogManager.logError(TAG, "Can't delete temp sound file wrote on success media test", new Exception(soundCheckFileName));

                    showRepeatSoundTestDialog();

                    break;
                case R.id.btnRetry:
                    // Retry replays the existing player; if none could be created,
                    // checkRecordedSound runs the file checks again and tries to build one.
                    if (mediaPlayer != null)
                        mediaPlayer.start();
                    else
                        checkRecordedSound();
                    break;
            }
        }
    };
    private View.OnClickListener onStepPhotoButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnTakePhoto:
                    Intent intent = new Intent(getActivity(), PictureTakerActivity.class);
                    // The result comes back to onActivityResult, which ignores the request code
                    // and acts only on the result code.
                    startActivityForResult(intent, 0);
                    break;
                case R.id.btnPhotoGood:
                    LogManager.writeLog("User test taking photo successfully");
                    App.getApplicationSettings().setTakePhotoTestSuccess(true);
                    selectStep(R.id.pnlSummary);
                    break;
                case R.id.btnPhotoBad:
                    LogManager.writeLog("User test taking photo failed by quality button");
                    App.getApplicationSettings().setTakePhotoTestSuccess(false);
                    selectStep(R.id.pnlSummary);
                    break;
            }
        }
    };
    private View.OnClickListener onStepErrorButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (nextStepOnError < 0)
                dismiss();
            else
                selectStep(nextStepOnError);
        }
    };

    public CheckMediaDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches are disabled, so the dialog closes only through the
        // dismiss calls in its button handlers.
        setRetainInstance(true);
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        // A fresh start begins at recording; a restored dialog resumes the saved step, and the
        // selectStep call below runs that step's setup again.
        if (savedInstanceState == null){
            LogManager.writeLog("User start media features testing");
            currentStepId = R.id.pnlSoundRecord;
        }
        else{
            currentStepId = savedInstanceState.getInt(EXTRA_CURRENT_STEP, R.id.pnlSoundRecord);
            nextStepOnError = savedInstanceState.getInt(EXTRA_NEXT_ERROR_STEP, -1);
            runForResult = savedInstanceState.getBoolean(EXTRA_RUN_FOR_RESULT, false);
        }

        LayoutInflater extendedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme));
        rootView = extendedInflater.inflate(R.layout.dialog_check_media, container, false);
        dialogBody = rootView.findViewById(R.id.pnlDialogBody);
        rootView.findViewById(R.id.btnYes).setOnClickListener(onStepPlayButtonClick);
        rootView.findViewById(R.id.btnNo).setOnClickListener(onStepPlayButtonClick);
        rootView.findViewById(R.id.btnRetry).setOnClickListener(onStepPlayButtonClick);
        rootView.findViewById(R.id.btnContinue).setOnClickListener(onStepErrorButtonClick);
        rootView.findViewById(R.id.btnTakePhoto).setOnClickListener(onStepPhotoButtonClick);
        rootView.findViewById(R.id.btnPhotoGood).setOnClickListener(onStepPhotoButtonClick);
        rootView.findViewById(R.id.btnPhotoBad).setOnClickListener(onStepPhotoButtonClick);
        rootView.findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When run for a result from SettingsActivity, Finish also closes that activity
                // with RESULT_CANCELED; with any other owner only the dialog closes.
                if (runForResult) {
                    Activity owner = getActivity();
                    if (owner instanceof SettingsActivity) {
                        owner.setResult(Activity.RESULT_CANCELED);
                        owner.finish();
                    }
                }

                dismiss();
            }
        });

        selectStep(currentStepId);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_CURRENT_STEP, currentStepId);
        outState.putInt(EXTRA_NEXT_ERROR_STEP, nextStepOnError);
        outState.putBoolean(EXTRA_RUN_FOR_RESULT, runForResult);
        super.onSaveInstanceState(outState);
    }

    private void initSoundRecording() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        // Without RECORD_AUDIO nothing is recorded; moving to the playback step lets
        // checkRecordedSound show the permission error.
        if (!permissionGranted) {
            selectStep(R.id.pnlSoundPlay);
            return;
        }

        AudioEncoder encoder = AudioEncoder.getAudioRecorder();
        // A new recording starts only if none is running. An old test file is deleted and the old
        // player released first so playback can't pick up a stale recording.
        if (!encoder.isRecording()) {
            File soundFile = AudioEncoder.getAudioFile(MEDIA_TEST_DOCUMENT_ID);
            if (soundFile.exists())
                soundFile.delete();
            if (mediaPlayer != null)
                mediaPlayer.release();
            mediaPlayer = null;

            encoder.TestEncoder(true);
            encoder.run(MEDIA_TEST_DOCUMENT_ID);
        }

        encoder.resume("first");

        Animation animation;
        // Blinks the recording label: it fades in over 500 ms after a 200 ms delay, then reverses
        // without end until the stop message clears it.
        animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        animation.setStartOffset(200);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        View recIndicator = rootView.findViewById(R.id.lblSoundIsRecording);
        recIndicator.clearAnimation();
        recIndicator.startAnimation(animation);

        // Only the first entry posts the 15-second stop; entering the step again while that stop
        // is pending keeps the message and just points the weak reference at this instance.
        if (handler == null) {
            handler = new myHandler();
            handler.sendEmptyMessageDelayed(STOP_AUDIORECORD_MESSAGE, 15000);
        }

        // The handler holds the dialog weakly, so a pending message does not keep the fragment
        // alive.
        handler.dialogRef = new WeakReference<>(this);
    }

    private void selectStep(int layoutId) {
        // hide steps layout
        ViewGroup body = (ViewGroup) dialogBody;
        int count = body.getChildCount();
        for (int i = count - 1; i >= 0; --i) {
            View child = body.getChildAt(i);
            child.setVisibility(View.GONE);
        }

        // show selected step
        View stepRoot = dialogBody.findViewById(layoutId);
        stepRoot.setVisibility(View.VISIBLE);

        // Stored before the step's setup runs, because the setup may call selectStep again (for
        // example to pnlError) and that later step must win.
        currentStepId = layoutId;

        switch (layoutId) {
            case R.id.pnlSoundRecord:
                initSoundRecording();
                break;
            case R.id.pnlSoundPlay:
                checkRecordedSound();
                break;
            case R.id.pnlError:
                ((TextView) rootView.findViewById(R.id.lblErrorMessage)).setText(ErrorMessage);
                break;
            case R.id.pnlPhotoRequest:
                showPhotoRequest();
                break;
            case R.id.pnlPhotoResult:
                showPhotoResult();
                break;
            case R.id.pnlSummary:
                populateSummary();
                break;
        }
    }

    private void showPhotoRequest() {
        // Errors from here on have no follow-up step, so Continue dismisses; onActivityResult
        // changes this to pnlSummary when the camera fails.
        nextStepOnError = -1;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only logs the installed apps that can handle an image capture intent; the photo itself
        // is taken through PictureTakerActivity.
        List<ResolveInfo> messageActivities = getActivity().getPackageManager().queryIntentActivities(takePictureIntent, 0);

        String msg = String.format("Available %d applications for photo taking:", messageActivities.size());
        LogManager.writeLog(msg);

        for (ResolveInfo resInfo : messageActivities) {
            msg = String.format("name: %1$s, package: %2$s", resInfo.activityInfo.name, resInfo.activityInfo.packageName);
            LogManager.writeLog(msg);
        }
    }

    private void populateSummary() {
        // delete temp photo
        if (testPhoto != null) {
            File photo = new File(testPhoto.getPath());
            boolean isExists = photo.exists();
            // The non-short-circuit & always runs the delete; the log entry is written only when
            // the file existed but could not be removed.
            if (!photo.delete() & isExists)
                LogManager.writeLog("can't delete temp photo at check media dialog");
        }

        // Reads back the flags set by the buttons and error paths; for example, audio true and
        // photo false show the audio-ok and photo-fail texts.
        boolean audio = App.getApplicationSettings().isAudioRecordTestSuccess();
        boolean photo = App.getApplicationSettings().isTakePhotoTestSuccess();

        int audioText = audio ? R.string.test_media_summary_audio_ok : R.string.test_media_summary_audio_fail;
        int photoText = photo ? R.string.test_media_summary_photo_ok : R.string.test_media_summary_photo_fail;

        ((TextView) rootView.findViewById(R.id.lblAudioMessage)).setText(audioText);
        ((TextView) rootView.findViewById(R.id.lblPhotoMessage)).setText(photoText);
    }

    private void showPhotoResult() {
        // A null photo means the camera result carried no PHOTO_RESULT extra, so the test is
        // marked failed and the error panel takes over.
        if (testPhoto == null) {
            App.getApplicationSettings().setTakePhotoTestSuccess(false);
            LogManager.writeLog("User test taking photo failed, empty photo file");
            ErrorMessage = getString(R.string.test_media_photo_error);
            selectStep(R.id.pnlError);
            return;
        }

        ImageView preview = (ImageView) rootView.findViewById(R.id.imgPhotoPreview);
        preview.setImageURI(Uri.fromFile(new File(testPhoto.getPath())));
    }

    private static class myHandler extends Handler {
        public WeakReference<CheckMediaDialog> dialogRef;

        @Override
        public void handleMessage(Message msg) {
            // When recording ends, the recorder is taken through pushAudioRecorder and its file
            // name is kept for playback. The blinking label is then stopped before the dialog
            // moves to playback.
            if (msg.what == STOP_AUDIORECORD_MESSAGE) {
                CheckMediaDialog dialog = dialogRef.get();
                AudioEncoder encoder = AudioEncoder.pushAudioRecorder();
                if (encoder != null)
                    dialog.soundCheckFileName = encoder.getFileName();

                dialog.rootView.findViewById(R.id.lblSoundIsRecording).clearAnimation();
                dialog.selectStep(R.id.pnlSoundPlay);
            }

            super.handleMessage(msg);
        }
    }

    private void checkRecordedSound() {
        // Clearing the handler lets a repeated recording step post a new 15-second stop.
        handler = null;
        // Any failure below sends the error panel's Continue button to the photo step instead of
        // closing the dialog.
        nextStepOnError = R.id.pnlPhotoRequest;

        boolean permissionGranted = ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        // Checks run in this order: permission, file name, file existence and readability, then
        // size. The first one that fails marks the audio test failed and shows its own message.
        if (!permissionGranted) {
            LogManager.writeLog("User test sound failed, permission denied");

            App.getApplicationSettings().setAudioRecordTestSuccess(false);
            ErrorMessage = getString(R.string.test_media_sound_permission_denied);
            selectStep(R.id.pnlError);

            return;
        }

        if (TextUtils.isEmpty(soundCheckFileName)) {
            LogManager.writeLog("User test sound failed, file name empty");

            App.getApplicationSettings().setAudioRecordTestSuccess(false);
            ErrorMessage = getString(R.string.test_media_sound_record_file_notfound);
            selectStep(R.id.pnlError);

            return;
        }

        File soundFile = new File(soundCheckFileName);
        if (!soundFile.exists() || !soundFile.canRead()) {
            LogManager.writeLog("User test sound failed, file not exist or access denied");

            App.getApplicationSettings().setAudioRecordTestSuccess(false);
            ErrorMessage = getString(R.string.test_media_sound_record_file_notfound);
            selectStep(R.id.pnlError);

            return;
        }

        if (soundFile.length() == 0) {
            LogManager.writeLog("User test sound failed, file empty");

            App.getApplicationSettings().setAudioRecordTestSuccess(false);
            ErrorMessage = getString(R.string.test_media_sound_record_empty);
            selectStep(R.id.pnlError);

            return;
        }

        //play recorded audio
        if (mediaPlayer == null && getActivity() != null)
            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(soundFile));

        if (mediaPlayer != null)
            mediaPlayer.start();
        else
            LogManager.writeLog("Can't initialize media player");
    }

    private void showRepeatSoundTestDialog() {
        // Retry restarts the whole recording step; declining moves on to the photo test, with the
        // audio result already saved as failed.
        final CustomAlertDialog alertDialog = new CustomAlertDialog();
        alertDialog.setMessage(getString(R.string.test_media_sound_fail_retry_message));
        alertDialog.setOkButtonText(getString(R.string.btn_retry));
        alertDialog.setCancelButtonText(getString(R.string.btn_noretry));
        alertDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStep(R.id.pnlSoundRecord);
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogManager.writeLog("User declined repeat sound test");
                selectStep(R.id.pnlPhotoRequest);
                alertDialog.dismiss();
            }
        });

        alertDialog.show(getFragmentManager(), "alertDialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // photo taken successfully
        if (resultCode == Activity.RESULT_OK) {
            testPhoto = data.getParcelableExtra("PHOTO_RESULT");
            selectStep(R.id.pnlPhotoResult);
            return;
        }

        nextStepOnError = R.id.pnlSummary;

        // photo taking failed by error
        LogManager.writeLog("User test taking photo failed, camera app return error code(" + resultCode + ")");

        App.getApplicationSettings().setTakePhotoTestSuccess(false);

        // The CAMERA permission decides which message appears: a denied permission gets its own
        // text, otherwise the generic photo error is shown.
        boolean permissionGranted = ContextCompat.checkSelfPermission(App.getInstance().getApplicationContext(),
                android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        ErrorMessage = getString(permissionGranted ? R.string.test_media_photo_error : R.string.test_media_photo_permission_denied);
        selectStep(R.id.pnlError);
    }

    /**
     * Affects only what the Finish button does; the value is saved with the instance state.
     */
    public void setRunForResult(boolean runForResult) {
        this.runForResult = runForResult;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // keep a retained dialog from being dismissed when its view is destroyed
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Releasing the player here frees it only when the fragment is finally destroyed, since
        // the retained instance keeps it across configuration changes.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }
}
