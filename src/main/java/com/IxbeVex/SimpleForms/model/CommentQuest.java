/*
 * Represents a display-only text block among the questionnaire items: it implements the question
 * and answer-control contracts but collects nothing. Labels and comments start null and are filled
 * by makeSubstitutions from the wrapped TextBlock, after which getJsonQuestion serializes them. An
 * answer string can be held in memory, yet isAnswered stays false and getAnswerForBD returns null,
 * so nothing from this item reaches storage. Search, random filling, substitution export and
 * fill-log hooks do nothing.
 */
package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.TextBlock;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CommentQuest implements IQuestItem, IAnswerControl<String> {

    protected String Label;
    protected String RichLabel;
    protected String Comment;
    protected String RichComment;
    protected boolean excludeFromProgress;
    protected List<String> errorMessages;
    /**
     * -1 means no size is known; getFontSize overwrites it from the field whenever one is
     * attached.
     */
    public int fontSize;
    private HtmlQuest htmlViewInfo;
    /**
     * Optional; null unless setField is called, and getFontSize falls back to fontSize in that
     * case.
     */
    private IField field;
    /**
     * Held only in memory; only getAnswer and getAnswerText read it back.
     */
    private String answer;
    private TextBlock textBlock;
    public String id;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getAnswer() {
        return answer;
    }

    @Override
    public Boolean setAnswer(String answer) {
        // Accepts any value, including null, and always reports success.
        this.answer = answer;
        return true;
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
        // Always false, so this item never counts as answered whatever setAnswer stored.
        return false;
    }

    @Override
    public Boolean isNotEmpty() {
        return false;
    }

    @Override
    public IField getField() {
        return field;
    }

    public void setField(IField _field) {
        field = _field;
    }

    public CommentQuest(TextBlock _textBlock) {
        // Items built from a text block alone are kept out of progress counting by default.
        this(_textBlock, true);
    }

    public CommentQuest(TextBlock _textBlock, boolean _excludeFromProgress) {
        textBlock = _textBlock;
        excludeFromProgress = _excludeFromProgress;
        fontSize = -1;
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        return getAnswer();
    }

    @Override
    public int getFontSize() {
        // The field's size wins on every call and is cached into fontSize, so after setField(null)
        // the last copied size remains rather than -1.
        if (field != null)
            fontSize = field.getFontSize();
        return fontSize;
    }

    @Override
    public boolean isExcludeFromProgress() {
        return excludeFromProgress;
    }

    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel model = new jsonModel();
        model.name = Label;
        model.comment = Comment;
        model.richName = RichLabel;
        model.richComment = RichComment;
        // No answer is included, only the four substituted texts, which are null until
        // makeSubstitutions runs.
        return new Gson().toJson(model);
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public boolean setJsonAnswer(String s, Interview interview) {
        return false;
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

    private static class jsonModel {
        private String name;
        private String comment;
        private String richName;
        private String richComment;

    }

    @Override
    public void makeSubstitutions(SubstitutionManager manager) {
        // Each text is recomputed from the raw TextBlock value rather than from earlier output, so
        // repeated calls do not substitute twice.
        Label = manager.getText(textBlock.text);
        RichLabel = manager.getText(textBlock.richLabel);
        Comment = manager.getText(textBlock.comment);
        RichComment = manager.getText(textBlock.richComment);
    }

    @Override
    public void fillRandom() {

    }

    @Override
    public Answer getAnswerForBD() {
        // There is no database answer record for a text block.
        return null;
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
    public void updateSearch(String searchString) {

    }

    @Override
    public void populateSubstitutions(HashMap<String, String> subs, FillOptionLog fillOptionLog) {

    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> addToLog) {

    }

    @Override
    public boolean getIsTiedQuotaAnswered() {
        return false;
    }
}
