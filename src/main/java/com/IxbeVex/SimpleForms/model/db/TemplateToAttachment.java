/*
 * ORMLite maps this class to the TemplateToAttachment table, where each row links one template id
 * to one attachment id.
 */
package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "TemplateToAttachment")
public class TemplateToAttachment {
    /**
     * The database assigns this on insert, and it stays 0 in objects not yet saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String templateId;

    @DatabaseField
    private String attachmentId;

    /**
     * ORMLite needs this no-argument constructor to build objects when reading rows.
     */
    public TemplateToAttachment() {
    }

    public TemplateToAttachment(String templateId, String attachmentId) {
        this.templateId = templateId;
        this.attachmentId = attachmentId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }
}
