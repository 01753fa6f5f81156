/*
 * Binds a date field definition to a document's stored answer, keeping the date as text that
 * DateMethods writes and reads with the same flag. setAnswer and setJsonAnswer create an Answer
 * record on first use and otherwise rewrite its value; getAnswer, getAnswerText and CompareAnswer
 * parse that text back. makeSubstitutions must run before the labels or getJsonQuestion give
 * anything but null. Condition logic calls CompareAnswer with a numeric operator code.
 */
package com.IxbeVex.SimpleForms.model;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.DateField;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class DateQuest implements IQuestItem, IAnswerControl<Date> {
    DateField dateField;
    Document document;
    Answer answer;
    protected List<String> errorMessages;
    private HtmlQuest htmlViewInfo;

    protected String Label;
    protected String RichLabel;
    protected String Comment;
    protected String RichComment;
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = this.getClass().getSimpleName();

    public DateQuest(Answer answer, DateField dateField, Document document) {
        this.answer = answer;
        this.dateField = dateField;
        this.document = document;
    }

    public Date getAnswer() {
        // An empty stored value means no date; any failure, including a missing answer record or
        // unparsable text, is logged and yields null.
        try {
            if (answer.getValue().equals(""))
                return null;
            return DateMethods.parseDate(answer.getValue(), true);
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in getAnswer!", ex);
            return null;
        }
    }

    public Boolean setAnswer(Date date) {

        try {
            // A null date is stored as an empty string on the existing or new record rather than
            // removing it, so isAnswered stays true afterwards.
            final String answerValue = date == null ? "" : DateMethods.printDate(date, true);
            if (this.answer == null) {
                // The first answer gets a fresh random id and is tied to this document and field.
                this.answer = new Answer(UUID.randomUUID().toString(), document.getId(), dateField.getId(), answerValue);
            } else {
                this.answer.setValue(answerValue);
            }
            return true;
        } catch (Exception ex) {
            LogManager.e(TAG, "Error in setAnswer!", ex);
            return false;
        }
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
        // Only checks that a record exists, not that its value is non-empty.
        return answer != null;
    }

    public Boolean isNotEmpty() {
        return dateField.getNotEmpty();
    }

    public IField getField() {
        return dateField;
    }

    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    public Answer getAnswerForBD() {
        return answer;
    }

    public void fillRandom() {
        Random random = new Random();
        final int firstLevel = 551880000;
        final int secondLevel = 473040000;
        // nextInt(secondLevel) gives 0 to 473039999, so value lies in 551880000..1024919999 ms
        // after the epoch; the int sum stays below Integer.MAX_VALUE.
        long value = firstLevel + random.nextInt(secondLevel);
        setAnswer(new Date(value));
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
        // The stored text is sent as is, or an empty string when no record exists.
        model.Value = answer == null ? "" : answer.getValue();
        return new Gson().toJson(model);
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            // Read through the base type, so only the Value key matters; malformed JSON throws and
            // the method returns false.
            jsonRepresentation model = new Gson().fromJson(json, jsonRepresentation.class);
            Date date = null;
            try {
                // An unparsable Value is only printed, so date stays null, setAnswer stores an
                // empty value, and the call still reports success.
                date = DateMethods.parseDate(model.Value, true);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            setAnswer(date);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void updateSearch(String searchString) {

    }

    @Override
    public void populateSubstitutions(HashMap<String, String> subs, FillOptionLog fillOptionLog) {
        // Raw stored text, not reformatted, under the single key text.
        subs.put("text", answer == null ? "" : answer.getValue());
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        Date dt = getAnswer();
        // Parsing and then printing normalises the stored text; an empty or unreadable value
        // yields null.
        return dt == null ? null : DateMethods.printDate(dt, true);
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

    private static class jsonRepresentation {
        protected String Value;
    }

    /**
     * Extends jsonRepresentation so the Value key it writes is the same one setJsonAnswer reads
     * back.
     */
    private static class jsonModel extends jsonRepresentation {
        private String name;
        private String comment;
        private String richName;
        private String richComment;

    }

    @Override
    public void makeSubstitutions(SubstitutionManager manager) {
        Label = manager.getText(dateField.getLabel());
        RichLabel = manager.getText(dateField.getRichLabel());
        Comment = manager.getText(dateField.getComment());
        RichComment = manager.getText(dateField.getRichComment());
    }

    @Override
    public void setLogicalValidationErrors(List<String> errors) {
        errorMessages = errors;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    // operator: 0 ==, 1 !=, 2 >, 3 >=, 4 <, 5 <=
    public boolean CompareAnswer(int operator, String expression){
        Date answerValue = getAnswer();
        try {
            // A missing date or empty expression makes every operator false, including !=.
            if (answerValue == null || TextUtils.isEmpty(expression)) return false;
            // The expression must use the same format as stored answers; e.g. operator 3 with
            // equal dates returns true.
            Date compareValue = DateMethods.parseDate(expression, true);
            switch (operator) {
                case 0:
                    return answerValue.compareTo(compareValue) == 0;
                case 1:
                    return answerValue.compareTo(compareValue) != 0;
                case 2:
                    return answerValue.compareTo(compareValue) > 0;
                case 3:
                    return answerValue.compareTo(compareValue) >= 0;
                case 4:
                    return answerValue.compareTo(compareValue) < 0;
                case 5:
                    return answerValue.compareTo(compareValue) <= 0;
                default:
                    return false;
            }
        }
        catch (ParseException e){
            // Only parse failures are caught here; the log names the field and the document's
            // order id.
            LogManager.logError(TAG, "Date condition error at field " + getField().getId() + ", orderId: " + document.getOrderId(), e);
            return false;
        }
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> addToLog) {

    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }
}
