/* Stand-in for play-services-location's LocationRequest: the interval and the update limit (the platform
 * GPS provider serves every priority). */
package com.google.android.gms.location;

public final class LocationRequest {
    private final long intervalMillis;
    private final int maxUpdates;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        maxUpdates = builder.maxUpdates;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxUpdates() {
        return maxUpdates;
    }

    public static final class Builder {
        private final long intervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;

        /**
         * Priority is dropped, as are the minimum interval and distance below; the real builder
         * keeps all three in the request.
         */
        public Builder(int priority, long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
            return this;
        }

        public Builder setMaxUpdates(int maxUpdates) {
            this.maxUpdates = maxUpdates;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
