package com.IxbeVex.SimpleForms.model.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite entity for the stored answer of one field of a document. AnswerDAO and
 * FullDocumentManager query the columns "documentId" and "fieldId" by name.
 */
@DatabaseTable(tableName = "Answers")
public class Answer {
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String documentId;

    @DatabaseField
    private String fieldId;

    @DatabaseField
    private String value;

    /**
     * ORMLite needs this constructor to build instances from rows.
     */
    public Answer() {
    }

    public Answer(String id, String documentId, String fieldId, String value) {
        this.id = id;
        this.documentId = documentId;
        this.fieldId = fieldId;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
