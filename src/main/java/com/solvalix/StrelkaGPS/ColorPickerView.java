/*
 * Builds a color picker as a vertical layout: an alpha slider, a saturation/value square and a hue
 * slider share the top 80% of the height, and a row with old and new swatches and an eight-digit
 * hex field fills the bottom 20%. The chosen color lives in the outer class's hue, saturation,
 * value and alpha fields, which every panel reads when drawing and writes from touch. Touches,
 * setColor and typed hex all funnel into refreshViews, which rebuilds the ARGB color, invalidates
 * the panels, paints the new swatch and, unless the change came from the hex field, rewrites the
 * hex text. Each panel computes its drawing rectangles in onSizeChanged, which has to run before
 * it draws or handles touch. onMeasure sizes the picker from the screen's display metrics rather
 * than from the parent's measure specs.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The outer view owns all picker state; the panels are inner, non-static classes so they read and
 * write its hue, saturation, value and alpha fields and share its paints directly.
 */
public class ColorPickerView extends LinearLayout {

    /**
     * Screen density, set at the start of buildLayout before any paint or panel is created; the
     * panels scale strokes, indicators and checker tiles by it.
     */
    float density = 1.0F;
    /**
     * Last ARGB color built from the HSV fields and alpha, rewritten by refreshViews and
     * getColorString.
     */
    int color;
    /**
     * Picker width in pixels, computed in onMeasure; the swatch and label sizes are fractions of
     * it.
     */
    int size = 0;

    // Outline of the hue and alpha slider indicators.
    Paint outlinePaint;

    // Fills the background behind each panel.
    Paint backgroundPaint;

    // Swatches of the old and the new color.
    LinearLayout oldColorSwatch;
    LinearLayout newColorSwatch;
    TextView arrowLabel;

    /**
     * Gray fill drawn behind the hue and alpha panels through the shared backgroundPaint.
     */
    int backgroundColor = Color.GRAY;

    // Gap between a panel's background and its content.
    float inset = 2;

    // Used to display numerical values of the selected colour.
    TextView hashLabel;
    /**
     * Holds the color as eight hex digits, alpha first, without the leading #, which the label
     * before it shows.
     */
    EditText hexInput;

    // The various panels that make up the ColorPickerView.
    LinearLayout previewRow;
    SaturationPanel saturationPanel;
    HuePanel hueSlider;
    AlphaPanel alphaSlider;

    LinearLayout saturationLayout;
    LinearLayout hueLayout;
    LinearLayout alphaLayout;

    /**
     * Only a code constructor exists; it builds the whole view tree and the paints, so the
     * swatches, hexInput and panels exist before any callback runs.
     */
    public ColorPickerView(Context context) {
        super(context);
        buildLayout(context);
    }

    /**
     * Splits an ARGB color into alpha and HSV, stores them as the picker state and redraws;
     * isTextInputChange says whether the hex field is rewritten. Example: 0x80FF0000 gives alpha
     * 128, hue 0, saturation 1 and value 1.
     */
    private void applyColor(int color, boolean isTextInputChange) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int blue = Color.blue(color);
        int green = Color.green(color);

        float[] hsvResult = new float[3];
        Color.RGBToHSV(red, green, blue, hsvResult);
        this.alpha = alpha;
        hue = hsvResult[0];
        saturation = hsvResult[1];
        value = hsvResult[2];

