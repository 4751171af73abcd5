/*
 * Shows a draggable floating button over other apps that displays speed, GPS accuracy bars, a GPS
 * status icon and a ray-mode label, and swaps itself for an alert panel while alerts arrive.
 * setup() inflates the layout, adds it through WindowManager and restores the position saved for
 * the current orientation. The owner then drives it through onLocation, setGpsStatus, onAlerts and
 * applyMode. refreshState gates everything on mode==2 and on three activities being off-screen.
 * The window is hidden by shrinking it rather than removing it, so every later call reuses the
 * same rootView and layoutParams until destroy().
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Floating button drawn over other apps through WindowManager. It has three states: hidden (shrunk
 * to 1x1 at the origin), visible (the button at posX/posY), and list (resized to show an
 * WinDesignerView). Positions are saved separately per orientation.
 */
public class OverlayWidget {
	
	WindowManager windowManager;
	WindowManager.LayoutParams layoutParams;
    LinearLayout rootView;
    LinearLayout alertContainer;
    LinearLayout buttonContainer;
    
    AutoResizeTextView speedView; //speed
    AutoResizeTextView kmhView; //km/h
    AutoResizeTextView rayView; //ray
    
    TextView level0View;
    TextView level1View;
    TextView level2View;
    TextView level3View;
    
    ImageView gpsIcon;
    WinDesignerView alertView;
    
    /**
     * With density 3.0 and 100% size the button is exactly 256 px; other densities and percentages
     * scale it (see setup).
     */
    static int baseSize=256;     // button size before scaling
    static int greenColor = Color.parseColor("#20FF10");
    static int grayColor = Color.parseColor("#707070");
	/**
	 * Window states kept in currentState/previousState: hidden shrinks the window to 1x1 at the
	 * origin, visible places it at posX/posY with side sizePx, and list sizes it to the alert
	 * view.
	 */
	static int stateHidden = -1;
	static int stateVisible = 0;
	static int stateList = 1;
    
    Point screenSize;
		
    AlertManager owner=null;
    Context context;
	SharedPreferences prefs;
	
	int mode = 0; // 2 - active
	int alertId = -1;
	int posX=0;
	int posY=0;
	int sizePercent=100;
	int sizePx=baseSize;
	int currentState=stateVisible;
	int previousState=stateVisible;
	boolean rayMoto=false;
		
	/**
	 * Set to the wall-clock time on ACTION_DOWN and reset to 0 on UP/CANCEL/OUTSIDE, so it is
	 * non-zero only while a finger is on the button.
	 */
	long touchDownTime=0;

	
	float scale = 2f;
	/**
	 * -10001 marks "never moved"; moveTo treats anything below -10000 as a first call, while -1
	 * means a drag is not in progress.
	 */
	int lastRawX=-10001;
	int lastRawY=-10001;
	/**
	 * "H" when the screen is wider than tall, else empty; appended to the preference keys so
	 * landscape and portrait keep separate positions.
	 */
	String posSuffix="";

	int gpsStatus=-1;
	boolean gpsBlink=false;
	
