/*
 * Plays a locally stored copy of one of a form field's video attachments. onResume either loads
 * the only video or opens the selector dialog, whose choice comes back through onActivityResult.
 * initVideoPlayer finds the local file by the attachment URL in the database, points the VideoView
 * at it and starts a timer that refreshes the progress label each second. Taps on the panel and
 * the play button drive playback. Completion, the close button and the Back key all end in
 * onStopVideoPlay. currentVideo, videoLoaded and videoStarted carry state between these paths.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.InterviewVideoDialog;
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
 * Plays one video of FieldItem. With exactly one video it loads it straight away and waits for the
 * play button; otherwise it shows a selector dialog and starts the chosen video at once.
 * QuestionHandler gets MARK_ATTACHMENT_AS_VIEWED (with the URL) on completion and CLOSE_VIDEO
 * when playback is abandoned.
 */
public class InterviewVideo extends Fragment implements View.OnClickListener {

	/**
	 * Source of the video list; when null, onResume takes the selector path and showVideoSelector
	 * shows nothing.
	 */
	public IField<?> FieldItem;
	/**
	 * Dereferenced with no null check on completion, cancel and stop, so it must be assigned
	 * before any of those can happen.
	 */
	public Handler QuestionHandler;
	final String TAG = "SF_InterviewVideo";
    /**
     * Request code the selector dialog reports back with; onActivityResult ignores any other code.
     */
    public static final int VIDEO_SELECT_REQUEST = 10;

