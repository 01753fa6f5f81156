/*
 * Holds the result of an update run: a status code, order counts from the server, per-step success
 * and error counters, attachment totals and an optional date comparator. The constructor sets the
 * status and the two order counts, initCounters zeroes the remaining counters, and callers fill
 * them in as work proceeds. The object crosses Android component boundaries as a Parcelable, and
 * writeToParcel and CREATOR must handle the fields in the same order.
 */
package com.IxbeVex.SimpleForms.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.IxbeVex.SimpleForms.model.utils.DateMethods;

public class InfoUpdateTemplates implements Parcelable {
    private Integer ordersOnServer;
    private Integer ordersNew;

    /**
     * Compared against the STATUS_ constants below; STATUS_UPDATES_SUCCESSFUL and
     * STATUS_LIST_LOADED share the value 200, so a code of 200 matches both.
     */
    private Integer statusCode;
    public static final int STATUS_UPDATES_SUCCESSFUL = 200;
    public static final int STATUS_LIST_LOADED = 200;
    public static final int STATUS_SERVER_NOT_FOUND = -1;
    public static final int STATUS_UNKNOWN_ERROR = -2;
    public static final int STATUS_CLEAN_ERROR = -3;
    public static final int STATUS_SENDDOCUMENTS_ERROR = -4;
    public static final int STATUS_CANCELED_BY_USER = -5;
    public static final int STATUS_INCORRECT_DEVICE_TIME = -6;
    public static final int STATUS_COMPANY_NOT_ACTIVE = 6;
    public static final int STATUS_OLD_API = 7;
    public static final int STATUS_SERVER_ON_MANAGMENT = 8;
    public static final int STATUS_SERVER_DEVICE_LOCKED = 20;
    public static final int STATUS_SERVER_UNLICENSED = 21;

    /**
     * These Integer counters stay null until initCounters runs or they are assigned. writeToParcel
     * unboxes each one through writeInt, so every counter needs a value before the object is
     * parceled.
     */
    public Integer ordersGetSuccessfully;
    public Integer ordersGetErrors;
    public Integer ordersUpdateProcessed;
    public Integer ordersUpdateSuccessfully;
    public Integer ordersUpdateErrors;
    /**
     * A primitive starting at 0, so it needs no setup, unlike attachesCounter.
     */
    public long attachesSize = 0;
    public Integer attachesCounter;
    public boolean attachDownloadEnabled = true;

    private DateMethods.DateComparator comparator = null;

    public DateMethods.DateComparator getComparator() {
        return comparator;
    }

    public void setComparator(DateMethods.DateComparator comparator) {
        this.comparator = comparator;
    }

    public InfoUpdateTemplates(int statusCode, int ordersOnServer, int ordersNew) {
        this.ordersOnServer = ordersOnServer;
        this.ordersNew = ordersNew;
        this.statusCode = statusCode;
    }

    public Integer GetOrdersOnServer() {
        return this.ordersOnServer;
    }

    public Integer GetOrdersNew() {
        return this.ordersNew;
    }

    public Integer GetStatusCode() {
        return this.statusCode;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: three constructor ints, five
     * counters, attachesCounter, attachesSize as a long, the flag as an int, then the comparator.
     * Changing the order on one side only shifts every later field.
     */
    public static final Creator<InfoUpdateTemplates> CREATOR = new Creator<InfoUpdateTemplates>() {
        @Override
        public InfoUpdateTemplates createFromParcel(Parcel in) {
            int ordersOnServer = in.readInt();
            int ordersNew = in.readInt();
            int statusCode = in.readInt();
            int ordersGetSuccessfully = in.readInt();
            int ordersGetErrors = in.readInt();
            int ordersUpdateProcessed = in.readInt();
            int ordersUpdateSuccessfully = in.readInt();
            int ordersUpdateErrors = in.readInt();
            int attachesCounter = in.readInt();
            long attachesSize = in.readLong();
            // The boolean travels as an int, and any value other than 1 reads back as false.
            boolean attachDownloadEnabled = in.readInt() == 1;
            InfoUpdateTemplates templates = new InfoUpdateTemplates(statusCode, ordersOnServer, ordersNew);
            templates.ordersGetSuccessfully = ordersGetSuccessfully;
            templates.ordersGetErrors = ordersGetErrors;
            templates.ordersUpdateProcessed = ordersUpdateProcessed;
            templates.ordersUpdateSuccessfully = ordersUpdateSuccessfully;
            templates.ordersUpdateErrors = ordersUpdateErrors;
            templates.attachesCounter = attachesCounter;
            templates.attachesSize = attachesSize;
            templates.attachDownloadEnabled = attachDownloadEnabled;
            // Uses the Creator's class loader to rebuild the comparator, and a null written by
            // writeParcelable comes back as null.
            templates.comparator = (DateMethods.DateComparator) in.readParcelable(getClass().getClassLoader());
            return templates;
        }

        @Override
        public InfoUpdateTemplates[] newArray(int size) {
            return new InfoUpdateTemplates[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordersOnServer);
        dest.writeInt(ordersNew);
        dest.writeInt(statusCode);
        dest.writeInt(ordersGetSuccessfully);
        dest.writeInt(ordersGetErrors);
        dest.writeInt(ordersUpdateProcessed);
        dest.writeInt(ordersUpdateSuccessfully);
        dest.writeInt(ordersUpdateErrors);
        dest.writeInt(attachesCounter);
        dest.writeLong(attachesSize);
        dest.writeInt(attachDownloadEnabled?1:0);
        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which is passed on to the
        // comparator's own writeToParcel.
        dest.writeParcelable(comparator, 1);
    }

    /**
     * Resets only the six counters. attachesSize, attachDownloadEnabled, the comparator and the
     * constructor values keep their current contents, so a reused instance still reports its
     * earlier size.
     */
    public void initCounters(){
        ordersGetSuccessfully = 0;
        ordersGetErrors = 0;
        ordersUpdateProcessed = 0;
        ordersUpdateSuccessfully = 0;
        ordersUpdateErrors = 0;
        attachesCounter = 0;
    }
}
