/*
 * Placeholder point whose constructor stores t in the inherited speed field; tick drains a
 * cooldown, then clears flags[0] and active by comparing its own t with that stored value.
 */
package com.solvalix.StrelkaGPS;

class DecayingPoint extends TrackedPoint {

    int lowMark = 3;
    int highMark = 7;
    int cooldown = 0;

    DecayingPoint(int t) {
        super(777777777, 0.0, 0.0, 777, t, 0, 0, "", 0, 0, 0, 0, 0, 0);
        flags[0] = false;
        distance = 1;
    }

    /**
     * Cooldown drops 1 per call while active and 3 otherwise. With a stored value of 100 and no
     * cooldown, tick(96) clears flags[0], and tick(92) also clears active.
     */
    void tick(int t) {
        if (cooldown > 0) {
            if (active)
                cooldown -= 1;
            else
                cooldown -= 3;
        }
        if (cooldown < 0) {
            cooldown = 0;
        }
        if ((t + lowMark < speed) && (flags != null) && (flags.length > 0) && (cooldown == 0))
            flags[0] = false;
        if ((active) && (t + highMark < speed) && (cooldown == 0)) {
            active = false;
        }
    }

    void startCooldown() {
        if ((flags != null) && (flags.length > 0) && (!flags[0])) {
            cooldown = 60;
        }
    }

}
