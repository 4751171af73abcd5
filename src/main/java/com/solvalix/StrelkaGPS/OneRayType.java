/*
 * Builds a type with one alert marked forced, sets reverse and offset, and uses defaultSpeed
 * whenever minSpeed is negative; its extra view is that alert's view.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.view.View;

class OneRayType extends RadarAlert {
	
	OneRayType(Context context, String typeName, int mode) {
		super(context, typeName, mode, 1);
		
		alerts = new Alert[1];
		alerts[0] = new Alert(context, typeName, 1, mode, 0, 2000, 50, 0, true, 3000, 200, 1000);
		
		if (minSpeed < 0) minSpeed = defaultSpeed;
		if (alerts != null && alerts[0] != null) alerts[0].forced = true;
		reverse = true;
		offset = 1999;
	}

	@Override
	View getExtraView() {
		return (alerts != null && alerts[0] != null) ? alerts[0].createView() : null;
	}

}
