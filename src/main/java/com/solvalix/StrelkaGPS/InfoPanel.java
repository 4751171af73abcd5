/*
 * Drives the main alert panel of a GPS alert screen. It inflates a portrait or landscape layout
 * into the activity's container, binds its views, and applies colour, HUD and font choices from
 * the default shared preferences. After that, handleIntent reads the "cmd" extra of incoming
 * intents and routes parcelled camera, alert or speed data, or plain ray-mode and signal-state
 * ints, to the matching apply or set method. applyAlertInfo fills the alert icon, distance, speed
 * colours, zone progress bar, angle indicator and up to three further alerts, and clearViews hides
 * that content again. currentSpeed, signalState, blinkState and the colour fields are shared
 * across calls, and inflateLayout must run before the update methods so the view fields refer to
 * the current layout.
 */
package com.solvalix.StrelkaGPS;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Holds no threading of its own; every method touches views directly, so callers are expected to
 * invoke it from the thread that owns those views.
 */
public class InfoPanel {

    /**
     * HUD-capable body container; inflateLayout sets its hudEnabled flag when the "settings_HUD"
     * preference equals 1.
     */
    HUDLayout bodyLayout;
    LinearLayout mainInfoLayout;
    LinearLayout captionLayout;
    ImageView alertRadarIcon;
    ImageView alertBackground;
    AutoResizeTextView alertDistText;
    FrameLayout speedLayout;
    AutoResizeTextView alertCurSpeedText;
    AutoResizeTextView alertAvgSpeedText;
    AutoResizeTextView alertSpeedKmhText;
    AutoResizeTextView alertSpeedText;
    AutoResizeTextView alertRadarTitleText;
    AutoResizeTextView alertRadarDescrText;
    ImageView speedBackgroundIcon;
    ImageView alertRadar1Icon;
    ImageView alertRadar2Icon;
    ImageView alertRadar3Icon;
    AutoResizeTextView alertDist1Text;
    AutoResizeTextView alertDist2Text;
    AutoResizeTextView alertDist3Text;
    FrameLayout distIndicatorLayout;
    TextView distDoneText;
    TextView distRestText;
    LinearLayout angleLayout;
    LinearLayout separatorOne;
    LinearLayout separatorTwo;
    Button stopButton;
    ImageView gpsIcon;
    ImageView rayIcon;
    ImageView audioIcon;
    ImageView addIcon;

    /**
     * Root of the most recently inflated layout; each inflateLayout call replaces it and swaps it
     * into container.
     */
    LinearLayout rootLayout = null;
    /**
     * Last known speed, written by both applyAlertInfo and applySpeedInfo and compared against the
     * alert's speed limit to pick the speed text colour.
     */
    int currentSpeed = 0;

    MainActivity2 activity = null;
    FrameLayout container = null;
    /**
     * 0 shows the red no-signal icon, 1 shows a yellow icon that updateIcons blinks, and 2 shows
     * the icon in the speed colour; values below 2 also blank the speed readout.
     */
    int signalState = 0;

    /**
     * Built-in colours used until inflateLayout overwrites them from preferences; colorSpeed
     * starts from initialTextSpeed, but the preference read falls back to mainTextSpeed instead.
     */
    int colorRadarText = Color.parseColor(DefaultColors.mainTextRadar);
    int colorRadarDescr = Color.parseColor(DefaultColors.mainTextRadarDescr);
    int colorBackground = Color.parseColor(DefaultColors.mainBackground);
    int colorSpeed = Color.parseColor(DefaultColors.initialTextSpeed);
    int colorDist = Color.parseColor(DefaultColors.mainTextDist);
    int colorIndicator = Color.parseColor(DefaultColors.mainIndicator);

    /**
     * Nothing in this class changes it from 0; only when it is 1 does applyAlertInfo also paint
     * the speed layout background by how far the limit is exceeded.
     */
    int styleMode = 0;
    /**
     * When true, ray mode 1 uses the r2001m drawable instead of r2001.
     */
    boolean rayModeMoto = false;
    /**
     * When true, inflateLayout gives the alert text views the "rroboto.ttf" asset typeface.
     */
    boolean customFont = false;

    /**
     * Flips on every updateIcons call while signalState is 1, so the GPS icon is drawn on every
     * other call.
     */
    boolean blinkState = false;

