package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Applies an object block chosen in VPandOBActivity. A downloaded block is settings XML in the
 * form RadarSettings.buildXml writes; block "1" is the built-in one: the per-type alert settings
 * ("r" + type id + option) are removed, so every type falls back to its defaults.
 */
public class VoiceSetLoader {
    Activity activity;

    VoiceSetLoader(Activity activity) {
        this.activity = activity;
    }

    void apply() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                if (entry.getKey().matches("r[0-9]+[A-Za-z].*")) editor.remove(entry.getKey());
            }
            editor.commit();
        } catch (Exception e) {
            AppLogger.logError(e, 1060, 1001);
        }
    }

    void load(Context context, String content) {
        new RadarSettings(context).loadFromXml(context, content);
    }
}
