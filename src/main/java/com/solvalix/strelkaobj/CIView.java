/*
 * A circular dial view with two modes chosen by the mode attribute. In gauge mode it draws a
 * speedometer: a 270° scale with ticks, a needle, a progress arc and, when an alert speed is set,
 * green/yellow/red bands and a red-ringed badge. In image mode the needle shows the largest of
 * four values on an RPM scale. That mode also draws a centre picture and up to four small icons
 * placed on the scale, or an inflated overlay of time and averages when there is no picture.
 * onMeasure sets centre and radius and calls recalculate, which reloads stroke and flag settings
 * from shared preferences and derives every size. The setters store state and invalidate, and
 * onDraw paints from that state.
 */
package com.solvalix.strelkaobj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import android.support.v7.widget.AppCompatTextView;

import com.solvalix.StrelkaGPS.AppLogger;
import com.solvalix.StrelkaGPS.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;


/**
 * Every size is derived from radius in recalculate, so nothing is drawn at a useful size until the
 * first onMeasure has run.
 */
public class CIView extends View
{
	/**
	 * Compared with the value of the mode attribute read in init; any other value behaves like
	 * gauge mode for drawing but inflates no overlay.
	 */
	public static int MODE_GAUGE = 0; //speedometer
	public static int MODE_IMAGE = 1; //rpm+image

	/**
	 * setSpeed clamps speed into 0..MAX_SPEED, and the alert bands convert speeds to angles
	 * against it.
	 */
	public static int MAX_SPEED = 170; //170; максимальная скорость = 170 км/ч
	public static int TICK_STEP = 20; // шаг отметок на шкале спидометра
	public static int MAX_RPM = 1100; // максимальное значение шкалы оборотов
	public static int TICK_STEP_RPM = 200; // шаг отметок на шкале оборотов
	/**
	 * Arcs start at SWEEP_ANGLE / 2 = 135° (Android measures clockwise from 3 o'clock), so the
	 * scale runs from lower-left over the top to lower-right, leaving a 90° gap at the bottom
	 * where the value text sits.
	 */
	public static int SWEEP_ANGLE = 270; // угол развора (дуги) циферблата

	/**
	 * Each key gets prefKeySuffix appended, so several dials in one app keep separate settings in
	 * the same default preferences.
	 */
	public static String keyPointerStroke = "ci_PointerStroke", keyScaleStroke = "ci_ScaleStroke", keyRgbStroke = "ci_RGBStroke" , keyFlags = "ci_Flags";
	/**
	 * Bits of flags: HIGHLIGHT draws the value text in the accent colour, MARK colours the speed
	 * text by how far it is over the alert speed.
	 */
	public static int FLAG_HIGHLIGHT = 1, FLAG_MARK = 2;

	SharedPreferences prefs;

	private String prefKeySuffix = "";
	/**
	 * The strokes are multipliers on radius-based widths. pointerStroke scales the needle,
	 * scaleStroke the accent arc, and rgbStroke is the fraction of the arc width taken by the
	 * alert bands. density is floored at 1 and used only for the dash pattern.
	 */
	private float pointerStroke = 1.0f, scaleStroke = 1.35f, rgbStroke = 0.55f, density = 1.0f;



	/**
	 * The index suffixes are offset: indicatorId0..2 hold the ids behind indicatorBitmap1..3.
	 * indicatorBitmap0 comes from the centre picture and is placed at value0.
	 */
	private int mode = MODE_GAUGE, tickLength = 30, smallTextSize, alertSpeed, speed, flags = 0, maxValue, alertTextSize, labelTextSize,
			indicatorSize, value0, indicatorId0, value1, indicatorId1, value2, indicatorId2, value3,
			speedTextSize, alertInset, alertRadius, scaleRadius, arcRadius,
			centerBitmapSize, centerBitmapId, innerRadius;
	private boolean showArc;
	private String speedUnitText, imageLabelText;

	/**
	 * Set in onMeasure (centre, radius) and recalculate (dialRadius, overlay top-left); onDraw and
	 * drawIndicator read them.
	 */
	private int centerX, centerY, radius, dialRadius, overlayX, overlayY;
	private long timeMillis = 0L;
	private double avgValue = 0.0;
	private Bitmap centerBitmap, indicatorBitmap0, indicatorBitmap1, indicatorBitmap2, indicatorBitmap3;
	private float speedAvg = 0.0f;
	private AppCompatTextView timeView, avgView, speedAvgView, labelView0, labelView1, labelView2;
	private int backgroundColor = Color.parseColor("#000000"), accentColor = Color.parseColor("#55A1CC"), textColor = Color.parseColor("#FFFFFF");
	private int secondaryColor = Color.parseColor("#DDDDDD"), greenColor = Color.parseColor("#33DD33"), yellowColor = Color.parseColor("#DDDD33");
	private int redColor = Color.parseColor("#DD3333"), darkRedColor = Color.parseColor("#DD1111"), grayColor = Color.parseColor("#AAAAAA");
	private Paint backgroundPaint, outerRingPaint, arcPaint;
	private float arcStrokeWidth;
	private Paint tickPaint, labelPaint, needlePaint;
	private Path scalePath;
	private Paint speedTextPaint, alertPaint;
	private LinearLayout overlayLayout;
	private ImageView indicatorIcon0, indicatorIcon1, indicatorIcon2;

