/*
 * Shows a read-only list of a stored document's answered questions, each with its answer text, an
 * audio marker and photo thumbnails. onCreate loads the document by the id passed in the intent
 * and parses its fill-option log from JSON into a map keyed by field id. It then turns each
 * answered item into a SimpleAnswer. AnswerAdapter binds those rows into recycled list item views
 * and builds thumbnails that open a picture viewer at the tapped index. Any exception while
 * building the list is logged and no adapter is set.
 */
package com.IxbeVex.SimpleForms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.View.photo.PictureViewActivity;
import com.IxbeVex.SimpleForms.model.FillOptionLog;
import com.IxbeVex.SimpleForms.model.FullDocument;
import com.IxbeVex.SimpleForms.model.FullDocumentManager;
import com.IxbeVex.SimpleForms.model.IQuestItem;
import com.IxbeVex.SimpleForms.model.db.Photo;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnswerViewerActivity extends BaseActivity {

    /**
     * Intent extra key under which callers pass the id of the document to show; read once in
     * onCreate.
     */
    public static final String EXTRA_DOCUMENT_ID = "EXTRA_DOCUMENT_ID";

    private FullDocument fullDocument;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so every view inflated for
        // this screen picks it up.
        CurrentAppTheme = App.getInstance().CurrentTheme;
        setTheme(CurrentAppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_answer_viewer);


        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String documentId = getIntent().getStringExtra(EXTRA_DOCUMENT_ID);

        setCustomTitle(getString(R.string.form_answers_viewer_title));

        try {
            fullDocument = FullDocumentManager.getInstance().constructFromDocumentInBD(documentId);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type List<FillOptionLog>, so Gson
            // builds FillOptionLog elements rather than untyped maps.
            Type fillOptionLogType = new TypeToken<List<FillOptionLog>>() {
            }.getType();
            List<FillOptionLog> FillOptionLogList = gson.fromJson(fullDocument.getDocument().getFillOptionLog(), fillOptionLogType);

            // Logs are indexed by field id; if two entries share an id, the later one replaces the
            // earlier.
            HashMap<String, FillOptionLog> logHashMap = new HashMap<>();
            for (FillOptionLog log : FillOptionLogList) {
                logHashMap.put(log.getFieldId(), log);
            }
            List<SimpleAnswer> answerList = new ArrayList<>();
            for (IQuestItem item : fullDocument.getAnsweredQuestions(logHashMap)) {
                IField field = item.getField();
                FillOptionLog log = logHashMap.get(field.getId());
                // Fields with no stored log get a fresh empty FillOptionLog, so getAnswerText is
                // never handed null from this loop.
                if (log == null) {
                    log = new FillOptionLog(field.getId());
                }
                SimpleAnswer answer = new SimpleAnswer();
                String question = item.getLabel();
                String answerText = item.getAnswerText(log);
                answer.setQuestion(question);
                // A null answer text is shown as the localized empty-answer placeholder instead.
                answer.setAnswer(answerText == null ? getString(R.string.question_answer_empty) : answerText);
                // The audio icon is shown only when recording is on and audio is not hidden:
                // recordAudio true with hiddenAudio false gives true, while hiddenAudio true gives
                // false whatever recordAudio is.
                boolean isAudio = !field.getHiddenAudio() && field.getRecordAudio();
                answer.setAudio(isAudio);
                answer.setAddedPhotoList(fullDocument.getPhotos(field.getId()));
                answerList.add(answer);
            }
            AnswerAdapter answerAdapter = new AnswerAdapter(this, answerList);
            final ListView answerListView = (ListView) findViewById(R.id.answeList);
            answerListView.setAdapter(answerAdapter);
        } catch (Exception ex) {

            // Loading, parsing and row building all fall here; since the adapter is set last, a
            // failure leaves the list view without one.
            LogManager.writeLog("Form view answer building error", ex);
        }
    }

    @Override
    public int getAuthActivityType() {
        return 1;
    }

    private static class AnswerAdapter extends ArrayAdapter<SimpleAnswer> {
        private final LayoutInflater inflater;


        public AnswerAdapter(Context context, List<SimpleAnswer> objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view creation.
            super(context, 0, objects);
            // Wrapping the context in the app's current theme makes rows inflate with the same
            // theme as the activity.
            inflater = LayoutInflater
                    .from(new ContextThemeWrapper(context, App.getInstance().CurrentTheme));

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row: its child views are looked up once and cached in
            // a ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.answer_viewer_list_item, null);
                holder = new ViewHolder();
                holder.audioIcon = (ImageView) convertView
                        .findViewById(R.id.audioImg);
                holder.questText = (TextView) convertView
                        .findViewById(R.id.questText);
                holder.answerText = (TextView) convertView
                        .findViewById(R.id.answerText);
                holder.photoContainer = (LinearLayout) convertView.findViewById(R.id.photoContent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final SimpleAnswer answer = getItem(position);
            holder.audioIcon.setVisibility(answer.isAudio() ? View.VISIBLE : View.GONE);
            holder.questText.setText(answer.getQuestion());
            holder.answerText.setText(answer.getAnswer());
            // Thumbnails are rebuilt on every bind because a recycled row may still hold another
            // answer's photos.
            generatePhotoViews(holder, answer);

            return convertView;
        }

        private void generatePhotoViews(ViewHolder holder, final SimpleAnswer answer) {
            if (answer.getAddedPhotoList().size() > 0) {
                holder.photoContainer.setVisibility(View.VISIBLE);
                // Clears thumbnails left over from the row's previous binding before adding this
                // answer's.
                holder.photoContainer.removeAllViews();

                // One listener serves every thumbnail of this answer; it learns which one was
                // tapped from the view's tag.
                View.OnClickListener photoClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), PictureViewActivity.class);
                        intent.putParcelableArrayListExtra("ARRAY_ADDED_PHOTO", answer.getAddedPhotoList());
                        // The tag is the Integer index set in the loop below; the viewer gets the
                        // whole photo list plus that index, with EDIT_MODE false for viewing only.
                        intent.putExtra("index", (Integer) v.getTag());
                        intent.putExtra("EDIT_MODE", false);
                        getContext().startActivity(intent);
                    }
                };

                // Each thumbnail's tag is its position, so three photos get tags 0, 1 and 2.
                for (int i = 0, count = answer.getAddedPhotoList().size(); i < count; i++) {
                    AddedPhoto addedPhoto = answer.getAddedPhotoList().get(i);
                    ImageView imgView = new ImageView(getContext());
                    imgView.setPadding(2, 2, 2, 2);
                    holder.photoContainer.addView(imgView);
                    imgView.setTag(i);
                    imgView.setOnClickListener(photoClickListener);
                    // Each file is scaled to fit a preview_photo_size square, with centerInside
                    // keeping its aspect ratio.
                    Picasso.with(getContext()).load(new File(addedPhoto.getPath()))
                            .resizeDimen(R.dimen.preview_photo_size, R.dimen.preview_photo_size)
                            .centerInside().into(imgView);
                }
            } else {
                // With no photos the container is emptied and hidden so a recycled row shows no
                // stale thumbnails.
                holder.photoContainer.removeAllViews();
                holder.photoContainer.setVisibility(View.GONE);
            }


        }

        /**
         * Child views of one row, cached in the row's tag to skip repeated findViewById calls.
         */
        private class ViewHolder {
            ImageView audioIcon;
            TextView questText;
            TextView answerText;
            LinearLayout photoContainer;
        }
    }

    /**
     * Plain row model filled in onCreate and read by AnswerAdapter.
     */
    private static class SimpleAnswer {
        private String question;
        private String answer;
        /**
         * Starts empty and is never replaced; setAddedPhotoList appends to it, so calling it twice
         * keeps both sets of photos.
         */
        private final ArrayList<AddedPhoto> addedPhotoList = new ArrayList<>();
        private boolean isAudio = false;

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getAnswer() {
            return answer;
        }

        public void setAnswer(String answer) {
            this.answer = answer;
        }

        /**
         * Returns the live list itself, which the click listener hands to the picture viewer as
         * parcelable extras.
         */
        public ArrayList<AddedPhoto> getAddedPhotoList() {
            return addedPhotoList;
        }

        /**
         * Each Photo is converted through AddedPhoto.convertFromPhoto and appended in the order
         * given.
         */
        public void setAddedPhotoList(List<Photo> photoList ) {
            for(Photo photo : photoList){
                this.addedPhotoList.add(AddedPhoto.convertFromPhoto(photo));
            }
        }

        public boolean isAudio() {
            return isAudio;
        }

        public void setAudio(boolean audio) {
            isAudio = audio;
        }
    }
}
