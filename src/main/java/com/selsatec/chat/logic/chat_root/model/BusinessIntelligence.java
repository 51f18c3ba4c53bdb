package com.selsatec.chat.logic.chat_root.model;

import android.content.Context;
import android.os.Build;

/**
 * The device description sent with login and logout: manufacturer and model of this phone.
 */
public class BusinessIntelligence {

    private final Context context;

    public BusinessIntelligence(Context context) {
        this.context = context;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }
}
