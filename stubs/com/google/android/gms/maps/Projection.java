/* Stand-in for play-services-maps' Projection: Web Mercator between the camera's coordinates and the
 * map view's pixels (256 px tiles, the camera target at the view's center). */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double[] center = world(camera.target);
        double[] point = world(location);
        return new Point((int) Math.round(width / 2.0 + point[0] - center[0]),
                (int) Math.round(height / 2.0 + point[1] - center[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        double[] center = world(camera.target);
        double scale = 256 * Math.pow(2, camera.zoom);
        double x = (center[0] + point.x - width / 2.0) / scale;
        double y = (center[1] + point.y - height / 2.0) / scale;
        double lng = x * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    /**
     * World width here is 256 px times 2^zoom; the real map counts 256 dp, so results differ on
     * screens above mdpi density.
     */
    private double[] world(LatLng latLng) {
        double scale = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double x = (latLng.longitude + 180) / 360 * scale;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        return new double[] {x, y};
    }
}
