/*
 * Settings screen for alarm audio. onCreate loads every setting from the default SharedPreferences
 * into fields and builds five MenuItemView rows. Each row opens a dialog that seeds its controls
 * from those fields and writes them back under the same keys when Apply is pressed. Because the
 * dialogs read the fields, onCreate must load them before any dialog opens. Bluetooth mode
 * (modeBT) links the dialogs: it blocks the focus dialog and forces the delay and sound-on-call
 * choices in the other-settings dialog.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Toast;

public class AudioActivity extends Activity {

	/**
	 * The volume dialog's seek bars run from 0 to volumeSteps, so each step is 100/20 = 5 percent
	 * of the stored level.
	 */
	static int volumeSteps=20; //number of steps
	/**
	 * Assigned in onCreate; every save path checks it for null and skips persisting if it is
	 * missing.
	 */
	SharedPreferences prefs = null;
	boolean audioMaxVolume=false;// go to maximum volume while alarming
	/**
	 * Stored as a percentage from 0 to 100 and converted to and from seek-bar steps in
	 * showVolumeDialog.
	 */
	int audioMaxVolumeLevel=100; // maximum audio volume level in percents
	boolean beeperMaxVolume=false;// go to maximum volume while alarming
	int beeperMaxVolumeLevel=100;// maximum beeper volume level in percents
	boolean completeVoice=true;
	/**
	 * Index into R.array.settings_audioChannel. showChannelDialog maps 0 to STREAM_MUSIC and 1 to
	 * 5 to notification, system, alarm, voice call and ring.
	 */
	int audioChannel=0; //channel from which the alarm sound should be played
	boolean soundOnCall=true; // When enabled, a voice prompt is executed simultaneously with the call
	/**
	 * Only read from preferences in onCreate; no dialog on this screen changes it.
	 */
	int audioRoute=0;
	/**
	 * Index into R.array.settings_audioDuke, accepted from 0 to 4; the dialog resets it to 0 while
	 * modeBT is set.
	 */
	int takeFocus=0;
	boolean modeBT=false;//use bluetooth headset mode
	/**
	 * The dialogs here only write 0, 1500 or 2000. showOtherDialog checks item 3 for a value over
	 * 700 up to 1500 and item 4 for a value over 1500.
	 */
	int audioDelay=0;
	/**
	 * Raw seek-bar progress, saved without the step scaling used for the max-volume levels.
	 */
	int otnVolume=99;
	int otnBeeperVolume=99;

	/**
	 * Rows built in onCreate; updateChannelDescr refreshes channelItem's description after each
	 * applied channel change.
	 */
	MenuItemView channelItem=null;
	MenuItemView volumeItem=null;
	MenuItemView volumeOtnItem=null;
	MenuItemView dukeItem=null;
	MenuItemView otherItem=null;

	//this method queries the user for the alarm-specific audio channel to be used
	public void showChannelDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioChannel);
		builder.setIcon(R.drawable.setaud);
		builder.setSingleChoiceItems(R.array.settings_audioChannel, audioChannel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				// An index outside 0 to 5 leaves the previous channel in place.
				if (which>=0&&which<6) audioChannel = which;
				//show the volume panel of the chosen stream
				int defaultStream=AudioManager.STREAM_MUSIC;
				if (audioChannel==1) defaultStream=AudioManager.STREAM_NOTIFICATION;
				if (audioChannel==2) defaultStream=AudioManager.STREAM_SYSTEM;
				if (audioChannel==3) defaultStream=AudioManager.STREAM_ALARM;
				if (audioChannel==4) defaultStream=AudioManager.STREAM_VOICE_CALL;
				if (audioChannel==5) defaultStream=AudioManager.STREAM_RING;
				AudioManager am=(AudioManager)AudioActivity.this.getSystemService(Context.AUDIO_SERVICE);
				// Setting a stream to its current volume changes nothing, but FLAG_SHOW_UI makes
				// the system show that stream's volume slider so the user can adjust it at once.
				int index=am.getStreamVolume(defaultStream);
				am.setStreamVolume(defaultStream, index, AudioManager.FLAG_SHOW_UI);
			}
		});
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// The list click has already updated the field, so Apply only persists it
				// synchronously with commit() and then redraws the row.
				if (prefs!=null) prefs.edit().putInt("settings_audioChannel", audioChannel)
					.commit();
				updateChannelDescr();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/*this method updates the channel list element to reflect last changes*/
	public void updateChannelDescr() {
		SpannableString span=null;
		// Builds the Selected label plus " [channel name]" in yellow. An index past the array end
		// shows only the label, and a negative index leaves the row unchanged.
		if (audioChannel>=0) {
			String[] arr=getResources().getStringArray(R.array.settings_audioChannel);
			String text="";
			if (audioChannel<arr.length) {
				text=" ["+arr[audioChannel]+"]";
			}
			span=new SpannableString(getString(R.string.st_Selected)+text);
			span.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (span!=null)	channelItem.setDescr(span);
	}

	/**
	 * Edits the two max-volume switches and levels in a custom layout; the seek bars work in steps
	 * while the fields hold percentages.
	 */
	public void showVolumeDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_AudioVolume);
		builder.setIcon(R.drawable.setaud);
		LayoutInflater inflater=getLayoutInflater();
		View view=inflater.inflate(R.layout.audiovolumedialog, null);
		final SeekBar audioMaxSeek=(SeekBar)view.findViewById(R.id.sbAudioMaxVolume);
		audioMaxSeek.setMax(volumeSteps);
		// Percent is converted to steps with integer division: 73% gives 73*20/100 = 14 steps,
		// which Apply turns back into 70%, so saved levels are multiples of 5.
		audioMaxSeek.setProgress(audioMaxVolumeLevel*volumeSteps/100);
		final SeekBar beeperSeek=(SeekBar)view.findViewById(R.id.sbBeeperMaxVolume);
		beeperSeek.setMax(volumeSteps);
		beeperSeek.setProgress(beeperMaxVolumeLevel*volumeSteps/100);
		final CheckBox audioMaxCheck=(CheckBox) view.findViewById(R.id.audioMaxVolume);
		audioMaxCheck.setChecked(audioMaxVolume);
		// An unchecked switch dims its seek bar to alpha 0.5 and disables it; setAlpha is only
		// called above API 11. The click listeners below apply the same rule.
		if (audioMaxCheck.isChecked()) {
			if (Build.VERSION.SDK_INT>11) audioMaxSeek.setAlpha(1);
			audioMaxSeek.setEnabled(true);
		} else {
			if (Build.VERSION.SDK_INT>11) audioMaxSeek.setAlpha((float) 0.5);
			audioMaxSeek.setEnabled(false);
		}
		final CheckBox beeperCheck=(CheckBox) view.findViewById(R.id.beeperMaxVolume);
		beeperCheck.setChecked(beeperMaxVolume);
		if (beeperCheck.isChecked()) {
			if (Build.VERSION.SDK_INT>11) beeperSeek.setAlpha(1);
			beeperSeek.setEnabled(true);
		} else {
			if (Build.VERSION.SDK_INT>11) beeperSeek.setAlpha((float)0.5);
			beeperSeek.setEnabled(false);
		}

		// Keeps each seek bar's enabled state in step with its check box while the dialog is open.
		audioMaxCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioMaxCheck.isChecked()) {
					if (Build.VERSION.SDK_INT>11) audioMaxSeek.setAlpha(1);
					audioMaxSeek.setEnabled(true);
				} else {
					if (Build.VERSION.SDK_INT>11) audioMaxSeek.setAlpha((float)0.5);
					audioMaxSeek.setEnabled(false);
				}
			}
		});
		beeperCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (beeperCheck.isChecked()) {
					if (Build.VERSION.SDK_INT>11) beeperSeek.setAlpha(1);
					beeperSeek.setEnabled(true);
				} else {
					if (Build.VERSION.SDK_INT>11) beeperSeek.setAlpha((float)0.5);
					beeperSeek.setEnabled(false);
				}
			}
		});

		builder.setView(view);
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// The fields change only here, so Cancel leaves both the in-memory and the stored
				// values as they were.
				audioMaxVolume=audioMaxCheck.isChecked();
				// Steps are converted back to percent: 14 steps gives 100*14/20 = 70.
				audioMaxVolumeLevel=100*audioMaxSeek.getProgress()/volumeSteps;
				beeperMaxVolume=beeperCheck.isChecked();
				beeperMaxVolumeLevel=100*beeperSeek.getProgress()/volumeSteps;
				if (prefs!=null) {
					SharedPreferences.Editor editor=prefs.edit();
					// Booleans are stored as 1 or 0 ints, the form onCreate reads back.
					editor.putInt("settings_audioMaxVolume", audioMaxVolume?1:0);
					editor.putInt("settings_audioMaxVolumeLevel", audioMaxVolumeLevel);
					editor.putInt("settings_beeperMaxVolume", beeperMaxVolume?1:0);
					editor.putInt("settings_beeperMaxVolumeLevel", beeperMaxVolumeLevel);
					editor.commit();
				}
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Uses the same view IDs as the volume dialog in a different layout. No setMax is called, so
	 * the range is whatever the layout defines, and progress is stored unscaled.
	 */
	public void showOtnVolumeDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_AudioVolume);
		builder.setIcon(R.drawable.setaud);
		LayoutInflater inflater=getLayoutInflater();
		View view=inflater.inflate(R.layout.audiovolumeodialog, null);
		final SeekBar otnSeek=(SeekBar)view.findViewById(R.id.sbAudioMaxVolume);
		otnSeek.setProgress(otnVolume);
		final SeekBar otnBeeperSeek=(SeekBar)view.findViewById(R.id.sbBeeperMaxVolume);
		otnBeeperSeek.setProgress(otnBeeperVolume);
		builder.setView(view);
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				otnVolume=otnSeek.getProgress();
				otnBeeperVolume=otnBeeperSeek.getProgress();
				if (prefs!=null) {
					SharedPreferences.Editor editor=prefs.edit();
					editor.putInt("settings_otnVolume", otnVolume);
					editor.putInt("settings_otnBeeperVolume", otnBeeperVolume);
					// apply() writes asynchronously, unlike the commit() calls in the volume and
					// other-settings dialogs.
					editor.apply();
				}
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void showDukeDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioDuke);
		builder.setIcon(R.drawable.setaud);
		// Saved so that Cancel can undo the choice, because the list click writes takeFocus
		// immediately.
		final int oldTakeFocus=takeFocus;
		builder.setSingleChoiceItems(R.array.settings_audioDuke, takeFocus, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Only indices 0 to 4 are accepted.
				if (which>=0 && which<5) takeFocus = which;
				// In Bluetooth mode any choice is reset to item 0, both in the field and in the
				// list's check mark, and an error toast is shown.
				if (modeBT) {
					takeFocus = 0;
					((AlertDialog) dialog).getListView().setItemChecked(takeFocus, true);
					AppLogger.showToast(AudioActivity.this,R.drawable.infod, 
							AudioActivity.this.getString(R.string.st_Error), 
							AudioActivity.this.getString(R.string.settings_audioModeBTDukeError),Toast.LENGTH_LONG);
				}
			}
		});
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				if (prefs!=null) prefs.edit().putInt("settings_audioTakeFocus", takeFocus)
					.apply();
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				takeFocus=oldTakeFocus;
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}


	//another audio settings
	public void showOtherDialog()	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_audioOther);
		builder.setIcon(R.drawable.setaud);
		// Check states for the five items: sound on call, Bluetooth mode, complete voice and two
		// delay options. For example, an audioDelay of 2000 checks only item 4. The listener also
		// updates this array so that the list and the fields agree.
		final boolean[] enabled = {soundOnCall, modeBT,completeVoice,(audioDelay>700&&audioDelay<=1500),(audioDelay>1500)};
		// Snapshots for Cancel, because the listener changes the fields on every click.
		final boolean oldSoundOnCall=soundOnCall, oldModeBT=modeBT, oldCompleteVoice=completeVoice;
		final int oldAudioDelay=audioDelay;
