/*
 * Models a numeric question answered with a list of strings, optionally bounded by min and max and
 * offered as a list of NumberFieldOption ranges. It also carries quotas tied to the question,
 * exposed through IActualQuotas, and dependencies exposed through IDependency. showRanges and
 * storeExact are set only through their setters, since neither constructor assigns them.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.List;

public class NumberField extends BaseField implements IField<List<String>>, IActualQuotas, IDependency {

    private List<String> value;
    private List<NumberFieldOption> options;
    /**
     * min and max are nullable; a null max disables fast fill.
     */
    private Integer min;
    private Integer max;
    private Boolean showRanges;
    /**
     * Backing store for getActualQuotas and setActualQuotas, whose names differ from this field's
     * name.
     */
    private List<Quota> tiedQuotas;
    private List<Dependency> dependencies;
    /**
     * Defaults to false until setStoreExact is called.
     */
    private boolean storeExact;

    public NumberField() { }

    /**
     * Leaves showRanges null and storeExact false; dependencies and quotas stay null until their
     * setters run.
     */
    public NumberField(String id, String label, Boolean notEmpty, FieldType type, String comment, Boolean recordAudio,
                       Integer min, Integer max, List<NumberFieldOption> options, List<Transition> transitions) {
        Id = id;
        Label = label;
        NotEmpty = notEmpty;
        Type = type;
        Comment = comment;
        RecordAudio = recordAudio;
        this.min = min;
        this.max = max;
        this.options = options;
        Transition = transitions;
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
        // Without a max there is no fast fill. Fast fill needs max of at most 1: max 1 allows it,
        // max 2 does not.
        return max != null && max <= 1;
    }

    @Override
    public List<Transition> getTransitions() {
        return Transition;
    }

    @Override
    public List<String> getValue() {
        return value;
    }

    @Override
    public void setValue(List<String> value) {
        this.value = value;
    }

    public List<NumberFieldOption> getOptions() {
        return options;
    }

    public Integer getMin() {
        return min;
    }

    public Integer getMax() {
        return max;
    }

    /**
     * Boxed, so callers must handle null when the flag was never set.
     */
    public Boolean getShowRanges() {
        return showRanges;
    }

    public void setShowRanges(Boolean showRanges) {
        this.showRanges = showRanges;
    }


    //IActualQuotas
    @Override
    public List<Quota> getActualQuotas() {
        return tiedQuotas;
    }

    @Override
    public void setActualQuotas(List<Quota> tiedQuotas) {
        this.tiedQuotas = tiedQuotas;
    }

    @Override
    public List<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    public void setStoreExact(boolean storeExact) {
        this.storeExact = storeExact;
    }

    public boolean isStoreExact() {
        return storeExact;
    }
}
