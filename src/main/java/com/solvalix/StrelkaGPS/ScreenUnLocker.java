/*
 * Runs briefly over the lock screen to turn the screen on, keep it on and dismiss or show past the
 * keyguard, then finishes itself after a delay. The isSecKG extra marks a secure keyguard.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

public class ScreenUnLocker extends Activity {

    boolean secureKeyguard=false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent!=null && intent.getBooleanExtra("isSecKG", false)) {
            secureKeyguard = true;
        }

        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Fullscreen is used only for an insecure keyguard; a secure one gets the blank layout
        // instead.
        if (!secureKeyguard)
            flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, flags);

        if (secureKeyguard)
            setContentView(R.layout.blank);

    }

    private Runnable hideRunnable = new Runnable()  {
        
        @Override
        public void run() {
            ScreenUnLocker.this.finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        Handler handler = new Handler();
        // The activity finishes after 300 ms, or after 5 s for a secure keyguard. Each onStart
        // posts a new finish.
        int startTime = 300;
        if (secureKeyguard)
            startTime=5000;
        handler.postDelayed(hideRunnable, startTime);
    }

}
