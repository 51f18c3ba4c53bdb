/*
 * Holds the gid and the sharer's nickname and uid for a location-sharing session, parsed from JSON
 * with Gson; instances come from fromJSON or the setters, as only the implicit constructor exists.
 */
package com.selsatec.chat.logic.chat_root.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * 位置共享的META
 */
public class LocationSharingMeta implements Serializable {
    private String gid;
    private String sharedByNickName;
    private String sharedByUid;

    /**
     * Any Gson exception is swallowed and turned into null, the same result as null or empty
     * input.
     */
    public static LocationSharingMeta fromJSON(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, LocationSharingMeta.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getGid() {
        return this.gid;
    }

    public String getSharedByNickName() {
        return this.sharedByNickName;
    }

    public String getSharedByUid() {
        return this.sharedByUid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setSharedByNickName(String sharedByNickName) {
        this.sharedByNickName = sharedByNickName;
    }

    public void setSharedByUid(String sharedByUid) {
        this.sharedByUid = sharedByUid;
    }
}
