/*
 * Holds one free-text question: the TextField definition, the stored Answer for it and the
 * Document that owns that answer. The display texts stay null until makeSubstitutions resolves
 * them through a SubstitutionManager, so it must run before the label getters or getJsonQuestion
 * give anything useful. Answers arrive through setAnswer, setJsonAnswer or fillRandom, which
 * create the Answer when none exists and otherwise edit it in place. getAnswerForBD hands out that
 * same object for storage, while validateAnswer and CompareAnswer only read the text.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.TextField;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class TextQuest implements IQuestItem, IAnswerControl<String> {
    /**
     * The four display texts are written only by makeSubstitutions.
     */
    protected String Label;
    protected String RichLabel;
    protected String Comment;
    protected String RichComment;
    protected List<String> errorMessages;
    /**
     * Null means the question has no HTML view, which is exactly what hasHtmlView tests.
     */
    private HtmlQuest htmlViewInfo;

    Answer answer;
    TextField textField;
    Document document;

    public TextQuest(Answer answer, TextField textField, Document document)
    {
        this.answer = answer;
        this.textField = textField;
        this.document = document;
    }

    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public String getRichLabel() {
        return RichLabel;
    }

    @Override
    public String getComment() {
        return Comment;
    }

    @Override
    public String getRichComment() {
        return RichComment;
    }

    @Override
    public Boolean isAnswered() {
        return this.answer != null;
    }

    @Override
    public Boolean isNotEmpty() {
        return textField.getNotEmpty();
    }

    @Override
    public IField getField() {
        return this.textField;
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        // An unanswered question yields null here, whereas getAnswer gives "".
        return answer == null ? null : answer.getValue();
    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public String getAnswer() {
        return answer == null ? "" : answer.getValue();
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
    }

    @Override
    public void fillRandom() {
        // Goes through setAnswer, so a new Answer record is created when none exists yet.
        setAnswer(Interview.getRandomString());
    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel model = new jsonModel();
        model.name = Label;
        model.comment = Comment;
        model.richName = RichLabel;
        model.richComment = RichComment;
        // Because getAnswer is used, an unanswered question is written as an empty string and Gson
        // does not drop the key as it would for null.
        model.Value = getAnswer();
        Gson gson = new Gson();
        return gson.toJson(model);
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            Gson gson = new Gson();
            jsonRepresentation rep = gson.fromJson(json, jsonRepresentation.class);
            setAnswer(rep.Value);
            return true;
        } catch (Exception ex) {ex.printStackTrace(); return false;}
    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        // Every @ is written as the HTML entity &#64;. An unanswered question contributes "".
        substitutions.put("text", answer == null ? "" : answer.getValue().replaceAll("@", "&#64;"));
    }

    @Override
    public Boolean setAnswer(String value) {
        if(value == null){
            answer = null;
            return true;
        }
        if(answer == null)
            answer = new Answer(UUID.randomUUID().toString(), document.getId(), textField.getId(), value);
        else
            answer.setValue(value);
        return true;
    }

    /**
     * Returns 0 when valid, 1 when a required field's length is outside lengthMin..lengthMax, and
     * 2 when a regex is set and find() matches nowhere in the text. An empty optional answer
     * returns 0 before the regex is tried, and a non-empty optional one skips the length check.
     * Example: a required field with min 2 and max 5 given "abcdef" returns 1.
     */
    public int validateAnswer(String answerStr)
    {
        if ((answerStr.length() == 0) && (!isNotEmpty()))
            return 0;
        if (isNotEmpty() && ((answerStr.length() < textField.getLengthMin()) || (answerStr.length() > textField.getLengthMax())))
            return 1;
        boolean valid = textField.getRegexpPattern() == null || textField.getRegexpPattern().matcher(answerStr).find();
        if (!valid)
            return 2;
        return 0;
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
    public void setHtmlViewInfo(HtmlQuest htmlViewInfo) {
        this.htmlViewInfo = htmlViewInfo;
    }

    public boolean CompareAnswer(int mode, String templ)
    {
        String answerStr = getAnswer().trim();
        boolean result = false;
        if (templ==null) return false;
        templ = templ.trim();
        switch (mode)
        {
            case 0:
                result = answerStr.equalsIgnoreCase(templ); break;
            case 1:
                result = !answerStr.equalsIgnoreCase(templ); break;
            case 6: case 7:
            result = answerStr.toLowerCase().contains(templ.toLowerCase());
            if (mode == 7) result = !result;
            break;
            default: break;
        }
        return result;
    }

    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        Label = substitutionManager.getText(textField.getLabel());
        RichLabel = substitutionManager.getText(textField.getRichLabel());
        Comment = substitutionManager.getText(textField.getComment());
        RichComment = substitutionManager.getText(textField.getRichComment());
    }

    @Override
    public void setLogicalValidationErrors(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Text questions count toward progress, are not searchable and have no tied quota, so this and
     * the following overrides return fixed values or do nothing.
     */
    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void updateSearch(String newText) {

    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> excludeIds) {
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }

    private class jsonRepresentation
    {
        private String Value;
    }

    /**
     * Gson uses these field names as the JSON keys, so renaming one changes the output format.
     */
    private static class jsonModel {
        private String name;
        private String comment;
        private String richName;
        private String richComment;
        private String Value;
    }
}
