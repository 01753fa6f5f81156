package com.IxbeVex.SimpleForms.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.IxbeVex.SimpleForms.model.ImageHelper;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows an image attachment full screen in a zoomable PhotoView. A tap or Back closes it.
 */
public class PhotoViewer {

    private final Context mContext;

    public PhotoViewer(Context context) {
        mContext = context;
    }

    /**
     * @param parent any view of the window the viewer is shown over
     * @param url    URL of the attachment; ImageHelper finds its local file
     */
    public void showPhoto(View parent, String url) {
        final PhotoView photoView = new PhotoView(mContext);
        final PopupWindow popup = new PopupWindow(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        // A background lets the focusable popup close on Back.
        popup.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);

        ImageHelper.showImage(url, new ImageHelper.ImageLoadListener() {
            @Override
            public void onUpdateProgress(boolean isLoadingNow) {
            }

            @Override
            public void onImageLoad(Bitmap bmp) {
                // No image to show: the empty viewer is closed.
                if (bmp != null)
                    photoView.setImageBitmap(bmp);
                else
                    popup.dismiss();
            }
        }, mContext);
    }
}
