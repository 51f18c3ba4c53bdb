package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A sent location (chat message type 8): place name, address, coordinates and the file name of
 * the map snapshot uploaded beside it. Travels as its Gson JSON in the message body.
 */
public class LocationMeta implements Serializable {
    private String locationTitle;
    private String locationContent;
    private double latitude;
    private double longitude;
    private String prewviewImgFileName;

    /** Returns null for null or empty input or any parse failure. */
    public static LocationMeta fromJSON(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, LocationMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getLocationTitle() {
        return locationTitle;
    }

    public void setLocationTitle(String locationTitle) {
        this.locationTitle = locationTitle;
    }

    public String getLocationContent() {
        return locationContent;
    }

    public void setLocationContent(String locationContent) {
        this.locationContent = locationContent;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPrewviewImgFileName() {
        return prewviewImgFileName;
    }

    public void setPrewviewImgFileName(String prewviewImgFileName) {
        this.prewviewImgFileName = prewviewImgFileName;
    }
}
