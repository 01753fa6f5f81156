/*
 * Lets the user draw a form field's answer on a freehand canvas and stores the result as the
 * field's only photo. When the field already holds a photo, its first file is previewed in place
 * of the canvas, and erase drops that preview to return to drawing. OK on a drawing asks the
 * canvas for a screenshot. onDrawCreated then saves it as a JPEG, replaces the field's photo list
 * with it and posts CLOSE_PAINT to QuestionHandler. Undo-count callbacks, active only between
 * onResume and onPause, keep OK disabled and erase hidden while nothing is drawn.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.rm.freedrawview.FreeDrawView;
import com.rm.freedrawview.PathRedoUndoCountChangeListener;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class InterviewPaint extends Fragment implements View.OnClickListener, FreeDrawView.DrawCreatorListener, PathRedoUndoCountChangeListener {
    private final static String TAG = "SF_InterviewPaint";

    private FreeDrawView canvas;

    private ImageView imgPreview;

    /**
     * Path of the photo being previewed; null or empty switches the screen to canvas mode.
     */
    private String lastImagePath;

    public IField FieldItem;
    public Handler QuestionHandler;
    /**
     * True while the canvas has no undoable stroke; reset to true each time the view is created.
     */
    private boolean imageEmpty;

    public InterviewPaint() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.answer_paint, container, false);
        rootView.findViewById(R.id.btnOk).setOnClickListener(this);

        rootView.findViewById(R.id.btnErase).setOnClickListener(this);
        rootView.findViewById(R.id.btnClose).setOnClickListener(this);

        canvas = (FreeDrawView) rootView.findViewById(R.id.canvas);

        imgPreview = (ImageView) rootView.findViewById(R.id.imgPreview);

        // Only the first photo in the field's list is previewed.
        if (FieldItem != null) {
            List<AddedPhoto> list = FieldItem.getPhotoList();
            if (list != null && !list.isEmpty()) {
                AddedPhoto a = list.get(0);
                lastImagePath = a.getPath();
            }
        }
        imageEmpty = true;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateFragment();
        canvas.setPathRedoUndoCountChangeListener(this);
    }

    @Override
    public void onPause() {
        // Removing the listener on pause stops undo callbacks from touching the views while the
        // fragment is not resumed.
        canvas.removePathRedoUndoCountChangeListener();
        super.onPause();
    }

    private void UpdateFragment() {
        View rootView = getView();

        if (TextUtils.isEmpty(lastImagePath)) {
            canvas.setVisibility(View.VISIBLE);
            imgPreview.setVisibility(View.GONE);
            // In canvas mode both buttons follow imageEmpty. In preview mode only erase visibility
            // is set, and OK keeps its last enabled state.
            rootView.findViewById(R.id.btnOk).setEnabled(!imageEmpty);
            rootView.findViewById(R.id.btnErase).setVisibility(imageEmpty ? View.GONE : View.VISIBLE);
        } else {
            canvas.setVisibility(View.GONE);
            rootView.findViewById(R.id.btnErase).setVisibility(View.VISIBLE);
            imgPreview.setVisibility(View.VISIBLE);
            // Picasso decodes the file off the main thread and fills the preview when ready.
            Picasso.with(getActivity().getBaseContext())
                    .load(new File(lastImagePath))
                    .into(imgPreview);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnErase:
                if (TextUtils.isEmpty(lastImagePath))
                    canvas.clearDrawAndHistory();
                else {
                    // Clearing the path only switches back to the canvas; the field's photo list
                    // keeps the old photo until a new drawing is saved.
                    lastImagePath = null;
                    UpdateFragment();
                }
                break;
            case R.id.btnOk:
                if (TextUtils.isEmpty(lastImagePath)) {
                    // A white background is set before capture so the screenshot has it behind the
                    // strokes; onDrawCreationError removes it if capture fails.
                    canvas.setBackgroundColor(getResources().getColor(R.color.white));
                    canvas.getDrawScreenshot(this);
                } else
                    QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_PAINT);
                break;
            case R.id.btnClose:
                QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_PAINT);
                break;
        }
    }

    @Override
    public void onDrawCreated(Bitmap draw) {
        try {
            List<AddedPhoto> list = FieldItem.getPhotoList();

            // A random UUID names the file, so each save writes a new file in the image directory.
            File file = new File(ImageHelper.getImageDir(), UUID.randomUUID().toString() + ".jpeg");
            if (!file.exists())
                file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            try {
                // JPEG quality is 75 of 100. The bitmap is recycled right after and can't be drawn
                // again.
                draw.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
            draw.recycle();

            AddedPhoto ph = new AddedPhoto();
            ph.setPath(file.getAbsolutePath());
            // The checksum is read from the file on disk after the stream is closed, so it matches
            // the stored bytes.
            ph.setMd5(FileUtil.fileToMD5(ph.getPath()));
            ph.setDate(new Date());
            ph.setLocation(LocationProvider.getLocation());
            // The list is cleared only once the new file is written, so an earlier exception keeps
            // the existing photos.
            list.clear();
            list.add(ph);

            QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_PAINT);
        } catch (Throwable e) {
            LogManager.logError(TAG, "", e);
        }
    }

    @Override
    public void onDrawCreationError() {
        canvas.setBackgroundResource(0);
    }

    @Override
    public void onUndoCountChanged(int undoCount) {
        // For example, an undo count of 0 marks the canvas empty, which disables OK and hides
        // erase; a count of 1 or more reverses both.
        boolean isImageEmpty = undoCount < 1;
        try {
            // Returning when the state is unchanged skips the view updates on every stroke after
            // the first.
            if (imageEmpty == isImageEmpty) return;

            imageEmpty = isImageEmpty;

            View rootView = getView();

            rootView.findViewById(R.id.btnOk).setEnabled(!imageEmpty);
            rootView.findViewById(R.id.btnErase).setVisibility(imageEmpty ? View.GONE : View.VISIBLE);
        } catch (Exception ex) {
            LogManager.logError(TAG, "onUndoCountChanged", ex);
        }
    }

    @Override
    public void onRedoCountChanged(int redoCount) {

    }
}
