package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The About tile's screen: the app name, its version and the copyright line.
 */
public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays empty when the package lookup fails, so the screen still opens and shows a blank
        // version.
        String versionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (Exception ex) {
            AppLogger.logError(ex, 1030, 1001);
        }
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(getString(R.string.app_name) + "\n"
                + getString(R.string.st_Version) + " " + versionName + "\n"
                + getString(R.string.st_Copyright) + " " + getString(R.string.app_name));
        setContentView(text);
    }
}