	int bgColor = 0xFF888888; 
	int speedColor = 0xFFFFFFFF;
	boolean customFont=false;
	
	
	/**
	 * A press shorter than 200 ms counts as a tap and opens the fast-add screen; a longer hold
	 * drags the window, and its final position is saved on release.
	 */
	@SuppressLint("ClickableViewAccessibility")
	View.OnTouchListener touchListener = new View.OnTouchListener()
    {
    	@Override
        public boolean onTouch(View v, MotionEvent event)
        {
        	switch (event.getAction())
        	{
	    		case MotionEvent.ACTION_DOWN: {
	    			touchDownTime=System.currentTimeMillis();
	                return true;
	            }
	    			
	    		case MotionEvent.ACTION_UP: {
	    			// Elapsed time decides tap versus drag. A 150 ms press opens
	    			// FastAddCamActivity, and a 600 ms press stores layoutParams.x/y under the
	    			// orientation-specific keys.
	    			if((System.currentTimeMillis()-touchDownTime)<=200)
	    				openFastAdd();
	    			else {
		        		if (layoutParams != null) {
		     	    		try {
		     	    			if (prefs != null) {
		     	 		    		posX=layoutParams.x;
		     	 		    		posY=layoutParams.y;
		     	 		    		prefs.edit().putInt("UpOverlayX"+posSuffix, posX).commit();
		     	 		    		prefs.edit().putInt("UpOverlayY"+posSuffix, posY).commit();
		     	    			}
		     	    		} catch (Exception ex) {
		     	    			AppLogger.logError(ex, 1010, 3041);
		     	    		}
		     	    	}
	    			}  				
	    			touchDownTime=0;
	    			// Setting -1 (not below -10000) makes moveTo ignore stray calls until the next
	    			// ACTION_MOVE seeds fresh raw coordinates.
	    			lastRawX=-1;
	    			lastRawY=-1;
	    			return true;
	    		}

	    		case MotionEvent.ACTION_MOVE: {
	        		// Seeds the reference point on the first move event, so the first moveTo sees
	        		// dx=dy=0 and the button does not jump.
	        		if (lastRawX < 0 || lastRawY < 0) {
	        			lastRawX = (int) event.getRawX();
	        			lastRawY = (int) event.getRawY();
	        		}
	        		// Movement within the first 200 ms is not consumed, so a short tap does not
	        		// shift the button.
	        		if((System.currentTimeMillis()-touchDownTime)>200) {
	 	    			try {
	 	    				moveTo((int)event.getRawX(), (int)event.getRawY());
	 	    			} catch (Exception ex) {
	 	    				AppLogger.logError(ex, 1010, 3051);
	 	    			}
	 	    			return true;
	    			}
	    			break;
	        	}
	
	    		case MotionEvent.ACTION_CANCEL:
	    		case MotionEvent.ACTION_OUTSIDE: {
	    			touchDownTime=0;
	    			lastRawX=-1;
	    			lastRawY=-1;
	                break;
	            }
        	}
        	return false;
        }
    };
    
    /**
     * A null owner leaves every field unset; all later methods then return early on
     * rootView==null.
     */
    OverlayWidget(AlertManager oo) {
    	if (oo==null)
    		return;
    	rootView = null;
    	owner = oo;
    	context = oo.service;
    	alertId = -1;
    	setup();
    }
    
    /**
     * Before API 16 only setBackgroundDrawable exists; applyBackground uses the newer
     * setBackground on 16 and above.
     */
    @SuppressWarnings("deprecation")
	private void applyBackgroundLegacy(Drawable bg) {
	     if (rootView!=null &&  buttonContainer!=null)
	    	 buttonContainer.setBackgroundDrawable(bg);
    }

    @TargetApi(16)
	private void applyBackground(Drawable bg) {
	     if (rootView!=null &&  buttonContainer!=null)
	    	 buttonContainer.setBackground(bg);
    }
    
