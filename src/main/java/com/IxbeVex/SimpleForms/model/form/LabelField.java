/*
 * Represents a display-only form item that carries no answer: its value is always null, setValue
 * discards its input and fast fill is never allowed.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class LabelField extends BaseField implements IField<String> {

    public LabelField() {

    }

    public LabelField(String id, String label, FieldType type, String comment, Boolean recordAudio,List<Transition> transition) {
        Id = id;
        Label = label;
        // Required is forced to false whatever the caller passes, since a label never holds an
        // answer to check.
        NotEmpty = false;
        Type = type;
        Comment = comment;
        RecordAudio = recordAudio;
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
    public List<Transition> getTransitions() {
        return Transition;
    }

    @Override
    public boolean allowFastFill() {
        return false;
    }

    @Override
    public String getValue() {
        return null;
    }

    /**
     * Empty: any assigned answer is dropped, so getValue keeps returning null.
     */
    @Override
    public void setValue(String value) {

    }
}
