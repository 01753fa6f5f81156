/*
 * Scans the audio directory for .mp3 files and stores each one not yet known to the database as an
 * Audio record ready for sending, then offers on the main thread to send them. doInBackground
 * returns the number of new records, or null when the directory is absent, and onPostExecute shows
 * a dialog only for a positive count. That dialog is shown by a runnable that re-posts itself
 * every 100 ms until the app has a fragment manager. Its Send button starts DocumentManagerService
 * only when media upload is allowed; otherwise a toast says why.
 */
package com.IxbeVex.SimpleForms.AsyncTasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.Dialogs.CustomAlertDialog;
import com.IxbeVex.SimpleForms.DocumentManagerService;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Audio;
import com.IxbeVex.SimpleForms.model.db.AudioDAO;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.db.DocumentDAO;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.SQLException;

public class RestoreAudioFromDiskTask extends AsyncTask <Void, Void, Integer> {

    /**
     * Matching is case-sensitive, so "a.MP3" is skipped, and "media_test_1.mp3" is skipped because
     * of the substring check.
     */
    FilenameFilter mp3Filter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3")
                    && !name.contains("media_test"));
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the task, and
     * showDialog runs on that thread.
     */
    Handler showDialogHandler = new Handler();
    /**
     * Kept in a field so the runnable can post itself again while no fragment manager exists.
     */
    Runnable showDialog;

    /**
     * Each file name minus ".mp3" is the id, so "a1b2.mp3" becomes "a1b2". A file whose id already
     * exists as an audio or a document is skipped, so a repeated run adds nothing twice. An
     * SQLException ends the scan and returns the count reached so far.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        int audioFound = 0;
        AudioDAO adao = null;
        DocumentDAO ddao = null;
        try {
            adao = DatabaseHelperFactory.GetHelper().getAudioDAO();
            ddao = DatabaseHelperFactory.GetHelper().getDocumentDAO();
            File dir = FileUtil.getAudioDir();
            // Returning null instead of zero lets onPostExecute tell a missing directory from an
            // empty one, though neither shows anything.
            if (!dir.exists() || !dir.isDirectory())
                return null;
            String[] audioList = dir.list(mp3Filter);
            for (String audioFile : audioList) {
                // strip the ".mp3" extension to get the record id
                String id = audioFile.substring(0, audioFile.length() - 4);
                if (adao.idExists(id) || ddao.idExists(id))
                    continue;
                String path = String.format("%s/%s", dir.getAbsolutePath(), audioFile);
                Audio audio = new Audio(id, "", App.getAuth().getId(), path, "data");
                // The flag is set before create, so the stored row is already marked ready.
                audio.setReadyForSending(true);
                adao.create(audio);
                audioFound++;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return audioFound;
    }

    @Override
    protected void onPostExecute(Integer res) {
        // The task holds no activity, so its strings come from the application's base context.
        Context ctx = App.getInstance().getBaseContext();
        if(res != null && res > 0) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog();
            alertDialog.setCancelButtonText(ctx.getString(R.string.close));
            alertDialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setOkButtonText(ctx.getString(R.string.send));
            alertDialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendAllAudios();
                    alertDialog.dismiss();
                }
            });
            alertDialog.setMessage(ctx.getString(R.string.mp3_files_found_and_ready_to_send));
            //Show dialog when app is ready
            showDialog = new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = App.getInstance().getSupportFragmentManager();
                    // Retries have no upper bound: polling goes on every 100 ms until a fragment
                    // manager appears.
                    if (fm == null) {
                        showDialogHandler.postDelayed(showDialog, 100);
                    }   else {
                        alertDialog.show(fm, "AudioRestoredDialog");
                    }
                }
            };
            showDialogHandler.postDelayed(showDialog, 100);
        }
    }

    private void sendAllAudios() {
        Context ctx = App.getInstance().getBaseContext();
        // Upload permission is checked first. Only when it is refused does connectivity choose
        // between the denial toast and the no-internet toast, and each of those is also logged.
        if(App.canUploadMedia()) {
            // Any exception from starting the service becomes an error toast instead of reaching
            // the click handler.
            try {
                Intent intent = new Intent(ctx, DocumentManagerService.class);
                intent.putExtra("ACTION", DocumentManagerService.SEND_BY_ORDER);
                intent.putExtra("ORDER_ID", "");
                ctx.startService(intent);
            } catch (Exception e) {
                Toast.makeText(ctx, ctx.getString(R.string.mp3_files_found_send_error), Toast.LENGTH_LONG).show();
            }
        } else if (App.isOnline()) {
            Toast.makeText(ctx, ctx.getString(R.string.audio_upload_deny), Toast.LENGTH_LONG).show();
            LogManager.trackButtonPress(ctx, "SendAllAudio", "Try send MEDIA from cellular network. Its disabled");
        } else {
            LogManager.trackButtonPress(ctx, "SendAllAudio", "NO INTERNET CONNECTION");
            Toast.makeText(ctx, ctx.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }
}
