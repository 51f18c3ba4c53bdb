/*
 * Bottom sheet for choosing a location to send in chat. onViewCreated sets up Places, the list and
 * the async map, then calls requestLocationAccess, which runs again from onMapReady. That call
 * either asks for permission or reads the last known location. onCurrentLocationLoaded then sets
 * selectedLatLng, draws the marker and loads nearby places. The user can tap a nearby place,
 * search with the Autocomplete activity, or send selectedLatLng. Picks go to the host activity
 * when it implements OnLocationPickListener. The fragment and its adapter share one places list,
 * so each refresh changes that list in place and calls notifyDataSetChanged.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.maps.CoordinateConverter;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import app.permission.PermissionRequester;

public class LocationPickerBottomSheet extends BottomSheetDialogFragment
		implements OnMapReadyCallback {

	/**
	 * Host activity callback. Without it, picks are dropped after the sheet closes, and live
	 * sharing only shows a toast.
	 */
	public interface OnLocationPickListener {
		void onLocationPicked(LocationMeta locationMeta);

		void onLiveShareRequested();
	}

	private PlacesClient placesClient;
	private FusedLocationProviderClient locationClient;
	/**
	 * The point sendCurrentLocation sends. It is set by the location callback, a search result or
	 * a list tap, and is null only before the first of these.
	 */
	private LatLng selectedLatLng;
	private final PlacesAdapter adapter = new PlacesAdapter();
	/**
	 * The same list instance the adapter reads, so it has to be changed in place and never
	 * reassigned.
	 */
	private final List<LocationMeta> places = new ArrayList<>();
	private GoogleMap map;
	/**
	 * Registered as a field initializer because the Activity Result API requires registration
	 * before the fragment is created.
	 */
	private final ActivityResultLauncher<Intent> autocompleteLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			this::onAutocompleteResult
	);

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.chatting_location_picker_bottom_sheet, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
		initPlaces(requireContext());

		ImageButton closeBtn = view.findViewById(R.id.location_picker_close);
		ImageButton searchBtn = view.findViewById(R.id.location_picker_search);
		TextView sendCurrentBtn = view.findViewById(R.id.location_picker_send_current);
		TextView shareLiveBtn = view.findViewById(R.id.location_picker_share_live);
		RecyclerView placesList = view.findViewById(R.id.location_picker_places_list);
		placesList.setLayoutManager(new LinearLayoutManager(requireContext()));
		placesList.setAdapter(adapter);
		// Hands the adapter the shared list itself; setPlaces only stores the reference.
		adapter.setPlaces(places);

		closeBtn.setOnClickListener(this::onCloseClicked);
		searchBtn.setOnClickListener(this::onSearchClicked);
		sendCurrentBtn.setOnClickListener(this::onSendCurrentClicked);
		shareLiveBtn.setOnClickListener(this::onShareLiveClicked);

		Fragment mapFragment = getChildFragmentManager().findFragmentById(R.id.location_picker_map_container);
		if (mapFragment instanceof SupportMapFragment) {
			((SupportMapFragment) mapFragment).getMapAsync(this);
		}

		// Runs now and again from onMapReady. showPickedLocation skips drawing while map is null,
		// so the second run draws the marker once the map exists.
		requestLocationAccess();
	}

	private void initPlaces(Context appContext) {
		String apiKey = "YOUR_GOOGLE_PLACES_API_KEY";
		if (TextUtils.isEmpty(apiKey)) {
			return;
		}

		// Places is initialized once per process with the application context and device locale.
		// Each call still creates a new client.
		if (!Places.isInitialized()) {
			Places.initialize(appContext.getApplicationContext(), apiKey, Locale.getDefault());
		}
		placesClient = Places.createClient(appContext.getApplicationContext());
	}

	private void requestLocationAccess() {
		// Also reached from the async map callback, which can fire after the sheet is detached.
		if (!isAdded()) {
			return;
		}
		if (!hasLocationPermission()) {
			// Without permission the callback falls back to the fixed point. loadNearbyPlaces checks
			// permission again.
			PermissionRequester.requestPermissions(requireContext(), this::onLocationPermissionChanged, null, true, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			return;
		}
		requestCurrentLocation();
	}

	private void requestCurrentLocation() {
		// A one-shot read of the cached fix; a null result leads to the fixed fallback point.
		locationClient.getLastLocation().addOnSuccessListener(this::onCurrentLocationLoaded);
	}

	private void loadNearbyPlaces() {
		// Clearing first empties the list even on the early return, so earlier places never
		// linger.
		places.clear();
		if (placesClient == null || !hasLocationPermission()) {
			adapter.notifyDataSetChanged();
			return;
		}

		// Only name, address and coordinates are requested, and onPlacesFound reads only those
		// three.
		List<Place.Field> placeFields = Arrays.asList(
				Place.Field.NAME,
				Place.Field.ADDRESS,
				Place.Field.LAT_LNG
		);
		FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);
		placesClient.findCurrentPlace(request)
				.addOnSuccessListener(this::onPlacesFound)
				.addOnFailureListener(this::onPlacesError);
	}

	private LatLng toLatLng(Location location) {
		if (location == null) {
			return null;
		}
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	private void showPickedLocation(LatLng latLng, String title, String address) {
		// Drawing is skipped until the map is ready, but the caller's selection change still takes
		// effect.
		if (map == null) {
			return;
		}
		// Keeps a single marker. Title and snippet are set only when they are non-empty.
		map.clear();
		MarkerOptions markerOptions = new MarkerOptions().position(latLng);
		if (!TextUtils.isEmpty(title)) {
			markerOptions.title(title);
		}
		if (!TextUtils.isEmpty(address)) {
			markerOptions.snippet(address);
		}
		map.addMarker(markerOptions);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
	}

	private String titleOrDefault(String value, String fallback) {
		return TextUtils.isEmpty(value) ? fallback : value;
	}

	private void finishWithLocation(LocationMeta meta) {
		if (getActivity() instanceof OnLocationPickListener) {
			((OnLocationPickListener) getActivity()).onLocationPicked(meta);
		}
		// dismissAllowingStateLoss avoids the exception a plain dismiss throws once the state has
		// been saved.
		dismissAllowingStateLoss();
	}

	/**
	 * The sheet stays open in both branches.
	 */
	private void onShareLive() {
		if (getActivity() instanceof OnLocationPickListener) {
			((OnLocationPickListener) getActivity()).onLiveShareRequested();
		} else {
			WidgetUtils.showToast(requireContext(), getString(R.string.location_share_live_pending), WidgetUtils.ToastType.INFO);
		}
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		map = googleMap;
		requestLocationAccess();
	}

	/**
	 * Permission is read again rather than taken from the callback arguments. A denial still goes
	 * through onCurrentLocationLoaded(null) to the fallback point.
	 */
	private void onLocationPermissionChanged(Observable observable, Object o) {
		if (!isAdded()) {
			return;
		}
		if (hasLocationPermission()) {
			requestCurrentLocation();
		} else {
			onCurrentLocationLoaded(null);
		}
	}

	private void onCurrentLocationLoaded(Location location) {
		if (!isAdded()) {
			return;
		}
		LatLng current = toLatLng(location);
		if (current == null) {
			// Fallback coordinates when no last known location is available
			current = new LatLng(39.9042, 116.4074);
		}
		// selectedLatLng keeps the raw coordinates, while the marker is drawn at their toGcj02
		// result.
		selectedLatLng = current;
		showPickedLocation(CoordinateConverter.toGcj02(current.latitude, current.longitude), getString(R.string.location_my_current_location), null);
		// Runs after every location result, including the fallback. loadNearbyPlaces returns an
		// empty list when there is no client or no permission.
		loadNearbyPlaces();
	}

	private void onCloseClicked(View view) {
		dismissAllowingStateLoss();
	}

	private void onSearchClicked(View view) {
		launchAutocomplete();
	}

	private void onSendCurrentClicked(View view) {
		sendCurrentLocation();
	}

	private void onShareLiveClicked(View view) {
		onShareLive();
	}

	private void onAutocompleteResult(ActivityResult result) {
		// Cancelled or empty results are ignored, and the current selection stays.
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			Place place = Autocomplete.getPlaceFromIntent(result.getData());
			LatLng latLng = place.getLatLng();
			if (latLng == null) {
				return;
			}
			// The searched point is only shown here. It is sent later through the send-current
			// button, which reads selectedLatLng.
			selectedLatLng = latLng;
			showPickedLocation(latLng, place.getName(), place.getAddress());
		}
	}

	private void onPlacesFound(FindCurrentPlaceResponse response) {
		if (!isAdded()) {
			return;
		}
		places.clear();
		// Example: 25 likelihoods, 2 of them without coordinates, keep the first 20 that have
		// coordinates, in response order.
		for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
			Place place = placeLikelihood.getPlace();
			if (place.getLatLng() == null) {
				continue;
			}
			LocationMeta meta = new LocationMeta();
			meta.setLocationTitle(titleOrDefault(place.getName(), getString(R.string.general_location_desc)));
			// A missing address is stored as an empty string, so the row shows no address text.
			meta.setLocationContent(titleOrDefault(place.getAddress(), ""));
			meta.setLatitude(place.getLatLng().latitude);
			meta.setLongitude(place.getLatLng().longitude);
			places.add(meta);
			if (places.size() >= 20) {
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void onPlacesError(Exception e) {
		// The list was already cleared in loadNearbyPlaces, so after a failure it shows as empty.
		adapter.notifyDataSetChanged();
	}

	private class PlacesAdapter extends RecyclerView.Adapter<PlacesAdapter.PlaceViewHolder> {

		private List<LocationMeta> places = new ArrayList<>();

		void setPlaces(List<LocationMeta> places) {
			this.places = places;
		}

		@NonNull
		@Override
		public PlaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chatting_location_picker_place_item, parent, false);
			return new PlaceViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull PlaceViewHolder holder, int position) {
			LocationMeta meta = places.get(position);
			holder.nameView.setText(meta.getLocationTitle());
			holder.addressView.setText(meta.getLocationContent());
			// The listener captures the item bound at this position, so a recycled row acts on its
			// current item.
			holder.itemView.setOnClickListener(v -> onPlaceClicked(meta, v));
		}

		@Override
		public int getItemCount() {
			return places == null ? 0 : places.size();
		}

		/**
		 * Moves the selection and the marker, then delivers the place at once and closes the
		 * sheet.
		 */
		private void onPlaceClicked(LocationMeta meta, View view) {
			selectedLatLng = new LatLng(meta.getLatitude(), meta.getLongitude());
			showPickedLocation(selectedLatLng, meta.getLocationTitle(), meta.getLocationContent());
			finishWithLocation(meta);
		}

		class PlaceViewHolder extends RecyclerView.ViewHolder {
			TextView nameView;
			TextView addressView;

			PlaceViewHolder(@NonNull View itemView) {
				super(itemView);
				nameView = itemView.findViewById(R.id.location_place_name);
				addressView = itemView.findViewById(R.id.location_place_address);
			}
		}
	}

	private void launchAutocomplete() {
		String apiKey = "YOUR_GOOGLE_PLACES_API_KEY";
		if (TextUtils.isEmpty(apiKey)) {
			WidgetUtils.showToast(requireContext(), getString(R.string.location_api_key_pending), WidgetUtils.ToastType.INFO);
			return;
		}

		List<Place.Field> fields = Arrays.asList(
				Place.Field.NAME,
				Place.Field.ADDRESS,
				Place.Field.LAT_LNG
		);
		// Overlay mode asks for the same three fields as the nearby search, so the result carries
		// a name, an address and coordinates.
		Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
				.build(requireContext());
		autocompleteLauncher.launch(intent);
	}

	private void sendCurrentLocation() {
		if (selectedLatLng == null) {
			WidgetUtils.showToast(requireContext(), getString(R.string.location_coordinates_unknown_error), WidgetUtils.ToastType.WARN);
			return;
		}
		LocationMeta meta = new LocationMeta();
		meta.setLocationTitle(getString(R.string.location_my_current_location));
		// The title is always the current-location string, even for a searched point. The content
		// is the coordinates with six decimals in Locale.US, so 12.5 and -3.25 give "12.500000,
		// -3.250000".
		meta.setLocationContent(String.format(Locale.US, "%.6f, %.6f", selectedLatLng.latitude, selectedLatLng.longitude));
		meta.setLatitude(selectedLatLng.latitude);
		meta.setLongitude(selectedLatLng.longitude);
		finishWithLocation(meta);
	}

	private boolean hasLocationPermission() {
		// requireContext throws if the fragment is detached, so callers reach this behind an
		// isAdded check. Either fine or coarse access counts as granted.
		Context context = requireContext();
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
