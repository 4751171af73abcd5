/*
 * Builds a type with three alerts whose widths, ranges and enabled state depend on the type id,
 * the mode and whether pro is active. Non-pro types get fixed small values, and their extra view
 * offers only the first alert's editor; pro types get wider bands taken from per-id tables.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class ThreeRayType extends RadarAlert {

	ThreeRayType(Context context, boolean isProActive, String typeName, int mode, int m23, int sound, int strictness) {
		super(context, typeName, mode, 3, m23, sound, strictness);
		active = isProActive;
		// The field is overwritten with 5001, or 5030 for id 199, while the mode parameter still
		// drives the branches and the alerts below.
		this.mode = 5001;
		if (typeName.equals("199")) this.mode = 5030;
		
		boolean lastRayEnabled = true;
		int wide0 = active ? 300 : 150;
		int proWide1 = 0;
		int rayDist2;
		int wide1 = 226;
		int wide;
		int bigRange;
		int smallRange;
		alerts = new Alert[3];
		
		// Ids 15 and 192 get fixed and fastMode set.
		boolean hasRS = typeName.equals("15") || (typeName.equals("192"));
		
		if (hasRS) {
			fixed = true;
			fastMode = hasRS;
		}
		
		alerts[0] = new Alert(context, typeName, 3, mode, 0, wide0, 50, 0, true, sound, 300, 300);
		if (alerts[0] != null) alerts[0].init();
		
		if (typeName.equals("206")  || (typeName.equals("192")) || (typeName.equals("199"))) {			 
			// These tables set proWide1 only for the listed ids in modes 0 to 2. Other ids, and
			// mode 3, keep 0, which alerts[1] receives as wide1 when pro is active.
			if (mode == RadarSettings.MODE_ZERO) proWide1 = 700;
			if (mode == RadarSettings.MODE_ONE) proWide1 = 600;
			if (mode == RadarSettings.MODE_TWO) proWide1 = 500;
		}
		if (typeName.equals("15")) {
			if (mode == RadarSettings.MODE_ZERO) proWide1 = 800;
			if (mode == RadarSettings.MODE_ONE) proWide1 = 700;
			if (mode == RadarSettings.MODE_TWO) proWide1 = 800;
		}
		
		if (!active) {
			wide = 226;
		} else {
			wide1 = proWide1;
			wide = 1000;
		}
		
		rayDist2 = ((typeName.equals("210")) || (typeName.equals("211"))) ? 5000 : 1500;
		
		alerts[1] = new Alert(context, typeName, 2, mode, 1, wide, 300, wide1, true, sound, 200, rayDist2);
		if (alerts[1] != null) alerts[1].init();
		
		// wide1 is reused for the third alert: id 15 in mode 1 with pro active gives 700 to
		// alerts[1] and 1100 to alerts[2].
		if (typeName.equals("206")  || (typeName.equals("192")) || (typeName.equals("199"))) {			 
			if (mode == RadarSettings.MODE_ZERO) wide1 = 1200;
			if (mode == RadarSettings.MODE_ZERO && typeName.equals("199")) lastRayEnabled = false;
			if (mode == RadarSettings.MODE_ONE) lastRayEnabled = false;
			if (mode == RadarSettings.MODE_TWO) lastRayEnabled = false;
		}
		if (typeName.equals("15")) {
			if (mode == RadarSettings.MODE_ZERO) wide1 = 1500;
			if (mode == RadarSettings.MODE_ONE) wide1 = 1100;
			if (mode == RadarSettings.MODE_TWO) lastRayEnabled = false;
		}

		if ((typeName.equals("210")) || (typeName.equals("211"))) {
			lastRayEnabled = false;
		}

		// For non-pro, wide1 becomes 302 whatever the tables set.
		if (!active) {
			bigRange = 302;
			smallRange = 301;
			wide1 = 302;
		} else {
			bigRange = 2000;
			smallRange = 1000;
		}
		
		alerts[2] = new Alert(context, typeName, 1, mode, 2, bigRange, smallRange, wide1, lastRayEnabled, sound, 100, 5000);
		if (alerts[2] != null) alerts[2].init();
		
		
		if (minSpeed < 0) minSpeed = defaultSpeed;
	}
	
	@Override
	public View getExtraView() {
		View view = null;
		
		if (alerts != null && alerts.length > 1) {
	        view = new LinearLayout(context);
	        ((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
	        for (int i = 0; i < alerts.length; i++) {
	        	View v = null;
	        	// Non-pro shows only the first alert's view and replaces the others with a line of
	        	// text.
	        	if (active || i == 0) {
	        		v = alerts[i].createView();
	        	} else {
	        		v = new TextView(context);
	        		String txt = "";
	        		if (i == 1) txt = "2. 300-1000м в версии PRO"; 
	        		if (i == 2) txt = "1. 1000-2000м в версии PRO"; 
	        		((TextView) v).setText(txt);
	        	}
	        		
				if (v != null) ((LinearLayout) view).addView(v);
	        }
		}
		
		return view;
	}
	
}
