/*
 * Stands in for a signing device: it keeps the callback and the data to sign, but its reader
 * methods do nothing, getPlaceCardMessage returns null and isStub reports true.
 */
package com.example.common;

import android.app.Activity;

/** Stub implementation of a hardware signing device. */

public class HardwareDevice {
    private final HardwareCallback callback;
    private byte[] digestBytes;
    public HardwareDevice(HardwareCallback callback) { this.callback = callback; }
    public String getPlaceCardMessage(Activity activity) { return null; }
    public boolean isStub() { return true; }
    public void activateReader(Activity activity) {}
    public void deactivateReader() {}
    public void setSigningData(byte[] data) { digestBytes = data; }
}