	private View rootView;
	private VideoView video;
	private TextView lblProgress;
	private Timer mTimer;
	/**
	 * Total length in milliseconds, set only in onPrepared; until then the progress label shows 0
	 * as the total.
	 */
	private int duration;
	/**
	 * Recomputed on every onResume; decides whether stopping closes the screen or reopens the
	 * selector.
	 */
	private boolean singleVideo = false;
	/**
	 * Panel taps toggle pause only after this is set by the play button or by a selection, so
	 * earlier taps do nothing.
	 */
	private boolean videoStarted = false;
	/**
	 * True whenever initVideoPlayer found a database record with a local path; onActivityResult
	 * uses it to decide whether to reopen the selector.
	 */
	private boolean videoLoaded = false;
	private ImageView btnPlayPause;
	/**
	 * Its Url is both the database lookup key and the payload of the viewed message.
	 */
	private Attach currentVideo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.answer_video, container, false);
		// Clicks from the root, the close button, the play button and the video all reach onClick,
		// but only the btnClose, pnlVideo and btnPlay ids are acted on; any other id is just
		// logged.
		rootView.setOnClickListener(this);
		rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        lblProgress = (TextView) rootView.findViewById(R.id.lblProgress);
        btnPlayPause = (ImageView) rootView.findViewById(R.id.btnPlay);
        btnPlayPause.setOnClickListener(this);

		video = (VideoView) rootView.findViewById(R.id.vwVideo);
		// With no media controller, the custom play button and panel taps are the only playback
		// controls.
		video.setMediaController(null);
		video.setKeepScreenOn(true);
        video.setOnClickListener(this);
		video.setOnCompletionListener(onVideoCompletion);
        video.setOnKeyListener(onVideoKeyListener);
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = video.getDuration();
            }
        });

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
        // Screen-on is cleared again in onPause, so it only holds while this fragment is resumed.
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // For example, two videos give false and open the selector, while exactly one loads
        // directly.
        singleVideo = (FieldItem != null) && (FieldItem.getVideos().size() == 1);
        if(singleVideo)
        {
            currentVideo = FieldItem.getVideos().get(0);
            // Loaded but not started: playback waits for btnPlay.
            initVideoPlayer();
        }
        else
        {
            // onPause dismisses the dialog, so each resume reopens it.
            showVideoSelector();
        }
	}

    /**
     * Any lookup exception is logged and treated like a missing record: videoLoaded becomes false
     * and no URI or timer is set.
     */
    private void initVideoPlayer() {
        File file = null;
        try {
            Attachment res = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(currentVideo.Url);
            if(res != null)
                file = new File(res.localPath);
        } catch (Exception e) {
            LogManager.e(TAG, "Get audio file from attachments", e);
        }
        videoLoaded = (file != null);
        if(file != null) {
            video.setVideoURI(Uri.fromFile(file));
            video.requestFocus();

            // Cancelling the previous timer keeps repeated selections from stacking several
            // progress timers.
            if(mTimer != null)
                mTimer.cancel();
            mTimer = new Timer();
            // First tick runs at once, then every 1000 ms on the timer thread, so the UI work is
            // posted to the main thread.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final FragmentActivity activity = getActivity();
                    // After the fragment detaches, getActivity() is null and the tick is skipped.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if ((video != null) && (lblProgress != null)) {
                                        int progress = video.getCurrentPosition();
                                        String dur = DateMethods.formatDuration(duration);
                                        String prog = DateMethods.formatDuration(progress);
                                        lblProgress.setText(App.getInstance().getString(R.string.media_progress, prog, dur));
                                        if (video.isPlaying()) {
                                            // While playing, each tick calls the activity's
                                            // onUserInteraction as if the user had touched the
                                            // screen.
                                            activity.onUserInteraction();
                                        }
                                    }
                                }
                                catch (Throwable ex) {
                                    // An error in one tick is logged and swallowed, so it neither
                                    // crashes the UI thread nor stops later ticks.
                                    LogManager.writeLog("video progress timer", ex);
                                }

                            }
                        });
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
	public void onPause() {
		super.onPause();
        // onResume recreates the timer only through initVideoPlayer, that is, in single mode or
        // after a new selection.
        if(this.mTimer != null)
            this.mTimer.cancel();
		video.stopPlayback();
		// Same tag showVideoSelector uses, so an open selector is dismissed while paused.
		Fragment dlg = this.getFragmentManager().findFragmentByTag("VideoDialog");
		if (dlg != null) {
			((DialogFragment) dlg).dismiss();
		}
		getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		LogManager.d(TAG, "on Click");

		switch (v.getId()) {
			case R.id.btnClose:
				// Stopping here fires no completion callback, so closing early sends no viewed
				// message.
				video.stopPlayback();
                onStopVideoPlay();
				break;
			case R.id.pnlVideo:
				// For example, a tap while playing pauses and shows the play button; a tap while
				// paused hides it and resumes.
				if ((video != null) && (currentVideo != null) && videoStarted)
				{
					if (video.isPlaying()) {
						video.pause();
                        btnPlayPause.setVisibility(View.VISIBLE);
					} else {
                        btnPlayPause.setVisibility(View.GONE);
						video.start();
					}
				}
				break;
            case R.id.btnPlay:
                if(video != null)
                {
                    video.start();
                    btnPlayPause.setVisibility(View.GONE);
                    // From now on, panel taps toggle pause and resume.
                    videoStarted = true;
                }
                break;
		}
	}

    /**
     * Receives keys only while the video view has focus, which initVideoPlayer requests. Back acts
     * on release unless cancelled. Returning false lets the event continue to other handlers.
     */
    private  View.OnKeyListener onVideoKeyListener = new View.OnKeyListener(){
        @Override
        public boolean onKey(View view, int i, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_UP)
                switch(event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        if(!event.isCanceled()) {
                            video.stopPlayback();
                            onStopVideoPlay();
                        }
                        break;
                }
            return false;
        }
    };
    /**
     * Sends MARK_ATTACHMENT_AS_VIEWED with the video URL, then leaves or returns to the selector.
     */
    private MediaPlayer.OnCompletionListener onVideoCompletion = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // 50: video finished playing, handled by the question screen
            Message msg = QuestionHandler.obtainMessage(InterviewMainActivity.MARK_ATTACHMENT_AS_VIEWED, currentVideo.Url);
            QuestionHandler.sendMessage(msg);
            onStopVideoPlay();
        }
    };

    /**
     * Does nothing when there are no videos. Targeting this fragment with VIDEO_SELECT_REQUEST
     * routes the choice to onActivityResult.
     */
    public void showVideoSelector()
	{
		if (FieldItem != null && FieldItem.getVideos() != null && !FieldItem.getVideos().isEmpty()) {
			InterviewVideoDialog dlg = InterviewVideoDialog.getInstance(FieldItem.getVideos());
            dlg.setTargetFragment(this, VIDEO_SELECT_REQUEST);
			dlg.show(getFragmentManager(), "VideoDialog");
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIDEO_SELECT_REQUEST) {
            if(resultCode == Activity.RESULT_OK)
            {
                // The chosen Attach arrives as the "VIDEO" parcelable extra.
                currentVideo = data.getParcelableExtra("VIDEO");
                initVideoPlayer();
                // With no local record, nothing plays and the selector is shown again, so the user
                // can pick another video.
                if (!videoLoaded) {
                    showVideoSelector();
                    return;
                }
                // Unlike single mode, a chosen video starts at once without waiting for btnPlay.
                btnPlayPause.setVisibility(View.GONE);
                video.start();
                videoStarted = true;
            } else if (resultCode == Activity.RESULT_CANCELED)
            {
                // 23: video playback stopped
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_VIDEO);
            }
        }
    }

    /**
     * Shared end of close, Back and completion: single mode closes through the handler, while
     * multi mode returns to the selector.
     */
    private void onStopVideoPlay() {
        if(singleVideo)
            QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_VIDEO);
        else
            showVideoSelector();
    }
}
