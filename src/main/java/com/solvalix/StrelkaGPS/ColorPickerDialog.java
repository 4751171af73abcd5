/*
 * Static helpers that build and show the app's Android dialogs: a seek-bar prompt, an upgrade
 * prompt, help and info boxes, a color picker and a multi-select list of alert types. The dialogs
 * are shown without blocking, so each result goes back through a callback (SelectionCallback,
 * ColorSelectedListener or Listener) when a button or key is handled, not as a return value. The
 * color picker also writes its result to the default shared preferences and can tint a target
 * view's background. The background helpers at the end pick the View call that suits the running
 * API level.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerDialog {
	static PopupWindow popup;
	
	/**
	 * Text resource ids of 0 or below leave the layout's own text in place, and a negative
	 * currentProgress leaves the seek bar at its layout value. Apply hands clientDataTypeKey and
	 * the bar's position to listener.onSelected, and Cancel calls listener.onCleared.
	 */
	static void showSeekBarDialog(final Activity ctx, int rdpopt_ChooseCamTxt,
			int iconAlertSu2, final int clientDataTypeKey, int currentProgress,
			int adviceTextId, int mainTextId, int leftTextId, int rightTextId,
			final SelectionCallback listener) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		b.setTitle(rdpopt_ChooseCamTxt);
		b.setIcon(iconAlertSu2);
		View sbView = ctx.getLayoutInflater().inflate(R.layout.seekbardialog, null);
		TextView mainText = (TextView) sbView.findViewById(R.id.sbdMainText);
		if (mainText != null && mainTextId > 0) {
			mainText.setText(mainTextId);
		}
		TextView leftText = (TextView) sbView.findViewById(R.id.sbdLeftText);
		if (leftText != null && leftTextId > 0) {
			leftText.setText(leftTextId);
		}
		TextView advice = (TextView) sbView.findViewById(R.id.sbdAdvice);
		if (advice != null && adviceTextId > 0) {
			advice.setText(adviceTextId);
		}
		TextView rightText = (TextView) sbView.findViewById(R.id.sbdRightText);
		if (rightText != null && rightTextId > 0) {
			rightText.setText(rightTextId);
		} 
		final SeekBar seekBar = (SeekBar) sbView.findViewById(R.id.sbdSeekBar);
		if (seekBar != null && currentProgress >= 0) {
			seekBar.setProgress(currentProgress);
		}
		b.setView(sbView);
	    b.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialogInterface,  int which) {
	        	// The progress is read when Apply is clicked, so it is the value the user left,
	        	// not the currentProgress passed in.
	        	int progress = seekBar.getProgress();
	        	if (listener!=null)
	        		listener.onSelected(clientDataTypeKey, progress);
	        }  
	    });
	    b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {  
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            if (listener != null)
	                listener.onCleared();
	        }  
	    });  
	    b.create().show();
	}
	
	/**
	 * The buy button dismisses the dialog before starting ShopActivity from ctx, so the dialog
	 * does not stay over the shop screen.
	 */
	static void showProInfoDialog(final Context ctx) {
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
	    b.setTitle(R.string.st_Info);
	    b.setMessage(R.string.onlyInPRO);
	    b.setIcon(R.drawable.shop);
	    b.setPositiveButton(R.string.buyPRO, new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {	        	
	        	dialog.dismiss();
	        	Intent i = new Intent(ctx, ShopActivity.class);
				ctx.startActivity(i);      	
	        }  
	    });
	    b.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {  
	        @Override
	        public void onClick(DialogInterface dialog, int which) {  
	            dialog.cancel();  
	        }  
	    });	    
	    b.create().show();
	}
	
	static void showHelp(Context ctx, int index) {
		// Index 0 is never shown, so the first array entry can't be opened through this method;
		// any index at or past the array length is ignored too. For example, index 3 with a
		// five-entry array shows h[3].
		if (index<1) return;
		String[] h = ctx.getResources().getStringArray(R.array.help);
		if (h != null && h.length>0 && index<h.length) {
			showInfo(ctx,h[index]);
		}
	}
	
	/**
	 * The start color is the string stored under sharedPreferenceKey, or initialColorStr when
	 * nothing is stored. Color.parseColor runs outside the try block, so an unparsable string
	 * throws to the caller before the dialog appears.
	 */
	static void showColorPicker(final Context ctx, 
			final int clientDataTypeKey, int dialogTitle, 
			final String sharedPreferenceKey, String initialColorStr, 
			final int targetViewResourceId, final View view,
			final ColorSelectedListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);				    	
    	builder.setTitle(dialogTitle);
    	 
    	final ColorPickerView picker = new ColorPickerView(ctx);
    	int initialColor = Color.parseColor(PreferenceManager.getDefaultSharedPreferences(ctx)
    			.getString(sharedPreferenceKey, initialColorStr));
        
    	picker.setColor(initialColor);  
        builder.setView(picker);  
        builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {  
            @SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int which) {
            	// The listener is called first, then the preference is written, then the view is
            	// tinted. An exception at any step is logged and skips the steps after it.
            	try {
            		int color = picker.getColor();
            		if (listener != null)
            			listener.onColorSelected(clientDataTypeKey, color);
            			
            		// A null or empty key means the color is only reported, not saved.
            		if (sharedPreferenceKey!=null && sharedPreferenceKey.length()>0) {
            			
            			String cs = picker.getColorString();
            		    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(sharedPreferenceKey,cs).commit();
            		}
        			// The tint needs both a drawable id above 0 and a view, and
        			// showColorPickerDefault passes 0 and null, so that path only reports and
        			// saves.
        			if (targetViewResourceId>0 && view != null) {
            			Drawable d = null;
            			// The one-argument getDrawable is deprecated from API 21, and the
            			// theme-taking form exists only from 21.
            			if (android.os.Build.VERSION.SDK_INT<21)
            				d = ctx.getResources().getDrawable(targetViewResourceId);
            			else
            			    d = ctx.getResources().getDrawable(targetViewResourceId, null);	
            			if (d != null) {
            			    // SRC mode draws the filter color in place of the drawable's own
            			    // pixels, so the background shows the chosen color rather than a
            			    // blend.
            			    d.setColorFilter(color, PorterDuff.Mode.SRC);
            			    // Does the same API-level choice as setViewBackground.
            			    if (android.os.Build.VERSION.SDK_INT < 16){
            	            	setBackgroundLegacy(view, d);
            	            }
            	            else {
            	            	setBackgroundModern(view, d);
            	            }  
            			}        			
            		}
            	}
            	catch (Exception ex) {
            		AppLogger.logException(ex);
            	}
            }  
        });  
          
        // Cancel does nothing and calls no listener, unlike the seek-bar dialog, which reports
        // onCleared.
        builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                ;  
            }  
        });  
        builder.show();	
	}
	
	static void showColorPickerDefault(final Context ctx, 
			final int clientDataTypeKey, int dialogTitle, 
			final String sharedPreferenceKey, String initialColorStr, final ColorSelectedListener listener) {
		showColorPicker(ctx, clientDataTypeKey, dialogTitle,
				sharedPreferenceKey, initialColorStr, 0, null, listener);
	}
	
	/**
	 * A null or empty text returns without a dialog. The given text goes in the upper view, and
	 * the lower view gets a fixed italic footer with a web link and a mail link.
	 */
	static void showInfo(Context context, String infoText) {
	    if (infoText==null || infoText.length() < 1)
	    	return;
	    
	    CharSequence infoShort = infoText;
	    final CharSequence infoLong; 
	    
	    SpannableStringBuilder moreInfoBuilder = new SpannableStringBuilder("");
	    SpannableString blackSpan = new SpannableString(""); 
	    blackSpan.setSpan(new ForegroundColorSpan (0xFF000000), 0,blackSpan.length(), 0); 
	    moreInfoBuilder.append(blackSpan);	    
	    moreInfoBuilder.append(Html.fromHtml("<a href='http://speedcam-info.example/about.htm'>" + context.getString(R.string.st_moreInfo1) + "</a>"));
	    moreInfoBuilder.append("\n");

	    SpannableString blackMailSpan = new SpannableString(context.getString(R.string.st_moreInfo3)+" ");
	    blackMailSpan.setSpan(new ForegroundColorSpan (0xFF000000), 0,blackMailSpan.length(), 0);
	    moreInfoBuilder.append(blackMailSpan);
	    
	    // The mail link is built from AppLogger.supportEmail and shows that same address as its
	    // text.
	    moreInfoBuilder.append(Html.fromHtml("<a href='mailto:"+AppLogger.supportEmail+"'>"+AppLogger.supportEmail+"</a>"));
	    moreInfoBuilder.append("\n");
	    // infoLong refers to the same builder, so the italic span set on the next line is still
	    // part of the text shown.
	    infoLong = moreInfoBuilder;	    
	    moreInfoBuilder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),0,moreInfoBuilder.length(),0);		  
			  
	    LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	       

	    View infoViewStationExit = li.inflate(R.layout.infodialog, null);
	    
		AlertDialog.Builder alertDialogBuilderStationExit = new AlertDialog.Builder(context);
		alertDialogBuilderStationExit.setView(infoViewStationExit);
		TextView infoTextTV = (TextView)infoViewStationExit.findViewById(R.id.infotext);
		if (infoTextTV != null)
			infoTextTV.setText(infoShort);
		
		TextView moreTextTV = (TextView)infoViewStationExit.findViewById(R.id.moretext);
		if (moreTextTV != null) {
			moreTextTV.setText(infoLong);
			// LinkMovementMethod makes the anchor spans from Html.fromHtml respond to taps.
			moreTextTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// The layout must contain buttonOK, since the button is used with no null check.
		ImageButton closeBtn = (ImageButton)infoViewStationExit.findViewById(R.id.buttonOK);
		closeBtn.setColorFilter(Color.parseColor("#505000")); 
		
		// The dialog is created before the close listener is attached, so the listener can capture
		// it and dismiss it.
		final AlertDialog infoDialogStationExit = alertDialogBuilderStationExit.create();		
		closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	infoDialogStationExit.dismiss();
            }
        });				
		infoDialogStationExit.show();	   
	}	
		
	/**
	 * On OK the listener gets a comma-joined id list and a ", "-joined title list of the checked
	 * types. When every type is checked, or when withoutManual is set and none is checked, it gets
	 * an empty id list and the "All" text. Back dismisses the dialog and calls onChanged instead.
	 */
	static void showCameraSelection(final Context ctx, String[] usedCams, 
										final boolean withoutManual,
										final Listener listener) {
		final RadarSettings rSet = new RadarSettings(ctx, true,false, false, -1,false,0);
		
	    final Dialog dialog = new Dialog(ctx);
	    dialog.setContentView(R.layout.radarsdialog);
	    dialog.setTitle(R.string.db_TxtDBOpt3);
	    dialog.setCancelable(true);
	    final ListView list = (ListView) dialog.findViewById(R.id.rlist);
	    list.setItemsCanFocus(false);
	    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	    LayoutInflater lI = LayoutInflater.from(ctx);
	    View v = lI.inflate(R.layout.objdialogheader,null);
	    Button selectAll = (Button) v.findViewById(R.id.SelectAll);
	    Button selectNo = (Button) v.findViewById(R.id.SelectNo);
	    
	    // The checked state lives in each RadarAlert's enabled flag, not in the ListView's own
	    // choice state, so the bulk buttons and OK read and write the items directly.
	    final ArrayAdapter adapter = rSet.createTypeAdapter();
	    
	    selectAll.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	if (adapter!=null) {
    	    		
    	    		for (int i = 0;i<adapter.getCount(); i++) {
    	    			RadarAlert item = (RadarAlert) adapter.getItem(i);
    	    			item.setEnabled(true);
    	    		}
    	    		adapter.notifyDataSetChanged();
    	    	}
    	    }
	    });
	    
	    selectNo.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	if (adapter!=null) {
    	    		for (int i = 0;i<adapter.getCount(); i++) {
    	    			RadarAlert item = (RadarAlert) adapter.getItem(i);
    	    			item.setEnabled(false);
    	    		}
    	    		adapter.notifyDataSetChanged();
    	    	}
    	    }
	    });
	    // The header is added before setAdapter, which older Android versions require.
	    list.addHeaderView(v);
	    
	    if (adapter != null) {
	    	// A null usedCams keeps the enabled flags the adapter came with. Otherwise both sides
	    	// are trimmed before comparing, so usedCams {" A", "B "} checks the items whose ids
	    	// are "A" and "B" and unchecks all the others.
	    	if (usedCams!=null) {
	    		for (int i = 0; i<adapter.getCount(); i++) {
		    		String str = ((RadarAlert) adapter.getItem(i)).alertId.trim();
		    		boolean isUsed = false;
		    		
		    		for (int arCount=0; arCount < usedCams.length; arCount++) {
		    			if (usedCams[arCount].trim().equals(str)) {
		    				isUsed = true;
		    				break;
		    			}
		    		}
		    		((RadarAlert) adapter.getItem(i)).setEnabled(isUsed);
		    	}
	    	}
	    	
	    	list.setAdapter(adapter);
	    }
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3) {
            }
		});
	    Button ok = (Button) dialog.findViewById(R.id.button1);
	    ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (listener!=null) {
            		String camIdsStr = "";
            		String alertsStr = "";
                	int enabledCnt = 0;
                	// list.getCount counts the header row as well. With a header present, the
                	// ListView's adapter returns null for that row, and the null check skips it.
                	for (int i=0; i<list.getCount(); i++) {
            			RadarAlert item = (RadarAlert) list.getAdapter().getItem(i);
            			if (item!=null && item.isEnabled()) {
            				if (alertsStr.length() > 0) {
            				    alertsStr += ", ";            			
            				}	
                			
            				if (camIdsStr.length() > 0)
            					camIdsStr+=",";
            				alertsStr += item.title;
            				camIdsStr+=item.alertId;
            				enabledCnt++;
            			}
                	}
                	
                	// Subtracting the header gives the number of types. For example, 10 types plus
                	// one header gives a count of 11, and 10 checked collapses to "All" with an
                	// empty id string.
                	if (enabledCnt==list.getCount()-list.getHeaderViewsCount()) {
                		alertsStr = ctx.getString(R.string.st_All);
                		camIdsStr = "";
                	}
                	
                	if (withoutManual && enabledCnt==0) {
                		alertsStr = ctx.getString(R.string.st_All);
                		camIdsStr = "";
                	}
                	
            		// The dialog is dismissed before the callback runs, so the listener can open
            		// another dialog.
            		dialog.dismiss();
            		listener.onEvent(camIdsStr, alertsStr);
            	}
            }
	    });
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				 // The key listener returns true for every key, so the dialog does no default key
				 // handling of its own. Back is handled here by dismissing and calling onChanged,
				 // not by the dialog's cancel path.
				 if (keyCode == KeyEvent.KEYCODE_BACK) {
					 dialog.dismiss();
					 listener.onChanged();
				 }
				return true;
			}
	    });
	    
	    dialog.show();		
	} 

	
	/**
	 * Below API 16 the deprecated setBackgroundDrawable is used, because setBackground exists only
	 * from 16. Both helpers ignore a null view.
	 */
	static void setViewBackground(View v, Drawable d)
	{
		if (android.os.Build.VERSION.SDK_INT < 16){
        	setBackgroundLegacy(v, d);
        }
        else {
        	setBackgroundModern(v, d);
        }
	}
	
	@SuppressWarnings("deprecation")
	static void setBackgroundLegacy(View v, Drawable d) {
		if (v!=null)
	    	v.setBackgroundDrawable(d);
	}
	
	@TargetApi(16) static void setBackgroundModern(View v, Drawable d) {		
		if (v!=null)
	    	v.setBackground(d);
	}	
}
