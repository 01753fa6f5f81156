/*
 * Jump to another field, selected by order and form conditions. setCycleId tags the transition for
 * one cycle pass and getTo appends that tag: for example, target q5 with cycle c1 and index 2
 * gives q5_c1_2.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class Transition {

    private String to;

    private List<Condition> formConditions;

    private int order;

    private String CycleId; // Указатель для цикла

    public Transition(String to, List<Condition> formConditions, int order) {
        this.to = to;
        this.formConditions = formConditions;
        this.order = order;
    }

    public String getTo() {
        if (CycleId != null) {
            return to + CycleId;
        }
        return to;
    }

    public int getOrder() {
        return order;
    }

    public String getCycleId() {
        return CycleId;
    }

    public void setCycleId(String cycleId, int index) {
        this.CycleId = String.format("_%1$s_%2$d", cycleId, index);
    }

    public List<Condition> getFormConditions() {
        return formConditions;
    }
}
