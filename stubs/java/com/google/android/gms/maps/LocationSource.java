/*
 * Stand-in for Google Play services Maps (com.google.android.gms.maps), written from this
 * project's callers only: it keeps what the code gives it and draws no map.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
