/*
 * Shows a full-screen map for a live location sharing session in one group, tracking and
 * broadcasting the device's own position and heading and drawing other members from the group's
 * message list. Each own fix goes through updateSelfLocation, which converts the coordinates,
 * resolves a bearing from GPS or the rotation sensor and moves the self markers. A two-second
 * handler task then sends the latest fix as a location-sharing message. Incoming messages of that
 * type are scanned in applyMessageHeartbeats, which stamps heartbeats on the shared
 * LiveLocationSharing session and draws or rotates per-user markers. refreshActiveUsers rebuilds
 * the active set from those heartbeats within a five-second window and drives marker pruning, the
 * avatar strip and the sharing count. Map, marker and view updates reach the main thread through
 * the main looper, mainHandler or runOnUiThread.
 */
package com.selsatec.chat.logic.chat_root.sendlocation;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.MyApplication;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationSharingDataMeta;
import com.selsatec.chat.logic.chat_root.model.Message;
import com.selvanor.chat.http.logic.dto.UserEntity;
import com.selvanor.chat.im.dto.MsgType;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.CancellationTokenSource;

import de.hdodenhof.circleimageview.CircleImageView;

import app.chat.group.GroupMessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.chat.group2.LiveLocationSharing;

import app.maps.CoordinateConverter;
import app.maps.PlayServicesChecker;

import app.permission.PermissionRequester;

/**
 * Map-dependent work (markers, sensors, location requests) starts only once onMapReady supplies
 * the map; until then map is null and most methods return early.
 */
