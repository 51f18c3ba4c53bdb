/* Stand-in for the Places SDK's FetchPlaceRequest: a place id (the stand-in's places hold every field). */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {
    private final String placeId;

    private FetchPlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public static FetchPlaceRequest newInstance(String placeId, List<Place.Field> placeFields) {
        return new FetchPlaceRequest(placeId);
    }

    public String getPlaceId() {
        return placeId;
    }
}
