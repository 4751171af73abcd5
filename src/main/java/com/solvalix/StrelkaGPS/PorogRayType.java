/*
 * Builds a type with one alert whose sound settings come from preferences keyed by a string mode.
 * The constructor reads that string for its int mode and hands it to loadPorog, which can also be
 * called later to switch to another string.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

class PorogRayType extends RadarAlert {

	String porogMode = "";
	int porogSpeedLimit = 90;
	
	PorogRayType(Context context, String typeName, int mode) {
		super(context, typeName, mode, 1);
		alerts = new Alert[1];
		alerts[0] = new Alert(context, typeName, 1, mode, 0, 2000, 50, 0, true, 3000, 300, 3000);
		offset = 1999;
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	if (pref != null) {
    		try {
    			// The key depends on the int mode: mode 2 reads settings_porogRayMode2. A missing
    			// key gives the empty string.
    			porogMode = pref.getString("settings_porogRayMode" + mode, "");
    		} catch (Exception e) {
    			AppLogger.logError(e, 1004, 3161);
    		}
    	}		
    	loadPorog(porogMode);
	}

	
	void loadPorog(String mode) {
		// A null or empty string turns the speed limit off as -1 and leaves the alert's sound
		// fields as they are.
		if (mode != null && mode.length() > 0) porogMode = mode; else {
			porogMode = "";
			porogSpeedLimit = -1;
			return;
		}
		
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	if (pref != null && alerts[0] != null) {
    		try {
    			// The limit is reset before the read so that a read that throws leaves 90, not a
    			// limit from an earlier string. Each later read defaults to the current value, so
    			// a missing key keeps that value.
    			porogSpeedLimit = 90;
    			porogSpeedLimit = pref.getInt("porogSpeedLimit" + mode, porogSpeedLimit);
				alerts[0].customSound = pref.getString("porogRT" + mode, alerts[0].customSound);
    			alerts[0].sayAttention = pref.getInt("porogGA" + mode, alerts[0].sayAttention);
    			alerts[0].sayType = pref.getInt("porogGC" + mode, alerts[0].sayType);
    			alerts[0].beeper = pref.getInt("porogBE" + mode, alerts[0].beeper);
    			alerts[0].toneHz = pref.getInt("porogBF" + mode, alerts[0].toneHz);
    			alerts[0].toneMs = pref.getInt("porogBS" + mode, alerts[0].toneMs);
    			alerts[0].tonePauseMs = pref.getInt("porogBP" + mode, alerts[0].tonePauseMs);
    		} catch (Exception e) {
    			AppLogger.logError(e, 1004, 3161);
    		}
    	}		
	}

	@Override
	View getExtraView() {
		return null;
	}

}
