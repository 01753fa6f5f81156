/*
 * Shows a list of AddedPhoto items in a swipeable pager, starting at the page given by the "index"
 * extra. In edit mode the user can delete the current photo, which also deletes its file. The user
 * can also retake it with PictureTakerActivity, using the page index as the request code so the
 * returned photo replaces that entry and the old file is deleted. OK or back then returns the
 * edited list in the launching intent with RESULT_OK. When edit mode is off, the delete and retry
 * buttons are hidden and leaving returns no result.
 */
package com.IxbeVex.SimpleForms.View.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.NoActionBarActivityBase;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.View.CustomViewPager;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PictureViewActivity extends NoActionBarActivityBase implements View.OnClickListener {

    public static final String ARRAY_ADDED_PHOTO = "ARRAY_ADDED_PHOTO";
    public static final String EDIT_MODE = "EDIT_MODE";
    private ArrayList<AddedPhoto> addedPhotoList;
    private CustomViewPager pager;
    private ImagePagerAdapter adapter;
    /**
     * Edit mode is on unless the caller passes EDIT_MODE as false.
     */
    private boolean isEditMode = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addedPhotoList = getIntent().getParcelableArrayListExtra(ARRAY_ADDED_PHOTO);
        setContentView(R.layout.activity_picture_view);
        pager = (CustomViewPager)findViewById(R.id.viewPager);
        adapter = new ImagePagerAdapter();
        pager.setAdapter(adapter);
        // The page is chosen right after the adapter is attached, so the index must lie within the
        // list read just above.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
        isEditMode = getIntent().getBooleanExtra(EDIT_MODE, true);
        if (!isEditMode) {
            findViewById(R.id.btn_delete).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_retry).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok: {
                if (isEditMode) {
                    result();
                } else {
                    finish();
                }
                break;
            }
            case R.id.btn_delete:
                // Deletes the photo's file as well as the list entry; if the list becomes empty,
                // remove leaves the screen through onBackPressed.
                adapter.remove(pager.getCurrentItem());
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_retry: {
                // The page index doubles as the request code, so onActivityResult knows which
                // entry to replace.
                startPhotoMaker(pager.getCurrentItem());
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isEditMode) {
            result();
        } else {
            super.onBackPressed();
        }
    }

    private void result() {
        // The edited list is written into the same intent that started this activity and returned
        // to the caller.
        getIntent().putParcelableArrayListExtra(ARRAY_ADDED_PHOTO, addedPhotoList);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    private void startPhotoMaker(int code) {
        Intent intent = new Intent(this, PictureTakerActivity.class);
        startActivityForResult(intent, code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, requestCode, data);
        // Only request codes that are valid page indexes are handled, and a photo is replaced only
        // on RESULT_OK, so a cancelled retake keeps the old photo and its file.
        if (requestCode >= 0 && requestCode < addedPhotoList.size()) {
            if (resultCode == RESULT_OK) {
                AddedPhoto photo = data.getParcelableExtra(PictureTakerActivity.PHOTO_RESULT);
                adapter.set(requestCode, photo);
            }
        }
    }

    @Override
    public int getAuthActivityType() {
        return 0;
    }


    /**
     * Builds a new PhotoView for each page and loads the photo file into it with Picasso.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        public ImagePagerAdapter() {
        }

        @Override
        public int getCount() {
            return addedPhotoList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * The file of the photo being replaced is deleted before the list entry is swapped, so
         * only the new capture stays on disk.
         */
        public void set(int position, AddedPhoto photo) {
            removeFile(addedPhotoList.get(position));
            addedPhotoList.set(position, photo);
            notifyDataSetChanged();
        }

        private void removeFile(AddedPhoto photo) {
            File image = new File(photo.getPath());
            image.delete();
        }

        public void remove(int position) {
            // Deleting the last photo ends the screen; in edit mode that returns an empty list
            // with RESULT_OK.
            removeFile(addedPhotoList.remove(position));
            if (addedPhotoList.size() == 0) {
                onBackPressed();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            PhotoView photoView = new PhotoView(getApplicationContext());
            Picasso.with(getApplicationContext()).load(new File(addedPhotoList.get(position).getPath())).into(photoView);
            view.addView(photoView, 0);
            return photoView;
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on each notifyDataSetChanged, so
         * removed or replaced photos never stay on screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
