/*
 * Shows a list of NumberFieldOption answers, each with a label, a check or radio icon and, for
 * exact options, a text field whose trimmed contents are stored back through setExactValue.
 * Tapping a row, or tapping its field while it is unfocused, reports the row's position to
 * itemClickListener.itemSelected. Which field may take focus is decided by
 * itemClickListener.currentOtherValuePosition: only the row at that position is made focusable and
 * focused, and the Done action or the IME back key resets it to -1. needShowKeyboard is a one-shot
 * flag, consumed the next time a field is focused.
 */
package com.IxbeVex.SimpleForms.Interview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.IxbeVex.SimpleForms.model.form.NumberFieldOption;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

public class AdapterAnswersNumber extends ArrayAdapter<NumberFieldOption> {

    final String TAG = "SF_IAdapterAnswersNumber";

    /**
     * Имеется ввиду режим в котором можно выбрать только один елемент списка, радиобокс или чекбокс
     */
    public boolean oneItemSelectionMode = true;

    protected int textViewResourceId;
    /**
     * Set to request the keyboard; cleared as soon as it has been shown.
     */
    public boolean needShowKeyboard = false;
    /**
     * Must be non-null before an exact option is bound, because getView reads
     * currentOtherValuePosition from it without a check.
     */
    InterviewAnswerNumber itemClickListener;
    Context context;
    private LayoutInflater themeInflater ;
    public AdapterAnswersNumber(Context context,
                                int textViewResourceId,
                                LayoutInflater themeInflater) {
        super(context, textViewResourceId);

        this.context = context;
        this.textViewResourceId = textViewResourceId;
        this.themeInflater = themeInflater;
    }

    /**
     * Метод рисует строку списка
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Listeners are attached only when a row is inflated; they read the row position from tags
        // that are refreshed on every bind.
        NumberFieldOption option = getItem(position);
        View currentView = convertView;
        if (currentView == null) {
            currentView = themeInflater.inflate(textViewResourceId, parent, false);

            currentView.findViewById(R.id.itemLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        Integer position = (Integer) v.getTag();
                        itemClickListener.itemSelected(position);
                    }
                }
            });

            EditTextBackEvent txtOtherValue = (EditTextBackEvent) currentView.findViewById(R.id.txtOtherValue);
            // A tap on an unfocused field selects its row, since the field is not focusable unless
            // its row is already the current one.
            txtOtherValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!v.isFocused()) {
                        if (itemClickListener != null) {
                            Integer position = (Integer) v.getTag();
                            itemClickListener.itemSelected(position);
                        }
                    }
                }
            });

            txtOtherValue.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Runs on every change, including setText during binding, and stores the trimmed
                // text on the option at the field's tagged position.
                public void afterTextChanged(Editable arg0) {

                    int id = (Integer) txtOtherValue.getTag();
                    NumberFieldOption o = getItem(id);
                    o.setExactValue(arg0.toString().trim());
                }
            });

            // Clearing currentOtherValuePosition makes the next bind leave this field
            // non-focusable.
            txtOtherValue.setOnEditTextImeBackListener(new EditTextImeBackListener() {
                @Override
                public void onImeBack(EditTextBackEvent ctrl, String text) {
                    if (itemClickListener != null) {
                        itemClickListener.currentOtherValuePosition = -1;
                    }
                    InputMethodManager inputManager = (InputMethodManager)
                            context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(ctrl.getWindowToken(), 0);
                }
            });
            txtOtherValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        if (itemClickListener != null) {
                            itemClickListener.currentOtherValuePosition = -1;
                        }
                        InputMethodManager inputManager = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
        currentView.setTag(new Integer(position));


        final TextView lblValue = (TextView) currentView.findViewById(R.id.lblCheckItem);

        lblValue.setText(option.name);

        EditText txtOtherValue = (EditText) currentView.findViewById(R.id.txtOtherValue);
        txtOtherValue.setTag(new Integer(position));
        if (!option.isExact) {
            txtOtherValue.setVisibility(View.GONE);
        } else {
            // Text is replaced only when it differs, so the caret and the watcher are not
            // disturbed when nothing changed.
            if(!txtOtherValue.getText().toString().equals(option.getExactValue())) {
                txtOtherValue.setText(option.getExactValue());
            }


            txtOtherValue.setVisibility(View.VISIBLE);
            // Only the current row's field is made focusable and focused; all other fields are
            // made non-focusable.
            if (itemClickListener.currentOtherValuePosition == position) {
                if (!txtOtherValue.isFocused()) {
                    txtOtherValue.setFocusable(true);
                    txtOtherValue.setFocusableInTouchMode(true);
                    LogManager.v(TAG,"Set focus enable");

                    // Deferred through the view's message queue so focus is requested after this
                    // bind returns; the caret is put at the end of the text.
                    txtOtherValue.post(new Runnable() {
                        @Override
                        public void run() {
                            txtOtherValue.requestFocusFromTouch();
                            txtOtherValue.setSelection(txtOtherValue.length());
                            if (needShowKeyboard) {
                                InputMethodManager inputManager = (InputMethodManager)
                                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // SHOW_FORCED is passed to the keyboard request, and the flag is
                                // cleared so later binds do not reopen the keyboard.
                                inputManager.showSoftInput(txtOtherValue, InputMethodManager.SHOW_FORCED);
                                needShowKeyboard = false;
                            }
                        }
                    });


                }
            } else {
                txtOtherValue.setFocusable(false);
                txtOtherValue.setFocusableInTouchMode(false);
            }
            final LinearLayout otherPanel = (LinearLayout) currentView.findViewById(R.id.pnlTextOther);


            // After a short delay for measuring, the panel stacks vertically when the label is
            // wider than half the panel, and horizontally otherwise.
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


        ImageView imgSelected = (ImageView) currentView.findViewById(R.id.imgSelected);
        // Radio icons are used in single-choice mode, which is on by default here; check boxes
        // otherwise.
        if (option.isChecked) {
            imgSelected.setImageResource(oneItemSelectionMode ? R.drawable.btn_radio_on : R.drawable.btn_check_on);
        } else {
            imgSelected.setImageResource(oneItemSelectionMode ? R.drawable.btn_radio_off : R.drawable.btn_check_off);
        }


        return currentView;
    }


}
