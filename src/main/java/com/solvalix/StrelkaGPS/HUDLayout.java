package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The body of the GPS panel. With hudEnabled (pref "settings_HUD") its content is drawn mirrored
 * left to right, so that its reflection in the windscreen reads the right way round.
 */
public class HUDLayout extends LinearLayout {

    boolean hudEnabled = false;

    public HUDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (hudEnabled) {
            canvas.save();
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
