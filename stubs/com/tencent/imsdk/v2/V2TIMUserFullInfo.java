/*
 * Keeps just the user id, nickname, face URL and a live custom-info map.
 */
package com.tencent.imsdk.v2;

import java.util.HashMap;

/** Stand-in for Tencent IM SDK's user profile (see V2TIMManager). */
public class V2TIMUserFullInfo {
    private final String userID;
    private String nickName;
    private String faceUrl;
    private final HashMap<String, byte[]> customInfo = new HashMap<>();

    public V2TIMUserFullInfo(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public HashMap<String, byte[]> getCustomInfo() {
        return customInfo;
    }
}
