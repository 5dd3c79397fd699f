// Stand-in for the Google Maps SDK's UiSettings: this blank map has no gestures to switch.
package com.google.android.gms.maps;

/**
 * Both setters ignore their argument, while the SDK's UiSettings turns those gestures on or off.
 */
public final class UiSettings {
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
