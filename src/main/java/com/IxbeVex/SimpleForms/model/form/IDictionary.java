/*
 * Describes an element that may use a dictionary, with accessors for its settings list and
 * dictionary id.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public interface IDictionary {

    boolean hasDictionary();

    List<DictionarySetting> getDictionarySettings();

    void setDictionarySettings(List<DictionarySetting> dictionarySettings);

    String getDictionaryID();

    void setDictionaryID(String dictionaryId);

}
