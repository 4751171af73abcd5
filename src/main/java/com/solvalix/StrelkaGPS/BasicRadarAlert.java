/*
 * Builds a radar alert type that holds exactly one Alert entry, picking the speed and altitude
 * figures handed to that entry from the id and from whether the type is active. The short
 * constructor serves ids created with base timing, and the long one serves ids that
 * RadarAlert.create builds with a priority, delay and offset, where it also sets mode, fixed and
 * fastMode. Both constructors apply Alert defaults for one fixed list of ids. They then fill
 * minSpeed from defaultSpeed when loadResources found no stored value.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.view.View;

class BasicRadarAlert extends RadarAlert {

    BasicRadarAlert(Context context, boolean active, String id, int variant) {
        super(context, id, variant, 1, 0);
        this.active = active;
        // These base values hold for ids not matched below, and later matching blocks overwrite
        // them. The inactive check runs last, so it overrides every id: an inactive "200" ends
        // with speed 150 but keeps alt 300.
        int speed = 300;
        int alt = 0;

        if(id.equals("200"))
        {
            speed = 600;
            alt = 300;

            // Only this id lowers defaultSpeed, which matters only if minSpeed is still negative
            // at the end of the constructor.
            defaultSpeed = 10;
        }

        if(id.equals("202") || id.equals("204"))
        {
            speed = 500;
        }

        if(id.equals("156") || id.equals("155"))
        {
            speed = 700;
            alt = 300;
        }

        if(id.equals("207"))
        {
            speed = 700;
            alt = 300;
        }

        if(!this.active)
        {
            speed = 150;
        }

        alerts = new Alert[1];
        // The array always has one slot here. Timing is fixed at 1000 in this constructor, whereas
        // the long constructor passes in the factory's delay.
        alerts[0] = new Alert(context, id, 1, variant, 0, speed, 50, alt, true, 1000, 200, 1000);

        if((id.equals("194") || id.equals("227")
                || id.equals("207") || id.equals("200")
                || id.equals("201")
                || id.equals("202")) && alerts[0] != null)
        {
            alerts[0].applyDefaults();
        }

        // minSpeed stays -1 unless loadResources read a stored preference. Without one it becomes
        // 20, or 10 for id "200".
        if(minSpeed < 0)minSpeed = defaultSpeed;
    }

    BasicRadarAlert(Context context, boolean active, String id, int variant, int priority, int delay, int offset) {
        super(context, id, variant, 1, priority, delay, offset);
        this.active = active;

        alerts = new Alert[1];

        // The base speed is 600 here, against 300 in the short constructor, for ids with no block
        // of their own, such as "68".
        int speed = 600;
        int alt = 0;

        if(id.equals("227"))
        {
            this.mode = 5001;
            this.fastMode = true;
            this.fixed = true;
            speed = 700;
            alt = 150;
        }

        if(id.equals("927"))
        {
            this.mode = 5001;
            this.fastMode = true;
            this.fixed = true;
            speed = 200;
            alt = 100;
        }

        if(id.equals("194"))
        {
            this.mode = 5001;
            speed = 700;
        }

        if(id.equals("68"))
        {
            this.mode = 5001;
            defaultSpeed = 10;
        }

        if(id.equals("202") || id.equals("204"))
        {
            this.mode = 5020;
            speed = 500;
        }

        if(id.equals("207"))
        {
            this.mode = 5010;
            this.fixed = true;
            speed = 700;
            alt = 300;
        }

        if(id.equals("208"))
        {
            this.mode = 5001;
            speed = 300;
            alt = 300;
        }

        if(id.equals("907"))
        {
            this.mode = 5010;
            this.fixed = true;
            speed = 200;
            alt = 100;
        }

        if(id.equals("156"))
        {
            this.mode = 5001;
            this.fixed = true;
            this.fastMode = true;
        }

        if(!this.active)
        {
            speed = 150;
        }

        // The delay comes from the factory, for example 1100 for "68" or 900 for "227" and "927".
        alerts[0] = new Alert(context, id, 1, variant, 0, speed, 50, alt, true, delay, 200, 1000);

        if((id.equals("194") || id.equals("227")
                || id.equals("207") || id.equals("200")
                || id.equals("201")
                || id.equals("202")) && alerts[0] != null)
        {
            alerts[0].applyDefaults();
        }

        // With no stored preference, "68" ends with minSpeed 10 and every other id here ends with
        // 20.
        if(minSpeed < 0)minSpeed = defaultSpeed;
    }

    @Override
    View getExtraView()
    {
        // Returns the view of the single entry, or null when the array was never built.
        if(alerts != null && alerts[0] != null)return alerts[0].getView();
        return null;
    }
}