    //--------------------< InfoPanel >--------------------
    InfoPanel(MainActivity2 _activity) {
        // Only the activity and its container are captured here; views are bound later by
        // inflateLayout.
        activity = _activity;
        try {
            container = (FrameLayout) activity.findViewById(R.id.container);
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1001);
        }
    }

    //--------------------< updateIcons >--------------------
    private void updateIcons() {
        // The icon is cleared on each call and redrawn only when blinkState is true, so the blink
        // rate follows how often updateIcons is called (ticks, speed samples, alerts).
        if (signalState == 1) {
            if (gpsIcon != null) {
                gpsIcon.setImageDrawable(null);
            }
            if (blinkState) {
                gpsIcon.setImageResource(R.drawable.fbgps);
                gpsIcon.setColorFilter(Color.YELLOW);
            }
            blinkState = !blinkState;
        }

        // The audio icon mirrors the global AlertManager.enabled flag and is recoloured with the
        // current speed colour each time.
        if (AlertManager.enabled) {
            audioIcon.setImageResource(R.drawable.aud1);
        } else {
            audioIcon.setImageResource(R.drawable.aud0);
        }
        audioIcon.setColorFilter(colorSpeed);
    }

    //--------------------< refresh >--------------------
    void refresh() {
        // Tells the activity first, then hides all alert content and re-syncs the status icons.
        activity.onPanelRefresh();
        clearViews();
        updateIcons();
    }

    //--------------------< setGpsAccuracy >--------------------
    void setGpsAccuracy(float accuracy) {
        // Buckets the accuracy value: 100 or more gives fbgps, 50 up to 100 gives ind0, 20 up to
        // 50 gives ind1, and below 20 gives ind2, upgraded to ind3 when GPSService.fixValid is
        // set; for example 35 selects ind1. The colour filter is left as set by setSignalState,
        // and a NaN value matches no bucket and keeps the old icon.
        if (gpsIcon != null) {
            if (accuracy >= 100) gpsIcon.setImageResource(R.drawable.fbgps);
            if (accuracy >= 50 && accuracy < 100) gpsIcon.setImageResource(R.drawable.ind0);
            if (accuracy >= 20 && accuracy < 50) gpsIcon.setImageResource(R.drawable.ind1);
            if (accuracy < 20) {
                gpsIcon.setImageResource(R.drawable.ind2);
                if (GPSService.fixValid) gpsIcon.setImageResource(R.drawable.ind3);
            }
        }
    }

    //--------------------< setSignalState >--------------------
    void setSignalState(int state) {
        // Stored before the icon checks so that updateIcons, called at the end, blinks according
        // to the new state.
        signalState = state;

        if (gpsIcon != null) {
            if (signalState == 0) {
                gpsIcon.setImageResource(R.drawable.nosignal);
                gpsIcon.setColorFilter(Color.RED);
            }

            if (signalState == 1) {
                gpsIcon.setImageResource(R.drawable.fbgps);
                gpsIcon.setColorFilter(Color.YELLOW);
            }

            // Without a usable signal (states 0 and 1) the speed readout shows "--" and the unit
            // text is blanked.
            if (signalState < 2) {
                if (alertSpeedText != null) {
                    alertSpeedText.setText("--");
                }
                if (alertSpeedKmhText != null) {
                    alertSpeedKmhText.setText("");
                }
            }

            // State 2 restores the plain GPS icon in the user's speed colour, ending the yellow
            // blink look.
            if (signalState == 2) {
                gpsIcon.setImageResource(R.drawable.fbgps);
                gpsIcon.setColorFilter(colorSpeed);
            }
        }
        // Runs even when gpsIcon is null so the audio icon and blink toggle still update.
        updateIcons();
    }

    //--------------------< onTick >--------------------
    void onTick(int sats, int satsWeak) {
        // The satellite counts are not used; a tick only drives the periodic icon refresh and thus
        // the GPS blink.
        updateIcons();
    }

    //--------------------< handleIntent >--------------------
    void handleIntent(Intent intent) {
        // cmd stays 0 when the extra is absent, and 0 matches no case; cmd 10 returns early, and
        // every other handled command needs a "d" extra. Cases 1 to 3 read "d" as a Bundle holding
        // a Parcelable under the same key, while cases 4 and 5 read "d" as an int.
        int cmd = 0;
        if (intent == null)
            return;

        if (intent.hasExtra("cmd"))
            cmd = intent.getIntExtra("cmd", 0);

        if (cmd == 10)
            return;

        if (intent.hasExtra("d"))
            switch (cmd) {
                case 3: {
                    Bundle bundle = intent.getBundleExtra("d");
                    // The class loader must be set on the bundle before getParcelable, otherwise
                    // Android cannot find the custom Parcelable class when unmarshalling it.
                    bundle.setClassLoader(CameraInfo.class.getClassLoader());
                    CameraInfo cameraInfo = (CameraInfo) bundle.getParcelable("d");
                    if (cameraInfo != null) applyCameraInfo(cameraInfo);
                }
                break;

                case 1: {
                    Bundle bundle = intent.getBundleExtra("d");
                    bundle.setClassLoader(AlertInfo.class.getClassLoader());
                    AlertInfo alertInfo = (AlertInfo) bundle.getParcelable("d");
                    // An alert with no entries clears the panel through refresh instead of being
                    // drawn; either way the icons below are then re-synced from GPSService's
                    // static fields.
                    if (alertInfo != null && alertInfo.alertCount > 0) applyAlertInfo(alertInfo);
                    else refresh();
                    updateIcons();
                    setRayMode(GPSService.cityMode);
                    setSignalState(GPSService.gpsStatus);
                    onTick(GPSService.satsUsed, GPSService.weakSats);
                    setGpsAccuracy(GPSService.accuracy);
                }
                break;

                case 2: {
                    Bundle bundle = intent.getBundleExtra("d");
                    bundle.setClassLoader(LocationSample.class.getClassLoader());
                    LocationSample speedInfo = (LocationSample) bundle.getParcelable("d");
                    if (speedInfo != null) applySpeedInfo(speedInfo);
                }
                break;

                case 5:
                    setRayMode(intent.getIntExtra("d", 0));
                    break;

                case 4:
                    // The current signalState is the fallback, so a missing or mistyped int leaves
                    // the state unchanged while still re-running the icon update.
                    setSignalState(intent.getIntExtra("d", signalState));
                    break;
            }
    }

    //--------------------< inflateLayout >--------------------
    void inflateLayout(Configuration configuration) {
        // Picks the landscape or portrait layout from the configuration and binds every view field
        // from it; any exception is logged and leaves the fields bound so far, while later steps
        // skip views that are null.
        try {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                rootLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mainstartland, null, false);
            } else {
                rootLayout = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mainstartport, null, false);
            }

            if (rootLayout != null) {
                bodyLayout = (HUDLayout) rootLayout.findViewById(R.id.body);
                mainInfoLayout = (LinearLayout) rootLayout.findViewById(R.id.mainInfo);
                captionLayout = (LinearLayout) rootLayout.findViewById(R.id.caption);
                alertRadarIcon = (ImageView) rootLayout.findViewById(R.id.alertradar);
                alertDistText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist);
                distDoneText = (TextView) rootLayout.findViewById(R.id.distDone);
                distRestText = (TextView) rootLayout.findViewById(R.id.distRest);
                speedLayout = (FrameLayout) rootLayout.findViewById(R.id.speedLayout);
                alertCurSpeedText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertcurspeed);
                alertAvgSpeedText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertawgspeed);
                alertSpeedKmhText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeedkmh);
                alertSpeedText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeed);
                alertRadarTitleText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradartitle);
                alertRadarDescrText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradardescr);
                alertRadar1Icon = (ImageView) rootLayout.findViewById(R.id.alertradar1);
                alertDist1Text = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist1);
                alertRadar2Icon = (ImageView) rootLayout.findViewById(R.id.alertradar2);
                alertDist2Text = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist2);
                alertRadar3Icon = (ImageView) rootLayout.findViewById(R.id.alertradar3);
                alertDist3Text = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist3);
                angleLayout = (LinearLayout) rootLayout.findViewById(R.id.ang);
                speedBackgroundIcon = (ImageView) rootLayout.findViewById(R.id.iwspbkg);
                alertBackground = (ImageView) rootLayout.findViewById(R.id.alertback);

                // The highlight background starts hidden and is only shown by applyAlertInfo when
                // an alert has highlight set to 1.
                if (alertBackground != null) {
                    alertBackground.setVisibility(View.GONE);
                }

                distIndicatorLayout = (FrameLayout) rootLayout.findViewById(R.id.distIndicator);
                separatorOne = (LinearLayout) rootLayout.findViewById(R.id.separator1);
                separatorTwo = (LinearLayout) rootLayout.findViewById(R.id.separator2);
                stopButton = (Button) rootLayout.findViewById(R.id.stopButton);
                gpsIcon = (ImageView) rootLayout.findViewById(R.id.iwgps);
                rayIcon = (ImageView) rootLayout.findViewById(R.id.iwray);
                audioIcon = (ImageView) rootLayout.findViewById(R.id.iwaudio);
                addIcon = (ImageView) rootLayout.findViewById(R.id.iwaddup);

                // The hint overlay views found in these layouts are always hidden on this panel.
                ImageView hintBlock = (ImageView) rootLayout.findViewById(R.id.hintBlock);
                if (hintBlock != null)
                    hintBlock.setVisibility(View.GONE);

                ImageView hintClose = (ImageView) rootLayout.findViewById(R.id.hintClose);
                if (hintClose != null)
                    hintClose.setVisibility(View.GONE);

                ImageView hintEdit = (ImageView) rootLayout.findViewById(R.id.hintEdit);
                if (hintEdit != null)
                    hintEdit.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1001);
        }

        // Clearing the container first keeps only one panel layout attached after an orientation
        // change re-inflates.
        if (container != null && rootLayout != null) {
            container.removeAllViews();
            container.addView(rootLayout);
        }

        try {
            // Preferences override the default colours; Color.parseColor throws on a malformed
            // string, and the catch then leaves that colour and every setting read after it at
            // their previous values.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (prefs != null) {
                bodyLayout.hudEnabled = prefs.getInt("settings_HUD", 0) == 1;

                colorRadarText = Color.parseColor(prefs.getString("colorMainTxtRadar", DefaultColors.mainTextRadar));
                colorRadarDescr = Color.parseColor(prefs.getString("colorMainTxtRadarDescr", DefaultColors.mainTextRadarDescr));
                colorDist = Color.parseColor(prefs.getString("colorMainTxtDist", DefaultColors.mainTextDist));
                colorSpeed = Color.parseColor(prefs.getString("colorMainTxtSpeed", DefaultColors.mainTextSpeed));
                colorIndicator = Color.parseColor(prefs.getString("colorMainIndicator", DefaultColors.mainIndicator));
                colorBackground = Color.parseColor(prefs.getString("colorMainBG", DefaultColors.mainBackground));

                rayModeMoto = prefs.getInt("settings_RayModeMoto", 0) == 1;
                customFont = prefs.getInt("settings_andFont", 0) == 1;
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1030, 1001);
        }

        // Applied after the preference read so the user's background colour wins over the default.
        if (rootLayout != null) rootLayout.setBackgroundColor(colorBackground);

        if (stopButton != null) {
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View v) {
                    activity.onStopButtonClick();
                }
            });
        }

        // Tapping the alert icon notifies the activity and then clears the displayed alert through
        // refresh.
        if (alertRadarIcon != null) {
            alertRadarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onAlertIconClick();
                    refresh();
                }
            });
        }

        // Speed colour at alpha 150 out of 255, used as the thin border of the stop button.
        int colorBackgroundHud = Color.argb(150, Color.red(colorSpeed), Color.green(colorSpeed), Color.blue(colorSpeed));

        if (alertDistText != null) {
            alertDistText.setText("");
            alertDistText.setTextColor(colorDist);
        }
        if (alertCurSpeedText != null) {
            alertCurSpeedText.setText("" + GPSService.lastSpeed);
            alertCurSpeedText.setTextColor(colorSpeed);
        }
        if (alertSpeedKmhText != null) {
            alertSpeedKmhText.setTextColor(colorSpeed);
        }
        if (alertRadarTitleText != null) {
            alertRadarTitleText.setText("");
            alertRadarTitleText.setTextColor(colorRadarText);
        }
        if (alertRadarDescrText != null) {
            alertRadarDescrText.setText("");
            // On API 16 and newer the empty description view is removed from layout; on older
            // versions it is only emptied.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                alertRadarDescrText.setVisibility(View.GONE);
            }
            alertRadarDescrText.setTextColor(colorRadarDescr);
        }
        // Resets the alert area to its empty state, which also hides the average-speed text.
        clearViews();

        // Screen height in pixels; the corner radius uses integer division, so a height of 1920
        // gives a radius of 38.
        int pixelSize = activity.getResources().getDisplayMetrics().heightPixels;

        if (stopButton != null) {
            stopButton.setTextColor(colorSpeed);
            stopButton.setBackgroundColor(colorBackground);
            GradientDrawable bgButton = new GradientDrawable();
            bgButton.setShape(GradientDrawable.RECTANGLE);
            bgButton.setColor(Color.TRANSPARENT);
            bgButton.setStroke(1, colorBackgroundHud);
            bgButton.setCornerRadius(pixelSize / 50);
            // The border-only drawable is transparent inside, so the button background colour set
            // above still shows through.
            ColorPickerDialog.setViewBackground(stopButton, bgButton);

        }

        if (alertCurSpeedText != null) {
            alertCurSpeedText.setText("");
        }
        if (alertSpeedKmhText != null) {
            alertSpeedKmhText.setText("");
        }

        // Each status icon is tinted with the speed colour, and clicks are forwarded to the
        // activity.
        if (rayIcon != null) {
            rayIcon.setColorFilter(colorSpeed);
            rayIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.onRayIconClick();
                    }
                }
            });
        }

        if (addIcon != null) {
            addIcon.setColorFilter(colorSpeed);
            addIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts FastAddCamActivity pre-filled with the last GPS fix from GPSService;
                    // the bearing is truncated to a whole int.
                    Intent i = new Intent(activity, FastAddCamActivity.class);
                    i.putExtra("lat", GPSService.lastLatitude);
                    i.putExtra("lng", GPSService.lastLongitude);
                    i.putExtra("dir", (int) GPSService.lastBearing);
                    i.putExtra("speed", GPSService.lastSpeed);

                    activity.startActivity(i);
                }
            });
        }

        if (audioIcon != null) {
            audioIcon.setColorFilter(colorSpeed);
            audioIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.onAudioIconClick();
                    }
                }
            });
        }

        if (gpsIcon != null) {
            gpsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // A separate Typeface is created from the asset for each text view that exists in the
        // current layout.
        if (customFont) {
            if (alertDistText != null)
                alertDistText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertCurSpeedText != null)
                alertCurSpeedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertAvgSpeedText != null)
                alertAvgSpeedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertSpeedKmhText != null)
                alertSpeedKmhText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertSpeedText != null)
                alertSpeedText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertRadarTitleText != null)
                alertRadarTitleText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertRadarDescrText != null)
                alertRadarDescrText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertDist1Text != null)
                alertDist1Text.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertDist2Text != null)
                alertDist2Text.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
            if (alertDist3Text != null)
                alertDist3Text.setTypeface(Typeface.createFromAsset(activity.getAssets(), "rroboto.ttf"));
        }
    }

    //--------------------< applyCameraInfo >--------------------
    void applyCameraInfo(CameraInfo info) {
        // Only the satellite counts are used, and onTick ignores them, so this call just refreshes
        // the status icons.
        if (info != null) {
            onTick(info.satsUsed, info.satsWeak);
        }
    }

    //--------------------< applyAlertInfo >--------------------
    @SuppressWarnings("deprecation")
    void applyAlertInfo(AlertInfo info) {
        // The alert's own speed replaces the last sample speed and is used below to colour the
        // speed readout.
        currentSpeed = info.speed;

        // These sections are made INVISIBLE by clearViews and are shown again whenever an alert is
        // drawn.
        if (mainInfoLayout != null) {
            mainInfoLayout.setVisibility(View.VISIBLE);
        }
        if (captionLayout != null) {
            captionLayout.setVisibility(View.VISIBLE);
        }

        if (distIndicatorLayout != null) {
            distIndicatorLayout.setVisibility(View.VISIBLE);
        }

        if (angleLayout != null) {
            angleLayout.setVisibility(View.VISIBLE);
        }

        if (separatorOne != null) {
            separatorOne.setVisibility(View.VISIBLE);
        }

        if (separatorTwo != null) {
            separatorTwo.setVisibility(View.VISIBLE);
        }

        int iResId = 0;

        try {
            // The icon drawable is found by name: "r" plus the alert type, with type "227" and
            // subtype 1 mapped to "r927". getIdentifier returns 0 when no drawable exists, and the
            // icon is then left unchanged.
            String drawableName = "r" + info.type;
            if (info.type.equals("227")) {
                if (info.subtype == 1) drawableName = "r927";
            }
            iResId = activity.getResources().getIdentifier(drawableName, "drawable", activity.getPackageName());

            if (alertRadarIcon != null && iResId > 0) alertRadarIcon.setImageResource(iResId);

            if (alertBackground != null)
                alertBackground.setVisibility(info.highlight == 1 ? View.VISIBLE : View.GONE);

        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1021);
        }

        if (alertDistText != null) {
            String distText = "";
            String preText = "";
            String postText = "";
            // With an average speed present, distance == 1 and a positive zoneRest show the
            // remaining zone as "-" plus a distance: metres up to 1000, one decimal in km above
            // 1000, whole km above 10000. For example 2450 becomes "2,5" km and 12400 becomes "12"
            // km. Locale.US guarantees a dot for the comma replace; otherwise a distance above 10
            // is shown in metres, and nothing is computed when alertAvgSpeedText is null.
            if (info.averageSpeed > 0) {
                if (alertAvgSpeedText != null) {
                    if (info.distance == 1 && info.zoneRest > 0) {
                        distText = "" + info.zoneRest;
                        preText = "-";
                        postText = activity.getString(R.string.st_M);

                        if (info.zoneRest > 1000) {
                            distText = String.format(Locale.US, "%.1f", ((float) info.zoneRest) / 1000);
                            postText = activity.getString(R.string.st_km);
                        }
                        if (info.zoneRest > 10000) {
                            distText = String.format(Locale.US, "%.0f", ((float) info.zoneRest) / 1000);
                            postText = activity.getString(R.string.st_km);
                        }

                        distText = distText.replace(".", ",");
                    } else {
                        if (info.distance > 10) {
                            distText = "" + info.distance;
                            postText = activity.getString(R.string.st_M);
                        }
                    }
                    alertAvgSpeedText.setVisibility(View.VISIBLE);
                    alertAvgSpeedText.setText("~" + String.valueOf(info.averageSpeed));
                }
            } else {
                // Without an average speed, a distance above 10 is shown in metres, and a distance
                // below 10 with zoneRest left shows "-" plus zoneRest. A distance of exactly 10
                // with zoneRest set matches neither, so the text stays empty and gets no unit.
                if (info.distance > 10 || info.zoneRest > 0) {
                    if (info.distance > 10)
                        distText = String.valueOf(info.distance);
                    if (info.distance < 10 && info.zoneRest > 0) {
                        distText = String.valueOf(info.zoneRest);
                        preText = "-";
                    }
                    if (distText.length() > 0)
                        postText = activity.getString(R.string.st_M);
                    alertDistText.setBackgroundColor(0);
                    alertDistText.setTextColor(colorDist);
                    alertDistText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if (alertAvgSpeedText != null) {
                        alertAvgSpeedText.setVisibility(View.GONE);
                    }
                } else {
                    alertDistText.setText("");
                    alertDistText.setBackgroundColor(0);
                    alertDistText.setTextColor(colorDist);
                    alertDistText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if (alertAvgSpeedText != null) {
                        alertAvgSpeedText.setVisibility(View.GONE);
                    }
                }
            }
            // Builds e.g. "-350 m" with a small prefix, full-size number and doubly small unit;
            // Html.fromHtml(String) is deprecated, which the method's SuppressWarnings covers.
            alertDistText.setText(Html.fromHtml("<small>" + preText + "</small>" + distText + "<small><small>" + postText + "</small></small>"));
        }

        // Speed text colour: green up to the limit, yellow above it, red more than 20 above. With
        // limit 60, 70 is yellow, 80 is still yellow and 81 is red. A limit of 0 or less keeps it
        // green.
        int colorSmallSpeed = Color.GREEN;
        if (alertCurSpeedText != null) {
            if (info.speedLimit > 0) {
                if (info.speedLimit < currentSpeed) colorSmallSpeed = Color.YELLOW;
                if (info.speedLimit + 20 < currentSpeed) colorSmallSpeed = Color.RED;
                // In style mode 1 the text is white on green; over the limit r becomes 255 with g
                // still 255, giving yellow behind near-black text. More than 20 over gives dark
                // red (175,0,0), and more than 40 over gives full red.
                if (styleMode == 1) {
                    int r = 0;
                    int g = 255;
                    int b = 0;
                    colorSmallSpeed = Color.WHITE;
                    if (info.speedLimit < currentSpeed) {
                        colorSmallSpeed = Color.rgb(10, 10, 10);
                        r = 255;
                        b = 0;
                    }

                    if (info.speedLimit + 20 < currentSpeed) {
                        r = 175;
                        g = 0;
                        b = 0;
                    }

                    if (info.speedLimit + 40 < currentSpeed) {
                        r = 255;
                        g = 0;
                        b = 0;
                    }
                    if (speedLayout != null) {
                        speedLayout.setBackgroundColor(Color.rgb(r, g, b));
                    }
                }
            }
            alertCurSpeedText.setTextColor(colorSmallSpeed);
            if (alertSpeedKmhText != null) {
                alertSpeedKmhText.setTextColor(colorSmallSpeed);
            }

            // Speeds under 5 are blanked along with the unit; applySpeedInfo shows "--" in the
            // same case.
            if (currentSpeed >= 5) {
                alertCurSpeedText.setText(String.valueOf(currentSpeed));
                if (alertSpeedKmhText != null) {
                    alertSpeedKmhText.setText(R.string.st_kmh);
                }
            } else {
                alertCurSpeedText.setText("");
                if (alertSpeedKmhText != null) {
                    alertSpeedKmhText.setText("");
                }
            }
        }

        // Average speed colour is green when the limit is at least the average, red when the
        // average exceeds the limit by more than 20, and yellow in between. It is only applied
        // when a limit is known.
        if (info.averageSpeed > 0 && alertAvgSpeedText != null) {
            int avgSpeedColor = Color.YELLOW;
            if (info.speedLimit > 0) {
                if (info.speedLimit >= info.averageSpeed) {
                    avgSpeedColor = Color.GREEN;
                }
                if (info.speedLimit + 20 < info.averageSpeed) {
                    avgSpeedColor = Color.RED;
                }
                alertAvgSpeedText.setTextColor(avgSpeedColor);
            }
        }

        // Type "208" shows its own background image and no number; other types show the limit on
        // the spbkg image or nothing when there is no positive limit.
        if (alertSpeedText != null) {
            if (info.type.equals("208")) {
                alertSpeedText.setText("");
                speedBackgroundIcon.setImageResource(R.drawable.r208);
            } else {
                if (info.speedLimit <= 0) {
                    alertSpeedText.setText("");
                    speedBackgroundIcon.setImageDrawable(null);
                } else {
                    alertSpeedText.setText(String.valueOf(info.speedLimit));

                    speedBackgroundIcon.setImageResource(R.drawable.spbkg);
                }
            }
        }

        try {
            // The title string is looked up by name "rs" plus the type, with the same 227 and
            // subtype 1 mapping to 927. A missing resource gives id 0, getString then throws, and
            // the catch logs it and keeps the previous title. Directions 6 and 7 append extra
            // suffix strings.
            String drawableName = "rs" + info.type;
            if (info.type.equals("227")) {
                if (info.subtype == 1) drawableName = "rs927";
            }
            iResId = activity.getResources().getIdentifier(drawableName, "string", activity.getPackageName());
            String mText = activity.getString(iResId);

            if (alertRadarTitleText != null && mText != null && mText.length() > 0) {
                if (info.direction == 6) mText += "-" + activity.getString(R.string.st_Sh);
                if (info.direction == 7) mText += "-" + activity.getString(R.string.st_Db);
                alertRadarTitleText.setText(mText);
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1031);
        }

        if (distDoneText != null && distRestText != null) {
            try {
                // The bar splits the parent by weight with zero base widths: done gets (zoneLength
                // - zoneRest) / zoneLength and rest gets the remainder. Length 1000 with rest 250
                // gives 0.75 and 0.25. When either value is 10 or less, or rest is not below
                // length, the done part takes the full width.
                if (info.zoneLength > 10 && info.zoneRest > 10 && info.zoneLength > info.zoneRest) {
                    LinearLayout.LayoutParams lpDone = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    lpDone.weight = (float) (info.zoneLength - info.zoneRest) / (float) info.zoneLength;
                    distDoneText.setLayoutParams(lpDone);

                    LinearLayout.LayoutParams lpRest = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    lpRest.weight = 1f - lpDone.weight;
                    distRestText.setLayoutParams(lpRest);
                } else {
                    LinearLayout.LayoutParams lpDone = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    lpDone.weight = 1;
                    distDoneText.setLayoutParams(lpDone);
                    LinearLayout.LayoutParams lpRest = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    lpRest.weight = 0;
                    distRestText.setLayoutParams(lpRest);
                }

                // Despite the name, bgDone is the background of distRestText; the layout must give
                // both views GradientDrawable backgrounds, and a ClassCastException here is caught
                // and logged.
                GradientDrawable bgDone = (GradientDrawable) distRestText.getBackground();
                bgDone.setStroke(1, colorIndicator);
                bgDone.setColor(colorIndicator);
                if (distIndicatorLayout != null) {
                    GradientDrawable bgInd = (GradientDrawable) distIndicatorLayout.getBackground();
                    bgInd.setStroke(1, colorIndicator);
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1021, 1031);
            }
        }

        // index (0..10) of the highlighted cell of the angle indicator
        float angleRatio = info.angle / info.angleRange;
        // The signed square of the ratio is scaled by 6, truncated toward zero and shifted to
        // centre cell 5. A ratio of 0.5 gives 1.5, then 1, so cell 6; -1 gives -6 plus 5, so -1,
        // clamped to 0. Any ratio whose magnitude is below about 0.41 stays in the centre.
        int angId = (int) (Math.signum(angleRatio) * 6.0 * angleRatio * angleRatio) + 5;
        if (angId < 0) angId = 0;
        if (angId > 10) angId = 10;

        // Cells ang0 to ang10 are found by name; the selected cell is bright cyan, its direct
        // neighbours dim teal and the rest translucent black.
        if (angleLayout != null && rootLayout != null) {
            angleLayout.setBackgroundColor(Color.argb(100, 0, 240, 255));
            for (int i = 0; i < 11; i++) {
                String buttonID = "ang" + i;
                iResId = activity.getResources().getIdentifier(buttonID, "id", activity.getPackageName());
                if (iResId > 0) {
                    try {
                        TextView btn = (TextView) rootLayout.findViewById(iResId);
                        if (btn != null) {
                            btn.setBackgroundColor(angId == i ? Color.argb(250, 0, 240, 255) : (angId == i - 1 || angId == i + 1 ? Color.argb(80, 0, 70, 85) : Color.argb(80, 0, 0, 0)));
                        }
                    } catch (Exception e) {
                        AppLogger.logError(e, 1021, 1041);
                    }
                }
            }
        }

        if (alertRadarDescrText != null && info.description != null && info.description.length() > 0) {
            alertRadarDescrText.setVisibility(View.VISIBLE);
            alertRadarDescrText.setText(info.description);
        } else {
            alertRadarDescrText.setText("");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                alertRadarDescrText.setVisibility(View.GONE);
            }
        }

        // The second to fourth alerts go to slots 1 to 3 using distance2 to 4 and type2 to 4. The
        // distance text is always set, but an icon only appears when a drawable named "r" plus
        // that type exists.
        if (info.alertCount > 1) {
            if (alertDist1Text != null) {
                alertDist1Text.setText(String.valueOf(info.distance2) + activity.getString(R.string.st_M));
                alertDist1Text.setTextColor(colorDist);
            }

            iResId = activity.getResources().getIdentifier("r" + info.type2, "drawable", activity.getPackageName());

            if (alertRadar1Icon != null && iResId > 0) {
                alertRadar1Icon.setImageResource(iResId);
                alertRadar1Icon.setVisibility(View.VISIBLE);
            }
        } else {
            if (alertDist1Text != null) {
                alertDist1Text.setText("");
            }
            if (alertRadar1Icon != null) {
                alertRadar1Icon.setVisibility(View.GONE);
            }
        }

        if (info.alertCount > 2) {
            if (alertDist2Text != null) {
                alertDist2Text.setText(String.valueOf(info.distance3) + activity.getString(R.string.st_M));
                alertDist2Text.setTextColor(colorDist);
            }

            iResId = activity.getResources().getIdentifier("r" + info.type3, "drawable", activity.getPackageName());

            if (alertRadar2Icon != null && iResId > 0) {
                alertRadar2Icon.setImageResource(iResId);
                alertRadar2Icon.setVisibility(View.VISIBLE);
            }
        } else {
            if (alertDist2Text != null) {
                alertDist2Text.setText("");
            }
            if (alertRadar2Icon != null) {
                alertRadar2Icon.setVisibility(View.GONE);
            }
        }

        if (info.alertCount > 3) {
            if (alertDist3Text != null) {
                alertDist3Text.setText(String.valueOf(info.distance4) + activity.getString(R.string.st_M));
                alertDist3Text.setTextColor(colorDist);
            }

            iResId = activity.getResources().getIdentifier("r" + info.type4, "drawable", activity.getPackageName());

            if (alertRadar3Icon != null && iResId > 0) {
                alertRadar3Icon.setImageResource(iResId);
                alertRadar3Icon.setVisibility(View.VISIBLE);
            }
        } else {
            if (alertDist3Text != null) {
                alertDist3Text.setText("");
            }
            if (alertRadar3Icon != null) {
                alertRadar3Icon.setVisibility(View.GONE);
            }
        }
    }

    //--------------------< applySpeedInfo >--------------------
    void applySpeedInfo(LocationSample sample) {
        // Speeds below 5 show "--" with no unit; the sample's accuracy then updates the GPS icon.
        if (sample != null) {
            currentSpeed = sample.speedKmh;

            if (currentSpeed < 5) {
                if (alertCurSpeedText != null) {
                    alertCurSpeedText.setText("--");
                }
                if (alertSpeedKmhText != null) {
                    alertSpeedKmhText.setText("");
                }
            } else {
                if (alertCurSpeedText != null) {
                    alertCurSpeedText.setText("" + currentSpeed);
                }
                if (alertSpeedKmhText != null) {
                    alertSpeedKmhText.setText(R.string.st_kmh);
                }
            }
            setGpsAccuracy((float) sample.accuracy);
        }

        // Runs even for a null sample, so the icons and blink still advance on every speed update.
        updateIcons();
    }

    //--------------------< stopPanel >--------------------
    void stopPanel() {
        // The activity is notified before the alert views are cleared.
        activity.onPanelStop();
        clearViews();
    }

    //--------------------< setRayMode >--------------------
    void setRayMode(int mode) {
        // Modes above 3 clear the icon, negative modes show the auto icon, 0 to 2 have their own
        // icons, and 3 leaves the current image. The tint is reapplied in every case.
        if (rayIcon != null) {
            if (mode > 3) rayIcon.setImageDrawable(null);
            if (mode < 0) rayIcon.setImageResource(R.drawable.rauto);
            if (mode == 0) rayIcon.setImageResource(R.drawable.r2000);
            if (mode == 1) rayIcon.setImageResource(rayModeMoto ? R.drawable.r2001m : R.drawable.r2001);
            if (mode == 2) rayIcon.setImageResource(R.drawable.r2002);
            rayIcon.setColorFilter(colorSpeed);
        }
    }

    //--------------------< clearViews >--------------------
    void clearViews() {
        // INVISIBLE keeps the space of the caption, indicator, angle bar and separators so the
        // layout does not jump, while GONE collapses the extra alert icons and average speed. The
        // current speed text and the main distance text are not cleared here.
        if (captionLayout != null) captionLayout.setVisibility(View.INVISIBLE);
        if (distIndicatorLayout != null) distIndicatorLayout.setVisibility(View.INVISIBLE);
        if (angleLayout != null) angleLayout.setVisibility(View.INVISIBLE);
        if (alertRadarIcon != null) alertRadarIcon.setImageDrawable(null);
        if (alertBackground != null) alertBackground.setVisibility(View.GONE);
        if (speedBackgroundIcon != null) speedBackgroundIcon.setImageDrawable(null);
        if (alertSpeedText != null) alertSpeedText.setText("");
        if (separatorOne != null) separatorOne.setVisibility(View.INVISIBLE);
        if (separatorTwo != null) separatorTwo.setVisibility(View.INVISIBLE);
        if (alertDist1Text != null) alertDist1Text.setText("");
        if (alertRadar1Icon != null) alertRadar1Icon.setVisibility(View.GONE);
        if (alertDist2Text != null) alertDist2Text.setText("");
        if (alertRadar2Icon != null) alertRadar2Icon.setVisibility(View.GONE);
        if (alertDist3Text != null) alertDist3Text.setText("");
        if (alertRadar3Icon != null) alertRadar3Icon.setVisibility(View.GONE);
        if (alertCurSpeedText != null) alertCurSpeedText.setTextColor(colorSpeed);
        if (alertSpeedKmhText != null) alertSpeedKmhText.setTextColor(colorSpeed);
        if (alertAvgSpeedText != null) alertAvgSpeedText.setVisibility(View.GONE);
    }

    //--------------------< setStopText >--------------------
    void setStopText(int resId) {
        // Forwards a string resource id to the stop button label when the current layout has one.
        if (stopButton != null) stopButton.setText(resId);
    }
}
