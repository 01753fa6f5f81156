/*
 * Plain data for one grid column: id, name, other and excluder flags, limits for its other input,
 * respondent visibility defaulting to true, and attached images.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class NetFieldColumn {
    public String Id;
    public String Name;
    public Boolean IsOther;
    public Boolean IsExcluder;
    public int otherPriority;
    public int otherMin;
    public int otherMax;
    public boolean otherNumber;
    public boolean showRespondent = true;
    public List<Attach> images = new ArrayList<>();
}
