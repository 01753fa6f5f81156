/*
 * Binds a numeric field definition to a document's stored answer, keeping the number as the user's
 * text with a comma or dot decimal rather than a parsed value. validateAnswer checks input and
 * records a localized message for getLastValidationError, while setAnswer creates, updates or
 * drops the Answer record. Min and max are parsed once in the constructor and reused by
 * validation. CompareAnswer and populateSubstitutions turn the stored text into condition results
 * and substitution values; makeSubstitutions fills the labels that getJsonQuestion sends.
 */
package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.App;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.DigitalField;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.BigDecimalExpressionEval;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class DigitalQuest implements IQuestItem, IAnswerControl<String> {
    private static final String TAG = "SF_DigitalQuest";

    DigitalField field;
    Document document;
    Answer answer;

    protected String Label;
    protected String RichLabel;
    protected String Comment;
    protected String RichComment;
    protected BigDecimal max;
    protected BigDecimal min;
    private HtmlQuest htmlViewInfo;
    private String validationErrorMessage = "";
    protected List<String> errorMessages;

    public DigitalQuest(Answer answer, DigitalField field, Document document) {
        this.answer = answer;
        this.field = field;
        this.document = document;
        // Bounds come from the field as strings; a non-numeric one makes new BigDecimal throw
        // here, and null leaves that side unbounded.
        max = field.getMax() != null ? new BigDecimal(field.getMax()) : null;
        min = field.getMin() != null ? new BigDecimal(field.getMin()) : null;
    }

    public String getLabel() {
        return Label;
    }

    public String getRichLabel() {
        return RichLabel;
    }

    public String getComment() {
        return Comment;
    }

    public String getRichComment() {
        return RichComment;
    }

    public Boolean isAnswered() {
        return answer != null;
    }

    public Boolean isNotEmpty() {
        return field.getNotEmpty();
    }

    public IField getField() {
        return field;
    }
    public String getId(){
        return field.getId();
    }

    public Integer getDecimalPlaces() {
        return field.getDecimalPlaces();
    }

    public boolean allowNegative() {
        return field.isAllowNegative();
    }

    public String getUnits() {
        return field.getUnits();
    }

    public BigDecimal getMax() {
        return max;
    }

    public BigDecimal getMin() {
        return min;
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        // Raw stored text, without reformatting.
        return answer==null ? null : answer.getValue();
    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    public String getAnswer() {
        return answer == null ? null : answer.getValue();
    }

    public Answer getAnswerForBD() {
        return answer;
    }

    public void fillRandom() {
        // Seeded by the current time; stores a float in [0, 1) as text straight through setAnswer,
        // without validateAnswer.
        setAnswer(String.valueOf(new Random(new Date().getTime()).nextFloat()));
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel model = new jsonModel();
        model.name = Label;
        model.comment = Comment;
        model.richName = RichLabel;
        model.richComment = RichComment;
        // null when unanswered; Gson leaves null fields out of its output by default.
        model.Value = getAnswer();
        return new Gson().toJson(model);
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            jsonRepresentation model = new Gson().fromJson(json, jsonRepresentation.class);
            // A missing Value key gives null, which clears the answer; the text is not validated
            // here.
            setAnswer(model.Value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private class jsonRepresentation {
        private String Value;
    }

    private class jsonModel {
        private String name;
        private String comment;
        private String richName;
        private String richComment;
        private String Value;
    }

    @Override
    public void updateSearch(String searchString) {

    }

    @Override
    public void populateSubstitutions(HashMap<String, String> subs, FillOptionLog fillOptionLog) {
        String unit;
        if (TextUtils.isEmpty(field.getUnits()))
            unit = "";
        else
            unit = " " + field.getUnits();
        // Any @ in the value becomes the HTML entity &#64; under both keys.
        String number = answer == null ? "" : answer.getValue().replaceAll("@", "&#64;");
        // E.g. value 5 with units kg gives text "5 kg" and digit "5"; the unit part is dropped
        // when units are empty, and text stays empty for an empty number.
        subs.put("text", TextUtils.isEmpty(number) ? "" : number + unit);
        subs.put("digit", number);
    }

    public Boolean setAnswer(String value) {
        if (value == null) {
            // null drops the record reference, so isAnswered becomes false, whereas an empty
            // string would be stored.
            answer = null;
            return true;
        }
        if (answer == null) {
            answer = new Answer(UUID.randomUUID().toString(), document.getId(), field.getId(), value);
        } else {
            answer.setValue(value);
        }
        return true;
    }

    public boolean validateAnswer(String str) {
        // The message is set before each check so that, on a false return, it describes the check
        // that failed; after a true return it carries no meaning.
        validationErrorMessage = App.getResourceString(R.string.number_required);
        if (TextUtils.isEmpty(str))
            return !field.getNotEmpty();

        validationErrorMessage = App.getResourceString(R.string.input_number);
        // Optional sign, digits, at most one comma or dot, then at least one digit: "3,50" and
        // ".5" pass, "5." and "1e3" fail.
        if (!str.matches("[-+]?\\d*[,\\.]?\\d+"))
            return false;

        // The comma becomes a dot because BigDecimal accepts only a dot.
        BigDecimal value = new BigDecimal(str.replace(',', '.'));

        validationErrorMessage = App.getResourceString(R.string.input_positive_number);

        if (value.signum() < 0 && !allowNegative())
            return false;

        if (min != null && value.compareTo(min) < 0) {
            // Shows the bound as written in the field, not the parsed BigDecimal.
            validationErrorMessage = String.format(App.getResourceString(R.string.number_small_format), field.getMin());
            return false;
        }

        if (max != null && value.compareTo(max) > 0) {
            validationErrorMessage = String.format(App.getResourceString(R.string.number_big_format), field.getMax());
            return false;
        }

        // Truncating to the allowed places changes the value only when extra non-zero digits
        // exist: with 2 places 3.456 becomes 3.45 and fails, while 3.450 equals 3.45 under
        // compareTo, which ignores scale, and passes.
        if (value.compareTo(value.setScale(getDecimalPlaces(), BigDecimal.ROUND_DOWN)) != 0) {
            if (getDecimalPlaces() == 0)
                validationErrorMessage = App.getResourceString(R.string.integer_number_required);
            else {
                validationErrorMessage = String.format(App.getResourceString(R.string.long_decimal_part_format), getDecimalPlaces());
            }
            return false;
        }
        return true;
    }

    public String getLastValidationError() {
        return validationErrorMessage;
    }

    @Override
    public boolean hasHtmlView() {
        return htmlViewInfo != null;
    }

    @Override
    public HtmlQuest getHtmlView() {
        return htmlViewInfo;
    }

    @Override
    public void setHtmlViewInfo(HtmlQuest view) {
        htmlViewInfo = view;
    }


    // operator: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=
    public boolean CompareAnswer(int operator, String expression) {
        String answerValue = getAnswer();
        // An empty answer or expression makes every operator false.
        if (TextUtils.isEmpty(answerValue) || TextUtils.isEmpty(expression)) return false;
        try {
            BigDecimal a = new BigDecimal(answerValue.replace(',', '.'));
            // The right side goes through the expression evaluator after the same comma-to-dot
            // change; e.g. answer "12,5", expression "12", operator 2 gives 12.5 > 12, true.
            BigDecimal b = new BigDecimalExpressionEval().evaluate(expression.replace(',', '.'));

            switch (operator) {
                case 0:
                    return a.compareTo(b) == 0;
                case 1:
                    return a.compareTo(b) != 0;
                case 2:
                    return a.compareTo(b) > 0;
                case 3:
                    return a.compareTo(b) >= 0;
                case 4:
                    return a.compareTo(b) < 0;
                case 5:
                    return a.compareTo(b) <= 0;
                default:
                    return false;
            }
        } catch (Exception ex) {

            // Any parse or evaluation error is logged and treated as a false condition.
            LogManager.e(TAG, "Compare digital answer", ex);
            return false;
        }
    }

    @Override
    public void makeSubstitutions(SubstitutionManager manager) {
        Label = manager.getText(field.getLabel());
        RichLabel = manager.getText(field.getRichLabel());
        Comment = manager.getText(field.getComment());
        RichComment = manager.getText(field.getRichComment());
    }

    @Override
    public void setLogicalValidationErrors(List<String> errors) {
        errorMessages = errors;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> addToLog) {

    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }
}
