/*
 * ORMLite entity for the Photo table: one row per photo file tied to an order, a document and a
 * field. Besides the path, hash, location and date, it holds the sending state that PhotoDAO
 * filters on: readyForSending, isSended, the submit queue name and the message key.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "Photo")
public class Photo {
    /**
     * Primary key supplied by the caller through the constructor; ORMLite does not generate it.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String orderId;

    @DatabaseField
    private String documentId;

    @DatabaseField
    private String fieldId;

    @DatabaseField
    private String path;
    
    @DatabaseField
    private String hash;

    @DatabaseField
    private Double locationLat;

    @DatabaseField
    private Double locationLon;

    @DatabaseField
    private Date date;

    /**
     * Boxed Boolean: the no-argument constructor leaves it null while the full constructor sets
     * false, so unboxing isReadyForSending() on a row without a stored value would throw.
     */
    @DatabaseField
    private Boolean readyForSending;

    @DatabaseField
    private String SubmitQueueName;

    /**
     * Defaults to false for new objects; PhotoDAO counts and lists photos by whether this flag is
     * true.
     */
    @DatabaseField
    private boolean isSended = false;

    /**
     * Increased only in memory by incrementFileNotFoundCounter; the new value is stored only when
     * the object is saved through a DAO.
     */
    @DatabaseField
    private int fileNotFoundCounter;

    @DatabaseField
    private String topCompanyId;

    @DatabaseField
    private String SubmitMessageKey;

    /**
     * ORMLite builds loaded rows through this constructor and then fills the fields.
     */
    public Photo() {
    }

    /**
     * Creates a photo that is not yet ready and has a zero missing-file count; queue name, company
     * and message key stay null until set.
     */
    public Photo(String id, String orderId, String documentId, String fieldId, String path, String hash,
                 Double lat, Double lon, Date date) {
        this.id = id;
        this.orderId = orderId;
        this.documentId = documentId;
        this.fieldId = fieldId;
        this.path = path;
        this.hash = hash;
        this.locationLat = lat;
        this.locationLon = lon;
        this.date = date;
        this.readyForSending = false;
        this.fileNotFoundCounter = 0;
    }

    public String getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getPath() {
        return path;
    }

    public String getHash() {
        return hash;
    }

    public Double getLocationLat() {
        return locationLat;
    }

    public Double getLocationLon() {
        return locationLon;
    }

    public Date getDate() {
        return date;
    }

    public Boolean isReadyForSending() {
        return readyForSending;
    }

    public String getSubmitQueueName() {
        return SubmitQueueName;
    }

    public void setReadyForSending(Boolean readyForSending) {
        this.readyForSending = readyForSending;
    }

    public void setSubmitQueueName(String SubmitQueueName) {
        this.SubmitQueueName = SubmitQueueName;
    }

    public boolean isSended() {
        return isSended;
    }

    public void setSended(boolean val) {
        isSended = val;
    }

    public int getFileNotFoundCounter() { return fileNotFoundCounter;}

    public void incrementFileNotFoundCounter() {
        fileNotFoundCounter++;
    }

    public String getTopCompanyId() {
        return topCompanyId;
    }

    public void setTopCompanyId(String topCompanyId) {
        this.topCompanyId = topCompanyId;
    }

    public String getSubmitMessageKey() {
        return SubmitMessageKey;
    }

    public void setSubmitMessageKey(String submitMessageKey) {
        SubmitMessageKey = submitMessageKey;
    }
}
