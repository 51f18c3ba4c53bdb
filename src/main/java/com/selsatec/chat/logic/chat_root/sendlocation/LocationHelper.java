/*
 * Static helpers behind the location pickers: permission check, last known fix, Places client
 * setup, nearby search, autocomplete, place details, reverse geocoding and distance labels.
 * Results come back as LocationMeta built by toMeta, with firstNonEmpty supplying fallbacks for
 * missing names or addresses. Reverse geocoding runs on one shared background thread, so lookups
 * run one at a time in submission order. Failures are logged or turned into null, an empty list or
 * onEmpty rather than thrown. The Places methods dereference their client, so a null from
 * createPlacesClient must be checked before calling them.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.CircularBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.SearchNearbyRequest;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Location lookups shared by the location pickers: permission check, current fix, Places client and
 * searches, reverse geocoding and distance labels. Every callback is delivered on the main thread.
 */
public final class LocationHelper {
    private static final String TAG = "LocationHelper";
    private static final String PLACES_API_KEY = "YOUR_MAPS_API_KEY";
    private static final int NEARBY_RADIUS_METERS = 1000;
    /**
     * Fields requested by both nearby search and place details; toMeta's arguments come from these
     * three.
     */
    private static final List<Place.Field> PLACE_FIELDS =
            Arrays.asList(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
    /**
     * One worker thread shared by both reverse-geocode methods, because Geocoder.getFromLocation
     * blocks; queued lookups run one at a time.
     */
    private static final ExecutorService GEOCODER = Executors.newSingleThreadExecutor();
    /**
     * Main-looper Handler used by post, so results computed on the geocoder thread reach the
     * callback on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Results of a nearby search: the places found, or none. */
    public interface PlaceListCallback {
        void onSuccess(List<LocationMeta> locations);

        void onEmpty();
    }

    private LocationHelper() {
    }

    /**
     * Either fine or coarse permission counts; getCurrentLocation treats false as "no fix".
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Returns null when Places can't be set up, so callers skip the place lists. */
    public static PlacesClient createPlacesClient(Context context) {
        try {
            // Places is initialized once per process; later calls skip straight to creating a
            // client.
            if (!Places.isInitialized()) {
                Places.initialize(context.getApplicationContext(), PLACES_API_KEY, Locale.getDefault());
            }
            return Places.createClient(context.getApplicationContext());
        } catch (RuntimeException e) {
            Log.w(TAG, "createPlacesClient failed", e);
            return null;
        }
    }

    /** The last known fix, or null when there is none or the lookup fails. */
    @SuppressLint("MissingPermission")
    public static void getCurrentLocation(Context context, FusedLocationProviderClient client, Consumer<LatLng> callback) {
        // Even this early exit answers through post, so the callback runs on a later main-thread
        // turn, not synchronously.
        if (client == null || !hasLocationPermission(context)) {
            post(callback, null);
            return;
        }
        try {
            // getLastLocation can succeed with a null Location when no fix is cached; that becomes
            // a null LatLng.
            client.getLastLocation()
                    .addOnSuccessListener(location -> post(callback, location == null ? null
                            : new LatLng(location.getLatitude(), location.getLongitude())))
                    .addOnFailureListener(e -> post(callback, null));
        } catch (RuntimeException e) {
            // A SecurityException thrown despite the permission check is a RuntimeException and
            // ends here with null.
            Log.w(TAG, "getCurrentLocation failed", e);
            post(callback, null);
        }
    }

    /** The city (locality, else admin area) at latLng, or null. */
    public static void reverseGeocodeAsync(Context context, LatLng latLng, Consumer<String> callback) {
        // The background task keeps only the application context, so no Activity passed in is held
        // by the queue.
        Context app = context.getApplicationContext();
        GEOCODER.execute(() -> {
            Address address = geocode(app, latLng);
            // Locality wins when non-empty; otherwise the admin area is returned, which may itself
            // be null.
            String city = address == null ? null
                    : !TextUtils.isEmpty(address.getLocality()) ? address.getLocality() : address.getAdminArea();
            post(callback, city);
        });
    }

    /** The address at latLng as a location (title = place or street, content = full address), or null. */
    public static void reverseGeocodeMetaAsync(Context context, LatLng latLng, Consumer<LocationMeta> callback) {
        Context app = context.getApplicationContext();
        GEOCODER.execute(() -> {
            Address address = geocode(app, latLng);
            LocationMeta meta = null;
            if (address != null) {
                // getMaxAddressLineIndex is -1 when the address has no lines, so getAddressLine(0)
                // is read only when a line exists.
                String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
                // Falls back from feature name to street to first line; if all are empty,
                // firstNonEmpty returns the line as given, and the check below drops the result.
                String title = firstNonEmpty(address.getFeatureName(), address.getThoroughfare(), line);
                if (!TextUtils.isEmpty(title)) {
                    // firstNonEmpty(line, "") yields "" when the line is null or empty, so content
                    // is never null.
                    meta = toMeta(title, firstNonEmpty(line, ""), latLng);
                }
            }
            post(callback, meta);
        });
    }

    public static void searchNearbyPlaces(PlacesClient client, LatLng center, Context context, PlaceListCallback callback) {
        // A 1000 m circle around center, capped at 20 places.
        SearchNearbyRequest request = SearchNearbyRequest.builder(
                CircularBounds.newInstance(center, NEARBY_RADIUS_METERS), PLACE_FIELDS).setMaxResultCount(20).build();
        client.searchNearby(request)
                .addOnSuccessListener(response -> {
                    List<LocationMeta> locations = new ArrayList<>();
                    for (Place place : response.getPlaces()) {
                        // Places without coordinates are skipped because toMeta reads
                        // latLng.latitude directly.
                        if (place.getLatLng() != null) {
                            locations.add(toMeta(place.getName(), firstNonEmpty(place.getAddress(), ""), place.getLatLng()));
                        }
                    }
                    if (locations.isEmpty()) {
                        // Reached both for an empty response and for one whose places all lacked
                        // coordinates.
                        callback.onEmpty();
                    } else {
                        callback.onSuccess(locations);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "searchNearbyPlaces failed", e);
                    // A failed search is reported the same way as no results.
                    callback.onEmpty();
                });
    }

    /** Predictions for keyword, measured from origin when there is one; an empty list on failure. */
    public static void findAutocomplete(PlacesClient client, LatLng origin, String keyword,
                                        AutocompleteSessionToken token, Consumer<List<AutocompletePrediction>> callback) {
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token)
                .setQuery(keyword);
        // Origin is optional; when set, Places can attach each prediction's distance from it.
        if (origin != null) {
            builder.setOrigin(origin);
        }
        // Failure yields an empty list, so callers get a list rather than an error.
        client.findAutocompletePredictions(builder.build())
                .addOnSuccessListener(response -> callback.accept(response.getAutocompletePredictions()))
                .addOnFailureListener(e -> callback.accept(new ArrayList<>()));
    }

