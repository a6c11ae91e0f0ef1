/*
 * Stand-in for the wearable support library's WearableActivity (not served). The host is no
 * watch with an always-on screen, so the activity never enters ambient mode; the callbacks are
 * there for the subclasses to override.
 */
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

public class WearableActivity extends Activity {
    /** Nothing to switch on: the host has no ambient mode. */
    public void setAmbientEnabled() {
    }

    public void onEnterAmbient(Bundle ambientDetails) {
    }

    public void onExitAmbient() {
    }

    public void onUpdateAmbient() {
    }
}
