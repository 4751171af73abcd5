/*
 * Ends a timed alert when the STRELKA_FINISH_ALERT alarm set by AlertProcessor fires, by clearing
 * the owner's second window and its active-alert marker.
 */
package com.solvalix.StrelkaGPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class AlertProcessor$APReceiver extends BroadcastReceiver {
    final AlertProcessor owner;
    public AlertProcessor$APReceiver(AlertProcessor own) {
        super();
        owner = own;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent!=null && (intent.getAction().equals("STRELKA_FINISH_ALERT"))) {
            // Stops everything when no events remain or the alarm carried a positive showing time.
            // Otherwise it shows the first frame again, since that frame may have been hidden
            // under the second.
            if ((owner.events == null || owner.events.size()==0) || (intent.hasExtra("winShowTime") && intent.getIntExtra("winShowTime",1000) > 0)) {
                owner.stopAlert();
            } else {
                if (owner.firstFrame != null)
                    owner.firstFrame.setVisibility(View.VISIBLE);
            }
            owner.currentEvent = null;
            if (owner.secondFrame != null)
                owner.secondFrame.removeAllViews();
            owner.secondFrame = null;
            owner.secondWindow = null;
            // -1 lets processEvents choose the next level.
            owner.activeAlertTime = -1l;
        }
    }
}
