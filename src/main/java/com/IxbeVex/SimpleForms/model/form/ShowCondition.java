/*
 * Immutable rule with an order, a show-or-hide flag and the conditions it checks. The constructor
 * sets all three once, and the class offers only getters after that.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class ShowCondition {
    private int order;
    private boolean show;
    private List<Condition> conditions;

    public ShowCondition(int order, boolean show, List<Condition> conditions) {
        this.order = order;
        this.show = show;
        this.conditions = conditions;
    }

    public int getOrder() {
        return order;
    }

    public boolean isShow() {
        return show;
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
