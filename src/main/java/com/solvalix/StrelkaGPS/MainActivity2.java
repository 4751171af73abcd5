package com.solvalix.StrelkaGPS;

import android.app.Activity;

/**
 * Base of the screens that host an InfoPanel (MainActivity and LockScreenActivity). The panel
 * calls these hooks on its activity when its buttons are pressed or it is refreshed or stopped.
 */
public abstract class MainActivity2 extends Activity {

    /** The panel's stop button. */
    public abstract void onStopButtonClick();

    /** The alert icon: ignore the current camera. */
    public abstract void onAlertIconClick();

    /** The ray icon: switch the ray mode. */
    public abstract void onRayIconClick();

    /** The audio icon: sound on or off. */
    public abstract void onAudioIconClick();

    /** The panel was cleared because no alert is left. */
    public abstract void onPanelRefresh();

    /** The panel is being stopped. */
    public abstract void onPanelStop();
}
