package com.solvalix.StrelkaGPS;

import android.app.Activity;

/** OtherActivity's "Test 2" row: starts GPSService in test mode 2. */
class Test2ClickListener extends Test1ClickListener {
    Test2ClickListener(Activity activity) {
        super(activity, 2);
    }
}
