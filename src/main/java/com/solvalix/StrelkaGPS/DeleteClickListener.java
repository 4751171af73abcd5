/*
 * Each tap fetches profile.names() once, shows that list and passes the picked name to
 * profile.delete; the rest of the screen is not refreshed.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;

// ProfileActivity's Delete: lists the saved names and removes the chosen one.
class DeleteClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	DeleteClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final ArrayList<String> names = activity.profile.names();
		new AlertDialog.Builder(activity).setTitle(R.string.profile_Delete)
				.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the array built from this same names list, so the deleted
						// name is the one the user saw.
						activity.profile.delete(names.get(which));
					}
				})
				.setNegativeButton(R.string.st_Cancel, null).show();
	}
}
