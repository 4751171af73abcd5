/*
 * Runs a screen where the user places, resizes and styles a preview of a pop-up window of one
 * numbered type, using sample points as content. Touch events on the designer area move the window
 * frame or drag its corner handle, and layoutHandles keeps the frame and handle params in step
 * with the view's size and the stored margins. Position, size, rotation and toggle settings are
 * written by savePrefs under a key prefix built from the type and orientation. Colours are written
 * as soon as a colour dialog is confirmed. After any setting change the preview is rebuilt in a
 * fixed order: clear, rebuild, lay out, reload samples.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class WinTypeActivity extends android.support.v4.app.FragmentActivity implements SelectionCallback {
	/**
	 * Default type, replaced in onCreate by the "wintype" intent extra when present.
	 */
	int winType = 4;
	/**
	 * Key prefix for every stored setting: "win" plus the type, with "l" appended in landscape,
	 * e.g. type 3 in landscape gives "win3l" and its left margin key "win3lL".
	 */
	String prefix;

	RelativeLayout designerLayout;
	FrameLayout windowFrame;
	FrameLayout handleFrame;
	WinDesignerView winView;
	LinearLayout angleIndicator;
	FrameLayout distIndicator;

	int marginLeft = 20;
	int marginTop = 20;

	/**
	 * Ratio of screen height to designer height, recomputed on every save and kept between 1 and
	 * 2.
	 */
	float scale = 1;
	/**
	 * Size value passed to winView.setSize, stored under the "S" suffix.
	 */
	int dragOffset = 0;

	@SuppressLint("NewApi")
    void invalidateOptionsMenu2() {
		this.invalidateOptionsMenu();
	}
	@SuppressLint("NewApi")
    void refreshOptionsMenu() {
		if (Build.VERSION.SDK_INT >= 11) {
			invalidateOptionsMenu2();
		} else {
			this.supportInvalidateOptionsMenu();
		}
	}

	int frameColor = Color.parseColor("#AF828282");
	int borderColor = Color.parseColor("#D0D0D0");
	int rotation = 0;
	int hideHints = 0;
	int backgroundOn = 0;
	int distColor = Color.parseColor("#FFB555");
	int distIndColor = Color.parseColor("#EE00FFAA");

	int distIndHeight = 20;
	int angIndHeight = 20;

	/**
	 * Leaves winView null, so rebuildWinView must follow before anything reads winView.
	 */
	void clearWinView() {
		windowFrame.removeAllViews();
		winView = null;
	}
	/**
	 * Builds a new view that starts with no sample data, so callers follow it with layoutHandles
	 * and loadTestWindows.
	 */
	void rebuildWinView() {
		winView = new WinDesignerView(this, winType);
		windowFrame.removeAllViews();
		windowFrame.addView(winView.getView());
	}

	void layoutHandles() {
		// Handle side is one fifth of the designer's longer edge, e.g. a 1080x1920 layout gives
		// 384 px.
		int l = (designerLayout.getWidth() > designerLayout.getHeight()) ? designerLayout.getWidth() : designerLayout.getHeight();
		l = l / 5;

		// Adds 4 px to each dimension so the view fits inside the 2 px padding set below on every
		// side.
		RelativeLayout.LayoutParams lm2 = new RelativeLayout.LayoutParams(winView.getSize() + 4, winView.getBaseSize() + 4);
		lm2.leftMargin = marginLeft;
		lm2.topMargin = marginTop;
		lm2.rightMargin = lm2.bottomMargin = 0;
		windowFrame.setLayoutParams(lm2);
		windowFrame.setPadding(2, 2, 2, 2);

		lm2 = new RelativeLayout.LayoutParams(l, l);
		// Centres the handle on the frame's bottom-right corner; getWidth and getHeight give the
		// size from the latest layout pass, not from the params just set above.
		lm2.leftMargin = (marginLeft + windowFrame.getWidth()) - l / 2;
		lm2.topMargin = (marginTop + windowFrame.getHeight()) - l / 2;
		// Negative right and bottom margins let the handle hang past the designer's edge instead
		// of being squeezed.
		lm2.rightMargin = lm2.bottomMargin = -l / 2;
		handleFrame.setLayoutParams(lm2);
	}
	void savePrefs() {
		// Nothing is written unless onCreate set prefsReady.
		if (!prefsReady) return;
		try {
			// Example: 1920 px screen over a 1600 px designer gives 1.2 and is stored as is; 1920
			// over 800 gives 2.4, which the second check sets to 1.0, not 2.
			scale = (float) this.getResources().getDisplayMetrics().heightPixels / (float) designerLayout.getHeight();
			if (scale < 1.0) {
				scale = 1.0f;
			}
			if (scale > 2) {
				scale = 1.0f;
			}
			// Colours are not part of this write; the colour dialogs store them under FC, BC, DC
			// and DI.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor sedit = prefs.edit();
			sedit.putInt(prefix + "L", marginLeft);
			sedit.putInt(prefix + "T", marginTop);
			sedit.putFloat(prefix + "KH", scale);
			sedit.putInt(prefix + "S", dragOffset);
			sedit.putInt(prefix + "R", this.rotation);
			sedit.putInt(prefix + "H", this.hideHints);
			sedit.putInt(prefix + "B", this.backgroundOn);
			sedit.putInt(prefix + "DH", this.distIndHeight);
			sedit.putInt(prefix + "AH", this.angIndHeight);
			// apply writes to disk asynchronously, so the call returns before the data is
			// persisted.
			sedit.apply();
		} catch (Exception e) {
            AppLogger.logError(e, 1037, 1011);
		}
	}

	// Sample points shown in the preview window
	void loadTestWindows() {
		// Builds one point for the main alert and a list of three more, each given a tracker taken
		// from a RadarAlert result and a distance.
		ArrayList<TrackedPoint> alw = new ArrayList<TrackedPoint>(5);
		TrackedPoint tp;
		tp = new TrackedPoint(99999993L, 37.85, 55.845, "15", 60, 0, 178, "Тест 3", 0, 0, 0, 0, 2, 0);
		tp.tracker = RadarAlert.create(this, true, "15", 0).alerts[0];
		tp.distance = 250;
		alw.add(tp);

		TrackedPoint current = new TrackedPoint(99999991L, 37.85, 55.845, "192", 120, 0, 178, "Тест", 0, 0, 0, 0, 2, 0);
		current.tracker = RadarAlert.create(this, true, "192", 0).alerts[1];
		current.distance = 1350;
		current.threshold = 1700;
		current.progress = 1350;

		tp = new TrackedPoint(99999995L, 37.85, 55.845, "206", 60, 0, 178, "Тест 5", 0, 0, 0, 0, 2, 0);
		tp.tracker = RadarAlert.create(this, true, "206", 0).alerts[1];
		tp.distance = 750;
		alw.add(tp);

		tp = new TrackedPoint(99999997L, 37.85, 55.845, "192", 60, 0, 178, "Тест 7", 0, 0, 0, 0, 2, 0);
		tp.tracker = RadarAlert.create(this, true, "192", 0).alerts[2];
		tp.distance = 1350;
		alw.add(tp);
		// The single point goes to updateAlert and the list to updateAlertList, so the preview
		// shows both kinds of content.
		winView.updateAlert(current, 120, 0);
		winView.updateAlertList(alw, 105, 0L, 0);
	}

	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	boolean touching = false;
	/**
	 * Position from the previous DOWN or MOVE event, so each MOVE applies only the step since the
	 * last event.
	 */
	float touchStartX, touchStartY;
	boolean prefsReady = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.windesigner);
		winType = getIntent().getIntExtra("wintype", winType);
		// Type 0 ends setup here, before any view field is bound or a listener is set.
		if (winType == 0) {
			return;
		}
		prefix = "win" + String.valueOf(winType);


		String s;
        String[] myResArray = getResources().getStringArray(R.array.rdopt_winType);
		s="";
		if (myResArray!=null && myResArray.length>0) {
			// The title suffix is taken only for indices 1 to length-1; anything else leaves an
			// empty suffix.
			if (winType > 0 && winType < myResArray.length) {
				s = myResArray[winType];
			}
		}
		setTitle(getString(R.string.wintypetitle) + " - " + s);

		if (android.os.Build.VERSION.SDK_INT > 14) {
			// Action-bar failures are swallowed so the screen still opens without the icon or up
			// button.
			try {
				getActionBar().setIcon(R.drawable.setwin);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {}
		}

		designerLayout = (RelativeLayout) this.findViewById(R.id.windesigner);
		windowFrame = (FrameLayout) this.findViewById(R.id.winframe);		
		handleFrame = (FrameLayout) this.findViewById(R.id.rbframe);
		distIndicator = (FrameLayout) this.findViewById(R.id.distIndicator);
		angleIndicator  = (LinearLayout) this.findViewById(R.id.ang);

		// Portrait and landscape keep separate settings because the prefix differs.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			prefix += "l";
		}
		SettingsStore er = new SettingsStore(this, this.getPackageName());

		// Saving is only enabled when the first value matches part of the package name
		String gg[] = er.loadConfig();
		if (gg!=null && gg[0].equals(this.getPackageName().substring(4,9))) {
			prefsReady = true;
		}

		try {
			// If a stored colour string cannot be parsed, parseColor throws and the remaining
			// reads are skipped; fields read before it keep their loaded values and the rest keep
			// their defaults.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			marginLeft = prefs.getInt(prefix + "L", marginLeft);
			marginTop = prefs.getInt(prefix + "T", marginTop);
			frameColor = Color.parseColor(prefs.getString(prefix + "FC", "#AF828282"));
			borderColor = Color.parseColor(prefs.getString(prefix + "BC", "#D0D0D0"));
			rotation = prefs.getInt(prefix + "R", rotation);
			hideHints = prefs.getInt(prefix + "H", hideHints);
			backgroundOn = prefs.getInt(prefix + "B", backgroundOn);
			distColor = Color.parseColor(prefs.getString(prefix + "DC", "#FFB555"));
			distIndColor = Color.parseColor(prefs.getString(prefix + "DI", "#EE00FFAA"));
			distIndHeight = prefs.getInt(prefix + "DH", distIndHeight);
			angIndHeight = prefs.getInt(prefix + "AH", angIndHeight);
		} catch (Exception e) {
            AppLogger.logError(e, 1037, 1001);
		}
		winView = new WinDesignerView(this, winType);
		dragOffset = winView.size; // the size the view worked out, stored or its default
		
		// Stops before any layout or listener work if the layout lacks one of the needed views.
		if (designerLayout==null || windowFrame==null  || winView==null || handleFrame == null)	 {
			return;
		}
		// The frame is sized and the samples loaded before the view is added to it.
		layoutHandles();
		loadTestWindows();
		windowFrame.removeAllViews();
		windowFrame.addView(winView.getView());

        dragMode = 0;

        ImageButton setBtn = (ImageButton) this.findViewById(R.id.setBtn);
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler h1;
                h1 = new Handler();
                // Posted with zero delay so the menu opens after the click has been handled, not
                // during it.
                h1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openOptionsMenu();
                    }
                }, 0);
            }
        });

		designerLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent m) {
				if (m==null)	{
					return true;
				}
				float x = m.getX();
				float y = m.getY();
				switch (m.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragMode = 0;
					touching = true;
					// A press inside the window frame selects it: drag mode 1, handle shown and
					// the frame highlighted.
					if (x>windowFrame.getLeft() && x<windowFrame.getRight() && 
                            y>windowFrame.getTop() && y<windowFrame.getBottom())
					{
						dragMode = 1;
						handleFrame.setVisibility(FrameLayout.VISIBLE);
						layoutHandles();
						windowFrame.setBackgroundColor(Color.rgb(255, 150, 0));
					}
					// Checked after the block above, so a press on the handle's area gives mode 2
					// even when it also lies inside the frame.
					if (handleFrame.getVisibility() == FrameLayout.VISIBLE) 
					{
						if (x>handleFrame.getLeft() && x<handleFrame.getRight() && 
                                y>handleFrame.getTop() && y<handleFrame.getBottom()) 
								{
								dragMode = 2;
								}
					}
					// A press outside both the frame and the visible handle clears the selection.
					if (dragMode==0) {
						handleFrame.setVisibility(FrameLayout.GONE);
						windowFrame.setBackgroundColor(Color.TRANSPARENT);
						dragMode = 0;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragMode == 1) {
						int x1,y1;
						// Example: marginLeft 20 and a 15 px move right give 35, then clamped to
						// between 0 and the designer width minus the view width.
						x1 = marginLeft+(int)(x-touchStartX);
						y1 = marginTop+(int)(y-touchStartY);
						if (x1 < 0) x1 = 0;
						if (y1 < 0) y1 = 0;

						// The upper bounds use the view's own size, not the frame's 4 px larger
						// params.
						if (x1 > designerLayout.getWidth()-winView.getSize())
							x1 = designerLayout.getWidth()-winView.getSize();
						if (y1 > designerLayout.getHeight()-winView.getBaseSize()) 
							y1 = designerLayout.getHeight()-winView.getBaseSize();
						marginLeft = x1;
						marginTop = y1;
						layoutHandles();
					}
					if (dragMode == 2) {
						// setSize is fed the candidate offset, and the bounds test reads the
						// window size after it. If the window would leave the designer, the
						// previous offset is applied again.
						int draft = winView.setSize(dragOffset+(int)(x - touchStartX));
						// The whole window must stay inside the designer: the left margin plus the
						// width must not pass its width, and the top margin plus the base size
						// must not pass its height.
						if (marginLeft+winView.getSize() <= designerLayout.getWidth() && 
                                marginTop+winView.getBaseSize() <= designerLayout.getHeight())
								{
								dragOffset = draft;
								winView.setSize(dragOffset);
								layoutHandles();
								} 
						else 
								{
								winView.setSize(dragOffset);
								}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Saves once per gesture, on release or cancel, not on each move.
					savePrefs();
					touching = false;
					// Returns before the start position is updated, so the next gesture begins
					// from its own ACTION_DOWN.
					return true;
				default:  
					return true;
				}
				// Reached only after DOWN and MOVE, so the next MOVE measures from this point.
				touchStartX = x;
				touchStartY = y;
				return true;
			}
		});		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item id doubles as its sort order and matches a branch in onOptionsItemSelected.
		menu.add(Menu.FIRST, 10, 10, R.string.st_winBackColor);
		menu.add(Menu.FIRST, 11, 11, R.string.st_winBorderColor);
		menu.add(Menu.FIRST, 20, 20, R.string.st_Rotation);
		// The label follows hideHints, so refreshOptionsMenu is called after toggling to rebuild
		// the menu with the new text.
		menu.add(Menu.FIRST, 30, 30, hideHints==1?R.string.st_HideHints:R.string.st_ShowHints);
		menu.add(Menu.FIRST, 40, 40, R.string.st_winBGon);
		menu.add(Menu.FIRST, 50, 50, R.string.st_winDistColor);
		menu.add(Menu.FIRST, 60, 60, R.string.st_winDistIndColor);
		menu.add(Menu.FIRST, 70, 70, R.string.st_winDistIndHeight);
		menu.add(Menu.FIRST, 80, 80, R.string.st_winAngIndHeight);
		return super.onCreateOptionsMenu(menu);
	}	

	int dragMode = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key clears the selection the same way a press outside the window does.
		if (keyCode==KeyEvent.KEYCODE_MENU) {
			handleFrame.setVisibility(FrameLayout.GONE);
			windowFrame.setBackgroundColor(Color.TRANSPARENT);
			dragMode = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@SuppressLint("NewApi")
    public boolean onOptionsItemSelected(MenuItem item) {
		// Each colour dialog stores the picker's string straight to preferences, without savePrefs
		// or its prefsReady check, then rebuilds the preview.
		if (item.getItemId() == 10) {
			AlertDialog.Builder ac = new AlertDialog.Builder(this);
			ac.setTitle(R.string.st_winBackColor);
			final ColorPickerView cp = new ColorPickerView(this);
			cp.setColor(frameColor);
			ac.setView(cp);
			ac.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
                        String s = cp.getColorString();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this);
						SharedPreferences.Editor sedit = prefs.edit();
						sedit.putString(prefix + "FC", s).apply();
						frameColor = cp.getColor();
						clearWinView();
						rebuildWinView();
						layoutHandles();
						loadTestWindows();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
                }
            });
            ac.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
            	}
            });
            ac.show();            
		}
		if (item.getItemId() == 11) {
			AlertDialog.Builder ac = new AlertDialog.Builder(this);
			ac.setTitle(R.string.st_winBorderColor);
			final ColorPickerView cp = new ColorPickerView(this);
			cp.setColor(borderColor);
			ac.setView(cp);
			ac.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
                        String s = cp.getColorString();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this);
						SharedPreferences.Editor sedit = prefs.edit();
						sedit.putString(prefix + "BC", s).apply();
						borderColor = cp.getColor();
						clearWinView();
						rebuildWinView();
						layoutHandles();
						loadTestWindows();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
   			}); 
			ac.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ac.show();
		}
		// Picking item 0, 1 or 2 stores rotation as -1, 0 or 1.
		if (item.getItemId() == 20) {
			String [] c = {"-90", "0", "90"};
			AlertDialog.Builder ac = new AlertDialog.Builder(WinTypeActivity.this);
			ac.setTitle(R.string.settings_winDesignerRotation);
			ac.setItems(c, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					rotation = which - 1;
					savePrefs();
					clearWinView();
					rebuildWinView();
					layoutHandles();
					loadTestWindows();
				}
			});
			// Not cancelable, so the dialog closes only when an angle is chosen.
			ac.setCancelable(false);
			ac.create().show();
		}
		if (item.getItemId() == 30) {
			// Hints and background are 0 or 1 flags flipped on each selection.
			if (hideHints==1) hideHints = 0; else hideHints = 1;
			savePrefs();
			clearWinView();
			rebuildWinView();
			layoutHandles();
			loadTestWindows();
			refreshOptionsMenu();
		}		
		if (item.getItemId() == 40) {
			if (backgroundOn==1) backgroundOn = 0; else backgroundOn = 1;
			savePrefs();
			clearWinView();
			rebuildWinView();
			layoutHandles();
			loadTestWindows();
			refreshOptionsMenu();
		}
		if (item.getItemId() == 50) {
			AlertDialog.Builder ac = new AlertDialog.Builder(this);
			ac.setTitle(R.string.st_winDistColor);
			final ColorPickerView cp = new ColorPickerView(this);
			cp.setColor(distColor);
			ac.setView(cp);
			ac.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
                        String s = cp.getColorString();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this);
						SharedPreferences.Editor sedit = prefs.edit();
						sedit.putString(prefix + "DC", s).apply();
						distColor = cp.getColor();
						clearWinView();
						rebuildWinView();
						layoutHandles();
						loadTestWindows();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			});
			ac.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ac.show();
		}
		if (item.getItemId() == 60) {
			AlertDialog.Builder ac = new AlertDialog.Builder(this);
			ac.setTitle(R.string.st_winDistIndColor);
			final ColorPickerView cp = new ColorPickerView(this);
			cp.setColor(distIndColor);
			ac.setView(cp);
			ac.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
                        String s = cp.getColorString();
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WinTypeActivity.this);
						SharedPreferences.Editor sedit = prefs.edit();
						sedit.putString(prefix + "DI", s).apply();
						distIndColor = cp.getColor();
						clearWinView();
						rebuildWinView();
						layoutHandles();
						loadTestWindows();
					} catch (Exception e) {
						AppLogger.logException(e);
					}
				}
			});
			ac.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ac.show();
		}
		// The seek-bar dialog returns its value through onSelected with request id 1001; item 80
		// uses 1002.
		if (item.getItemId() == 70) {

            ColorPickerDialog.showSeekBarDialog(WinTypeActivity.this,
                    R.string.st_winDistIndHeight, 
                    R.drawable.setwin1,
                    1001, 
                    distIndHeight, 
                    R.string.settings_winDistIndHeightSummary,
                    R.string.settings_winDistIndHeightMain,
                    -1, 
                    -1, 
                    this);
		}
		if (item.getItemId() == 80) {
            ColorPickerDialog.showSeekBarDialog(WinTypeActivity.this,
                    R.string.st_winAngIndHeight, 
                    R.drawable.setwin1,
                    1002, 
                    angIndHeight, 
                    R.string.settings_winAngIndHeightSummary,
                    R.string.settings_winDistIndHeightMain,
                    -1,
                    -1, 
                    this);
		}
		// Every selection is reported as handled, including ids not matched above.
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onSelected(int id, int val) {
		// Ids other than 1001 and 1002 return without saving or rebuilding.
		if (id == 1001) distIndHeight = val;
		else if (id == 1002) angIndHeight = val;
		else return;
		savePrefs();
		clearWinView();
		rebuildWinView();
		layoutHandles();
		loadTestWindows();
		refreshOptionsMenu();
	}
	@Override
	public void onCleared() {
	}
}
