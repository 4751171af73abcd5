/*
 * Each tap fetches profile.names() again and, for the picked name, calls profile.load and then
 * showValues on the activity.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

// ProfileActivity's Load: lists the saved names and shows the chosen one's values.
class LoadClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	LoadClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final ArrayList<String> names = activity.profile.names();
		new AlertDialog.Builder(activity).setTitle(R.string.profile_Load)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.profile.load(names.get(which));
						// Runs after load, so the fields show the loaded profile rather than the
						// values typed before.
						activity.showValues();
					}
				})
				.setNegativeButton(R.string.st_Cancel, null).show();
	}
}
