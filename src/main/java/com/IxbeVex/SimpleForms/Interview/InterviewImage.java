/*
 * Shows a form's attached images in a swipeable pager and tells the host screen, through
 * QuestionHandler, which images the user has seen and when the close button is pressed. The owner
 * assigns Images and QuestionHandler before the fragment resumes. onResume then builds a pager
 * adapter over Images, and each page loads one image into a zoomable PhotoView. Each page that
 * becomes current, plus the first page shown, posts MARK_ATTACHMENT_AS_VIEWED with that image's
 * Url. The pager's locked flag is kept across recreation in the saved state bundle.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.View.HackyViewPager;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.form.Attach;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class InterviewImage extends Fragment implements View.OnClickListener {
    final String TAG = "SF_InterviewImage";
    private static final String ISLOCKED_ARG = "isLocked";

    private HackyViewPager mViewPager;
    private View rootView;

    /**
     * Read on every resume; when it is null or empty the pager gets no adapter and nothing is
     * marked as viewed.
     */
    public List<Attach> Images;
    /**
     * Receives CLOSE_IMAGE and MARK_ATTACHMENT_AS_VIEWED, so it must be set before the view can be
     * clicked or swiped.
     */
    public Handler QuestionHandler;

    public InterviewImage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.answer_image, container, false);
        rootView.findViewById(R.id.btnClose).setOnClickListener(this);
        rootView.findViewById(R.id.pnlImage).setOnClickListener(this);

        mViewPager = (HackyViewPager) rootView.findViewById(R.id.view_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The pager position indexes Images directly because the adapter is built over
                // that same list, so swiping to page 2 marks Images.get(2).Url.
                markImageAsViewed(Images.get(position).Url);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (savedInstanceState != null) {
            // The lock is restored only when the fragment is recreated; otherwise the pager is
            // left as it was inflated.
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            mViewPager.setLocked(isLocked);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((Images != null) && (!Images.isEmpty())) {
            // A new adapter is built on every resume, so each resume also sends the mark for the
            // first image again.
            mViewPager.setAdapter(new SamplePagerAdapter(Images));

            // First element have been showed so we have to mark it as viewed too
            markImageAsViewed(Images.get(0).Url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Before onCreateView has run there is no pager, and no lock flag is written.
        if (mViewPager != null) {
            outState.putBoolean(ISLOCKED_ARG, mViewPager.isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnClose) {
            // The host does the closing; the fragment only sends CLOSE_IMAGE.
            QuestionHandler.sendEmptyMessage(InterviewMainActivity.CLOSE_IMAGE);
        }
    }

    public void markImageAsViewed(String imageUrl) {
        // The Url travels as the message's obj, with the message type as what.
        Message m = QuestionHandler.obtainMessage(InterviewMainActivity.MARK_ATTACHMENT_AS_VIEWED, imageUrl);
        QuestionHandler.sendMessage(m);
    }

    /**
     * Stores the list it is given rather than a copy, so getCount follows that list's current
     * size.
     */
    static class SamplePagerAdapter extends PagerAdapter {

        private List<Attach> mImages;

        public SamplePagerAdapter(List<Attach> images) {
            mImages = images;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {
            final LayoutInflater inflater = LayoutInflater.from(container.getContext());
            final View view = inflater.inflate(R.layout.answer_image_item, container, false);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.imageView);
            ImageHelper.showImage(mImages.get(position).Url, new ImageHelper.ImageLoadListener() {
                @Override
                public void onUpdateProgress(boolean isLoadingNow) {

                }

                @Override
                public void onImageLoad(Bitmap bmp) {
                    // A null bitmap means nothing could be shown, so the PhotoView is hidden and
                    // the lblNoImage label appears in its place.
                    if (bmp != null)
                        photoView.setImageBitmap(bmp);
                    else {
                        photoView.setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.lblNoImage).setVisibility(View.VISIBLE);
                    }
                }
            }, App.getInstance());
            // The page view is added to the container and returned as the page key. That is why
            // destroyItem removes it by cast and isViewFromObject compares by identity.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
