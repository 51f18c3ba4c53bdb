/*
 * Serializable result of confirming a PC login, carrying a success flag, message, code, status,
 * uid, scene and an expiry time held as a long.
 */
package com.selvanor.chat.http.logic.dto;

import java.io.Serializable;

public class PcLoginConfirmResult implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private boolean success;
    private String message;
    private String code;
    private String status;
    private String uid;
    private String scene;
    /**
     * expireAt is 0 until setExpireAt is called.
     */
    private long expireAt;

    public String getCode() {
        return code;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public String getMessage() {
        return message;
    }

    public String getScene() {
        return scene;
    }

    public String getStatus() {
        return status;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Status is compared case-insensitively, so "confirmed" and "Confirmed" both count, and a null
     * status gives false. The result does not depend on the separate success flag.
     */
    public boolean isConfirmed() {
        return "CONFIRMED".equalsIgnoreCase(status);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpireAt(long expireAt) {
        this.expireAt = expireAt;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
