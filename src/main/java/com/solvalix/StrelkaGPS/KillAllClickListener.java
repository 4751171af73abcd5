package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * OtherActivity's "Kill all" row: stops GPSService and closes every screen of the app.
 */
class KillAllClickListener implements View.OnClickListener {
    final Activity activity;

    KillAllClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.stopService(new Intent(activity, GPSService.class));
        activity.finishAffinity();
    }
}