public class LiveLocationSharingActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady; each method that draws checks it first, and updateSelfLocation relies
     * on its callers having checked.
     */
    private GoogleMap map;
    private FusedLocationProviderClient locationClient;
    /**
     * Each person gets two markers: a flat one rotated to the heading, and an upright one that
     * placeMarkerAt keeps a fixed pixel distance above the point.
     */
    private Marker selfMarker;
    private Marker selfDirectionMarker;
    /**
     * Own position after CoordinateConverter, used for recentering and marker placement, while
     * lastLocation keeps the unconverted fix.
     */
    private LatLng selfLatLng;
    private float selfRotation;
    /**
     * Keeps requestLocationUpdates from registering the callback twice; stopLocationUpdates resets
     * it.
     */
    private boolean locationUpdatesActive;
    /**
     * Own icons arrive asynchronously through requestSelfIcons; while they are null, default
     * descriptors are built when the self markers are created.
     */
    private BitmapDescriptor selfIcon;
    private BitmapDescriptor selfDirectionIcon;
    /**
     * Per-user icon caches filled by applyUserIcons, reapplied on each marker update and cleared
     * together with that user's markers.
     */
    private final Map<String, BitmapDescriptor> iconByUser = new HashMap<>();
    private final Map<String, BitmapDescriptor> directionIconByUser = new HashMap<>();

    /** 平滑后的 GPS 朝向；静止时改用传感器朝向 sensorHeading。 */
    private float smoothedBearing = Float.NaN;
    /**
     * Filtered compass heading in degrees, 0 to 360, from the rotation sensor; NaN until the first
     * event arrives.
     */
    private float sensorHeading = Float.NaN;
    /**
     * Scratch arrays reused on every sensor event so no arrays are allocated per event.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];
    private SensorManager sensorManager;
    private Sensor rotationSensor;
    private boolean sensorRegistered;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // registerSensor only ever registers one of these two types, so any other sensor event
            // is ignored.
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR
                    && event.sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR) {
                return;
            }
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
            // orientationAngles[0] is the azimuth in radians, from -π to π; it is converted to
            // degrees and normalised to 0 to 360.
            final float heading = normalizeAngle((float) Math.toDegrees(orientationAngles[0]));
            if (Float.isNaN(sensorHeading)) {
                sensorHeading = heading;
            } else {
                // Moves 14% of the way along the shortest arc. Example: a stored 350 and a new 10
                // give diff (10-350+540)%360-180 = 20 and a stored value of (350+2.8+360)%360 =
                // 352.8, so crossing north never swings the heading through 180.
                float diff = (heading - sensorHeading + 540f) % 360f - 180f;
                sensorHeading = (sensorHeading + diff * 0.14f + 360f) % 360f;
            }
            // Changes the self marker only while the device is still; updateSelfMarker returns
            // early while moving.
            updateSelfMarker();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Set once the camera has moved to an own fix, so later fixes do not recenter it.
     */
    private boolean cameraCentered;
    private String toUserId;
    /**
     * Required: onCreate finishes when it is empty. It keys message binding, sending and session
     * lookups.
     */
    private String groupId;
    private String selfUserId;
    private LiveLocationSharing liveSession;
    /**
     * Set when the collapse button leaves the screen, so onDestroy skips endSessionByGid and the
     * session keeps running.
     */
    private boolean finishedByUser;
    private ArrayListObservable messageList;
    private Observer messageObserver;
    /**
     * Time of the last send; sendLocationIfDue allows at most one send per 2000 ms.
     */
    private long lastSendMs;
    /**
     * Unconverted last fix and its resolved bearing; these are what gets sent and what the
     * collapse button hands to the session.
     */
    private Location lastLocation;
    private float lastAngle;
    private boolean mapLoaded;

    /**
     * Marker state for other members, keyed by user ID. Self is held in separate fields and never
     * enters these maps, and the keys of markerByUser decide which users pruneInactiveMarkers
     * removes.
     */
    private final Map<String, Marker> markerByUser = new HashMap<>();
    private final Map<String, Marker> directionMarkerByUser = new HashMap<>();
    private final Map<String, LatLng> latLngByUser = new HashMap<>();
    private final Map<String, Float> angleByUser = new HashMap<>();
    /**
     * At most one running rotation animator per user; its entry is removed on end or cancel.
     */
    private final Map<String, ValueAnimator> animatorByUser = new HashMap<>();

    /**
     * Insertion-ordered, so self, added first by refreshActiveUsers, leads the avatar strip;
     * orderedUserIds is the list copy that the adapter indexes.
     */
    private final Set<String> activeUserIds = new LinkedHashSet<>();
    private final List<String> orderedUserIds = new ArrayList<>();
    /**
     * Sender display names gathered from messages, read by the avatar adapter and dropped when a
     * user goes offline.
     */
    private final Map<String, String> displayNames = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TextView sharingCountView;
    private RecyclerView avatarList;
    private ImageButton exitButton;
    private ImageButton collapseButton;
    private ImageButton recenterButton;

    private AvatarAdapter avatarAdapter;

    /**
     * Reposts itself every 2000 ms from onCreate until stopLocationUpdates or onDestroy removes
     * it. Nothing is sent before a first fix sets lastLocation.
     */
    private final Runnable locationSendTask = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null) {
                sendLocationIfDue(lastLocation, lastAngle);
            }
            mainHandler.postDelayed(this, 2000L);
        }
    };

    /** 离线检测：定期移除心跳过期的用户 */
    private final Runnable offlineCheckTask = new Runnable() {
        @Override
        public void run() {
            pruneOfflineUsers();
            // The 5000 ms period matches the heartbeat freshness window used in
            // refreshActiveUsers.
            mainHandler.postDelayed(this, 5000L);
        }
    };

    /**
     * With zero metres the provider keeps reporting fixes while the device stands still.
     */
    private static final int LOCATION_MIN_DISTANCE_M = 0;
    /**
     * Speed in m/s at or above which a fix with a bearing counts as moving in isMoving, and from
     * which smoothBearing starts following the GPS bearing.
     */
    private static final float LOCATION_MIN_SPEED_FOR_BEARING = 0.35f;
    /**
     * Fraction of the shortest angular gap that smoothBearing applies per fix.
     */
    private static final float BEARING_SMOOTH = 0.18f;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            Location location = result.getLastLocation();
            // Fixes that arrive before onMapReady are dropped, because updateSelfLocation adds
            // markers to the map.
            if (location == null || map == null) {
                return;
            }
            // Passing false moves the camera only when this fix creates the self markers and no
            // earlier fix has centred it.
            updateSelfLocation(location, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaves at once when PlayServicesChecker reports a problem, before any view, session or
        // periodic task is set up.
        if (PlayServicesChecker.warnIfUnavailable(this)) {
            finish();
            return;
        }
        // Edge-to-edge layout: the bars receive their system-bar insets as padding in
        // setupInsetListeners.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.chatting_live_location_sharing_activity);
        setupStatusBar();

        toUserId = getIntent().getStringExtra("live_location_to_id");
        groupId = getIntent().getStringExtra("live_location_gid");
        UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
        // selfUserId may be null when no local user is known; sending, pruning and the self entry
        // in the active set are then skipped.
        selfUserId = self != null ? self.getUser_uid() : null;

        sharingCountView = findViewById(R.id.live_location_sharing_count_tv);
        avatarList = findViewById(R.id.live_location_top_avatar_rv);
        exitButton = findViewById(R.id.live_location_exit_btn);
        collapseButton = findViewById(R.id.live_location_collapse_btn);
        recenterButton = findViewById(R.id.live_location_recenter_btn);
        // The layout's centre action button is hidden, so sending happens only through the
        // periodic task.
        View bottomSendButton = findViewById(R.id.live_location_center_action_btn);
        if (bottomSendButton != null) {
            bottomSendButton.setVisibility(View.GONE);
        }
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        // Without a group ID the activity closes before a session is started and before the
        // periodic tasks are posted.
        if (TextUtils.isEmpty(groupId)) {
            WidgetUtils.showToast(this,
                    getString(R.string.live_location_temp_group_create_failed),
                    WidgetUtils.ToastType.WARN);
            finish();
            return;
        }

        String hostGroupGid = getIntent().getStringExtra("live_location_host_group_gid");
        String inviteFingerprint = getIntent().getStringExtra("live_location_invite_fp");
        // Starts the shared session for this group; the host group ID and invite fingerprint
        // extras are passed through and not read here.
        liveSession = LiveLocationSharing.startSession(groupId, toUserId, selfUserId,
                hostGroupGid, inviteFingerprint);
        // Self is the only active user until heartbeats from others arrive.
        activeUserIds.clear();
        if (!TextUtils.isEmpty(selfUserId)) {
            activeUserIds.add(selfUserId);
        }

        // The adapter must exist before refreshActiveUsers calls refreshAvatarList.
        initAvatarList();
        updateSharingCount();
        setupInsetListeners();

        exitButton.setOnClickListener(v -> onExitClicked());
        // Collapse keeps sharing going: the session gets the last fix and is activated, and
        // finishedByUser stops onDestroy from ending it. The gid check leaves a session that
        // belongs to another group untouched.
        collapseButton.setOnClickListener(v -> {
            if (liveSession != null && TextUtils.equals(liveSession.getGid(), groupId)) {
                if (lastLocation != null) {
                    liveSession.updateFromLocation(lastLocation, lastAngle);
                }
                liveSession.activate();
            }
            finishedByUser = true;
            finish();
        });
        recenterButton.setOnClickListener(v -> {
            // Without the map or an own fix there is nothing to center on, so a warning toast is
            // shown instead.
            if (map == null || selfLatLng == null) {
                WidgetUtils.showToast(this,
                        getString(R.string.location_coordinates_unknown_error),
                        WidgetUtils.ToastType.WARN);
                return;
            }
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(selfLatLng, 16f));
        });

        // Before the map exists applyTheme only colours views; updateOverlayLayout returns early
        // until map is set.
        applyTheme();
        initMapFragment();
        bindMessages();
        // Both periodic tasks start last, once liveSession, the views and the message binding are
        // ready.
        mainHandler.postDelayed(locationSendTask, 2000L);
        mainHandler.postDelayed(offlineCheckTask, 5000L);
    }

    /**
     * Pads the top bar by the status-bar inset and the bottom bar by the navigation-bar inset,
     * then reflows the map padding. The dp values use density with +0.5 rounding; at density 2.75,
     * 10 dp becomes (int)(27.5+0.5) = 28 px.
     */
    private void setupInsetListeners() {
        View topBar = findViewById(R.id.live_location_top_bar);
        View bottomBar = findViewById(R.id.live_location_bottom_bar);
        float density = getResources().getDisplayMetrics().density;
        final int topBarSidePadding = (int) (10 * density + 0.5f);
        final int topBarVerticalPadding = (int) (8 * density + 0.5f);
        final int topBarHorizontalPadding = topBarSidePadding;
        final int bottomBarBasePadding = (int) (24 * density + 0.5f);

        if (topBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
                int statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                // Top padding is rebuilt from fixed bases each time, so repeated inset passes do
                // not add up.
                v.setPadding(topBarHorizontalPadding, topBarVerticalPadding + statusTop,
                        topBarHorizontalPadding, topBarSidePadding);
                // Posted so that the map padding reads the bar height after the new padding has
                // been laid out.
                v.post(this::updateOverlayLayout);
                return insets;
            });
            ViewCompat.requestApplyInsets(topBar);
        }
        if (bottomBar != null) {
            ViewCompat.setOnApplyWindowInsetsListener(bottomBar, (v, insets) -> {
                Insets nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Only the bottom padding changes; left, top and right keep what the layout gave
                // them.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        bottomBarBasePadding + nav.bottom);
                v.post(this::updateOverlayLayout);
                return insets;
            });
            ViewCompat.requestApplyInsets(bottomBar);
            // Any later layout change of the bottom bar, such as a new height, also reflows the
            // map padding.
            bottomBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) ->
                    updateOverlayLayout());
        }
    }

    /**
     * Makes the status bar transparent and turns light-appearance off, so the status-bar icons are
     * drawn in light colours over the top bar.
     */
    private void setupStatusBar() {
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
    }

    /**
     * Colours the bars and the map background for the current theme. The loading mask is shown
     * only while neither the map tiles nor an own fix have arrived.
     */
    private void applyTheme() {
        boolean dark = isDarkTheme();
        View topBar = findViewById(R.id.live_location_top_bar);
        View bottomBar = findViewById(R.id.live_location_bottom_bar);
        View mapContainer = findViewById(R.id.live_location_map_container);
        View loadingMask = findViewById(R.id.live_location_map_loading_mask);
        if (topBar != null) {
            topBar.setBackgroundColor(0x99000000);
        }
        if (bottomBar != null) {
            bottomBar.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        if (mapContainer != null) {
            mapContainer.setBackgroundColor(dark ? 0xFF000000 : 0xFFF2F2F2);
        }
        if (loadingMask != null && !mapLoaded && selfLatLng == null) {
            loadingMask.setBackgroundColor(dark ? 0xFF000000 : 0xFFF2F2F2);
            loadingMask.setVisibility(View.VISIBLE);
        }
        if (sharingCountView != null) {
            sharingCountView.setTextColor(0xFFFFFFFF);
        }
        updateOverlayLayout();
    }

    /**
     * Reads the integer preference "theme": 1 forces dark, 0 forces light, and any other value,
     * including the default 2, follows the system night mode.
     */
    private boolean isDarkTheme() {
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

    /**
     * The light theme clears any custom style, since null restores the default; the dark theme
     * loads the raw style resource. A load failure is logged and leaves the previous style in
     * place.
     */
    private void applyMapStyle() {
        if (map == null) {
            return;
        }
        if (!isDarkTheme()) {
            map.setMapStyle(null);
            return;
        }
        try {
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_dark));
        } catch (Exception e) {
            Log.w("LiveLocationSharing", "applyMapStyleForTheme failed", e);
        }
    }

    /**
     * Reuses a map fragment restored into the container after recreation and creates one only
     * otherwise. commitNow attaches it synchronously so getMapAsync can be called right away.
     */
    private void initMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.live_location_map_container);
        if (!(fragment instanceof SupportMapFragment)) {
            fragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction()
                    .replace(R.id.live_location_map_container, fragment)
                    .commitNowAllowingStateLoss();
        }
        ((SupportMapFragment) fragment).getMapAsync(this);
    }

    /**
     * Entry point for all map-dependent work. With rotation gestures off and no code setting a
     * bearing, the map stays north-up, so marker rotations read as compass headings.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        applyMapStyle();
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        // The tiles-loaded callback is one of the two signals, the other being an own fix, that
        // lift the loading mask.
        map.setOnMapLoadedCallback(() -> {
            mapLoaded = true;
            hideLoadingMask();
        });
        // A camera move changes which lat/lng a fixed pixel offset maps to, so the upright markers
        // are placed again each time the camera settles.
        map.setOnCameraIdleListener(this::repositionMarkers);
        try {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } catch (Exception ignored) {
        }
        // Locating, drawing heartbeats that already arrived, and sensor registration all wait
        // until the map exists.
        requestPermissionAndLocate();
        applyMessageHeartbeats();
        updateOverlayLayout();
        registerSensor();
    }

    /**
     * Hides the mask once the map has loaded or an own position is known, whichever comes first.
     */
    private void hideLoadingMask() {
        View mask = findViewById(R.id.live_location_map_loading_mask);
        if (mask != null && mask.getVisibility() == View.VISIBLE && (mapLoaded || selfLatLng != null)) {
            mask.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the padding update to the map container so it runs after the pending layout pass, when
     * the bar heights are final.
     */
    private void updateOverlayLayout() {
        if (map == null) {
            return;
        }
        View mapContainer = findViewById(R.id.live_location_map_container);
        View bottomBar = findViewById(R.id.live_location_bottom_bar);
        View topBar = findViewById(R.id.live_location_top_bar);
        if (mapContainer == null) {
            return;
        }
        mapContainer.post(() -> updateMapPadding(topBar, bottomBar));
    }

    /**
     * 按顶栏/底栏高度更新地图内边距。
     */
    private void updateMapPadding(View topBar, View bottomBar) {
        if (map == null) {
            return;
        }
        // Top and bottom padding equal the bar heights, so the map's centre and controls sit
        // between the bars. The left padding follows the bottom bar's start padding, 16 dp only
        // when that bar is absent, and the right padding is 6 dp.
        float density = getResources().getDisplayMetrics().density;
        final int side = (int) (16 * density + 0.5f);
        final int overlap = (int) (6 * density + 0.5f);
        int top = topBar != null ? topBar.getHeight() : 0;
        int bottom = bottomBar != null ? bottomBar.getHeight() : 0;
        int horizontal = side;
        if (bottomBar != null) {
            horizontal = bottomBar.getPaddingStart();
        }
        map.setPadding(horizontal, top, overlap, bottom);
    }

    private void initAvatarList() {
        if (avatarList == null) {
            return;
        }
        avatarList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The decoration is added only once, so running this again does not stack spacing; each
        // item except the first gets a 4 dp left gap.
        if (avatarList.getItemDecorationCount() == 0) {
            final int spacing = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
            avatarList.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, android.view.View view,
                                           RecyclerView parent, RecyclerView.State state) {
                    if (parent.getChildAdapterPosition(view) > 0) {
                        outRect.left = spacing;
                    }
                }
            });
        }
        avatarAdapter = new AvatarAdapter();
        avatarList.setAdapter(avatarAdapter);
        refreshAvatarList();
    }

    private void bindMessages() {
        if (TextUtils.isEmpty(groupId)) {
            return;
        }
        // Gets the group's shared observable message list. The observer moves heartbeat processing
        // onto the UI thread through runOnUiThread, because that work touches the map and views.
        messageList = MyApplication.getInstance().getCoreManager().getGroupsMessagesProvider()
                .getOrCreateObservable(this, groupId);
        if (messageList == null) {
            return;
        }
        messageObserver = (o, arg) -> runOnUiThread(this::applyMessageHeartbeats);
        messageList.addObserver(messageObserver);
        // Processes the messages already in the list. This returns early until the map is ready,
        // and onMapReady repeats the call.
        applyMessageHeartbeats();
    }

    /**
     * Turns location-sharing messages into heartbeats and markers, returning early until the list,
     * the map and the session all exist.
     */
    private void applyMessageHeartbeats() {
        if (messageList == null || map == null || liveSession == null) {
            return;
        }
        ArrayList<Message> messages = messageList.getItems();
        if (messages == null || messages.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(selfUserId)) {
            // Stale heartbeats are pruned first, so users whose entries expired lose their display
            // names before the new scan.
            for (String offline : liveSession.pruneStaleHeartbeats(selfUserId)) {
                displayNames.remove(offline);
            }
        }
        // Walks the list from its end and keeps the first location-sharing message per sender.
        // Each sender therefore contributes only the message nearest the end, in the order of that
        // backward walk.
        Map<String, Message> latestTailByUser = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message message = messages.get(i);
            // 102：位置共享数据消息
            if (message == null || message.getMsgType() != MsgType.TM_TYPE_LOCATION_SHARE_UPDATEING) {
                continue;
            }
            String userId = message.getSenderId();
            if (TextUtils.isEmpty(userId) || latestTailByUser.containsKey(userId)) {
                continue;
            }
            latestTailByUser.put(userId, message);
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Message> entry : latestTailByUser.entrySet()) {
            String userId = entry.getKey();
            Message message = entry.getValue();
            Log.d("LiveLocationSharing", "recv102 tail sender=" + userId
                    + ", text=" + message.getText());
            // A message whose text does not parse is skipped and leaves the sender's heartbeat
            // untouched.
            LocationSharingDataMeta meta = LocationSharingDataMeta.fromJSON(message.getText());
            if (meta == null) {
                Log.w("LiveLocationSharing", "recv102 parse fail sender=" + userId);
                continue;
            }
            // 同一发送者的消息内容变化即视为新心跳
            String fp = messageFingerprint(message);
            String lastFp = liveSession.lastSeen.get(userId);
            boolean contentChanged = !TextUtils.equals(fp, lastFp);
            // Only a changed fingerprint refreshes the heartbeat time, so reading the same message
            // again on every list notification does not keep a user alive.
            if (contentChanged) {
                liveSession.activeHeartbeats.put(userId, now);
                liveSession.lastSeen.put(userId, fp);
                Log.d("LiveLocationSharing", "recv102 heartbeat uid=" + userId
                        + ", lat=" + meta.getLatitude()
                        + ", lng=" + meta.getLongitude()
                        + ", angle=" + meta.getAngle()
                        + ", updateMs=" + now);
            }
            displayNames.put(userId, message.getSenderDisplayName());
            // Self heartbeats count toward the active set, but the own position is drawn from
            // local fixes, not from echoed messages.
            if (TextUtils.equals(selfUserId, userId)) {
                Log.d("LiveLocationSharing", "recv102 ignore self marker uid=" + userId);
                continue;
            }
            Long revivedAt = liveSession.activeHeartbeats.get(userId);
            // A sender whose last heartbeat is 5000 ms old or older gets no marker work, and
            // refreshActiveUsers leaves that sender out too.
            if (revivedAt == null || now - revivedAt >= 5000L) {
                continue;
            }
            // A marker is redrawn when the content is new, or created when it is missing while the
            // stored heartbeat is still fresh, for example after pruning removed it.
            if (contentChanged || !markerByUser.containsKey(userId)) {
                updateUserMarker(meta, userId, message.getSenderDisplayName());
            }
        }
        refreshActiveUsers();
    }

    /**
     * Uses the protocol fingerprint when the message has one. Otherwise it builds
     * "d:<date>:h:<text hash>", where a null text hashes as 0, so two messages with the same date
     * and text count as the same heartbeat.
     */
    private static String messageFingerprint(@NonNull Message message) {
        String mid = message.getFingerPrintOfProtocal();
        if (!TextUtils.isEmpty(mid)) {
            return mid;
        }
        return "d:" + message.getDate() + ":h:" + (message.getText() != null ? message.getText().hashCode() : 0);
    }

    /**
     * Creates or updates one member's pair of markers. Received coordinates are converted with
     * CoordinateConverter.toGcj02 here, while sendLocationIfDue sends unconverted fix coordinates,
     * so each receiver does the conversion once on its own side.
     */
    private void updateUserMarker(@NonNull LocationSharingDataMeta meta, @NonNull String userId,
                                  @Nullable String displayName) {
        if (map == null) {
            return;
        }
        LatLng latLng = CoordinateConverter.toGcj02(meta.getLatitude(), meta.getLongitude());
        float angle = normalizeAngle(meta.getAngle());
        // Stored for repositionMarkers, which places the upright marker again after camera moves.
        latLngByUser.put(userId, latLng);
        angleByUser.put(userId, angle);

        // Until the async result of loadUserAvatar is cached, default descriptors are built for
        // this user.
        BitmapDescriptor icon = iconByUser.get(userId);
        if (icon == null) {
            icon = defaultSelfIcon(userId);
        }
        BitmapDescriptor directionIcon = directionIconByUser.get(userId);
        if (directionIcon == null) {
            directionIcon = userDirectionIcon(userId, displayName);
        }

        Marker marker = markerByUser.get(userId);
        Marker directionMarker = directionMarkerByUser.get(userId);
        // For a new user this adds a flat heading marker anchored at its bottom centre with zIndex
        // 1 and an upright marker at zIndex 2 over it, then requests the real icons.
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(0.5f, 1.0f)
                    .flat(true)
                    .rotation(angle)
                    .icon(icon)
                    .zIndex(1f));
            markerByUser.put(userId, marker);

            directionMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .anchor(0.5f, 1.0f)
                    .flat(false)
                    .rotation(0f)
                    .icon(directionIcon)
                    .zIndex(2f));
            directionMarkerByUser.put(userId, directionMarker);
            placeMarkerAt(directionMarker, latLng);
            loadUserAvatar(userId, displayName);
        } else {
            // For a known user the position jumps to the new point and only the rotation is
            // animated.
            marker.setPosition(latLng);
            animateMarkerRotation(marker, userId, latLng, meta.getAngle());
            BitmapDescriptor cached = iconByUser.get(userId);
            if (cached != null) {
                marker.setIcon(cached);
            }
            BitmapDescriptor cachedDirection = directionIconByUser.get(userId);
            if (cachedDirection != null && directionMarker != null) {
                directionMarker.setIcon(cachedDirection);
            }
        }
        // Only a non-empty name overwrites; applyMessageHeartbeats has already stored the name as
        // received.
        if (!TextUtils.isEmpty(displayName)) {
            displayNames.put(userId, displayName);
        }
    }

    /**
     * 将 marker 放到坐标点上方固定像素处，并重置旋转。
     */
    private void placeMarkerAt(@Nullable Marker marker, @NonNull LatLng latLng) {
        if (map == null || marker == null) {
            return;
        }
        // The projection can be null, in which case the marker stays where it is.
        Projection projection = map.getProjection();
        if (projection == null) {
            return;
        }
        Point anchorScreen = projection.toScreenLocation(latLng);
        // The offset is in pixels, so the matching lat/lng depends on zoom. Example: an anchor at
        // screen (540, 900) with a 60 px offset gives the label point (540, 840), which is
        // converted back to a position.
        int pixelY = LocationMarkers.getMarkerOffset(this);
        Point labelPoint = new Point(anchorScreen.x, anchorScreen.y - pixelY);
        LatLng labelPosition = projection.fromScreenLocation(labelPoint);
        marker.setPosition(labelPosition);
        marker.setRotation(0f);
    }

    /**
     * The callback passes both descriptors to the UI thread; arrow becomes the flat marker's icon
     * and dot the upright marker's icon.
     */
    private void loadUserAvatar(@NonNull String userId, @Nullable String displayName) {
        LocationMarkers.loadMarker(this, groupId, userId, displayName,
                (arrow, dot) -> loadUserIconsOnUi(userId, arrow, dot));
    }

    /**
     * 异步加载自身图标，回调后在 UI 线程应用。
     */
    private void requestSelfIcons() {
        if (TextUtils.isEmpty(selfUserId)) {
            return;
        }
        // Passes no display name for self; both icons are applied on the UI thread through
        // loadSelfIconsOnUi.
        LocationMarkers.loadMarker(this, groupId, selfUserId, null, (arrow, dot) -> loadSelfIconsOnUi(arrow, dot));
    }

    private void loadSelfIconsOnUi(@NonNull BitmapDescriptor arrow, @NonNull BitmapDescriptor dot) {
        runOnUiThread(() -> applySelfIcons(arrow, dot));
    }

    /**
     * The icons are kept in fields so markers created later use them, and existing self markers
     * are updated at once.
     */
    private void applySelfIcons(@NonNull BitmapDescriptor arrow, @NonNull BitmapDescriptor dot) {
        selfIcon = arrow;
        selfDirectionIcon = dot;
        if (selfMarker != null) {
            selfMarker.setIcon(selfIcon);
        }
        if (selfDirectionMarker != null) {
            selfDirectionMarker.setIcon(selfDirectionIcon);
        }
    }

    private void loadUserIconsOnUi(@NonNull String userId, @NonNull BitmapDescriptor arrow,
                                   @NonNull BitmapDescriptor dot) {
        runOnUiThread(() -> applyUserIcons(userId, arrow, dot));
    }

    /**
     * The cache is filled even when the user has no markers yet, so a later updateUserMarker
     * creates them with these icons.
     */
    private void applyUserIcons(@NonNull String userId, @NonNull BitmapDescriptor arrow,
                                @NonNull BitmapDescriptor dot) {
        iconByUser.put(userId, arrow);
        directionIconByUser.put(userId, dot);
        Marker marker = markerByUser.get(userId);
        if (marker != null) {
            marker.setIcon(arrow);
        }
        Marker directionMarker = directionMarkerByUser.get(userId);
        if (directionMarker != null) {
            directionMarker.setIcon(dot);
        }
    }

    /**
     * While moving, the smoothed GPS bearing is used. When still, the sensor heading is used once
     * one has been seen; otherwise smoothBearing returns its held value, or 0.
     */
    private float resolveBearing(@NonNull Location location) {
        if (isMoving(location)) {
            return smoothBearing(location);
        }
        // 静止时优先使用传感器朝向
        if (!Float.isNaN(sensorHeading)) {
            return sensorHeading;
        }
        return smoothBearing(location);
    }

    /**
     * Prefers the rotation vector sensor and falls back to the game rotation vector, which works
     * without the magnetic field but has no fixed north. Events are delivered on mainHandler so
     * the listener can touch markers directly. sensorRegistered records the result, so a failed
     * registration is tried again on the next onResume.
     */
    private void registerSensor() {
        if (sensorRegistered || isFinishing()) {
            return;
        }
        if (sensorManager == null) {
            sensorManager = (SensorManager) getSystemService(android.content.Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) {
            return;
        }
        if (rotationSensor == null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotationSensor == null) {
                rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            }
        }
        if (rotationSensor == null) {
            return;
        }
        sensorRegistered = sensorManager.registerListener(
                sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_UI, mainHandler);
    }

    /**
     * Exceptions from unregistering are ignored, and the flag is cleared either way so that
     * registerSensor can run again.
     */
    private void unregisterSensor() {
        if (!sensorRegistered || sensorManager == null) {
            return;
        }
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception ignored) {
        }
        sensorRegistered = false;
    }

    /**
     * With permission, it primes a first fix and starts continuous updates. Otherwise it asks for
     * both fine and coarse location and re-enters this method from the requester's callback, which
     * takes the first branch once either is granted.
     */
    private void requestPermissionAndLocate() {
        if (hasLocationPermission()) {
            requestCurrentLocation();
            requestLocationUpdates();
            return;
        }
        PermissionRequester.request(
                this,
                (o, arg) -> requestPermissionAndLocate(),
                null,
                true,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Either permission is enough to start locating.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Two quick routes to an early fix before continuous updates flow. The cached last location,
     * if there is one, is drawn at once and forces centring.
     */
    private void requestCurrentLocation() {
        if (locationClient == null || map == null || !hasLocationPermission()) {
            return;
        }
        locationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null && map != null) {
                        Log.i("LiveLocationSharing", "prime: lastLocation hit");
                        updateSelfLocation(location, true);
                    }
                });

        // done makes the timeout, the success listener and the failure listener exclusive:
        // whichever flips it first acts. A fix that arrives after the 8000 ms timeout is therefore
        // ignored, and the timeout cancels the request.
        CancellationTokenSource cts = new CancellationTokenSource();
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) {
                cts.cancel();
                Log.w("LiveLocationSharing", "prime: getCurrentLocation timeout");
            }
        };
        mainHandler.postDelayed(timeout, 8000L);
        locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
                .addOnSuccessListener(location -> {
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    mainHandler.removeCallbacks(timeout);
                    if (location != null && map != null) {
                        Log.i("LiveLocationSharing", "prime: getCurrentLocation hit");
                        // Forces centring only if the cached fix has not already done so.
                        updateSelfLocation(location, !cameraCentered);
                    }
                })
                .addOnFailureListener(e -> {
                    if (done.compareAndSet(false, true)) {
                        mainHandler.removeCallbacks(timeout);
                        Log.w("LiveLocationSharing", "prime: getCurrentLocation fail", e);
                    }
                });
    }

    /** 开始连续定位更新。 */
    private void requestLocationUpdates() {
        if (!hasLocationPermission() || locationClient == null || locationUpdatesActive) {
            return;
        }
        // Asks for high accuracy about every 900 ms and no faster than every 500 ms, delivered on
        // the main looper so the callback can update markers directly.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 900L)
                .setMinUpdateIntervalMillis(500L)
                .setMinUpdateDistanceMeters(LOCATION_MIN_DISTANCE_M)
                .build();
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
        locationUpdatesActive = true;
    }

    /**
     * Also cancels both periodic tasks, so sending and pruning stop together with the location
     * updates.
     */
    private void stopLocationUpdates() {
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        locationUpdatesActive = false;
        mainHandler.removeCallbacks(locationSendTask);
        mainHandler.removeCallbacks(offlineCheckTask);
    }

    /**
     * Handles each own fix; callers make sure map is non-null. It converts the fix for display,
     * resolves a bearing, and on the first call creates both self markers and requests the real
     * icons. When the markers are created, the camera moves if forced or not yet centred; after
     * that it moves only when forced and not yet centred.
     */
    private void updateSelfLocation(@NonNull Location location, boolean forceCenterCameraOnFirstFix) {
        LatLng latLng = CoordinateConverter.toGcj02FromLocation(location);
        selfLatLng = latLng;
        float rotation = resolveBearing(location);
        selfRotation = rotation;

        if (selfMarker == null) {
            BitmapDescriptor icon = selfIcon == null ? defaultSelfIcon(selfUserId) : selfIcon;
            BitmapDescriptor directionIcon = selfDirectionIcon == null
                    ? userDirectionIcon(selfUserId, null) : selfDirectionIcon;

            selfMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(icon)
                    .anchor(0.5f, 1.0f)
                    .flat(true)
                    .rotation(rotation)
                    .zIndex(1f));
            selfDirectionMarker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(directionIcon)
                    .anchor(0.5f, 1.0f)
                    .flat(false)
                    .rotation(0f)
                    .zIndex(2f));
            placeMarkerAt(selfDirectionMarker, latLng);
            requestSelfIcons();
            if (forceCenterCameraOnFirstFix || !cameraCentered) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
                cameraCentered = true;
            }
        } else {
            selfMarker.setPosition(latLng);
            selfMarker.setRotation(rotation);
            placeMarkerAt(selfDirectionMarker, latLng);
            if (forceCenterCameraOnFirstFix && !cameraCentered) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16f));
                cameraCentered = true;
            }
        }
        hideLoadingMask();
        // Stored last, for the periodic send and the sensor-driven rotation.
        lastLocation = location;
        lastAngle = rotation;
    }

    /**
     * Runs on each sensor event. While moving it does nothing, leaving the GPS bearing in charge;
     * when still, it turns the self marker to the filtered sensor heading and updates lastAngle,
     * so the next send carries that angle.
     */
    private void updateSelfMarker() {
        if (map == null || selfMarker == null || lastLocation == null || selfLatLng == null) {
            return;
        }
        if (isMoving(lastLocation)) {
            return;
        }
        float rotation = resolveBearing(lastLocation);
        selfMarker.setRotation(rotation);
        selfRotation = rotation;
        placeMarkerAt(selfDirectionMarker, selfLatLng);
        lastAngle = rotation;
    }

    /**
     * Exit ends sharing: location updates and both periodic tasks stop first, and finishedByUser
     * is false so onDestroy also calls endSessionByGid.
     */
    private void onExitClicked() {
        stopLocationUpdates();
        finishedByUser = false;
        if (!TextUtils.isEmpty(groupId) && liveSession != null) {
            UserEntity self = MyApplication.getInstance().getCoreManager().getLocalUserInfo();
            // With no local user, the invite is marked ended and the session is closed locally
            // without calling performExit.
            if (self == null) {
                LiveLocationSharing.markInviteEnded(groupId);
                LiveLocationSharing.endSession();
                finish();
                return;
            }
            // Disabled against repeated taps while performExit runs; enableExitButton is the only
            // path in this class that turns it back on.
            if (exitButton != null) {
                exitButton.setEnabled(false);
            }
            Log.d("LiveLocationSharing", "exit click (map close) gid=" + groupId);
            LiveLocationSharing.performExit(this,
                    this::removeUsers,
                    this::finishActivity,
                    this::enableExitButton);
        } else {
            if (!TextUtils.isEmpty(groupId)) {
                LiveLocationSharing.markInviteEnded(groupId);
            }
            LiveLocationSharing.endSession();
            finish();
        }
    }

    private void enableExitButton() {
        if (exitButton != null) {
            exitButton.setEnabled(true);
        }
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Copies the active set into the list that the adapter indexes, then centres the strip after
     * the next layout.
     */
    private void refreshAvatarList() {
        orderedUserIds.clear();
        orderedUserIds.addAll(activeUserIds);
        if (avatarAdapter != null) {
            avatarAdapter.notifyDataSetChanged();
        }
        avatarList.post(this::updateAvatarPadding);
    }

    /**
     * Centres the avatars with equal side padding. Example at density 2: items are 68 px and gaps
     * 8 px, so 3 users need 3*68+2*8 = 220 px, and a 600 px list gets (600-220)/2 = 190 px per
     * side. When the items are wider than the list, the padding is 0.
     */
    private void updateAvatarPadding() {
        if (avatarList == null) {
            return;
        }
        int count = orderedUserIds.size();
        if (count <= 0) {
            avatarList.setPadding(0, avatarList.getPaddingTop(), 0, avatarList.getPaddingBottom());
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int itemWidth = (int) (34 * density + 0.5f);
        int spacing = (int) (4 * density + 0.5f);
        int itemsWidth = itemWidth * count + spacing * Math.max(0, count - 1);
        int padding = Math.max(0, (avatarList.getWidth() - itemsWidth) / 2);
        avatarList.setPadding(padding, avatarList.getPaddingTop(), padding, avatarList.getPaddingBottom());
    }

    /**
     * Periodic counterpart of the pruning in applyMessageHeartbeats. refreshActiveUsers runs even
     * when nothing was pruned, because its own 5000 ms freshness check can drop users by itself.
     */
    private void pruneOfflineUsers() {
        if (liveSession == null || TextUtils.isEmpty(selfUserId)) {
            return;
        }
        long now = System.currentTimeMillis();
        ArrayList<String> removed = liveSession.pruneStaleHeartbeats(selfUserId);
        boolean changed = !removed.isEmpty();
        for (String userId : removed) {
            Log.d("LiveLocationSharing", "offline remove uid=" + userId + ", nowMs=" + now);
            displayNames.remove(userId);
        }
        refreshActiveUsers();
        if (changed) {
            Log.d("LiveLocationSharing", "offline check pruned stale heartbeats, active=" + activeUserIds);
        }
    }

    /**
     * Drops the names of the given users and rebuilds the active set, which also removes their
     * markers.
     */
    private void removeUsers(ArrayList<String> userIds) {
        for (String userId : userIds) {
            displayNames.remove(userId);
        }
        refreshActiveUsers();
    }

    /**
     * Rebuilds the active set from scratch: self first, then each other user whose heartbeat is
     * under 5000 ms old, where a null timestamp counts as 0 and so is stale. Markers, avatars and
     * the count are then brought in line, in that order.
     */
    private void refreshActiveUsers() {
        activeUserIds.clear();
        if (!TextUtils.isEmpty(selfUserId)) {
            activeUserIds.add(selfUserId);
        }
        if (liveSession != null) {
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : liveSession.activeHeartbeats.entrySet()) {
                String userId = entry.getKey();
                if (TextUtils.isEmpty(userId) || TextUtils.equals(userId, selfUserId)) {
                    continue;
                }
                long updated = entry.getValue() == null ? 0L : entry.getValue();
                if (now - updated < 5000L) {
                    activeUserIds.add(userId);
                }
            }
        }
        pruneInactiveMarkers();
        refreshAvatarList();
        updateSharingCount();
    }

    private void pruneInactiveMarkers() {
        if (markerByUser.isEmpty()) {
            return;
        }
        // IDs are collected first because removeUser changes markerByUser, which must not change
        // while its key set is being iterated.
        ArrayList<String> remove = new ArrayList<>();
        for (String userId : markerByUser.keySet()) {
            if (!activeUserIds.contains(userId)) {
                remove.add(userId);
            }
        }
        for (String userId : remove) {
            removeUser(userId);
        }
    }

    /**
     * cancelMarkerAnimation comes first because cancelling a running animator also runs its end
     * callback, which writes angleByUser and moves the upright marker; the maps are cleared only
     * after that.
     */
    private void removeUser(String userId) {
        cancelMarkerAnimation(userId);
        iconByUser.remove(userId);
        directionIconByUser.remove(userId);
        latLngByUser.remove(userId);
        angleByUser.remove(userId);
        Marker marker = markerByUser.remove(userId);
        if (marker != null) {
            marker.remove();
        }
        Marker directionMarker = directionMarkerByUser.remove(userId);
        if (directionMarker != null) {
            directionMarker.remove();
        }
    }

    /**
     * Places every upright marker again from its stored point, self included, using the current
     * projection.
     */
    private void repositionMarkers() {
        if (selfLatLng != null && selfDirectionMarker != null) {
            placeMarkerAt(selfDirectionMarker, selfLatLng);
        }
        for (String userId : markerByUser.keySet()) {
            LatLng latLng = latLngByUser.get(userId);
            if (latLng == null) {
                continue;
            }
            Marker direction = directionMarkerByUser.get(userId);
            if (direction != null) {
                placeMarkerAt(direction, latLng);
            }
        }
    }

    /**
     * Turns a member's flat marker along the shorter arc over 1700 ms with deceleration. Any
     * running animation for the user is cancelled first, and its end callback snaps the marker to
     * that animation's target, so start is read afterwards. Example: going from 350 to 10 gives a
     * delta of +20, not -340.
     */
    private void animateMarkerRotation(@NonNull Marker marker, @NonNull String userId,
                                       @NonNull LatLng latLng, float targetRotation) {
        cancelMarkerAnimation(userId);
        float target = normalizeAngle(targetRotation);
        float start = normalizeAngle(marker.getRotation());
        float delta = angleDelta(start, target);
        Marker directionMarker = directionMarkerByUser.get(userId);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1700L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(anim -> animateMarkerStep(start, delta, marker, directionMarker, latLng, userId, anim));
        animator.addListener(new AnimatorListenerAdapter() {
            // Also runs after a cancel, so a cancelled animation still finishes at its own target
            // angle.
            @Override
            public void onAnimationEnd(Animator animation) {
                animatorByUser.remove(userId);
                float end = normalizeAngle(start + delta);
                marker.setRotation(end);
                placeMarkerAt(directionMarker, latLng);
                angleByUser.put(userId, end);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Only drops the map entry; the end callback that follows does the final
                // placement.
                animatorByUser.remove(userId);
            }
        });
        animatorByUser.put(userId, animator);
        animator.start();
    }

    /**
     * Each frame moves from start by the animated fraction of delta, normalised to 0 to 360, and
     * keeps the upright marker over the point.
     */
    private void animateMarkerStep(float start, float delta, Marker marker, Marker directionMarker,
                                   LatLng latLng, String userId, ValueAnimator anim) {
        float rotation = normalizeAngle(start + delta * (float) anim.getAnimatedValue());
        marker.setRotation(rotation);
        placeMarkerAt(directionMarker, latLng);
        angleByUser.put(userId, rotation);
    }

    private void cancelMarkerAnimation(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        ValueAnimator animator = animatorByUser.remove(userId);
        if (animator != null) {
            animator.cancel();
        }
    }

    private void clearMarkers() {
        // Iterates a copy because cancelling fires listeners that remove entries from
        // animatorByUser.
        for (ValueAnimator animator : new ArrayList<>(animatorByUser.values())) {
            if (animator != null) {
                animator.cancel();
            }
        }
        animatorByUser.clear();
        for (Marker marker : markerByUser.values()) {
            if (marker != null) {
                marker.remove();
            }
        }
        for (Marker marker : directionMarkerByUser.values()) {
            if (marker != null) {
                marker.remove();
            }
        }
        markerByUser.clear();
        directionMarkerByUser.clear();
        latLngByUser.clear();
        angleByUser.clear();
        iconByUser.clear();
        directionIconByUser.clear();
    }

    /**
     * Used as the flat marker's icon until the loaded icon is available.
     */
    private BitmapDescriptor defaultSelfIcon(String userId) {
        return LocationMarkers.createMarkerDescriptor(this, userId);
    }

    /**
     * Used as the upright marker's icon until the loaded icon is available.
     */
    private BitmapDescriptor userDirectionIcon(String userId, @Nullable String displayName) {
        return LocationMarkers.createAvatarMarker(this, groupId, userId, displayName);
    }

    /**
     * Smooths the GPS bearing in three cases. A fix without a bearing returns the held value, or 0
     * before any. A reported speed below 0.35 m/s returns the held value without updating it, or
     * the raw bearing if none is held yet. Otherwise the held value moves 18% along the shortest
     * arc; held 355 and target 5 give diff 10 and a new value of (355+1.8+360)%360 = 356.8.
     */
    private float smoothBearing(@NonNull Location location) {
        if (!location.hasBearing()) {
            return Float.isNaN(smoothedBearing) ? 0f : smoothedBearing;
        }
        if (location.hasSpeed() && location.getSpeed() < LOCATION_MIN_SPEED_FOR_BEARING) {
            return Float.isNaN(smoothedBearing) ? location.getBearing() : smoothedBearing;
        }
        float target = location.getBearing();
        if (Float.isNaN(smoothedBearing)) {
            smoothedBearing = target;
            return target;
        }
        float diff = (target - smoothedBearing + 540f) % 360f - 180f;
        smoothedBearing = (smoothedBearing + diff * BEARING_SMOOTH + 360f) % 360f;
        return smoothedBearing;
    }

    /**
     * Needs a reported speed of at least 0.35 m/s and a bearing; a fix without a speed counts as
     * still.
     */
    private static boolean isMoving(@NonNull Location location) {
        return location.hasSpeed()
                && location.getSpeed() >= LOCATION_MIN_SPEED_FOR_BEARING
                && location.hasBearing();
    }

    /**
     * Java's % keeps the sign of the dividend, hence the add-and-modulo: -30 gives (-30+360)%360 =
     * 330. NaN or infinite input becomes 0.
     */
    private static float normalizeAngle(float angle) {
        if (Float.isNaN(angle) || Float.isInfinite(angle)) {
            return 0f;
        }
        return (angle % 360f + 360f) % 360f;
    }

    /**
     * Signed shortest turn in the range -180 to 180: from 350 to 10 the raw difference of -340
     * becomes +20.
     */
    private static float angleDelta(float from, float to) {
        float delta = normalizeAngle(to) - normalizeAngle(from);
        if (delta > 180f) {
            delta -= 360f;
        } else if (delta < -180f) {
            delta += 360f;
        }
        return delta;
    }

    private void updateSharingCount() {
        if (sharingCountView == null) {
            return;
        }
        // Shows at least 1, since the viewer counts as sharing even when selfUserId is unknown and
        // the set is empty.
        int count = Math.max(1, activeUserIds.size());
        sharingCountView.setText(getString(R.string.location_live_sharing_count, count));
    }

    /**
     * Throttled to one send per 2000 ms. The message carries the unconverted fix coordinates and
     * the resolved angle.
     */
    private void sendLocationIfDue(@NonNull Location location, float angle) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(selfUserId)) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastSendMs < 2000L) {
            return;
        }
        lastSendMs = now;

        LocationSharingDataMeta meta = new LocationSharingDataMeta();
        meta.setLatitude(location.getLatitude());
        meta.setLongitude(location.getLongitude());
        meta.setAngle(angle);

        // The local session gets the same data and a fresh self heartbeat.
        if (liveSession != null) {
            liveSession.updateFromMeta(meta);
            liveSession.activeHeartbeats.put(selfUserId, now);
        }
        Log.d("LiveLocationSharing", "send102 gid=" + groupId
                + ", uid=" + selfUserId
                + ", lat=" + meta.getLatitude()
                + ", lng=" + meta.getLongitude()
                + ", angle=" + meta.getAngle()
                + ", ts=" + now);
        GroupMessageSender.sendLocationSharingData(this, groupId, meta, null);
    }

    /**
     * Theme and map style are reapplied on each resume, so a change of the theme preference or of
     * system night mode shows up. The sensor is registered again only once a map exists, because
     * onMapReady does the first registration.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
        applyMapStyle();
        if (map != null) {
            registerSensor();
        }
    }

    @Override
    protected void onPause() {
        // The sensor is released while paused and registered again in onResume.
        unregisterSensor();
        super.onPause();
    }

    /**
     * Clears every pending handler task, including location timeouts, detaches the message
     * observer so the shared list stops calling into this activity, and removes all markers.
     * Unless collapse set finishedByUser, the session for this group is ended.
     */
    @Override
    protected void onDestroy() {
        unregisterSensor();
        mainHandler.removeCallbacksAndMessages(null);
        if (messageList != null && messageObserver != null) {
            messageList.removeObserver(messageObserver);
            messageObserver = null;
        }
        stopLocationUpdates();
        clearMarkers();
        if (!finishedByUser) {
            LiveLocationSharing.endSessionByGid(groupId);
        }
        finishedByUser = false;
        super.onDestroy();
    }

    /**
     * Shows one avatar for each entry of orderedUserIds, using the display names gathered from
     * messages.
     */
    private final class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.AvatarViewHolder> {

        @NonNull
        @Override
        public AvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater()
                    .inflate(R.layout.live_location_top_avatar_item, parent, false);
            return new AvatarViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull AvatarViewHolder holder, int position) {
            // Guards against a position outside the current list length.
            if (position < 0 || position >= orderedUserIds.size()) {
                return;
            }
            String userId = orderedUserIds.get(position);
            String displayName = displayNames.get(userId);
            LocationAvatars.showAvatar(
                    LiveLocationSharingActivity.this,
                    groupId,
                    userId,
                    displayName,
                    holder.avatarView);
        }

        @Override
        public int getItemCount() {
            return orderedUserIds.size();
        }

        final class AvatarViewHolder extends RecyclerView.ViewHolder {
            final CircleImageView avatarView;

            AvatarViewHolder(@NonNull View itemView) {
                super(itemView);
                avatarView = itemView.findViewById(R.id.live_location_top_avatar_item_iv);
            }
        }
    }
}
