/*
 * Declares a FragmentActivity base whose subclasses must implement data setup and teardown.
 */
package com.solvalix.StrelkaGPS;

import android.support.v4.app.FragmentActivity;

public abstract class DBAbstractActivity extends FragmentActivity {

    protected abstract void setupData();
    
    protected abstract void teardownData();
    
}
