/* Stand-in for play-services-maps' GoogleMap (the real map renders through Play services, which the host
 * doesn't have): it draws nothing but keeps the camera and the markers, runs the camera
 * and load listeners the way the map does, and snapshots a plain image of the map view's size. */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), update.zoom)));
        if (moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        handler.post(() -> {
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    /**
     * Jumps at once like moveCamera; the real map animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Fixed here; real zoom limits vary with location and map type.
     */
    public float getMinZoomLevel() {
        return 2f;
    }

    public float getMaxZoomLevel() {
        return 21f;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Any non-null style counts as applied without parsing; the real map returns false when the
     * style fails to parse.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        return style != null;
    }

    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public Projection getProjection() {
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : 1080;
        return new Projection(camera, width, height);
    }

    /**
     * Gives a blank bitmap in the background color, not a rendering of the map as the real
     * snapshot does.
     */
    public void snapshot(SnapshotReadyCallback callback) {
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : 400;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : 300;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0xE5, 0xE3, 0xDF));
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }
}
