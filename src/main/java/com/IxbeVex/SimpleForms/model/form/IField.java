/*
 * Defines the contract every form question type implements: display text and rich variants,
 * attached media, photo and audio requirements, quotas, show conditions, transitions and logical
 * validations, plus a typed answer read and written through getValue and setValue.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.IxbeVex.SimpleForms.model.db.Quota;

import java.util.List;

public interface IField<ValueType> {
    String getLabel();
    String getRichLabel();
    String getCycleId();
    String getComment();
    String getRichComment();
    Boolean getHiddenAudio();
    String getId();
    Boolean getRecordAudio();
    Boolean getNotEmpty();
    FieldType getType();
    List<Transition> getTransitions();
    boolean allowFastFill();
    List<Attach> getImages();
    List<Attach> getAudios();
    List<Attach> getVideos();
    Integer getFontSize();
    /**
     * ValueType is fixed by each implementation: LabelField uses String, NumberField a list of
     * strings and NetField a list of NetFieldValue.
     */
    ValueType getValue();
    void setValue(ValueType value);
    boolean isNeedPhoto();
    boolean isMediaViewRequired();
    int getMinPhoto();
    int getMaxPhoto();
    List<String> getMediaURLs();
    List<AddedPhoto> getPhotoList();
    Boolean getIsLocked();
    String getQuestionCode();
    boolean isDefaultShow();
    List<Quota> getQuotas();
    String getQuotaNativeName();
    Boolean getIsScreener();
    String getSectionId();
    List<ShowCondition> getShowConditions();

    String getHtmlViewURL();
    boolean getUsePaint();
    List<LogicalValidation> getLogicalValidations();
}
