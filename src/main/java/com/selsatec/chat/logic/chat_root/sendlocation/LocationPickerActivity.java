/*
 * Runs a full-screen map where the user picks a place to share in a chat and returns it as a
 * LocationMeta result. Once the map is ready, the camera jumps to a fixed city view and a location
 * pipeline starts. That pipeline uses the last known fix, a high-accuracy current fix with a
 * timeout, and a bounded stream of fresh updates, and it moves the camera to the best fix. Each
 * camera idle after a GPS move, a place pick or a user pan reverse-geocodes the center and runs a
 * Places nearby search, filling the list that NearbyAdapter shares with autocomplete predictions
 * while the user types. Many boolean fields coordinate these asynchronous callbacks on the main
 * thread; programmaticMove, pendingGpsMove, listReady and metaChosenByUser decide whether an idle
 * refreshes, whether send is allowed, and which row is sent. On send, a map snapshot is cropped,
 * saved, uploaded as a preview, and the result intent is set.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.AppUtils;
import app.maps.CoordinateConverter;
import app.maps.PlayServicesChecker;
import app.s3.S3UploadManager;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.CircularBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.api.net.SearchNearbyRequest;
import com.google.android.libraries.places.api.net.SearchNearbyResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.permission.PermissionRequester;

public class LocationPickerActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Gates Places setup and nearby search: when it is empty, initPlaces leaves placesClient null
     * and searchNearby goes straight to an empty list with send enabled.
     */
    private static final String MAPS_API_KEY = "YOUR_MAPS_API_KEY";
    /**
     * With a retry maximum of one, a failed nearby search gets at most one delayed retry of 1 ×
     * 600 = 600 ms, after the one-time WGS84 fallback attempt.
     */
    private static final int COARSE_TARGET_RETRY_DELAY_MS = 600;
    private static final int COARSE_TARGET_RETRY_MAX = 1;
    /**
     * Fresh updates stop after 12 fixes; if no fix has been applied by then, the callback commits
     * the best one seen.
     */
    private static final int FRESH_UPDATE_MAX_COUNT = 12;
    private static final long FRESH_UPDATE_INTERVAL_MS = 1000L;

    /**
     * googleMap stays null until onMapReady, and most map helpers return early until then.
     */
    private FusedLocationProviderClient locationClient;
    private PlacesClient placesClient;
    private GoogleMap googleMap;

    /**
     * selectedMeta is the entry that onSendClicked sends; currentMeta is the reverse-geocoded
     * entry for the current center, pinned to the top of the list.
     */
    private LocationMeta selectedMeta;
    private LocationMeta currentMeta;
    /**
     * Camera target in map coordinates, set by moveMap and by user pans; pinch zoom anchors on it
     * and getSearchCenter prefers it.
     */
    private LatLng mapTarget;
    private LatLng gestureStartCenter;
    private float gestureStartZoom;
    /**
     * Set by onCameraMoveStarted for single-finger gestures and consumed by the next camera idle,
     * which then treats the move as a user pan.
     */
    private boolean userScrolling;
    /**
     * True between a second finger going down and the gesture ending; while set,
     * dispatchTouchEvent keeps touches from the map and onScale zooms manually.
     */
    private boolean multiTouchActive;
    private boolean pinchEnded;
    /**
     * Fed from dispatchTouchEvent with touches inside the map container, so the map view never
     * sees multi-finger events.
     */
    private ScaleGestureDetector scaleDetector;
    private Button sendButton;
    private EditText searchInput;

    /**
     * One token per autocomplete session: created lazily on the first query and dropped by
     * clearAutocomplete, so the next typing round starts a new session.
     */
    private AutocompleteSessionToken sessionToken;
    private Runnable pendingSearch;
    /**
     * In WGS84, except when centerFromMap is true; then it is a camera target in map coordinates,
     * and getDisplayCenter converts it back before geocoding or sending.
     */
    private LatLng selectedCenter;
    private boolean centerFromMap;
    /**
     * Set when the user taps a list row, so updateSelectedMeta stops replacing the tapped entry
     * with the geocoded or first item.
     */
    private boolean metaChosenByUser = false;
    /**
     * Send is refused until a nearby or geocoder round finishes; every new refresh clears it
     * first.
     */
    private boolean listReady = false;

    /**
     * Allows one nearby request at a time; it is cleared only by setNearbyResults and
     * onNearbyFailed.
     */
    private boolean nearbyInFlight = false;
    private int nearbyRetryCount = 0;
    /**
     * Keeps the location pipeline from starting twice, even if onMapReady runs again.
     */
    private boolean locationRequested = false;
    /**
     * Becomes true with the first applied fix; later fixes go through applyRefinedLocation and its
     * distance and accuracy thresholds instead of recentering at once.
     */
    private boolean quickLocationApplied = false;
    private boolean freshUpdatesActive = false;
    private int freshUpdateCount = 0;
    /**
     * bestLocation is the most accurate fix seen so far, with a missing accuracy ranking worst.
     * bestAccuracy is the accuracy of the last applied fix, the baseline for deciding whether a
     * refinement is worth moving the camera.
     */
    private Location bestLocation;
    private float bestAccuracy = Float.MAX_VALUE;
    /**
     * Makes sure the 2-second soft-accuracy task is posted at most once until cancelFreshUpdates
     * disarms it.
     */
    private boolean loadTimeoutArmed = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only picks the log level in commitBestLocation; a fix coarser than 150 m is still applied.
     */
    private static final float QUICK_APPLY_IGNORE_ACCURACY_METERS = 150f;
    private final Runnable softAccuracyTask = this::onDeferredAccuracy;
    // 用户地图已手拖地图：兜底定位成功时不再移动地图，只记录 gps
    private boolean userAdjustedMap = false;
    /**
     * After a nearby failure, the next search uses the raw WGS84 fix as its center instead of the
     * map center; this happens once per round and is reset by applyCurrentLocation and
     * setNearbyResults.
     */
    private boolean fallbackSearchUsed;
    // 首屏 GPS 等完成后，待 WGS84->GCJ-02 地图相机就绪再刷新待发位置
    private boolean pendingGpsMove;
    // 最近有效 GPS 校正位置（WGS84），地图中心创建 locationMessage 使用
    private LatLng gpsWgs84;
    /**
     * Refinement rules in applyRefinedLocation: under 50 m of movement is ignored, 120 m or more
     * is always applied, and in between the new accuracy must beat the previous one by more than
     * 15 m. Example: previous 60 m, new fix 40 m accurate and 80 m away gives 15 + 40 = 55 < 60,
     * so it applies; at 50 m accuracy, 65 > 60 and the fix is skipped.
     */
    private static final float LOCATION_REFRESH_MIN_GAIN_METERS = 50f;
    private static final float LOCATION_REFRESH_SIGNIFICANT_GAIN_METERS = 120f;
    private static final float LOCATION_REFRESH_MIN_ACCURACY_GAIN = 15f;
    /**
     * A user pan shorter than 30 m moves the selected center but keeps the current list and
     * selection.
     */
    private static final float MIN_NEARBY_REFRESH_PAN_DISTANCE_METERS = 30f;
    /**
     * Width-to-height ratio of 4:3 that map snapshots are center-cropped to before upload.
     */
    private static final float MAP_TILE_RATIO = 1.3333334f;
    private boolean pendingRecenter;
    // 程序移动相机后，下一次 camera idle 不视为用户拖拽
    private boolean programmaticMove;
    // 地图 ready 后延迟启用拖拽检测，避免首次程序定位误触发 nearby 刷新
    private boolean cameraIdleArmed;
    // 地图瓦片已渲染成功（onMapLoaded 回调触发）
    private boolean mapTilesLoaded = false;
    /**
     * Start time for logPerf; it is set before the first logPerf call because logPerf prints
     * nothing while the value is 0.
     */
    private long openTimeMillis;
    /**
     * The adapter holds this same list instance through setItems, so clearing or adding here
     * changes what the list shows after the next notify.
     */
    private final List<LocationMeta> nearbyItems = new ArrayList<>();
    private final List<AutocompletePrediction> autocompleteItems = new ArrayList<>();
    private final NearbyAdapter nearbyAdapter = new NearbyAdapter();
    /**
     * Switches NearbyAdapter from nearby places to autocomplete predictions, for both item count
     * and binding.
     */
    private boolean autocompleteActive;
    /**
     * Blocks a second fetchPlace while one is pending, for example from a double tap or Enter plus
     * a tap.
     */
    private boolean fetchingPlace;
    /**
     * Raised while code writes into the search box, so the TextWatcher does not start a new
     * autocomplete for text the user did not type.
     */
    private boolean settingSearchText;
    /**
     * Remembers a forced refresh that arrived while a nearby request was in flight; it is replayed
     * once that request succeeds or gives up.
     */
    private boolean recenterAfterNearby;
    private final Handler searchHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Google Play 服务不可用时直接退出
        if (PlayServicesChecker.warnIfUnavailable(this)) {
            finish();
            return;
        }
        setContentView(com.selsatec.chat.R.layout.chatting_location_picker_activity);
        openTimeMillis = System.currentTimeMillis();
        applyStatusBarTheme();
        Log.i("LocationPickerPage", "onCreate: page created");
        logPerf("page_created");
        logMapsEnvironment();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Places is set up before any view listener is attached, so searches can use placesClient
        // from the first keystroke.
        initPlaces();

        TextView cancel = findViewById(com.selsatec.chat.R.id.location_fullscreen_cancel);
        sendButton = findViewById(com.selsatec.chat.R.id.location_fullscreen_send);
        // 首屏列表可能仍是占位数据，禁止发送直到条件成熟再允许
        sendButton.setEnabled(false);
        searchInput = findViewById(com.selsatec.chat.R.id.location_fullscreen_search);
        RecyclerView nearbyList = findViewById(com.selsatec.chat.R.id.location_fullscreen_nearby_list);
        nearbyList.setLayoutManager(new LinearLayoutManager(this));
        nearbyList.setAdapter(nearbyAdapter);
        // Shares the nearbyItems instance with the adapter instead of copying it.
        nearbyAdapter.setItems(nearbyItems);

        cancel.setOnClickListener(v -> finish());
        sendButton.setOnClickListener(v -> onSendClicked());
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter counts only on key down, so the up event of the same press does not
            // select twice.
            boolean pressEnter = event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (pressEnter || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // Submitting picks the first prediction. The event is consumed even when there are
                // no predictions, so the keyboard action goes no further.
                if (autocompleteActive && !autocompleteItems.isEmpty()) {
                    selectPrediction(autocompleteItems.get(0));
                }
                return true;
            }
            return false;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (settingSearchText) {
                    return;
                }
                // Input is trimmed, so text made only of spaces counts as cleared: it drops
                // autocomplete and refreshes the nearby list.
                String text = s == null ? "" : s.toString().trim();
                onSearchTextChanged(text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        refreshThemeColors();
        // The map is requested last; onMapReady arrives asynchronously and relies on the views and
        // clients set up above.
        initMapFragment();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touches inside the map container, after the map is ready, go through the custom
        // pinch handling; all other touches dispatch normally.
        if (googleMap != null && scaleDetector != null && isTouchInMap(ev)) {
            scaleDetector.onTouchEvent(ev);
            handleTouchAction(ev);
            // Multi-finger events are consumed here and never reach the map fragment, so the map's
            // own pinch and pan cannot shift the center; zoom is applied in onScale around
            // mapTarget instead.
            if (multiTouchActive || ev.getPointerCount() >= 2) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending soft-accuracy task and the location updates, so no location callback
        // touches the activity after it is destroyed.
        mainHandler.removeCallbacks(softAccuracyTask);
        cancelFreshUpdates();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme preference or system night mode may have changed while the screen was in the
        // background, so colors and the map style are reapplied.
        refreshThemeColors();
        applyMapStyle();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        Log.i("LocationPickerPage", "onMapReady: GoogleMap ready");
        logPerf("map_ready");

        applyMapStyle();
        // The loading mask stays visible until tiles render; the delayed check below only logs if
        // that has not happened after 8 seconds.
        googleMap.setOnMapLoadedCallback(this::onMapTilesLoaded);
        // 8 秒超时检测
        new Handler(Looper.getMainLooper()).postDelayed(this::checkMapTilesTimeout, 8000);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Rotation and tilt are turned off so the camera stays north-up and flat.
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.setOnCameraMoveStartedListener(this::onCameraMoveStarted);
        googleMap.setOnCameraIdleListener(this::onMapCameraIdle);
        initScaleDetector();
        // 先落到城市视图，随后定位成功再移动到当前位置
        moveToDefaultCity();
        requestLocation();
    }

    private void initScaleDetector() {
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Zoom is handled only during a tracked multi-touch with a known anchor; returning
                // true still lets the detector consume the event.
                if (!multiTouchActive || mapTarget == null || googleMap == null) {
                    return true;
                }
                CameraPosition cameraPosition = googleMap.getCameraPosition();
                if (cameraPosition == null) {
                    return true;
                }
                // 缩放系数放大 5 倍换算为 zoom 增量
                float nextZoom = cameraPosition.zoom + (detector.getScaleFactor() - 1f) * 5f;
                float minZoom = googleMap.getMinZoomLevel();
                float maxZoom = googleMap.getMaxZoomLevel();
                nextZoom = Math.max(minZoom, Math.min(maxZoom, nextZoom));
                zoomingProgrammatically = true;
                // moveCamera with mapTarget as the target keeps the picked point centered while
                // only the zoom changes.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapTarget, nextZoom));
                zoomingProgrammatically = false;
                return true;
            }
        });
    }

    private boolean zoomingProgrammatically;

    private boolean isTouchInMap(MotionEvent ev) {
        View mapContainer = findViewById(com.selsatec.chat.R.id.location_fullscreen_map_container);
        if (mapContainer == null) {
            return false;
        }
        int[] location = new int[2];
        mapContainer.getLocationOnScreen(location);
        float x = ev.getRawX();
        float y = ev.getRawY();
        // Compares raw screen coordinates with the container's on-screen rectangle; the right and
        // bottom edges are outside.
        return x >= location[0] && x < location[0] + mapContainer.getWidth()
                && y >= location[1] && y < location[1] + mapContainer.getHeight();
    }

    private void handleTouchAction(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // At ACTION_POINTER_DOWN the pointer count already includes the new finger, so two
            // fingers down starts multi-touch.
            if (ev.getPointerCount() >= 2) {
                beginMultiTouch();
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // At ACTION_POINTER_UP the count still includes the lifting finger, hence the −1: from
            // two fingers, 2 − 1 = 1 < 2 ends the gesture.
            if (ev.getPointerCount() - 1 < 2) {
                endMultiTouch();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            endMultiTouch();
        }
    }

    private void beginMultiTouch() {
        if (multiTouchActive || googleMap == null) {
            return;
        }
        multiTouchActive = true;
        pinchEnded = true;
        gestureStartCenter = mapTarget;
        userScrolling = false;
        // Turning off map scrolling during a pinch keeps the fingers' movement from panning the
        // map.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        if (googleMap.getCameraPosition() != null) {
            gestureStartZoom = googleMap.getCameraPosition().zoom;
        }
        Log.i("LocationPickerPage", "beginMultiTouchGesture: scroll disabled, custom pinch zoom");
    }

    private void endMultiTouch() {
        if (!multiTouchActive || googleMap == null) {
            return;
        }
        multiTouchActive = false;
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        pinchEnded = false;
        scrollSettled = false;
        userScrolling = false;
        // Snaps the camera back onto mapTarget at the current zoom, so any drift during the pinch
        // is discarded.
        reanchorCamera();
        // Also set when reanchorCamera returns early, so the next idle counts as programmatic and
        // does not trigger a nearby refresh.
        programmaticMove = true;
        Log.i("LocationPickerPage", "endMultiTouchGesture: scroll enabled, pin re-anchored");
    }

    private void onCameraMoveStarted(int reason) {
        // SDK 默认单指滑动为 REASON_GESTURE；捏合时 reason 也可能是 GESTURE，需结合 multiTouchActive 判断
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && !multiTouchActive) {
            userScrolling = true;
            scrollSettled = false;
            gestureStartCenter = mapTarget;
            if (googleMap.getCameraPosition() != null) {
                gestureStartZoom = googleMap.getCameraPosition().zoom;
            }
        }
    }

    private boolean scrollSettled;

    private void onMapCameraIdle() {
        if (googleMap == null) {
            return;
        }
        // Idles are ignored until applyCurrentLocation arms this flag, so the default-city move
        // and early camera settling do nothing.
        if (!cameraIdleArmed) {
            return;
        }
        // A programmatic move consumes the flag on its first idle. A pending GPS or place move
        // refreshes only here, after the camera has reached its new target.
        if (programmaticMove) {
            programmaticMove = false;
            Log.i("LocationPickerPage", "onMapCameraIdle: programmatic move settled");
            if (pendingGpsMove) {
                pendingGpsMove = false;
                refreshAtCenter("camera_idle_after_gps");
            }
            return;
        }
        if (!userScrolling) {
            // 非单指手势结束（如双指缩放）不重新锚定 mapTarget
            return;
        }
        userScrolling = false;
        gestureStartCenter = null;
        if (googleMap.getCameraPosition() == null) {
            scrollSettled = false;
            return;
        }
        LatLng center = googleMap.getCameraPosition().target;
        if (center == null) {
            return;
        }
        // Only a user pan that reaches this point re-anchors mapTarget and may refresh the list.
        onUserPanned(center);
    }

    private void onUserPanned(@NonNull LatLng center) {
        LatLng prevCenter = mapTarget;
        mapTarget = center;
        // Marks the map as hand-placed, so later GPS refinements record the fix without pulling
        // the camera away.
        userAdjustedMap = true;
        selectedCenter = center;
        centerFromMap = true;
        float movedMeters = prevCenter == null
                ? Float.MAX_VALUE
                : distanceMeters(prevCenter, center);
        // Example: a 20 m drag updates mapTarget and selectedCenter but keeps the list, the
        // selection and the enabled send button.
        if (prevCenter != null && movedMeters < MIN_NEARBY_REFRESH_PAN_DISTANCE_METERS) {
            Log.i("LocationPickerPage", "onUserPannedMap: pan too small (" + movedMeters + "m), skip nearby refresh");
            return;
        }
        Log.i("LocationPickerPage", "onMapCameraIdle: user pan, refresh nearby mapLat=" + center.latitude + ", lng=" + center.longitude);
        clearAutocomplete();
        nearbyRetryCount = 0;
        pendingRecenter = true;
        // A large pan invalidates the list and any tapped entry, and send stays disabled until the
        // new round ends.
        listReady = false;
        metaChosenByUser = false;
        selectedMeta = null;
        if (sendButton != null) {
            sendButton.setEnabled(false);
        }
        refreshAtCenter("camera_idle_user_drag");
    }

    private void reanchorCamera() {
        if (googleMap == null || mapTarget == null) {
            return;
        }
        // The current zoom is kept; 16 is used only when there is no camera position.
        float zoom = googleMap.getCameraPosition() != null ? googleMap.getCameraPosition().zoom : 16f;
        programmaticMove = true;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapTarget, zoom));
    }

    private void refreshThemeColors() {
        boolean night = isNightMode();
        View topBar = findViewById(com.selsatec.chat.R.id.location_fullscreen_top_bar);
        View bottomPanel = findViewById(com.selsatec.chat.R.id.location_fullscreen_bottom_panel);
        View mapContainer = findViewById(com.selsatec.chat.R.id.location_fullscreen_map_container);
        View mapMask = findViewById(com.selsatec.chat.R.id.location_fullscreen_map_loading_mask);
        TextView cancel = findViewById(com.selsatec.chat.R.id.location_fullscreen_cancel);
        EditText search = findViewById(com.selsatec.chat.R.id.location_fullscreen_search);
        if (topBar != null) {
            topBar.setBackgroundColor(night ? 0x80000000 : Color.TRANSPARENT);
        }
        if (bottomPanel != null) {
            bottomPanel.setBackgroundColor(night ? Color.BLACK : Color.WHITE);
        }
        if (mapContainer != null) {
            mapContainer.setBackgroundColor(night ? Color.BLACK : 0xFFF2F2F2);
        }
        // The mask is repainted and shown only while tiles have not rendered; once
        // onMapTilesLoaded hides it, a later theme change keeps it hidden.
        if (mapMask != null && !mapTilesLoaded) {
            mapMask.setBackgroundColor(night ? Color.BLACK : 0xFFF2F2F2);
            mapMask.setVisibility(View.VISIBLE);
        }
        if (cancel != null) {
            cancel.setTextColor(night ? Color.WHITE : Color.BLACK);
        }
        if (search != null) {
            search.setTextColor(night ? Color.WHITE : Color.BLACK);
            search.setHintTextColor(night ? 0xFFA1A7AF : 0xFF979CA6);
            search.setBackground(buildSearchBackground(night));
        }
        // Rows pick their colors in onBindViewHolder, so a rebind is needed to recolor them.
        nearbyAdapter.notifyDataSetChanged();
    }

    private GradientDrawable buildSearchBackground(boolean night) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Rounded corners of 8 dp and a 1 dp border, converted to pixels for the current display
        // density.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        drawable.setColor(night ? 0xFF1C1C1C : 0xFFF5F6F8);
        drawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()),
                night ? 0xFF2C2C2C : 0xFFE6E8EC);
        return drawable;
    }

    private float getAccuracyOrMax(@NonNull Location location) {
        // A fix without accuracy ranks as the worst possible, so any fix that reports accuracy
        // beats it.
        return location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
    }

    private boolean isNightMode() {
        // Preference value 1 forces night, 0 forces day, and any other value, including the
        // default 2, follows the system night flag.
        int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme", 2);
        if (theme == 1) {
            return true;
        }
        if (theme == 0) {
            return false;
        }
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    private void applyMapStyle() {
        if (googleMap == null) {
            return;
        }
        boolean night = isNightMode();
        if (!night) {
            // 传 null 可清除暗色样式
            googleMap.setMapStyle(null);
            return;
        }
        try {
            boolean applied = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, com.selsatec.chat.R.raw.map_style_dark)
            );
            Log.i("LocationPickerPage", "applyMapStyleForTheme: night=" + true + ", styled=" + applied);
        } catch (Exception error) {
            // 样式加载失败时仅记录日志
            Log.w("LocationPickerPage", "applyMapStyleForTheme: failed to apply dark style", error);
        }
    }

    private void initMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment mapFragment = fragmentManager.findFragmentById(com.selsatec.chat.R.id.location_fullscreen_map_container);
        Log.i("LocationPickerPage", "initMapFragment: found=" + (mapFragment == null ? "null" : mapFragment.getClass().getSimpleName()));
        // A map fragment already in the container is reused; otherwise a new SupportMapFragment is
        // added there.
        if (!(mapFragment instanceof SupportMapFragment)) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(com.selsatec.chat.R.id.location_fullscreen_map_container, mapFragment)
                    .commitNowAllowingStateLoss();
            Log.i("LocationPickerPage", "initMapFragment: fallback SupportMapFragment created");
        }
        ((SupportMapFragment) mapFragment).getMapAsync(this);
        Log.i("LocationPickerPage", "initMapFragment: getMapAsync registered");
    }

    private void requestLocation() {
        if (locationRequested) {
            // 避免重复触发定位管线
            Log.i("LocationPickerPage", "requestLocation: skip, pipeline already started");
            return;
        }
        locationRequested = true;
        boolean hasPermission = hasLocationPermission();
        Log.i("LocationPickerPage", "requestLocation: hasPermission=" + hasPermission);
        if (!hasPermission) {
            // Both fine and coarse location are requested; onPermissionResult then continues the
            // pipeline through fetchCurrentLocation.
            PermissionRequester.requestPermissions(
                    this,
                    this::onPermissionResult,
                    null,
                    true,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            );
            return;
        }
        fetchCurrentLocation();
    }

    private void fetchCurrentLocation() {
        // The last-known lookup runs in parallel with the current-location request, so a cached
        // fix can show before the fresh one.
        loadLastKnownLocationFirst();
        Log.i("LocationPickerPage", "loadCurrentLocation: request getCurrentLocation(high_accuracy)");
        logPerf("location_request_start_current");
        CancellationTokenSource cancelSource = new CancellationTokenSource();
        // Of timeout, failure and a null success, only the first to flip this flag acts. A
        // non-null success below ignores the flag and always feeds onLocationUpdate, so a late
        // precise fix still refines.
        AtomicBoolean completed = new AtomicBoolean(false);
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutTask = () -> {
            if (completed.compareAndSet(false, true)) {
                // If a quick fix is already on screen, a timeout only cancels the request and
                // keeps fresh updates running.
                if (quickLocationApplied) {
                    Log.w("LocationPickerPage", "loadCurrentLocation: timeout but quickLocationApplied=true, keep fresh updates");
                    logPerf("location_request_timeout_current_skip_fallback");
                    cancelSource.cancel();
                    startFreshUpdates();
                    return;
                }
                Log.w("LocationPickerPage", "loadCurrentLocation: timeout, commit best fix if any");
                logPerf("location_request_timeout_current");
                cancelSource.cancel();
                startFreshUpdates();
                // Without a quick fix, the best fix seen is committed; if none exists yet, the
                // last known location is tried as a fallback.
                commitBestLocation("getCurrent_timeout");
                if (!quickLocationApplied) {
                    fallbackToLastLocation();
                }
            }
        };
        // Gives the high-accuracy request 8 seconds before the timeout path takes over.
        timeoutHandler.postDelayed(timeoutTask, 8000);
        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancelSource.getToken())
                .addOnSuccessListener(location -> {
                    timeoutHandler.removeCallbacks(timeoutTask);
                    Log.i("LocationPickerPage", "loadCurrentLocation: success, locationNull="
                            + (location == null)
                            + ", refining=" + quickLocationApplied
                            + ", accuracy=" + (location != null && location.hasAccuracy()
                            ? location.getAccuracy() + "m" : "n/a"));
                    logPerf("location_request_done_current");
                    // A null result is handled like a failure, falling back to the last known
                    // location unless the timeout already ran.
                    if (toLatLng(location) == null) {
                        if (!completed.compareAndSet(false, true)) {
                            return;
                        }
                        fallbackToLastLocation();
                        return;
                    }
                    completed.compareAndSet(false, true);
                    onLocationUpdate(location, "getCurrentLocation");
                })
                .addOnFailureListener(error -> {
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    timeoutHandler.removeCallbacks(timeoutTask);
                    Log.w("LocationPickerPage", "loadCurrentLocation: failed, fallback lastLocation", error);
                    logPerf("location_request_failed_current");
                    fallbackToLastLocation();
                });
    }

    private void loadLastKnownLocationFirst() {
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    // No cached fix: the 2-second soft timeout is armed, so the best fresh update
                    // is committed early instead of waiting for the 8-second timeout.
                    if (location == null) {
                        Log.i("LocationPickerPage", "lastLocation: null, wait for getCurrentLocation");
                        if (!quickLocationApplied) {
                            scheduleLoadTimeout();
                        }
                        startFreshUpdates();
                        return;
                    }
                    // A fix applied in the meantime by another path wins; the cached one is then
                    // ignored.
                    if (quickLocationApplied) {
                        return;
                    }
                    float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
                    Log.i("LocationPickerPage", "lastLocation: accuracy=" + accuracy + "m, lat="
                            + location.getLatitude() + ", lng=" + location.getLongitude());
                    LatLng center = toLatLng(location);
                    if (center == null) {
                        startFreshUpdates();
                        return;
                    }
                    if (!quickLocationApplied) {
                        quickLocationApplied = true;
                        logPerf("location_quick_last_applied");
                        // The cached fix is applied at whatever accuracy it has; fresh updates
                        // then refine it through applyRefinedLocation.
                        applyCurrentLocation(center, accuracy);
                    }
                    startFreshUpdates();
                });
    }

    private void scheduleLoadTimeout() {
        // Armed at most once, and never when a fix is already applied.
        if (loadTimeoutArmed || quickLocationApplied) {
            return;
        }
        loadTimeoutArmed = true;
        mainHandler.postDelayed(softAccuracyTask, 2000);
    }

    private void onLocationUpdate(@NonNull Location location, @NonNull String source) {
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
        Log.i("LocationPickerPage", source + ": accuracy=" + accuracy + "m, lat="
                + location.getLatitude() + ", lng=" + location.getLongitude());
        // The best fix is tracked by accuracy whether or not it is applied, so commitBestLocation
        // can use it at any commit point.
        if (bestLocation == null || accuracy < getAccuracyOrMax(bestLocation)) {
            bestLocation = location;
            Log.i("LocationPickerPage", "bestLocationSoFar: accuracy=" + accuracy + "m");
        }
        // A fix of 35 m or better is final: it is applied and fresh updates stop, which also
        // disarms the soft timeout.
        if (accuracy <= 35f) {
            applyLocation(location, source + "_target_hit");
            cancelFreshUpdates();
            return;
        }
        // Before any fix is applied, a coarse fix only updates bestLocation; it waits for the soft
        // timeout, the 8-second timeout or the 12-update limit.
        if (quickLocationApplied) {
            LatLng center = toLatLng(location);
            if (center != null) {
                applyRefinedLocation(center, accuracy);
            }
        }
    }

    private void startFreshUpdates() {
        // Permission is checked again here because this is reached from several callbacks,
        // including after a permission request.
        if (freshUpdatesActive || locationClient == null || !hasLocationPermission()) {
            return;
        }
        // Updates at a 1 s interval, but not faster than every 500 ms; the provider stops on its
        // own after 12 updates.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, FRESH_UPDATE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(500)
                .setMaxUpdates(FRESH_UPDATE_MAX_COUNT)
                .build();
        // Callbacks are delivered on the main looper, so they share state with the other handlers
        // without locking.
        locationClient.requestLocationUpdates(request, freshLocationCallback, Looper.getMainLooper());
        freshUpdatesActive = true;
        freshUpdateCount = 0;
        Log.i("LocationPickerPage", "startFreshLocationUpdates: maxUpdates=" + FRESH_UPDATE_MAX_COUNT);
    }

    private void cancelFreshUpdates() {
        mainHandler.removeCallbacks(softAccuracyTask);
        loadTimeoutArmed = false;
        if (freshUpdatesActive && locationClient != null) {
            locationClient.removeLocationUpdates(freshLocationCallback);
            freshUpdatesActive = false;
        }
    }

    private final LocationCallback freshLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            if (location == null) {
                return;
            }
            // Counts only non-null fixes toward the 12-update limit.
            freshUpdateCount++;
            onLocationUpdate(location, "freshUpdate#" + freshUpdateCount);
            // Once the limit is reached with no fix applied, the best fix is committed and updates
            // are removed.
            if (!quickLocationApplied && freshUpdateCount >= FRESH_UPDATE_MAX_COUNT) {
                commitBestLocation("fresh_max_updates");
                cancelFreshUpdates();
            }
        }
    };

    private void onDeferredAccuracy() {
        commitBestLocation("deferred_soft_accuracy");
    }

    private void commitBestLocation(String reason) {
        // A no-op once any fix has been applied, or when no fix has been seen yet.
        if (quickLocationApplied) {
            return;
        }
        if (bestLocation == null) {
            return;
        }
        float accuracy = getAccuracyOrMax(bestLocation);
        if (accuracy > QUICK_APPLY_IGNORE_ACCURACY_METERS) {
            Log.w("LocationPickerPage", reason + ": best accuracy still coarse " + accuracy + "m, apply anyway");
        } else {
            Log.i("LocationPickerPage", reason + ": commit best accuracy=" + accuracy + "m");
        }
        applyLocation(bestLocation, reason);
    }

    private void applyLocation(@NonNull Location location, @NonNull String reason) {
        LatLng latLng = toLatLng(location);
        if (latLng == null) {
            return;
        }
        // The first applied fix recenters at once; later ones must pass the refinement thresholds.
        if (!quickLocationApplied) {
            quickLocationApplied = true;
            logPerf("location_applied_" + reason);
            applyCurrentLocation(latLng, getAccuracyOrMax(location));
        } else {
            applyRefinedLocation(latLng, getAccuracyOrMax(location));
        }
    }

    private void fallbackToLastLocation() {
        Log.i("LocationPickerPage", "loadLastKnownLocationFallback: request getLastLocation");
        logPerf("location_request_start_last");
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    Log.i("LocationPickerPage", "loadLastKnownLocationFallback: success, lastLocationNull=" + (location == null));
                    logPerf("location_request_done_last");
                    if (location == null) {
                        startFreshUpdates();
                        return;
                    }
                    float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE;
                    Log.i("LocationPickerPage", "loadLastKnownLocationFallback: accuracy=" + accuracy + "m");
                    // A fix applied while this lookup was pending takes precedence.
                    if (quickLocationApplied) {
                        return;
                    }
                    // The cached fix is accepted only at 200 m or better; a coarser one leaves the
                    // choice to fresh updates.
                    if (accuracy <= 200f) {
                        LatLng center = toLatLng(location);
                        if (center == null) {
                            center = new LatLng(39.9042, 116.4074);
                            Log.w("LocationPickerPage", "loadLastKnownLocationFallback: use default latlng");
                        }
                        quickLocationApplied = true;
                        applyCurrentLocation(center, accuracy);
                        return;
                    }
                    startFreshUpdates();
                })
                .addOnFailureListener(error -> {
                    Log.e("LocationPickerPage", "loadLastKnownLocationFallback: failed", error);
                    startFreshUpdates();
                });
    }

    private void applyRefinedLocation(@NonNull LatLng latLng, float accuracyMeters) {
        // After a pan, a place pick or a row tap, only the fix and its accuracy are stored; the
        // camera and the list stay on the user's choice.
        if (userAdjustedMap) {
            gpsWgs84 = latLng;
            if (!Float.isNaN(accuracyMeters) && accuracyMeters < Float.MAX_VALUE) {
                bestAccuracy = accuracyMeters;
            }
            Log.i("LocationPickerPage", "applyCurrentLocationRefined: skip map move, userAdjustedMap=true");
            return;
        }
        if (gpsWgs84 != null) {
            float movedMeters = distanceMeters(gpsWgs84, latLng);
            Log.i("LocationPickerPage", "applyCurrentLocationRefined: deltaFromLast=" + Math.round(movedMeters)
                    + "m, accuracy=" + accuracyMeters + "m, prevAccuracy=" + bestAccuracy + "m");
            boolean significantBetterAccuracy = LOCATION_REFRESH_MIN_ACCURACY_GAIN + accuracyMeters < bestAccuracy;
            if (movedMeters < LOCATION_REFRESH_MIN_GAIN_METERS) {
                return;
            }
            // Between 50 and 120 m of movement, a fix is applied only with a clear accuracy gain;
            // see the thresholds above.
            if (!significantBetterAccuracy && movedMeters < LOCATION_REFRESH_SIGNIFICANT_GAIN_METERS) {
                Log.i("LocationPickerPage", "applyCurrentLocationRefined: skip marginal update");
                return;
            }
        }
        pendingRecenter = false;
        applyCurrentLocation(latLng, accuracyMeters);
    }

    private void applyCurrentLocation(LatLng latLng, float accuracyMeters) {
        // The stored fix stays in WGS84; only the camera gets the value converted with toGcj02.
        gpsWgs84 = latLng;
        if (!Float.isNaN(accuracyMeters) && accuracyMeters < Float.MAX_VALUE) {
            bestAccuracy = accuracyMeters;
        }
        LatLng mapLat = CoordinateConverter.toGcj02(latLng.latitude, latLng.longitude);
        Log.i("LocationPickerPage", "applyCurrentLocation: wgs84 lat=" + latLng.latitude + ", lng=" + latLng.longitude
                + " | mapDisplay lat=" + mapLat.latitude + ", lng=" + mapLat.longitude
                + " | accuracy=" + (Float.isNaN(accuracyMeters) ? "n/a" : accuracyMeters + "m"));
        selectedCenter = latLng;
        centerFromMap = false;
        // Arms camera-idle handling and clears the hand-placed flag, so later refinements may move
        // the camera again.
        cameraIdleArmed = true;
        userAdjustedMap = false;
        nearbyRetryCount = 0;
        fallbackSearchUsed = false;
        // 进入新一轮刷新，立即锁定发送直到 nearby 拿到结果
        listReady = false;
        metaChosenByUser = false;
        selectedMeta = null;
        currentMeta = null;
        // Animates to the fix and resets the zoom to 16. Setting pendingGpsMove after this call
        // still works because the idle callback runs later on the main thread.
        moveMap(mapLat, true);
        // camera idle 后再触发 coarse/nearby（见 onMapCameraIdle -> pendingGpsMove）
        pendingGpsMove = true;
    }

    private float distanceMeters(@NonNull LatLng from, @NonNull LatLng to) {
        float[] results = new float[1];
        // Straight-line distance in meters, taken from the first slot of the results array.
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    private void onSearchTextChanged(String keyword) {
        // Each keystroke cancels the previous pending search, so only text left unchanged for 300
        // ms is queried; typing three letters quickly sends one request.
        if (pendingSearch != null) {
            searchHandler.removeCallbacks(pendingSearch);
        }

        if (TextUtils.isEmpty(keyword)) {
            clearAutocomplete();
            // Clearing the box asks for a forced refresh, which is queued if a nearby request is
            // already in flight.
            requestNearbyRefresh(true);
            return;
        }

        if (placesClient == null) {
            return;
        }

        pendingSearch = () -> runDelayedSearch(keyword);
        searchHandler.postDelayed(pendingSearch, 300);
    }

    private void clearAutocomplete() {
        autocompleteActive = false;
        autocompleteItems.clear();
        // Dropping the token makes the next query start a new autocomplete session.
        sessionToken = null;
        nearbyAdapter.notifyDataSetChanged();
    }

    private void runDelayedSearch(String keyword) {
        searchAutocomplete(keyword);
    }

    private void searchAutocomplete(String keyword) {
        if (placesClient == null) {
            return;
        }
        if (sessionToken == null) {
            sessionToken = AutocompleteSessionToken.newInstance();
        }
        FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(sessionToken)
                .setQuery(keyword);
        LatLng effectiveCenter = getEffectiveCenter();
        // The effective center is passed as the origin; without any center the query is sent
        // without one.
        if (effectiveCenter != null) {
            builder.setOrigin(effectiveCenter);
        }
        FindAutocompletePredictionsRequest request = builder.build();

        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(this::onPredictionsLoaded)
                .addOnFailureListener(LocationPickerActivity::logAutocompleteError);
    }

    private void onPredictionsLoaded(@NonNull FindAutocompletePredictionsResponse response) {
        autocompleteItems.clear();
        autocompleteItems.addAll(response.getAutocompletePredictions());
        // An empty prediction list leaves the adapter on nearby results; otherwise predictions
        // replace them and send is disabled while they are shown.
        autocompleteActive = !autocompleteItems.isEmpty();
        if (sendButton != null && autocompleteActive) {
            sendButton.setEnabled(false);
        }
        nearbyAdapter.notifyDataSetChanged();
    }

    private static void logAutocompleteError(@NonNull Exception error) {
        Log.w("LocationPickerPage", "loadAutocompletePredictions: failed", error);
    }

    private void requestNearbyRefresh(boolean forceRecenter) {
        if (selectedCenter == null) {
            return;
        }
        // A forced refresh during an in-flight request is recorded and replayed afterwards with
        // forceRecenter false, so it cannot queue itself again.
        if (nearbyInFlight) {
            if (forceRecenter) {
                recenterAfterNearby = true;
            }
            return;
        }
        nearbyRetryCount = 0;
        pendingRecenter = true;
        listReady = false;
        metaChosenByUser = false;
        selectedMeta = null;
        if (sendButton != null) {
            sendButton.setEnabled(false);
        }
        refreshAtCenter("refresh_center");
    }

    private void selectPrediction(@NonNull AutocompletePrediction prediction) {
        if (fetchingPlace || placesClient == null) {
            return;
        }
        fetchingPlace = true;
        hideKeyboard(searchInput == null ? getWindow().getDecorView() : searchInput);
        if (searchInput != null) {
            settingSearchText = true;
            // The box shows the prediction's primary text without spans, and the cursor moves to
            // the end.
            searchInput.setText(prediction.getPrimaryText(null));
            searchInput.setSelection(searchInput.getText().length());
            settingSearchText = false;
        }
        // Only name, address and coordinates are fetched, which is all onPlaceFetched needs.
        List<Place.Field> fields = Arrays.asList(
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.LAT_LNG
        );
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(prediction.getPlaceId(), fields);
        placesClient.fetchPlace(request)
                .addOnSuccessListener(this::onPlaceFetched)
                .addOnFailureListener(this::onPlaceFetchFailed);
    }

    private void onPlaceFetched(@NonNull FetchPlaceResponse response) {
        fetchingPlace = false;
        Place place = response.getPlace();
        // A place without coordinates is ignored and the predictions stay on screen.
        if (place.getLatLng() == null) {
            return;
        }
        clearAutocomplete();
        // The place's coordinates are treated as WGS84: moveMapToCenter converts them with toGcj02
        // for the camera.
        selectedCenter = place.getLatLng();
        centerFromMap = false;
        nearbyRetryCount = 0;
        pendingRecenter = true;
        listReady = false;
        metaChosenByUser = false;
        selectedMeta = null;
        if (sendButton != null) {
            sendButton.setEnabled(false);
        }
        // Keeps later GPS refinements from moving the camera away from the picked place.
        userAdjustedMap = true;
        moveMapToCenter(selectedCenter);
        // The camera idle after this move runs refreshAtCenter for the new center.
        pendingGpsMove = true;
    }

    private void onPlaceFetchFailed(@NonNull Exception error) {
        fetchingPlace = false;
        Log.w("LocationPickerPage", "onPredictionSelected: fetchPlace failed", error);
    }

    private void refreshAtCenter(String reason) {
        // The search center in map coordinates is used only to check that some center exists; the
        // geocoder gets the WGS84 display center.
        LatLng center = getSearchCenter();
        if (center == null) {
            return;
        }
        nearbyRetryCount = 0;
        if (!pendingRecenter) {
            pendingRecenter = true;
        }
        // 停稳后基于地图中心逆地理编码
        currentMeta = null;
        LatLng displayCenter = getDisplayCenter();
        if (displayCenter == null) {
            return;
        }
        // The reverse geocode and the nearby search run in parallel, and either may finish first.
        LocationHelper.reverseGeocodeMetaAsync(this, displayCenter, this::onGeocodedAtCenter);
        searchNearby();
    }

    private void onGeocodedAtCenter(@Nullable LocationMeta meta) {
        currentMeta = meta;
        if (meta != null) {
            Log.i("LocationPickerPage", "reverseGeocode at map center: " + meta.getLocationTitle()
                    + " | " + meta.getLocationContent());
        }
        // If nearby results are not in yet, the geocoded entry is only stored, and
        // setNearbyResults pins it later; otherwise it is pinned now.
        if (listReady || !nearbyItems.isEmpty()) {
            insertCurrentMeta();
            updateSelectedMeta();
            nearbyAdapter.notifyDataSetChanged();
        }
    }

    private void searchNearby() {
        LatLng center = getEffectiveCenter();
        if (center == null) {
            return;
        }
        logPlacesSearch("nearby", center);
        if (nearbyInFlight) {
            Log.i("LocationPickerPage", "loadNearbyPlaces: skip because request in flight");
            return;
        }
        if (placesClient == null || TextUtils.isEmpty(MAPS_API_KEY)) {
            logPerf("nearby_skipped_no_key");
            // Without a Places client the list goes straight to empty with send enabled, so
            // sending falls back to plain coordinates.
            showEmptyNearby(selectedCenter);
            return;
        }
        nearbyInFlight = true;
        // The request center is kept so the response is filtered and sorted against the point that
        // was searched, even if the map moved meanwhile.
        nearbySearchCenter = center;
        // The list is emptied right away, so rows from the old center do not stay visible while
        // the request runs.
        nearbyItems.clear();
        nearbyAdapter.notifyDataSetChanged();
        logPerf("nearby_request_start_try_" + (nearbyRetryCount + 1));
        Log.i("LocationPickerPage", "loadNearbyPlaces: start sdk searchNearby try=" + (nearbyRetryCount + 1)
                + ", radius=1000, lat=" + center.latitude + ", lng=" + center.longitude);

        List<Place.Field> fields = Arrays.asList(
                Place.Field.NAME,
                Place.Field.ADDRESS,
                Place.Field.LAT_LNG
        );
        // Searches within a 1000 m radius for at most 20 places.
        SearchNearbyRequest request = SearchNearbyRequest.builder(
                        CircularBounds.newInstance(center, 1000),
                        fields)
                .setMaxResultCount(20)
                .build();
        // Of the 4-second timeout, success and failure, only the first to arrive is handled; a
        // late response after a timeout is dropped.
        AtomicBoolean completed = new AtomicBoolean(false);
        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        Runnable timeoutTask = () -> {
            if (!completed.compareAndSet(false, true)) {
                return;
            }
            onNearbyFailed(new Exception("searchNearby timeout 4000ms"));
        };
        timeoutHandler.postDelayed(timeoutTask, 4000);
        placesClient.searchNearby(request)
                .addOnSuccessListener(response -> {
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    timeoutHandler.removeCallbacks(timeoutTask);
                    handleNearbyResponse(response);
                })
                .addOnFailureListener(error -> {
                    if (!completed.compareAndSet(false, true)) {
                        return;
                    }
                    timeoutHandler.removeCallbacks(timeoutTask);
                    onNearbyFailed(error);
                });
    }

    private void handleNearbyResponse(@NonNull SearchNearbyResponse response) {
        LatLng center = nearbySearchCenter != null ? nearbySearchCenter : getSearchCenter();
        List<LocationMeta> items = new ArrayList<>();
        if (response.getPlaces() != null && center != null) {
            for (Place place : response.getPlaces()) {
                if (place == null || place.getLatLng() == null) {
                    continue;
                }
                float[] results = new float[1];
                Location.distanceBetween(center.latitude, center.longitude, place.getLatLng().latitude, place.getLatLng().longitude, results);
                // Places more than 600 m from the search center are dropped even though the
                // request covers 1000 m; a place 650 m away never reaches the list.
                if (results[0] > 600) {
                    continue;
                }
                items.add(buildMeta(
                        firstNonEmpty(place.getName(), getString(com.selsatec.chat.R.string.general_location_desc)),
                        firstNonEmpty(place.getAddress(), ""),
                        place.getLatLng()
                ));
            }
            LatLng ref = center;
            // Sorted nearest first and capped at 20 entries.
            Collections.sort(items, (a, b) -> compareByDistance(ref, a, b));
            if (items.size() > 20) {
                items = new ArrayList<>(items.subList(0, 20));
            }
        }
        Log.i("LocationPickerPage", "loadNearbyPlaces: filtered count=" + items.size() + " (maxDistance=600m)");
        setNearbyResults(items);
    }

    private void onNearbyFailed(@NonNull Exception error) {
        nearbyInFlight = false;
        logPerf("nearby_request_failed_try_" + (nearbyRetryCount + 1));
        Log.w("LocationPickerPage", "loadNearbyPlaces: nearbysearch failed ("
                + error.getClass().getSimpleName() + ": " + error.getMessage() + ")", error);
        // First failure: one retry 300 ms later centered on the raw WGS84 fix, if there is one.
        if (!fallbackSearchUsed && gpsWgs84 != null) {
            Log.w("LocationPickerPage", "loadNearbyPlaces: fallback to wgs84 search center");
            fallbackSearchUsed = true;
            nearbyRetryCount = 0;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::searchNearby, 300);
            return;
        }
        // Next failure: one more try after 600 ms. A further failure leaves only the reverse
        // geocode for the list.
        if (nearbyRetryCount < COARSE_TARGET_RETRY_MAX) {
            nearbyRetryCount++;
            long delay = (long) nearbyRetryCount * COARSE_TARGET_RETRY_DELAY_MS;
            logPerf("nearby_retry_scheduled_" + nearbyRetryCount + "_delay_" + delay);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::searchNearby, delay);
            return;
        }
        logPerf("nearby_fallback_geocoder_only");
        fallbackGeocode();
        // A refresh deferred while this request was in flight is replayed, unless autocomplete is
        // showing.
        if (recenterAfterNearby && !autocompleteActive) {
            recenterAfterNearby = false;
            requestNearbyRefresh(false);
        }
    }

    private void fallbackGeocode() {
        LatLng center = getDisplayCenter();
        if (center == null) {
            showEmptyNearby(selectedCenter);
            return;
        }
        // On this path the list becomes just the geocoded entry, or stays empty.
        LocationHelper.reverseGeocodeMetaAsync(this, center, this::showGeocodedMeta);
    }

    private void setNearbyResults(List<LocationMeta> items) {
        nearbyInFlight = false;
        // Success resets the retry counter and the WGS84 fallback for the next round.
        nearbyRetryCount = 0;
        fallbackSearchUsed = false;
        logPerf("nearby_request_success");
        Log.i("LocationPickerPage", "loadNearbyPlaces: success, count=" + items.size());
        if (!items.isEmpty()) {
            LocationMeta first = items.get(0);
            Log.i("LocationPickerPage", "loadNearbyPlaces: first=" + first.getLocationTitle()
                    + " | " + first.getLocationContent()
                    + " | lat=" + first.getLatitude() + ", lng=" + first.getLongitude());
        }
        nearbyItems.clear();
        nearbyItems.addAll(items);
        // The geocoded entry goes to the top, replacing any nearby place with the same title.
        insertCurrentMeta();
        // With no places and no geocoded entry, the empty-list path enables send, and sending then
        // uses the display-center coordinates.
        if (nearbyItems.isEmpty() && currentMeta == null) {
            logPerf("nearby_success_but_empty_use_fallback");
            showEmptyNearby(selectedCenter);
            return;
        }
        updateSelectedMeta();
        // The list is marked ready and send enabled only after the selection is updated, so a send
        // always has a selectedMeta.
        listReady = true;
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
        logPerf("nearby_list_ready_real_count_" + nearbyItems.size());
        nearbyAdapter.notifyDataSetChanged();
        if (recenterAfterNearby && !autocompleteActive) {
            recenterAfterNearby = false;
            requestNearbyRefresh(false);
        }
    }

    private void showGeocodedMeta(@Nullable LocationMeta meta) {
        nearbyItems.clear();
        currentMeta = meta;
        if (meta != null) {
            nearbyItems.add(meta);
        }
        // Re-inserting the same entry removes it by matching title and adds it back at index 0, so
        // the list holds one row.
        insertCurrentMeta();
        updateSelectedMeta();
        listReady = true;
        if (sendButton != null) {
            // Send is enabled only when the geocoder returned an entry.
            sendButton.setEnabled(!nearbyItems.isEmpty());
        }
        nearbyAdapter.notifyDataSetChanged();
        Log.i("LocationPickerPage", "buildNearbyFromGeocoderOnly: count=" + nearbyItems.size());
    }

    private void showEmptyNearby(LatLng center) {
        nearbyItems.clear();
        // Send is enabled with an empty list; onSendClicked then builds an entry from the
        // display-center coordinates.
        listReady = true;
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
        nearbyAdapter.notifyDataSetChanged();
    }

    private void insertCurrentMeta() {
        if (currentMeta == null) {
            return;
        }
        String title = currentMeta.getLocationTitle();
        // Walking backwards keeps indexes valid while removing: titles A, B, A with current A
        // become current A, then B.
        for (int i = nearbyItems.size() - 1; i >= 0; i--) {
            if (TextUtils.equals(title, nearbyItems.get(i).getLocationTitle())) {
                nearbyItems.remove(i);
            }
        }
        nearbyItems.add(0, currentMeta);
    }

    private void updateSelectedMeta() {
        // 用户已手动选中列表项时不自动覆盖 selectedMeta
        if (metaChosenByUser) {
            return;
        }
        LocationMeta preferred = currentMeta;
        if (preferred == null) {
            if (nearbyItems.isEmpty()) {
                return;
            }
            // Prefers the geocoded center entry; otherwise the nearest place is used.
            preferred = nearbyItems.get(0);
        }
        selectedMeta = preferred;
    }

    private void onSendClicked() {
        // 列表未就绪时禁止结束页面，避免把占位结果当成最终待发数据
        if (!listReady) {
            WidgetUtils.showToast(this, getString(com.selsatec.chat.R.string.location_loading_places), WidgetUtils.ToastType.INFO);
            return;
        }
        logPerf("send_click_ready");
        // 兜底：若用户未手动选中列表项，发送首项或中心逆地址构造
        if (selectedMeta == null && !nearbyItems.isEmpty()) {
            selectedMeta = nearbyItems.get(0);
        }
        if (selectedMeta == null) {
            LatLng displayCenter = getDisplayCenter();
            if (displayCenter == null) {
                WidgetUtils.showToast(this, getString(com.selsatec.chat.R.string.location_coordinates_unknown_error), WidgetUtils.ToastType.WARN);
                return;
            }
            selectedMeta = buildMeta(
                    getString(com.selsatec.chat.R.string.location_my_current_location),
                    String.format(Locale.US, "%.6f, %.6f", displayCenter.latitude, displayCenter.longitude),
                    displayCenter
            );
        }
        if (sendButton != null) {
            // Send is disabled so a second tap cannot start another snapshot and upload.
            sendButton.setEnabled(false);
        }
        uploadAndFinish(selectedMeta);
    }

    private void uploadAndFinish(LocationMeta meta) {
        if (googleMap == null) {
            sendResult(meta);
            return;
        }
        // The snapshot arrives asynchronously; without a map the result is sent with no preview.
        googleMap.snapshot(bitmap -> onSnapshotReady(meta, bitmap));
    }

    private void onSnapshotReady(LocationMeta meta, @Nullable Bitmap bitmap) {
        if (bitmap == null) {
            Log.w("LocationPickerPage", "uploadPreviewAndFinish: map snapshot is null, send without preview");
            sendResult(meta);
            return;
        }
        try {
            bitmap = cropToPreviewRatio(bitmap);
            String userId = currentUserId();
            String targetId = getTargetId();
            File snapshot = new File(saveSnapshot(bitmap));
            // The file's MD5 goes into the key; a timestamp is used when the hash is empty.
            String previewToken = AppUtils.getFileMd5(snapshot.getAbsolutePath());
            if (TextUtils.isEmpty(previewToken)) {
                previewToken = String.valueOf(System.currentTimeMillis());
            }
            // The meta stores the key without the ChatPicture/ prefix that the upload itself uses.
            String previewKey = userId + "/" + targetId + "/" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "_" + previewToken + ".jpg";
            String key = "ChatPicture/" + previewKey;
            Log.i("LocationPickerPage", "uploadPreviewAndFinish: start upload s3Key=" + key);
            // Every outcome, whether upload success, upload error or an exception while preparing,
            // ends in sendResult, so the screen always closes after a send.
            S3UploadManager.getInstance().uploadFile(snapshot, key,
                    "image/jpeg",
                    8 * 1024 * 1024,
                    new S3UploadManager.UploadCallback() {
                        @Override
                        public void onProgress(long bytesWritten, long totalBytes, double progress) {
                        }

                        @Override
                        public void onUploaded(String objectKey, String imageUrl) {
                            // The callbacks post to the UI thread because sendResult sets the
                            // result and finishes the activity.
                            runOnUiThread(() -> {
                                meta.setPrewviewImgFileName(previewKey);
                                Log.i("LocationPickerPage", "uploadPreviewAndFinish: upload success, preview="
                                        + previewKey);
                                sendResult(meta);
                            });
                        }

                        @Override
                        public void onError(Exception error) {
                            runOnUiThread(() -> {
                                Log.w("LocationPickerPage", "uploadPreviewAndFinish: upload failed, send without preview", error);
                                sendResult(meta);
                            });
                        }
                    });
        } catch (Exception error) {
            Log.w("LocationPickerPage", "uploadPreviewAndFinish: snapshot process failed, send without preview", error);
            sendResult(meta);
        }
    }

    private Bitmap cropToPreviewRatio(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return source;
        }
        // Example: 1080×1920 has ratio 0.5625 < 1.333, so height becomes round(1080 / 1.3333334) =
        // 810 with y = 555; 2000×1000 keeps height and becomes 1333 wide with x = 333.
        float currentRatio = width / (float) height;
        float targetRatio = MAP_TILE_RATIO;
        int targetWidth = width;
        int targetHeight = height;
        if (currentRatio > targetRatio) {
            targetWidth = Math.round(height * targetRatio);
        } else if (currentRatio < targetRatio) {
            targetHeight = Math.round(width / targetRatio);
        }
        int x = Math.max(0, (width - targetWidth) / 2);
        int y = Math.max(0, (height - targetHeight) / 2);
        return Bitmap.createBitmap(source, x, y, targetWidth, targetHeight);
    }

    final void sendResult(@NonNull LocationMeta meta) {
        Log.i("LocationMsgPayload",
                "send location msg | title=" + meta.getLocationTitle()
                        + " | content=" + meta.getLocationContent()
                        + " | latitude=" + meta.getLatitude()
                        + " | longitude=" + meta.getLongitude()
                        + " | previewFile=" + meta.getPrewviewImgFileName());
        Intent data = new Intent();
        // The caller reads the chosen place from the selected_location extra.
        data.putExtra("selected_location", meta);
        setResult(RESULT_OK, data);
        finish();
    }

    private LocationMeta buildMeta(String title, String content, LatLng latLng) {
        LocationMeta meta = new LocationMeta();
        meta.setLocationTitle(title);
        meta.setLocationContent(content);
        meta.setLatitude(latLng.latitude);
        meta.setLongitude(latLng.longitude);
        return meta;
    }

    private static int compareByDistance(@NonNull LatLng ref, @NonNull LocationMeta a, @NonNull LocationMeta b) {
        float[] resultA = new float[1];
        float[] resultB = new float[1];
        // Both distances are recomputed on every comparison, measured from the search center.
        Location.distanceBetween(ref.latitude, ref.longitude, a.getLatitude(), a.getLongitude(), resultA);
        Location.distanceBetween(ref.latitude, ref.longitude, b.getLatitude(), b.getLongitude(), resultB);
        return Float.compare(resultA[0], resultB[0]);
    }

    private String firstNonEmpty(String primary, String fallback) {
        return TextUtils.isEmpty(primary) ? fallback : primary;
    }

    private LatLng getSearchCenter() {
        if (mapTarget != null) {
            return mapTarget;
        }
        if (googleMap != null && googleMap.getCameraPosition() != null) {
            LatLng gcjCenter = googleMap.getCameraPosition().target;
            // A camera target within 0.0001° of (0, 0) is not accepted as a center.
            if (Math.abs(gcjCenter.latitude) > 0.0001 || Math.abs(gcjCenter.longitude) > 0.0001) {
                return gcjCenter;
            }
        }
        if (gpsWgs84 != null) {
            // As a last resort, the GPS fix is converted with toGcj02 so every return value is in
            // map coordinates.
            return CoordinateConverter.toGcj02(gpsWgs84.latitude, gpsWgs84.longitude);
        }
        return null;
    }

    private LatLng getEffectiveCenter() {
        // Only during the fallback retry does the search center switch to the raw WGS84 fix.
        if (fallbackSearchUsed && gpsWgs84 != null) {
            return gpsWgs84;
        }
        return getSearchCenter();
    }

    /** Nearby 请求起点 */
    private LatLng nearbySearchCenter;

    /** 选中中心的 WGS84 经纬度，用于逆地理编码与发送 */
    private LatLng getDisplayCenter() {
        // A center chosen by dragging is converted back to WGS84. Otherwise selectedCenter (the GPS
        // fix, a picked place or a tapped row) is WGS84 already and used as is; the GPS fix is used
        // only when there is none.
        if (selectedCenter != null && centerFromMap) {
            return CoordinateConverter.toWgs84FromLatLng(selectedCenter);
        }
        if (selectedCenter != null) {
            return selectedCenter;
        }
        return gpsWgs84;
    }

    private void logPlacesSearch(String action, LatLng searchCenter) {
        Log.i("LocationPickerPage", "placesSearch " + action + ": mapCenter lat=" + searchCenter.latitude
                + ", lng=" + searchCenter.longitude
                + (gpsWgs84 != null
                ? ", gpsWgs84 lat=" + gpsWgs84.latitude + ", lng=" + gpsWgs84.longitude : ""));
    }

    private void moveMapToCenter(@NonNull LatLng center) {
        // Takes a WGS84 point, converts it for the camera and keeps the current zoom.
        LatLng mapLat = CoordinateConverter.toGcj02(center.latitude, center.longitude);
        moveMap(mapLat, false);
    }

    private void moveToDefaultCity() {
        if (googleMap == null) {
            return;
        }
        // Marks the move so its idle is not treated as a user pan.
        programmaticMove = true;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.67, 104.065), 14f));
    }

    private void moveMap(@NonNull LatLng target, boolean reset) {
        if (googleMap == null) {
            Log.w("LocationPickerPage", "moveMap: googleMap is null, skip");
            return;
        }
        // mapTarget is updated before the animation, so a pinch during the animation already
        // anchors on the new target.
        mapTarget = target;
        // A reset move uses zoom 16; otherwise the user's current zoom is kept.
        float zoom = 16f;
        if (!reset && googleMap.getCameraPosition() != null) {
            zoom = googleMap.getCameraPosition().zoom;
        }
        Log.i("LocationPickerPage", "moveMap: camera lat=" + target.latitude + ", lng=" + target.longitude
                + ", zoom=" + zoom + ", initial=" + reset);
        programmaticMove = true;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to use the fused provider.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private LatLng toLatLng(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    private void initPlaces() {
        if (TextUtils.isEmpty(MAPS_API_KEY)) {
            return;
        }
        // Places is initialized once per process with the device locale; the client uses the
        // application context, not the activity.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), MAPS_API_KEY, Locale.getDefault());
        }
        placesClient = Places.createClient(getApplicationContext());
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void onPermissionResult(Observable observable, Object value) {
        // The pipeline continues whatever value the permission callback carries.
        fetchCurrentLocation();
    }

    private String currentUserId() {
        try {
            // Any missing link in the chain, or any exception, gives the id "0".
            if (MyApplication.getInstance() != null
                    && MyApplication.getInstance().getCoreManager() != null
                    && MyApplication.getInstance().getCoreManager().getLocalUserInfo() != null
                    && !TextUtils.isEmpty(MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid())) {
                return MyApplication.getInstance().getCoreManager().getLocalUserInfo().getUser_uid();
            }
        } catch (Exception ignored) {
        }
        return "0";
    }

    /**
     * 解析定位分享目标会话 id（intent extra `location_to_id`），用于预览图上传路径。
     * 缺失或为空字符串时返回 `"0"`。
     */
    private String getTargetId() {
        String targetId = getIntent() == null ? null : getIntent().getStringExtra("location_to_id");
        return TextUtils.isEmpty(targetId) ? "0" : targetId;
    }

    private String saveSnapshot(Bitmap bitmap) throws IOException {
        File cacheDir = new File(getCacheDir(), "location_preview");
        // A directory that cannot be created throws, and onSnapshotReady catches it and sends
        // without a preview.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IllegalStateException("create location_preview dir failed");
        }
        File file = new File(cacheDir, "location_preview_" + System.currentTimeMillis() + ".jpg");
        // JPEG at quality 90; the stream is closed in the finally block even when compress or
        // flush throws.
        FileOutputStream outputStream = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        return file.getAbsolutePath();
    }

    /**
     * One adapter serves two modes: autocomplete predictions while autocompleteActive is set, and
     * the shared nearby list otherwise.
     */
    private class NearbyAdapter extends RecyclerView.Adapter<NearbyAdapter.PlaceViewHolder> {
        private List<LocationMeta> items = new ArrayList<>();

        void setItems(List<LocationMeta> data) {
            // Keeps the caller's list itself, so later changes to nearbyItems show up after a
            // notify.
            items = data;
        }

        @Override
        public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(com.selsatec.chat.R.layout.chatting_location_picker_nearby_item, parent, false);
            return new PlaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PlaceViewHolder holder, int position) {
            if (autocompleteActive) {
                AutocompletePrediction prediction = autocompleteItems.get(position);
                holder.itemView.setBackgroundColor(isNightMode() ? Color.BLACK : Color.WHITE);
                holder.titleView.setText(prediction.getPrimaryText(null));
                holder.addressView.setText(prediction.getSecondaryText(null));
                // Prediction rows have no coordinates, so the distance field is cleared.
                holder.distanceView.setText("");
                holder.titleView.setTextColor(isNightMode() ? Color.WHITE : Color.BLACK);
                holder.addressView.setTextColor(isNightMode() ? 0xFFA1A7AF : 0xFF979CA6);
                holder.distanceView.setTextColor(isNightMode() ? 0xFFA1A7AF : 0xFF979CA6);
                holder.itemView.setOnClickListener(v -> onPredictionClicked(prediction, v));
            } else {
                LocationMeta meta = items.get(position);
                holder.itemView.setBackgroundColor(isNightMode() ? Color.BLACK : Color.WHITE);
                holder.titleView.setText(meta.getLocationTitle());
                holder.addressView.setText(meta.getLocationContent());
                holder.distanceView.setText(formatDistance(meta));
                holder.titleView.setTextColor(isNightMode() ? Color.WHITE : Color.BLACK);
                holder.addressView.setTextColor(isNightMode() ? 0xFFA1A7AF : 0xFF979CA6);
                holder.distanceView.setTextColor(isNightMode() ? 0xFFA1A7AF : 0xFF979CA6);
                holder.itemView.setOnClickListener(v -> onMetaClicked(meta, v));
            }
        }

        @Override
        public int getItemCount() {
            if (autocompleteActive) {
                return autocompleteItems.size();
            }
            return items == null ? 0 : items.size();
        }

        private void onPredictionClicked(@NonNull AutocompletePrediction prediction, View v) {
            selectPrediction(prediction);
        }

        private void onMetaClicked(@NonNull LocationMeta meta, View v) {
            // A tapped row selects that entry directly and moves the camera to it. No
            // pendingGpsMove is set, so the following idle only clears programmaticMove and the
            // list stays unchanged.
            selectedCenter = new LatLng(meta.getLatitude(), meta.getLongitude());
            centerFromMap = false;
            metaChosenByUser = true;
            selectedMeta = meta;
            // Stops GPS refinements from moving the camera off the tapped place.
            userAdjustedMap = true;
            moveMapToCenter(selectedCenter);
        }

        private String formatDistance(LocationMeta meta) {
            LatLng center = getSearchCenter();
            if (center == null) {
                return "";
            }
            float[] results = new float[1];
            Location.distanceBetween(center.latitude, center.longitude, meta.getLatitude(), meta.getLongitude(), results);
            float meters = results[0];
            // Example: 432.6 m shows as 433m, and 1234 m as 1.2km.
            if (meters < 1000) {
                return String.format(Locale.getDefault(), "%.0fm", meters);
            }
            return String.format(Locale.getDefault(), "%.1fkm", meters / 1000f);
        }

        class PlaceViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            TextView addressView;
            TextView distanceView;

            PlaceViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(com.selsatec.chat.R.id.location_place_name);
                addressView = itemView.findViewById(com.selsatec.chat.R.id.location_place_address);
                distanceView = itemView.findViewById(com.selsatec.chat.R.id.location_place_distance);
            }
        }
    }

    private void logMapsEnvironment() {
        boolean emptyTrimmed = TextUtils.isEmpty(MAPS_API_KEY);
        // Only the key's length is logged, never the key itself.
        int keyLength = emptyTrimmed ? 0 : MAPS_API_KEY.length();
        int playStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        Log.i("LocationPickerPage", "env: mapsApiKeyEmpty=" + emptyTrimmed
                + ", mapsApiKeyLength=" + keyLength);
        Log.i("LocationPickerPage", "env: mapsApiKeySource=RELEASE");
        Log.i("LocationPickerPage", "env: googlePlayServicesStatus=" + playStatus
                + ", statusName=" + (playStatus == ConnectionResult.SUCCESS ? "SUCCESS" : "NOT_SUCCESS"));
    }

    private void logPerf(String stage) {
        // 页面打开时间未记录时不输出性能耗时日志
        if (openTimeMillis <= 0) {
            return;
        }
        long cost = System.currentTimeMillis() - openTimeMillis;
        Log.i("LocationPickerPerf", stage + " | elapsedMs=" + cost);
    }


    private void applyStatusBarTheme() {
        boolean night = isNightMode();
        // Night uses a black status bar with light icons, and day a white bar with dark icons.
        getWindow().setStatusBarColor(night ? 0xFF000000 : 0xFFFFFFFF);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (night) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /** 8 秒后检查瓦片是否已渲染，未完成时记录日志 */
    private void checkMapTilesTimeout() {
        if (!mapTilesLoaded) {
            Log.w("LocationPickerPage", "onMapLoaded timeout: tiles still not rendered after 8s");
        }
    }

    /** 地图瓦片渲染完成，隐藏加载遮罩 */
    private void onMapTilesLoaded() {
        mapTilesLoaded = true;
        Log.i("LocationPickerPage", "onMapLoaded: tiles rendered");
        logPerf("map_tiles_rendered");
        View mask = findViewById(com.selsatec.chat.R.id.location_fullscreen_map_loading_mask);
        if (mask != null) {
            mask.setVisibility(View.GONE);
        }
    }
}
