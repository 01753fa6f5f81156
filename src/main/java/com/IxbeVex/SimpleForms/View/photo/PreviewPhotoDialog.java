/*
 * A dialog that collects photos for a form. It shows a row of thumbnails, a message comparing the
 * count with an optional min/max quota, and an add button that opens PictureTakerActivity with the
 * current count as the request code. Tapping a thumbnail opens PictureViewActivity, and the list
 * it returns replaces the local one and the thumbnail row is rebuilt. If the dialog starts with no
 * photos, the camera opens at once. The listener receives the count after each successful result
 * and the full list when the view is destroyed. The list and quota are saved to the bundle,
 * because after recreation the no-argument constructor starts with an empty list.
 */
package com.IxbeVex.SimpleForms.View.photo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviewPhotoDialog extends DialogFragment {
    private LinearLayout photoContent;
    private TextView textView;
    /**
     * Lies above any request code used for a new photo, so onActivityResult treats it as a viewer
     * result as long as fewer than 10000 photos are in the list.
     */
    private static final int REQ_CODE_PHOTO_VIEW = 10000;

    private ArrayList<AddedPhoto> addedPhotoList;

    /**
     * Copies the caller's list, so adding photos here never changes the list that was passed in.
     */
    private PreviewPhotoDialog(List<AddedPhoto> addedPhotoList) {
        this.addedPhotoList = new ArrayList<>(addedPhotoList);
    }

    /**
     * Used when the system recreates the fragment; the photos then come back through
     * restoreAddedPhoto.
     */
    public PreviewPhotoDialog() {
        this.addedPhotoList = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().setCanceledOnTouchOutside(false);

        // Photos and quota are restored before the message is built, because the message depends
        // on both.
        if (savedInstanceState != null) {
            restoreAddedPhoto(savedInstanceState);
            mMaxPhoto = savedInstanceState.getInt(MAX_PHOTO);
            mMinPhoto = savedInstanceState.getInt(MIN_PHOTO);
        }


        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), App.getInstance().CurrentTheme);
        // clone the inflater using the ContextThemeWrapper
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        View view = localInflater.inflate(R.layout.fragment_preview_photo, container, false);

        textView = (TextView) view.findViewById(R.id.message);
        // With the default quota of -1 and -1 this sets an empty message.
        textView.setText(getPhotoErrorMessage(addedPhotoList.size(), mMinPhoto, mMaxPhoto));

        photoContent = (LinearLayout) view.findViewById(R.id.photoContent);
        view.findViewById(R.id.addPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using the list size as the request code marks the result as a new photo for the
                // next free slot.
                startPhotoMaker(addedPhotoList.size());
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Appends the saved photos to the list, which starts empty after recreation.
     */
    private void restoreAddedPhoto(Bundle savedInstanceState) {
        Parcelable[] parcelables = savedInstanceState.getParcelableArray(PictureViewActivity.ARRAY_ADDED_PHOTO);
        for (Parcelable parcelable : Arrays.asList(parcelables)) {
            addedPhotoList.add((AddedPhoto) parcelable);
        }
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The camera opens automatically only on a fresh start with no photos; after recreation
        // the saved thumbnails are rebuilt instead.
        if (addedPhotoList.size() == 0 && savedInstanceState == null) {
            startPhotoMaker(0);
        } else {
            generateContainer();
        }
    }


    private void generateContainer() {
        textView.setText(getPhotoErrorMessage(addedPhotoList.size(), mMinPhoto, mMaxPhoto));
        for (int i = 0; i < addedPhotoList.size(); i++) {
            updateContainer(i, addedPhotoList.get(i));
        }
    }


    private void startPhotoMaker(int code) {
        Intent intent = new Intent(getActivity(), PictureTakerActivity.class);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, requestCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Request codes from 0 to the current size come from the add button or the automatic
            // first capture, so the new photo is appended. Its thumbnail goes at the index that
            // was the list size when the camera was launched.
            if (requestCode >= 0 && requestCode <= addedPhotoList.size()) {
                AddedPhoto photo = data.getParcelableExtra(PictureTakerActivity.PHOTO_RESULT);
                addedPhotoList.add(photo);
                updateContainer(requestCode, photo);
                textView.setText(getPhotoErrorMessage(addedPhotoList.size(), mMinPhoto, mMaxPhoto));
            } else {
                // Any other code, including REQ_CODE_PHOTO_VIEW, is taken as a viewer result: the
                // returned list replaces the local one and every thumbnail is rebuilt from
                // scratch.
                addedPhotoList = data.getParcelableArrayListExtra(PictureViewActivity.ARRAY_ADDED_PHOTO);
                photoContent.removeAllViews();
                generateContainer();
            }


            if (mCallBack != null) {
                mCallBack.photoCount(addedPhotoList.size());
            }
        } else if (resultCode == PictureTakerActivity.RESULT_PERMISSION_DENIED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.attention));
            builder.setMessage(getString(R.string.camera_permission_explanation));
            builder.setPositiveButton(getString(R.string.application_permission_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent appSettings = new Intent();
                    appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appSettings.setData(Uri.fromParts("package", App.getInstance().getPackageName(), null));
                    startActivity(appSettings);
                }
            });
            builder.setNegativeButton(getString(R.string.application_permission_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.writeLog("Permission explanation dialog dismissed");
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }


    /**
     * Each thumbnail captures its own position, so tapping it opens the viewer on that photo with
     * the whole current list.
     */
    private void updateContainer(final int position, AddedPhoto photo) {
        ImageView imageView = new ImageView(getActivity());
        int padding = 2;
        imageView.setPadding(padding, padding, padding, padding);
        // Insert at the given index; the callers pass either the list size or indexes counted
        // upward from 0, so the row order matches the list.
        photoContent.addView(imageView, position);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PictureViewActivity.class);
                intent.putParcelableArrayListExtra(PictureViewActivity.ARRAY_ADDED_PHOTO, addedPhotoList);
                intent.putExtra("index", position);
                startActivityForResult(intent, REQ_CODE_PHOTO_VIEW);
            }
        });
        Picasso.with(getActivity())
                .load(new File(photo.getPath()))
                .resizeDimen(R.dimen.preview_photo_size, R.dimen.preview_photo_size)
                .centerInside()
                .into(imageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // Stretches the dialog to the full screen width while the height follows the content.
        window.setLayout(getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }


    public void setPhotoCreatedListener(PhotoCreatedListener callback) {
        mCallBack = callback;
    }

    /**
     * Not saved in the bundle, so after recreation it stays null until setPhotoCreatedListener is
     * called again.
     */
    private PhotoCreatedListener mCallBack;

    /**
     * Rejects null at once rather than failing later when the list is copied.
     */
    public static PreviewPhotoDialog newInstance(List<AddedPhoto> addedPhotoList) {
        if (addedPhotoList == null) {
            throw new NullPointerException("addedPhotoList must be not null");
        }
        return new PreviewPhotoDialog(addedPhotoList);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a typed array and read back by restoreAddedPhoto, together with the quota.
        AddedPhoto[] photoNumber = new AddedPhoto[addedPhotoList.size()];
        outState.putParcelableArray(PictureViewActivity.ARRAY_ADDED_PHOTO, addedPhotoList.toArray(photoNumber));
        outState.putInt(MIN_PHOTO, mMinPhoto);
        outState.putInt(MAX_PHOTO, mMaxPhoto);
    }

    public static final String MIN_PHOTO = "MIN_PHOTO";
    public static final String MAX_PHOTO = "MAX_PHOTO";
    /**
     * -1 means no quota; while either bound is negative, getPhotoErrorMessage returns an empty
     * string.
     */
    private int mMinPhoto = -1;
    private int mMaxPhoto = -1;

    public interface PhotoCreatedListener {
        void photoCreated(List<AddedPhoto> addedPhotoList);

        void photoCount(int photoCount);
    }


    @Override
    public void onDestroyView() {
        // Runs each time the view is torn down, including on rotation, so the listener may receive
        // the list more than once.
        if (mCallBack != null) {
            mCallBack.photoCreated(addedPhotoList);
        }
        super.onDestroyView();
    }

    public void setPhotoQuote(int min, int max) {
        mMinPhoto = min;
        mMaxPhoto = max;
    }

    private String getPhotoErrorMessage(int current, int min, int max) {
        String result = "";
        // Example: with min 1 and max 1, a count of 2 gives photo_count_error_one_more, while 0 or
        // 1 gives photo_count_error_one. With min 0 and max 5 it gives
        // photo_count_error_many(count, 5). Min 3 and max 3 gives photo_count_error_exact, and min
        // 2 and max 4 falls through to photo_count_error_other.
        if (max >= 0 && min >= 0) {
            if (min == 1 && max == 1) {
                if (current > 1) {
                    result = getString(R.string.photo_count_error_one_more, current);
                } else {
                    result = getString(R.string.photo_count_error_one);
                }
            } else if (min == 0 && max > 0) {
                result = getString(R.string.photo_count_error_many, current, max);
            } else if (min == max) {
                result = getString(R.string.photo_count_error_exact, current, max);
            } else {
                result = getString(R.string.photo_count_error_other, current, min, max);
            }
        }
        return result;
    }

}
