/*
 * Models a scale question whose answer is one integer, kept as text in an Answer record. An empty
 * string stands for a cleared value and maps to Integer.MIN_VALUE in both getAnswer and setAnswer.
 * makeSubstitutions resolves the question texts and the min, max and three intermediate labels,
 * which getJsonQuestion exports with the current Value. setJsonAnswer reads Value back, and both
 * it and fillRandom store through setAnswer.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.db.Document;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.ScaleField;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class ScaleQuest implements IQuestItem, IAnswerControl<Integer> {
    protected String Label;
    protected String RichLabel;

    protected String Comment;
    protected String RichComment;

    protected String minLabel;
    protected String maxLabel;
    protected String m1Label;
    protected String m2Label;
    protected String m3Label;

    protected List<String> errorMessages;

    /** Если задано, значит вопрос отображается кастомным html-представлением */
    private HtmlQuest htmlViewInfo;

    Answer answer;
    ScaleField scaleField;
    Document document;

    public ScaleQuest(Answer answer, ScaleField scaleField, Document document) {
        this.answer = answer;
        this.scaleField = scaleField;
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

    public String getMinLabel() {
        return minLabel;
    }

    public String getMaxLabel() {
        return maxLabel;
    }

    public String getM1Label() {
        return m1Label;
    }

    public String getM2Label() {
        return m2Label;
    }

    public String getM3Label() {
        return m3Label;
    }

    @Override
    public Boolean isAnswered() {
        // True once a record exists, including one holding an empty, cleared value.
        return answer != null;
    }

    @Override
    public Boolean isNotEmpty() {
        return scaleField.getNotEmpty();
    }

    @Override
    public IField getField() {
        return scaleField;
    }

    @Override
    public int getFontSize() {
        return getField().getFontSize();
    }

    @Override
    public String getId() {
        return getField().getId();
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        // Raw stored text, which is empty for a cleared answer.
        return answer == null ? null : answer.getValue();
    }

    @Override
    public Integer getAnswer() {
        // Returns null without a record, Integer.MIN_VALUE for a stored empty string, and
        // otherwise the parsed number; stored text that is not an integer makes parseInt throw.
        return answer != null ? Integer.parseInt(answer.getValue().isEmpty() ? String.valueOf(Integer.MIN_VALUE) : answer.getValue()) : null;
    }

    @Override
    public Boolean setAnswer(Integer value) {
        String val;
        // Integer.MIN_VALUE is stored as an empty string; comparing a null value unboxes it and
        // throws, so null never reaches the record.
        val = value == Integer.MIN_VALUE ? "" : String.valueOf(value);
        // The first call creates the record with a random UUID, the document id and the field id;
        // later calls overwrite its value.
        if (answer == null) {
            answer = new Answer(UUID.randomUUID().toString(), document.getId(), scaleField.getId(), val);
        } else {
            answer.setValue(val);
        }
        return true;
    }

    @Override
    public Answer getAnswerForBD() {
        return answer;
    }

    @Override
    public void fillRandom() {
        // nextInt(max) gives 0..max-1, so the answer lies in 1..max: a max of 5 yields 1 to 5, and
        // a max of 0 or less makes nextInt throw.
        setAnswer(Interview.random.nextInt(scaleField.getMaxValue()) + 1);
    }

    /**
     * Adds the texts and labels to the inherited Value; Gson uses these field names as the JSON
     * keys.
     */
    private static class jsonModel extends jsonRepresentation {
        private String name;
        private String comment;
        private String richName;
        private String richComment;

        private String minLabel;
        private String maxLabel;
        private String m1Label;
        private String m2Label;
        private String m3Label;
    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel json = new jsonModel();

        //Наполняем модель
        json.name = this.Label;
        json.comment = this.Comment;
        json.richName = this.RichLabel;
        json.richComment = this.RichComment;

        json.minLabel = this.minLabel;
        json.maxLabel = this.maxLabel;
        json.m1Label = this.m1Label;
        json.m2Label = this.m2Label;
        json.m3Label = this.m3Label;

        // getAnswer gives null when unanswered, which Gson's default settings leave out of the
        // output, and Integer.MIN_VALUE for a cleared answer.
        json.Value = this.getAnswer();
        //Возвращаем закодированную в json модель
        Gson gson = new Gson();
        return gson.toJson(json);
    }

    private static class jsonRepresentation {

        protected Integer Value;
    }

    @Override
    public boolean setJsonAnswer(String json, Interview interview) {
        try {
            Gson gson = new Gson();
            jsonRepresentation obj = gson.fromJson(json, jsonRepresentation.class);
            // Input without Value passes null to setAnswer, which throws and ends in the general
            // catch, returning false.
            setAnswer(obj.Value);
            return true;
        } catch (JsonSyntaxException e) {
            // Input Gson rejects, such as a non-numeric Value, clears the answer to the empty
            // string and still counts as handled.
            setAnswer(Integer.MIN_VALUE);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        // Exposes the raw stored text under the key text, or an empty string when unanswered.
        substitutions.put("text", answer == null ? "" : answer.getValue());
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

    /**
     * The label getters return null until this runs.
     */
    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        Label = substitutionManager.getText(scaleField.getLabel());
        RichLabel = substitutionManager.getText(scaleField.getRichLabel());
        Comment = substitutionManager.getText(scaleField.getComment());
        RichComment = substitutionManager.getText(scaleField.getRichComment());
        minLabel = substitutionManager.getText(scaleField.getMinLabel());
        maxLabel = substitutionManager.getText(scaleField.getMaxLabel());
        m1Label = substitutionManager.getText(scaleField.getM1Label());
        m2Label = substitutionManager.getText(scaleField.getM2Label());
        m3Label = substitutionManager.getText(scaleField.getM3Label());
    }

    @Override
    public void setLogicalValidationErrors(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    @Override
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> log) {
        // nothing to do
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public void updateSearch(String text) {
    }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }
}
