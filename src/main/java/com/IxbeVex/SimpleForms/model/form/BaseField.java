/*
 * Holds the shared state of one form question: id, labels, required flag, type, transitions,
 * attached images, audio and video, show conditions, quotas, logical validations and camera
 * settings. Subclasses such as CheckField and DateField add the typed answer and return these
 * fields through their interfaces. Inside a repeated cycle, setCycleId stores a suffix so that
 * getId gives a distinct id per repetition while Id itself stays unchanged. The media getters
 * return empty lists instead of null.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.text.TextUtils;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseField {

    protected String Id;
    protected String Label;
    protected Boolean NotEmpty;
    protected FieldType Type;
    protected String Comment;
    protected Boolean RecordAudio;
    protected List<Transition> Transition;
    protected String RichLabel;
    protected String RichComment;
    protected String CycleId;
    protected String SectionId;
    public Boolean HiddenAudio;
    protected List<Attach> Images;
    protected Boolean HideZeroQuoted;

    public String ImageUrl;
    public String QuestionCode;
    public String QuotaNativeName;

    protected String htmlViewURL;
    protected List<String> mediaURLs;
    private boolean mediaViewRequired;
    protected List<Attach> Audios;
    protected List<Attach> Videos;
    protected List<ShowCondition> ShowConditions;
    protected Boolean isLocked;

    public Boolean isScreener;

    //camera
    public boolean needPhoto;
    public int minPhoto;
    public int maxPhoto;
    public boolean usePaint;
    /**
     * Starts as an empty list, and getPhotoList returns this same list, so photos added through it
     * stay on the field.
     */
    protected List<AddedPhoto> photos = new ArrayList<>();

    /**
     * Fields start shown until setDefaultShow changes this.
     */
    protected boolean DefaultShow = true;
    protected List<Quota> Quotas = new ArrayList<>();
    protected List<LogicalValidation> logicalValidations;

    /**
     * Starts at -1 and keeps that value until setFontSize is called.
     */
    protected Integer fontSize = -1;

    /**
     * Subclass constructors reach this constructor through the implicit super() call, so
     * ShowConditions starts as an empty list for every subclass instance as well.
     */
    public BaseField() {
        ShowConditions = new ArrayList<>();

    }

    public BaseField(String id, String label, Boolean notEmpty, FieldType type, List<Transition> transition) {
        // Calling this() first gives the field its empty ShowConditions list before the other
        // values are set.
        this();
        this.Id = id;
        this.Label = label;
        this.NotEmpty = notEmpty;
        this.Type = type;
        this.Transition = transition;
    }

    /**
     * For example, Id "Q5" after setCycleId("loop", 2) gives "Q5_loop_2", and without a cycle Id
     * is returned unchanged. Condition.getFieldId builds ids the same way, so a condition and a
     * field given the same cycle and position produce matching ids.
     */
    public String getId() {
        if (CycleId != null)
            return Id + CycleId;
        else
            return Id;
    }

    public String getRichLabel() {
        return RichLabel;
    }

    public void setRichLabel(String richLabel) {
        this.RichLabel = richLabel;
    }

    public String getRichComment() {
        return RichComment;
    }

    public void setRichComment(String richComment) {
        this.RichComment = richComment;
    }


    public void setQuotas(List<Quota> quotaList) {
        Quotas = quotaList;
    }

    public List<Quota> getQuotas() {
        return Quotas;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public String getHtmlViewURL() {
        return htmlViewURL;
    }


    public Boolean getIsScreener() {
        return isScreener;
    }

    public Boolean getHiddenAudio() {
        return HiddenAudio;
    }

    public String getQuestionCode() {
        return QuestionCode;
    }

    public String getQuotaNativeName() {
        return QuotaNativeName;
    }

    public void setHtmlViewURL(String htmlViewURL) {
        this.htmlViewURL = htmlViewURL;
    }

    public List<String> getMediaURLs() {
        return mediaURLs;
    }

    public void setMediaURLs(List<String> mediaURLs) {
        this.mediaURLs = mediaURLs;
    }


    public boolean isNeedPhoto() {
        return needPhoto;
    }

    public int getMinPhoto() {
        return minPhoto;
    }

    public int getMaxPhoto() {
        return maxPhoto;
    }

    public boolean getUsePaint() {
        return usePaint;
    }

    public boolean isDefaultShow() {
        return DefaultShow;
    }

    public void setDefaultShow(boolean defaultShow) {
        this.DefaultShow = defaultShow;
    }

    public List<AddedPhoto> getPhotoList() {
        return photos;
    }

    public String getSectionId() {
        return SectionId;
    }

    public void setSectionId(String sectionId) {
        this.SectionId = sectionId;
    }

    public Boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(Boolean locked) {
        isLocked = locked;
    }

    public Boolean getHideZeroQuoted() {
        return HideZeroQuoted;
    }

    public void setHideZeroQuoted(Boolean hideZeroQuoted) {
        HideZeroQuoted = hideZeroQuoted;
    }

    public List<ShowCondition> getShowConditions() {
        return ShowConditions;
    }

    public void setShowConditions(List<ShowCondition> showConditions) {
        ShowConditions = showConditions;
    }

    public List<LogicalValidation> getLogicalValidations() {
        return logicalValidations;
    }

    public void setLogicalValidations(List<LogicalValidation> logicalValidations) {
        this.logicalValidations = logicalValidations;
    }

    public void setMediaViewRequired(boolean mediaViewRequired) {
        this.mediaViewRequired = mediaViewRequired;
    }

    public boolean isMediaViewRequired() {
        return mediaViewRequired;
    }

    public List<Attach> getVideos() {
        // A null list yields a new empty list on each call, so items added to that result are not
        // kept on the field. getAudios behaves the same way.
        return Videos == null ? new ArrayList<>() : Videos;
    }

    public void setVideos(List<Attach> videos) {
        this.Videos = videos;
    }

    public List<Attach> getAudios() {
        return Audios == null ? new ArrayList<>() : Audios;
    }

    public void setAudios(List<Attach> audios) {
        this.Audios = audios;
    }

    /**
     * A non-empty ImageUrl takes priority over Images and yields a one-item list from
     * Collections.singletonList, which cannot be modified. Otherwise null Images gives a new empty
     * list.
     */
    public List<Attach> getImages() {
        if (!TextUtils.isEmpty(ImageUrl))
            return Collections.singletonList(new Attach(ImageUrl));
        else
            return Images == null ? new ArrayList<>() : Images;
    }

    public void setImages(List<Attach> images) {
        this.Images = images;
    }

    public String getCycleId() {
        // Returns an empty string while no cycle is set, whereas Condition.getCycleId returns null
        // in the same case.
        return CycleId == null ? "" : CycleId;
    }

    public void setCycleId(String cycleId, int pos) {
        // Each call replaces the previous suffix instead of adding to it: setCycleId("c", 0)
        // followed by setCycleId("c", 1) leaves "_c_1".
        this.CycleId = String.format("_%1$s_%2$d", cycleId, pos);
    }
}
