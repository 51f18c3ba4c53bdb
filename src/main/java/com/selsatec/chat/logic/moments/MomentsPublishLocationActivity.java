/*
 * Lets the user choose a location for a moment post, or choose to hide the location, and returns
 * the choice as the activity result. On start it checks Play Services and location permission,
 * gets the device position, then resolves the city name and loads nearby places, preselecting the
 * first one. Text typed in the search box is debounced for 300 ms and then sent as a Places
 * autocomplete query, and a generation counter drops replies to outdated queries. Picking a
 * prediction fetches its details and makes that place the only nearby entry. A single inner
 * adapter shows either two header rows followed by nearby places, or only the search predictions.
 */
package com.selsatec.chat.logic.moments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.maps.PlayServicesChecker;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.selsatec.chat.logic.chat_root.sendlocation.LocationHelper;
import com.selsatec.chat.logic.sns_group.GroupMemberActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import app.permission.PermissionRequester;

public class MomentsPublishLocationActivity extends ActivityRoot {

  /**
   * The inner adapter reads the fields below directly, so every change to them is followed by a
   * notifyDataSetChanged.
   */
  private final LocationAdapter adapter = new LocationAdapter();
  /**
   * Rows shown after the two headers; picking a search prediction replaces them with that single
   * place.
   */
  private final List<LocationMeta> nearbyLocations = new ArrayList<>();
  /**
   * Shown only while showingSearchResults is true.
   */
  private final List<AutocompletePrediction> searchResults = new ArrayList<>();
  /**
   * Bound to the main looper, so debounced searches run on the UI thread alongside the adapter.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PlacesClient placesClient;
  private FusedLocationProviderClient locationClient;
  private EditText searchInput;
  private RecyclerView resultsList;
  /**
   * Device position at first, replaced by a picked prediction's coordinates; used to bias
   * autocomplete and to measure nearby distances.
   */
  private LatLng currentLatLng;
  private String cityName;
  private LocationMeta selectedLocation;
  /**
   * When true, finishWithResult reports hide_location and ignores selectedLocation, and no row is
   * highlighted.
   */
  private boolean hideLocation;
  /**
   * Switches the adapter between nearby mode (headers plus places) and search mode (predictions
   * only).
   */
  private boolean showingSearchResults;
  /**
   * Raised around programmatic setText so the text watcher does not start a new search.
   */
  private boolean ignoreTextChange;
  /**
   * The most recently posted debounce runnable; it is removed before a new one is posted, and
   * whenever search is abandoned.
   */
  private Runnable pendingSearch;
  /**
   * Advanced on each query and whenever search mode is left, so only the latest query shows results.
   */
  private int searchGeneration;
  /**
   * Created lazily and reused for each autocomplete query and the details fetch that follows, then
   * cleared in applyPredictionMeta, so the next typed query starts a new Places session.
   */
  @Nullable
  private AutocompleteSessionToken sessionToken;

