/*
 * Model of a free-text field: a String answer, length bounds, a barcode-scan flag and an optional
 * regular expression with its message. The length getters return derived bounds when the stored
 * values are zero. getRegexpPattern compiles the expression lazily, and if compilation fails it
 * changes regexpMessage and lengthMax, so read those after requesting the pattern to get the
 * adjusted values.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.util.List;
import java.util.regex.Pattern;

public class TextField extends BaseField implements IField<String> {

    //region Приватные поля
    private int lengthMin;

    private int lengthMax;

    private boolean scanBarCode; // ввод с помощью сканера штрих-кодов

    private String regexp;

    private String regexpMessage;

    private String value = null; // введённое значение

    /**
     * Filled on the first getRegexpPattern call that has a non-empty regexp, then reused, even if
     * setRegexp later stores a different expression.
     */
    private Pattern mRegexPattern;


    //endregion

    public TextField() {
    }

    public TextField(String id, String label, Boolean notEmpty, int lengthMin, int lengthMax,
                     FieldType type, String comment, Boolean recordAudio, List<Transition> transitions) {
        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Comment = comment;
        this.RecordAudio = recordAudio;
        this.Transition = transitions;
        this.lengthMin = lengthMin;
        this.lengthMax = lengthMax;
    }

    //region IField
    @Override
    public boolean allowFastFill() {
        return false;
    }
    //endregion

    //region Геттеры
    public String getLabel() {
        return Label;
    }

    public Boolean getNotEmpty() {
        return NotEmpty;
    }

    public FieldType getType() {
        return Type;
    }

    public String getComment() {
        return Comment;
    }

    public Boolean getRecordAudio() {
        return RecordAudio;
    }

    public List<Transition> getTransitions() {
        return Transition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getLengthMin() {
        // Reports 1 only when both bounds are zero and the field is required, so a required field
        // with no limits needs at least one character. For example, lengthMin 0 with lengthMax 50
        // still returns 0.
        if(lengthMin == 0 && NotEmpty && lengthMax == 0){
            return 1;
        }

        return lengthMin;
    }

    public void setLengthMin(int lengthMin) {
        this.lengthMin = lengthMin;
    }

    public int getLengthMax() {
        // On a required field, an unset maximum reads as 9999. On an optional field, a zero
        // maximum is returned as 0.
        if(lengthMax == 0 && NotEmpty){
            return 9999;
        }

        return lengthMax;
    }

    public void setLengthMax(int lengthMax) {
        this.lengthMax = lengthMax;
    }

    public boolean isScanBarCode() {
        return scanBarCode;
    }

    public void setScanBarCode(boolean scanBarCode) {
        this.scanBarCode = scanBarCode;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    public void setRegexpMessage(String regexpMessage) {
        this.regexpMessage = regexpMessage;
    }

    public String getRegexp() {
        return regexp;
    }

    public String getRegexpMessage() {
        return regexpMessage;
    }

    public Pattern getRegexpPattern() {
        if(mRegexPattern == null && !TextUtils.isEmpty(regexp)){
            try {
                mRegexPattern = Pattern.compile(regexp);
            } catch (Exception e) {
                LogManager.logError("SF_TextField",
                        "regexp pattern compile error", e);
                // Replaces the expression that failed to compile, so a non-null pattern is still
                // returned and cached.
                mRegexPattern = Pattern.compile("^!");
                // Appends the localized wrong-regexp text and treats a null message as empty.
                regexpMessage = (regexpMessage == null ? "" : regexpMessage)
                        + App.getResourceString(R.string.wrong_regexp);
                // A zero maximum stays zero, so the 9999 rule in getLengthMax still applies.
                // Because the cache is now set, this branch and the message append run once per
                // instance.
                if(lengthMax != 0){
                    lengthMax++;
                }
            }
        }
        return mRegexPattern;
    }
    //endregion


}
