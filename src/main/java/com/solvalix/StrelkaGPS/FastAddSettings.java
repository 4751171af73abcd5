/*
 * Builds its screen in code: a Columns button above a holder layout that showGrid fills with a new
 * RadarGrid sized to the whole display. The column count lives in the default preferences. The
 * dialog reads it to preselect a row and writes the chosen count before calling showGrid, so the
 * grid is rebuilt only after the new value is stored.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Fast-button grid editor: hosts RadarGrid in its settings mode (2), where tapping a cell picks
 * the radar type stored as "fbt_<pos>". The Columns button sets "fb_numcols" (2..5) and rebuilds
 * the grid.
 */
public class FastAddSettings extends Activity {
	static final String[] COLUMNS = {"2", "3", "4", "5"};
	SharedPreferences prefs;
	LinearLayout gridHolder;
	RadarGrid grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.screenModeFBs);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		Button columnsButton = new Button(this);
		columnsButton.setText(R.string.fbs_Columns);
		columnsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored counts 2..5 map to dialog rows 0..3; with nothing stored the default 3
				// gives row 1.
				int checked = prefs.getInt("fb_numcols", 3) - 2;
				new AlertDialog.Builder(FastAddSettings.this).setTitle(R.string.fbs_Columns)
						.setSingleChoiceItems(COLUMNS, checked, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Turns the row back into a count, e.g. row 2 stores 4 columns.
								prefs.edit().putInt("fb_numcols", which + 2).apply();
								dialog.dismiss();
								showGrid();
							}
						}).show();
			}
		});
		root.addView(columnsButton);
		gridHolder = new LinearLayout(this);
		root.addView(gridHolder);
		setContentView(root);
		showGrid();
	}

	void showGrid() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Clears the old grid first, so a rebuild after a column change replaces the table instead
		// of adding a second one.
		gridHolder.removeAllViews();
		grid = new RadarGrid(this, dm.widthPixels, dm.heightPixels, 2);
		gridHolder.addView(grid.getTable());
	}
}
