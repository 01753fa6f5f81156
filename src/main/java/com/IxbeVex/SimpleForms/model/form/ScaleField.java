/*
 * Model of a scale question with an Integer answer, bounds minValue and maxValue, labels for both
 * ends, the extra labels m1Label, m2Label and m3Label, and a scale type string. The constructor
 * fills the inherited BaseField fields plus the bounds and end labels. The m labels arrive only
 * through their setters, and the scale type alone decides allowFastFill.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class ScaleField extends BaseField implements IField<Integer> {

    //region Приватные поля

    private Integer minValue; // минимальное значение шкалы

    private Integer maxValue; // максимальное значение шкалы

    private String minLabel; // подпись минимального значения шкалы

    private String maxLabel; // подпись максимального значения шкалы

    /**
     * Neither constructor sets the m labels, so each stays null until its setter is called.
     */
    private String m1Label;

    private String m2Label;

    private String m3Label;

    private String scaleType;

    /**
     * setValue stores any Integer exactly as given, including null.
     */
    private Integer value = null; // выбранное значение пользователем

    //endregion

    public ScaleField(){}

    public ScaleField(String id, String label, Boolean notEmpty, FieldType type, String comment,
                      Boolean recordAudio, List<Transition> transitions, String scaleType, Integer minValue,
                      Integer maxValue, String minLabel, String maxLabel) {
        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Comment = comment;
        this.RecordAudio = recordAudio;
        this.Transition = transitions;
        this.scaleType = scaleType;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
    }

    public void setM1Label(String m1Label) {
        this.m1Label = m1Label;
    }

    public void setM2Label(String m2Label) {
        this.m2Label = m2Label;
    }

    public void setM3Label(String m3Label) {
        this.m3Label = m3Label;
    }

    public String getScaleType() {
        return scaleType;
    }

    //region IField
    @Override
    public boolean allowFastFill() {
        // True only for the exact, case-sensitive type "normal", so a null type or "Normal" gives
        // false. The null check comes first, so a missing type cannot throw here.
        return scaleType != null && scaleType.equals("normal");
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

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public Integer getMinValue() {
        return this.minValue;
    }

    public Integer getMaxValue() {
        return this.maxValue;
    }

    public String getMinLabel() {
        return this.minLabel;
    }

    public String getMaxLabel() {
        return this.maxLabel;
    }

    public String getM1Label() { return m1Label; }

    public String getM2Label() { return m2Label; }

    public String getM3Label() { return  m3Label; }

    //endregion

}