builder.setMultiChoiceItems(R.array.settings_audioOther,enabled,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override public void onClick(final DialogInterface dialog, final int which,
					final boolean isChecked) {
                // Clicking item 0, whether checking or unchecking it, also turns Bluetooth mode
                // off.
                if (which==0) {
                    soundOnCall=isChecked;
                    ((AlertDialog) dialog).getListView().setItemChecked(1, false);
                    enabled[1]=false;
                    modeBT=false;
                }
                if (which==1) {
                    modeBT=isChecked;
                    // Turning Bluetooth on unchecks sound on call and forces the first delay
                    // option with audioDelay 1500.
                    if (modeBT) {
                        enabled[0]=false;
                        enabled[3]=true;
                        enabled[4]=false;
                        ((AlertDialog) dialog).getListView().setItemChecked(0, false);
                        ((AlertDialog) dialog).getListView().setItemChecked(3, true);
                        ((AlertDialog) dialog).getListView().setItemChecked(4, false);
                        audioDelay=1500;
                        soundOnCall=false;
                    } else {
						// Turning Bluetooth off clears both delay options and sets audioDelay to
						// 0.
						enabled[3]=false;
                        enabled[4]=false;
                        ((AlertDialog) dialog).getListView().setItemChecked(3, false);
                        ((AlertDialog) dialog).getListView().setItemChecked(4, false);
                        audioDelay=0;
                    }
                }
                if (which==2) completeVoice=isChecked;
                // Unchecking either delay option sets audioDelay to 0. Checking one unchecks the
                // other, so at most one is set, giving 1500 or 2000.
                if ((which==3||which==4)&&!isChecked) audioDelay=0;
				if (which==3&&isChecked) {
					enabled[4]=false;
                    ((AlertDialog) dialog).getListView().setItemChecked(4, false);
                    audioDelay=1500;
                }
                if (which==4&&isChecked) {
                    enabled[3]=false;
                    ((AlertDialog) dialog).getListView().setItemChecked(3, false);
                    audioDelay=2000;
                }
            }});
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				if (prefs!=null) {
					SharedPreferences.Editor editor=prefs.edit();
					// Writes all four fields under the keys onCreate reads, with booleans stored
					// as 1 or 0.
					editor.putInt("settings_isSoundOnCall", soundOnCall?1:0);
					editor.putInt("settings_audioModeBT", modeBT?1:0);
					editor.putInt("settings_completeVoice", completeVoice?1:0);
					editor.putInt("settings_audioDelay", audioDelay);
					editor.commit();
				}
				dialog.cancel();
			}
		});
		builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				soundOnCall=oldSoundOnCall;
				modeBT=oldModeBT;
				completeVoice=oldCompleteVoice;
				audioDelay=oldAudioDelay;
				dialog.cancel();
			}
		});
		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioactivity);
		this.setTitle(this.getString(R.string.audiotitle));
		// Action-bar icon and up navigation are set only above API 14. Any exception, such as a
		// missing action bar, is swallowed.
		if (Build.VERSION.SDK_INT>14) {
			try {
				getActionBar().setIcon(R.drawable.setaud);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception ignored) {;}
		}

		// Each read falls back to the field's initializer or a literal default. If a key holds a
		// non-int value, getInt throws; the catch logs it, and the fields after that key keep
		// their initial values.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs!=null) {
			try {
				takeFocus=prefs.getInt("settings_audioTakeFocus",takeFocus);
				audioRoute=prefs.getInt("settings_audioRoute",audioRoute);
				// Only a stored value of exactly 1 counts as true.
				modeBT=(prefs.getInt("settings_audioModeBT",modeBT?1:0)==1);
				audioChannel=prefs.getInt("settings_audioChannel",audioChannel);
				soundOnCall=(prefs.getInt("settings_isSoundOnCall",1)==1); //default - yes
				audioMaxVolume=(prefs.getInt("settings_audioMaxVolume", 0)==1); //default - no
				audioMaxVolumeLevel=prefs.getInt("settings_audioMaxVolumeLevel", 100); //default - 100%
				beeperMaxVolume=(prefs.getInt("settings_beeperMaxVolume", 0)==1); //default - no
				beeperMaxVolumeLevel=prefs.getInt("settings_beeperMaxVolumeLevel", 100); //default - 100%
				completeVoice=(prefs.getInt("settings_completeVoice", 1)==1);
				audioDelay=prefs.getInt("settings_audioDelay", 0);
				otnVolume=prefs.getInt("settings_otnVolume", otnVolume);
				otnBeeperVolume=prefs.getInt("settings_otnBeeperVolume", otnBeeperVolume);
			} catch (Exception e) {
				AppLogger.logError(e,1004, 3161);
			}
		}

		// The row must exist before updateChannelDescr, which writes its description into
		// channelItem.
		channelItem=new MenuItemView(this, R.id.audioChannel, R.drawable.setaud, R.string.settings_audioChannel, 0, 0);
		updateChannelDescr();
		channelItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showChannelDialog();
			}
		});
		volumeItem=new MenuItemView(this, R.id.audioVolume, R.drawable.setaud, R.string.settings_AudioVolumeH, 0, 0);
		volumeItem.setDescr(R.string.settings_AudioVolumeD);
		volumeItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showVolumeDialog();
			}
		});
		volumeOtnItem=new MenuItemView(this, R.id.audioVolumeO, R.drawable.setaud, R.string.settings_AudioVolumeO, 0, 0);
		volumeOtnItem.setDescr(R.string.settings_AudioVolumeOD);
		volumeOtnItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtnVolumeDialog();
			}
		});
		dukeItem=new MenuItemView(this, R.id.audioDuke, R.drawable.setaud, R.string.settings_audioDuke, 0, 0);
		dukeItem.setDescr(R.string.settings_audioDukeD);
		dukeItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//the focus setting is not available in bluetooth mode
				if (modeBT) {
					AppLogger.showToast(AudioActivity.this,R.drawable.infod, 
							AudioActivity.this.getString(R.string.st_Error), 
							AudioActivity.this.getString(R.string.settings_audioModeBTDukeError),Toast.LENGTH_LONG);
				} else {
					showDukeDialog();
				}
			}
		});
		otherItem=new MenuItemView(this, R.id.audioOther, R.drawable.setaud, R.string.settings_audioOther, 0, 0);
		otherItem.setDescr(R.string.settings_audioOtherD);
		otherItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOtherDialog();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// item1 opens a help page in the browser, and the action-bar home button behaves like
		// Back.
		switch (item.getItemId()) {
	        case R.id.item1:
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
	                Uri.parse("http://maker.example/a150.htm"));
	            startActivity(browserIntent);
	            return true;
	        case android.R.id.home:
				onBackPressed();
				return true;
	        default:
	    		return super.onOptionsItemSelected(item);
	    }
	}

}
