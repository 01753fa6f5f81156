/*
 * Model of a multi-choice field whose options relate to another field through relationsId. It
 * stores the option list, the minimum and maximum number of picks, the picked values and the
 * quotas that currently apply to it. The constructor fills the inherited BaseField fields, and
 * getters expose them. Everything else is a plain get and set pair.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.List;

public class RelationField extends BaseField implements IField<List<String>>, IActualQuotas {

    /**
     * Both bounds are Integer and may be null, for example after the no-argument constructor.
     */
    private Integer min; // минимальное число вариантов для выбора
    private Integer max; // максимальное число вариантов для выбора
    private List<Option> options;
    private List<String> value; // список выбранных вариантов
    private String relationsId;
    /**
     * Starts false; neither constructor sets it, so only setShowPickedParentOptions changes it.
     */
    private boolean showPickedParentOptions;
    /**
     * Read and written through IActualQuotas. Neither constructor fills it, so it stays null until
     * setActualQuotas runs.
     */
    private List<Quota> actualQuotas;

    public RelationField() {
    }

    /**
     * Leaves value, showPickedParentOptions and actualQuotas at their defaults.
     */
    public RelationField(String id, String label, Boolean notEmpty, FieldType type,
                         String comment, Boolean recordAudio, Integer min, Integer max,
                         List<Option> options, List<Transition> transitions, String relationsId) {
        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Comment = comment;
        this.RecordAudio = recordAudio;
        this.min = min;
        this.max = max;
        this.options = options;
        this.Transition = transitions;
        this.relationsId = relationsId;
    }

    //region IField
    @Override
    public boolean allowFastFill() {
        // Answers true for every RelationField.
        return true;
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

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    public List<Option> getOptions() {
        return options;
    }

    public List<String> getValue() {
        return this.value;
    }

    @Override
    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getRelationsId() {
        return relationsId;
    }

    public void setRelationsId(String relationsId) {
        this.relationsId = relationsId;
    }
    //endregion

    public boolean isShowPickedParentOptions() {
        return showPickedParentOptions;
    }

    public void setShowPickedParentOptions(boolean showPickedParentOptions) {
        this.showPickedParentOptions = showPickedParentOptions;
    }

    @Override
    public List<Quota> getActualQuotas() {
        return actualQuotas;
    }

    @Override
    public void setActualQuotas(List<Quota> actualQuotas) {
        this.actualQuotas = actualQuotas;
    }
}
