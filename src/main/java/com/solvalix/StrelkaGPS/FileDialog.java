package com.solvalix.StrelkaGPS;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File chooser. Extras: "ext" (String[] of name endings to list, e.g. ".dat"; all files when
 * absent); the "SELECTION_MODE" 1 callers pass (open an existing file) is the only mode. Tapping
 * a folder opens it, ".." goes up; tapping a file returns RESULT_OK with its full path in
 * "RESULT_PATH".
 */
public class FileDialog extends ListActivity {
	public static final String RESULT_PATH = "RESULT_PATH";
	public static final String FORMAT_FILTER = "ext";

	String[] extensions;
	final ArrayList<File> entries = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED, getIntent());
		extensions = getIntent().getStringArrayExtra(FORMAT_FILTER);
		File root = Environment.getExternalStorageDirectory();
		File appDir = new File(root, "strelka");
		showDir(appDir.isDirectory() ? appDir : root);
	}

	void showDir(File dir) {
		setTitle(dir.getPath());
		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) if (f.isDirectory()) { entries.add(f); names.add(f.getName() + "/"); }
			for (File f : files) if (f.isFile() && matches(f.getName())) { entries.add(f); names.add(f.getName()); }
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	boolean matches(String name) {
		if (extensions == null) return true;
		for (String e : extensions)
			if (name.toLowerCase().endsWith(e.toLowerCase())) return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		if (f.isDirectory()) {
			showDir(f);
			return;
		}
		Intent result = getIntent();
		result.putExtra(RESULT_PATH, f.getPath());
		setResult(RESULT_OK, result);
		finish();
	}
}
