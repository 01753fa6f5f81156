/*
 * Holds one photo taken for a form field (file path, MD5 text, capture date and location) and lets
 * it pass between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor handle the fields in the same order, and CREATOR calls that constructor to rebuild
 * an instance. convertFromPhoto builds an instance from a stored Photo record.
 */
package com.IxbeVex.SimpleForms.model.form;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.IxbeVex.SimpleForms.model.db.Photo;

import java.util.Date;

public class AddedPhoto implements Parcelable {

    private String path;
    private String md5;
    private Date date;
    private Location location;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here must match the Parcel constructor: path, md5, date in milliseconds, then
        // location. The date must be set, because getTime is called on it.
        parcel.writeString(path);
        parcel.writeString(md5);
        parcel.writeLong(date.getTime());
        parcel.writeParcelable(location, flags);
    }

    public AddedPhoto() {

    }

    private AddedPhoto(Parcel parcel) {
        path = parcel.readString();
        md5 = parcel.readString();
        date = new Date(parcel.readLong());
        location = parcel.readParcelable(Location.class.getClassLoader());
    }

    /**
     * Parcel looks up this public static CREATOR field to rebuild an AddedPhoto from parcelled
     * data.
     */
    public static Creator<AddedPhoto> CREATOR = new Creator<AddedPhoto>() {
        @Override
        public AddedPhoto createFromParcel(Parcel parcel) {
            return new AddedPhoto(parcel);
        }

        @Override
        public AddedPhoto[] newArray(int size) {
            return new AddedPhoto[size];
        }
    };

    public static AddedPhoto convertFromPhoto(Photo photo) {
        AddedPhoto ph = new AddedPhoto();

        ph.setPath(photo.getPath());
        ph.setMd5(photo.getHash());
        ph.setDate(photo.getDate());

        // Only latitude and longitude are copied. The Location gets the provider name "base" and
        // no accuracy, altitude or time.
        Location location = new Location("base");
        location.setLatitude(photo.getLocationLat());
        location.setLongitude(photo.getLocationLon());
        ph.setLocation(location);
        return ph;
    }

}
