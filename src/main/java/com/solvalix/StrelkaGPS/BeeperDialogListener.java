/*
 * Wires the beeper dialog's OK and Test buttons once the dialog is shown. Both read frequency,
 * signal and pause from three text fields and write them into the owning PorogActivity's beepFreq,
 * beepSignal, beepPause and beeper fields. Test stores the typed values and starts a new beeper.
 * OK validates the values, persists them under keys ending in the activity's fbIdx, stops any
 * running beeper and closes the dialog. The handlers are attached in onShow because
 * AlertDialog.getButton only returns the buttons once the dialog has been shown.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class BeeperDialogListener implements DialogInterface.OnShowListener 
{
    
	final AlertDialog dialog;
	final PorogActivity parent;
	final AudioManager am;
	final EditText freqView, signalView, pauseView;

	/**
	 * Replaces the positive button's default handler, so the dialog closes only when all three
	 * values parse and fall in range.
	 */
	private class SaveClickListener 
	implements View.OnClickListener
	{
		@Override
		public void onClick(View view)  
		{
			if(dialog==null) 
				return;
				
			 // A field that fails to parse keeps the dialog open and nothing is saved.
			 int bF=1500, bS=100, bl=3000;

           	 try{
           		 bF = Integer.parseInt(freqView.getText().toString());
           		 bS = Integer.parseInt(signalView.getText().toString());
           		 bl = Integer.parseInt(pauseView.getText().toString());
           	    }
           	 catch(Exception ee)
           	 {
           		 return;
           	 };
           	
           	    // Out-of-range values keep the dialog open
           	    if(bF<200 || bF>2000 || bS<10 || bS>5000 || bl<20 || bl>20000) return;
           	
           	    // The old values are kept so the in-memory fields can be restored if writing
           	    // preferences throws; each putInt below assigns its field inline before storing
           	    // it.
           	    int oldF = parent.beepFreq;
           	    int oldS = parent.beepSignal;
           	    int oldl = parent.beepPause;
                    	
                    	try{
                    		parent.prefs.edit().putInt("porogBF"+parent.fbIdx, (parent.beepFreq=bF)).apply();
                    		parent.prefs.edit().putInt("porogBS"+parent.fbIdx, (parent.beepSignal=bS)).apply();
                    		parent.prefs.edit().putInt("porogBP"+parent.fbIdx, (parent.beepPause=bl)).apply();
                    	}
                    	catch(Exception ex)
                    	{
                    		AppLogger.logException(ex);
                    		
                    		parent.beepFreq = oldF;
                        	parent.beepSignal = oldS;
                        	parent.beepPause = oldl;
                    	}

                    	// A beeper still running from a Test press is disposed so it does not keep
                    	// sounding after the dialog closes.
                    	if(parent.beeper!=null)
                    	{
                    		parent.beeper.dispose();
                    		parent.beeper=null;
                    	}

                    	dialog.dismiss();
                }
	}
	
	
	BeeperDialogListener(PorogActivity paren, AlertDialog dialog, AudioManager am,
			                        EditText freqView, EditText signalView, EditText pauseView)
	{
		
		this.parent = paren;
		this.dialog = dialog;
		this.am = am;
		this.freqView=freqView;
		this.signalView=signalView;
		this.pauseView=pauseView;
	}
	
	/**
	 * Previews the typed values. It never closes the dialog and never persists anything, but it
	 * does write the values into the activity's fields, and they stay there even if the dialog is
	 * then cancelled.
	 */
	private class TestClickListener
	implements View.OnClickListener
	{
		Button testButton;
		
		TestClickListener(Button testButton)
		{
			this.testButton = testButton;
		}
		
	    @Override
	    public void onClick(View v)
	    {
	     // The previous preview is stopped first, so repeated presses do not stack beepers.
	     if(parent.beeper!=null)
	     { 
	    	 parent.beeper.dispose();
	    	 parent.beeper=null;
	     }
	    	 
	        			try{ 
	        				    int bF=1500, bS=100, bl=3000;

	        	           	    // A parse failure is ignored here: fields parsed before the bad
	        	           	    // one keep their typed values and the rest keep the defaults. For
	        	           	    // example, frequency "800" with signal "x" tests with 800, 100 and
	        	           	    // 3000.
	        	           	    try{
	        	           		    bF = Integer.parseInt(freqView.getText().toString());
	        	           		    bS = Integer.parseInt(signalView.getText().toString());
	        	           		    bl = Integer.parseInt(pauseView.getText().toString());
	        	           	      }
	        	           	    catch(Exception ee1){};

	        	           	    // Out-of-range input ends the test silently, with any earlier
	        	           	    // beeper already disposed.
	        	           	    if(bF<200 || bF>2000 || bS<10 || bS>5000 || bl<20 || bl>20000) return;

	        	           	    parent.beepFreq = bF;
	        	           	    parent.beepSignal = bS;
	        	           	    parent.beepPause = bl;
	        	           	    
	        	           	 if(android.os.Build.VERSION.SDK_INT >= 14)
	           			    {
	           			        parent.beeper=BeepPlayer.init(AudioManager.STREAM_NOTIFICATION, bS, bF, 1, bl);
	           			     }
	           			       else
	           			         parent.beeper=null;
	           			
	           			       // When init yields null, or on API levels below 14, nothing plays.
	           			       if(parent.beeper!=null)
	           			    	parent.beeper.start();
	        	        }
	        	    catch(Exception e2)
	        	      {
	        	      }
	        }
	}
	
	@Override 
	public void onShow(DialogInterface dialog1) {
     // Uses the dialog passed to the constructor; showBeeperDialog passes the same AlertDialog
     // that fires this callback.
     Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

     button.setOnClickListener(new SaveClickListener());
 
     button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL);
     
     button.setOnClickListener(new TestClickListener(button));
    
	} 
        
}
