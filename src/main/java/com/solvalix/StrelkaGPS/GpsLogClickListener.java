package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

/**
 * OtherActivity's "GPS log" row: switches the track log (pref "makeTrack", 1 on, 0 off, read by
 * GPSService when it starts) and shows the new state.
 */
class GpsLogClickListener implements View.OnClickListener {
    final Activity activity;

    GpsLogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean on = prefs.getInt("makeTrack", 0) != 1;
        prefs.edit().putInt("makeTrack", on ? 1 : 0).apply();
        AppLogger.showToast(activity, R.drawable.gps, activity.getString(R.string.other_gpsLog),
                activity.getString(on ? R.string.st_OnShort : R.string.st_OffShort), Toast.LENGTH_SHORT);
    }
}
