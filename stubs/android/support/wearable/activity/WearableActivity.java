/*
 * A plain Activity; setAmbientEnabled does nothing here, whereas the library's version turns on
 * ambient mode.
 */
package android.support.wearable.activity;

import android.app.Activity;

/**
 * Stand-in for the watch's always-on support library, which no registry serves here: a plain
 * Activity with the one member the app calls. There is no ambient mode off the watch, so enabling
 * it changes nothing.
 */
public class WearableActivity extends Activity {

    public final void setAmbientEnabled() {
    }
}
