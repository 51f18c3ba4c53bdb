/* Stand-in for play-services-maps' UiSettings: the map's control and gesture switches (the stand-in map
 * draws no controls and takes no gestures). */
package com.google.android.gms.maps;

public final class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }
}
