/*
 * Pairs a dictionary field id with two flags, picked-show and picked-check. Only the id has a
 * setter, so the flags keep the values given to the constructor.
 */
package com.IxbeVex.SimpleForms.model.form;

public class DictionarySetting {
    private String dictionaryFieldID;
    private boolean pickedShow;

    public String getDictionaryFieldID() {
        return dictionaryFieldID;
    }

    public void setDictionaryFieldID(String dictionaryFieldID) {
        this.dictionaryFieldID = dictionaryFieldID;
    }

    public boolean isPickedShow() {
        return pickedShow;
    }

    public boolean isPickedCheck() {
        return pickedCheck;
    }

    private boolean pickedCheck;

    public DictionarySetting(String dictionaryFieldID, boolean pickedShow, boolean pickedCheck) {
        this.dictionaryFieldID= dictionaryFieldID;
        this.pickedShow = pickedShow;
        this.pickedCheck = pickedCheck;
    }
}
