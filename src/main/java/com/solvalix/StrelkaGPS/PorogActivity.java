/*
 * Settings screen for one item, identified by the fbidx intent extra: a speed limit, a sound, two
 * voice alerts, a beeper and three ray-mode checkboxes. onCreate loads every value from the
 * default SharedPreferences, using keys formed from a prefix plus fbIdx, and then binds buttons
 * that open dialogs. Each dialog edits the activity's fields and writes them back to preferences
 * on confirm, after which the toggles and labels are refreshed. A single MediaPlayer previews
 * sounds and is released when the sound dialog is dismissed or the activity is destroyed; the
 * beeper preview lives in beeper and is shared with BeeperDialogListener.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class PorogActivity extends Activity {

    /**
     * Assigned in onCreate; every click handler assumes it was loaded.
     */
    SharedPreferences prefs = null;
    int speedLimit = 90;

    /**
     * Each ray-mode value holds the fbIdx of the item the mode is assigned to, or an empty string;
     * a box shows as checked when its value equals this activity's fbIdx.
     */
    String rayMode0Value = "", rayMode1Value = "", rayMode2Value = "";
    /**
     * soundChoice holds "0" for off, "1" to "40" for a built-in sound number, any other non-empty
     * string for a wav file name in the user voices folder, and "" for unset.
     */
    String fbIdx = "", soundChoice = "";

    Button soundButton = null, soundToggle = null, voiceButton = null, voiceToggle = null;
    MediaPlayer player = null;

    AutoResizeTextView speedView;
    CheckBox rayMode0Box, rayMode1Box, rayMode2Box;
    /**
     * The voice and beeper flags are stored as 1/0 ints. A voicesMode above 0 shows the voice
     * controls.
     */
    int voice0Enabled = 0, voice1Enabled = 0, voicesMode = 1, beeperEnabled = 1;
    /**
     * These defaults apply when no preference is stored.
     */
    int beepSignal = 100, beepPause = 3000, beepFreq = 1500;

    TextView alertText;
    BeepPlayer beeper;

    /**
     * Builds the beeper dialog prefilled with the current values. A stored value outside the
     * accepted range (frequency 200–2000, signal 10–5000, pause 20–20000) is shown as a fallback
     * instead; for example, beepFreq 2500 is displayed as 500.
     */
    void showBeeperDialog()
    {
     AlertDialog.Builder adb=new AlertDialog.Builder(this);
     adb.setTitle(R.string.rdpopt_Beeper);
     adb.setIcon(android.R.drawable.ic_lock_silent_mode_off);
     LayoutInflater layoutInflater = getLayoutInflater();
     final View dialogView = layoutInflater.inflate(R.layout.beeperdialog, null);
     if (dialogView == null) return;

     final EditText freqView = (EditText)dialogView.findViewById(R.id.beepFreq);
     final EditText signalView = (EditText)dialogView.findViewById(R.id.beepSignal);
     final EditText pauseView = (EditText)dialogView.findViewById(R.id.beepPause);


     int bF = beepFreq, bS = beepSignal, bl = beepPause;
     if(bF<200 || bF>2000) bF=500;
     if(bS<10 || bS>5000) bS=150;
     if(bl<20 || bl>20000) bl=1500;

     if(freqView!=null) freqView.setText(String.valueOf(bF));
     if(signalView!=null) signalView.setText(String.valueOf(bS));
     if(pauseView!=null) pauseView.setText(String.valueOf(bl));

     final AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    
     adb.setView(dialogView);
     
     // The real click handlers are set in the OnShowListener so the dialog can stay open
     adb.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
     
     // Cancel disposes any Test preview; beep fields already changed by Test stay as they are.
     adb.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    
                      @Override
        public void onClick(DialogInterface dialog, int which) {
        		if(beeper!=null)
        			beeper.dispose();
    			beeper=null;
    }
        });


     adb.setNeutralButton(R.string.st_Test, new DialogInterface.OnClickListener() {
    
      @Override
           public void onClick(DialogInterface mydialog, int which) {

     }
      });

     AlertDialog alert=adb.create();
     // The listener is attached before show() so its onShow runs and replaces the OK and Test
     // handlers.
     alert.setOnShowListener(new BeeperDialogListener(this, alert, audioManager, freqView, signalView, pauseView));

     alert.show();
     return;
    }
    
    /**
     * Shows speedLimit as a number, or the short "off" text when it is zero or negative, which is
     * also the state a failed save in the speed dialog leaves.
     */
    void updateSpeedLabel()
	{
		if(speedView==null) return;
		
		if(speedLimit>0)
			speedView.setText(""+speedLimit);
		else
			speedView.setText(R.string.st_OffShort);
	}
    
    /**
     * Returns -1 when soundChoice is null or empty, 0 for "0", and 1 for any other value; both "7"
     * and "a.wav" give 1.
     */
    int getSoundState()
	{
    	int state = -1;
    	
    	if(soundChoice!=null)
    	{
    	   if(soundChoice.length()>0) state = 1;
    	   if(soundChoice.equals("0")) state = 0;
    	}
    	
    	return state;
	}
    
    /**
     * Lists "-" at index 0, built-in sounds 1 to 40 at indices 1 to 40, then each .wav file in the
     * user voices folder from index 41 on, so a list index equals the built-in number. The
     * preselected row comes from parsing soundChoice as an int, or from the position of a matching
     * file name; -1 selects no row.
     */
    void showSoundDialog()
	{
		int idx = -1;
		
		try{
			idx = Integer.parseInt(soundChoice);
		}
		catch(Exception e)
		{
		};
		
		File folderVoices = StrelkaApplication.getUserVoicesDir();
		
		final ArrayList<CharSequence> options = new ArrayList<CharSequence>(45);
		
		options.add("-");
		for(int i=1;i<41;i++)
			options.add(getString(R.string.rdpopt_Sound)+" "+i);
		
		if(folderVoices!=null && folderVoices.exists())
			{
				File[] files = folderVoices.listFiles();
				
				for(int i=0;files!=null && i<files.length;i++)
				{
					String nmFile = files[i].getName();
					// A name without a dot yields the whole name, because lastIndexOf returns -1
					// and substring then starts at 0; for example, "beep" is compared as "beep"
					// and skipped.
					String ext = nmFile.substring(1+nmFile.lastIndexOf("."), nmFile.length());
					if(ext.equalsIgnoreCase("wav"))
					{
						options.add(nmFile);
						
						// The name match ignores case, while indexOf then finds the first list
						// entry equal to the file name.
						if(nmFile.equalsIgnoreCase(soundChoice))
							     idx = options.indexOf(nmFile);
					}
				}
		    }
		
		final AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle(R.string.rdpopt_Sound);
        ad.setIcon(R.drawable.setring);
        
        // Each tap changes soundChoice at once and plays a preview. Only OK persists the choice,
        // while Cancel reloads the stored one.
        ad.setSingleChoiceItems(options.toArray(new CharSequence[0]), idx, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
              
           	   int idx = which;
        		
               // Indices 0 to 40 store their number as a string, so tapping "-" stores "0", which
               // getSoundState reads as off.
               if(idx>=0 && idx<=40) 
               {
            	    soundChoice = String.valueOf(idx);
               }
              
               if(idx>40 && idx<options.size()) 
               {
            	    soundChoice = (String) options.get(idx);
               }

               
               // Any earlier preview is stopped and released before a new one is made, so at most
               // one MediaPlayer is held.
               if(player!=null)
                {
                 if(player.isPlaying()) player.stop();
                 player.release();
                }
                
                player=null;
                
                // Index 0 plays nothing.
                if(idx>0)
                {
                 boolean fileOK = false;
                
                AssetManager assetManager = getResources().getAssets();
                 
                 try
				 {
                	 player=new MediaPlayer(); 
                	 player.reset();
                	 
                	 if(idx<=40)
                	 {
                		 // Built-in sounds are stored in assets with a two-digit number
                		 String nm = Alert.soundPrefix + soundChoice + ".wav";
                		 // For example, sound 7 opens prefix + "07.wav", while sound 12 opens
                		 // prefix + "12.wav".
                		 if(idx<10) nm = Alert.soundPrefix+"0"+soundChoice + ".wav";
                		
            		       AssetFileDescriptor descriptor = assetManager.openFd(nm);
            		        if(descriptor!=null)
            		        {
            		       	 // The descriptor is closed in finally whether or not setDataSource
            		       	 // succeeds; prepare runs after that.
            		       	 try {
            		       	  player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            		       	 } finally { descriptor.close(); }
            		       	 player.prepare();
            		       	 fileOK = true;
            		        }
            		 }
            		 else
            		 {
            		    // User files are played from their full path in the voices folder.
            		    String nm = StrelkaApplication.getUserVoicesDir().getAbsolutePath()+ File.separatorChar+soundChoice;
            		    
            		    player.setDataSource(nm);
            		    player.prepare();
            		    fileOK=true;            		    
            	     }
                 
	                  // Any failure, such as a missing asset, is logged and leaves the player
	                  // unstarted while the dialog stays open.
	                  if(fileOK) player.start();	                
	                }catch(Exception e){AppLogger.logException(e);};
                }
              
                
            }
        });
        ad.setPositiveButton(R.string.st_OK,
	             new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
	             {	
	            	 saveSound(soundChoice);
	             }});
         
         ad.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener(){
             @Override
             public void onClick(DialogInterface dialog, int which) {
            	
            	 // Only the toggle is refreshed; the sound label is changed only by saveSound, so
            	 // taps never altered it.
            	 soundChoice = prefs.getString("porogRT"+fbIdx, "");
            	 setToggleState(soundToggle, getSoundState()==1);
            	 
            	 dialog.cancel();}});
         
         AlertDialog alert=ad.create();
         // Dismiss follows OK, Cancel and back alike, so the preview is stopped in every case.
         alert.setOnDismissListener(new DialogInterface.OnDismissListener(){
             @Override
             public void onDismiss(DialogInterface dialog) {
            	 releasePlayer();}});
         alert.show();
         return;
	}
    
    /**
     * A null button is ignored; otherwise the button gets the short on/off text and the matching
     * selector background.
     */
    void setToggleState(Button btn, boolean state)
    {
    	if(btn==null) return;
    	
    	int resId;
    	if(state)
    	{
    		btn.setText(R.string.st_OnShort);
    		resId = R.drawable.robuttononselector;
    	}
    	else
    	{
    		btn.setText(R.string.st_OffShort);
    	    resId = R.drawable.robuttonselector;
    	}
    	
    	btn.setBackgroundResource(resId); 
    }
    
    /**
     * Clamps speedLimit to 50–150 before display; for example, 148 plus 5 becomes 150. It writes
     * to alertText, so it may only run after the speed dialog has assigned that view.
     */
    void updateSpeedText()
    {
        if(speedLimit>150) speedLimit=150;
        if(speedLimit<50) speedLimit=50;
    	alertText.setText(speedLimit+getString(R.string.st_kmh));
    }
    
    /**
     * A null sound is stored as "0", but the field takes null itself, which getSoundState reads as
     * -1. The toggle and label are refreshed only when the write did not throw.
     */
    void saveSound(String sound)
    {
    	boolean allOK = true;
        
        try{
        	 prefs.edit().putString("porogRT"+fbIdx, sound!=null ? sound : "0").apply();
	    	 soundChoice = sound; 
	         }
        catch(Exception e)
	         { 
	            AppLogger.logException(e);
	            allOK = false;
	         };
	         
	         if(allOK)
	         {
	        	 setToggleState(soundToggle, getSoundState()==1);
	        	 updateSoundLabel();
	         }
    }
    
    /**
     * Builds the "Sound" title followed by the choice in smaller yellow text: "Sound N" for a
     * built-in number, or the file name otherwise. Nothing is appended when the sound is off or
     * unset.
     */
    void updateSoundLabel()
    {
    	String snd = "";
    	
    	if(getSoundState()==1)
    	{
    		int idx=-1;
    		
    	    try{
    	          idx=Integer.parseInt(soundChoice);
    	       }
    	       catch(Exception e){};
    	       
    	       if(idx>0 && idx<=40)
    	          snd = getString(R.string.rdpopt_Sound)+" "+soundChoice;
    	       else
    	    	  snd=soundChoice;
    	} 
    	
    	
    	SpannableStringBuilder ssb = new SpannableStringBuilder();
    		    
    	ssb.append(getString(R.string.rdpopt_Sound));
    		    
    	if(snd.length()>0)
    	{
    		ssb.append("   ");
    		    	
    		// st and en are taken before the append, so the spans cover exactly the appended text.
    		int st = ssb.length();
    		int en = st + snd.length();
    		ssb.append(snd);
    		    	
    		ssb.setSpan(new RelativeSizeSpan(0.75f), st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    		ssb.setSpan(new ForegroundColorSpan(Color.YELLOW), st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    		    
    	if(soundButton!=null)
    		soundButton.setText(ssb);
    }
    
    /**
     * Edits a copy of the two voice flags on each tap and writes it to preferences and fields only
     * on OK, so Cancel leaves everything as it was.
     */
    void showVoiceDialog()
	{
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle(R.string.rdpopt_Voice);
        ad.setIcon(R.drawable.setvoi);
        
        final boolean[] states = new boolean[2];
        
        states[0] = (voice0Enabled==1) ? true : false;
        states[1] = (voice1Enabled==1) ? true : false;
        
        ad.setMultiChoiceItems(R.array.porog_Voice, states, new DialogInterface.OnMultiChoiceClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                  // The catch logs a which index that falls outside the two-element array.
                  try{
            	         states[which] = isChecked; 
	             }
	             catch(Exception e)
	             {
	                AppLogger.logException(e); 
	             };
	         }
         });
         
         ad.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener(){
	             @Override
	             public void onClick(DialogInterface dialog, int which)
	             {	
	            	 try{
	            		 
	            		 prefs.edit().
	                     putInt("porogGA"+fbIdx,states[0] ? 1 : 0).
	                     putInt("porogGC"+fbIdx,states[1] ? 1 : 0).
	                     apply();  
	            		 
	            		 voice0Enabled = states[0] ? 1 : 0;
	            		 voice1Enabled = states[1] ? 1 : 0;
	            		 
	            		 // The toggle shows on when either voice is enabled.
	            		 setToggleState(voiceToggle, voice0Enabled==1 || voice1Enabled==1);
	            	 }
	            	 catch(Exception e)
	            	 {
	            		         AppLogger.logException(e);
	            		      };
	             }
	         });
         
         ad.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener(){
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	            	 dialog.cancel();}});
         AlertDialog alert=ad.create();
         alert.show();
	}

    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.porogactivity);
      setTitle(getString(R.string.settings_otherPorog));

      // The action bar is set up only above API 14; any exception there, such as from a null
      // action bar, is swallowed.
      if(Build.VERSION.SDK_INT > 14){
    	  try{
    	      getActionBar().setIcon(R.drawable.porog);
    	      getActionBar().setHomeButtonEnabled(true);
    	      getActionBar().setDisplayHomeAsUpEnabled(true);
    	     }catch(Exception ee){};
      } 
    
      
    Intent intent=getIntent();
    if(intent!=null)
    {
     if(intent.hasExtra("fbidx"))
     {
	  fbIdx = intent.getStringExtra("fbidx");
     }
    }
    
    // Without an fbIdx the activity finishes before anything is loaded, so prefs stays null.
    if(fbIdx==null || fbIdx.length()<1)
    {
  	  finish();
  	  return;
    }
    
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    if(prefs!=null)
    {
     // If any getter throws, for instance ClassCastException on a key stored with another type,
     // loading stops there and the remaining fields keep their defaults.
     try{ 
    	 
     speedLimit = prefs.getInt("porogSpeedLimit"+fbIdx, speedLimit);
        
     rayMode0Value = prefs.getString("settings_porogRayMode0", rayMode0Value);
     rayMode1Value = prefs.getString("settings_porogRayMode1", rayMode1Value);
     rayMode2Value = prefs.getString("settings_porogRayMode2", rayMode2Value);
     
     soundChoice = prefs.getString("porogRT"+fbIdx, soundChoice);
     
     voice0Enabled = prefs.getInt("porogGA"+fbIdx,voice0Enabled);
     voice1Enabled = prefs.getInt("porogGC"+fbIdx,voice1Enabled);
     
     // The "voices" key carries no fbIdx suffix, so it is shared by all items.
     voicesMode = prefs.getInt("voices",voicesMode);
     
     beeperEnabled = prefs.getInt("porogBE"+fbIdx,beeperEnabled);

     beepFreq = prefs.getInt("porogBF"+fbIdx,beepFreq);
     beepSignal = prefs.getInt("porogBS"+fbIdx,beepSignal);
     beepPause = prefs.getInt("porogBP"+fbIdx,beepPause);
     
     }
    catch(Exception ee) { AppLogger.logException(ee);} ;
    }
    
    speedView = (AutoResizeTextView)findViewById(R.id.buttonSpeed);
    
    rayMode0Box = (CheckBox)findViewById(R.id.pcb0);
    rayMode1Box = (CheckBox)findViewById(R.id.pcb1);
    rayMode2Box  = (CheckBox)findViewById(R.id.pcb2);
    rayMode0Box.setChecked(rayMode0Value.equals(fbIdx));
    rayMode1Box.setChecked(rayMode1Value.equals(fbIdx));
    rayMode2Box.setChecked(rayMode2Value.equals(fbIdx));

    rayMode0Box.setOnClickListener(new View.OnClickListener(){
	            		@Override
	            		public void onClick(View v){
	    	            	// Checking stores this fbIdx, replacing any other item's value, so
	    	            	// each mode names at most one item; unchecking stores "".
	    	            	prefs.edit().putString("settings_porogRayMode0", rayMode0Box.isChecked() ? fbIdx : "").apply();
	    	            } });
    
    rayMode1Box.setOnClickListener(new View.OnClickListener(){
	            		@Override
	            		public void onClick(View v){
	    	            	prefs.edit().putString("settings_porogRayMode1", rayMode1Box.isChecked() ? fbIdx : "").apply();
	    	            } });
    
    rayMode2Box.setOnClickListener(new View.OnClickListener(){
	            		@Override
	            		public void onClick(View v){
	    	            	prefs.edit().putString("settings_porogRayMode2", rayMode2Box.isChecked() ? fbIdx : "").apply();
	    	            } });

    soundButton = (Button)findViewById(R.id.button2);
    soundToggle = (Button)findViewById(R.id.toggleButton2);
    
    if(soundButton!=null)
	 {
	 	updateSoundLabel();
		    	
		 soundButton.setOnClickListener(new Button.OnClickListener() {  
			    	   
		       @Override  
		       public void onClick(View v) {
		    	   showSoundDialog();
		       }
		      });
	 }
    
    if(soundToggle!=null)
    {
    	setToggleState(soundToggle, getSoundState()==1);
    	
    	soundToggle.setOnClickListener(new Button.OnClickListener() { 
    			    	   
			       @Override  
			       public void onClick(View v) {
			    	   // When the sound is on, the toggle turns it off directly with "0"; when it
			    	   // is off or unset, the toggle opens the picker instead.
			    	   if(getSoundState()==1)
			    		   saveSound("0");
			    	   else
			    		   showSoundDialog();
			       }
			      });
    }

    voiceButton = (Button)findViewById(R.id.button3);
    voiceToggle = (Button)findViewById(R.id.toggleButton3);
    if(voiceButton!=null)
    {
       // With a voicesMode of 0 or less, the voice controls are hidden.
       if(voicesMode>0)
       {   voiceButton.setVisibility(View.VISIBLE);
    	   voiceButton.setOnClickListener(new Button.OnClickListener() { 
			      @Override  
			      public void onClick(View v) {
			    	   showVoiceDialog();
			      }
			    });
       }
       else
    	   voiceButton.setVisibility(View.GONE);
    }
    
    if(voiceToggle!=null)
    {
    	if(voicesMode>0)
        {
    	 voiceToggle.setVisibility(View.VISIBLE);
    	 
    	 setToggleState(voiceToggle, voice0Enabled==1 || voice1Enabled==1);
			 
			voiceToggle.setOnClickListener(new Button.OnClickListener() { 
			    	   
			       @Override  
			       public void onClick(View v) {
			    	   
			    	 if(voiceToggle==null) 
			    		 return;
			    	
			    	 showVoiceDialog();
			       }
			      });
        }
    	else
    	    voiceToggle.setVisibility(View.GONE);
    }
    
    Button beepButton = (Button)findViewById(R.id.button4);
    Button beepToggle = (Button)findViewById(R.id.toggleButton4);
    
    if(beepButton!=null)
    {
       beepButton.setOnClickListener(new Button.OnClickListener() { 
			      @Override  
			      public void onClick(View v) {
			    	   showBeeperDialog();
			      }
			    });
    }
    
    if(beepToggle!=null)
    {
    	 setToggleState(beepToggle, beeperEnabled==1 ? true : false);
    	 
    	 beepToggle.setOnClickListener(new Button.OnClickListener() { 
    		 @Override  
			      public void onClick(View v) {
			    	 try{
			    		 // Anything other than 1 becomes 1, so a stored 2 flips to 1; the new
			    		 // value is persisted at once.
			    		 beeperEnabled = beeperEnabled==1 ? 0 : 1;
		    		 
		    		      prefs.edit().
		                   putInt("porogBE"+fbIdx, beeperEnabled).apply();
			    		
		    		      setToggleState(beepToggle, beeperEnabled==1);
		    		 
			    	 }
			    	 catch(Exception e){AppLogger.logException(e);};
			    	 
			       }
			      });
    }
    
    updateSpeedLabel();
    // A new speed dialog is built on each tap. The plus and minus buttons change speedLimit at
    // once, and Apply only persists it and refreshes the label.
    speedView.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder adb=new AlertDialog.Builder(PorogActivity.this);
        adb.setTitle(R.string.settings_otherPorog);
        adb.setIcon(R.drawable.porog);
        
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.porogspeeddialog, null);
        
        if(dialogView==null)
          return;
        
        Button btn500;
        
        btn500 = (Button) dialogView.findViewById(R.id.btnAlertPlus);
        alertText = (TextView) dialogView.findViewById(R.id.textAlert);
        Button btn501 = (Button) dialogView.findViewById(R.id.btnAlertMinus);
        
        // A limit below 50, including 0 or -1 for off, starts the dialog at 90.
        if(speedLimit<50) speedLimit=90;
        updateSpeedText();
        
        btn500.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {  
            	
            		// A short press steps by 5 and a long press by 1.
            		speedLimit+=5;
                updateSpeedText();
                
            }
        });
        
        btn500.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean  onLongClick(View v) {  
                speedLimit+=1;
                updateSpeedText();
                // Returning true consumes the long press, so the short click does not also fire.
                return true;  
            }    
        });
        
        btn501.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {  
            	speedLimit-=5;
            	updateSpeedText();

            }
        });
        
        btn501.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean  onLongClick(View v) {  
                speedLimit-=1;
                updateSpeedText();
                return true;  
            }    
        });
        
        adb.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener()
            	{public void onClick(DialogInterface dialog, int which)
                {
                  try{
              	         prefs.edit().putInt("porogSpeedLimit"+fbIdx, speedLimit).apply();
       	             }
       	             catch(Exception e)
       	             {
       	                // When the write fails, the limit becomes -1, which the label then shows
       	                // as off.
       	                speedLimit = -1;
       	             };
       	             
       	             updateSpeedLabel();
                }});
            
            adb.setView(dialogView);
            adb.create().show();   
      }
    }); 
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
     { 

      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.helpmenu, menu);
      return super.onCreateOptionsMenu(menu);
     }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()){
      
      // The home button behaves like back; item1 opens the help page in a viewer.
      case android.R.id.home:
        onBackPressed();
        return true;
      
      case R.id.item1:
        Intent it = new Intent("android.intent.action.VIEW",  	Uri.parse("http://gpshelp.example/a118.htm#porog"));
        startActivity(it);
        return true;
      default:return super.onOptionsItemSelected(item);
      }}
    
    @Override
    protected void onDestroy() {
      // The preview player is released before the activity is torn down.
      releasePlayer();
      super.onDestroy();
    }
    
    /**
     * Stops and releases the player, then nulls it, so repeated calls do nothing further.
     */
    private void releasePlayer()
    {
      if(player!=null)
      {
        if(player.isPlaying()) player.stop();
        player.release();
      }
      player=null;
    }
    
}
