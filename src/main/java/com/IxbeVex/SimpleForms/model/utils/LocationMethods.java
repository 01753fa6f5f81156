package com.IxbeVex.SimpleForms.model.utils;

public class LocationMethods {
    /**
     * These sentinels lie outside the valid ranges (latitude ±90, longitude ±180) and mark an
     * unknown position; the getters return "" for them.
     */
    public static final double NULL_LATITUDE = 180.0;
    public static final double NULL_LONGITUDE = 360.0;

    public static String GetStringLatitude(double latitude) {
        return latitude == NULL_LATITUDE ? "" : Double.toString(latitude);
    }

    public static String GetStringLongitude(double longitude) {
        return longitude == NULL_LONGITUDE ? "" : Double.toString(longitude);
    }
}
