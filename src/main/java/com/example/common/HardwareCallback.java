package com.example.common;

/**
 * Receives card-reading start, errors and the finished signature.
 */
public interface HardwareCallback {
    // Card reading has started
    void onCardReadStart();
    // A communication error with the card occurred
    void hardwareCardError(String error);
    // Card operation complete
    void signedMessageFromHardware(SignatureFromKey signature);
}
