/* Stand-in for play-services-location's Priority (the fused location service is a Play services device
 * service that the host doesn't have; see FusedLocationProviderClient). */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
