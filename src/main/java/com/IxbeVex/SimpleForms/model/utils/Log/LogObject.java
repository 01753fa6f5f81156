package com.IxbeVex.SimpleForms.model.utils.Log;

import com.IxbeVex.SimpleForms.model.utils.DateMethods;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

/**
 * ORMLite entity for one log record, written through LogDAO and exported line by line into the
 * log file.
 */
@DatabaseTable(tableName = "Logs")
public class LogObject {
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String accountId;

    @DatabaseField
    private Date date;

    @DatabaseField
    private String type;

    @DatabaseField
    private String message;

    /**
     * ORMLite needs this constructor to build instances from rows.
     */
    public LogObject() {
    }

    /**
     * A new record gets a random id and the current time.
     */
    public LogObject(String accountId, String message, String type) {
        this.id = UUID.randomUUID().toString();
        this.accountId = accountId;
        this.date = new Date();
        this.message = message;
        this.type = type;
    }

    /**
     * The line written to the exported log, for example
     * "01.02.2020 10:11:12 [none] account: 5f0c... Button x was pressed.".
     */
    @Override
    public String toString() {
        return String.format("%s [%s] account: %s %s", DateMethods.printDate(date), type, accountId, message);
    }
}
