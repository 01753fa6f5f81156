/*
 * Plain data for one grid row. It includes the Min and Max answer counts that NetField uses to
 * decide fast fill, and the IsLocked flag that pins the row during random rotation.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class NetFieldRow {
    public String Id;
    public String LinkId;
    public Boolean IsLocked;
    public String Name;
    public String NativeName = "";
    public Boolean IsOther;
    public Boolean IsExcluder;
    public int Max;
    public int Min;
    public int otherPriority;
    public int otherMin;
    public int otherMax;
    public boolean otherNumber;
    public boolean showRespondent = true;
    public List<Integer> RowValues = new ArrayList<>();
    public List<Attach> images = new ArrayList<>();
    public NetFieldRow() {}

    /**
     * Copy constructor: both lists are copied into new ArrayLists so the copy can change them
     * independently, though the Attach elements themselves stay shared.
     */
    public NetFieldRow(NetFieldRow other) {
        Id = other.Id;
        LinkId = other.LinkId;
        Name = other.Name;
        NativeName = other.NativeName;
        IsOther = other.IsOther;
        IsExcluder = other.IsExcluder;
        Max = other.Max;
        Min = other.Min;
        otherMin = other.otherMin;
        otherMax = other.otherMax;
        otherNumber = other.otherNumber;
        otherPriority = other.otherPriority;
        showRespondent = other.showRespondent;
        RowValues = new ArrayList<>(other.RowValues);
        images = new ArrayList<>(other.images);
    }
}
