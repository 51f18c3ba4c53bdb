package com.example.common;

/** A signature and how signing went; failMessage tells why when there is none. */
public class SignatureFromKey {
    public byte[] signature;
    public SignatureReturnType sigType = SignatureReturnType.KEY_FILE_ERROR;
    public String failMessage;
}
