/*
 * Models a section header in a form: display settings, a rotation list with its seed, a repeat
 * mode and count, and a related field ID with the related answers. It keeps no answer of its own,
 * because getValue always returns null and setValue ignores its argument. StartCycleField builds
 * on this class.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class SectionField extends BaseField implements IField<String> {

    private boolean needShow;

    private List<Rotation> rotations; // ротация

    private Integer rotationSeed;

    private int ModeRepeat;

    private int CountRepeat;

    private String RelatedId;

    private List<String> RelatedAnswers;

    public SectionField() {}

    public SectionField(String id, String label, String comment, FieldType type,
                        boolean recordAudio, boolean needShow, List<Transition> transitions) {

        // Hands id, label, false, type and transitions to the BaseField constructor, then sets
        // comment, needShow and recordAudio itself.
        super(id, label, false, type, transitions);

        this.Comment = comment;
        this.needShow = needShow;
        this.RecordAudio = recordAudio;
        // Only this constructor starts with an empty rotation list. The no-argument constructor
        // leaves rotations null until setRotations runs.
        rotations = new ArrayList<>();
    }

    public boolean isNeedShow() {
        return needShow;
    }

    //region Геттеры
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
    public List<Transition> getTransitions() {
        return Transition;
    }


    public List<Rotation> getRotations() {
        return rotations;
    }

    public void setRotations(List<Rotation> rotations) {
        this.rotations = rotations;
    }

    public void setRotationSeed(Integer rotationSeed) {
        this.rotationSeed = rotationSeed;
    }

    public Integer getRotationSeed() {
        return this.rotationSeed;
    }

    public String getRelatedId() {
        return RelatedId;
    }

    public void setRelatedId(String relatedId) {
        RelatedId = relatedId;
    }

    public List<String> getRelatedAnswers() {
        return RelatedAnswers;
    }

    public void setRelatedAnswers(List<String> relatedAnswers) {
        RelatedAnswers = relatedAnswers;
    }

    public int getModeRepeat() {
        return ModeRepeat;
    }

    public void setModeRepeat(int modeRepeat) {
        ModeRepeat = modeRepeat;
    }

    public int getCountRepeat() {
        return CountRepeat;
    }

    public void setCountRepeat(int countRepeat) {
        CountRepeat = countRepeat;
    }

    //endregion

    //region IField
    @Override
    public boolean allowFastFill() {
        // Answers true for every section.
        return true;
    }

    @Override
    public String getValue() {
        // A section stores no answer, so this returns null whatever setValue received.
        return null;
    }

    /**
     * Discards the value, which keeps getValue at null.
     */
    @Override
    public void setValue(String value) {

    }
    //endregion
}
