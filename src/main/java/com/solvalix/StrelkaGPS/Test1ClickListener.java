package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

/**
 * OtherActivity's "Test 1" row: starts GPSService in test mode 1, a simulated drive past
 * demo cameras instead of GPS fixes.
 */
class Test1ClickListener implements View.OnClickListener {
    final Activity activity;
    final int mode;

    Test1ClickListener(Activity activity) {
        this(activity, 1);
    }

    Test1ClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        Intent ii = new Intent(activity, GPSService.class);
        ii.putExtra("testMode", mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            activity.startForegroundService(ii);
        else
            activity.startService(ii);
    }
}
