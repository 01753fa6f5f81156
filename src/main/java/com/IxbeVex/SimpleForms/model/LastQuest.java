/*
 * Models a question item whose answer is a document name and which otherwise shows only text. The
 * raw texts live in textBlock, and makeSubstitutions resolves them into Label, Comment, RichLabel
 * and RichComment, which the getters and getJsonQuestion then expose. Most IQuestItem operations
 * are constant results or no-ops: there is no field, no database answer and no search. The item
 * round-trips through a Parcel using a hand-written field order.
 */
package com.IxbeVex.SimpleForms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.form.TextBlock;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LastQuest implements IQuestItem, IAnswerControl<String>, Parcelable {

    /**
     * This is the answer value, and the String constructor keeps it non-null by defaulting to ""
     * when given null.
     */
    String documentName;
    public String id;
    public boolean isOverQuote;
    public boolean isScreener;
    /**
     * The String constructor leaves textBlock null. It must be assigned before getLabel,
     * getRichLabel, makeSubstitutions or writeToParcel, all of which dereference it.
     */
    public TextBlock textBlock;
    public String orderId;
    public String surveyPointId;
    public String documentId;
    public int fontSize;
    public int surveyPointQuotaAmount;
    protected String Label;
    protected String Comment;
    protected String RichLabel;
    protected String RichComment;
    protected List<String> errorMessages;
    private HtmlQuest htmlViewInfo;

    /**
     * Reads fields in writeToParcel's order and builds a new TextBlock from its five parcelled
     * values. id, errorMessages and htmlViewInfo are not in the parcel, so a rebuilt copy has them
     * null.
     */
    protected LastQuest(Parcel in) {
        documentName = in.readString();
        isOverQuote = in.readByte() != 0;
        isScreener = in.readByte() != 0;
        textBlock = new TextBlock();
        textBlock.comment = in.readString();
        textBlock.text = in.readString();
        textBlock.richComment = in.readString();
        textBlock.richLabel = in.readString();
        textBlock.show = in.readByte() != 0;
        orderId = in.readString();
        surveyPointId = in.readString();
        documentId = in.readString();
        fontSize = in.readInt();
        surveyPointQuotaAmount = in.readInt();
        Label = in.readString();
        Comment = in.readString();
        RichLabel = in.readString();
        RichComment = in.readString();
    }

    public LastQuest(String document){
        documentName = "";
        isOverQuote = false;
        isScreener = false;
        // Starts at -1 rather than 0, and getFontSize returns it unchanged.
        fontSize = -1;
        if (document != null) {
            documentName = document;
        }
    }

    @Override
    public String getAnswer() {
        return documentName;
    }

    @Override
    public Boolean setAnswer(String value) {
        documentName = value;
        return true;
    }

    /**
     * Only the label and rich label are hidden when textBlock.show is false. getComment and
     * getRichComment return their text either way.
     */
    @Override
    public String getLabel() {
        return textBlock.show ? Label : "";
    }

    @Override
    public String getRichLabel() {
        return textBlock.show ? RichLabel : "";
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
    public void fillRandom() {
    }

    /**
     * Answered means a non-empty document name. For example, the default "" gives false and
     * "Report" gives true.
     */
    @Override
    public Boolean isAnswered() {
        return documentName.length() > 0;
    }

    @Override
    public Boolean isNotEmpty() {
        return true;
    }

    @Override
    public Answer getAnswerForBD() {
        return null;
    }

    @Override
    public void updateSearch(String search) {
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean getIsTiedQuotaAnswered() {return false;}

    /**
     * Serializes the four substituted texts with Gson under the keys name, comment, richName and
     * richComment. Before makeSubstitutions has run they are null, and Gson skips null fields by
     * default, so the result is "{}".
     */
    @Override
    public String getJsonQuestion(FillOptionLog fillOptionLog) {
        jsonModel jQuestion = new jsonModel();
        jQuestion.name = Label;
        jQuestion.comment = Comment;
        jQuestion.richName = RichLabel;
        jQuestion.richComment = RichComment;
        Gson gson = new Gson();
        return gson.toJson(jQuestion);
    }

    @Override
    public boolean setJsonAnswer(String jsonString, Interview interview) { return false; }

    @Override
    public boolean isExcludeFromProgress() {
        return false;
    }

    @Override
    public String getAnswerText(FillOptionLog fillOptionLog) {
        return "";
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public IField getField() {
        return null;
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
     * Gson takes its field names as the JSON keys, so renaming a field here changes
     * getJsonQuestion's output.
     */
    private static class jsonModel{
        private String name;
        private String comment;
        private String richName;
        private String richComment;
    }

    /**
     * Turns textBlock's raw texts into the displayed fields. Until this runs, getLabel, getComment
     * and getJsonQuestion see null or stale values.
     */
    @Override
    public void makeSubstitutions(SubstitutionManager substitutionManager) {
        Label = substitutionManager.getText(textBlock.text);
        RichLabel = substitutionManager.getText(textBlock.richLabel);
        Comment = substitutionManager.getText(textBlock.comment);
        RichComment = substitutionManager.getText(textBlock.richComment);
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
     * Contributes only the key "text", mapped to an empty string, regardless of the document name.
     */
    @Override
    public void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog) {
        substitutions.put("text", "");
    }

    @Override
    public void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> questsList) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must mirror the Parcel constructor field by field. Each boolean is written
     * as one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(documentName);
        dest.writeByte((byte) (isOverQuote ? 1 : 0));
        dest.writeByte((byte) (isScreener ? 1 : 0));
        dest.writeString(textBlock.comment);
        dest.writeString(textBlock.text);
        dest.writeString(textBlock.richComment);
        dest.writeString(textBlock.richLabel);
        dest.writeByte((byte) (textBlock.show ? 1 : 0));
        dest.writeString(orderId);
        dest.writeString(surveyPointId);
        dest.writeString(documentId);
        dest.writeInt(fontSize);
        dest.writeInt(surveyPointQuotaAmount);
        dest.writeString(Label);
        dest.writeString(Comment);
        dest.writeString(RichLabel);
        dest.writeString(RichComment);
    }

    /**
     * Delegates to the protected Parcel constructor, which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Creator<LastQuest> CREATOR = new Creator<LastQuest>() {
        @Override
        public LastQuest createFromParcel(Parcel in) {
            return new LastQuest(in);
        }

        @Override
        public LastQuest[] newArray(int size) {
            return new LastQuest[size];
        }
    };
}
