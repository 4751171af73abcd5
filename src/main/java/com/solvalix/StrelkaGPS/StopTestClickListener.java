package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * OtherActivity's "Stop test" row: stops GPSService, ending a running test.
 */
class StopTestClickListener implements View.OnClickListener {
    final Activity activity;

    StopTestClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.stopService(new Intent(activity, GPSService.class));
    }
}
