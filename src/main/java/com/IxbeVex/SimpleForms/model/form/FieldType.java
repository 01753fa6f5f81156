/*
 * Lists the form field kinds, with paired start and end markers for sections and cycles.
 */
package com.IxbeVex.SimpleForms.model.form;

public enum FieldType {
    Text,
    Date,
    Check,
    Scale,
    Related,
    Net,
    Number,
    SectionStart,
    SectionEnd,
    Label,
    Digital,
    Rank,
    CycleStart,
    CycleEnd
}
