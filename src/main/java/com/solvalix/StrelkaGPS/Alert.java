package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

/**
 * One alert slot ("ray") of a radar type: the distance band (startRange, range] in metres and how
 * the alert sounds inside it. RadarAlert holds them in alerts[], nearest band first; a
 * TrackedPoint keeps the slot that fired in its tracker.
 * Settings are stored per type, slot index and profile (ray mode) under
 * "r" + typeId + name + index + "_" + mode, and in profile XML as an RDP element.
 */
public class Alert {
    /** Prefix of the 40 bundled sounds, soundPrefix + "01.wav" .. soundPrefix + "40.wav". */
    static String soundPrefix = "snd";

    Context context;
    String typeId;
    int mode;
    int index;
    int range;
    /** The type's range for this licence state: a stored range may narrow the band, never widen it. */
    int maxRange;
    int startRange;
    /** 1 on, -1 locked (PRO only), anything else off. */
    int state;
    boolean forced = false;
    /** 1 makes GPSService take a standing point within a few metres (RadarAlert.kindOf). */
    int type;
    /** Alert window design shown by the overlay; 0 shows none. */
    int id = 4;
    /** Seconds the slot stays eligible after it first fired; 0 or less: no limit. */
    int ttl = 0;
    /** Alert only above limit + speedMargin; below -20 at any speed. */
    int speedMargin = -99;
    /** Voice only above limit + voiceMargin; below -20 at any speed. */
    int voiceMargin = -99;
    /** Beeper tone only above limit + altMargin; -99 at any speed. */
    int altMargin = 0;
    /** Alert on weekends only. */
    boolean weekendOnly = false;
    /** Statistics: an event is kept when speed - startValue >= limit. */
    boolean enabled = true;
    int startValue = 1;
    /** Beeper on (1) or off (0), and its tone: frequency in Hz, beep length in ms, pause in ms. */
    int beeper = 1;
    int toneHz;
    int toneMs;
    int tonePauseMs;
    int vibrate = 0;
    /** "0" none, "1".."40" a bundled sound, otherwise a file in the user voices folder. */
    String customSound = "0";
    int voiceMode = 1;
    int sayAttention = 1;
    int sayType = 1;
    int sayDistance = 1;
    int sayLimit = 1;
    int saySpeed = 1;
    int iconRes = R.drawable.setray;
    String caption = "";
    Panel extraPanel = null;

    private boolean defaultOn;

    /** level (the ray number) and width (the ray width) come from the ray types; no setting uses them. */
    Alert(Context context, String typeId, int level, int mode, int index, int range, int startRange, int width,
          boolean on, int toneHz, int toneMs, int tonePauseMs) {
        this.context = context;
        this.typeId = typeId;
        this.mode = mode;
        this.index = index;
        this.range = range;
        this.maxRange = range;
        this.startRange = startRange;
        this.defaultOn = on;
        this.toneHz = toneHz;
        this.toneMs = toneMs;
        this.tonePauseMs = tonePauseMs;
        this.type = RadarAlert.kindOf(typeId);
        setDefaults();
        load();
    }

    private void setDefaults() {
        state = defaultOn ? 1 : 0;
        caption = startRange + "-" + range + " m";
    }

    /** Reads the stored settings again, over anything the type changed after construction. */
    void init() {
        load();
    }

    /** Object types that are not speed cameras: no limit or speed prompt, no beeper. */
    void applyDefaults() {
        sayLimit = 0;
        saySpeed = 0;
        beeper = 0;
        load();
    }

    void setRange(int r) {
        if (r > startRange && r <= maxRange) range = r;
    }

    private String key(String name, int profile) {
        return "r" + typeId + name + index + "_" + profile;
    }

