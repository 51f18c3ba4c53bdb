/* Stand-in for play-services-location's FusedLocationProviderClient (Play services' fused provider is not
 * on the host): fixes come from the platform LocationManager (GPS, else network provider), which the
 * device or a test feeds. Updates repeat at the request's interval until removed or maxUpdates is reached. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, Runnable> updates = new HashMap<>();
    private final Map<LocationCallback, Handler> handlers = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnown());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Ignores priority and token and returns the cached last known fix; the real client actively
     * obtains a fresh one.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        return getLastLocation();
    }

    /**
     * Each tick resends the last known fix rather than a new one; the real client delivers fresh
     * fixes.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        Handler handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
        Runnable tick = new Runnable() {
            int delivered;

            @Override
            public void run() {
                Location location = lastKnown();
                if (location != null) {
                    delivered++;
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
                if (delivered < request.getMaxUpdates() && updates.get(callback) == this) {
                    handler.postDelayed(this, Math.max(1, request.getIntervalMillis()));
                }
            }
        };
        updates.put(callback, tick);
        handlers.put(callback, handler);
        handler.post(tick);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Runnable tick = updates.remove(callback);
        Handler handler = handlers.remove(callback);
        if (tick != null && handler != null) {
            handler.removeCallbacks(tick);
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnown() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
