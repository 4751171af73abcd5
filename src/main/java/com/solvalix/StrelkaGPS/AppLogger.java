/*
 * Handles app-wide diagnostics: custom toasts for notices, errors and warnings, and timestamped
 * entries appended to log files in the app's log directory. The showToast overloads, showNotice,
 * showError and showWarning all end in the six-argument showToast. Each file writer first checks
 * that external storage is mounted. logError, logException and logDebug share one log file: once
 * it grows past maxLogSize it is deleted and restarted with the deviceInfo header. logDaily writes
 * a separate file for each day with no size limit. debugEnabled turns on stack-trace printing and
 * logcat output.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class AppLogger {

    /**
     * When true, errors also print stack traces, and logDebug, logVerbose and the logcat copy in
     * logDaily become active. logError and logException write to the file either way.
     */
    static public boolean debugEnabled = false;
    static public boolean logEnabled = true;

    public static String logFileName = "strelka.log";
    public static String supportEmail = "support@mail.example";

    /**
     * Limit in bytes (1 MiB). A log file longer than this is deleted before the next write, so the
     * log starts over instead of being trimmed.
     */
    private static long maxLogSize = 1048576;

    /**
     * Uses the application context so callers need no activity. The -1 leaves the icon untinted.
     */
    static void showNotice(int id, String title, String text, int time) {
        showToast(StrelkaApplication.getAppContext(), id, -1, title, text, time);
    }

    static void showToast(final Context cont, final int id, final String title, final String text, int time) {
        showToast(cont, id, -1, title, text, time);
    }

    /**
     * A drawable id of zero or less hides the icon, and a colorIcon of -1 applies no tint. time
     * goes straight to Toast.setDuration.
     */
    static void showToast(final Context cont, final int id, int colorIcon, final String title, final String text, int time) {
        Toast toast = new Toast(cont);

        LayoutInflater inflater = (LayoutInflater) cont.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view is handed to the toast rather than attached to
        // an existing hierarchy.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.toast, null, false);

        // A failure while filling the views is only printed, and the toast is still shown with
        // whatever the layout holds.
        try {
            TextView tv1 = (TextView) v.findViewById(R.id.textView1);
            TextView tv2 = (TextView) v.findViewById(R.id.textView2);
            ImageView iv = (ImageView) v.findViewById(R.id.iconView);

            if (id > 0) {
                iv.setImageResource(id);
                if (colorIcon != -1)
                    iv.setColorFilter(colorIcon);
            } else {
                iv.setVisibility(View.GONE);
            }

            // A null or empty title or text hides its view, so the toast shrinks to the parts that
            // are present.
            if (title != null && title.length() > 0) {
                tv1.setText(title);
                tv1.setVisibility(View.VISIBLE);
            } else {
                tv1.setVisibility(View.GONE);
            }
            if (text != null && text.length() > 0) {
                tv2.setText(text);
                tv2.setVisibility(View.VISIBLE);
            } else
                tv2.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toast.setView(v);

        toast.setDuration(time);
        toast.show();
    }

    /**
     * Builds a header of key=value pairs, each ending in &&. If the package lookup or a version
     * field fails, the rest of the version and build fields are skipped, but the device model is
     * still added.
     */
    static String deviceInfo() {
        String str = "";
        try {
            PackageManager pm = StrelkaApplication.getAppContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(StrelkaApplication.getAppContext().getPackageName(), 0);

            int versionCode = pi.versionCode;
            String versionName = pi.versionName;

            if (versionCode > 0)
                str += "vercode=" + versionCode + "&&";
            if (versionName.length() > 0)
                str += "ver=" + versionName + "&&";

            str += "av=" + (Build.VERSION.RELEASE) + "&&";
            str += "sdk=" + (Build.VERSION.SDK_INT) + "&&";
            str += "fw=" + Build.VERSION.INCREMENTAL + "&&";
        } catch (Exception ex) {
        }

        String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
        // The joined string always contains the separating space, so this test skips the model
        // only when manufacturer and model are both empty. Spaces become underscores: "Acme" and
        // "X 1" give "devmodel=Acme_X_1&&".
        if (deviceName != null && deviceName.length() > 1)
            str += "devmodel=" + deviceName.trim().replace(" ", "_") + "&&";

        return str;
    }

    static void logError(Exception ex, int ucode, int mcode) {
        logError(ex, ucode, mcode, "");
    }

    /**
     * An entry is the time, then U:ucode E:mcode, then S:moreInfo and M:message where each is
     * non-empty. For example, codes 1006 and 3002, no extra info and message "boom" give "U:1006
     * E:3002 M:boom". Any failure while writing is only printed.
     */
    static void logError(Exception ex, int ucode, int mcode, String moreInfo) {
        String errText = "";
        if (ex != null)
            errText = ex.getMessage();
        if (debugEnabled && ex != null) ex.printStackTrace();

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Calendar c = Calendar.getInstance();
                // Date and time followed by a space, so the entry text can be appended directly.
                String logTime = String.format("%tF %tT ", c, c);
                FileWriter f = null;
                try {
                File file = new File(StrelkaApplication.getLogDir(), logFileName);
                // Deleting the file here sends the next step into the new-file branch, which
                // writes the header first.
                if (file.exists() && file.length() > maxLogSize)
                    file.delete();

                // The header is written without a line break, so the first entry follows it on the
                // same line.
                if (!file.exists()) {
                    f = new FileWriter(file);
                    f.write(deviceInfo());
                } else {
                    f = new FileWriter(file, true);
                }
                String errorLine = "U:" + ucode + " E:" + mcode;
                if (moreInfo != null && moreInfo.length() > 0)
                    errorLine += (" S:" + moreInfo);

                if (errText != null && errText.length() > 0)
                    errorLine += (" M:" + errText);

                // The same entry also goes to logcat when debugging is on.
                logVerbose(errorLine);

                f.write(logTime + errorLine + "\n");
                f.flush();
                } finally {
                    if (f != null) f.close();
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Records a throwable with its full stack trace instead of only its message. The heading is
     * the time, " v=" and the version code when it is positive, the version name in parentheses
     * and "Unhandled exception"; the trace follows on the next lines.
     */
    public static void logException(Throwable ex) {
        String errText = "";
        if (ex != null)
            errText = Log.getStackTraceString(ex);
        if (debugEnabled && ex != null) ex.printStackTrace();

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Calendar c = Calendar.getInstance();
                String ver = "";
                int vercode = 0;
                // If the lookup fails, vercode stays 0 and ver stays empty, so the heading ends in
                // "() Unhandled exception" with no code.
                try {
                    PackageManager pm = StrelkaApplication.getAppContext().getPackageManager();
                    PackageInfo pi = pm.getPackageInfo(StrelkaApplication.getAppContext().getPackageName(), 0);

                    vercode = pi.versionCode;
                    ver = pi.versionName;
                } catch (Exception ex3) {
                }

                String logTime = String.format("%tF %tT", c, c);
                FileWriter f = null;
                try {
                File file = new File(StrelkaApplication.getLogDir(), logFileName);
                if (file.exists() && file.length() > maxLogSize)
                    file.delete();

                if (!file.exists()) {
                    f = new FileWriter(file);
                    f.write(deviceInfo());
                } else {
                    f = new FileWriter(file, true);
                }

                if (vercode > 0)
                    logTime += " v=" + vercode;


                if (ver != null) logTime += ("(" + ver + ")");

                logTime += " Unhandled exception \n";

                f.write(logTime + errText + "\n");
                f.flush();
                } finally {
                    if (f != null) f.close();
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Short toast with a fixed icon and the localized error title. showWarning below does the same
     * with the attention title.
     */
    static void showError(String text) {

        showToast(StrelkaApplication.getAppContext(), R.drawable.rs204, -1, StrelkaApplication.getAppContext().getString(R.string.st_Error), text, Toast.LENGTH_SHORT);
    }

    static void showWarning(String text) {
        showToast(StrelkaApplication.getAppContext(), R.drawable.infod, -1, StrelkaApplication.getAppContext().getString(R.string.st_Att), text, Toast.LENGTH_SHORT);
    }

    /**
     * Active only in debug mode. It writes the entry to the shared file when storage is mounted,
     * then to logcat. An IOException skips the logcat copy as well.
     */
    static void logDebug(String info) {
        if (debugEnabled)
            try {
                Calendar c = Calendar.getInstance();
                String logTime = String.format("%tF %tT", c, c);
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    FileWriter f;
                    File file = new File(StrelkaApplication.getLogDir(), logFileName);
                    if (file.exists() && file.length() > maxLogSize)
                        file.delete();

                    if (!file.exists()) {
                        f = new FileWriter(file);
                        f.write(deviceInfo());
                    } else
                        f = new FileWriter(file, true);

                    f.write(logTime + " " + info + "\n");
                    f.flush();
                    f.close();
                }
                Log.v("Strelka", logTime + " " + info);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
    }

    /**
     * Unlike the other file writers, this runs whether or not debugging is on. It uses one file
     * per day, named with the year-month-day date.
     */
    static void logDaily(String info) {
        try {
            Calendar c = Calendar.getInstance();
            String logTime = String.format("%tF %tT", c, c);
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FileWriter f;
                File file = new File(StrelkaApplication.getLogDir(), "strelkagps_" + String.format("%tF", c) + ".log");

                if (!file.exists()) {
                    f = new FileWriter(file);
                    f.write(deviceInfo());
                } else
                    f = new FileWriter(file, true);

                f.write(logTime + " " + info + "\n");
                f.flush();
                f.close();

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (debugEnabled) Log.v("Strelka GPS", info);
    }

    /**
     * Writes to logcat only, never to a file. A null message is logged as a placeholder text.
     */
    static void logVerbose(String info) {
        if (debugEnabled)
            if (info != null) Log.v("StrelkaV", info);
            else
                Log.v("Strelka V", "null string");

    }
}
