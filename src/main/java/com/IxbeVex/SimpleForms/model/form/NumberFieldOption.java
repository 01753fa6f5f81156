/*
 * Describes one choice of a number question: a range from valueFrom to valueTo, both -1 when
 * unset, or an exact value, plus finisher, decline and visibility flags.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.text.NumberFormat;
import java.text.ParsePosition;

public class NumberFieldOption {
    public String name;
    public String value;
    public Integer valueFrom = -1;
    public Integer valueTo = -1;
    private Integer exactValue;
    public Boolean isExact;
    public String exactRangeId;
    public Boolean isFinisher;
    public Boolean isDecline;
    public String nativeName = "";
    public boolean hideFromUser = false;
    private boolean showRespondent = true;
    public Boolean isChecked = false;

    public String getExactValue() {
        return exactValue == null ? "" : exactValue.toString();
    }

    public Integer getExactValueAsInt() {
        return exactValue == null ? -1 : exactValue;
    }

    /**
     * Parses with the default-locale NumberFormat from the start of the string. A leading number
     * counts even with trailing text, so 12abc stores 12, and text with no leading number stores
     * null. Fractions are truncated, so 3.7 stores 3 where the locale uses a dot separator.
     */
    public void setExactValue(String str) {
        ParsePosition parsePosition = new ParsePosition(0);
        Number number = NumberFormat.getInstance().parse(str, parsePosition);
        exactValue = parsePosition.getErrorIndex() == -1 && number != null ? number.intValue() : null;
    }

    public boolean isShowRespondent() {
        return showRespondent;
    }

    public void setShowRespondent(boolean showRespondent) {
        this.showRespondent = showRespondent;
    }
}
