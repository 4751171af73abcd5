/*
 * Shows a short countdown screen, then starts GPSService and closes this activity together with
 * the task's activities below it. If the user taps cancel first, it opens MainActivity instead.
 * onCreate posts countdownTask on a main-thread Handler, and each run updates the progress text
 * and reposts itself every 500 ms until remainingDelay goes negative. delayHandler is the shared
 * stop signal: every exit path removes pending callbacks and nulls it, and countdownTask reposts
 * only while it is non-null.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StarterActivity extends Activity {
    /**
     * Created on the main thread in onCreate, so countdownTask runs there; null means the
     * countdown has been stopped.
     */
    Handler delayHandler;
    ProgressBar progressBar;
    TextView progressText;
    Button cancelButton;

    /**
     * Drops by 500 after each run, so the text shows 2.0, 1.5, 1.0, 0.5 and 0.0 s. The sixth run
     * sees -500 and starts the service, about 2.51 s after onCreate (a 10 ms first delay plus five
     * 500 ms steps).
     */
    private int remainingDelay = 2000; // ms

    // Counts down in 500 ms steps, then starts the GPS service and closes the activity
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (remainingDelay >= 0) {
                // The task already runs on the main thread, so this executes at once, before
                // remainingDelay is decremented below; the shown value is the current step.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = progressText;
                        if (tv != null) {
                            String time = String.format("%.1f", remainingDelay / 1000f);
                            tv.setText(getString(R.string.st_AutoStartDelay) + " " + time + getString(R.string.st_S));
                        }
                    }
                });

                if (delayHandler != null) delayHandler.postDelayed(countdownTask, 500);
            } else {
                startGpsService();
                finishStartup();
            }
            remainingDelay -= 500;
        }
    };

    /**
     * Cancel path: stops the countdown first so the service is never started, then opens
     * MainActivity without a transition animation; if starting it throws, the error is logged and
     * this screen stays open.
     */
    private void openMainActivity() {
        if (delayHandler != null) delayHandler.removeCallbacks(countdownTask);
        delayHandler = null;
        Intent mainIntent = new Intent(this, MainActivity.class);

        try {
            mainIntent.putExtra("scut_main", 1);
            startActivity(mainIntent);
            finish();
            overridePendingTransition(0, 0);
        } catch (Exception ee) {
            AppLogger.logException(ee);
        }
    }

    private void startGpsService() {
        Intent intent = new Intent(StrelkaApplication.getAppContext(), GPSService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        if (delayHandler != null) delayHandler.removeCallbacks(countdownTask);
        delayHandler = null;
    }

    /**
     * finishAffinity (API 16+) closes this activity and those below it in the task that share its
     * affinity; older devices only finish this one.
     */
    private void finishStartup() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }else {
            finish();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        if (delayHandler != null) delayHandler.removeCallbacks(countdownTask);
        delayHandler = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_starter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }

        progressBar = (ProgressBar) findViewById(R.id.pBar);
        TextView tw = (TextView) this.findViewById(R.id.twProgress);
        progressText = (TextView) this.findViewById(R.id.twProgress1);

        cancelButton = (Button) this.findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    openMainActivity();
                }
            });
        }
        // Starts the countdown chain only once per instance; the first run comes after 10 ms.
        if (delayHandler == null) {
            delayHandler = new Handler();
            delayHandler.postDelayed(countdownTask, 10);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return the newest intent instead of the launching one.
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Drops pending runs so the countdown cannot start the service after the activity is gone.
        if (delayHandler != null) delayHandler.removeCallbacks(countdownTask);
        delayHandler = null;
        super.onDestroy();
    }
}
