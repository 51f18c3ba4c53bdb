/*
 * Checked exception carrying only a message, used for keystore and decryption failures.
 */
package com.example.common;

public class KeyServiceException extends Exception {
    public KeyServiceException(String message) {
        super(message);
    }
}