        refreshViews(isTextInputChange);
    }

    /**
     * Renders the picker, panels included, through a software layer; the TargetApi annotation
     * marks the call as API 11 and up, which buildLayout checks before calling it.
     */
    @TargetApi(11)
    private void enableSoftwareLayer() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Moves focus off the hex field when a panel is touched, so the hex text that refreshViews
     * then writes is ignored by the text watcher, which only reacts while the field has focus.
     */
    void takeFocus() {
        this.requestFocus();
    }

    /**
     * Sets both the current and the starting color: applyColor with true writes the hex text and
     * the new swatch, then the old swatch gets the same color, so the two match until the user
     * changes something.
     */
    public void setColor(int color) {
        applyColor(color, true);
        oldColorSwatch.setBackgroundColor(color);
    }

    void buildLayout(Context context) {
        // density has to be set here, before the panels and paints below, whose stroke widths and
        // sizes use it.
        density = getContext().getResources().getDisplayMetrics().density;
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        int h = getContext().getResources().getDisplayMetrics().heightPixels;
        // Truncates density to whole pixels per unit, so on a 2.625 density screen each dp-based
        // padding below uses 2 pixels per unit.
        int dp = (int) density; // to double, triple, etc 1dp

        // Needed for key events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        // With a weight sum of 1, the pickers row (weight 0.8) takes 80% of the height and the
        // preview holder (weight 0.2) the remaining 20%.
        setWeightSum(1);
        setOrientation(VERTICAL);

        // The top level container to hold the saturation panel, alpha and hue sliders.
        LinearLayout pickersContainer = new LinearLayout(context);
        LayoutParams pickersContainerLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.8f);
        pickersContainer.setLayoutParams(pickersContainerLayoutParams);
        pickersContainer.setPadding(dp * 2, dp * 2, dp * 2, dp * 2);
        this.addView(pickersContainer);

        // Make a dummy layout to hold padding around the alpha panel.
        LinearLayout dummyA = new LinearLayout(context);
        // Weights 0.2, 0.6 and 0.2 split the pickers row so the alpha and hue sliders each get a
        // fifth of the width and the saturation square three fifths.
        LinearLayout.LayoutParams layoutA = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
        dummyA.setLayoutParams(layoutA);
        dummyA.setPadding(dp * 5, dp * 5, dp * 5, dp * 5);
        pickersContainer.addView(dummyA);

        // Make the layout that will hold the alpha slider.
        alphaLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutA2 = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
        alphaLayout.setLayoutParams(layoutA2);
        dummyA.addView(alphaLayout);

        // Create The AlphaSlider.
        alphaSlider = new AlphaPanel(context);
        alphaLayout.addView(alphaSlider);

        // Make a dummy layout to hold padding around the color gradient panel.
        LinearLayout dummyB = new LinearLayout(context);
        LinearLayout.LayoutParams layoutB = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f);
        dummyB.setLayoutParams(layoutB);
        dummyB.setPadding(dp * 5, dp * 5, dp * 5, dp * 5);
        pickersContainer.addView(dummyB);

        // Make the layout that will hold the color gradient panel.
        saturationLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutB2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        saturationLayout.setLayoutParams(layoutB2);
        dummyB.addView(saturationLayout);

        // Create The SaturationPanel (square area with gradient on it).
        saturationPanel = new SaturationPanel(context);
        saturationLayout.addView(saturationPanel);

        // Make a dummy layout to hold padding around the hue slider.
        LinearLayout dummyC = new LinearLayout(context);
        LinearLayout.LayoutParams layoutC = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 0.2f);
        dummyC.setLayoutParams(layoutC);
        dummyC.setPadding(dp * 5, dp * 5, dp * 5, dp * 5);
        pickersContainer.addView(dummyC);

        // Make the layout that will hold the hue slider.
        hueLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutC2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        hueLayout.setLayoutParams(layoutC2);
        dummyC.addView(hueLayout);

        // Create The huePicker.
        hueSlider = new HuePanel(context);
        hueLayout.addView(hueSlider);

        // Add a dummy view to separate the saturation panel, alpha and hue sliders from
        // the swatch and the text inputs.
        LinearLayout dummyD = new LinearLayout(context);
        LinearLayout.LayoutParams layoutD = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 0.2f);
        dummyD.setLayoutParams(layoutD);
        dummyD.setPadding(dp * 3, dp * 3, dp * 3, dp * 3);
        addView(dummyD);

        // The row that contains the color swatches and the hex color text boxes.
        previewRow = new LinearLayout(context);
        LinearLayout.LayoutParams layoutD2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        previewRow.setLayoutParams(layoutD2);
        previewRow.setPadding(dp * 3, dp * 3, dp * 3, dp * 3);
        previewRow.setGravity(Gravity.CENTER_VERTICAL);
        dummyD.addView(previewRow);

        // The old and new color swatches.
        oldColorSwatch = new LinearLayout(context);
        previewRow.addView(oldColorSwatch);
        arrowLabel = new TextView(context);
        arrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        arrowLabel.setTextColor(Color.WHITE);
        arrowLabel.setText("->");
        arrowLabel.setGravity(Gravity.CENTER);
        previewRow.addView(arrowLabel);
        newColorSwatch = new LinearLayout(context);
        previewRow.addView(newColorSwatch);

        // Add some text labels to the hex color text inputs.
        hashLabel = new TextView(context);
        hashLabel.setText("#");
        hashLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        hashLabel.setGravity(Gravity.RIGHT);
        previewRow.addView(hashLabel);

        // Hex color text inputs.
        hexInput = new EditText(context);
        hexInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        previewRow.addView(hexInput);

        // A listener for text events (turns into a hex color entered).
        hexInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Accepts text only while the field has focus and holds exactly eight characters,
            // parsed as #AARRGGBB; shorter, longer or non-hex text leaves the color unchanged.
            // Typing 80FF0000, for example, yields half-transparent red.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                int parsedColor = 0;
                boolean inputOk = false;

                // When the field lacks focus, as after a panel touch calls takeFocus, the text was
                // set by refreshViews; skipping it avoids feeding that text back into applyColor.
                if (hexInput.hasFocus()) {
                    if (s.length() == 8) {
                        try {
                            // Color.parseColor throws IllegalArgumentException for non-hex digits,
                            // which the catch turns into rejected input.
                            parsedColor = Color.parseColor("#" + s);
                            inputOk = true;
                        } catch (Exception e) {
                            inputOk = false;
                        }
                    } else {
                        inputOk = false;
                    }
                }
                if (inputOk) {
                    // Passing false keeps refreshViews from rewriting the text being typed, which
                    // would otherwise retrigger this watcher while the field still has focus.
                    applyColor(parsedColor, false);
                }
            }
        });

        // One background paint is shared by all three panels; each onDraw sets its color before
        // drawing its outer rectangle.
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStrokeWidth(density);

        // White 2dp anti-aliased stroke used for the hue and alpha slider indicators.
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(2 * density);
        outlinePaint.setAntiAlias(true);


        // setLayerType only exists from Honeycomb on, so older devices skip the software layer.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            enableSoftwareLayer();
        }
    }

    /**
     * Central update path for touches, setColor and hex input: rebuilds color from the HSV state
     * and alpha, optionally rewrites the hex text, then redraws.
     */
    void refreshViews(boolean isTextInputChange) {
        // Using HSVToColor.
        // In order to get the right alpha value.
        // Create an array with the hsv values.
        float[] hsv = new float[3];
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        color = Color.HSVToColor(alpha, hsv);

        if (isTextInputChange) {
            // Writes eight uppercase hex digits in AARRGGBB order, so 0x80FF0000 becomes 80FF0000.
            hexInput.setText(String.format("%02X%02X%02X%02X", Color.alpha(color),
                    Color.red(color), Color.green(color), Color.blue(color)));
        }

        // All three panels are redrawn because the saturation square depends on hue and the alpha
        // slider's gradient on hue, saturation and value.
        if (this.hueSlider != null) {
            this.hueSlider.invalidate();
        }
        if (saturationPanel != null) {
            saturationPanel.invalidate();
        }
        if (alphaSlider != null) {
            alphaSlider.invalidate();
        }
        // The new swatch always follows the current color, while the old swatch keeps whatever
        // setColor last set.
        newColorSwatch.setBackgroundColor((int) color);

    }

    /**
     * Get the currently selected color.
     */
    public int getColor() {
        // Computes the color from the state without touching the color field or any view.
        float[] hsv = new float[3];
        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = value;
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Gives the same color as getColor, also stores it in color, and formats it as #AARRGGBB, so
     * opaque black is #FF000000.
     */
    public String getColorString() {
        color = Color.HSVToColor(alpha, new float[]{hue, saturation, value});
        return String.format("#%02X%02X%02X%02X", Color.alpha(color),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes the picker from the screen, ignoring the measure specs: on a 1080 by 1920 screen
        // size is 831 and the height 831 / 1.3 = 639.
        int w = getContext().getResources().getDisplayMetrics().widthPixels;
        int h = getContext().getResources().getDisplayMetrics().heightPixels;
        if (w >= h) size = (int) (h * 0.77f); else size = (int) (w * 0.77f);
        // Width is 77% of the smaller screen side, height is width / 1.3.
        int calculateHeight = (int) (size / 1.3f);
        this.setMeasuredDimension(size, calculateHeight);
        // Replaces the view's own layout params with FrameLayout params of that fixed size.
        this.setLayoutParams(new FrameLayout.LayoutParams(size, calculateHeight));
        // Swatches are a fifth of size wide and a tenth tall, 166 by 83 pixels for size 831; the
        // arrow and # labels are sized from size the same way.
        oldColorSwatch.setLayoutParams(new LinearLayout.LayoutParams((int) (size / 5.f), (int) (size / 10.f)));
        newColorSwatch.setLayoutParams(new LinearLayout.LayoutParams((int) (size / 5.f), (int) (size / 10.f)));
        arrowLabel.setLayoutParams(new LinearLayout.LayoutParams((int) (size / 9.f), (int) (size / 10.f)));
        hashLabel.setLayoutParams(new LinearLayout.LayoutParams((int) (size / 12.f), (int) (size / 11.f)));
        // The LinearLayout measure pass then measures the children, using the layout params just
        // set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Picker state shared by every panel; the defaults describe opaque black, with hue 360 placing
     * the hue indicator at the top of its slider.
     */
    private float hue = 360;
    private float saturation = 0.0f;
    private float value = 0.0f;
    private int alpha = 255;

    /**
     * Square where x picks saturation from 0 at the left to 1 at the right and y picks value from
     * 1 at the top to 0 at the bottom, for the current hue.
     */
    private class SaturationPanel extends View {

        /**
         * Position of the ACTION_DOWN that began the current gesture, or null when none is active;
         * hit tests use it rather than the current finger position.
         */
        private Point touchPoint = null;

        // Background
        RectF outerRect;
        float margin = 0;
        RectF innerRect;

        // Paint for the saturation/value gradient.
        Paint fillPaint;

        // Paint for the thing that shows which color is selected in the
        // saturation gradient panel.
        Paint strokePaint;

        /**
         * Drawn behind the square instead of the outer backgroundColor; both are gray.
         */
        int backdropColor = Color.GRAY;

        public SaturationPanel(Context context) {
            this(context, null);
        }

        public SaturationPanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SaturationPanel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        // Converts a color saturation/value into a pixel position.
        private Point saturationValueToPoint(float saturation, float value) {

            // Example: innerRect starting at (2, 2) with width 400 and height 300, saturation 0.5
            // and value 0.25 give the point (202, 227).
            RectF r = innerRect;

            float height = r.height();
            float width = r.width();

            Point p = new Point();
            p.x = (int) (saturation * width + r.left);
            p.y = (int) ((1 - value) * height + r.top);

            return p;
        }

        /**
         * Only a gesture that began inside innerRect changes the state; the values then come from
         * the current event position, clamped to the square, so dragging past an edge pins
         * saturation or value at 0 or 1.
         */
        private boolean updateFromTouch(MotionEvent event) {
            if (touchPoint == null) {
                return false;
            }
            int x = touchPoint.x;
            int y = touchPoint.y;
            if (innerRect.contains(x, y)) {
                float[] result = pointToSaturationValue(event.getX(), event.getY());

                saturation = result[0];
                value = result[1];

                return true;
            }
            return false;
        }

        // Converts pixel values into saturation and value values.
        private float[] pointToSaturationValue(float x, float y) {

            // Clamps to innerRect, then scales; with left 2, top 2, width 400 and height 300, a
            // touch at (102, 500) gives x offset 100 and y pinned to 300, so saturation 0.25 and
            // value 0.
            RectF rect = innerRect; // Get the bounding box
            float result[] = new float[2];

            float width = rect.width();
            float height = rect.height();

            if (x < rect.left) {
                x = 0;
            } else if (x > rect.right) {
                x = width;
            } else {
                x = x - rect.left;
            }

            if (y < rect.top) {
                y = 0;
            } else if (y > rect.bottom) {
                y = height;
            } else {
                y = y - rect.top;
            }

            // Calculate the saturation and value.
            result[0] = 1.f / width * x;
            result[1] = 1.f - 1.f / height * y;

            return result;
        }

        /**
         * Runs from the constructor, after buildLayout has set density, so the marker stroke is
         * 2dp wide.
         */
        void initPaints() {
            fillPaint = new Paint();
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(2 * density);
            strokePaint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // innerRect and outerRect come from onSizeChanged, so drawing relies on a size having
            // been set first.
            RectF rect = innerRect;

            backgroundPaint.setColor(backdropColor);
            canvas.drawRect(outerRect, backgroundPaint);

            // The vertical white-to-black gradient multiplied by the horizontal white-to-pure-hue
            // gradient gives white at the top left, the full hue at the top right and black along
            // the bottom, matching saturationValueToPoint.
            LinearGradient shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, Color.WHITE,
                    0xFF000000, TileMode.CLAMP);
            // Pure hue at full saturation and value; the shaders are rebuilt on every draw so they
            // follow hue changes.
            int rgb = Color.HSVToColor(new float[]{hue, 1f, 1f});

            LinearGradient shader2 = new LinearGradient(rect.left, rect.top, rect.right, rect.top, Color.WHITE, rgb,
                    TileMode.CLAMP);

            ComposeShader compShader = new ComposeShader(shader, shader2, PorterDuff.Mode.MULTIPLY);

            fillPaint.setShader(compShader);
            canvas.drawRect(rect, fillPaint);

            Point p = saturationValueToPoint(saturation, value);

            // Three concentric 2dp rings, black, white and black, keep the marker visible on both
            // light and dark parts of the square.
            strokePaint.setColor(0xFF000000);
            canvas.drawCircle(p.x, p.y, 10 * density, strokePaint);

            strokePaint.setColor(0xFFffffff);
            canvas.drawCircle(p.x, p.y, 9 * density, strokePaint);

            strokePaint.setColor(0xFF000000);
            canvas.drawCircle(p.x, p.y, 8 * density, strokePaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Recomputes both rectangles for the new size; innerRect is outerRect shrunk by inset
            // pixels on every side, so a 400 by 300 view without padding gets innerRect from (2,
            // 2) to (398, 298).
            outerRect = new RectF();
            outerRect.left = (margin + getPaddingLeft());
            outerRect.right = (w - margin - getPaddingRight());
            outerRect.top = (margin + getPaddingTop());
            outerRect.bottom = (h - margin - getPaddingBottom());

            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset,
                    outerRect.bottom - inset);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down records the gesture start and move updates; up clears touchPoint before calling
            // updateFromTouch, which then returns false, so the release itself changes nothing and
            // goes to super.
            boolean update = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = updateFromTouch(event);
                    break;
            }

            if (update) {
                // Focus leaves the hex field before refreshViews writes it, so its text watcher
                // does not parse the new text.
                takeFocus();
                refreshViews(true);
                return true;
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Vertical hue slider with 360 at the top and 0 at the bottom; touching it sets the outer hue.
     */
    private class HuePanel extends View {

        private Point touchPoint = null;

        /**
         * Hue gradient, built lazily in onDraw and cleared in onSizeChanged because its end points
         * depend on innerRect.
         */
        Shader shader;

        // Background
        RectF outerRect;
        float margin = 0;
        RectF innerRect;

        Paint fillPaint; // Paint for the hue gradient

        public HuePanel(Context context) {
            this(context, null);
        }

        public HuePanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public HuePanel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
        }

        /**
         * Example: with innerRect top 2 and height 300, hue 90 gives y = 300 - 75 + 2 = 227; x is
         * the left edge.
         */
        private Point hueToPoint(float hue) {
            RectF rect = innerRect;
            float height = rect.height();

            Point p = new Point();

            /*
             * When converting hue to y coordinate, 360 is mapped at the top, 0
             * is mapped at the bottom
             */
            p.y = (int) (height - (hue * height / 360) + rect.top);
            p.x = (int) rect.left;
            return p;
        }

        /**
         * As in the saturation panel, the gesture must start inside innerRect; the hue then
         * follows the current y, clamped to the slider.
         */
        private boolean updateFromTouch(MotionEvent event) {
            if (touchPoint == null) {
                return false;
            }
            int x = touchPoint.x;
            int y = touchPoint.y;
            if (innerRect.contains(x, y)) {
                float hue = yToHue(event.getY());
                ColorPickerView.this.hue = hue;
                return true;
            }
            return false;
        }

        /**
         * Inverse of hueToPoint: with top 2 and height 300, y 152 gives offset 150 and hue 180; a
         * y above the slider gives 360 and one below gives 0.
         */
        private float yToHue(float y) {
            RectF rect = innerRect;
            float height = rect.height();

            // Bring the y coordinate back to be inside
            // the slider rectangle
            if (y < rect.top) {
                y = 0f;
            } else if (y > rect.bottom) {
                y = height;
            } else {
                y = y - rect.top;
            }

            return 360.f - (y * 360.f / height);
        }

        /**
         * Lists 361 fully saturated colors from hue 360 down to 0, so index 0 sits at the top of
         * the gradient, matching hueToPoint; a null positions array spaces them evenly.
         */
        private int[] buildHueColorArray() {

            int[] hue = new int[361];

            int count = 0;
            for (int i = hue.length - 1; i >= 0; i--, count++) {
                hue[count] = Color.HSVToColor(new float[]{i, 1f, 1f});
            }

            return hue;
        }

        void initPaints() {
            fillPaint = new Paint();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            RectF rect = innerRect;

            // Draw the background.
            backgroundPaint.setColor(backgroundColor);
            canvas.drawRect(outerRect, backgroundPaint);

            // Built on the first draw after a size change from innerRect at that time and reused
            // afterwards.
            if (shader == null) {
                shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, buildHueColorArray(), null,
                        TileMode.CLAMP);

                fillPaint.setShader(shader);
            }

            canvas.drawRect(rect, fillPaint);

            // Draw the indicator.

            float rectHeight = 4 * density;

            Point p = hueToPoint(hue);

            // The indicator is a rounded outline 8dp tall centred on the hue's y, reaching 4dp
            // past innerRect on each side.
            RectF r = new RectF();
            r.left = rect.left - 4 * density;
            r.right = rect.right + 4 * density;
            r.top = p.y - rectHeight;
            r.bottom = p.y + rectHeight;

            canvas.drawRoundRect(r, 2 * density, 2 * density, outlinePaint);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Dropping the shader makes onDraw rebuild it for the new innerRect.
            shader = null;
            outerRect = new RectF();
            // outerRect is pulled in 4dp on the left and right so the indicator, which overhangs
            // innerRect by 4dp, stays inside the view.
            outerRect.left = (margin + getPaddingLeft() + 4 * density);
            outerRect.right = (w - margin - getPaddingRight() - 4 * density);
            outerRect.top = (margin + getPaddingTop());
            outerRect.bottom = (h - margin - getPaddingBottom());

            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset,
                    outerRect.bottom - inset);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Same gesture handling as the saturation panel: only events that follow a down inside
            // the slider change the hue.
            boolean update = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = updateFromTouch(event);
                    break;
            }

            if (update) {
                takeFocus();
                refreshViews(true);
                return true;
            }

            return super.onTouchEvent(event);
        }
    }

    /**
     * Vertical alpha slider over a checkerboard, opaque at the top and transparent at the bottom;
     * touching it sets the outer alpha.
     */
    private class AlphaPanel extends View {

        private Point touchPoint = null;

        Shader shader;
        String label;

        // Checkerboard paints.
        private Paint darkPaint, lightPaint;
        Paint fillPaint;
        // Paint for labels.
        Paint labelPaint;

        RectF outerRect;
        float margin = 0;
        RectF innerRect;

        public AlphaPanel(Context context) {
            this(context, null);
        }

        public AlphaPanel(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public AlphaPanel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initPaints();
            label = "";
        }

        // Convert the y coordinate into alpha from 0 to 255
        private int yToAlpha(float y) {

            // Example: height 300 and an offset of 150 give 150 * 255 / 300 = 127.5, truncated to
            // 127, so alpha 128; the top gives 255 and the bottom 0.
            RectF rect = innerRect;
            float height = rect.height();

            // Adjust y value to be within slider bounds.
            if (y < rect.top) {
                y = 0f;
            } else if (y > rect.bottom) {
                y = height;
            } else {
                y = y - rect.top;
            }

            int alpha = 255 - ((int) (y * 255 / height));
            return alpha;
        }

        /**
         * Inverse of yToAlpha: with top 2 and height 300, alpha 128 gives y = 300 - 150.6 + 2,
         * truncated to 151.
         */
        private Point alphaToPoint(int alpha) {
            RectF rect = innerRect;
            float height = rect.height();

            Point p = new Point();

            /*
             * When converting alpha to y coordinate, 255 is mapped at the top, 0
             * is mapped at the bottom
             */
            p.y = (int) (height - (alpha * height / 255) + rect.top);
            p.x = (int) rect.left;

            return p;
        }

        /**
         * Alpha follows the current y, clamped to the slider, only for gestures that began inside
         * innerRect.
         */
        private boolean updateFromTouch(MotionEvent event) {
            if (touchPoint == null) {
                return false;
            }
            int x = touchPoint.x;
            int y = touchPoint.y;
            if (innerRect.contains(x, y)) {
                int alpha = yToAlpha(event.getY());
                ColorPickerView.this.alpha = alpha;
                return true;
            }
            return false;
        }

        /**
         * The two checker paints give alternating white and light gray tiles behind the alpha
         * gradient.
         */
        void initPaints() {
            fillPaint = new Paint();

            labelPaint = new Paint();
            labelPaint.setColor(0xFF1C1C1C);
            labelPaint.setTextSize(14 * density);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Align.CENTER);
            labelPaint.setFakeBoldText(true);

            darkPaint = new Paint();
            lightPaint = new Paint();

            lightPaint.setColor(Color.WHITE);
            darkPaint.setColor(0xFFC0C0C0);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // draw alpha checker board
            int rectangleSize = (int) (10 * density);
            // Tiles are 10dp squares, so at density 2 a 60 by 300 pixel slider needs 3 by 15
            // tiles.
            RectF rect = innerRect;

            // Draw the background.
            backgroundPaint.setColor(backgroundColor);
            canvas.drawRect(outerRect, backgroundPaint);

            // Number of lines.
            int lineHor = (int) (Math.ceil((rect.width() / (float) rectangleSize)));
            int lineVer = (int) (Math.ceil((rect.height() / (float) rectangleSize)));

            // The checkerboard is painted into a bitmap the size of innerRect, truncated to whole
            // pixels, then drawn into innerRect; the loops run one tile past the counts, and tiles
            // beyond the bitmap edge fall outside it.
            Bitmap bitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas2 = new Canvas(bitmap);

            Rect r = new Rect();
            boolean contrast = true;
            // Each row starts with the opposite tile of the row above and tiles alternate along
            // the row; x counts rows and y columns.
            for (int x = 0; x <= lineVer; x++) {

                boolean contrast2 = contrast;
                for (int y = 0; y <= lineHor; y++) {
                    r.top = x * rectangleSize;
                    r.left = y * rectangleSize;
                    r.bottom = r.top + rectangleSize;
                    r.right = r.left + rectangleSize;
                    canvas2.drawRect(r, contrast2 ? lightPaint : darkPaint);

                    contrast2 = !contrast2;
                }
                contrast = !contrast;
            }

            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, null, rect, paint);

            // Could avoid recreating the shader over and over.
            float[] hsv = {hue, saturation, value};
            // The gradient runs from the current color fully opaque at the top to the same color
            // with alpha 0 at the bottom, so the checkerboard shows through more towards the
            // bottom.
            int color = Color.HSVToColor(hsv);
            int acolor = Color.HSVToColor(0, hsv);

            shader = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, color, acolor, TileMode.CLAMP);
            fillPaint.setShader(shader);

            canvas.drawRect(rect, fillPaint);

            float rectHeight = 4 * density;

            // Indicator drawn like the hue slider's: an 8dp rounded outline centred on the alpha's
            // y.
            Point p = alphaToPoint(alpha);

            RectF r2 = new RectF();
            r2.left = rect.left - 4 * density;
            r2.right = rect.right + 4 * density;
            r2.top = p.y - rectHeight;
            r2.bottom = p.y + rectHeight;

            canvas.drawRoundRect(r2, 2 * density, 2 * density, outlinePaint);

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Same layout as the hue panel: 4dp side margins leave room for the overhanging
            // indicator, and innerRect sits inset pixels inside outerRect.
            outerRect = new RectF();
            outerRect.left = (margin + getPaddingLeft() + 4 * density);
            outerRect.right = (w - margin - getPaddingRight() - 4 * density);
            outerRect.top = (margin + getPaddingTop());
            outerRect.bottom = (h - margin - getPaddingBottom());

            innerRect = new RectF(outerRect.left + inset, outerRect.top + inset, outerRect.right - inset,
                    outerRect.bottom - inset);


        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Down, move and up are handled as in the other panels; a successful update moves
            // focus off the hex field before refreshing.
            boolean update = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new Point((int) event.getX(), (int) event.getY());
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    update = updateFromTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                    touchPoint = null;
                    update = updateFromTouch(event);
                    break;
            }

            if (update) {

                takeFocus();
                refreshViews(true);
                return true;
            }
            return super.onTouchEvent(event);
        }
    }


}
