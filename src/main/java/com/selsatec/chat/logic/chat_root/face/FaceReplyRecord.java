/*
 * Serializable record of one face reply, holding a face name and a timestamp. The Gson annotations
 * fix the JSON keys as 'timestamp' and 'faceName', so those keys stay the same even if the Java
 * fields are renamed.
 */
package com.selsatec.chat.logic.chat_root.face;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FaceReplyRecord implements Serializable {

    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("faceName")
    private String faceName;

    public FaceReplyRecord(long timestamp, String faceName) {
        this.timestamp = timestamp;
        this.faceName = faceName;
    }

    public String getFaceName() {
        return faceName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
