/*
 * Checks the typed fields with readValues before asking for a name, so a bad value ends the tap
 * with a toast and no dialog. A valid set is stored by profile.saveAs under the entered name.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

// ProfileActivity's Save as: asks a name and stores the typed values under it.
class SaveAsClickListener implements View.OnClickListener {
	final ProfileActivity activity;

	SaveAsClickListener(ProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.readValues()) {
			Toast.makeText(activity, R.string.profile_BadValue, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditText nameEdit = new EditText(activity);
		nameEdit.setSingleLine();
		new AlertDialog.Builder(activity).setTitle(R.string.profile_SaveAs).setView(nameEdit)
				.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = nameEdit.getText().toString().trim();
						// A blank or spaces-only name is dropped without a message, and the dialog
						// closes without saving.
						if (name.length() > 0) activity.profile.saveAs(name);
					}
				})
				.setNegativeButton(R.string.st_Cancel, null).show();
	}
}
