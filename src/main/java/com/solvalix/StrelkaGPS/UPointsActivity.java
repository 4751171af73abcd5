/*
 * Each action reaches the user points through DBHelper, opening the database for a single call and
 * closing it again. Upload builds on the export: it writes the file, reads it back line by line
 * into request parameters and passes them to a DbsLoadTask created with 99. getTask returns a
 * running task, and onCreate picks one up again through getRetainedTask while DbsLoadTask.running
 * is set. The point count is redrawn by onCancel, which runs on resume and after a delete.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * User points screen: shows how many cameras the user added, exports them to
 * strelka/strelka_userpoints.upt, sends them to the server ("loadup", which answers with the
 * user's points as the server keeps them) and deletes them all.
 */
public class UPointsActivity extends BaseActivity {

	DbsLoadTask loadTask = null;
	TextView infoText;

	@Override
	public Object getTask() {
		// The progress dialog is dismissed before the task is handed over. onCreate shows it again
		// on the new instance with showDialog.
		if (loadTask != null) {
			loadTask.dismissDialog();
			return loadTask;
		} else return null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upoints);
		setTitle(getString(R.string.db_UpointDB));
		infoText = (TextView) findViewById(R.id.infotext);

		((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// exportPoints returns "OK" on success and otherwise the error text, so one string
				// both picks the icon and is the message.
				String result = exportPoints();
				AppLogger.showToast(UPointsActivity.this, result.equals("OK") ? R.drawable.infod : R.drawable.erricon,
						getString(R.string.db_UpointDB), result, Toast.LENGTH_LONG);
			}
		});

		((Button) findViewById(R.id.btnLoad)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flags are read through their classes, so a task started from another screen
				// also blocks this upload.
				if (DbsLoadTask.running || AutoDBTask.isRunning) {
					AppLogger.showToast(UPointsActivity.this, R.drawable.erricon, "", getString(R.string.db_inProcError), Toast.LENGTH_LONG);
					return;
				}
				String result = exportPoints();
				if (!result.equals("OK")) {
					AppLogger.showToast(UPointsActivity.this, R.drawable.erricon, getString(R.string.db_UpointDB), result, Toast.LENGTH_LONG);
					return;
				}
				// every exported point goes as one "upN" parameter in the export's own line form
				String params = "";
				try {
					BufferedReader reader = new BufferedReader(new FileReader(exportFile()));
					String line = reader.readLine(); // header
					int n = 0;
					while ((line = reader.readLine()) != null) {
						if (line.length() > 0) params += "up" + (n++) + "=" + line + "&&";
					}
					reader.close();
				} catch (Exception e) {
					// A read error is only logged. The upload still starts with whatever
					// parameters were read before it, possibly none.
					AppLogger.logError(e, 1009, 1051);
				}
				loadTask = new DbsLoadTask(UPointsActivity.this, "", 99);
				loadTask.setFileName(params);
				loadTask.execute();
			}
		});

		((Button) findViewById(R.id.btnDel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UPointsActivity.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.db_UpointDB));
				builder.setMessage(R.string.up_DeleteQuestion);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DBHelper dbHelper = DBHelper.getInstance(UPointsActivity.this);
						dbHelper.openWriteDatabase();
						dbHelper.markAllUserPointsSent(false);
						dbHelper.close();
						// Recounts, so the label shows the count after the change.
						onCancel();
					}
				});
				builder.setNegativeButton(android.R.string.no, null);
				builder.show();
			}
		});

		if (DbsLoadTask.running) {
			loadTask = (DbsLoadTask) getRetainedTask();
			if (loadTask != null) loadTask.showDialog(this);
		}
	}

	File exportFile() {
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "strelka"
				+ File.separatorChar + "strelka_userpoints.upt");
	}

	String exportPoints() {
		DBHelper dbHelper = DBHelper.getInstance(this);
		dbHelper.openReadDatabase();
		String result = dbHelper.exportUserPoints();
		dbHelper.close();
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		onCancel();
	}

	@Override
	protected void onCancel() {
		int count = -1;
		// While a load task runs the database is not read, and count stays -1, which Math.max
		// shows as 0.
		if (!DbsLoadTask.running) {
			DBHelper dbHelper = DBHelper.getInstance(this);
			dbHelper.openReadDatabase();
			count = dbHelper.countUserPoints();
			dbHelper.close();
		}
		infoText.setText(String.format(getString(R.string.up_Count), Math.max(count, 0)));
	}

	@Override
	protected void onReset() {}

	@Override
	protected void onConfirm() {}

	@Override
	protected void onResult(Object result, String name) {}
}
