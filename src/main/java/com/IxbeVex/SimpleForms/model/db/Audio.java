/*
 * ORMLite entity for the AudioRecords table: one audio file path per row, tied to an order and an
 * account, with flags that track it from ready-for-sending to sent. AudioDAO filters on
 * readyForSending, isSended and orderId, so those three fields decide which queries pick a record
 * up.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "AudioRecords")
 public class Audio {
	
	@DatabaseField(id=true)
    private String id;
	
	@DatabaseField
    private String orderId;
	
	@DatabaseField
    private String accountId;
	
	@DatabaseField
    private String filePath;

    @DatabaseField
    private String SubmitQueueName;

    @DatabaseField
    private String SubmitMessageKey;
	
	/**
	 * Boxed Boolean, so it can be null when a record is built with the no-argument constructor and
	 * never set; the five-argument constructor sets it to false.
	 */
	@DatabaseField
    private Boolean readyForSending;

    /**
     * Primitive with a false default, so new records start unsent.
     */
    @DatabaseField
    private boolean isSended = false;

    /**
     * Changed in memory only by incrementFileNotFoundCounter; the new value reaches the table only
     * when the entity is saved.
     */
    @DatabaseField
    private int fileNotFoundCounter;

    @DatabaseField
    private String topCompanyId;

    @DatabaseField
    private String hash;
	
	public Audio()
    {
    }
	
	public Audio(String id, String orderId, String accountId, String filePath, String sendQueue)
    {
		this.id = id;
        this.orderId = orderId;
        this.accountId = accountId;
        this.filePath = filePath;
        this.SubmitQueueName = sendQueue;
        this.readyForSending = false;
        fileNotFoundCounter = 0;
    }

    public String getId() {
        return id;
    }

    public String getAccountId() {return accountId;}

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String value) {
        filePath = value;
    }

    public String getOrderId() {
        return orderId;
    }

    public Boolean isReadyForSending(){
        return readyForSending;
    }


	public void setReadyForSending(Boolean val){
		 readyForSending = val;
	 }

    public String getSubmitQueueName() {
        return  SubmitQueueName;
    }

    public boolean isSended() {
        return isSended;
    }
    public void setSended(boolean sended) {
        isSended = sended;
    }

    public int getFileNotFoundCounter(){
        return fileNotFoundCounter;
    }

    public void incrementFileNotFoundCounter(){
        fileNotFoundCounter++;
    }

    public String getHash() {
        // Never returns null: a missing hash reads as the empty string.
        return hash == null ? "" : hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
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

    public void setSubmitMessageKey(String SubmitMessageKey) {
        this.SubmitMessageKey = SubmitMessageKey;
    }
}
