/* Stand-in for the Places SDK's Autocomplete widget: the intent opens the local search screen
 * (AutocompleteActivity), and getPlaceFromIntent reads the place it returns. */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String EXTRA_ID = "places.id";
    static final String EXTRA_NAME = "places.name";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LAT_LNG = "places.latLng";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        LatLng latLng = intent.getParcelableExtra(EXTRA_LAT_LNG);
        return new Place(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_NAME),
                intent.getStringExtra(EXTRA_ADDRESS), latLng);
    }

    static Intent toIntent(Place place) {
        return new Intent()
                .putExtra(EXTRA_ID, place.getId())
                .putExtra(EXTRA_NAME, place.getName())
                .putExtra(EXTRA_ADDRESS, place.getAddress())
                .putExtra(EXTRA_LAT_LNG, place.getLatLng());
    }

    public static final class IntentBuilder {
        private final AutocompleteActivityMode mode;

        /**
         * fields is ignored here; in the SDK it picks which place fields come back.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
        }

        public Intent build(Context context) {
            // AutocompleteActivity never reads this mode extra, so OVERLAY and FULLSCREEN look the
            // same here, unlike the SDK.
            return new Intent(context, AutocompleteActivity.class).putExtra("places.mode", mode.name());
        }
    }
}
