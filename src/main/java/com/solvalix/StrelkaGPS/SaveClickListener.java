package com.solvalix.StrelkaGPS;

import android.view.View;
import android.widget.Toast;

// ProfileActivity's Save: stores the typed values as the mode's profile and closes the screen.
class SaveClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	SaveClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.readValues()) {
			Toast.makeText(activity, R.string.profile_BadValue, Toast.LENGTH_SHORT).show();
			return;
		}
		activity.profile.save();
		activity.finish();
	}
}
