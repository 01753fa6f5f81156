/*
 * Holds one numeric form field: its shared definition in inherited fields, numeric settings, and
 * the entered value kept as text. The full constructor copies the common properties and normalises
 * the min and max bounds, while negative sign, decimal places, units and formula are set only
 * through setters after construction. Bounds have getters but no setters, so they are fixed when
 * the object is built.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import java.util.List;

public class DigitalField extends BaseField implements IField<String> {
    /**
     * Raw entered text; it stays null until setValue is called, so getValue returns null on a
     * fresh field.
     */
    private String value;

    private boolean allowNegative;
    private Integer decimalPlaces;
    private String units;
    private String formula;
    private String dmin;
    private String dmax;


    /**
     * Leaves every field null or false, so min and max stay null for good.
     */
    public DigitalField() {

    }

    public DigitalField(String id, String label, Boolean notEmpty, FieldType type, String comment, Boolean recordAudio, String min, String max, List<Transition> transition) {
        Id = id;
        Label = label;
        NotEmpty = notEmpty;
        Type = type;
        Comment = comment;
        RecordAudio = recordAudio;
        // A comma decimal separator becomes a dot, e.g. "2,5" gives "2.5"; null or "" give null,
        // never an empty string.
        dmin = TextUtils.isEmpty(min) ? null : min.replace(',', '.');
        dmax = TextUtils.isEmpty(max) ? null : max.replace(',', '.');
        Transition = transition;
    }
    @Override
    public String getLabel() {
        return Label;
    }

    @Override
    public Boolean getNotEmpty() {
        return NotEmpty;
    }

    @Override
    public FieldType getType() {
        return Type;
    }

    @Override
    public String getComment() {
        return Comment;
    }

    @Override
    public Boolean getRecordAudio() {
        return RecordAudio;
    }

    @Override
    public boolean allowFastFill() {
        // Fast fill is off for this field whatever its settings.
        return false;
    }

    @Override
    public List<Transition> getTransitions() {
        return Transition;
    }

    @Override
    public String getValue() {
        return value;
    }

    public boolean isAllowNegative() {
        return allowNegative;
    }
    public void setAllowNegative(boolean value) {
        allowNegative = value;
    }

    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }
    public void setDecimalPlaces(Integer value) {
        decimalPlaces = value;
    }

    public String getUnits() {
        return units;
    }
    public void setUnits(String value) {
        units = value;
    }

    public String getFormula() {
        return formula;
    }
    public void setFormula(String value) {
        formula = value;
    }

    public String getMin() {
        return dmin;
    }

    public String getMax() {
        return dmax;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
