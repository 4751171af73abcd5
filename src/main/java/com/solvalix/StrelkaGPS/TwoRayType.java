/*
 * Builds a type with two alerts, sets fixed and fastMode, and uses a minimum speed of 5 when
 * minSpeed is negative. The second alert's editor is shown only when pro is active.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class TwoRayType extends RadarAlert {

	TwoRayType(Context context, boolean isProActive, String typeName, int mode, int m23, int sound, int strictness) {
		super(context, typeName, mode, 1, m23, sound, strictness);
		active = isProActive;
		if (minSpeed < 0) minSpeed = 5;

		this.mode = 5001;
		
		// 600 for mode 0 or a negative mode, 500 otherwise; the value is passed to the second
		// alert.
		int rayWide = mode > 0 ? 500 : 600;

		int wide0 = active ? 300 : 150;
		
		fastMode = true;
		fixed = true;
		
		alerts = new Alert[2];
		alerts[0] = new Alert(context, typeName, 2, mode, 0, wide0, 50, 200, true, sound, 200, 1000);
		alerts[1] = new Alert(context, typeName, 1, mode, 1, 700, 300, rayWide, true, sound, 200, 1000);

	}

	@Override
	View getExtraView() {
		View view = null;
		if (alerts != null && alerts.length > 1) {
			view = new LinearLayout(context);
			((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < alerts.length; i++) {
				View v = null;
				// Non-pro replaces the second alert's view with a line of text.
				if (active || i == 0) {
					v = alerts[i].createView();
				} else {
					v = new TextView(context);
					String txt = "";
					if (i == 1) txt = "1. 300-700м в версии PRO";
					if (i == 2) txt = "  в версии PRO";
					((TextView) v).setText(txt);
				}
				if (v != null) ((LinearLayout) view).addView(v);
			}
		}
		return view;
	}
	
}