	/**
	 * Rebuilds the whole overlay: tears down any existing view, reloads preferences, computes
	 * size, creates window parameters, inflates and adds the view, and resets texts. Synchronized
	 * together with destroy() so a rebuild and a teardown cannot interleave.
	 */
	private synchronized void setup() {
    	windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	
    	// dismiss previous views
    	if (rootView!=null)  
    		destroy();
        // If destroy() failed to clear rootView, it bails out rather than adding a second window.
        if (rootView!=null)  
        	return;
        
        sizePercent=100;
        alertId = -1;
        
        // Runs before the preferences are read because updateScreenSize sets posSuffix, which
        // selects the saved position for the current orientation.
        if (screenSize==null)
        	updateScreenSize();
        
		try {
	    	prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	if (prefs!=null) {
	    		sizePercent=prefs.getInt("settings_FastAddBtnSize", sizePercent);
	    		bgColor = Color.parseColor(prefs.getString("fbBgColor", "#D0303030"));
	    		speedColor = Color.parseColor(prefs.getString("fbSpeedColor", "#FFFFFF"));
	    		posX=prefs.getInt("UpOverlayX"+posSuffix, posX);
		    	posY=prefs.getInt("UpOverlayY"+posSuffix, posY);
		    	rayMoto=(prefs.getInt("settings_RayModeMoto", 0)==1);
	    		customFont=(prefs.getInt("settings_andFont", 0)==1);
	    	}
		} catch (Exception ex) {
			AppLogger.logError(ex, 1010, 3001);			
		}

		// For example, density 2.0 and 100% gives scale 2/3*1 ≈ 0.667, so sizePx =
		// (int)(256*0.667) = 170; at 50% it becomes 85.
		scale = context.getResources().getDisplayMetrics().density/3.0f*sizePercent/100.0f;
		sizePx = (int) (baseSize*scale);
				
		try {
			int TYPE=WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
			// From API 26 apps must use TYPE_APPLICATION_OVERLAY; TYPE_SYSTEM_ALERT is kept for
			// older releases.
			if(android.os.Build.VERSION.SDK_INT >= 26) {
				TYPE=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			}
			// NOT_FOCUSABLE keeps key input with the app underneath, and NOT_TOUCH_MODAL passes
			// touches outside the button through to it.
			layoutParams = new WindowManager.LayoutParams(sizePx, sizePx, 
		            TYPE,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
		            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
		            PixelFormat.TRANSLUCENT);

		    // TOP|LEFT gravity makes layoutParams.x/y absolute offsets from the top-left corner,
		    // which moveTo's clamping relies on.
		    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		    
			layoutParams.setTitle("Strelka UP");
		} catch (Exception ex) {
			AppLogger.logError(ex, 1010, 3035);
		}
		
        // Sets a hidden flag bit through reflection because the field is not public API; any
        // failure is swallowed and the overlay works without it.
        if (android.os.Build.VERSION.SDK_INT > 18) {
        	int PRIVATE_FLAG_NO_MOVE_ANIMATION=0x40;
        	try {
        	    int layoutFlags = (Integer) layoutParams.getClass().getField("privateFlags").get(layoutParams);
        	    layoutParams.getClass().getField("privateFlags").set(layoutParams, layoutFlags | PRIVATE_FLAG_NO_MOVE_ANIMATION);
        	} catch (Exception ex) {
        	}
        }

    	LayoutInflater li;
		li = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
		// Below 70% the compact status layout is used, and only the full layout gets the tinted
		// background drawable further down.
		if (sizePercent<70)
			rootView = (LinearLayout) li.inflate(R.layout.bwstatus, null);
		else
			rootView = (LinearLayout) li.inflate(R.layout.fastbutton, null);
		alertContainer = (LinearLayout) rootView.findViewById(R.id.alertcontainer);
		buttonContainer = (LinearLayout) rootView.findViewById(R.id.buttoncontainer);

        if (windowManager!=null && rootView!=null && layoutParams!=null){
        	// Under 25% the widget is reduced to a 1x1 window at the origin, so it stays attached
        	// but is effectively invisible.
        	if (sizePercent<25) {
	        	posX=0;
	        	posY=0;
	        	sizePx=1;
        	}
        	layoutParams.x=posX;
        	layoutParams.y=posY;
	        layoutParams.width=sizePx;
	        layoutParams.height=sizePx;
        	try {
        		windowManager.addView(rootView, layoutParams);
        	} catch (Exception ex) {
        		AppLogger.logError(ex, 1010, 3036);
        	}
        	
        	// State is set to visible even if addView threw, since the exception is only logged.
        	currentState=stateVisible;
        	
        	if (sizePercent>=70) {
        		Drawable bgDrawable=context.getResources().getDrawable(R.drawable.fbbg);
        		bgDrawable.setColorFilter(bgColor, PorterDuff.Mode.SRC);
               if (android.os.Build.VERSION.SDK_INT<16)
            	   applyBackgroundLegacy(bgDrawable);
               else
            	   applyBackground(bgDrawable);
        	} 
        	        	        	
		   rootView.setOnTouchListener(touchListener);	    		
		
		   speedView = (AutoResizeTextView) rootView.findViewById(R.id.awSpeed);
		   kmhView = (AutoResizeTextView) rootView.findViewById(R.id.twKmh);
		   rayView = (AutoResizeTextView) rootView.findViewById(R.id.awRay);

		   level0View = (TextView) rootView.findViewById(R.id.level0);
		   level1View = (TextView) rootView.findViewById(R.id.level1);
		   level2View = (TextView) rootView.findViewById(R.id.level2);
		   level3View = (TextView) rootView.findViewById(R.id.level3);
		   
		   gpsIcon = (ImageView) rootView.findViewById(R.id.iwgps);
		   
	       if(speedView!=null) {
	    	  speedView.setText("-");
		      speedView.setTextColor(speedColor);
		      if (customFont)
		    	  speedView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf"));   	  
	       }
	    
	       if(kmhView!=null) {
	    	  kmhView.setText("");
		      if (customFont)
		    	  kmhView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf")); 
	       }
	    
	       if(rayView!=null) {
		      rayView.setText("-");
		      rayView.setTextColor(greenColor);
		      if (customFont)
		    	  rayView.setTypeface(Typeface.createFromAsset(context.getAssets(), "rroboto.ttf")); 
    
	       }
	    
	       // With lastRawX still at its -10001 initial value, this call resets it and moves by
	       // dx=dy=0. That clamps the restored posX/posY to the current screen without shifting
	       // them.
	       moveTo(-1, -1);
	       
	       mode=0;
	       
	       // Clears the reference to any previous wake lock; destroy() has already released it.
	       wakeLock=null;
        }
    }
 
