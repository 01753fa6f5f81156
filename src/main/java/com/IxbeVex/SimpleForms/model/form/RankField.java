/*
 * Model of a ranking question: it holds the options, the chosen order as a list of strings,
 * rotation settings with a seed, dependencies on other fields and dictionary settings. It extends
 * BaseField, and the long constructor fills the inherited Id, Label, NotEmpty, Type, Comment,
 * RecordAudio and Transition fields, which the getters return. Apart from hasDictionary and the
 * fixed allowFastFill answer, every member is a plain accessor, so callers may set state in any
 * order.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RankField extends BaseField implements IField<List<String>>, IDependency, IDictionary {
    //region Приватные поля
    private boolean percentDistribution = false;

    private List<RankOption> options;

    /**
     * Stays null until setValue runs, because neither constructor fills it.
     */
    private List<String> value; // значения порядка вывода опций

    private List<Rotation> rotations; // ротация

    private Integer rotationSeed; // сид к ротации

    private List<Dependency> dependencies; // список условий на другие поля

    /**
     * Unlike the other flags, this one starts true, and only setDictionaryMode changes it.
     */
    private boolean dictionaryMode = true;

    private String dictionaryID;

    private List<DictionarySetting> dictionarySettings;

    public HashMap<String, Boolean> variableResults;
    private HashSet<String> usedVariableIds;

    //endregion

    public RankField() {
    }

    /**
     * Sets the inherited fields plus options and percentDistribution. Rotations, dependencies,
     * dictionary settings and value stay unset until their setters run.
     */
    public RankField(String id, String label, Boolean notEmpty, Boolean percentDistribution,
                     FieldType type, String comment, Boolean recordAudio, List<RankOption> options, List<Transition> transitions) {
        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Comment = comment;
        this.RecordAudio = recordAudio;
        this.options = options;
        this.percentDistribution = percentDistribution;
        this.Transition = transitions;
    }

    public void setRotations(List<Rotation> rotations) {
        this.rotations = rotations;
    }

    //region IField
    @Override
    public boolean allowFastFill() {
        // Answers false for every RankField, whatever its options.
        return false;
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

    public List<Rotation> getRotations() {
        return rotations;
    }

    public List<RankOption> getOptions() {
        return options;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public void setRotationSeed(Integer rotationSeed) {
        this.rotationSeed = rotationSeed;
    }

    public Integer getRotationSeed() {
        return this.rotationSeed;
    }
    //endregion

    // region IDependency

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependency) {
        this.dependencies = dependency;
    }
    //endregion

    //region IDictionary
    public String getDictionaryID() {
        return dictionaryID;
    }

    public boolean hasDictionary() {
        // True only when dictionaryID is non-null and has at least one character, because
        // TextUtils.isEmpty treats null and zero length alike.
        return !TextUtils.isEmpty(this.dictionaryID);
    }

    public void setDictionaryID(String dictionaryID) {
        this.dictionaryID = dictionaryID;
    }


    public List<DictionarySetting> getDictionarySettings() {
        return dictionarySettings;
    }

    public void setDictionarySettings(List<DictionarySetting> dictionarySettings) {
        this.dictionarySettings = dictionarySettings;
    }
    //endregion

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

    public boolean isPercentDistribution() {
        return percentDistribution;
    }
}
