/*
 * Gson model of a text block. The JSON keys plainText and plainComment fill text and comment,
 * while the JSON keys text and comment fill richLabel and richComment.
 */
package com.IxbeVex.SimpleForms.model.form;

import com.google.gson.annotations.SerializedName;

public class TextBlock {
    public Boolean show;
    @SerializedName("plainText")
    public String text;
    @SerializedName("plainComment")
    public String comment;
    @SerializedName("text")
    public String richLabel;
    @SerializedName("comment")
    public String richComment;
}
