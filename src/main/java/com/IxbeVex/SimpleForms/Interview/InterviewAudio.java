/*
 * Plays the first audio attached to a form field, using the attachment database to turn the
 * attachment URL into a downloaded local file. onResume creates the MediaPlayer and a one-second
 * progress timer, and onPause tears both down. playStarted records whether playback should restart
 * after that cycle. The play button toggles between pause and start. Closing or reaching the end
 * releases the player and asks QuestionHandler to close the view, and reaching the end also
 * reports the audio as viewed.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player view for the first audio attached to FieldItem. It asks to be closed by sending message
 * CLOSE_AUDIO to QuestionHandler.
 */
public class InterviewAudio extends Fragment implements View.OnClickListener {
    final String TAG = "SF_InterviewAudio";
    private View rootView;
    /**
     * True after the user presses play and false after pause. Because onResume builds a new
     * player, playback restarts from the beginning.
     */
    private boolean playStarted;
    public Handler QuestionHandler;
    /**
     * Must be set by the host before onResume; when it is null, the error label is shown instead
     * of the player.
     */
    public IField FieldItem;
    private Attach currentAudio;
    private MediaPlayer mediaPlayer;
    private ImageView btnPlayPause;
    private Timer mTimer;
    /**
     * Total length in milliseconds, cached when the player is created and shown in every progress
     * update.
     */
    private int duration;
    private TextView lblProgress;

    public InterviewAudio() {
        playStarted = false;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.answer_audio, container, false);
        rootView.setOnClickListener(this);

        rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        lblProgress = (TextView) rootView.findViewById(R.id.lblProgress);
        //init play pause button
        btnPlayPause = (ImageView) rootView.findViewById(R.id.btnPlay);
        btnPlayPause.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only index 0 is used, so a non-null audio list is expected to hold at least one entry.
        currentAudio =  FieldItem != null && FieldItem.getAudios() != null ? (Attach) FieldItem.getAudios().get(0) : null;
        //get path to file
        File file = null;

        if(currentAudio != null){
            try{
                // Any database error is logged and leaves file null, which leads to the
                // error-label branch below.
                Attachment att = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(currentAudio.Url);
                //no attachment record means the file is not downloaded
                file = att != null ? new File(att.localPath) : null;
            } catch (Exception e) {
                LogManager.e(TAG, "Get audio file from attachments", e);
            }
        }

        // A missing file leaves mediaPlayer null, so later play and close clicks skip the player
        // entirely.
        if(file != null && file.exists()){
            mediaPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
            mediaPlayer.setOnCompletionListener(onCompletionListener);
            duration = mediaPlayer.getDuration();
            mTimer = new Timer();
            // The task runs on the timer's thread starting at once and then every 1000 ms, and
            // posts the label update to the UI thread. It skips the update when the fragment has
            // no activity.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final FragmentActivity act = getActivity();
                    if(act != null) {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if(mediaPlayer != null && lblProgress != null) {
                                        int curPosition = mediaPlayer.getCurrentPosition();
                                        String progress = getString(R.string.media_progress, DateMethods.formatDuration(curPosition),
                                                DateMethods.formatDuration(duration));
                                        lblProgress.setText(progress);
                                        // The inactivity reset happens only while playing, so a
                                        // paused player does not keep the session alive.
                                        if (mediaPlayer.isPlaying()) {
                                            //reset inactive timer
                                            act.onUserInteraction();
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Errors are logged instead of being thrown out of the
                                    // UI-thread runnable.
                                    LogManager.writeLog("audio progress timer", e);
                                }
                            }
                        });
                    }
                }
            }, 0, 1000);
        } else {
            rootView.findViewById(R.id.lblErrorMessage).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lblProgress).setVisibility(View.GONE);
            btnPlayPause.setVisibility(View.GONE);
        }

        //continue play
        if (mediaPlayer != null && playStarted) mediaPlayer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is released on every pause; onResume creates a fresh one.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mTimer != null) {
            // A cancelled Timer cannot be reused, so onResume schedules a new one.
            mTimer.cancel();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        LogManager.d(TAG, "on Click");
        switch (view.getId()) {
            case R.id.btnClose:
                // The player is released before CLOSE_AUDIO is sent so it does not outlive the
                // view.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                //send msg to main activity
                onCancelPlayback();
                break;
            case R.id.btnPlay:
                if (mediaPlayer != null) {
                    // The button image and playStarted follow the player's actual state, so the
                    // onResume restart reflects the last toggle.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playStarted = false;
                        btnPlayPause.setImageResource((R.drawable.btn_play));
                    } else {
                        mediaPlayer.start();
                        btnPlayPause.setImageResource((R.drawable.btn_pause));
                        playStarted = true;
                    }
                }
                break;
        }
    }

    /**
     * Send message to close playback view
     */
    private void onCancelPlayback(){
        QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_AUDIO);
    }

    /**
     * currentAudio is non-null here because a player is only created when an audio was found. The
     * player is released and nulled here, so the later onPause finds nothing to release.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // MARK_ATTACHMENT_AS_VIEWED carries the audio URL and is sent before CLOSE_AUDIO.
            Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.MARK_ATTACHMENT_AS_VIEWED, currentAudio.Url);
            QuestionHandler.sendMessage(msg);
            mediaPlayer.release();
            mediaPlayer = null;
            onCancelPlayback();
        }
    };
}
