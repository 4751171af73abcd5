package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;

/**
 * OtherActivity's "Test 2" row: starts GPSService in test mode 2, a simulated drive past
 * demo cameras instead of GPS fixes.
 */
class Test2ClickListener implements View.OnClickListener {
    final Activity activity;

    Test2ClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent ii = new Intent(activity, GPSService.class);
        ii.putExtra("testMode", 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            activity.startForegroundService(ii);
        else
            activity.startService(ii);
    }
}