    /**
     * Shrinks the window to 1x1 at the origin instead of removing it, so showOverlay can restore
     * it with updateViewLayout alone.
     */
    private void hideOverlay() {
    	if (windowManager==null || rootView==null || layoutParams == null)
        	return;
    	
        layoutParams.x=0;
        layoutParams.y=0;
        layoutParams.width=1;
        layoutParams.height=1;
        
        windowManager.updateViewLayout(rootView, layoutParams);	
        currentState=stateHidden;
    }
    
    private void showOverlay() {
    	if (windowManager==null || rootView==null || layoutParams == null)
        	return;
    	
        // Restores the last saved or dragged position and the scaled size.
        layoutParams.x=posX;
        layoutParams.y=posY;
        layoutParams.width=sizePx;
        layoutParams.height=sizePx;
        
        windowManager.updateViewLayout(rootView, layoutParams);
        currentState=stateVisible;
    }
    

    /**
     * Status 2 (fix) shows the four accuracy bars and hides the icon; other statuses show the icon
     * instead.
     */
    private void updateVisibility() {
    	if (rootView==null)
    		return; 
    	//layout
    	if (gpsIcon!=null)
    		gpsIcon.setVisibility((gpsStatus==2)?View.GONE:View.VISIBLE);

    	if (level0View!=null)
    		level0View.setVisibility((gpsStatus==2)?View.VISIBLE:View.GONE);
    	if (level1View!=null)
    		level1View.setVisibility((gpsStatus==2)?View.VISIBLE:View.GONE);
    	if (level2View!=null)
    		level2View.setVisibility((gpsStatus==2)?View.VISIBLE:View.GONE);
    	if (level3View!=null)
    		level3View.setVisibility((gpsStatus==2)?View.VISIBLE:View.GONE);
   
    	// In status 1 the icon blinks: each call flips gpsBlink and draws the yellow icon only on
    	// alternate calls, so the blink rate follows how often locations or status updates arrive.
    	if (gpsStatus==1) {
    		if (gpsIcon!=null)
	    		gpsIcon.setImageDrawable(null);
    		
	    	if (gpsBlink) {
		    	Drawable gpsDrawable=context.getResources().getDrawable(R.drawable.fbgps);
		   		// A multiply of 0 drops the drawable's own RGB and the add term makes it yellow,
		   		// while alpha is kept.
		   		gpsDrawable.setColorFilter(new LightingColorFilter(0x00000000, 0x00ffff00));
  	    		if (gpsIcon!=null)
	    			gpsIcon.setImageDrawable(gpsDrawable);
    		}
    		gpsBlink=!gpsBlink;
    	} 
    }
    