	/**
	 * Used by layout inflation; init must finish here because setColors and onDraw use the paints
	 * it creates.
	 */
	public CIView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet); init(context, attributeSet);
	}

	/**
	 * Settings are exposed as whole percentages for the seek bars, e.g. scaleStroke 1.35 gives
	 * 135. recalculate also uses them as defaults when preferences have no stored value.
	 */
	public int getPointerStroke() {return (int)(pointerStroke * 100f);}
	public int getRGBStroke() {return (int)(rgbStroke * 100f);}
	public int getScaleStroke() {return (int)(scaleStroke * 100f);}

	public boolean isHighlighted() {return (flags & FLAG_HIGHLIGHT) > 0;}
	public boolean isMarked() {return (flags & FLAG_MARK) > 0;}

	/**
	 * Setting the ids to -1 means the next setValues sees every id as new and reloads its images.
	 * A null centre picture makes image mode draw the overlay again, and maxValue 0 parks the
	 * needle at the start.
	 */
	public void reset(){
		alertSpeed = maxValue = 0; centerBitmapId = -1; 
		value0 = 0; if (centerBitmap != null) centerBitmap.recycle(); centerBitmap = null; 
		if (indicatorBitmap0 != null) indicatorBitmap0.recycle(); indicatorBitmap0 = null; indicatorId0 = -1;
		value1 = 0; if (indicatorBitmap1 != null) indicatorBitmap1.recycle(); indicatorBitmap1 = null; indicatorId1 = -1;
		value2 = 0; if (indicatorBitmap2 != null) indicatorBitmap2.recycle(); indicatorBitmap2 = null; indicatorId2 = -1;
		value3 = 0; if (indicatorBitmap3 != null) indicatorBitmap3.recycle(); indicatorBitmap3 = null;
		if (overlayLayout != null) overlayLayout.setVisibility(View.VISIBLE);
		invalidate();
	}

	/**
	 * maxValue becomes the largest of v0..v3 and drives the needle in image mode; the four values
	 * themselves position the indicators.
	 */
	public void setValues(int centerId, boolean isShowArc, int v0, int icon0, int v1, int icon1, int v2, int icon2, int v3){
		value0 = v0; showArc = isShowArc; value1 = v1; value2 = v2; value3 = v3; maxValue = v0;
		if (v1 > maxValue) maxValue = v1;
		if (v2 > maxValue) maxValue = v2;
		if (v3 > maxValue) maxValue = v3;

		// indicatorBitmap0 is built from the centre image, while icon0…icon2 fill
		// indicatorBitmap1…3. The sizes come from recalculate, and before the first measure they
		// are 0. A call then records the id but keeps no bitmap, and recalculate clears such ids so
		// the next call loads them.
		if (centerId != centerBitmapId){ // новый центральный рисунок
			// The picture is found by building the drawable name "r" + id. When decoding yields
			// null, neither the centre bitmap nor indicatorBitmap0 is built.
			centerBitmapId = centerId; if (centerBitmap != null) centerBitmap.recycle(); // удаляем прежний
			centerBitmap = null;
			String resName = "r" + centerBitmapId; int resId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
			Bitmap temp = BitmapFactory.decodeResource(getResources(), resId); // полный рисунок
			if (temp != null){
				if (centerBitmapSize > 0) centerBitmap = Bitmap.createScaledBitmap(temp, centerBitmapSize, centerBitmapSize, true); // масштабируем (для центра)
				// The same source picture serves both the centre and the first scale indicator, so
				// the centre picture also marks value0 on the scale.
				if (indicatorSize > 0) indicatorBitmap0 = Bitmap.createScaledBitmap(temp, indicatorSize, indicatorSize, true); // масштабируем (для первого индикатора)
				temp.recycle(); temp = null;
			}
		}

		int resId;
		// Ids of 0 or less mean no icon: the slot's bitmap stays null and onDraw skips it.
		if (icon0 != indicatorId0){ // новая иконка для 1 индикатора
			indicatorId0 = icon0; if (indicatorBitmap1 != null) indicatorBitmap1.recycle(); // удаляем прежнюю
			indicatorBitmap1 = null;
			if (indicatorId0 > 0){
				String resName = "r" + indicatorId0; resId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
				Bitmap temp = BitmapFactory.decodeResource(getResources(), resId);
				if (temp != null){
					if (indicatorSize > 0) indicatorBitmap1 = Bitmap.createScaledBitmap(temp, indicatorSize, indicatorSize, true); // масштабируем
					temp.recycle(); temp = null;
				}
			}
		}
		
		if (icon1 != indicatorId1){ // новая иконка для 2 индикатора
			indicatorId1 = icon1; if (indicatorBitmap2 != null) indicatorBitmap2.recycle();
			indicatorBitmap2 = null;
			if (indicatorId1 > 0){
				String resName = "r" + indicatorId1; resId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
				Bitmap temp = BitmapFactory.decodeResource(getResources(), resId);
				if (temp != null){
					if (indicatorSize > 0) indicatorBitmap2 = Bitmap.createScaledBitmap(temp, indicatorSize, indicatorSize, true);
					temp.recycle(); temp = null;
				}
			}
		}
		
		if (icon2 != indicatorId2){ // новая иконка для 3 индикатора
			indicatorId2 = icon2; if (indicatorBitmap3 != null) indicatorBitmap3.recycle(); 
			indicatorBitmap3 = null;
			if (indicatorId2 > 0){
				String resName = "r" + indicatorId2; resId = getResources().getIdentifier(resName, "drawable", getContext().getPackageName());
				Bitmap temp = BitmapFactory.decodeResource(getResources(), resId);
				if (temp != null){
					if (indicatorSize > 0) indicatorBitmap3 = Bitmap.createScaledBitmap(temp, indicatorSize, indicatorSize, true);					
					temp.recycle(); temp = null;
				}
			}
		}
		// reset sets it back to VISIBLE; onDraw paints the overlay only while there is no centre
		// picture.
		if (overlayLayout != null) overlayLayout.setVisibility(View.GONE);
		invalidate();
	}

	/**
	 * Background colour is not part of this set; setBackgroundColor handles it. arcPaint's colour
	 * is set again in each onDraw pass anyway.
	 */
	public void setColors(int textCol, int secondaryCol, int grayCol, int accentCol) {
		textColor = textCol;
		secondaryColor = secondaryCol;
		grayColor = grayCol;
		accentColor = accentCol;

		outerRingPaint.setColor(grayColor);
		arcPaint.setColor(accentColor);
		needlePaint.setColor(textColor);
		tickPaint.setColor(secondaryColor);

		if (timeView != null) timeView.setTextColor(textColor);
		if (avgView != null) avgView.setTextColor(textColor);
		if (speedAvgView != null) speedAvgView.setTextColor(textColor);

		if (indicatorIcon0 != null) indicatorIcon0.setColorFilter(secondaryColor);
		if (indicatorIcon1 != null) indicatorIcon1.setColorFilter(secondaryColor);
		if (indicatorIcon2 != null) indicatorIcon2.setColorFilter(secondaryColor);

		if (labelView0 != null) labelView0.setTextColor(secondaryColor);
		if (labelView1 != null) labelView1.setTextColor(secondaryColor);
		if (labelView2 != null) labelView2.setTextColor(secondaryColor);

		invalidate();
	}

	/**
	 * Values outside 20..150 turn the alert off (0), e.g. 15 or 160 become 0. The cap of 150 keeps
	 * alertSpeed + 20 within MAX_SPEED, so the yellow band ends on the scale.
	 */
	public void setAlert(int speedAlert) {
		alertSpeed = speedAlert;
		if (alertSpeed < 20 || alertSpeed > 150) alertSpeed = 0;
		invalidate();
	}

	/**
	 * The third argument is divided by 1000 before display. There is no invalidate here: the
	 * overlay is painted from onDraw, so new text shows on this view's next draw.
	 */
	public void setTimeAndAverages(long millis, float av, double km) {
		timeMillis = millis;
		avgValue = km / 1000.0;
		speedAvg = av;
		if (timeView != null) timeView.setText(formatTime(timeMillis));
		if (avgView != null) avgView.setText(String.format(Locale.US, "%.1f", avgValue));
		if (speedAvgView != null) speedAvgView.setText(String.format(Locale.US, "%.1f", speedAvg));
	}

	/**
	 * Clamped to 0..MAX_SPEED, e.g. 200 becomes 170 and -5 becomes 0, so the needle angle never
	 * leaves the scale.
	 */
	public void setSpeed(int speedValue){
		speed = speedValue; if (speed > MAX_SPEED) speed = MAX_SPEED; if (speed < 0) speed = 0;
		invalidate();
	}

	/**
	 * The values are stored as percentages. recalculate then reads them back, because apply
	 * updates the in-memory preferences at once, and rebuilds every size. Write errors are
	 * ignored.
	 */
	public void savePreferences(int strokePointer, int strokeScale, int strokeRGB){
		if (prefs != null){
			try{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(keyPointerStroke + prefKeySuffix, strokePointer);
				editor.putInt(keyScaleStroke + prefKeySuffix, strokeScale);
				editor.putInt(keyRgbStroke + prefKeySuffix, strokeRGB);
				editor.apply();
			}catch (Exception e){}

			recalculate(); invalidate();
		}
	}

	/**
	 * The flags field is not set directly; it changes only when recalculate reads the stored value
	 * back.
	 */
	public void setFlags(int inFlags){
		if (prefs != null){
			try{
				SharedPreferences.Editor editor = prefs.edit(); editor.putInt(keyFlags + prefKeySuffix, inFlags); editor.apply();
			}catch (Exception e){}
			recalculate(); invalidate();
		}
	}

	/**
	 * Pointer and scale bars run 0–200 (multiplier 0–2.0), the band bar 0–100 (fraction 0–1.0). OK
	 * saves strokes first, then flags, so recalculate runs twice; Cancel changes nothing.
	 */
	public static void showSettingsDialog(Context context, final CIView cIView){
		if (cIView == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.ci_SettingsTitle);
		builder.setIcon(R.drawable.palett);
		LayoutInflater inflater = LayoutInflater.from(context);
		View dialogView = inflater.inflate(R.layout.ciview_settings, null);
		final SeekBar pointer = dialogView.findViewById(R.id.pointerSeek);
		pointer.setMax(200);
		pointer.setProgress(cIView.getPointerStroke());
		final SeekBar arc = dialogView.findViewById(R.id.scaleSeek);
		arc.setMax(200);
		arc.setProgress(cIView.getScaleStroke());
		final SeekBar rgb =  dialogView.findViewById(R.id.rgbSeek);
		rgb.setMax(100);
		rgb.setProgress(cIView.getRGBStroke());
		final CheckBox highlight =  dialogView.findViewById(R.id.highlightCheck);
		highlight.setChecked(cIView.isHighlighted());
		final CheckBox marked =  dialogView.findViewById(R.id.markCheck);
		marked.setChecked(cIView.isMarked());
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface d, int v){
					cIView.savePreferences(pointer.getProgress(), arc.getProgress(), rgb.getProgress());
					int inFlags = 0;
					if (highlight.isChecked()) inFlags |= FLAG_HIGHLIGHT;
					if (marked.isChecked()) inFlags |= FLAG_MARK;
					cIView.setFlags(inFlags);
				}
			});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface d, int v){
				}
			});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Current values are the read defaults, so a missing key keeps them. With radius 200 and
	 * default strokes this gives arcRadius 178, arc width 20.25, scaleRadius 136, tickLength 22,
	 * innerRadius 114, alertRadius 80, centerBitmapSize 112 and indicatorSize 31.
	 */
	private void recalculate(){
		int defPointerStroke = getPointerStroke(), defScaleStroke = getScaleStroke(), defRGBStroke = getRGBStroke();
		if (prefs != null){
			try{
				flags = prefs.getInt(keyFlags + prefKeySuffix, flags);
				pointerStroke = prefs.getInt(keyPointerStroke + prefKeySuffix, defPointerStroke) / 100f;
				scaleStroke = prefs.getInt(keyScaleStroke + prefKeySuffix, defScaleStroke) / 100f;
				rgbStroke = prefs.getInt(keyRgbStroke + prefKeySuffix, defRGBStroke) / 100f;
			}catch (Exception e){AppLogger.logException(e);}
		}
		// The accent arc is stroked centred on 0.89 × radius.
		arcRadius = (int)(radius * 0.89f); arcStrokeWidth = radius * 0.075f * scaleStroke; arcPaint.setStrokeWidth(arcStrokeWidth);
		scaleRadius = (int)(radius * 0.68f); tickLength = (int)(radius * 0.79f) - scaleRadius; tickPaint.setTextSize(tickLength);
		// Half the needle width is subtracted so the progress arc's stroke stays inside the outer
		// ring, e.g. 200 − 1 − 2.5 gives 196.
		dialRadius = (int)(radius - 1 - radius * 0.025f * pointerStroke / 2.0f);
		innerRadius = (int)(radius * 0.57f); needlePaint.setStrokeWidth(radius * 0.025f * pointerStroke);
		alertRadius = (int)(radius * 0.4f); alertInset = (int)(alertRadius * 0.17f); 
		alertTextSize = (int)(alertRadius * 0.8f); alertPaint.setTextSize(alertTextSize);
		speedTextSize = (int)((radius - innerRadius) * 0.75f); smallTextSize = (int)(innerRadius * 0.75f);
		labelTextSize = (int)(tickLength * 0.7f);
		// Dividing a diameter by √2 gives the side of the square inscribed in that circle, so the
		// picture fits inside the alert-sized disc.
		centerBitmapSize = (int)(alertRadius * 2 * 0.99 / Math.sqrt(2)); // подобранная величина (вписать в альтернативный круг)
		indicatorSize = (int)(radius * 2 * 0.11 / Math.sqrt(2));
		if (centerBitmap == null) centerBitmapId = -1;
		if (indicatorBitmap1 == null) indicatorId0 = -1;
		if (indicatorBitmap2 == null) indicatorId1 = -1;
		if (indicatorBitmap3 == null) indicatorId2 = -1;
		//layout
		if (overlayLayout != null){
			// The overlay is not a child of this view, so it is measured and laid out by hand at
			// the origin. onDraw then translates the canvas to overlayX/overlayY; with radius 200
			// the square is 226 px.
			int size = (int)(radius * 2 * 0.8 / Math.sqrt(2)); // подобранная величина
			overlayX = centerX - size / 2; overlayY = centerY - size / 2;
			int wSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
			int hSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
			overlayLayout.measure(wSpec, hSpec); overlayLayout.layout(0, 0, size, size);
		}
	}

	/**
	 * Draws value0 in the bottom gap of the scale; the baseline is radius below centre, raised by
	 * a share of the text height.
	 */
	private void drawValueText(Canvas canvas) {
		speedTextPaint.setColor(textColor); if (isHighlighted()) speedTextPaint.setColor(accentColor);
		String valueText = String.valueOf(value0); Rect tBounds = new Rect(); speedTextPaint.setTextSize(speedTextSize);
		speedTextPaint.getTextBounds(valueText, 0, valueText.length(), tBounds);
		int valueTextY = (int)(centerY + radius - tBounds.height() / 2.57f);
		canvas.drawText(valueText, centerX - tBounds.width() / 2, valueTextY, speedTextPaint);
	}

	/**
	 * The angle starts at −45° and adds 270·value/max in integer steps, e.g. 550 of 1100 gives 90°
	 * and puts the icon at the top. x and y subtract cos/sin, so −45° lands lower-left where the
	 * arc starts. The second circle is filled with the background colour and covers the ring's
	 * inner half, leaving an outline around the icon.
	 */
	private void drawIndicator(Canvas canvas, Bitmap bitmap, int value, int maxValue) {
		if (maxValue <= 0) return; if (value > maxValue) value = maxValue; if (value < 0) value = 0;
		float angle = -(360 - SWEEP_ANGLE) / 2 + SWEEP_ANGLE * value / maxValue;
		float x = (float) (centerX - scaleRadius * Math.cos(Math.toRadians(angle)));
		float y = (float) (centerY - scaleRadius * Math.sin(Math.toRadians(angle)));
		canvas.drawCircle(x, y, indicatorSize, needlePaint); canvas.drawCircle(x, y, indicatorSize, backgroundPaint);
		canvas.drawBitmap(bitmap, x - indicatorSize / 2, y - indicatorSize / 2, alertPaint);
	}

	/**
	 * With an alert the centre holds the badge, so speed moves to the bottom gap; otherwise it is
	 * centred vertically. With MARK set, speed ≤ alert is green, up to alert + 20 is yellow, and
	 * above that red, e.g. alert 60: 60 green, 70 yellow, 81 red.
	 */
	private void drawSpeedText(Canvas canvas) {
		speedTextPaint.setColor(textColor); if (isHighlighted()) speedTextPaint.setColor(accentColor);
		String speedText = String.valueOf(speed); Rect tBounds = new Rect(); int valueTextY;
		if (alertSpeed > 0){ 
			speedTextPaint.setTextSize(speedTextSize); speedTextPaint.getTextBounds(speedText, 0, speedText.length(), tBounds);
			valueTextY = (int)(centerY + radius - tBounds.height() / 2.57f);
			if (isMarked()){ 
				int color = speed > alertSpeed ? yellowColor : greenColor; if (speed > alertSpeed + 20) color = redColor;
				speedTextPaint.setColor(color);
			}
		}else{
			speedTextPaint.setTextSize(smallTextSize); speedTextPaint.getTextBounds(speedText, 0, speedText.length(), tBounds);
			valueTextY = centerY + tBounds.height() / 2;
		}
		canvas.drawText(speedText, centerX - tBounds.width() / 2, valueTextY, speedTextPaint);
	}

	/**
	 * The raw font is copied to a time-stamped file in the cache dir, loaded from that path, then
	 * deleted. Any failure, including a resource that did not open, returns null, and init then
	 * keeps the default bold font.
	 */
	private Typeface loadTypeface(Context context, int resourceId) {
		InputStream input = null; try {input = getResources().openRawResource(resourceId);} catch (Exception e){}
		String path = context.getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";
		BufferedOutputStream output = null;
		try {
			// The buffer is sized from available(), and the loop keeps reading until read returns
			// 0 or −1.
			byte[] buffer = new byte[input.available()];
			output = new BufferedOutputStream(new FileOutputStream(path));
			int size; while ((size = input.read(buffer)) > 0) {output.write(buffer, 0, size);}
			output.close();
			Typeface typeface = Typeface.createFromFile(path);
			File file = new File(path); file.delete();
			return typeface;
		} catch (Exception e) {return null;}
		finally {
			try {if (output != null) output.close();} catch (Exception e){}
			try {if (input != null) input.close();} catch (Exception e){}
			new File(path).delete();
		}
	}

	/**
	 * prefKeySuffix falls back to "" so the preference keys never contain "null". Only image mode
	 * inflates the overlay, so every overlay view stays null in gauge mode and every later use is
	 * null-guarded.
	 */
	private void init(Context c, AttributeSet attrs){
		if (attrs != null){
			TypedArray typedArray = c.obtainStyledAttributes(attrs, R.styleable.CIView);
			mode = typedArray.getInt(R.styleable.CIView_mode, MODE_GAUGE); prefKeySuffix = typedArray.getString(R.styleable.CIView_prefKeySuffix);
			typedArray.recycle();
		}
		if (prefKeySuffix == null) prefKeySuffix = "";

		prefs = PreferenceManager.getDefaultSharedPreferences(c);

		if (mode == MODE_IMAGE){ // rmp + image
			// overlay
			overlayLayout = (LinearLayout)((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ciview_overlay, null);
			if (overlayLayout != null){
				timeView = overlayLayout.findViewById(R.id.timeText); avgView = overlayLayout.findViewById(R.id.avgText); speedAvgView = overlayLayout.findViewById(R.id.speedAvgText);
				indicatorIcon0 = overlayLayout.findViewById(R.id.indicatorIcon0); indicatorIcon1 = overlayLayout.findViewById(R.id.indicatorIcon1); indicatorIcon2 = overlayLayout.findViewById(R.id.indicatorIcon2);
				labelView0 = overlayLayout.findViewById(R.id.label0); labelView1 = overlayLayout.findViewById(R.id.label1);
				labelView2 = overlayLayout.findViewById(R.id.label2);

				// set colors
				if (timeView != null) timeView.setTextColor(textColor);
				if (avgView != null) avgView.setTextColor(textColor);
				if (speedAvgView != null) speedAvgView.setTextColor(textColor);

				if (indicatorIcon0 != null) indicatorIcon0.setColorFilter(secondaryColor);
				if (indicatorIcon1 != null) indicatorIcon1.setColorFilter(secondaryColor);
				if (indicatorIcon2 != null) indicatorIcon2.setColorFilter(secondaryColor);

				if (labelView0 != null) labelView0.setTextColor(secondaryColor);
				if (labelView1 != null) labelView1.setTextColor(secondaryColor);
				if (labelView2 != null) labelView2.setTextColor(secondaryColor);

				// Set initial values
				if (timeView != null) timeView.setText(formatTime(timeMillis));
				if (avgView != null) avgView.setText(String.format(Locale.US, "%.1f", avgValue));
				if (speedAvgView != null) speedAvgView.setText(String.format(Locale.US, "%.1f", speedAvg));
			}
		}

		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG); backgroundPaint.setStyle(Paint.Style.FILL); backgroundPaint.setColor(backgroundColor);
		outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG); outerRingPaint.setStyle(Paint.Style.STROKE); outerRingPaint.setStrokeWidth(1f); outerRingPaint.setColor(grayColor);
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG); arcPaint.setStyle(Paint.Style.STROKE); arcPaint.setColor(accentColor);
		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG); tickPaint.setStyle(Paint.Style.FILL_AND_STROKE); tickPaint.setColor(secondaryColor); tickPaint.setTextSize(20.0f);
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG); needlePaint.setStyle(Paint.Style.STROKE); needlePaint.setColor(textColor);scalePath = new Path();
		speedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG); speedTextPaint.setStyle(Paint.Style.FILL); speedTextPaint.setColor(textColor); 
		speedTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		alertPaint = new Paint(Paint.ANTI_ALIAS_FLAG); alertPaint.setStyle(Paint.Style.FILL); alertPaint.setColor(Color.WHITE);
		alertPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		speedUnitText = c.getString(R.string.st_kmh); imageLabelText = c.getString(R.string.ci_ImageLabel); c.getString(R.string.ci_Revs);

		// Drawn in the background colour on a textColor rectangle, so the unit label looks cut out
		// of a filled tag.
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); labelPaint.setStyle(Paint.Style.FILL); labelPaint.setColor(backgroundColor);

		// custom font для цифры значения и шкалы (R.raw.ciview_typeface)
		Typeface typefaceTicks = loadTypeface(c, R.raw.ciview_typeface);
		if(typefaceTicks != null){
			tickPaint.setTypeface(typefaceTicks); labelPaint.setTypeface(typefaceTicks);
			Typeface typefaceBold = Typeface.create(typefaceTicks, Typeface.BOLD);
			speedTextPaint.setTypeface(typefaceBold); alertPaint.setTypeface(typefaceBold);
		}
	}

	/**
	 * Only hours and minutes are shown, zero-padded, e.g. 3 723 000 ms gives 1 h 2 min, "01:02".
	 * Hours are not wrapped, so 100 hours prints three digits.
	 */
	private String formatTime(long millis) {
		int seconds = (int) millis / 1000 % 60; int minutes = (int) millis / 1000 / 60 % 60; int hours = (int) millis / 1000 / 3600;
		return String.format(Locale.US, "%02d:%02d", hours, minutes);
	}

	/**
	 * The layers are drawn in order and each covers the last: background, outer ring, accent arc,
	 * alert bands and badge, dashes, then scale, needle and label, image-mode content, and value
	 * text last.
	 */
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// speedometer: speed = 0...MAX_SPEED, ticks; rpm+image: rpm = 0...MAX_RPM ticks, maxValue (max of all sources: image + indicators)
		int value = speed, maxValue2 = MAX_SPEED, tickStep2 = TICK_STEP; String label = speedUnitText;
		// In image mode the needle shows the largest of the four values set by setValues, on a
		// 0..MAX_RPM scale.
		if (mode == MODE_IMAGE){value = maxValue; maxValue2 = MAX_RPM; tickStep2 = TICK_STEP_RPM; label = imageLabelText;}
		if (value > maxValue2) value = maxValue2;
		if (value < 0) value = 0;
		// background
		canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
		// external ring
		canvas.drawCircle(centerX, centerY, radius, outerRingPaint);  
		// scale arc
		RectF arcOval = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
		arcPaint.setStrokeWidth(arcStrokeWidth); arcPaint.setColor(accentColor);
		canvas.drawArc(arcOval, SWEEP_ANGLE / 2, SWEEP_ANGLE, false, arcPaint);
		if (mode == MODE_GAUGE && alertSpeed > 0){ 
			if (rgbStroke > 0.01){
				// The band is narrower than the arc, and moving its centre inward by half the
				// width difference makes its inner edge match the arc's. For example, width 20
				// with rgbStroke 0.55 gives an 11 px band centred at 173.5 for arcRadius 178.
				float margin = (arcStrokeWidth - arcStrokeWidth * rgbStroke) / 2.0f;
				float radius2 = arcRadius - margin; RectF arcOval2 = new RectF(centerX - radius2, centerY - radius2, centerX + radius2, centerY + radius2); 
				// Integer degrees: alert 60 gives 95° and 127°. Green covers 135°–230°, yellow
				// runs for 32°, and red runs from 262° for the remaining 143°.
				int angleSpeed = SWEEP_ANGLE * alertSpeed / MAX_SPEED, angle20 = SWEEP_ANGLE * (alertSpeed + 20) / MAX_SPEED;
				arcPaint.setStrokeWidth(arcStrokeWidth * rgbStroke); arcPaint.setColor(greenColor);
				canvas.drawArc(arcOval2, SWEEP_ANGLE / 2, angleSpeed, false, arcPaint);
				arcPaint.setColor(yellowColor);
				canvas.drawArc(arcOval2, SWEEP_ANGLE / 2 + angleSpeed, angle20 - angleSpeed, false, arcPaint);
				arcPaint.setColor(redColor);
				canvas.drawArc(arcOval2, SWEEP_ANGLE / 2 + angle20, SWEEP_ANGLE - angle20, false, arcPaint);
				// "разделитель" цветов на шкале скорости
				if (rgbStroke < 0.99){  
					// A 2 px line in the background colour just outside the band's outer edge
					// separates the bands from the rest of the accent arc. It is only needed when
					// the band is narrower than the arc.
					float radius3 = radius2 + arcStrokeWidth * rgbStroke / 2.0f + 1.0f;
					RectF arcOval3 = new RectF(centerX - radius3, centerY - radius3, centerX + radius3, centerY + radius3);
					arcPaint.setColor(backgroundColor); arcPaint.setStrokeWidth(2.0f);
					canvas.drawArc(arcOval3, SWEEP_ANGLE / 2, SWEEP_ANGLE, false, arcPaint);
				}
			}
			// alert speed text
			alertPaint.setColor(darkRedColor); 
			canvas.drawCircle(centerX, centerY, alertRadius, alertPaint);
			alertPaint.setColor(Color.WHITE);
			canvas.drawCircle(centerX, centerY, alertRadius - alertInset, alertPaint);
			String alertText = String.valueOf(alertSpeed); Rect tBounds = new Rect();
			alertPaint.setColor(Color.BLACK);
			alertPaint.getTextBounds(alertText, 0, alertText.length(), tBounds);
			canvas.drawText(alertText, centerX - tBounds.width() / 2, centerY + tBounds.height() / 2, alertPaint);
		}
		// dashes over scale arc
		arcPaint.setStrokeWidth(arcStrokeWidth); arcPaint.setColor(backgroundColor);
		// On/off lengths 2 and 20 scaled by density, drawn in the background colour, cut the arc
		// into segments. The effect is cleared right after so later arcs drawn with arcPaint stay
		// solid.
		arcPaint.setPathEffect(new DashPathEffect(new float[]{2.0f * density, 20.0f * density}, 0));
		canvas.drawArc(arcOval, SWEEP_ANGLE / 2, SWEEP_ANGLE, false, arcPaint); arcPaint.setPathEffect(null);
		if (mode == MODE_GAUGE || (mode == MODE_IMAGE && centerBitmap != null)){ 
			// ticks
			double arcLength = Math.PI * 2 * scaleRadius - Math.PI * scaleRadius / 4.0 * 2;
			// 45 − 270 = −225 turns the circle path's start at 3 o'clock to 135°, so offset 0 on
			// the path matches the arc's start.
			int startAngle = (360 - SWEEP_ANGLE) / 2 - SWEEP_ANGLE;
			canvas.save();
			canvas.rotate(startAngle, centerX, centerY);
			scalePath.reset();
			scalePath.addCircle(centerX, centerY, scaleRadius, Path.Direction.CW);
			// The last label is not drawn because the loop stops before the maximum: gauge labels
			// are 0..160, RPM labels 0..1000.
			for(int i = 0; i < maxValue2; i += tickStep2){
				String tickLabel = String.format("%d", i); 
				float offset = (float) (arcLength * i / maxValue2);
				canvas.drawTextOnPath(tickLabel, scalePath, offset, 0, tickPaint);
			}
			canvas.restore();
			// needle
			int needleAngle = -(360 - SWEEP_ANGLE) / 2 + SWEEP_ANGLE * value / maxValue2;
			canvas.save();
			canvas.rotate(needleAngle, centerX, centerY);
			canvas.drawLine(centerX - innerRadius, centerY, centerX - dialRadius - needlePaint.getStrokeWidth() / 2.0f, centerY, needlePaint);
			canvas.restore();
			RectF indicatorOval = new RectF(centerX - dialRadius, centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);
			// The progress arc follows the needle, e.g. 135° of sweep at speed 85.
			canvas.drawArc(indicatorOval, SWEEP_ANGLE / 2, SWEEP_ANGLE * value / maxValue2, false, needlePaint); // progress in degrees
			canvas.drawCircle(centerX, centerY, innerRadius, needlePaint);
			// text label (km/h)
			Rect tBounds = new Rect();
			labelPaint.setTextSize(labelTextSize);
			labelPaint.getTextBounds(label, 0, label.length(), tBounds);
			// Moving down by sqrt(r² − (w/2)²) places the label where its ends meet the inner
			// circle. With innerRadius 114 and width 40 that is 112 px below the centre.
			int labelX = centerX - tBounds.width() / 2, labelY = centerY + (int)Math.sqrt(innerRadius * innerRadius - (tBounds.width() / 2) * (tBounds.width() / 2));
			int textH = tBounds.height() / 2;
			speedTextPaint.setColor(textColor);
			canvas.drawRect(labelX - 8, labelY - textH - 4, labelX + 16 + tBounds.width(), labelY + 8 + textH, speedTextPaint); // прямоуголник под текст
			canvas.drawText(label, labelX, labelY + textH, labelPaint);
		}
		if (mode == MODE_IMAGE){ // rmp + image: center icon + indicator icons + time text
			// A centre picture replaces the overlay. The two short arcs at 0.9 and 0.8 ×
			// innerRadius span 20°–65° and 25°–60° in the lower-right quadrant.
			if (centerBitmap != null && centerBitmapSize > 0){
				canvas.drawBitmap(centerBitmap, centerX - centerBitmapSize / 2, centerY - centerBitmapSize / 2, alertPaint);
				if (showArc){
					float radius2 = innerRadius * 0.9f; RectF arcOval2 = new RectF(centerX - radius2, centerY - radius2, centerX + radius2, centerY + radius2);
					canvas.drawArc(arcOval2, 20.0f, 45.0f, false, needlePaint);
					radius2 = innerRadius * 0.8f; arcOval2 = new RectF(centerX - radius2, centerY - radius2, centerX + radius2, centerY + radius2);
					canvas.drawArc(arcOval2, 25.0f, 35.0f, false, needlePaint);
				}
				// indicatorSize is 0 before the first measure, which would give empty circles.
				if (indicatorSize > 0){ // draw image indicators
					if (indicatorBitmap0 != null) drawIndicator(canvas, indicatorBitmap0, value0, maxValue2);
					if (indicatorBitmap1 != null) drawIndicator(canvas, indicatorBitmap1, value1, maxValue2);
					if (indicatorBitmap2 != null) drawIndicator(canvas, indicatorBitmap2, value2, maxValue2);
					if (indicatorBitmap3 != null) drawIndicator(canvas, indicatorBitmap3, value3, maxValue2);
				}
			}else{ // draw info overlay
				if (overlayLayout != null){ // нет рисунка в центре
					canvas.save(); canvas.translate(overlayX, overlayY);
					overlayLayout.draw(canvas); canvas.restore();
				}
			}
		}
		// Text is drawn last so it sits above the needle, arcs and images.
		if (mode == MODE_GAUGE) drawSpeedText(canvas); // draw speed value text
		if (mode == MODE_IMAGE && centerBitmap != null) drawValueText(canvas); // draw rpm value text
	}

	/**
	 * The radius is half the smaller side, e.g. 400×300 gives 150. When the radius is below 1, the
	 * method returns before recalculate and the earlier sizes stay.
	 */
	@SuppressLint("DrawAllocation") @Override protected void onMeasure(int w, int h){
		int width = View.resolveSizeAndState(getSuggestedMinimumWidth(), w, 1);
		int height = View.resolveSizeAndState(getSuggestedMinimumHeight(), h, 0);
		centerX = width / 2; centerY = height / 2;
		radius = (width > height) ? centerY : centerX;
		setMeasuredDimension(width, height);
		if (radius < 1) return;
		Resources resources = getResources(); DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// The floor at 1 keeps the dash pattern at least 2/20 px on low-density screens.
		density = displayMetrics.density; if (density < 1.0f) density = 1.0f;
		recalculate();
	}

	/**
	 * The background colour also drives backgroundPaint and labelPaint, so the dashes, band
	 * separator, indicator fills and label text follow it. The null checks cover the paints not
	 * yet being created.
	 */
	@Override public void setBackgroundColor(int color){
		backgroundColor = color;
		if (backgroundPaint != null) backgroundPaint.setColor(backgroundColor);
		if (labelPaint != null) labelPaint.setColor(backgroundColor);
		super.setBackgroundColor(backgroundColor);
	}
}
