/*
 * Public pair of a survey field ID and a name, which either constructor can create.
 */
package com.IxbeVex.SimpleForms.model.form;

public class SurveyPointQuotaField {
    public SurveyPointQuotaField() {}

    public SurveyPointQuotaField(String SurveyFieldID, String Name) {
        this.SurveyFieldID = SurveyFieldID;
        this.Name = Name;
    }

    public String SurveyFieldID;
    public String Name;
}
