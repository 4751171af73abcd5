/*
 * Callback contract with a no-argument notification and an event carrying two strings.
 */
package com.solvalix.StrelkaGPS;

public interface Listener {
    public void onChanged();

    public void onEvent(String event, String param);

}
