/*
 * Describes one option of a ranking field: display and native names, stored value, link ID, lock
 * flag, visibility settings tied to variable IDs, attached images and rank. The copy constructor
 * duplicates another option. It relies on getImages never returning null.
 */
package com.IxbeVex.SimpleForms.model.form;

import java.util.ArrayList;
import java.util.List;

public class RankOption {
    private String name;

    private String value;

    private String linkId;

    private Boolean isLocked;

    /**
     * Starts as an empty string rather than null, but setNativeName can still store null.
     */
    private String NativeName = "";

    /**
     * Starts visible, and the two-argument constructor keeps that default.
     */
    private boolean showRespondent = true;

    private String showVariableId;

    private String hideVariableId;

    private List<Attach> images;

    private int rank;

    /**
     * Copies every field. The image list goes into a new ArrayList, so adding or removing images
     * on the copy leaves the source list unchanged, though both share the same Attach objects.
     */
    public RankOption(RankOption option) {
        this.name = option.getName();
        this.value = option.getValue();
        this.linkId = option.getLinkId();
        this.isLocked = option.getLocked();
        this.NativeName = option.getNativeName();
        this.showRespondent = option.isShowRespondent();
        this.showVariableId = option.getShowVariableId();
        this.hideVariableId = option.getHideVariableId();
        // getImages gives an empty list when the source has no images, so this never copies from
        // null.
        this.images = new ArrayList<>(option.getImages());
        this.rank = option.getRank();
    }

    public RankOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getNativeName() {
        return NativeName;
    }

    public void setNativeName(String nativeName) {
        NativeName = nativeName;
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
        // A null list yields a fresh empty list on each call, so anything added to that returned
        // list is not kept. Use setImages to store images.
        if (images == null) {
            return new ArrayList<>();
        }

        return images;
    }

    public void setImages(List<Attach> images) {
        this.images = images;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
