package com.IxbeVex.SimpleForms;

/**
 * Callback receiving the EditTextBackEvent control that raised it and its text.
 */
public interface EditTextImeBackListener {
     public abstract void onImeBack(EditTextBackEvent ctrl, String text);
}
