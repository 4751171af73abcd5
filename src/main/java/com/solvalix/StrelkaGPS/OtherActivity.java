/*
 * Shows a menu screen of five MenuItemView entries. Each is built on a view id from the
 * otheractivity layout with an icon, a title and a summary, and each gets its own click listener
 * that receives this activity.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.os.Bundle;

public class OtherActivity extends Activity {
    int pendingTests = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set first because every item below is created from an id in it.
		setContentView(R.layout.otheractivity);
        MenuItemView dialogVa = new MenuItemView(this, R.id.otherTest1, R.drawable.other0, R.string.other_Test1, 0, 0);
        dialogVa.setSummary(R.string.other_Test1Summary);
        dialogVa.setOnClickListener(new Test1ClickListener(this));
        dialogVa = new MenuItemView(this, R.id.otherTest2, R.drawable.other1, R.string.other_Test2, 0, 0);
        dialogVa.setSummary(R.string.other_Test2Summary);
        dialogVa.setOnClickListener(new Test2ClickListener(this));
        dialogVa = new MenuItemView(this, R.id.otherStopTest, R.drawable.del, R.string.other_StopTest, 0, 0);
        dialogVa.setSummary(R.string.other_StopTestSummary);
        dialogVa.setOnClickListener(new StopTestClickListener(this));
        dialogVa = new MenuItemView(this, R.id.othergpsLog, R.drawable.gps, R.string.other_gpsLog, 0, 0);
        dialogVa.setSummary(R.string.other_gpsLogSummary);
        dialogVa.setOnClickListener(new GpsLogClickListener(this));
        dialogVa = new MenuItemView(this, R.id.otherkillAll, R.drawable.del, R.string.other_killAll, 0, 0);
        dialogVa.setSummary(R.string.other_killAllSummary);
        dialogVa.setOnClickListener(new KillAllClickListener(this));
	}
	
}
