/*
 * Lets the user choose two beep sounds from maxTrack numbered WAV assets. Each choice is stored as
 * a string under "bpr1" or "bpr2" and shown as its button's label. Tapping a button opens a
 * single-choice dialog, and each tap on a list item plays that asset through one MediaPlayer. OK
 * saves only the slot being edited and relabels its button. Any dismissal of the dialog, or
 * destruction of the activity, stops and releases the player.
 */
package com.solvalix.d;

import com.solvalix.StrelkaGPS.AppLogger;
import com.solvalix.StrelkaGPS.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class BeeperActivity extends Activity{

	SharedPreferences prefs=null;
	
	/**
	 * A choice holds a track number as text; "0" or an empty string means no sound. selectedValue
	 * is scratch state shared by the dialog and updateButtonText, and each of them overwrites it.
	 */
	String choice1="1",choice2="10",selectedValue="";
	public static String filePrefix="bpr";
	/**
	 * Asset names are filePrefix plus a two-digit number plus ".wav", from 01 to maxTrack.
	 */
	public static int maxTrack=21;
	
	Button button1,button2;
	MediaPlayer player = null;
	
	void showOptionsDialog(final int choice,Button btn){
		selectedValue=(choice==1)?choice1:choice2;
		if (selectedValue==null) selectedValue="";
		int idx=-1;
		try {
			// If the value does not parse, idx stays -1 and no item is preselected. A value of "0"
			// preselects the "-" entry.
			idx=Integer.parseInt(selectedValue);
		}catch(Exception e){}
		
		final ArrayList<String> items=new ArrayList<String>(maxTrack+5);
		// Putting "-" at index 0 makes each list index equal to its track number.
		items.add("-");
		for (int i = 1; i <= maxTrack; i++) {
			items.add(getString(R.string.beeper_TrackNumberX)+" "+i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(BeeperActivity.this);
		builder.setTitle(R.string.beeper_SelectP);
		builder.setIcon(R.drawable.beeper_icon);
		builder.setSingleChoiceItems(items.toArray(new String[0]),idx,
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,int which){
					// A tap on "-" gives index 0, stored as "0". A tap on track 12 stores "12".
					if (which>=0 && which<=maxTrack) selectedValue=String.valueOf(which);
					else if (which>maxTrack && which<items.size())selectedValue=items.get(which);
					
					// The previous preview is stopped and released first, so only one sound plays
					// and no player is leaked.
					if (player!=null) {
						if (player.isPlaying()) player.stop();
						player.release();
					}
					player=null;
					// Index 0 ("-") plays nothing and leaves player null.
					if (which>0) try{
						player = new MediaPlayer();
						player.reset();
						if (which<=maxTrack) {
							String fn=filePrefix+selectedValue+".wav";
							// Numbers below 10 get a leading zero: a tap on 7 loads "bpr07.wav", a
							// tap on 12 loads "bpr12.wav".
							if (which<10) fn=filePrefix+"0"+selectedValue+".wav";
							AssetFileDescriptor fd = BeeperActivity.this.getResources().getAssets().openFd(fn);
							if (fd != null) {
								try {
									player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
								} finally {
									// The descriptor is closed whether or not setDataSource
									// succeeds.
									fd.close();
								}
								// prepare() blocks until the asset is ready, so start() can follow
								// directly.
								player.prepare();
								player.start();
							}
						}
					}catch(Exception e){AppLogger.logException(e);}
				}
			}
		);
		
		builder.setPositiveButton(R.string.st_OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// Only the slot this dialog was opened for takes the tapped value, but both slots
				// are written so the preferences always hold the pair.
				if (choice==1) choice1=selectedValue;
				if (choice==2) choice2=selectedValue;
				prefs.edit().putString("bpr1", choice1).putString("bpr2", choice2).apply();
				updateButtonText(choice);
			}
		});
		
		builder.setNegativeButton(R.string.st_Cancel,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int id){dialog.cancel();}
		});
		AlertDialog alertDialog = builder.create();
		// This fires after OK, Cancel or a back press, so the preview never outlives the dialog.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			public void onDismiss(DialogInterface dialog){stopPlayer();}
		});
		alertDialog.show();
	}
	
	private void stopPlayer(){
		if (player!=null) {
			try {
				// Stopping is guarded separately so that release still runs if isPlaying or stop
				// throws.
				if (player.isPlaying()) player.stop();
			}catch(Exception e){AppLogger.logException(e);}
			player.release();
		}
		player=null;
	}
	
	@Override
	protected void onDestroy() {
		// Releases any preview left playing when the activity goes away.
		stopPlayer();
		super.onDestroy();
	}
	
	void updateButtonText(int choice){
		selectedValue=(choice==1)?choice1:choice2;
		String s="";
		// Null, an empty string and "0" all show the empty-choice label.
		if (selectedValue==null || selectedValue.length()<=0 || selectedValue.equals("0")){
			s=getString(R.string.beeper_Empty);
		}else{
			int idx=-1;
			try {
				idx = Integer.parseInt(selectedValue);
			}catch(Exception e){}
			// A value that is not a track number in range is shown as its own text with ".wav"
			// removed. For example, "25" shows as "25" and "abc.wav" shows as "abc".
			if (idx<=0 || idx>maxTrack) {
				s = selectedValue.replace(".wav","");
			}else {
				s=getString(R.string.beeper_TrackNumberX)+" "+selectedValue;
			}
		}

		if (choice==1) button1.setText(s);
		if (choice==2) button2.setText(s);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  if (Build.VERSION.SDK_INT>=21) setTheme(android.R.style.Theme_Material);
	  setContentView(R.layout.beeper_activity);
	  setTitle(getString(R.string.beeper_Title));
	  try{getActionBar().setIcon(R.drawable.beeper_icon);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
	  }catch(Exception e){}
	  if (Build.VERSION.SDK_INT>=21) {getWindow().getDecorView().setBackgroundColor(0xFF000000);getWindow().setNavigationBarColor(0xFF000000);}
	  prefs= PreferenceManager.getDefaultSharedPreferences(this);
	  // If reading fails, the error is logged and the defaults "1" and "10" are kept.
	  if (prefs!=null) try{
		  choice1=prefs.getString("bpr1", choice1);
		  choice2=prefs.getString("bpr2", choice2);
	  }catch(Exception e){AppLogger.logException(e);}
	  button1=(Button)findViewById(R.id.button1);
	  button1.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View V){
		   showOptionsDialog(1,button1);
		}
	  });
	  button2=(Button)findViewById(R.id.button2);
	  button2.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View V){
		   showOptionsDialog(2,button2);
		}
	  });
	 // Both labels are set only after both buttons have been looked up, because updateButtonText
	 // uses those fields.
	 updateButtonText(1);
	 updateButtonText(2);
	}
  
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.beeper_menu, menu);
		return super.onCreateOptionsMenu(menu);
   }
		
   @Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		if (id==R.id.menu_help){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/a168.htm"));
			startActivity(browserIntent);
			return true;
		}else if (id==android.R.id.home) {
			super.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
