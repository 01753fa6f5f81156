/*
 * Holds one answered grid row: its row id and the chosen column entries.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.List;

public class NetFieldValue {
    public String rowID;
    public List<NetFieldsColumnValue> columns;
}
