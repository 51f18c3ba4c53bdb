/* Stand-in for the Places SDK's PlaceLikelihood: a place the device may be at. */
package com.google.android.libraries.places.api.model;

public final class PlaceLikelihood {
    private final Place place;

    public PlaceLikelihood(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
