/*
 * One chosen column within a grid row answer; a new entry starts checked with an empty other text.
 */
package com.IxbeVex.SimpleForms.model.form;

public class NetFieldsColumnValue {
    public String columnId;
    public boolean checked = true;
    public String otherValue = "";
}
