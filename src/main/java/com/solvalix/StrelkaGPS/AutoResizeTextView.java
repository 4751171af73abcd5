/*
 * Single-line text view that scales its font so the whole text fits both the width and the height
 * of the view. setTextSize stores a ceiling in maxTextSize instead of applying it, and every
 * change to the text, size or line settings calls resizeText. resizeText then sets the real size
 * in pixels through the superclass. Setters that take a line count always force one line.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends android.support.v7.widget.AppCompatTextView {
	private TextPaint paint;
	/**
	 * Ceiling size in pixels; the fitted size is a fraction of it.
	 */
	private float maxTextSize = 5;
	/**
	 * The superclass constructor can call an overridden setter before initPaint runs, while paint
	 * is still null; this flag turns those calls into no-ops.
	 */
	private boolean initialized;
	private void initPaint(){
		paint = new TextPaint(this.getPaint());
		this.setIncludeFontPadding(false);
		initialized = true;
	}
	
	private void resizeText(String textToResize){
		if (!initialized)
			return;
		float targetHeight = this.getMeasuredHeight() - this.getCompoundPaddingBottom() - this.getCompoundPaddingTop();
		float targetWidth = this.getMeasuredWidth() - this.getCompoundPaddingLeft() -this.getCompoundPaddingRight();
		// leave room for the text shadow
		if (Build.VERSION.SDK_INT > 16){
			targetHeight-=getShadowDy();
			targetWidth -= getShadowDx();
		}
		
		paint.setTextSize(maxTextSize);
		float textHeight;
		this.getText().toString();
		textHeight = paint.getFontSpacing();
		float size = paint.measureText(textToResize); 
		// Takes the smaller of the width and height ratios measured at the ceiling size. For
		// example, ceiling 40px, text 200px wide, spacing 50, target 100x30: ratios 0.5 and 0.6
		// give 0.5, so 40*0.5*0.97-2 = 17.4px.
		float newSize = ((targetWidth / size) > (targetHeight / textHeight))?
				(targetHeight / textHeight):(targetWidth / size);
		// Calling super with COMPLEX_UNIT_PX applies the size directly and avoids this class's
		// setTextSize override, which would only store a new ceiling.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize*newSize*0.97f -2);
	}
	private void refitText(){
		resizeText(this.getText().toString());
	}
	
	
	public AutoResizeTextView(Context context) {
		super(context);
		initPaint();
	}
	
	public AutoResizeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		initPaint();
	}
	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initPaint();
	}
	
	public int getMaxLines(){
		return 1;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Refits only when a dimension actually changed.
		if (w != oldw || h != oldh)
			refitText();
	}
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,int after) {
		super.onTextChanged(text, start, before, after);
		refitText();
	}
	
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
	}
	
	public void setLines(int lines) {
		super.setLines(1);
		refitText();
	}
	
	public void setMaxLines(int maxlines) {
		super.setMaxLines(1);
		refitText();
	}
	
	public void setSingleLine() {
		super.setSingleLine();
		refitText();
	}
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(true);
		refitText();
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		refitText();
		
	}
	
	/**
	 * The value is stored as pixels unchanged, not converted as scaled units.
	 */
	public void setTextSize(float size) {
		maxTextSize = size;
		resizeText(this.getText().toString());
	}
	
	public void setTextSize(int unit, float size) {
		 Context c = getContext();
		 Resources r;
		 if (c == null)
			 r = Resources.getSystem();
		 else
			 r = c.getResources();
		 // Converts to pixels for the current display, for example 20sp at scaledDensity 2 gives
		 // 40px. System resources are used when no context is present.
		 maxTextSize = 
		            TypedValue.applyDimension( unit, size,  r.getDisplayMetrics());
		 resizeText(this.getText().toString());
	}
	

}
