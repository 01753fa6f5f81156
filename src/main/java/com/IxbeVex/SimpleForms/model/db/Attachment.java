/*
 * ORMLite entity for the Attachments table with public fields; needLoad flags rows that the
 * download queries in AttachmentDAO select.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Attachments")
public class Attachment {

	@DatabaseField(id=true)
    public String id;
	
	@DatabaseField
    public String url;
    
	@DatabaseField
    public String localPath;
    
	@DatabaseField
    public String type;
	
	@DatabaseField
    public boolean needLoad;
	
	public Attachment()
    {
    }
	
	/**
	 * Leaves id and localPath null and needLoad false.
	 */
	public Attachment(String url, String type)
    {
        this();
        this.url = url;
        this.type = type;
    }
}
