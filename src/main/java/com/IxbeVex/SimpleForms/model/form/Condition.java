/*
 * Holds one rule that tests another field's answer, built from an XML element by parse. It carries
 * the target field id, a negate flag, listed values, integer ranges, grid cells keyed by row,
 * minimum and maximum counts, and a compare type and value. setCycleId adds the same "_cycle_pos"
 * suffix as BaseField, so getFieldId can point at one repetition of a cycled field.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.utils.XmlMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Condition {
    /**
     * An inclusive integer interval parsed from two strings.
     */
    public static class Range{
        public int From;
        public int To;

        public Range(String from, String to){
            // If either string fails to parse, including null, both ends are set to 0, so the
            // range holds only 0. For example, ("3", "x") gives 0..0, not 3..0.
            try {
                From = Integer.parseInt(from);
                To = Integer.parseInt(to);
            }catch (Exception e){
                e.printStackTrace();
                From = 0;
                To = 0;
            }

        }

        /**
         * Both ends are included: Range("1","5") contains 1 and 5 but not 6. A range whose From is
         * greater than its To contains nothing.
         */
        public boolean contain(int value){
            return value >= From && value <= To;
        }
    }

    /**
     * Holds the column ids chosen for one grid row; parse stores these in the cells map under
     * RowID.
     */
    public static class NetCells{
        public String RowID;
        public List<String> ColumnIDs;

        public NetCells(){
            ColumnIDs = new ArrayList<>();

        }

        public NetCells(String rowId){
            RowID = rowId;
            ColumnIDs = new ArrayList<>();
        }
    }

    private String fieldId;
    private boolean negative;
    private List<String> values;
    private List<Range> ranges;
    private HashMap<String, NetCells> cells;
    private int min;
    private int max;
    private String valueCompare;
    private int typeCompare;
    /**
     * Stays null until setCycleId is called, and getFieldId appends it only when it is set.
     */
    private String CycleId;

    public Condition(String fieldId, boolean negative, List<String> values, List<Range> ranges, HashMap<String, NetCells> cells, int min, int max, int typeCompare, String valueCompare){
        this.fieldId = fieldId;
        this.negative = negative;
        this.values = values;
        this.ranges = ranges;
        this.cells = cells;
        this.min = min;
        this.max = max;
        this.typeCompare = typeCompare;
        this.valueCompare = valueCompare;
    }

    public String getFieldId() {
        if (CycleId != null)
            return fieldId + CycleId;
        else
            return fieldId;
    }

    public boolean isNegative() {
        return negative;
    }

    public List<String> getValues() {
        return values;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public HashMap<String,NetCells> getCells() {
        return cells;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getTypeCompare() {
        return typeCompare;
    }

    public String getValueCompare() {
        return valueCompare;
    }

    public String getCycleId() {
        return CycleId;
    }

    public void setCycleId(String cycleId, int pos) {
        this.CycleId = String.format("_%1$s_%2$d", cycleId, pos);
    }

    public static Condition parse(Element xElement){
        String fieldId;
        boolean negative;
        List<String> values = new ArrayList<>();
        List<Range> ranges = new ArrayList<>();
        HashMap<String, NetCells> cells = new HashMap<>();
        int min;
        int max;
        String valueCompare;
        int typeCompare;
        int nodeLength;
        String item;

        fieldId = XmlMethods.getChildValue("FieldId", xElement);
        item = XmlMethods.getChildValue("Negative", xElement);
        // Only "true", in any letter case, sets negative. A null or any other value gives false.
        negative = item != null && item.toLowerCase().equals("true");

        // getElementsByTagName finds every descendant with this name, not only direct children, so
        // Value elements nested at any depth are collected in document order.
        NodeList values_List = xElement.getElementsByTagName("Value");
        nodeLength = values_List.getLength();

        for(int i = 0; i < nodeLength; i++){
            Element elem_value = (Element) values_List.item(i);
            values.add(XmlMethods.getChildValue("Val", elem_value));
        }

        NodeList rangesList = xElement.getElementsByTagName("Range");
        nodeLength = rangesList.getLength();

        for(int i = 0; i < nodeLength; i++){
            Element elem_value = (Element) rangesList.item(i);
            item = XmlMethods.getChildValue("From", elem_value);
            String item1 = XmlMethods.getChildValue("To", elem_value);
            Condition.Range range = new Range(item, item1);
            ranges.add(range);
        }

        NodeList netcells = xElement.getElementsByTagName("Cell");
        nodeLength = netcells.getLength();

        for(int i = 0; i < nodeLength; i++){
            Element elem_value = (Element) netcells.item(i);
            item = XmlMethods.getChildValue("RowID", elem_value);

            Condition.NetCells netCell = new NetCells(item);
            // The column ids are the text content of each "string" element anywhere under this
            // Cell.
            NodeList columnids = elem_value.getElementsByTagName("string");
            int lengthnested = columnids.getLength();
            for(int j = 0; j < lengthnested; j++){
                netCell.ColumnIDs.add(columnids.item(j).getTextContent());
            }
            // A later Cell with the same RowID replaces the earlier one in the map.
            cells.put(netCell.RowID, netCell);
        }

        valueCompare = XmlMethods.getChildValue("ValueCompare", xElement);

        item = XmlMethods.getChildValue("TypeCompare", xElement);
        // An empty or null TypeCompare gives -1. Any other text must be an integer, or parseInt
        // throws NumberFormatException out of parse.
        typeCompare = TextUtils.isEmpty(item) ? -1 : Integer.parseInt(item);

        item = XmlMethods.getChildValue("Min", xElement);
        // Min defaults to 1 when absent, and Max defaults to the number of Value entries, so three
        // values and no Max give 1..3. Unlike TypeCompare, an empty string reaches parseInt here
        // and throws.
        min = item != null ? Integer.parseInt(item) : 1;

        item = XmlMethods.getChildValue("Max", xElement);
        max = item != null ? Integer.parseInt(item) : values.size();

        return new Condition(fieldId, negative, values, ranges, cells, min, max, typeCompare, valueCompare);
    }

}
