package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The registration record of this installation. The record is a file in the app's private
 * storage, one field a line: [0] the package tag, [1] the app name, [2] the e-mail, [3] the
 * password, then the feature fields the screens read. No record ships with the app, so
 * loadConfig() gives null and the app runs unregistered.
 */
public class SettingsStore {
    static final String recordName = "reg.dat";
    Context context;
    String email = "";
    String password = "";

    public SettingsStore(Context context, String packageName) {
        this.context = context;
    }

    /** The record's fields, or null when there is no record. */
    public String[] loadConfig() {
        File file = new File(context.getFilesDir(), recordName);
        if (!file.exists()) return null;
        ArrayList<String> fields = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) fields.add(line.trim());
        } catch (Exception e) {
            return null;
        }
        if (fields.size() < 4) return null;
        email = fields.get(2);
        password = fields.get(3);
        return fields.toArray(new String[0]);
    }

    /**
     * The user's part of every server request ("k=v&&" pairs): the chosen account ("ga"), the
     * cloud e-mail ("eml") and the saved cloud password hash ("pwd"). kind 1 (command "r") sends
     * the same.
     */
    public String buildQuery(int kind) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return "ga=" + prefs.getString("ga", "") + "&&eml=" + prefs.getString("eml", "") + "&&pwd=" + prefs.getString("pwd", "") + "&&";
    }

    /** The Google account that the user picked in the account chooser ("ga"), or "". */
    public String fetchGoogleAccount() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ga", "");
    }
}
