/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps.model), written from this
 * project's callers only.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