    void load() {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            state = p.getInt(key("ST", mode), state);
            if (state == -1) state = defaultOn ? 1 : 0;
            setRange(p.getInt(key("RG", mode), range));
            ttl = p.getInt(key("TT", mode), ttl);
            id = p.getInt(key("WT", mode), id);
            speedMargin = p.getInt(key("OA", mode), speedMargin);
            voiceMargin = p.getInt(key("OV", mode), voiceMargin);
            altMargin = p.getInt(key("OB", mode), altMargin);
            weekendOnly = p.getInt(key("WD", mode), weekendOnly ? 1 : 0) == 1;
            beeper = p.getInt(key("BE", mode), beeper);
            vibrate = p.getInt(key("VE", mode), vibrate);
            customSound = p.getString(key("RT", mode), customSound);
            voiceMode = p.getInt(key("VM", mode), voiceMode);
            sayAttention = p.getInt(key("VA", mode), sayAttention);
            sayType = p.getInt(key("VT", mode), sayType);
            sayDistance = p.getInt(key("VD", mode), sayDistance);
            sayLimit = p.getInt(key("VL", mode), sayLimit);
            saySpeed = p.getInt(key("VS", mode), saySpeed);
        } catch (Exception e) {
            AppLogger.logError(e, 2002, 9010);
        }
        caption = startRange + "-" + range + " m";
    }

    /** Writes this slot's settings under the keys of slot t for the given profile. */
    void saveAs(SharedPreferences.Editor e, Alert t, int profile, boolean withRange) {
        if (withRange) {
            e.putInt(t.key("ST", profile), state == 1 ? 1 : 0);
            e.putInt(t.key("RG", profile), range);
        }
        e.putInt(t.key("TT", profile), ttl);
        e.putInt(t.key("WT", profile), id);
        e.putInt(t.key("OA", profile), speedMargin);
        e.putInt(t.key("OV", profile), voiceMargin);
        e.putInt(t.key("OB", profile), altMargin);
        e.putInt(t.key("WD", profile), weekendOnly ? 1 : 0);
        e.putInt(t.key("BE", profile), beeper);
        e.putInt(t.key("VE", profile), vibrate);
        e.putString(t.key("RT", profile), customSound);
        e.putInt(t.key("VM", profile), voiceMode);
        e.putInt(t.key("VA", profile), sayAttention);
        e.putInt(t.key("VT", profile), sayType);
        e.putInt(t.key("VD", profile), sayDistance);
        e.putInt(t.key("VL", profile), sayLimit);
        e.putInt(t.key("VS", profile), saySpeed);
    }

    void saveTo(SharedPreferences.Editor editor) {
        saveAs(editor, this, mode, true);
    }

    void toggle() {
        state = (state == 1) ? 0 : 1;
    }

    /** IDX counts slots from the end (3 - index), as RadarAlert.readOption reads it back. */
    String toXml() {
        return "<RDP IDX='" + (3 - index) + "' ST='" + (state == 1 ? 1 : 0) + "' RG='" + range + "' TT='" + ttl
                + "' WT='" + id + "' OA='" + speedMargin + "' OV='" + voiceMargin + "' OB='" + altMargin
                + "' WD='" + (weekendOnly ? 1 : 0) + "' BE='" + beeper + "' VE='" + vibrate
                + "' RT='" + RadarSettings.escapeXml(customSound) + "' VM='" + voiceMode + "' VA='" + sayAttention
                + "' VT='" + sayType
                + "' VD='" + sayDistance + "' VL='" + sayLimit + "' VS='" + saySpeed + "' />";
    }

    void parseXml(XmlPullParser xml) {
        if (xml == null) return;
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            String n = xml.getAttributeName(i);
            String v = xml.getAttributeValue(i);
            if (n.equals("RT")) {
                customSound = v;
                continue;
            }
            int x;
            try {
                x = Integer.parseInt(v);
            } catch (Exception e) {
                continue;
            }
            if (n.equals("ST")) state = x;
            if (n.equals("RG")) setRange(x);
            if (n.equals("TT")) ttl = x;
            if (n.equals("WT")) id = x;
            if (n.equals("OA")) speedMargin = x;
            if (n.equals("OV")) voiceMargin = x;
            if (n.equals("OB")) altMargin = x;
            if (n.equals("WD")) weekendOnly = x == 1;
            if (n.equals("BE")) beeper = x;
            if (n.equals("VE")) vibrate = x;
            if (n.equals("VM")) voiceMode = x;
            if (n.equals("VA")) sayAttention = x;
            if (n.equals("VT")) sayType = x;
            if (n.equals("VD")) sayDistance = x;
            if (n.equals("VL")) sayLimit = x;
            if (n.equals("VS")) saySpeed = x;
        }
    }

    /**
     * One setting from the settings master for profile: "dist" (values[1] metres), "WT", "RT"
     * (extra), "Voices" (five flags), "BE", "VE", "OverSpeed" (alert, voice, beeper margins).
     */
    void apply(String key, int[] values, String extra, int profile) {
        if (profile == mode) {
            if (key.equals("dist")) setRange(values[1]);
            if (key.equals("WT")) id = values[0];
            if (key.equals("RT")) customSound = extra;
            if (key.equals("Voices")) {
                sayAttention = values[0];
                sayType = values[1];
                sayDistance = values[2];
                sayLimit = values[3];
                saySpeed = values[4];
            }
            if (key.equals("BE")) beeper = values[0];
            if (key.equals("VE")) vibrate = values[0];
            if (key.equals("OverSpeed")) {
                speedMargin = values[0];
                voiceMargin = values[1];
                altMargin = values[2];
            }
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
            saveTo(e);
            e.commit();
            return;
        }
        new Alert(context, typeId, 0, profile, index, maxRange, startRange, 0, defaultOn, toneHz, toneMs, tonePauseMs)
                .apply(key, values, extra, profile);
    }

    /** The template edits the slot counted templateType from the end (3 = nearest of three). */
    void setTemplateType(int templateType) {
        index = 3 - templateType;
        if (extraPanel != null) extraPanel.refresh();
    }

    /** Copies this template's sound settings (not range or state) to the matching slot of p. */
    void saveTemplate(RadarAlert p, int templateType, int profile) {
        Alert t = p.alerts[p.alerts.length - templateType];
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        saveAs(e, t, profile, false);
        e.commit();
        if (t.mode == profile) t.load();
    }

    /** Drops the stored settings of the matching slot of p, so its defaults apply again. */
    void applyDefault(RadarAlert p, int templateType, int profile) {
        Alert t = p.alerts[p.alerts.length - templateType];
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String n : new String[]{"ST", "RG", "TT", "WT", "OA", "OV", "OB", "WD", "BE", "VE", "RT", "VM", "VA", "VT", "VD", "VL", "VS"})
            e.remove(t.key(n, profile));
        e.commit();
    }

    View createView() {
        return new Panel(context);
    }

    View getView() {
        return createView();
    }

    View buildExtra() {
        extraPanel = new Panel(context);
        return extraPanel;
    }

    /** The slot's settings panel: a summary line and a slider for the outer range. */
    class Panel extends LinearLayout {
        TextView text;

        Panel(Context c) {
            super(c);
            setOrientation(VERTICAL);
            text = new TextView(c);
            addView(text);
            SeekBar bar = new SeekBar(c);
            bar.setMax(maxRange);
            bar.setProgress(range);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s, int p, boolean user) {
                    if (user) {
                        setRange(p);
                        refresh();
                    }
                }
                public void onStartTrackingTouch(SeekBar s) {}
                public void onStopTrackingTouch(SeekBar s) {}
            });
            addView(bar);
            refresh();
        }

        void refresh() {
            caption = startRange + "-" + range + " m";
            text.setText(caption + (speedMargin < -20 ? "" : ", +" + speedMargin)
                    + (voiceMode > 0 ? ", voice" : "") + (beeper == 1 ? ", beep " + toneHz + " Hz" : ""));
        }
    }
}
