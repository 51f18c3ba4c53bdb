/*
 * Holds the fpForMessage and gid carried by a location-sharing end event, parsed from JSON with
 * Gson.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置共享的结束META
 */
public class LocationSharingEndMeta implements Serializable {
    private String fpForMessage;
    private String gid;

    /**
     * Null or empty input and any parse exception all give null, so a null result does not tell
     * which case occurred.
     */
    public static LocationSharingEndMeta fromJSON(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, LocationSharingEndMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getFpForMessage() {
        return fpForMessage;
    }

    public String getGid() {
        return gid;
    }

    public void setFpForMessage(String fpForMessage) {
        this.fpForMessage = fpForMessage;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
