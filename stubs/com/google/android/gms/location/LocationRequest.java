/* Stand-in for play-services-location's LocationRequest: priority, interval and the update limits. */
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final int maxUpdates;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        intervalMillis = builder.intervalMillis;
        maxUpdates = builder.maxUpdates;
    }

    public int getPriority() {
        return priority;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public int getMaxUpdates() {
        return maxUpdates;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private int maxUpdates = Integer.MAX_VALUE;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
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
