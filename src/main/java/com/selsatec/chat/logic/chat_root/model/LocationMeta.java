package com.selsatec.chat.logic.chat_root.model;

import java.io.Serializable;

// TEMPORARY (branch p10): the location part needs these members to compile before helper p3's
// LocationMeta lands on main; at merge p3's class replaces this file.
public class LocationMeta implements Serializable {
    private String locationTitle;
    private String locationContent;
    private double latitude;
    private double longitude;
    private String prewviewImgFileName;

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
