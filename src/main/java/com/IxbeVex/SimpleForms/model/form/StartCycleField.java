/*
 * Section that also owns the fields of its cycle. getCycleFields creates the list on the first
 * call and returns that same mutable list on every later call.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class StartCycleField extends SectionField {

    // Поля, входящие в цикл
    private List<IField> cycleFields;

    public List<IField> getCycleFields() {
        if(cycleFields == null){
            cycleFields = new ArrayList<>();
        }

        return cycleFields;
    }
}
