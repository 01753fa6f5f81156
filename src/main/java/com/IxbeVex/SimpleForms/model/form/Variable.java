/*
 * Public holder of a variable's Id, Name and Conditions list.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class Variable {
    public String Id;
    public String Name;
    public List<Condition> Conditions;
}
