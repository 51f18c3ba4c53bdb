/*
 * Holds one location update, latitude, longitude and a float angle, parsed from JSON with Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置共享的实时数据 META
 */
public class LocationSharingDataMeta implements Serializable {
    private float angle;
    private double latitude;
    private double longitude;

    /**
     * Returns null for null or empty text and for any exception Gson throws, so callers must
     * null-check; valid JSON missing a field leaves that field at 0.
     */
    public static LocationSharingDataMeta fromJSON(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, LocationSharingDataMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    public float getAngle() {
        return this.angle;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
