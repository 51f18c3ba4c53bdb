package com.example.common;

/** A key store failure with its code. */
public class ServiceErrorException extends Exception {
    public enum ServiceErrorCode { FAIL_TO_SAVE_IV_FILE, KEY_STORE_ERROR }

    public final ServiceErrorCode code;

    public ServiceErrorException(ServiceErrorCode code, String message) {
        super(message);
        this.code = code;
    }
}
