package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * Three alert values (ray width, ray angle, distance) of one ray mode 0..3, kept in the default
 * preferences as "profile<mode>a1..a3"; copies saved under a name use "profile<mode>_<name>a1..a3"
 * and the names are listed, newline-joined, under "profile<mode>names".
 */
public class AlertProfile {
	static int[] firstDefaults = new int[] {100, 75, 50, 50};
	static int[] secondDefaults = new int[] {70, 70, 70, 70};
	static int[] thirdDefaults = new int[] {150, 150, 150, 150};

	int firstValue;
	int secondValue;
	int thirdValue;
	final int mode;
	final SharedPreferences prefs;

	// load: read the stored values; useDefaults: start from the mode's defaults even if stored.
	AlertProfile(Context ctx, boolean load, boolean useDefaults, int mode) {
		this.mode = mode;
		prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		firstValue = firstDefaults[mode];
		secondValue = secondDefaults[mode];
		thirdValue = thirdDefaults[mode];
		if (load && !useDefaults) read("profile" + mode);
	}

	private void read(String key) {
		firstValue = prefs.getInt(key + "a1", firstValue);
		secondValue = prefs.getInt(key + "a2", secondValue);
		thirdValue = prefs.getInt(key + "a3", thirdValue);
	}

	private void write(String key) {
		prefs.edit().putInt(key + "a1", firstValue).putInt(key + "a2", secondValue)
				.putInt(key + "a3", thirdValue).apply();
	}

	void save() {
		write("profile" + mode);
	}

	ArrayList<String> names() {
		ArrayList<String> list = new ArrayList<String>();
		for (String n : prefs.getString("profile" + mode + "names", "").split("\n"))
			if (n.length() > 0) list.add(n);
		return list;
	}

	private void putNames(ArrayList<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String n : list) sb.append(n).append('\n');
		prefs.edit().putString("profile" + mode + "names", sb.toString()).apply();
	}

	void saveAs(String name) {
		write("profile" + mode + "_" + name);
		ArrayList<String> list = names();
		if (!list.contains(name)) list.add(name);
		putNames(list);
	}

	void load(String name) {
		read("profile" + mode + "_" + name);
	}

	void delete(String name) {
		String key = "profile" + mode + "_" + name;
		prefs.edit().remove(key + "a1").remove(key + "a2").remove(key + "a3").apply();
		ArrayList<String> list = names();
		list.remove(name);
		putNames(list);
	}
}
