/* Stand-in for the Places SDK's FindCurrentPlaceRequest (the stand-in's places hold every field). */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FindCurrentPlaceRequest {

    private FindCurrentPlaceRequest() {
    }

    public static FindCurrentPlaceRequest newInstance(List<Place.Field> placeFields) {
        return new FindCurrentPlaceRequest();
    }
}