    /**
     * Passes the last known position, bearing and speed from GPSService to the fast-add screen and
     * then hides the button.
     */
    void openFastAdd() {
    	Intent myIntent = new Intent(context, FastAddCamActivity.class);
    	myIntent.putExtra("lat", GPSService.lastLatitude); 
    	myIntent.putExtra("lng", GPSService.lastLongitude); 
    	myIntent.putExtra("dir", (int)GPSService.lastBearing); 
    	myIntent.putExtra("speed", GPSService.lastSpeed);
    	// CLEAR_TASK needs API 11, so older devices start the activity with NEW_TASK only;
    	// NEW_TASK is required because the context is a service.
    	myIntent.setFlags((android.os.Build.VERSION.SDK_INT >= 11)?
    			 Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : 
    		   	 Intent.FLAG_ACTIVITY_NEW_TASK 
    	);
    	context.startActivity(myIntent);    
    	
    	hideOverlay(); 
    }
        
    /**
     * x and y are raw screen coordinates. The window moves by their difference from the previous
     * call and is then clamped so the whole button stays on screen.
     */
    void moveTo(int x, int y) {
       	updateScreenSize();
    	if (screenSize==null)
    		return; 
   		// The first ever call only arms tracking; while lastRawX is -1, calls are ignored until
   		// the touch listener seeds real coordinates.
   		if (lastRawX < -10000 || lastRawY < -10000) {
   			lastRawX = -1;
   			lastRawY = -1;
   		} else if (lastRawX < 0 || lastRawY < 0) {
   			return;
   		}
   		int dx = x - lastRawX; 
   		int dy = y - lastRawY;
   		
   		lastRawX = x;
   		lastRawY = y;
   		// The offset is applied to the current layout position, not to posX, so the drag continues
   		// from wherever the window actually is.
   		posX=layoutParams.x+dx;
   		posY=layoutParams.y+dy;
   			
   		if (posX<0)
   			posX=0;
   		// For example, on a 1080 px wide screen with sizePx 170, a posX of 1000 is pulled back to
   		// 910.
   		if ((posX+sizePx)>screenSize.x)
   			posX=screenSize.x-sizePx;
   		if (posY<0)
   			posY=0;
   		if ((posY+sizePx)>screenSize.y)
   			posY=screenSize.y-sizePx;
   		
   		layoutParams.x=posX;
   		layoutParams.y=posY;
	    		        	
   		if (windowManager!=null && rootView!=null && layoutParams!=null)
   			windowManager.updateViewLayout(rootView, layoutParams);
    }
   
    /**
     * Converts m/s to whole km/h, sets the speed text, and colors the accuracy bars before
     * refreshing icon visibility.
     */
    void onLocation(Location loc) {
    	if (rootView==null)
    		return;
    	//update button
    	if (loc!=null) {
    		// The cast truncates: 1.2 m/s gives 4 and shows "--", while 1.4 m/s gives 5 and shows
    		// "5".
    		int speed=(int)(3.6*loc.getSpeed());
    		
    		 if (speed<5) {
    			 if (speedView!=null)
    				 speedView.setText("--"); 
    			 if (kmhView!=null)
    				 kmhView.setText("");
    		 } else {
    			 if (speedView!=null)
    				 speedView.setText(""+speed); 
    			 if (kmhView!=null)
    				 kmhView.setText(R.string.st_kmh);
    		 }
    		 
	    	 // More green bars mean better accuracy. At 10 m or less all four are green, then
	    	 // three below 30 m, two below 50 m, one below 100 m, and none below 250 m. At 250 m
	    	 // or more, or with exactly 10 < accur where none of the ranges match, the previous
	    	 // colors stay.
	    	 if (level0View!=null && level1View!=null && level2View!=null && level3View!=null) {
		    	 float accur=loc.getAccuracy();
		    	 if (accur>=100 && accur<250) {
		    		 level0View.setBackgroundColor(grayColor);
		    		 level1View.setBackgroundColor(grayColor);
		    		 level2View.setBackgroundColor(grayColor);
		    		 level3View.setBackgroundColor(grayColor);
		    	 }
		    	 if (accur>=50 && accur<100) {
		    		 level0View.setBackgroundColor(greenColor);
		    		 level1View.setBackgroundColor(grayColor);
		    		 level2View.setBackgroundColor(grayColor);
		    		 level3View.setBackgroundColor(grayColor);
		    	 }
		    	 if (accur>=30 && accur<50) {
		    		 level0View.setBackgroundColor(greenColor);
		    		 level1View.setBackgroundColor(greenColor);
		    		 level2View.setBackgroundColor(grayColor);
		    		 level3View.setBackgroundColor(grayColor);
		    	 }
		    	 if (accur>10 && accur<30) {
		    		 level0View.setBackgroundColor(greenColor);
		    		 level1View.setBackgroundColor(greenColor);
		    		 level2View.setBackgroundColor(greenColor);
		    		 level3View.setBackgroundColor(grayColor);
		    	 }
		    	 if (accur<=10) {
		    		 level0View.setBackgroundColor(greenColor);
		    		 level1View.setBackgroundColor(greenColor);
		    		 level2View.setBackgroundColor(greenColor);
		    		 level3View.setBackgroundColor(greenColor);
		    	 }
	    	 }
    	} 
    
    	updateVisibility();
    }
     