    /** The place with its name, address and coordinates, or null. */
    public static void fetchPlaceDetails(PlacesClient client, String placeId, Consumer<LocationMeta> callback) {
        client.fetchPlace(FetchPlaceRequest.newInstance(placeId, PLACE_FIELDS))
                .addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    // A place without coordinates comes back as null, like a failure.
                    callback.accept(place.getLatLng() == null ? null
                            : toMeta(place.getName(), firstNonEmpty(place.getAddress(), ""), place.getLatLng()));
                })
                .addOnFailureListener(e -> callback.accept(null));
    }

    /** "350m" under a kilometre, "1.2km" above; "" without a start point. */
    public static String formatDistance(LatLng from, LocationMeta meta) {
        if (from == null || meta == null) {
            return "";
        }
        // distanceBetween writes the distance in metres into results[0].
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, meta.getLatitude(), meta.getLongitude(), results);
        // Example: 349.6 m gives "350m"; 999.6 m rounds to "1000m" because the check is made
        // before rounding.
        if (results[0] < 1000) {
            return Math.round(results[0]) + "m";
        }
        // Example: 1234 m gives "1.2km"; Locale.US keeps the decimal point a dot whatever the
        // device language.
        return String.format(Locale.US, "%.1fkm", results[0] / 1000f);
    }

    private static Address geocode(Context context, LatLng latLng) {
        // Without a geocoding backend Geocoder.isPresent is false, and both reverse-geocode
        // methods then report null.
        if (latLng == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (Exception e) {
            Log.w(TAG, "reverse geocode failed", e);
            return null;
        }
    }

    /**
     * Leaves the preview image file name unset; latLng must be non-null.
     */
    private static LocationMeta toMeta(String title, String content, LatLng latLng) {
        LocationMeta meta = new LocationMeta();
        meta.setLocationTitle(title);
        meta.setLocationContent(content);
        meta.setLatitude(latLng.latitude);
        meta.setLongitude(latLng.longitude);
        return meta;
    }

    /**
     * Returns the first non-empty value, else the last value as given: ("", null) gives null,
     * (null, "") gives "", no arguments give null.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return values.length == 0 ? null : values[values.length - 1];
    }

    /**
     * getCurrentLocation and both reverse-geocode methods send their results through here; the
     * Places methods call their callbacks directly from the Task listeners.
     */
    private static <T> void post(Consumer<T> callback, T value) {
        MAIN.post(() -> callback.accept(value));
    }
}
