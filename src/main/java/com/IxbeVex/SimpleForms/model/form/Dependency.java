/*
 * Describes a link from a field to another field: that field's id and type, its dependent options,
 * the options to show, and grid cells given as a row id with column ids. The three lists start
 * empty, so their getters return non-null values unless a setter is passed null. The setters store
 * the given list itself.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class Dependency {
    private String dependentFieldID;
    private String dependentFieldType;
    private List<String> dependentOptions = new ArrayList<>();
    private List<String> showOptions = new ArrayList<>();
    private List<DependentCell> dependentCells = new ArrayList<>();

    public String getDependentFieldID() {
        return dependentFieldID;
    }

    public void setDependentFieldID(String dependentFieldID) {
        this.dependentFieldID = dependentFieldID;
    }

    public String getDependentFieldType() {
        return dependentFieldType;
    }

    public void setDependentFieldType(String dependentFieldType) {
        this.dependentFieldType = dependentFieldType;
    }

    public List<String> getDependentOptions() {
        return dependentOptions;
    }

    public void setDependentOptions(List<String> dependentOptions) {
        this.dependentOptions = dependentOptions;
    }

    public List<String> getShowOptions() {
        return showOptions;
    }

    public void setShowOptions(List<String> showOptions) {
        this.showOptions = showOptions;
    }

    public List<DependentCell> getDependentCells() {
        return dependentCells;
    }

    public void setDependentCells(List<DependentCell> dependentCells) {
        this.dependentCells = dependentCells;
    }

    /**
     * Holds one grid row and its column ids; columnIds starts as an empty list.
     */
    public static class DependentCell{
        public String rowId;
        public List<String> columnIds = new ArrayList<>();
    }

}