  @Override
  protected void onInitData(@Nullable Bundle savedInstanceState) {
    titleBarId = R.id.moments_publish_location_title_bar;
    setContentView(R.layout.moments_publish_location_activity);
    // When the check returns true, the activity finishes before any view or client is set up.
    if (PlayServicesChecker.warnIfUnavailable(this)) {
      finish();
      return;
    }
    setTitle(R.string.moments_publish_location);
    searchInput = findViewById(R.id.moments_publish_location_search);
    resultsList = findViewById(R.id.moments_publish_location_list);
    resultsList.setLayoutManager(new LinearLayoutManager(this));
    DividerItemDecoration divider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
    divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.user_choose_recycleview_divider));
    resultsList.addItemDecoration(divider);
    resultsList.setAdapter(adapter);
    // Later paths check placesClient for null and skip searching or show a warning instead.
    placesClient = LocationHelper.createPlacesClient(this);
    locationClient = LocationServices.getFusedLocationProviderClient(this);
    setupTitleBar();
    bindSearchInput();
    // Runs last because requestCurrentLocation needs the clients created above.
    checkLocationPermission();
  }

  private void setupTitleBar() {
    // The default back button and left button are hidden so the cancel text takes the left slot.
    getTitleBar().setLeftBackButtonVisible(false);
    View rawLeftButton = getTitleBar().getLeftGeneralButton();
    if (rawLeftButton != null) {
      rawLeftButton.setVisibility(View.GONE);
    }
    TextView cancelButton = getTitleBar().getTitleViewLeft();
    cancelButton.setVisibility(View.VISIBLE);
    cancelButton.setText(R.string.general_cancel);
    cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    cancelButton.setTextColor(ContextCompat.getColor(this, R.color.gray_dark_for_text));
    cancelButton.setClickable(true);
    // Cancel finishes without calling setResult, so the caller gets RESULT_CANCELED and no extras.
    cancelButton.setOnClickListener(this::onCancelClicked);
    getTitleBar().getTitleView().setVisibility(View.VISIBLE);
    Button doneButton = getTitleBar().getRightGeneralButton();
    GroupMemberActivity.styleRightButton(this, doneButton);
    doneButton.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
    doneButton.setTextColor(ContextCompat.getColor(this, R.color.white));
    doneButton.setText(R.string.moments_publish_visibility_done);
    doneButton.setOnClickListener(this::onDoneClicked);
  }

  private void bindSearchInput() {
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (ignoreTextChange) {
          return;
        }
        String keyword = s == null ? "" : s.toString().trim();
        // Cancels the previous debounce, so only the last change within 300 ms triggers a query;
        // for example, typing "ca" then "caf" quickly runs only "caf".
        if (pendingSearch != null) {
          handler.removeCallbacks(pendingSearch);
        }
        if (TextUtils.isEmpty(keyword)) {
          // Bumping the generation stops a reply still in flight from reopening search mode after
          // the box has been cleared.
          searchGeneration++;
          showingSearchResults = false;
          searchResults.clear();
          adapter.notifyDataSetChanged();
          return;
        }
        if (placesClient == null) {
          return;
        }
        // Debounce typing before querying autocomplete
        pendingSearch = () -> runSearch(keyword);
        handler.postDelayed(pendingSearch, 300);
      }

      private void runSearch(String keyword) {
        searchPlaces(keyword);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  private void checkLocationPermission() {
    if (!LocationHelper.hasLocationPermission(this)) {
      // Asks for fine and coarse location; onPermissionChanged then retries the location request,
      // and returns here do not request the location directly.
      PermissionRequester.requestPermissions(this,
          this::onPermissionChanged, null,
          true, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
      return;
    }
    requestCurrentLocation();
  }

  private void onPermissionChanged(Observable observable, Object value) {
    // Retries without inspecting the observed value, so LocationHelper is relied on for the
    // no-permission case.
    requestCurrentLocation();
  }

  private void requestCurrentLocation() {
    // Without a Places client the user gets a warning and no nearby lookup is made.
    if (placesClient == null) {
      WidgetUtils.showToast(this, R.string.location_search_pending, WidgetUtils.ToastType.WARN);
      return;
    }
    LocationHelper.getCurrentLocation(this, locationClient, this::onLatLngReceived);
  }

  private void onLatLngReceived(@Nullable LatLng latLng) {
    // The location callback may arrive off the main thread, so work is moved to the UI thread
    // before touching state.
    runOnUiThread(() -> onLocationFound(latLng));
  }

  private void onLocationFound(@Nullable LatLng latLng) {
    // A null position leaves the list with only the two header rows.
    if (latLng == null) {
      return;
    }
    currentLatLng = latLng;
    // The city lookup and the nearby search run independently; whichever finishes first refreshes
    // its part of the list.
    LocationHelper.reverseGeocodeAsync(this, latLng, this::onCityResolved);
    loadNearbyPlaces();
  }

  private void onCityResolved(@Nullable String resolvedCityName) {
    runOnUiThread(() -> showCityName(resolvedCityName));
  }

  private void showCityName(@Nullable String resolvedCityName) {
    // A null or empty name keeps the "loading city" text in the header.
    cityName = resolvedCityName;
    adapter.notifyDataSetChanged();
  }

  private void loadNearbyPlaces() {
    if (placesClient == null || currentLatLng == null) {
      return;
    }
    LocationHelper.searchNearbyPlaces(placesClient, currentLatLng, this,
        new LocationHelper.PlaceListCallback() {
          private void showNearbyResults(List<LocationMeta> locations) {
            nearbyLocations.clear();
            nearbyLocations.addAll(locations);
            // The first place is auto-selected only if the user has not chosen hide and nothing is
            // selected yet, so a reload never overrides an earlier choice.
            if (!hideLocation && selectedLocation == null && !nearbyLocations.isEmpty()) {
              selectedLocation = nearbyLocations.get(0);
            }
            adapter.notifyDataSetChanged();
          }

          @Override
          public void onSuccess(List locations) {
            runOnUiThread(() -> showNearbyResults(locations));
          }

          // An empty result is handled like a failure: the list is emptied and a warning is shown.
          private void showLookupError() {
            nearbyLocations.clear();
            adapter.notifyDataSetChanged();
            WidgetUtils.showToast(MomentsPublishLocationActivity.this, R.string.location_coordinates_unknown_error, WidgetUtils.ToastType.WARN);
          }

          @Override
          public void onEmpty() {
            runOnUiThread(() -> showLookupError());
          }
        });
  }

  private void searchPlaces(String keyword) {
    if (sessionToken == null) {
      sessionToken = AutocompleteSessionToken.newInstance();
    }
    // Each query takes a new generation number and its reply is shown only if nothing has bumped
    // the counter since; for example, query A gets 4 and query B gets 5, so A's reply arriving
    // after B sees 5 and is dropped.
    int generation = ++searchGeneration;
    LocationHelper.findAutocomplete(placesClient, currentLatLng, keyword, sessionToken,
        predictions -> runOnUiThread(() -> {
          if (generation == searchGeneration) {
            showSearchResults(predictions);
          }
        }));
  }

  private void showSearchResults(List<AutocompletePrediction> predictions) {
    showingSearchResults = true;
    searchResults.clear();
    searchResults.addAll(predictions);
    adapter.notifyDataSetChanged();
  }

  private void onSearchResults(List<AutocompletePrediction> predictions) {
    runOnUiThread(() -> showSearchResults(predictions));
  }

  private void selectPrediction(AutocompletePrediction prediction) {
    if (placesClient == null) {
      return;
    }
    // Cancels the pending debounce and bumps the generation so neither a queued search nor an
    // in-flight reply replaces the list after a pick.
    if (pendingSearch != null) {
      handler.removeCallbacks(pendingSearch);
    }
    searchGeneration++;
    // Guards the programmatic text change and moves the cursor to the end of the chosen name.
    ignoreTextChange = true;
    searchInput.setText(prediction.getPrimaryText(null));
    searchInput.setSelection(searchInput.getText().length());
    ignoreTextChange = false;
    // The predictions stay on screen until the details arrive.
    LocationHelper.fetchPlaceDetails(placesClient, prediction.getPlaceId(), this::onPredictionMeta);
  }

  private void onPredictionMeta(@Nullable LocationMeta meta) {
    runOnUiThread(() -> applyPredictionMeta(meta));
  }

  private void applyPredictionMeta(@Nullable LocationMeta meta) {
    // Search mode ends even when the details lookup returns null; in that case the previous nearby
    // list and selection stay.
    showingSearchResults = false;
    searchResults.clear();
    sessionToken = null;
    if (meta != null) {
      hideLocation = false;
      selectedLocation = meta;
      // Moving currentLatLng to the picked place means distances and later autocomplete bias are
      // measured from there.
      currentLatLng = new LatLng(meta.getLatitude(), meta.getLongitude());
      nearbyLocations.clear();
      nearbyLocations.add(meta);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Tapping a nearby row cancels any earlier hide choice.
   */
  private void selectLocation(LocationMeta meta) {
    hideLocation = false;
    selectedLocation = meta;
    adapter.notifyDataSetChanged();
  }

  /**
   * Clears the selection and abandons search (debounce, in-flight reply and results), but leaves
   * the search text as it is.
   */
  private void selectHideLocation() {
    hideLocation = true;
    if (pendingSearch != null) {
      handler.removeCallbacks(pendingSearch);
    }
    searchGeneration++;
    selectedLocation = null;
    showingSearchResults = false;
    searchResults.clear();
    adapter.notifyDataSetChanged();
  }

  private void onCancelClicked(View view) {
    finish();
  }

  private void onDoneClicked(View view) {
    finishWithResult();
  }

  /**
   * Always RESULT_OK, with either hide_location, selected_location, or no extra when neither
   * applies.
   */
  private void finishWithResult() {
    Intent result = new Intent();
    if (hideLocation) {
      result.putExtra("hide_location", true);
    } else if (selectedLocation != null) {
      result.putExtra("selected_location", selectedLocation);
    }
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  /**
   * View types: 0 is the hide row, 1 is the city row, 2 is a nearby place, 3 is a search
   * prediction.
   */
  private class LocationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      LayoutInflater inflater = LayoutInflater.from(parent.getContext());
      // The two header types share one layout, and types 2 and 3 share the place layout.
      if (viewType == 0 || viewType == 1) {
        return new HeaderViewHolder(inflater.inflate(R.layout.moments_publish_location_header_item, parent, false));
      }
      if (viewType == 3) {
        return new PlaceViewHolder(inflater.inflate(R.layout.chatting_location_picker_nearby_item, parent, false));
      }
      return new PlaceViewHolder(inflater.inflate(R.layout.chatting_location_picker_nearby_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof HeaderViewHolder) {
        HeaderViewHolder header = (HeaderViewHolder) holder;
        TextView textView = header.titleView;
        int type = getItemViewType(position);
        if (type == 0) {
          textView.setText(R.string.moments_publish_location_hide);
          textView.setTextColor(ContextCompat.getColor(MomentsPublishLocationActivity.this, R.color.common_list_light_blue_for_text));
          holder.itemView.setOnClickListener(this::onHideClicked);
        } else {
          textView.setText(TextUtils.isEmpty(cityName) ? getString(R.string.moments_publish_location_loading_city) : cityName);
          textView.setTextColor(ContextCompat.getColor(MomentsPublishLocationActivity.this, R.color.gray_dark_for_contentbutton));
          // setOnClickListener(null) does not reset clickability, so it is cleared explicitly for
          // a holder recycled from the hide row.
          holder.itemView.setOnClickListener(null);
          holder.itemView.setClickable(false);
        }
        return;
      }
      PlaceViewHolder place = (PlaceViewHolder) holder;
      if (showingSearchResults) {
        // In search mode positions index searchResults directly, with no header offset.
        AutocompletePrediction prediction = searchResults.get(position);
        place.nameView.setText(prediction.getPrimaryText(null));
        place.addressView.setText(prediction.getSecondaryText(null));
        place.distanceView.setText("");
        place.itemView.setOnClickListener(view -> onPredictionClicked(prediction, view));
        return;
      }
      // Nearby rows follow the two header rows
      LocationMeta meta = nearbyLocations.get(position - 2);
      place.nameView.setText(meta.getLocationTitle());
      String distance = LocationHelper.formatDistance(currentLatLng, meta);
      String address = meta.getLocationContent();
      // Builds "distance | address" when both are present, otherwise whichever one is non-empty.
      if (!TextUtils.isEmpty(distance) && !TextUtils.isEmpty(address)) {
        place.addressView.setText(distance + " | " + address);
      } else if (!TextUtils.isEmpty(distance)) {
        place.addressView.setText(distance);
      } else {
        place.addressView.setText(address);
      }
      // The distance is already merged into the address line, so this view is cleared.
      place.distanceView.setText("");
      // A row is highlighted when it matches selectedLocation by isSameLocation, unless hide was
      // chosen.
      boolean selected = !hideLocation && selectedLocation != null && isSameLocation(selectedLocation, meta);
      place.nameView.setTextColor(ContextCompat.getColor(MomentsPublishLocationActivity.this, selected ? R.color.common_list_light_green_for_text : R.color.black_white));
      place.itemView.setOnClickListener(view -> onNearbyClicked(meta, view));
    }

    private void onHideClicked(View view) {
      selectHideLocation();
    }

    private void onPredictionClicked(AutocompletePrediction prediction, View view) {
      selectPrediction(prediction);
    }

    private void onNearbyClicked(LocationMeta meta, View view) {
      selectLocation(meta);
    }

    @Override
    public int getItemViewType(int position) {
      // In search mode every row is a prediction; otherwise positions 0 and 1 are headers and the
      // rest are places.
      if (showingSearchResults) {
        return 3;
      }
      if (position == 0) {
        return 0;
      }
      if (position == 1) {
        return 1;
      }
      return 2;
    }

    @Override
    public int getItemCount() {
      if (showingSearchResults) {
        return searchResults.size();
      }
      // For example, 5 nearby places give 7 rows; with none, only the two headers show.
      return nearbyLocations.size() + 2;
    }

    /**
     * Matches when both coordinates differ by less than 0.00001 degrees and the titles are equal,
     * with two null titles counting as equal, so a separately created object for the same place
     * still matches.
     */
    private boolean isSameLocation(LocationMeta first, LocationMeta second) {
      return Math.abs(first.getLatitude() - second.getLatitude()) < 0.00001
          && Math.abs(first.getLongitude() - second.getLongitude()) < 0.00001
          && TextUtils.equals(first.getLocationTitle(), second.getLocationTitle());
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

      final TextView titleView;

      HeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.moments_publish_location_header_text);
      }
    }

    class PlaceViewHolder extends RecyclerView.ViewHolder {

      final TextView nameView;
      final TextView addressView;
      final TextView distanceView;

      PlaceViewHolder(@NonNull View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.location_place_name);
        addressView = itemView.findViewById(R.id.location_place_address);
        distanceView = itemView.findViewById(R.id.location_place_distance);
      }
    }
  }
}
