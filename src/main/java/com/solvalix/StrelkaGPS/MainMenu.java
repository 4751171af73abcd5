/*
 * Builds the main menu inside the activity's container and starts the tracking service.
 * applyOrientation inflates a landscape or portrait layout, reads colors from the default shared
 * preferences and sizes the round start button from the shorter screen side. It then wires the
 * click listeners and plays the entrance animations. A tap on the start button, or a long press
 * for test mode, goes through startApp to launchService, which checks permissions and starts
 * GPSService. Each of the four menu buttons copies GPSService.running into activity.pendingStart,
 * stops tracking and opens its own screen. View fields stay null until applyOrientation has run,
 * so setInfoText and playEntranceAnimations do nothing before that.
 */
package com.solvalix.StrelkaGPS;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainMenu {
    /**
     * Length in milliseconds of every entrance animation in playEntranceAnimations.
     */
    static long animDuration = 500;
    /**
     * Fallback colors, used when the preference keys read in applyOrientation are absent.
     */
    static String defaultBgColor = "#111111";
    static String defaultIconColor = "#C7D1C1";
    static String defaultTextColor = "#FDFDFD";
    static String defaultDescrColor = "#AAAAAA";
    static String colorOrange = "#FFB555";
    static String colorGreen = "#10FF10";
    static String colorTeal = "#EE00FFAA";

    MainActivity activity;
    /**
     * Looked up once in the constructor; applyOrientation replaces its children with the freshly
     * inflated layout.
     */
    FrameLayout container;
    /**
     * Layout inflated by the latest applyOrientation call; the menu's view fields are looked up
     * inside it.
     */
    FrameLayout contentView;
    ImageButton startButton;
    TextView infoText;
    TextView infoTextSecondary;
    LinearLayout stopPanel;

    /* Главное меню */
    SharedPreferences prefs;

    LinearLayout settingsButton;
    LinearLayout radarsButton;
    LinearLayout basesButton;
    LinearLayout aboutButton;

    LinearLayout divider1;
    LinearLayout divider2;
    LinearLayout divider3;

    ImageView settingsIcon;
    ImageView radarsIcon;
    ImageView basesIcon;
    ImageView aboutIcon;

    TextView settingsTitle;
    TextView radarsTitle;
    TextView basesTitle;
    TextView aboutTitle;

    /**
     * These start from the defaults, and applyOrientation overwrites them one by one. If one key
     * fails to parse, the colors already read keep their new values and the remaining ones keep
     * their earlier values.
     */
    int bgColor = Color.parseColor(defaultBgColor);
    int textColor = Color.parseColor(defaultTextColor);
    int descrColor = Color.parseColor(defaultDescrColor);
    int iconColor = Color.parseColor(defaultIconColor);

    /**
     * Raised by 27 on every applyOrientation call and read when the seventh info-text click builds
     * its preference key, so the key depends on how many times the layout has been built.
     */
    int seed = 83461;

    TextView bgInfoText;
    /**
     * Set just before startApp: false by a tap, true by a long press. launchService then adds the
     * testMode extra.
     */
    boolean testMode = false;

    /**
     * Only the container is looked up here; the other view fields stay null until
     * applyOrientation.
     */
    MainMenu(MainActivity activity) {
        infoText = null;
        infoTextSecondary = null;

        this.activity = activity;
        container = (FrameLayout) activity.findViewById(R.id.container);
    }

    Handler handler = new Handler();
    int clickCount = 0;

    /**
     * Ends a click streak. Each info-text click below seven reposts it one second later, so a
     * pause longer than a second restarts the count.
     */
    private Runnable resetClicksTask = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    /**
     * Returns without starting anything when either permission check fails. Otherwise it may
     * finish the activity first, and it still starts the service in the same call.
     */
    private void launchService() {
        if (!activity.checkPermissions(7771))
            return;
        if (!activity.checkOverlayPermission())
            return;

        // The notice that applyOrientation hides is shown only for the animated start.
        if (activity.animateStart) {
            if (bgInfoText != null)
                bgInfoText.setVisibility(View.VISIBLE);
        }

        // Either flag marks the activity as not resumed and finishes it; the service start below
        // runs anyway.
        if ((activity.hideStart) || (activity.animateStart)) {
            activity.resumed = false;
            activity.finish();
        }

        Intent intent = new Intent(activity, GPSService.class);
        if (testMode)
            intent.putExtra("testMode", 1);
        // From Android O on, startForegroundService is the platform call for starting a service
        // that is meant to run in the foreground.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else {
            activity.startService(intent);
        }
        if (activity.animateStart)
            activity.overridePendingTransition(R.anim.anim_out, R.anim.anim_in);
        else
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    /**
     * Starting from the four corners, the four buttons slide in by 51 percent of the parent size,
     * the dividers fade in and the start button grows from zero. Every view is null-checked, so
     * this does nothing before applyOrientation.
     */
    public void playEntranceAnimations() {
        if (startButton != null) {
            // Scales from 0 to full size, pivoting on the button's bottom-right corner;
            // setFillAfter keeps the final scale after the run.
            Animation a = new ScaleAnimation(
                    0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 1f,
                    Animation.RELATIVE_TO_SELF, 1f
            );
            a.setFillAfter(true);
            a.setDuration(animDuration);
            startButton.startAnimation(a);
        }

        if (settingsButton != null) {
            // Negative x and y offsets, so it enters from the upper left.
            TranslateAnimation a = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -0.51f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -0.51f, Animation.RELATIVE_TO_PARENT, 0.0f
            );
            a.setDuration(animDuration);
            settingsButton.setAnimation(a);
            settingsButton.setVisibility(View.VISIBLE);
        }

        if (radarsButton != null) {
            // Positive x and negative y offsets, so it enters from the upper right.
            TranslateAnimation a = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.51f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -0.51f, Animation.RELATIVE_TO_PARENT, 0.0f
            );
            a.setDuration(animDuration);
            radarsButton.setAnimation(a);
            radarsButton.setVisibility(View.VISIBLE);
        }

        if (basesButton != null) {
            TranslateAnimation a = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, -0.51f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.51f, Animation.RELATIVE_TO_PARENT, 0.0f
            );
            a.setDuration(animDuration);
            basesButton.setAnimation(a);
            basesButton.setVisibility(View.VISIBLE);
        }

        if (aboutButton != null) {
            TranslateAnimation a = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.51f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.51f, Animation.RELATIVE_TO_PARENT, 0.0f
            );
            a.setDuration(animDuration);
            aboutButton.setAnimation(a);
            aboutButton.setVisibility(View.VISIBLE);
        }

        if (divider1 != null) {
            Animation a = new AlphaAnimation(0.00f, 1.00f);
            a.setDuration(animDuration);
            divider1.setAnimation(a);
            divider1.setVisibility(View.VISIBLE);
        }

        if (divider2 != null) {
            Animation a = new AlphaAnimation(0.00f, 1.00f);
            a.setDuration(animDuration);
            divider2.setAnimation(a);
            divider2.setVisibility(View.VISIBLE);
        }

        if (divider3 != null) {
            Animation a = new AlphaAnimation(0.00f, 1.00f);
            a.setDuration(animDuration);
            divider3.setAnimation(a);
            divider3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the whole screen for the given orientation and re-reads the colors, so each call
     * discards the previous views and listeners and builds fresh ones.
     */
    void applyOrientation(Configuration newConfig) {
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Inflated without a parent; the root is attached to the container further down.
                contentView = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.mainstopland, null, false);
            } else {
                contentView = (FrameLayout) activity.getLayoutInflater().inflate(R.layout.mainstopport, null, false);
            }
            if (contentView != null) {
                startButton = (ImageButton) contentView.findViewById(R.id.buttonStart);
                stopPanel = (LinearLayout) contentView.findViewById(R.id.mainStop);
                bgInfoText = (TextView) contentView.findViewById(R.id.bgInfo);
                // Hidden until launchService shows it for an animated start.
                if (bgInfoText != null)
                    bgInfoText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // The error is logged and the method goes on with whatever contentView and views it
            // already had.
            AppLogger.logError(e, 1021, 1001);
        }
        seed += 27;
        try {
            // Read on every call, so colors changed in settings take effect the next time the
            // layout is built. Color.parseColor throws on a malformed string.
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            bgColor = Color.parseColor(prefs.getString("colorMainBG", defaultBgColor));
            iconColor = Color.parseColor(prefs.getString("colorMainIcon", defaultIconColor));
            textColor = Color.parseColor(prefs.getString("colorMainText", defaultTextColor));
            descrColor = Color.parseColor(prefs.getString("colorMainDescr", defaultDescrColor));
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1002);
        }

        // Uses the shorter screen side so the button fits in either orientation. For example, 1080
        // x 2340 pixels gives 1080 and a 432-pixel button.
        int screenSize = activity.getResources().getDisplayMetrics().widthPixels;
        if (activity.getResources().getDisplayMetrics().heightPixels < activity.getResources().getDisplayMetrics().widthPixels)
            screenSize = activity.getResources().getDisplayMetrics().heightPixels;

        if (startButton != null) {
            int size = ((int) (screenSize / 2.5f));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.CENTER;
            startButton.setLayoutParams(params);
            startButton.setColorFilter(iconColor);

            // Transparent oval with a 1-pixel outline in the icon color, drawn behind the icon.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(Color.TRANSPARENT);
            gradientDrawable.setStroke(1, iconColor);
            ColorPickerDialog.setViewBackground(startButton, gradientDrawable);
        }

        // Removing the old children first keeps a single menu layout in the container across
        // repeated calls.
        if ((container != null) && (contentView != null)) {
            container.removeAllViews();
            container.addView(contentView);
            contentView.setBackgroundColor(bgColor);
        }

        // mrInfo and mrInfo1 are both made visible, but only the secondary one gets descrColor;
        // setInfoText writes to that one.
        infoText = (TextView) contentView.findViewById(R.id.mrInfo);
        if (infoText != null)
            infoText.setVisibility(View.VISIBLE);
        infoTextSecondary = (TextView) contentView.findViewById(R.id.mrInfo1);
        if (infoTextSecondary != null) {
            infoTextSecondary.setVisibility(View.VISIBLE);
            infoTextSecondary.setTextColor(descrColor);
        }

        settingsIcon = (ImageView) contentView.findViewById(R.id.buttonSettingsImage);
        radarsIcon = (ImageView) contentView.findViewById(R.id.buttonRadarsImage);
        basesIcon = (ImageView) contentView.findViewById(R.id.buttonBasesImage);
        aboutIcon = (ImageView) contentView.findViewById(R.id.buttonAboutImage);

        settingsTitle = (TextView) contentView.findViewById(R.id.buttonSettingsTitle);
        radarsTitle = (TextView) contentView.findViewById(R.id.buttonRadarsTitle);
        basesTitle = (TextView) contentView.findViewById(R.id.buttonBasesTitle);
        aboutTitle = (TextView) contentView.findViewById(R.id.buttonAboutTitle);


        // Icons and titles are tinted with the preference colors read above.
        if (settingsIcon != null) settingsIcon.setColorFilter(iconColor);
        if (radarsIcon != null) radarsIcon.setColorFilter(iconColor);
        if (basesIcon != null) basesIcon.setColorFilter(iconColor);
        if (aboutIcon != null) aboutIcon.setColorFilter(iconColor);

        if (settingsTitle != null) settingsTitle.setTextColor(textColor);
        if (radarsTitle != null) radarsTitle.setTextColor(textColor);
        if (basesTitle != null) basesTitle.setTextColor(textColor);
        if (aboutTitle != null) aboutTitle.setTextColor(textColor);

        // Значение seed при этом не меняется
        seed = seed--;

        if (infoTextSecondary != null) {
            // Hidden counter: seven clicks, each within a second of the previous one, write a
            // preference and show an "ok" toast. Removing the pending reset first leaves only the
            // newest one scheduled.
            infoTextSecondary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.removeCallbacks(resetClicksTask);
                    clickCount++;
                    if (clickCount >= 7) {
                        try {
                            // The key is the decimal string of seed + 346700000 - 1. The stored
                            // value is always 7, since the count is reset right after, and commit
                            // writes synchronously.
                            PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(("" + (seed + 346700000 - 1)).toString(), clickCount).commit();
                            AppLogger.showToast(activity, -1, null, "ok", 0);
                        } catch (Exception e) {
                            AppLogger.logError(e, 1010, 3000);
                        }
                        clickCount = 0;
                    } else {
                        handler.postDelayed(resetClicksTask, 1000);
                    }
                }
            });
        }

        if (startButton != null) {
            startButton.setVisibility(View.VISIBLE);
            // A tap starts normally and a long press starts in test mode. Returning true consumes
            // the long press, so the tap listener does not fire as well.
            startButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    testMode = false;
                    startApp();
                }
            });
            startButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    testMode = true;
                    startApp();
                    return true;
                }
            });
        }

        // Each menu button copies GPSService.running into activity.pendingStart before
        // stopTracking, so the flag holds the value from before tracking was stopped.
        settingsButton = (LinearLayout) contentView.findViewById(R.id.buttonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pendingStart = GPSService.running;
                activity.stopTracking();
                Intent intent2 = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent2);
            }
        });
        radarsButton = (LinearLayout) contentView.findViewById(R.id.buttonRadars);
        radarsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pendingStart = GPSService.running;
                activity.stopTracking();
                Intent intent2 = new Intent(activity, AllRadarsActivity.class);
                activity.startActivity(intent2);
            }
        });
        basesButton = (LinearLayout) contentView.findViewById(R.id.buttonBases);
        basesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this button checks permissions. If the check fails, tracking keeps its
                // state and no screen opens.
                if (!activity.checkPermissions(7771))
                    return;
                activity.pendingStart = GPSService.running;
                activity.stopTracking();
                Intent intent2 = new Intent(activity, DBActivity.class);
                activity.startActivity(intent2);
            }
        });
        aboutButton = (LinearLayout) contentView.findViewById(R.id.buttonAbout);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.pendingStart = GPSService.running;
                activity.stopTracking();
                Intent intent2 = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent2);
            }
        });

        divider1 = (LinearLayout) contentView.findViewById(R.id.peregorodka1);
        divider2 = (LinearLayout) contentView.findViewById(R.id.peregorodka2);
        divider3 = (LinearLayout) contentView.findViewById(R.id.peregorodka3);

        View div1g = contentView.findViewById(R.id.peregorodka1g);
        View div21g = contentView.findViewById(R.id.peregorodka21g);
        View div22g = contentView.findViewById(R.id.peregorodka22g);
        View div3g = contentView.findViewById(R.id.peregorodka3g);

        // Top-to-bottom fade from transparent through descrColor back to transparent, set on div1g
        // and div3g; both views share one drawable.
        int[] colorsV = new int[]{Color.TRANSPARENT, descrColor, Color.TRANSPARENT};
        GradientDrawable gradDrawableV = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colorsV);
        gradDrawableV.setShape(GradientDrawable.RECTANGLE);
        gradDrawableV.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        if (div1g != null)
            ColorPickerDialog.setViewBackground(div1g, gradDrawableV);
        if (div3g != null)
            ColorPickerDialog.setViewBackground(div3g, gradDrawableV);

        // The same color stops, laid left to right, for div21g and div22g.
        int[] colorsH = new int[]{Color.TRANSPARENT, descrColor, Color.TRANSPARENT};
        GradientDrawable gradDrawableH = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorsH);
        gradDrawableH.setShape(GradientDrawable.RECTANGLE);
        gradDrawableH.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        if (div21g != null)
            ColorPickerDialog.setViewBackground(div21g, gradDrawableH);
        if (div22g != null)
            ColorPickerDialog.setViewBackground(div22g, gradDrawableH);

        // Runs last so the animations act on the view fields just looked up.
        playEntranceAnimations();
    }

    /**
     * Does nothing until applyOrientation has found mrInfo1; the text goes only to the secondary
     * info view.
     */
    public void setInfoText(SpannableStringBuilder ssb) {
        if (infoTextSecondary == null)
            return;
        infoTextSecondary.setText(ssb);
    }


    public void startApp() {
        launchService();
    }


}
