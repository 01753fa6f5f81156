/*
 * Holder for survey points and their quota fields. The constructor starts both public lists empty
 * rather than null.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.IxbeVex.SimpleForms.model.db.SurveyPoint;

import java.util.ArrayList;
import java.util.List;

public class SurveyPointInfo {
    public List<SurveyPoint> surveyPoints;
    public List<SurveyPointQuotaField> quotaFields;

    public SurveyPointInfo() {
        surveyPoints = new ArrayList<>();
        quotaFields = new ArrayList<>();
    }
}
