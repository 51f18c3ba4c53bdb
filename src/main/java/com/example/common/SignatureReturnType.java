package com.example.common;

/** Outcome of a signing request. */
public enum SignatureReturnType {
    SIGNATURE_GENERATED,
    SIGNING_POSTPONED,
    KEY_FILE_ERROR,
    KEY_AUTHENTICATION_ERROR
}
