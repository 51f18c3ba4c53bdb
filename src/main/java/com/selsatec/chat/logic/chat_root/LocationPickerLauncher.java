/*
 * Wraps the given location in an Intent under the key selected_location and hands it directly to
 * the activity's onLocationResult.
 */
package com.selsatec.chat.logic.chat_root;

import android.content.Intent;

import com.selsatec.chat.logic.chat_root.model.LocationMeta;

public abstract class LocationPickerLauncher {
    public static void openLocationPicker(AbstractChattingActivity activity, LocationMeta meta) {
        Intent intent = new Intent();
        intent.putExtra("selected_location", meta);
        activity.onLocationResult(activity, intent);
    }
}
