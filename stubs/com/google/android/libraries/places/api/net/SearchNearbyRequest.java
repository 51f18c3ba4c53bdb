/* Stand-in for the Places SDK's SearchNearbyRequest: a circular area and a result cap (the stand-in's places
 * hold every field). */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.CircularBounds;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class SearchNearbyRequest {
    private final CircularBounds locationRestriction;
    private final int maxResultCount;

    private SearchNearbyRequest(Builder builder) {
        locationRestriction = builder.locationRestriction;
        maxResultCount = builder.maxResultCount;
    }

    /**
     * placeFields is ignored in this stub; in the Places SDK it sets which fields each found place
     * carries.
     */
    public static Builder builder(CircularBounds locationRestriction, List<Place.Field> placeFields) {
        return new Builder(locationRestriction);
    }

    public CircularBounds getLocationRestriction() {
        return locationRestriction;
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    public static final class Builder {
        private final CircularBounds locationRestriction;
        private int maxResultCount = 20;

        private Builder(CircularBounds locationRestriction) {
            this.locationRestriction = locationRestriction;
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
