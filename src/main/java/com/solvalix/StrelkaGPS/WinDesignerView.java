/*
 * Builds one floating alert window from a layout chosen by window type and keeps it filled with
 * the current tracked point's data. setup reads the window's saved look and placement from the
 * default SharedPreferences, using a key prefix made from the window type and orientation. It then
 * inflates the layout, looks up the child views by id, wires click handlers and applies size,
 * rotation, row weights and font. setup must run before anything else, since every view field
 * stays null until it does. After that, updateAlertList picks the selected point and fills the
 * extra slots, and updateAlert draws the point itself; setSize and setSlideSide change the
 * geometry, and applyBackground redraws the rounded background.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

//
// Окно оповещения
//
public class WinDesignerView {
    /**
     * createdAt of the point that updateAlertList last matched, or -1 when nothing matched; points
     * with this id are left out of the extra slots.
     */
    long selectedId;
    Context context;
    /**
     * Type 0 makes setup return before reading prefs or inflating anything, so every view stays
     * null.
     */
    int windowType = 4; // 1-small 2-medium 3-big 5-vertical 6-round, others - big2
    //
    int leftPos = 0;
    int topPos = 0;
    /**
     * Kept in 1..2; any stored value outside that range is reset to 1.
     */
    float heightScale = 1f;
    /**
     * Window width in pixels; 0 after loading prefs means setup picks a default from the screen
     * size.
     */
    int size = 0;
    /**
     * Lower bound for size, applied in setup and in setSize.
     */
    int minSize = 100;
    /**
     * Size set at the end of setup; setSize offsets rotated windows by how far the new size
     * differs from it.
     */
    int lastSize = 100;
    /**
     * Height-to-width ratio of the window, e.g. a small window with size 100 is 130 pixels high.
     */
    float sizeMultiplier = 1f;
    int fillColor = Color.parseColor("#AF828282");
    int borderColor = Color.parseColor("#D0D0D0");
    /**
     * With 0 the hint images are hidden and one click anywhere closes the alert; any other value
     * wires separate handlers on the icon, back image and speed views.
     */
    int hintMode = 0;
    /**
     * With 1, updateAlert fills the background green, yellow or red by speed instead of colouring
     * only the speed text.
     */
    int colorMode = 0;
    /**
     * 0 means not rotated; a positive value rotates the window 90 degrees clockwise and a negative
     * value 90 degrees counter-clockwise.
     */
    int slideSide = 0;
    int dangerColor = Color.parseColor("#FFB555");
    int distColor = Color.parseColor("#EE00FFAA");
    /**
     * Row weights in thousandths; 20 gives a layout weight of 0.02.
     */
    int distHeightWeight = 20;
    int angleHeightWeight = 20;
    boolean customFont = false;
    /**
     * Stays null when the context constructor is used; every click handler checks it before use.
     */
    AlertManager owner = null;
    //
    boolean pending = false;
    LinearLayout rootLayout;
    LinearLayout mainInfoLayout;
    FrameLayout speedLayout;
    LinearLayout angleLayout;
    LinearLayout radarBgLayout;
    ImageView fastButton;
    ImageView backImage;
    ImageView radarIcon;
    ImageView speedBgImage;
    ImageView radarIcon1, radarIcon2, radarIcon3;
    //
    AutoResizeTextView distText;
    AutoResizeTextView curSpeedView;
    AutoResizeTextView speedKmhView;
    AutoResizeTextView avgSpeedView;
    AutoResizeTextView speedView;
    AutoResizeTextView radarTitleView;
    AutoResizeTextView radarDescrView;
    AutoResizeTextView distText1, distText2, distText3;
    TextView distDoneView, distRestView;
    FrameLayout distIndicator;

    /**
     * Uses owner.service as the context, so owner must be non-null.
     */
    WinDesignerView(AlertManager owner_, int winType) {
        owner = owner_;
        setup(owner.service, winType);
    }

    /**
     * Builds a window with no owner, so the close and ignore clicks do nothing.
     */
    WinDesignerView(Context con, int winType) {
        setup(con, winType);
    }

    /**
     * A rotated window has its width and height swapped, so its on-screen width is the height:
     * size 200 with multiplier 0.61 and a non-zero side gives 122.
     */
    int getSize() {
        int result_size = size;
        if (slideSide != 0) {
            result_size = (int) (result_size * sizeMultiplier);
        }
        return result_size;
    }

    /**
     * Rotates and shifts the view with zero-length animations kept by fillAfter, so only their end
     * state matters; nothing happens before the layout exists.
     */
    void setSlideSide(int side) {
        if (rootLayout == null) return;

        if (side != 0) {
            AnimationSet animSet = new AnimationSet(true);
            float pivotX = 0.0f;
            float pivotY = 0.0f;
            float px = 0.0f;
            float py = size;
            float angle = 90.0f * side;

            // Built while pivotY is still 0, so the rotation always turns around the top-left
            // corner.
            RotateAnimation rotate = new RotateAnimation(0, angle, pivotX, pivotY);
            rotate.setDuration(0);
            rotate.setRepeatCount(0);
            rotate.setRepeatMode(Animation.REVERSE);
            rotate.setFillAfter(true);

            animSet.addAnimation(rotate);

            // A clockwise turn about the top-left corner moves the content left of the origin by
            // its old height, size*sizeMultiplier, so it is shifted right by that much. A
            // counter-clockwise turn moves it above the origin by its width, so it is shifted down
            // by size.
            if (side > 0) {
                px = size * sizeMultiplier;
                py = 0.0f;
                pivotY = size;
            }

            // The arguments are from-X, to-X, from-Y and to-Y; with zero duration only the end
            // point (px, py) is applied.
            TranslateAnimation animTranslate = new TranslateAnimation(
                    Animation.ABSOLUTE, pivotX,
                    Animation.ABSOLUTE, px,
                    Animation.ABSOLUTE, pivotY,
                    Animation.ABSOLUTE, py);
            animTranslate.setDuration(0);
            animSet.addAnimation(animTranslate);
            animSet.setFillAfter(true);

            if (rootLayout != null) rootLayout.setAnimation(animSet);
        }
        // The background is applied on every call, even with side 0, because its stroke width
        // depends on size.
        slideSide = side;
        applyBackground(fillColor);
    }

    void setup(Context con, int window_type) {
        // Configuring settings from prefs
        context = con;
        windowType = window_type;
        if (windowType == 0) return;

        // The key prefix is "win" plus the type, plus "l" in landscape, e.g. type 3 in landscape
        // reads its size from "win3lS".
        String skey = "win" + String.valueOf(windowType);
        Configuration config = context.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) skey += "l";
        // If a stored colour string fails to parse, the exception is logged. Fields read before
        // the failure keep their loaded values and the later ones keep their defaults.
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            leftPos = sp.getInt(skey + "L", leftPos);
            topPos = sp.getInt(skey + "T", topPos);
            heightScale = sp.getFloat(skey + "KH", heightScale);
            if (heightScale < 1f || heightScale > 2f) heightScale = 1f;
            size = sp.getInt(skey + "S", size);
            fillColor = Color.parseColor(sp.getString(skey + "FC", "#AF828282"));
            borderColor = Color.parseColor(sp.getString(skey + "BC", "#D0D0D0"));
            slideSide = sp.getInt(skey + "R", slideSide);
            hintMode = sp.getInt(skey + "H", hintMode);
            colorMode = sp.getInt(skey + "B", colorMode);
            dangerColor = Color.parseColor(sp.getString(skey + "DC", "#FFB555"));
            distColor = Color.parseColor(sp.getString(skey + "DI", "#EE00FFAA"));
            distHeightWeight = sp.getInt(skey + "DH", distHeightWeight);
            angleHeightWeight = sp.getInt(skey + "AH", angleHeightWeight);
            // Read from a single app-wide key, not from the per-window prefix.
            customFont = sp.getInt("settings_andFont", 0) == 1;
        } catch (Exception e) {
            AppLogger.logError(e, 1037, 1001);
        }

        // Inflate layout for the window type

        LayoutInflater ltInflater = null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Shorter side of the screen, e.g. 1080 on a 1080x2280 display, so defaults fit both
        // orientations.
        int drawSize = metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels;
        ltInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (windowType) {

            // Covers type 4 and any other non-zero type not listed. With drawSize 1080 this gives
            // minSize 230 and a default size of 1030, and the window is 628 pixels high.
            default:
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winbig2, null);
                }
                minSize = drawSize < 230 ? drawSize : 230;
                if (size == 0) size = drawSize - 50;
                sizeMultiplier = 0.61f;
                break;

            case 1: //Small
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winsmall, null);
                }
                minSize = drawSize < 50 ? drawSize : 50;
                // With drawSize 1080 the default is 240 wide, and 312 high with multiplier 1.3.
                if (size == 0) size = (int) (drawSize / 4.5f);
                sizeMultiplier = 1.3f;
                break;

            case 2: //Medium
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winmedium, null);
                }
                minSize = drawSize < 120 ? drawSize : 120;
                if (size == 0) size = (int) (drawSize / 1.5f);
                sizeMultiplier = 0.71f;
                break;

            case 3: //Big
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winbig, null);
                }
                minSize = drawSize < 200 ? drawSize : 200;
                if (size == 0) size = drawSize - 70;
                sizeMultiplier = 0.505f;
                break;

            case 5: //Vertical
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winvertical, null);
                }
                minSize = drawSize < 100 ? drawSize : 100;
                if (size == 0) size = (int) (drawSize / 4.5f);
                sizeMultiplier = 2.7f;
                break;

            case 6: //Round
                if (ltInflater != null) {
                    rootLayout = (LinearLayout) ltInflater.inflate(R.layout.winround, null);
                }
                minSize = drawSize < 100 ? drawSize : 100;
                if (size == 0) size = (int) (drawSize / 4.5f);
                sizeMultiplier = 1f;
                break;
        }

        // Raises both a small stored size and a small default to the type's minimum.
        if (size <= minSize) size = minSize;
        // Without an inflater the size is computed but no view exists, and getView returns null.
        if (rootLayout == null) return;

        // findViewById gives null for an id the chosen layout lacks, so later code checks each
        // field. A failed cast stops the remaining lookups, and those fields stay null.
        try {
            mainInfoLayout = (LinearLayout) rootLayout.findViewById(R.id.mainInfo);
            radarBgLayout = (LinearLayout) rootLayout.findViewById(R.id.alertradarlayoutbg);
            radarIcon = (ImageView) rootLayout.findViewById(R.id.alertradar);
            distText = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist);
            distDoneView = (TextView) rootLayout.findViewById(R.id.distDone);
            distRestView = (TextView) rootLayout.findViewById(R.id.distRest);
            speedLayout = (FrameLayout) rootLayout.findViewById(R.id.speedLayout);
            curSpeedView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertcurspeed);
            avgSpeedView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertawgspeed);
            speedKmhView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeedkmh);
            speedView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertspeed);
            radarTitleView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradartitle);
            radarDescrView = (AutoResizeTextView) rootLayout.findViewById(R.id.alertradardescr);
            radarIcon1 = (ImageView) rootLayout.findViewById(R.id.alertradar1);
            distText1 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist1);
            radarIcon2 = (ImageView) rootLayout.findViewById(R.id.alertradar2);
            distText2 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist2);
            radarIcon3 = (ImageView) rootLayout.findViewById(R.id.alertradar3);
            distText3 = (AutoResizeTextView) rootLayout.findViewById(R.id.alertdist3);
            speedBgImage = (ImageView) rootLayout.findViewById(R.id.iwspbkg);
            angleLayout = (LinearLayout) rootLayout.findViewById(R.id.ang);
            backImage = (ImageView) rootLayout.findViewById(R.id.alertback);
            if (backImage != null) backImage.setVisibility(View.GONE);
            distIndicator = (FrameLayout) rootLayout.findViewById(R.id.distIndicator);
            fastButton = (ImageView) rootLayout.findViewById(R.id.fastbutton);
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1001);
        }
        ImageView hintBlock = (ImageView) rootLayout.findViewById(R.id.hintBlock);
        // Hints stay visible only when hintMode is non-zero.
        if (hintBlock != null && hintMode == 0) hintBlock.setVisibility(View.GONE);
        ImageView hintClose = (ImageView) rootLayout.findViewById(R.id.hintClose);
        if (hintClose != null && hintMode == 0) hintClose.setVisibility(View.GONE);
        ImageView hintEdit = (ImageView) rootLayout.findViewById(R.id.hintEdit);
        if (hintEdit != null && hintMode == 0) hintEdit.setVisibility(View.GONE);

        if (fastButton != null) fastButton.setColorFilter(Color.LTGRAY);

        if (distText != null) distText.setTextColor(dangerColor);

        // Shows the service's last speed until the first updateAlert call replaces it.
        if (curSpeedView != null) curSpeedView.setText("" + GPSService.lastSpeed);
        if (radarTitleView != null) radarTitleView.setText("");
        if (radarDescrView != null) {
            radarDescrView.setText("");
            // Below API 16 the description is only emptied here, not hidden.
            if (Build.VERSION.SDK_INT >= 16) {
                radarDescrView.setVisibility(View.GONE);
            }
        }

        // Handlers are wired only if the service is running when the window is built; each handler
        // checks again when it is clicked.
        if (GPSService.running) {
            if (hintMode != 0) {
                // Tapping the radar icon ignores the current camera when an alert is showing, then
                // resets the owner.
                if (radarIcon != null) radarIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (owner != null && GPSService.running && owner.currentAlert != null)
                            owner.service.ignoreCurrentCamera();
                        if (owner != null) owner.reset();
                    }
                });
                if (backImage != null) backImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (owner != null && GPSService.running && owner.currentAlert != null)
                            owner.service.ignoreCurrentCamera();
                        if (owner != null) owner.reset();
                    }
                });
                // Stores the current alert's createdAt in GPSService.copyPointId; unlike the other
                // handlers it does not reset the owner.
                if (curSpeedView != null) curSpeedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (owner != null && GPSService.running && owner.currentAlert != null) {
                            GPSService.copyPointId = owner.currentAlert.createdAt;
                        }
                    }
                });
                // Stores the current alert's createdAt in GPSService.blockedPointId, then resets
                // the owner.
                if (speedView != null) speedView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (owner != null && GPSService.running && owner.currentAlert != null) {
                            GPSService.blockedPointId = owner.currentAlert.createdAt;
                        }
                        if (owner != null) owner.reset();
                    }
                });
            } else {
                // With hints off the whole window acts as one button, and it does not check
                // owner.currentAlert before ignoring.
                rootLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (owner != null && GPSService.running)
                            owner.service.ignoreCurrentCamera();
                        if (owner != null) owner.reset();
                    }
                });
            }
            if (fastButton != null) {
                fastButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens FastAddCamActivity with the last known position, bearing (cut to
                        // int) and speed.
                        Intent addIntent = new Intent(context, FastAddCamActivity.class);
                        addIntent.putExtra("lat", GPSService.lastLatitude);
                        addIntent.putExtra("lng", GPSService.lastLongitude);
                        addIntent.putExtra("dir", (int) GPSService.lastBearing);
                        addIntent.putExtra("speed", GPSService.lastSpeed);
                        // NEW_TASK is needed because the context can be a service rather than an
                        // activity.
                        addIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(addIntent);
                    }
                });
            }
        }

        // lastSize is set first so that this first setSize call adds no margin.
        lastSize = size;
        setSize(size);
        // Runs after setSize, and it also applies the background.
        setSlideSide(slideSide);
        if (distIndicator != null) {
            // Height 0 with a per-mille weight lets the parent share space by weight; a weight of
            // 20 gives 0.02.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, (float) distHeightWeight / 1000.0f);
            distIndicator.setLayoutParams(params);
        }
        if (angleLayout != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0, (float) angleHeightWeight / 1000.0f);
            angleLayout.setLayoutParams(params);
        }
        if(customFont){
            // The same asset typeface is applied to each text view the layout actually has.
            if (distText != null) distText.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (curSpeedView != null) curSpeedView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (avgSpeedView != null) avgSpeedView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (speedKmhView != null) speedKmhView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (speedView != null) speedView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (radarTitleView != null) radarTitleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (radarDescrView != null) radarDescrView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText1 != null) distText1.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText2 != null) distText2.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
            if (distText3 != null) distText3.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));
        }
    }

    /**
     * Draws one point in sections: icon, distance, current-speed colours, limit sign, title,
     * progress bar, angle sector and description. Each section checks for its own views, so
     * layouts without some of them still work.
     */
    void updateAlert(TrackedPoint point, int cur_speed, int avg_speed) {

        // Shows the main sections and both separators again on every update.
        if (mainInfoLayout != null) mainInfoLayout.setVisibility(View.VISIBLE);
        if (angleLayout != null) angleLayout.setVisibility(View.VISIBLE);
        if (rootLayout != null) {
            LinearLayout split1 = (LinearLayout) rootLayout.findViewById(R.id.separator1);
            if (split1 != null) split1.setVisibility(View.VISIBLE);
            LinearLayout split2 = (LinearLayout) rootLayout.findViewById(R.id.separator2);
            if (split2 != null) split2.setVisibility(View.VISIBLE);
        }

        //---------------------    RADAR -----------------------------------------------
        try {
            // The icon drawable is named "r" plus the point's label; suppressed moving points use
            // the "927" icon. getIdentifier returns 0 for an unknown name, and then the previous
            // icon stays.
            String alertResName = "r" + point.label;
            if ((point instanceof MovingPoint) && (((MovingPoint) point).suppressed)) {
                alertResName = "r" + "927";
            }
            int resId = this.context.getResources().getIdentifier(alertResName, "drawable", this.context.getPackageName());
            if (radarIcon != null) {
                if (resId > 0) radarIcon.setImageResource(resId);
            }
            if (backImage != null) {
                // The back image is shown only for points in zone 1.
                backImage.setVisibility(point.zone == 1 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1021);
        }
        //---------------------    DIST -----------------------------------------------
        if (distText != null) {
            String dist = "";
            String disttxt = "";
            String smallIfNeed = "";
            // When avg_speed is positive, small windows show "~" and the average in place of a
            // distance. Other types with an average view show distance passed or metres left and
            // the average separately. Other types without that view get empty text.
            if (avg_speed > 0) {
                if (windowType == 1) { // small
                    smallIfNeed = "~";
                    disttxt = String.valueOf(avg_speed);
                }
                if ((windowType == 2 || windowType == 3 || windowType == 4 || windowType == 5 || windowType == 6) && avgSpeedView != null) {
                    // distance 1 with a pass count shows the distance already covered. 999 gives
                    // "999" in metres, 1500 gives "1,5" in km, and 12000 gives "12" in km.
                    if (point.distance == 1 && point.passCount > 0) {
                        smallIfNeed = "-";
                        disttxt = "" + point.passCount;
                        dist = context.getString(R.string.st_M);
                        if (point.passCount > 1000) {
                            disttxt = String.format(Locale.US, "%.1f", point.passCount / 1000f);
                            dist = context.getString(R.string.st_km);
                        }
                        if (point.passCount > 10000) {
                            disttxt = String.format(Locale.US, "%.0f", point.passCount / 1000f);
                            dist = context.getString(R.string.st_km);
                        }
                        disttxt = disttxt.replace(".", ",");
                    }
                    // A distance over 10 overrides the pass-count text with metres left.
                    if (point.distance > 10) {
                        smallIfNeed = "";
                        disttxt = "" + point.distance;
                        dist = context.getString(R.string.st_M);
                    }
                    // Average speed
                    avgSpeedView.setVisibility(View.VISIBLE);
                    avgSpeedView.setText("~" + String.valueOf(avg_speed));
                }
            } else {
                // Near or at the point with no pass count the text is empty, except that numericId
                // 777 shows the st_Speed string.
                if (point.distance <= 10 && point.passCount <= 0) {
                    disttxt = "";
                    dist = "";
                    if (point.numericId == 777) {
                        String tmp_s = context.getString(R.string.st_Speed);
                        if (tmp_s != null && tmp_s.length() > 0) {
                            disttxt = tmp_s;
                        }
                    }
                    distText.setBackgroundColor(0);
                    distText.setTextColor(dangerColor);
                    distText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if (avgSpeedView != null) avgSpeedView.setVisibility(View.GONE);
                } else {
                    smallIfNeed = "";
                    // A distance of exactly 10 with a pass count matches neither branch, so the
                    // text and unit stay empty.
                    if (point.distance > 10) {
                        disttxt = String.valueOf(point.distance);
                    }
                    if (point.distance < 10) {
                        if (point.passCount > 0) {
                            smallIfNeed = "-";
                            disttxt = "" + point.passCount;
                        }
                    }
                    if (disttxt.length() > 0) dist = context.getString(R.string.st_M);
                    distText.setBackgroundColor(0);
                    distText.setTextColor(dangerColor);
                    distText.setShadowLayer(1.1f, 0.3f, 0.7f, Color.BLACK);
                    if (avgSpeedView != null) avgSpeedView.setVisibility(View.GONE);
                }
            }
            // With prefix "-" and text "350" this gives "<small>-</small>350<small><small>" plus
            // the unit and closing tags, so the prefix and unit render smaller than the number.
            disttxt = "<small>" + smallIfNeed + "</small>" + disttxt;
            disttxt += "<small><small>" + dist + "</small></small>";
            distText.setText(Html.fromHtml(disttxt));
        }
        //---------------------    ALERT SPEED -----------------------------------------------
        int curSpeedColor = Color.GREEN;

        // With a limit of 60: a speed of 60 stays green, 61 to 80 is yellow, and 81 or more is
        // red, because 60 + 20 must be below the speed.
        if (point.speed > 0) {
            curSpeedColor = Color.GREEN;
            if (point.speed < cur_speed) curSpeedColor = Color.YELLOW;
            if ((point.speed + 20) < cur_speed) curSpeedColor = Color.RED;
            // In colour mode 1 the fill uses the same thresholds and keeps the alpha of fillColor.
            // The text becomes near-black on yellow and white otherwise.
            if (colorMode == 1) {
                int alpha = Color.alpha(fillColor);
                int fillnColor = Color.argb(alpha, 0, 255, 0);
                if (point.speed < cur_speed) {
                    fillnColor = Color.argb(alpha, 255, 255, 0);
                    curSpeedColor = Color.rgb(10, 10, 10);
                } else {
                    curSpeedColor = Color.WHITE;
                }
                if ((point.speed + 20) < cur_speed) {
                    fillnColor = Color.argb(alpha, 235, 0, 0);
                    curSpeedColor = Color.WHITE;
                }
                applyBackground(fillnColor);
            }
        } else {
            applyBackground(fillColor);
        }

        if (curSpeedView != null) {
            curSpeedView.setTextColor(curSpeedColor);
            if (speedKmhView != null) {
                speedKmhView.setTextColor(curSpeedColor);
            }
            // Speeds under 5 are hidden together with their unit.
            if (cur_speed >= 5) {
                curSpeedView.setText(String.valueOf(cur_speed));
                if (speedKmhView != null) {
                    speedKmhView.setText(R.string.st_kmh);
                }
            } else {
                curSpeedView.setText("");
                if (speedKmhView != null) {
                    speedKmhView.setText("");
                }
            }
        }

        // Average speed colors
        if (avg_speed > 0 && avgSpeedView != null) {
            int known_color = Color.TRANSPARENT;
            if (point.speed > 0) {
                known_color = Color.GREEN;
                if (point.speed < avg_speed) known_color = Color.YELLOW;
                if ((point.speed + 20) < avg_speed) known_color = Color.RED;
                if (colorMode == 1) known_color = Color.WHITE;
                avgSpeedView.setTextColor(known_color);
            }
        }


        //---------------------    ALERT SPEED LIMIT -----------------------------------------------
        if (speedView != null) {
            // numericId 208 shows its own sign image with no number; otherwise the number sits on
            // the plain sign background, or both are cleared when there is no limit.
            if (point.numericId == 208) {
                speedView.setText("");
                speedBgImage.setImageResource(R.drawable.r208);
            } else {
                if (point.speed > 0) {
                    speedView.setText(String.valueOf(point.speed));
                    speedBgImage.setImageResource(R.drawable.spbkg);
                } else {
                    speedView.setText("");
                    speedBgImage.setImageDrawable(null);
                }
            }
        }
        //------------  Alert title  ---------------------------------------------------------------
        try {
            // The title string is named "rs" plus the label. A missing resource gives id 0, and
            // getString then throws, which the catch logs, so the title keeps its previous text.
            String alertTitleResName = "rs" + point.label;
            if ((point instanceof MovingPoint) && (((MovingPoint) point).suppressed)) {
                alertTitleResName = "rs" + "927";
            }
            int resId = this.context.getResources().getIdentifier(alertTitleResName, "string", this.context.getPackageName());
            String dispnote = context.getString(resId);
            if (radarTitleView != null && dispnote != null && dispnote.length() > 0) {
                // ttl 6 and 7 add a suffix from their own string resources.
                if (point.ttl == 6) dispnote += "-" + context.getString(R.string.st_Sh);
                if (point.ttl == 7) dispnote += "-" + context.getString(R.string.st_Db);
                radarTitleView.setText(dispnote);
            }
        } catch (Exception e) {
            AppLogger.logError(e, 1021, 1031);
        }
        //------------  Update progress view  ---------------------------------------------------------------
        if (distDoneView != null && distRestView != null) {
            try {
                // The bar is split only when both values are over 10 and the count is under the
                // threshold. Threshold 1000 and count 250 give weights 0.75 and 0.25; any other
                // case fills the first part fully.
                if (point.threshold > 10 && point.passCount > 10 && point.threshold > point.passCount) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    float fp = point.threshold - point.passCount;
                    params.weight = fp / point.threshold;
                    distDoneView.setLayoutParams(params);
                    LinearLayout.LayoutParams restParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    restParams.weight = 1f - params.weight;
                    distRestView.setLayoutParams(restParams);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.weight = 1f;
                    distDoneView.setLayoutParams(params);
                    params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.weight = 0f;
                    distRestView.setLayoutParams(params);
                }
                // These backgrounds are expected to be GradientDrawables; a different drawable
                // fails the cast and is only logged.
                GradientDrawable distContour = (GradientDrawable) distRestView.getBackground();
                distContour.setStroke(1, distColor);
                distContour.setColor(distColor);
                if (distIndicator != null) {
                    distContour = (GradientDrawable) distIndicator.getBackground();
                    distContour.setStroke(1, distColor);
                }
            } catch (Exception e) {
                AppLogger.logError(e, 1021, 1031);
            }
        }
        // Highlighted sector of the angle indicator (0..10)
        int sectorId = 10;
        // The signed ratio is squared with its sign kept, scaled by 6 and shifted by 5 to choose
        // one of 11 sectors. A ratio of 0.5 gives 1.5 and sector 6; -0.5 gives sector 4, since the
        // cast cuts toward zero. A ratio of 1 gives 11, which is capped at 10.
        float distanceFalloff = point.angle / point.offset;
        double fProportion = Math.signum(distanceFalloff) * 6.0 * distanceFalloff * distanceFalloff;
        int iProportion = (int) fProportion + 5;
        if (iProportion < 0) iProportion = 0;
        if (iProportion > 10) iProportion = 10;
        sectorId = iProportion;
        if (angleLayout != null) {
            angleLayout.setBackgroundColor(Color.argb(100, 0, 240, 255));
            int resId = 0;
            // Sectors are found by the names ang0 to ang10. The chosen one is bright cyan, its two
            // neighbours are dim cyan and the rest are dark translucent.
            for (int i = 0; i < 11; i++) {
                resId = this.context.getResources().getIdentifier("ang" + i, "id", this.context.getPackageName());
                if (resId > 0) {
                    try {
                        TextView aview = (TextView) rootLayout.findViewById(resId);
                        if (aview != null) {// Цвет сектора
                            int cl = Color.argb(80, 0, 0, 0);
                            if (sectorId == i) {
                                cl = Color.argb(250, 0, 240, 255);
                            } else if (sectorId == (i - 1) || sectorId == (i + 1)) {
                                cl = Color.argb(80, 0, 70, 85);
                            }
                            aview.setBackgroundColor(cl);
                        }
                    } catch (Exception e) {
                        AppLogger.logError(e, 1021, 1041);
                    }
                }
            }
        }
        //------------  Alert description  ---------------------------------------------------------------
        if (radarDescrView != null) {
            // An empty or null note clears the description and, on API 16 and up, hides it.
            if (point.note != null && point.note.length() > 0) {
                radarDescrView.setVisibility(View.VISIBLE);
                radarDescrView.setText(point.note);
            } else {
                radarDescrView.setText("");
                if (Build.VERSION.SDK_INT >= 16) {
                    radarDescrView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Looks for the point whose createdAt equals id (only when id > 0), draws it with updateAlert
     * and returns whether it was found. In type 4 windows the other points fill up to three small
     * slots in list order.
     */
    boolean updateAlertList(ArrayList<TrackedPoint> list, int cur_speed, long id, int avg_speed) {
        boolean result = false;
        //Parse list
        int list_count = 1;
        TrackedPoint selectedPoint = null;
        selectedId = -1;
        for (TrackedPoint point : list) {
            if (id > 0 && point.createdAt == id) {
                selectedId = id;
                selectedPoint = point;
            }
            // Until the match is found selectedId is -1, so only the selected point itself and
            // later points with the same createdAt are skipped.
            if (point.createdAt == selectedId) continue;
            if (windowType == 4) {
                TextView distText_ = null;
                ImageView iconRadar = null;
                // The slot counter only advances when that slot's views exist and filling it does
                // not throw. Points past the third slot are ignored.
                if (list_count == 1) {
                    distText_ = distText1;
                    iconRadar = radarIcon1;
                }
                if (list_count == 2) {
                    distText_ = distText2;
                    iconRadar = radarIcon2;
                }
                if (list_count == 3) {
                    distText_ = distText3;
                    iconRadar = radarIcon3;
                }
                if (distText_ != null && iconRadar != null) {
                    try {
                        distText_.setText("" + point.distance + context.getString(R.string.st_M));
                        distText_.setTextColor(dangerColor);
                        String alertResName = "r" + point.label;
                        int resId = this.context.getResources().getIdentifier(alertResName, "drawable", this.context.getPackageName());
                        // Without a matching drawable the slot keeps whatever icon and visibility
                        // it already had.
                        if (iconRadar != null && resId > 0) {
                            iconRadar.setImageResource(resId);
                            iconRadar.setVisibility(View.VISIBLE);
                        }
                        list_count++;
                    } catch (Exception e) {
                        AppLogger.logError(e, 1021, 1011);
                    }
                }
            }
        }
        if (windowType == 4) {
            // Clears the slots that were not filled this time, e.g. with two extra points
            // list_count is 3 and only slot 3 is cleared.
            for (int j = 3; j >= list_count; j--) {
                TextView distText_ = null;
                ImageView iconRadar = null;
                if (j == 1) {
                    distText_ = distText1;
                    iconRadar = radarIcon1;
                }
                if (j == 2) {
                    distText_ = distText2;
                    iconRadar = radarIcon2;
                }
                if (j == 3) {
                    distText_ = distText3;
                    iconRadar = radarIcon3;
                }
                if (distText_ != null) distText_.setText("");
                if (iconRadar != null) iconRadar.setVisibility(View.INVISIBLE);
            }
        }
        if (selectedPoint != null) {
            updateAlert(selectedPoint, cur_speed, avg_speed);
            result = true;
        }
        return result;
    }

    /**
     * The reverse of getSize: an unrotated window returns its height, size*sizeMultiplier
     * truncated, and a rotated one returns size.
     */
    int getBaseSize() {
        int initialSize = size;
        if (slideSide == 0) initialSize *= sizeMultiplier;
        return initialSize;
    }

    /**
     * Sets the width to the size clamped to minSize and the height to size times the multiplier.
     * For rotated windows it adds a margin equal to the change from lastSize on the rotated axis,
     * using the unclamped value s.
     */
    int setSize(int s) {
        size = s;
        if (size <= minSize) size = minSize;
        // create new LayoutParams for the new size
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, (int) (size * sizeMultiplier));
        // From lastSize 200 to 250 with multiplier 0.61, a positive side gives leftMargin 30 (30.5
        // cut down) and a negative side gives topMargin 50.
        if (slideSide > 0) params.leftMargin = (int) ((s - lastSize) * sizeMultiplier);
        if (slideSide < 0) params.topMargin = s - lastSize;
        if (rootLayout != null) rootLayout.setLayoutParams(params);
        return size;
    }

    View getView() {
        return rootLayout;
    }

    /**
     * Loads the round or the rectangular background shape for this window type, fills it with the
     * given colour and draws the border with borderColor.
     */
    @SuppressLint("NewApi")
    public void applyBackground(int color) {
        //Apply background
        try {
            GradientDrawable shape = null;
            if (Build.VERSION.SDK_INT < 21) {
                shape = (GradientDrawable) context.getResources().getDrawable(this.windowType == 6 ? R.drawable.winrbg : R.drawable.winbg);
            } else {
                shape = (GradientDrawable) context.getResources().getDrawable(this.windowType == 6 ? R.drawable.winrbg : R.drawable.winbg, null);
            }
            if (shape != null) {
                shape.setColor(color);
                // The border grows with size but is kept in 2..5 pixels: 200 gives 1, which is
                // raised to 2; 620 gives 4; 1030 gives 6, which is capped at 5.
                int stroke = size / 155;
                if (stroke < 2) stroke = 2;
                if (stroke > 5) stroke = 5;
                shape.setStroke(stroke, borderColor);
                // The helper that attaches the background is chosen by API level 16.
                if (Build.VERSION.SDK_INT < 16) {
                    ColorPickerDialog.setBackgroundLegacy(rootLayout, shape);
                } else {
                    ColorPickerDialog.setBackgroundModern(rootLayout, shape);
                }
            }
        } catch (Exception e) {
            AppLogger.logError(e, 9999, 1063);
        }
    }
}
