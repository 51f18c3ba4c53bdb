/*
 * Shows a received chat location on a Google map, with distance and route help. onCreate reads the
 * LocationMeta extra and fills the title, the subtitle and a "--" distance. It then starts the
 * async map and reads the device's last known fix once. onMapReady draws the single marker, and
 * onLocationReceived fills in the distance. Dark or light colors come from the "theme" preference
 * or the system night mode and are applied again in onResume. The route button passes the
 * destination to an installed navigation app, either directly or through a chooser that is reused.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.maps.CoordinateConverter;
import app.maps.MapNavigation;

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
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class LocationMessageViewActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Destination read from the intent. onCreate finishes the activity before anything else runs
	 * if it is missing, so the click handlers and map callback use it without a check.
	 */
	private LocationMeta locationMeta;

	private FusedLocationProviderClient locationClient;
	private TextView distanceView;
	private GoogleMap map;
	/**
	 * Device position from the last known location. It stays null when permission is missing or no
	 * fix is cached, which keeps the distance at "--" and makes navigation start from (0, 0).
	 */
	private LatLng currentLatLng;
	/**
	 * Set when the map has rendered. From then on applyThemeColors no longer brings the loading
	 * mask back.
	 */
	private boolean mapLoaded = false;
	/**
	 * Navigation chooser, built on first use when several non-Google apps are installed and kept
	 * for later taps.
	 */
	private MapNavigation.NavigationChoiceDialog moreMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatting_view_location_activity_v2);
		applyStatusBarTheme();
		// If the extra is missing or null, the activity closes before any view or client is set
		// up.
		locationMeta = (LocationMeta) getIntent().getSerializableExtra("extra_location_meta");
		if (locationMeta == null) {
			finish();
			return;
		}

		locationClient = LocationServices.getFusedLocationProviderClient(this);

		ImageButton backBtn = (ImageButton) findViewById(R.id.view_location_back);
		TextView titleView = (TextView) findViewById(R.id.view_location_title);
		TextView subtitleView = (TextView) findViewById(R.id.view_location_subtitle);
		distanceView = (TextView) findViewById(R.id.view_location_distance);
		Button routeBtn = (Button) findViewById(R.id.view_location_route);

		applyThemeColors();

		titleView.setText(titleOrDefault(locationMeta.getLocationTitle(), getString(R.string.general_location_desc)));
		// Without content, the subtitle falls back to the raw coordinates with six decimals in
		// Locale.US. For example, 12.5 and -3.25 give "12.500000, -3.250000" whatever the device
		// locale.
		subtitleView.setText(titleOrDefault(locationMeta.getLocationContent(), String.format(Locale.US, "%.6f, %.6f", locationMeta.getLatitude(), locationMeta.getLongitude())));
		// Placeholder until onLocationReceived has a fix, and for good if it never gets one.
		distanceView.setText(getString(R.string.location_distance_you, "--"));

		backBtn.setOnClickListener(v -> finish());
		routeBtn.setOnClickListener(v -> openNavigation());

		Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.view_location_map_container);
		// getMapAsync calls onMapReady later. If the container holds no SupportMapFragment, the
		// map never loads and the mask stays visible.
		if (mapFragment instanceof SupportMapFragment) {
			((SupportMapFragment) mapFragment).getMapAsync(this);
		}

		requestLocationUpdates();
	}

	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		map = googleMap;
		applyMapStyle();
		// The mask is hidden only when the map has rendered, not as soon as the GoogleMap object
		// is ready.
		map.setOnMapLoadedCallback(this::hideMapLoadingMask);
		// Marker and camera use the toGcj02 result of the stored coordinates, while the distance
		// math uses the stored values as they are.
		LatLng gcj = CoordinateConverter.toGcj02(locationMeta.getLatitude(), locationMeta.getLongitude());
		// Clearing first keeps exactly one marker on the map.
		map.clear();
		map.addMarker(new MarkerOptions().position(gcj).title(titleOrDefault(locationMeta.getLocationTitle(), getString(R.string.general_location_desc))));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(gcj, 16f));
	}

	private void hideMapLoadingMask() {
		mapLoaded = true;
		View mask = findViewById(R.id.view_location_map_loading_mask);
		if (mask != null) {
			mask.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyThemeColors();
		// Before onMapReady, map is null and this returns at once; onMapReady applies the style
		// itself.
		applyMapStyle();
	}

	private void applyStatusBarTheme() {
		boolean isDarkTheme = isDarkTheme();
		getWindow().setStatusBarColor(isDarkTheme ? Color.BLACK : Color.WHITE);
		int flags = getWindow().getDecorView().getSystemUiVisibility();
		// Dark theme clears the light-status-bar flag so icons draw light on black. Light theme
		// sets it so icons draw dark on white.
		if (isDarkTheme) {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	private void applyThemeColors() {
		boolean isDarkTheme = isDarkTheme();
		View topBar = findViewById(R.id.view_location_top_bar);
		View bottomPanel = findViewById(R.id.view_location_bottom_panel);
		View mapContainer = findViewById(R.id.view_location_map_container);
		View mapLoadingMask = findViewById(R.id.view_location_map_loading_mask);
		TextView titleView = (TextView) findViewById(R.id.view_location_title);
		TextView subtitleView = (TextView) findViewById(R.id.view_location_subtitle);
		TextView distanceView = (TextView) findViewById(R.id.view_location_distance);

		if (topBar != null) {
			// In dark mode the top bar is half-transparent black; in light mode it is fully
			// transparent over the map.
			topBar.setBackgroundColor(isDarkTheme ? 0x80000000 : 0x00000000);
		}
		if (bottomPanel != null) {
			bottomPanel.setBackgroundColor(isDarkTheme ? Color.BLACK : Color.WHITE);
		}
		if (mapContainer != null) {
			mapContainer.setBackgroundColor(isDarkTheme ? Color.BLACK : 0xFFF2F2F2);
		}
		// The mask is shown again on each resume, but only until the map reports that it has
		// loaded.
		if (mapLoadingMask != null && !mapLoaded) {
			mapLoadingMask.setBackgroundColor(isDarkTheme ? Color.BLACK : 0xFFF2F2F2);
			mapLoadingMask.setVisibility(View.VISIBLE);
		}

		if (titleView != null) {
			titleView.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);
		}
		if (subtitleView != null) {
			subtitleView.setTextColor(isDarkTheme ? 0xFFA1A7AF : 0xFF979CA6);
		}
		if (distanceView != null) {
			distanceView.setTextColor(isDarkTheme ? 0xFFA1A7AF : 0xFF979CA6);
		}
	}

	private boolean isDarkTheme() {
		// Preference "theme": 1 forces dark and 0 forces light. Any other value, including the
		// default 2, follows the system night-mode flag.
		int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 2);
		if (theme == 1) {
			return true;
		}
		if (theme == 0) {
			return false;
		}
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	private void applyMapStyle() {
		if (map == null) {
			return;
		}
		if (!isDarkTheme()) {
			// A null style resets the map to its default look.
			map.setMapStyle(null);
			return;
		}
		try {
			map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
		} catch (Exception ignored) {
			// Keep Google Maps usable even if the style asset cannot be parsed.
		}
	}

	private String titleOrDefault(String value, String fallback) {
		return TextUtils.isEmpty(value) ? fallback : value;
	}

	/**
	 * Reads the cached last known location once and subscribes to no updates. Either fine or
	 * coarse permission is enough. With neither, nothing is requested and the distance stays "--".
	 */
	private void requestLocationUpdates() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationClient.getLastLocation()
				.addOnSuccessListener(this::onLocationReceived);
	}

	private void onLocationReceived(Location location) {
		// getLastLocation succeeds with null when no fix is cached, so the distance stays
		// unchanged.
		if (location == null) {
			return;
		}
		currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		updateDistanceText();
	}

	private void updateDistanceText() {
		if (distanceView == null || currentLatLng == null || locationMeta == null) {
			return;
		}
		float[] result = new float[1];
		// distanceBetween writes the distance in meters into result[0]. Both ends are the stored,
		// unconverted coordinates.
		Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, locationMeta.getLatitude(), locationMeta.getLongitude(), result);
		float distance = result[0];
		String formatted;
		// Example: 80 m shows the within-100 m text, 437.6 m rounds to "438 m", and 1534 m shows
		// "1.5 km" with the default locale's decimal mark.
		if (distance <= 100f) {
			formatted = getString(R.string.location_distance_within_100m);
		} else if (distance < 1000f) {
			formatted = String.format(Locale.getDefault(), "%d m", Math.round(distance));
		} else {
			formatted = String.format(Locale.getDefault(), "%.1f km", distance / 1000f);
		}
		distanceView.setText(getString(R.string.location_distance_you, formatted));
	}

	private void openNavigation() {
		double destLat = locationMeta.getLatitude();
		double destLng = locationMeta.getLongitude();
		String destName = titleOrDefault(locationMeta.getLocationTitle(), getString(R.string.general_location_desc));
		// Without a fix, the start point is (0, 0) and only the destination carries real values.
		double startLat = currentLatLng == null ? 0d : currentLatLng.latitude;
		double startLng = currentLatLng == null ? 0d : currentLatLng.longitude;
		String startName = getString(R.string.location_my_current_location);

		boolean hasTencent = MapNavigation.isTencentMapInstalled(this);
		boolean hasBaidu = MapNavigation.isBaiduMapInstalled(this);
		boolean hasGaode = MapNavigation.isAmapInstalled(this);
		boolean hasGoogle = MapNavigation.isGoogleMapsInstalled(this);
		// Counts the installed apps. With none, a warning toast ends the attempt.
		int availableCount = (hasTencent ? 1 : 0)
				+ (hasBaidu ? 1 : 0)
				+ (hasGaode ? 1 : 0)
				+ (hasGoogle ? 1 : 0);

		if (availableCount == 0) {
			WidgetUtils.showToast(this,
					getString(R.string.get_location_goto_3rd_fail),
					WidgetUtils.ToastType.WARN);
			return;
		}

		// Google Maps is used whenever it is installed, even if other apps are present, and it
		// receives only the destination.
		if (hasGoogle) {
			try {
				MapNavigation.openGoogleNavigation(this, destLat, destLng);
			} catch (Exception ignored) {
				WidgetUtils.showToast(this,
						getString(R.string.get_location_goto_3rd_fail),
						WidgetUtils.ToastType.WARN);
			}
			return;
		}

		// With exactly one non-Google app, that app opens directly. The final else is the third
		// app, since the count rules out the other two.
		if (availableCount == 1) {
			try {

				if (hasTencent) {
					MapNavigation.openTencentNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				} else if (hasBaidu) {
					MapNavigation.openBaiduNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				} else {
					MapNavigation.openAmapNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				}
			} catch (Exception ignored) {
				WidgetUtils.showToast(this,
						getString(R.string.get_location_goto_3rd_fail),
						WidgetUtils.ToastType.WARN);
			}
			return;
		}

		// The chooser is built once and reused. Its listener reads the current fix at click time
		// and keeps the other values passed on that first build.
		if (moreMenu == null) {
			moreMenu = new MapNavigation.NavigationChoiceDialog(this, (v)-> onNavigationAppClicked(
					currentLatLng == null ? 0d : currentLatLng.latitude,
					currentLatLng == null ? 0d : currentLatLng.longitude,
					startName, destLat, destLng, destName, v));
		}
		// 多个App可用，弹出选择对话框
		View decorView = findViewById(android.R.id.content);
		// Anchored to the content view at bottom center, with no offset.
		moreMenu.showAtLocation(decorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Handles a tap in the chooser. Each button checks again that its app is still installed
	 * before opening it with the start and destination. An unknown id does nothing. Any failure
	 * shows the same warning toast, and the finally block dismisses the chooser in every case.
	 */
	private void onNavigationAppClicked(double startLat, double startLng, String startName, double destLat, double destLng, String destName, View view) {
		try{
			int id = view.getId();
			if (id == R.id.chatting_location_goto_3rdnavi_choice_dialog_btn_tencent) {
				if(MapNavigation.isTencentMapInstalled(this))
				{
					MapNavigation.openTencentNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				}
				else
				{
					WidgetUtils.showToast(this,
							getString(R.string.get_location_goto_3rd_fail),
							WidgetUtils.ToastType.WARN);
				}
			} else if (id == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_baidu) {
				if(MapNavigation.isBaiduMapInstalled(this))
				{
					MapNavigation.openBaiduNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				}
				else
				{
					WidgetUtils.showToast(this,
							getString(R.string.get_location_goto_3rd_fail),
							WidgetUtils.ToastType.WARN);
				}
			} else if (id == R.id.chatting_location_goto_3rdnavi_dialog_btn_pick_gaode) {
				if(MapNavigation.isAmapInstalled(this))
				{
					MapNavigation.openAmapNavigation(this, startLat, startLng, startName,
							destLat, destLng, destName);
				}
				else
				{
					WidgetUtils.showToast(this,
							getString(R.string.get_location_goto_3rd_fail),
							WidgetUtils.ToastType.WARN);
				}
			}
		}catch (Exception ex){
			WidgetUtils.showToast(this,
					getString(R.string.get_location_goto_3rd_fail),
					WidgetUtils.ToastType.WARN);
		}
		finally {
			if(moreMenu != null)
			{
				moreMenu.dismiss();
			}
		}
	}
}
