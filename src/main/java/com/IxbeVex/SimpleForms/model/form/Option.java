/*
 * Represents one selectable answer of a choice question: its name and value, flags for other,
 * finisher, excluder and locked options, the checked state, and settings for an other input typed
 * by the respondent. isOtherInvalid checks that input either by text length or as a numeric string
 * whose digit count lies between otherMin and otherMax. getOtherHint builds the matching hint from
 * string resources. Fields not passed to the constructor keep their declared defaults until set.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.content.Context;
import android.text.TextUtils;

import com.IxbeVex.SimpleForms.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Option {
    private String name;
    private String value;
    private String linkId;
    private Boolean isLocked;
    private Boolean isOther;
    private Boolean isFinisher;
    private Boolean isExcluder;
    private Boolean isChecked = false;
    private String NativeName = "";
    private boolean showRespondent = true;
    /**
     * Starts empty, so isOtherInvalid can trim it right away on a fresh option.
     */
    private String otherValue = "";
    public boolean isDisabled = false;
    public boolean otherNumber = false;
    /**
     * otherMin and otherMax both default to 0, so an untouched other option in text mode accepts
     * only empty input.
     */
    public int otherMin = 0;
    public int otherMax = 0;
    public boolean overFiltered = false;
    private boolean preChecked;
    private String showVariableId;
    private String hideVariableId;
    private List<Attach> images;

    public Option(String name, String value, Boolean isOther, Boolean isFinisher, Boolean isExcluder) {
        super();
        this.name = name;
        this.value = value;
        this.isOther = isOther;
        this.isFinisher = isFinisher;
        this.isExcluder = isExcluder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public Boolean getChecked() {
        return isChecked;
    }

    public void setChecked(Boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getNativeName() {
        return NativeName;
    }

    public void setNativeName(String nativeName) {
        this.NativeName= nativeName;
    }

    public Boolean getOther(){
        return this.isOther;
    }

    public Boolean getIsFinisher() {
        return this.isFinisher;
    }

    public Boolean getIsExcluder() {
        return this.isExcluder;
    }

    public String getOtherValue() {
        return otherValue;
    }

    public void setOtherValue(String otherValue) {
        this.otherValue = otherValue;
    }

    public Boolean getLocked() {
        return isLocked;
    }

    public void setLocked(Boolean locked) {
        isLocked = locked;
    }

    public boolean isShowRespondent() {
        return showRespondent;
    }

    public void setShowRespondent(boolean showRespondent) {
        this.showRespondent = showRespondent;
    }

    public boolean isOtherNumber() {
        return otherNumber;
    }

    public void setOtherNumber(boolean otherNumber) {
        this.otherNumber = otherNumber;
    }

    public int getOtherMin() {
        return otherMin;
    }

    public void setOtherMin(int otherMin) {
        this.otherMin = otherMin;
    }

    public int getOtherMax() {
        return otherMax;
    }

    public void setOtherMax(int otherMax) {
        this.otherMax = otherMax;
    }

    public boolean isOtherInvalid() {
        // Text mode counts trimmed characters inclusively: with otherMin 2 and otherMax 5, abc
        // passes and a six-letter word fails.
        if (otherNumber == false) {
            int len = otherValue.trim().length();
            return len < otherMin || len > otherMax;
        }

        // Group 4 is a plain integer after leading zeros, limited to otherMin to otherMax digits;
        // groups 5 and 7 are decimals containing dots. A leading minus sign is allowed, and the
        // possessive 0*+ keeps leading zeros out of the count, e.g. with limits 1 to 3 the value
        // 0042 passes on its two digits.
        String pattern = String.format("^-?((0*+((\\d{%1$d,%2$d})|(\\d+\\.+\\d*?)))|(0*(\\d+\\.+\\d*?)))$",otherMin, otherMax);

        // Commas are turned into dots first, so 12,5 and 12.5 are checked alike.
        Matcher matcher = Pattern.compile(pattern).matcher(otherValue.trim().replace(',', '.'));
        boolean isOK = matcher.matches();
        if (isOK) {
            // Decimal values are checked by their digit count without the separator
            String group1 = matcher.group(5);
            String group2 = matcher.group(7);
            boolean isNumberOK = true;
            if (!TextUtils.isEmpty(group1)) {
                isNumberOK = group1.replace(".","").matches( String.format("(\\d{%1$d,%2$d})", otherMin,otherMax));
            } else if (!TextUtils.isEmpty(group2)) {
                isNumberOK = group2.replace(".","").matches( String.format("(\\d{%1$d,%2$d})", otherMin,otherMax));
            }
            isOK = isNumberOK;
        } else if (otherMin == 1 && "0".equals(otherValue.trim())) {
            isOK = true;
        } else if (otherMin == 0 && otherValue.trim().length() == 0) {
            isOK = true;
        }
        // Returns true when the input is invalid.
        return !isOK;
    }

    /**
     * Non-other options get null. Other options with otherMin above 0 get the min-and-max message
     * and the rest get the max-only message, each chosen for number or text mode.
     */
    public String getOtherHint(Context context) {
        if (this.isOther) {
            if (otherMin > 0) {
                return context.getString(
                        otherNumber ? R.string.check_other_number_min : R.string.check_other_text_min,
                        otherMin, otherMax);
            }
        } else {
            return null;
        }
        return this.isOther.booleanValue() ? context.getString(otherNumber ? R.string.check_other_number : R.string.check_other_text, otherMax) : null;
    }

    public boolean isPreChecked() {
        return preChecked;
    }

    public void setPreChecked(boolean preChecked) {
        this.preChecked = preChecked;
    }

    public void setShowVariableId(String showVariableId) {
        this.showVariableId = showVariableId;
    }

    public String getShowVariableId() {
        return showVariableId;
    }

    public void setHideVariableId(String hideVariableId) {
        this.hideVariableId = hideVariableId;
    }

    public String getHideVariableId() {
        return hideVariableId;
    }

    public List<Attach> getImages() {
        // A missing list yields a fresh empty list, so items added to that result are not kept.
        return images == null ? new ArrayList<>() : images;
    }

    public void setImages(List<Attach> images) {
        this.images = images;
    }
}