    PowerManager.WakeLock wakeLock=null;
    
    /**
     * Shows the first alert in al as a panel, or restores the button when the list is empty or the
     * first entry has no positive tracker id.
     */
    void onAlerts(ArrayList<TrackedPoint> al, int speed, long timeNow) {
    	// touchDownTime holds a timestamp only while the button is held, so alerts are skipped
    	// during a press or drag.
    	if (touchDownTime>=200)
    		return;
    	
    	// refreshState has already hidden everything when it returns false.
    	if (!refreshState()) {
    		return;
    	}
    	    	 
    	int id=-1;
    	
    	if (al != null && al.size()>0 && al.get(0)!=null && al.get(0).tracker.id>0) {
    		TrackedPoint top = al.get(0);
    		id=top.tracker.id;
    		int aziSpeed=0;
			if (top instanceof MovingPoint) {
				aziSpeed=((MovingPoint) top).getCurrentSpeed();
			}
			   		
    		// A new WinDesignerView is built only when the top alert id changes. Otherwise the
    		// existing one is just updated.
    		if (alertView==null || alertId!=id) {
    			showAlert(id);
    		}
    		
    		if (alertView!=null) 
    			alertView.updateAlertList(al, speed, timeNow, aziSpeed);
    		
    		// The first alert takes a screen-bright wake lock that also turns the screen on;
    		// hideAlert and destroy release it.
    		if (wakeLock==null) {
    			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
    			wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP
						, "Strelka");
    			wakeLock.acquire();
    		}
    	} else {
    		hideAlert();
    	}
    }
    
    /**
     * Mode 2 is the only value under which refreshState can make the overlay active.
     */
    boolean applyMode(int mm) {
    	mode=mm;

    	return refreshState();
    }
    
    /**
     * Replaces the button with a new WinDesignerView for the given alert id and resizes the window
     * to that view's reported position and size plus 5 px.
     */
    void showAlert(int oo) {
    	alertId=oo;
    	
    	alertView=new WinDesignerView(owner, alertId);
    	
		if (buttonContainer!=null)
			buttonContainer.setVisibility(View.GONE);
		
		if (alertContainer!=null) {
			alertContainer.setVisibility(View.VISIBLE);
			alertContainer.removeAllViews();
			if (alertView!=null) {
				View av=alertView.getView();
				if (av!=null)
					alertContainer.addView(av);
			}
		}
		if (windowManager!=null && rootView!=null && layoutParams!=null && alertView!=null) {
	    	layoutParams.x=alertView.leftPos;
	    	layoutParams.y=(int)(alertView.topPos*alertView.heightScale);
	        layoutParams.width=alertView.getSize()+5;
	        layoutParams.height=alertView.getBaseSize()+5;
	        windowManager.updateViewLayout(rootView, layoutParams);
	        // previousState is recorded only on entering list state, so repeated showAlert calls
	        // keep the state hideAlert must return to.
	        if (currentState!=stateList)
	        	previousState=currentState;
	        currentState=stateList;
	    	// Dragging is disabled while the alert panel is shown; hideAlert reinstalls the
	    	// listener.
	    	rootView.setOnTouchListener(null);
		}	
    }
    
    void onLayoutChanged(int screenWidth, int screenHeight) {
    	if (rootView==null)
    		return;
    	updateVisibility();
    }

    boolean refreshState() {
    	// Active only in mode 2 while the main screen is not resumed, the lock screen is not
    	// showing and the fast-add screen is not visible.
    	boolean isActive = !MainActivity.resumed && !LockScreenActivity.isShowing && !FastAddCamActivity.isVisible && mode==2;
    	
    	if (isActive) {
    		if (currentState==stateHidden)
    			showOverlay();
    	} else {
    		// Becoming inactive drops any alert panel first, so hideOverlay then shrinks the plain
    		// button window.
    		hideAlert();
    		hideOverlay();
    	}
    	
    	return isActive;
    }
    
    /**
     * Safe to call when no alert is shown. Layout changes happen only in list state, but the alert
     * reference is always cleared and any wake lock is always released.
     */
    void hideAlert() {
    	alertView=null;
    	alertId=-1;
    	
    	if (currentState==stateList) {
			if (alertContainer!=null) {
				alertContainer.removeAllViews();
				alertContainer.setVisibility(View.GONE);
			}
    		
			if (buttonContainer!=null)
				buttonContainer.setVisibility(View.VISIBLE);
			
    		if (windowManager!=null && rootView!=null && layoutParams!=null) {
		        // Returns to whichever of hidden or visible was current before the first
		        // showAlert.
		        if (previousState==stateHidden)
		        	hideOverlay();
		        else
		        	showOverlay();
		        
		        rootView.setOnTouchListener(touchListener);
    		}	
    	}
    	
    	if (wakeLock!=null)
    		wakeLock.release();
    	wakeLock = null;
    }
    
    /**
     * The status is stored even without a view, so updateVisibility uses it later. Status 2 is
     * drawn green, 1 yellow and any other value red.
     */
    void setGpsStatus(int oo) {
    	gpsStatus=oo;
    	if (rootView==null)
    		return; 
    	// The full layout tints the GPS icon, while the compact layout (above 25%) recolors its
    	// background shape. Below that, only the visibility update runs.
    	if (sizePercent>=70) {
	    	if (gpsIcon!=null) {
	    		gpsIcon.setImageDrawable(null);
	    		int color=0x00ff0000;
	    		if (oo==1)
	    			color=0x00ffff00;
	    		
	    		// Without a fix, the bars are cleared and the speed reset to "--" so stale
	    		// readings are not shown.
	    		if (gpsStatus<2) {
	    			
	    			if (level0View!=null)
	   		    		level0View.setBackgroundColor(0x00000000);
	    			if (level1View!=null)
		   		    	level1View.setBackgroundColor(0x00000000);
	    			if (level2View!=null)
		   		   		level2View.setBackgroundColor(0x00000000);
	    			if (level3View!=null)
		   		   		level3View.setBackgroundColor(0x00000000);
	    			
	    			if (speedView!=null)
	    				speedView.setText("--");
	    			if (kmhView!=null)
	   		    		kmhView.setText("");
	    		}
	    		
	    		
	    		if (oo==2)
	    			color=0x0000ff00;
		    	Drawable gpsDrawable=context.getResources().getDrawable(R.drawable.fbgps);
		   		gpsDrawable.setColorFilter(new LightingColorFilter(0x00000000, color));
		    	gpsIcon.setImageDrawable(gpsDrawable);
	    	}
    	} else if (sizePercent>25) {
    		int color=0xffff0000;
    		if (oo==1)
    			color=0xffdddd00;
    		if (oo==2)
    			color=0xff00dd00;
    		if (gpsStatus<2) {
    			if (speedView!=null)
    				speedView.setText("--");
    		}
    		if (buttonContainer!=null) {
    			// Relies on the compact layout's background being a GradientDrawable so its fill
    			// color can be changed directly.
    			android.graphics.drawable.GradientDrawable shapeDrawable =(android.graphics.drawable.GradientDrawable) buttonContainer.getBackground(); 
    	         // Change the fill color 
    			 shapeDrawable.setColor(color);  
    		}
    	}
    	updateVisibility();
    }
    
    /**
     * Run after the screen changes: recomputes the orientation suffix, loads the position saved
     * for it, and rebuilds the alert panel from the owner's current alerts if one was showing.
     */
    void reload() {
    	updateScreenSize();
		
    	try {
	    	if (prefs!=null) {
		    	posX=prefs.getInt("UpOverlayX"+posSuffix, posX);
		    	posY=prefs.getInt("UpOverlayY"+posSuffix, posY);
	    	}
		} catch (Exception ex) {
		}
    	
        if (currentState==stateVisible)
        	showOverlay();
        
        // The panel is rebuilt rather than kept, so it picks up the new screen geometry in
        // WinDesignerView's leftPos/topPos.
        if (currentState==stateList) {
        	if (alertContainer!=null)
        		alertContainer.removeAllViews();
        	if (owner!=null && owner.alerts!= null && owner.alerts.size()>0 && owner.alerts.get(0)!=null
    	    					&& owner.alerts.get(0).tracker.id>0) {
        			
    			TrackedPoint top = owner.alerts.get(0);
    			
        		int id = top.tracker.id;
        		
        		int aziSpeed=0;
    			if (top instanceof MovingPoint) {
    				aziSpeed=((MovingPoint) top).getCurrentSpeed();
    			}
    			
        		showAlert(id);
        		
        		if (alertView!=null)
        			alertView.updateAlertList(owner.alerts, owner.speed, top.createdAt, aziSpeed);
    	    		 			
        	} else {
        		hideAlert();
        	}
        }
    }
    
    /**
     * Negative values select the automatic label, 0 to 2 fixed labels (1 has a separate variant
     * when rayMoto is set), and values above 2 clear the text.
     */
    void setRayText(int mode) {
    	if (rootView==null)
    		return; 
    	if (rayView!=null) {
	    
		       if (mode>2)
		    	   rayView.setText("");
		       
		       if (mode<0)
		    	   rayView.setText(R.string.fbrayauto);
		       if (mode==0)
		    	   rayView.setText(R.string.fbray0);
		       if (mode==1)
		    	   rayView.setText(rayMoto?R.string.fbray1m:R.string.fbray1);
		       if (mode==2)
		    	   rayView.setText(R.string.fbray2);
    	}
    }
    
    @SuppressLint("NewApi") 
    void updateScreenSize() {
    	// Allocates a fresh Point on each call; the null test only guards a missing WindowManager.
    	if (
    			windowManager==null || 
    			(screenSize = new Point())==null) // android.graphics.Point
    		return;
    	// Display.getSize needs API 14; older releases read width and height separately.
    	if(android.os.Build.VERSION.SDK_INT >= 14) {
    		windowManager.getDefaultDisplay().getSize(screenSize);
    	} else {
    		screenSize.y = windowManager.getDefaultDisplay().getHeight();
    		screenSize.x = windowManager.getDefaultDisplay().getWidth();
    	}
  		posSuffix = (screenSize.x>screenSize.y)?"H":"";
    }
    
    /**
     * Releases the wake lock and removes the window. Clearing rootView makes the public methods
     * return early and lets setup() build again, and clearing screenSize forces it to be measured
     * again.
     */
    public synchronized void destroy() {
    	if (wakeLock!=null) {
			wakeLock.release();
    	}
		wakeLock=null;
		
		try {
    	   	if (windowManager!=null && rootView!=null)
    	   		windowManager.removeView(rootView);
    	} catch (Exception ex) {
    		AppLogger.logError(ex, 1010, 3061);
    	}
       	screenSize=null;
       	rootView=null;
    }
  
}
