/* Stand-in for the Places SDK's SearchNearbyRequest: a circular area, the fields and a result cap. */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.CircularBounds;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class SearchNearbyRequest {
    private final CircularBounds locationRestriction;
    private final List<Place.Field> placeFields;
    private final int maxResultCount;

    private SearchNearbyRequest(Builder builder) {
        locationRestriction = builder.locationRestriction;
        placeFields = builder.placeFields;
        maxResultCount = builder.maxResultCount;
    }

    public static Builder builder(CircularBounds locationRestriction, List<Place.Field> placeFields) {
        return new Builder(locationRestriction, placeFields);
    }

    public CircularBounds getLocationRestriction() {
        return locationRestriction;
    }

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    public static final class Builder {
        private final CircularBounds locationRestriction;
        private final List<Place.Field> placeFields;
        private int maxResultCount = 20;

        private Builder(CircularBounds locationRestriction, List<Place.Field> placeFields) {
            this.locationRestriction = locationRestriction;
            this.placeFields = placeFields;
        }

        public Builder setMaxResultCount(int maxResultCount) {
            this.maxResultCount = maxResultCount;
            return this;
        }

        public SearchNearbyRequest build() {
            return new SearchNearbyRequest(this);
        }
    }
}
