package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

/**
 * One rotation of a field's options or a section's questions: either a random order, or the
 * fixed order of the listed ids.
 */
public class Rotation {

    private boolean isRandom;

    private List<String> options;

    public Rotation(boolean isRandom, List<String> options) {
        this.isRandom = isRandom;
        this.options = options;
    }

    public boolean isRandom() {
        return isRandom;
    }

    public List<String> getOptions() {
        return options;
    }
}
