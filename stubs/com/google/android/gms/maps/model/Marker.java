/* Stand-in for play-services-maps' Marker: a marker the map stand-in keeps until removed. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> owner;
    private final String title;
    private BitmapDescriptor icon;
    private float rotation;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        title = options.title;
        icon = options.icon;
        rotation = options.rotation;
    }

    /**
     * Ignored here; a real marker moves to the new position.
     */
    public void setPosition(LatLng position) {
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void remove() {
        owner.remove(this);
    }
}
