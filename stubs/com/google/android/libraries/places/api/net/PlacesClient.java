/* Stand-in for the Places SDK's PlacesClient (Google's places service is not reachable): searches a small
 * place list held here. Nearby search filters by distance, autocomplete matches name or address, the
 * current place ranks the list around the device's last known location (LocationManager). */
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PlacesClient {
    /** The place list this stand-in serves. */
    public static final List<Place> PLACES = Arrays.asList(
            new Place("p1", "Central Station", "1 Station Square", new LatLng(52.52050, 13.40950)),
            new Place("p2", "City Library", "12 Library Street", new LatLng(52.52150, 13.41200)),
            new Place("p3", "Riverside Park", "Riverside Walk", new LatLng(52.51900, 13.40600)),
            new Place("p4", "Main Street Cafe", "48 Main Street", new LatLng(52.52300, 13.40800)),
            new Place("p5", "Harbour Market", "3 Harbour Road", new LatLng(52.53500, 13.43000)));
    private static final double CURRENT_PLACE_RADIUS = 1000;

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        // Substring match on the lowercased name or address over the fixed list, in list order; a
        // null or blank query gives none, where the real client queries the Places service.
        String query = request.getQuery() == null ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> predictions = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Place place : PLACES) {
                if (place.getName().toLowerCase(Locale.ROOT).contains(query)
                        || place.getAddress().toLowerCase(Locale.ROOT).contains(query)) {
                    predictions.add(new AutocompletePrediction(place.getId(), place.getName(), place.getAddress()));
                }
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place place : PLACES) {
            if (place.getId().equals(request.getPlaceId())) {
                return Tasks.forResult(new FetchPlaceResponse(place));
            }
        }
        // Unknown ids fail with IllegalArgumentException; the real client fails with an
        // ApiException.
        return Tasks.forException(new IllegalArgumentException("NOT_FOUND: " + request.getPlaceId()));
    }

    public Task<SearchNearbyResponse> searchNearby(SearchNearbyRequest request) {
        LatLng center = request.getLocationRestriction().getCenter();
        List<Place> found = near(center, request.getLocationRestriction().getRadius());
        // Results come nearest first; the real search ranks by popularity unless distance ranking
        // is requested.
        if (found.size() > request.getMaxResultCount()) {
            found = new ArrayList<>(found.subList(0, request.getMaxResultCount()));
        }
        return Tasks.forResult(new SearchNearbyResponse(found));
    }

    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        Location here = lastKnownLocation();
        if (here == null) {
            return Tasks.forException(new IllegalStateException("No current location"));
        }
        LatLng center = new LatLng(here.getLatitude(), here.getLongitude());
        List<PlaceLikelihood> likelihoods = new ArrayList<>();
        // Lists places within 1000 m of the last known fix, nearest first, rather than asking the
        // Places service.
        for (Place place : near(center, CURRENT_PLACE_RADIUS)) {
            likelihoods.add(new PlaceLikelihood(place));
        }
        return Tasks.forResult(new FindCurrentPlaceResponse(likelihoods));
    }

    private List<Place> near(LatLng center, double radius) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (distance(center, place.getLatLng()) <= radius) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(place -> distance(center, place.getLatLng())));
        return found;
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    static double distance(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
