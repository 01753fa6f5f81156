/*
 * Shows a filterable list of Option answers, each row with a check or radio icon, an optional
 * image thumbnail and an optional free-text "other" field. Two lists are kept: mOriginalList holds
 * every option, while the superclass holds only the rows currently visible, and every mutating
 * override rebuilds the visible rows through filter(). getView attaches listeners once per
 * inflated row and finds the current option through position tags, because rows are recycled.
 * Focus on the other field is coordinated through selectedItem, editTextSelectionIndex,
 * needShowKeyboard and onEditTextClick, which the focus listener and getView both read and reset.
 * itemClickListener must be assigned before any row with an other field is bound or focused,
 * because getView and the focus listener read it without a null check.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxbeVex.SimpleForms.EditTextBackEvent;
import com.IxbeVex.SimpleForms.EditTextImeBackListener;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Attachment;
import com.IxbeVex.SimpleForms.model.db.DatabaseHelperFactory;
import com.IxbeVex.SimpleForms.model.form.Attach;
import com.IxbeVex.SimpleForms.model.form.Option;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class AdapterAnswersCheck extends ArrayAdapter<Option> {

    final String TAG = "SF_IAdapterAnswersCheck";
    /**
     * Visible position whose other field should hold focus, or -1 for none; getView requests focus
     * for it, and the focus listener resets it to -1 when that field loses focus.
     */
    public int selectedItem = -1;
    /**
     * Caret position saved when a recycled row's field gives up focus, restored on the next focus
     * if it still fits the text; -1 means the caret goes to the end.
     */
    public int editTextSelectionIndex = -1;
    Context context;
    /**
     * Имеется ввиду режим в котором можно выбрать только один елемент списка, радиобокс или чекбокс
     */

    public boolean oneItemSelectionMode = false;

    protected int textViewResourceId;

    /**
     * When false, any focus the other field gains is dropped at once; Done and IME back both set
     * it to false.
     */
    public boolean needShowKeyboard = false;
    /**
     * Cleared before programmatic focus requests so the focus listener does not report the item as
     * selected a second time; the focus listener sets it back to true after every change.
     */
    public boolean onEditTextClick = true;
    InterviewAnswerCheck itemClickListener;


    /**
     * Receives the request to show an option's images; it must be set before an image thumbnail is
     * tapped.
     */
    public Handler QuestionHandler;

    /**
     * Full unfiltered list; positions passed to getItem refer to the filtered rows held by the
     * superclass, not to this list.
     */
    private ArrayList<Option> mOriginalList = new ArrayList<Option>();
    private String filterText = "";
    private LayoutInflater themeInflater ;

    public AdapterAnswersCheck(Context context,
                               int textViewResourceId,
                               LayoutInflater themeInflater) {
        super(context, textViewResourceId);

        this.context = context;
        this.textViewResourceId=textViewResourceId;
        this.themeInflater = themeInflater;
    }

    @Override
    public void add(Option object) {
        mOriginalList.add(object);
        filter();
    }

    @Override
    public void addAll(Collection<? extends Option> collection) {
        mOriginalList.addAll(collection);
        filter();
    }

    @Override
    public void addAll(Option... items) {
        Collections.addAll(mOriginalList, items);
        filter();
    }


    @Override
    public void insert(Option object, int index) {
        mOriginalList.add(index, object);
        filter();
    }

    @Override
    public void remove(Option object) {
        mOriginalList.remove(object);
        filter();
    }

    @Override
    public void clear() {
        mOriginalList.clear();
        filter();
    }

    /**
     * Returns a new array of every option, including those hidden by the filter.
     */
    public Option[] getOriginalList() {
        return mOriginalList.toArray(new Option[0]);
    }

    public void updateFilter(String s) {
        filterText = s;
        filter();
    }

    /**
     * Rebuilds the visible rows from the full list in order. With filter "ab", an option named
     * "Cabin" is kept, an unchecked "Dog" is dropped, and a checked "Dog" is kept with
     * overFiltered set, so getView greys it.
     */
    private void filter() {
        int itemCount = mOriginalList.size();


        // Suppresses a notification on super.clear and on each super.add, so observers get one
        // notifyDataSetChanged at the end.
        super.setNotifyOnChange(false);

        boolean isFilter = !TextUtils.isEmpty(filterText);
        super.clear();
        for (int x = 0; x < itemCount; x++) {
            Option o = mOriginalList.get(x);
            // Reset on every pass so a flag from an earlier filter does not outlive it.
            o.overFiltered = false;
            boolean add = true;
            if (isFilter) {
                // && binds tighter than ||, so the other value is searched only when the option is
                // an "other" option.
                add = containsIgnoreCase(o.getName(), filterText) || o.getOther()
                        && containsIgnoreCase(o.getOtherValue(), filterText);
                // checked options stay visible even when they don't match the filter
                if (!add && o.getChecked()) {
                    add = true;
                    o.overFiltered = true;
                }

            }
            if (add) {
                super.add(o);
            }

        }


        super.setNotifyOnChange(true);
        super.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring test; text1 must not be null, or toLowerCase throws.
     */
    private boolean containsIgnoreCase(String text1, String text2) {
        return text1.toLowerCase().contains(text2.toLowerCase());
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View currentView = convertView;
        final Option option = getItem(position);

        ViewHolder holder;

        if (currentView == null) {
            currentView = themeInflater.inflate(textViewResourceId, parent, false);

            final EditTextBackEvent txtOtherValue = (EditTextBackEvent) currentView.findViewById(R.id.txtOtherValue);

            final ImageView imgMedia = (ImageView) currentView.findViewById(R.id.imgMedia);


            // The row listener reports the tapped position, then moves focus into the other field
            // if the row has one, with onEditTextClick cleared so focusing does not call
            // itemSelected again.
            currentView.findViewById(R.id.itemLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemLayout) {
                    if (itemClickListener != null) {

                        Integer position = (Integer) itemLayout.getTag();
                        itemClickListener.itemSelected(position, false);
                    }
                    if (getItem((Integer) txtOtherValue.getTag()).getOther()) {
                        onEditTextClick = false;
                        txtOtherValue.requestFocusFromTouch();
                    }
                }
            });

            holder = new ViewHolder();
            holder.other = txtOtherValue;
            holder.imgMedia = imgMedia;

            // Stored under a resource key because the plain tag slot holds the row position.
            currentView.setTag(R.id.edittextElement, holder);


            txtOtherValue.addTextChangedListener(new TextWatcher() {


                public void afterTextChanged(Editable arg0) {
                    // Writes back only while the user edits, so the setText calls made during
                    // binding do not alter the option.
                    if (txtOtherValue.isFocused()) {
                        int id = (Integer) txtOtherValue.getTag();
                        Option o = getItem(id);
                        o.setOtherValue(arg0.toString());
                        LogManager.v(TAG, "Set text '" + arg0.toString() + "' to pos: " + id);
                    }
                }


                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            imgMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = (Integer) txtOtherValue.getTag();
                    Option o = getItem(id);
                    ArrayList<Attach> images = (ArrayList<Attach>) o.getImages();
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("Images", images);
                    // Passes the row option's images to QuestionHandler as
                    // QUESTION_ANSWER_SHOW_IMAGE, under the bundle key "Images".
                    Message m = QuestionHandler.obtainMessage(InterviewMainActivity.QUESTION_ANSWER_SHOW_IMAGE);
                    m.setData(b);
                    QuestionHandler.sendMessage(m);
                }
            });


            // Done hides the keyboard and clears needShowKeyboard; returning false still lets the
            // default editor action run.
            txtOtherValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();

                        InputMethodManager inputManager = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        needShowKeyboard = false;
                    }
                    return false;
                }
            });

            txtOtherValue.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent ctrl, String text) {
                    View v = (View) ctrl;
                    v.clearFocus();

                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    needShowKeyboard = false;
                }
            });

            // Gaining focus selects the row unless onEditTextClick was cleared, then either shows
            // the keyboard or drops the focus.
            txtOtherValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Integer id = (Integer) v.getTag();
                    LogManager.v(TAG, String.format("focus change id:%d to %s", id, hasFocus ? "true" : "false"));
                    if (hasFocus) {
                        if (onEditTextClick) {
                            itemClickListener.itemSelected(id, false);

                        }
                        if (needShowKeyboard) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.showSoftInput(v, 0);

                            // With a saved index of 3 and text "12345", the caret goes to 3; with
                            // a saved index of 7, 7 exceeds length 5 and the caret goes to the
                            // end.
                            if (editTextSelectionIndex >= 0 && ((EditText) v).length() >= editTextSelectionIndex) {
                                ((EditText) v).setSelection(editTextSelectionIndex);
                            } else {
                                ((EditText) v).setSelection(((EditText) v).length());
                            }
                        } else {
                            // Focus gained without a keyboard request is released, and the saved
                            // caret is discarded.
                            editTextSelectionIndex = -1;
                            v.clearFocus();

                        }


                    } else {
                        // Losing focus clears the selection only for the selected row, and not
                        // while the field reports tempDetached.
                        if (id == selectedItem && v instanceof EditTextBackEvent
                                && !((EditTextBackEvent) v).tempDetached) {
                            selectedItem = -1;

                            editTextSelectionIndex = -1;

                        }
                    }
                    onEditTextClick = true;
                }
            });


        } else {
            holder = (ViewHolder) currentView.getTag(R.id.edittextElement);
        }
        // The row's plain tag carries the current position for later lookups.
        currentView.setTag(new Integer(position));
        if (option.getImages().size() > 0) {
            holder.imgMedia.setVisibility(View.VISIBLE);

            try {
                // Only the first image is previewed; the attachment is found by its URL, and a
                // missing record or empty local path clears the thumbnail instead.
                Attachment a = DatabaseHelperFactory.GetHelper().getAttachmentDAO().getAttachmentByUrl(option.getImages().get(0).Url);
                if (a != null
                        && a.localPath != null
                        && !TextUtils.isEmpty(a.localPath)) {
                    File nFile = new File(a.localPath);
                    Picasso.with(context).load(nFile)
                            .resizeDimen(R.dimen.answer_image_preview, R.dimen.answer_image_preview)
                            .centerInside()
                            .into(holder.imgMedia);
                } else {
                    // Cancels any pending load into this recycled ImageView so an earlier row's
                    // image cannot arrive after it is cleared.
                    Picasso.with(context).cancelRequest(holder.imgMedia);
                    holder.imgMedia.setImageDrawable(null);
                }
            } catch (SQLException e) {
                // On a database error the thumbnail keeps whatever it last showed.
                LogManager.logError(TAG, "Can't get image on check adapter", e);
            }
        } else {
            holder.imgMedia.setVisibility(View.GONE);
        }


        final TextView lblValue = (TextView) currentView.findViewById(R.id.lblCheckItem);
        lblValue.setText(option.getName());
        // Disabled or pre-checked rows get one colour, rows kept only because they are checked get
        // a second, and all others a third.
        if (option.isDisabled || (option.isPreChecked())) {
            int disabledColor = 0xAAAAAAAA;
            lblValue.setTextColor(disabledColor);
        } else if (option.overFiltered) {

            lblValue.setTextColor(0xFF999999);

        } else {
            lblValue.setTextColor(0xFF333333);
        }

        EditTextBackEvent txtOtherValue = holder.other;
        txtOtherValue.setTag(new Integer(position));

        // A recycled field still focused from another position saves its caret and gives up focus,
        // so focus does not follow the view onto a different option.
        if (position != selectedItem && txtOtherValue.hasFocus()) {
            editTextSelectionIndex = txtOtherValue.getSelectionEnd();
            txtOtherValue.clearFocus();
        }
        if (!option.getOther()) {
            txtOtherValue.setVisibility(View.GONE);
            currentView.setBackgroundResource(0);
        } else {
            final String val = option.getOtherValue();

            // Setting the text only when it differs keeps the caret and avoids needless watcher
            // calls.
            if (!val.equals(txtOtherValue.getText().toString())) {
                txtOtherValue.setText(val);
            }


            txtOtherValue.setVisibility(View.VISIBLE);

            if (option.isOtherNumber()) {
                txtOtherValue.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                txtOtherValue.setKeyListener(DigitsKeyListener.getInstance("0123456789-+,."));

                // Numeric input accepts digits, signs, commas and periods; with otherMax 5 up to 7
                // characters fit.
                txtOtherValue.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(option.getOtherMax() + 2)
                });
            } else {
                txtOtherValue.setRawInputType(InputType.TYPE_CLASS_TEXT);
                txtOtherValue.setKeyListener(TextKeyListener.getInstance());
                // An empty filter array removes a length limit left over from an earlier numeric
                // binding of this view.
                txtOtherValue.setFilters(new InputFilter[0]);
            }
            // The error background appears only while runtime validation is on and the option is
            // both checked and has an invalid other value.
            if (itemClickListener.showValidationRunTime && option.getChecked() && option.isOtherInvalid()) {
                currentView.setBackgroundColor(context.getResources().getColor(R.color.redError));
            } else {
                currentView.setBackgroundResource(0);
            }


            final LinearLayout otherPanel = (LinearLayout) currentView.findViewById(R.id.pnlTextOther);


            // Runs after a short delay so the widths are measured: in a 400 px panel, a 250 px
            // label exceeds 200 and the panel stacks vertically.
            txtOtherValue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lblValue.getWidth() > otherPanel.getWidth() * 0.5) {
                        if (otherPanel.getOrientation() != LinearLayout.VERTICAL) {
                            otherPanel.setOrientation(LinearLayout.VERTICAL);
                        }
                    } else {
                        if (otherPanel.getOrientation() != LinearLayout.HORIZONTAL) {
                            otherPanel.setOrientation(LinearLayout.HORIZONTAL);
                        }
                    }

                }
            }, 10);

        }


        // Restores focus to the selected row's field when it is bound, without reporting the
        // selection again.
        if (position == selectedItem && !txtOtherValue.hasFocus()) {
            onEditTextClick = false;
            txtOtherValue.requestFocusFromTouch();
        }


        ImageView imgSelected = (ImageView) currentView.findViewById(R.id.imgSelected);
        // Radio icons are used in single-choice mode, check boxes otherwise.
        if (option.getChecked()) {
            imgSelected.setImageResource(oneItemSelectionMode ? R.drawable.btn_radio_on : R.drawable.btn_check_on);
        } else {
            imgSelected.setImageResource(oneItemSelectionMode ? R.drawable.btn_radio_off : R.drawable.btn_check_off);
        }


        return currentView;
    }


    /**
     * Caches the views that the listeners wired at inflation also use, so recycled rows skip those
     * lookups.
     */
    class ViewHolder {
        EditTextBackEvent other;
        ImageView imgMedia;

    }


}
