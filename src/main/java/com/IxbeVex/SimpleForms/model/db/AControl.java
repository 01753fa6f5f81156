package com.IxbeVex.SimpleForms.model.db;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

/**
 * ORMLite entity for one advanced control event (start work, reject, end work) of an account in an
 * order. AControlDAO queries the columns "date" and "accountId" by name.
 */
@DatabaseTable(tableName = "AControl")
public class AControl {
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String accountId;

    @DatabaseField
    private Date date;

    @DatabaseField
    private String orderId;

    @DatabaseField
    private int state;

    // 180 / 360 mark an unknown position, as in Document.
    @DatabaseField
    private double latitude = 180;

    @DatabaseField
    private double longitude = 360;

    /**
     * ORMLite and Gson need this constructor to build instances.
     */
    public AControl() {
    }

    /**
     * A new event gets a random id.
     */
    public AControl(String accountId, Date date) {
        this.id = UUID.randomUUID().toString();
        this.accountId = accountId;
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(Location location) {
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            latitude = 180;
            longitude = 360;
        }
    }
}
