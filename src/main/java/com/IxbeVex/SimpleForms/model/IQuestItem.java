package com.IxbeVex.SimpleForms.model;

import com.IxbeVex.SimpleForms.model.db.Answer;
import com.IxbeVex.SimpleForms.model.form.IField;
import com.IxbeVex.SimpleForms.model.utils.SubstitutionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One question of an interview: its form field, the texts shown for it after substitutions, and
 * its answer as stored in the database and exchanged as JSON.
 */
public interface IQuestItem {
    String getId();

    String getLabel();

    String getRichLabel();

    String getComment();

    String getRichComment();

    Boolean isAnswered();

    Boolean isNotEmpty();

    IField getField();

    String getAnswerText(FillOptionLog fillOptionLog);

    int getFontSize();

    boolean isExcludeFromProgress();

    String getJsonQuestion(FillOptionLog fillOptionLog);

    boolean setJsonAnswer(String json, Interview interview);

    boolean isSearchable();

    void updateSearch(String searchString);

    boolean hasHtmlView();

    HtmlQuest getHtmlView();

    void setHtmlViewInfo(HtmlQuest htmlViewInfo);

    void makeSubstitutions(SubstitutionManager substitutionManager);

    void fillRandom();

    Answer getAnswerForBD();

    void setLogicalValidationErrors(List<String> errorMessages);

    List<String> getErrorMessages();

    void populateSubstitutions(HashMap<String, String> substitutions, FillOptionLog fillOptionLog);

    void actualizeFillOptionLog(FillOptionLog fillOptionLog, HashSet<String> questsList);

    boolean getIsTiedQuotaAnswered();
}
