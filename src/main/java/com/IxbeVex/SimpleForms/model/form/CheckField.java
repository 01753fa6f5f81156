/*
 * Represents a multiple-choice form field. It holds its options, minimum and maximum selection
 * counts, the current answer as a list of strings, and data for rotation, tied quotas,
 * dependencies on other fields and dictionary lookup. It implements IField, IActualQuotas,
 * IDependency and IDictionary by returning or replacing the matching private field. The label,
 * type and other common values come from BaseField. Its own list and Integer fields start null,
 * and only dictionaryMode has a default.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class CheckField extends BaseField implements IField<List<String>>, IActualQuotas, IDependency, IDictionary {

    private List<Option> options;
    /**
     * A null min or max means no bound was given. allowFastFill treats a null max as unlimited.
     */
    private Integer min;// for checkboxes
    private Integer max;
    private List<String> value;
    private Integer rotationSeed;
    private List<Quota> tiedQuotas;
    private List<Dependency> dependencies;
    private String dictionaryID;
    private List<DictionarySetting> dictionarySettings;
    private List<Rotation> rotations;
    /**
     * Starts true and changes only through setDictionaryMode.
     */
    private boolean dictionaryMode = true;
    public HashMap<String, Boolean> variableResults;
    private HashSet<String> usedVariableIds;

    public CheckField() {
    }

    /**
     * This constructor calls neither this() nor the five-argument BaseField constructor, but the
     * implicit super() still creates the empty ShowConditions list. Fields not set here, such as
     * value, dependencies and dictionaryID, start null.
     */
    public CheckField(String id, String label, Boolean notEmpty, FieldType type, String comment,
                      Boolean recordAudio, Integer min, Integer max, List<Option> options, List<Transition> transition) {

        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Comment = comment;
        this.RecordAudio = recordAudio;
        this.min = min;
        this.max = max;
        this.options = options;
        this.Transition = transition;
    }

    public void setRotations(List<Rotation> rotations) {
        this.rotations = rotations;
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
        // Fast fill is allowed only when at most one option may be checked, e.g. max 1 gives true
        // and max 3 false; no max means no limit, so false.
        return max != null && max <= 1;
    }

    @Override
    public List<Transition> getTransitions() {
        return Transition;
    }

    public List<Rotation> getRotations() {
        return rotations;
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

    @Override
    public List<String> getValue() {
        return value;
    }

    @Override
    public void setValue(List<String> value) {
        this.value = value;
    }

    public void setRotationSeed(Integer rotationSeed) {
        this.rotationSeed = rotationSeed;
    }

    public Integer getRotationSeed() {
        return rotationSeed;
    }


    /**
     * Returns tiedQuotas, which is kept apart from BaseField's Quotas list. Unlike Quotas, which
     * starts as an empty list, tiedQuotas starts null.
     */
    @Override
    public List<Quota> getActualQuotas() {
        return tiedQuotas;
    }

    @Override
    public void setActualQuotas(List<Quota> quotas) {
        this.tiedQuotas = quotas;
    }

    @Override
    public List<Dependency> getDependencies() {
        return dependencies;
    }

    @Override
    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    @Override
    public String getDictionaryID() {
        return dictionaryID;
    }

    /**
     * True only for an id that is neither null nor empty, since TextUtils.isEmpty treats both as
     * empty. An id made only of spaces, such as " ", still counts as present.
     */
    @Override
    public boolean hasDictionary() {
        return !TextUtils.isEmpty(dictionaryID);
    }

    @Override
    public void setDictionaryID(String dictionaryID) {
        this.dictionaryID = dictionaryID;
    }

    @Override
    public List<DictionarySetting> getDictionarySettings() {
        return dictionarySettings;
    }

    @Override
    public void setDictionarySettings(List<DictionarySetting> dictionarySettings) {
        this.dictionarySettings = dictionarySettings;
    }

    public boolean getDictionaryMode() {
        return dictionaryMode;
    }

    public void setDictionaryMode(boolean dictionaryMode) {
        this.dictionaryMode = dictionaryMode;
    }

    public HashSet<String> getUsedVariableIds() {
        return usedVariableIds;
    }

    public void setUsedVariableIds(HashSet<String> usedVariableIds) {
        this.usedVariableIds = usedVariableIds;
    }
}
