/*
 * Holds one validation rule for a field: a sort order, the error text and the conditions it is
 * built from, all fixed at construction since no setters are exposed.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class LogicalValidation {
    private int order;
    private String errorText;
    private List<Condition> conditions;

    public LogicalValidation(int order, String errorText, List<Condition> conditions) {
        this.order = order;
        this.errorText = errorText;
        this.conditions = conditions;
    }

    public int getOrder() {
        return order;
    }

    public String getErrorText() {
        return errorText;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
