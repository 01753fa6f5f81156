/*
 * Plain mutable holder of an order's audio, document and photo counts, how many of each remain to
 * send, and project details.
 */
package com.IxbeVex.SimpleForms.model;

public class DocumentInfo {
    public int audioAmount;
    public int documentAmount;
    public int photoAmount;
    public int audio2Send;
    public int document2Send;
    public int photo2Send;
    public String orderId;
    public String companyName;
    public String projectName;
    public boolean hasLicense;
    public Boolean isTestProject;
}
