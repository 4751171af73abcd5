/*
 * Applies one chosen setting to many radar alert types at once from a single screen. Each menu
 * entry wired up in onCreate opens its own dialog, which holds the user's choice in fields or
 * final locals. On Apply, the dialog calls sendSettings with a key and either an int array or a
 * string. sendSettings walks each selected type that RadarSettings resolves, each checked profile
 * (highway, city, mega) and each checked alert slot, and hands the value to the type or its alert
 * objects. Three toggles decide whether all profiles, types and slots are targeted or only the
 * ticked ones. One MediaPlayer field is shared by sound previews and is released when the sound
 * dialog closes or the activity is destroyed.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.SuppressLint;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;

/**
 * Screen that pushes one value into the saved alert settings of many object types in one step,
 * instead of editing each type separately.
 */
public class ObjMasterEasyActivity extends Activity {
	SharedPreferences preferences = null;
	LinearLayout profilesPanel;
	LinearLayout alertsPanel;
	TextView typesText;
	ToggleButton profilesToggle, typesToggle, alertsToggle;
	CheckBox highwayCheck, cityCheck, megaCheck, firstCheck, secondCheck, thirdCheck;

	/**
	 * These TextViews exist only while the overspeed dialog is built; adjustLimit checks them for
	 * null so it can run before that dialog has ever been shown.
	 */
	TextView alertText = null, audioText = null, beeperText = null;
	/**
	 * -99 marks a limit as off. adjustLimit keeps any other value within -20..80.
	 */
	int alertLimit = -99, audioLimit = -99, beeperLimit = -99;
	/**
	 * Comma-separated type ids chosen through the types toggle. An empty string makes sendSettings
	 * fall back to RadarSettings.RADAR_TYPE_IDS, which means all types.
	 */
	String typeList = "";
	int selectedItem = -1;
	/**
	 * Index into R.array.rdopt_winType. It defaults to 4, and the window type dialog accepts only
	 * 0..6.
	 */
	int windowType = 4;
	/**
	 * Holds either a built-in sound number as text ("0".."40") or a user .wav file name. The two
	 * forms are told apart by whether Integer.parseInt succeeds.
	 */
	String ringtone = "";
	/**
	 * Only one preview player exists at a time. Each new selection stops and releases the previous
	 * one before creating another.
	 */
	MediaPlayer player = null;
	/**
	 * Must be one of the values in the speeds table of showMinSpeedDialog, or binarySearch finds
	 * no preselected row. The default 20 sits at index 3.
	 */
	int minSpeed = 20;
	boolean motoRayMode = false;

	// ------------------------------------------------------------------------
	// methods
	void showDistanceDialog() {
		// Builds the distance dialog. Apply sends [optFlag, seekBarProgress] under key "dist".
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.masterDistance);
		builder.setIcon(R.drawable.setaud);
		final View view = getLayoutInflater().inflate(R.layout.masterdistancedialog, null);
		final LinearLayout easyPanel = (LinearLayout) view.findViewById(R.id.lEasyDistance);
		final SeekBar seekBar = (SeekBar) view.findViewById(R.id.sbEasyDistance);
		final CheckBox optDistCheck = (CheckBox) view.findViewById(R.id.cbOptDist);
		// When the optimal-distance box is ticked, the manual slider and its panel are hidden,
		// because that distance is then not chosen by hand.
		optDistCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				seekBar.setVisibility(optDistCheck.isChecked() ? View.GONE : View.VISIBLE);
				easyPanel.setVisibility(optDistCheck.isChecked() ? View.GONE : View.VISIBLE);
			}
		});

		builder.setView(view);
		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The slider progress is sent even when the optional-distance box is ticked.
				// sendSettings decides what to do with each element.
				sendSettings("dist", new int[] { optDistCheck.isChecked() ? 1 : 0, seekBar.getProgress() }, "");
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog levelDialog = builder.create();
		levelDialog.show();
	}

	/**
	 * Steps one of the three overspeed limits (volume 1 = alert, 2 = audio, 3 = beeper) by res,
	 * then clamps, links and redraws all three labels. Other volume values, such as the (0, 0)
	 * call used on dialog open, change nothing and only refresh the labels.
	 */
	@SuppressLint("StringFormatMatches") void adjustLimit(int volume, int res) {
		switch (volume) {
		case 1:
			// An off (-99) limit jumps straight to a positive step instead of adding to -99. A
			// limit of exactly 1 set by a long press is replaced by a following +5 rather than
			// added to it. Example: -99, long press +1 gives 1, then a tap +5 gives 5, not 6.
			if ((res > 0) && ((alertLimit == -99) || ((alertLimit == 1) && (res > 1))))
				alertLimit = res;
			else
				alertLimit += res;
			break;

		case 2:
			if ((res > 0) && ((audioLimit == -99) || ((audioLimit == 1) && (res > 1))))
				audioLimit = res;
			else
				audioLimit += res;
			break;

		case 3:
			if ((res > 0) && ((beeperLimit == -99) || ((beeperLimit == 1) && (res > 1))))
				beeperLimit = res;
			else
				beeperLimit += res;
			break;
		}
		// limits
		if (alertLimit > 80) alertLimit = 80;
		if (alertLimit < -20) alertLimit = -99;
		if (audioLimit > 80) audioLimit = 80;
		if (audioLimit < -20) audioLimit = -99;
		if (beeperLimit > 80) beeperLimit = 80;
		if (beeperLimit < -20) beeperLimit = -99;
		// steps
		if (alertLimit > audioLimit) audioLimit = alertLimit;
		if (alertLimit > beeperLimit) beeperLimit = alertLimit;

		// The label text is chosen by range. -99 uses rdpopt_Over0; below 20 uses Over1 with the
		// limit; 20..39 uses Over2 with the limit and 500; 40..59 uses Over3 with the limit and
		// 2500; 60 and up uses Over4. Later ifs overwrite earlier ones, but the ranges do not
		// overlap.
		if (alertText != null) {
			String text = getString(R.string.rdpopt_Over0);

			if ((alertLimit > -99) && (alertLimit < 20))
				text = String.format(getString(R.string.rdpopt_Over1), alertLimit);

			if ((alertLimit >= 20) && (alertLimit < 40))
				text = String.format(getString(R.string.rdpopt_Over2), alertLimit, 500);

			if ((alertLimit >= 40) && (alertLimit < 60))
				text = String.format(getString(R.string.rdpopt_Over3), alertLimit, 2500);

			if (alertLimit >= 60)
				text = String.format(getString(R.string.rdpopt_Over4), alertLimit);

			alertText.setText(text);
		}
		// Same range-to-text mapping as above, applied to audioLimit.
		if (audioText != null) {
			String text = getString(R.string.rdpopt_Over0);

			if ((audioLimit > -99) && (audioLimit < 20))
				text = String.format(getString(R.string.rdpopt_Over1), audioLimit);

			if ((audioLimit >= 20) && (audioLimit < 40))
				text = String.format(getString(R.string.rdpopt_Over2), audioLimit, 500);

			if ((audioLimit >= 40) && (audioLimit < 60))
				text = String.format(getString(R.string.rdpopt_Over3), audioLimit, 2500);

			if (audioLimit >= 60) text = String.format(getString(R.string.rdpopt_Over4), audioLimit);
			audioText.setText(text);
		}
		// Same range-to-text mapping again, applied to beeperLimit.
		if (beeperText != null) {
			String text = getString(R.string.rdpopt_Over0);
			;
			if ((beeperLimit > -99) && (beeperLimit < 20))
				text = String.format(getString(R.string.rdpopt_Over1), beeperLimit);

			if ((beeperLimit >= 20) && (beeperLimit < 40))
				text = String.format(getString(R.string.rdpopt_Over2), beeperLimit, 500);

			if ((beeperLimit >= 40) && (beeperLimit < 60))
				text = String.format(getString(R.string.rdpopt_Over3), beeperLimit, 2500);

			if (beeperLimit >= 60)
				text = String.format(getString(R.string.rdpopt_Over4), beeperLimit);
			beeperText.setText(text);
		}
	}

	/**
	 * A generic on/off dialog used for the beeper ("BE"), vibration ("VE") and "IsBack" entries.
	 * Apply sends a single 1 or 0 under the given key.
	 */
	void showToggleDialog(int caption, int advise, int icon, final String key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(caption);
		builder.setIcon(icon);
		final View view = getLayoutInflater().inflate(R.layout.mastersingledialog, null);
		final ToggleButton singleToggle = (ToggleButton) view.findViewById(R.id.tbSingle);
		TextView adviceTV = (TextView) view.findViewById(R.id.twAdvice);
		// caption and icon come from the caller. The advice text is set only if the layout
		// contains the twAdvice view.
		if (adviceTV != null) adviceTV.setText(advise);
		singleToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		builder.setView(view);
		builder.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendSettings(key, new int[] { singleToggle.isChecked() ? 1 : 0 }, "");
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog levelDialog = builder.create();
		levelDialog.show();
	}

	/**
	 * Central writer used by every dialog's Apply button. key selects the setting, values carries
	 * numbers, and extra carries text (the ring tone). values may be null, as it is for "RT".
	 */
	void sendSettings(String key, int[] values, String extra) {
		String[] items = null;
		// A custom selection is split on commas. An empty list falls back to every known type id.
		if ((typeList != null) && (typeList.length() > 0)) {
			items = typeList.split(",");
		} else
			items = RadarSettings.RADAR_TYPE_IDS;

		if ((items != null) && (items.length > 0)) {
			// Callers are dialog click handlers on the UI thread, so runOnUiThread runs these
			// blocks immediately, around the loop below.
			runOnUiThread(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(true);
					setProgressBarVisibility(true);
				}
			});
			// A fresh RadarSettings is created on each call, and its radar types are fetched by
			// id. Unknown ids, and types without alerts, are skipped.
			RadarSettings rps = new RadarSettings(this, true, true, false, -1, false, 0);

			for (String item : items) {
				RadarAlert type = rps.getRadarType(item);
				if (type == null) continue;
				if (type.alerts == null) continue;
				// profiles: 0 - highway, 1 - city, 2 - mega
				for (int i = 0; i < 3; i++) {
					if ((i == 0) && (!highwayCheck.isChecked())) continue;
					if ((i == 1) && (!cityCheck.isChecked())) continue;
					if ((i == 2) && (!megaCheck.isChecked())) continue;
					// For "dist", the optional-distance flag is saved on the type itself. There is
					// no continue here, so the same values also go on to the alert slots below.
					if (key.equals("dist")) type.savePref("OptDist", values[0] > 0 ? 1 : 0, i);

					// MinSpeed and IsBack are type-level settings. They are saved once per
					// profile, and the alert slots are skipped.
					if (key.equals("MinSpeed") || key.equals("IsBack")) {
						type.savePref(key, values[0], i);
						continue;
					}

					// The checkboxes map to alert slots in reverse order: first to alerts[2],
					// second to alerts[1], third to alerts[0]. The length checks skip slots that a
					// type does not have.
					if (firstCheck.isChecked() && (type.alerts.length > 2)) type.alerts[2].apply(key, values, extra, i);
					if (secondCheck.isChecked() && (type.alerts.length > 1)) type.alerts[1].apply(key, values, extra, i);
					if (thirdCheck.isChecked() && (type.alerts.length > 0)) type.alerts[0].apply(key, values, extra, i);

				}
			}
			// The success toast shows once, after all types are processed. It does not depend on
			// how many types actually matched.
			AppLogger.showToast(this, R.drawable.infod, "", getString(R.string.shablonOK), 0);
			runOnUiThread(new Runnable() {
				public void run() {
					setProgressBarIndeterminateVisibility(false);
					setProgressBarVisibility(false);
				}
			});
		} else
			AppLogger.showToast(this, R.drawable.erricon, getString(R.string.st_Error),
					getString(R.string.shablonErr1), 0);
	}

	/**
	 * Single-choice dialog over the window-type names. The picked index is kept in windowType
	 * across openings of the dialog.
	 */
	void showWindowTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rdopt_winType);
		builder.setIcon(R.drawable.setwin);

		builder.setSingleChoiceItems(R.array.rdopt_winType, windowType, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices outside 0..6 are ignored, so windowType keeps its previous value.
				if ((which >= 0) && (which <= 6)) windowType = which;
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendSettings("WT", new int[] { windowType }, "");
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// The neutral button applies nothing. It closes the dialog and opens WinTypeActivity,
		// passing the current windowType as the "wintype" extra.
		builder.setNeutralButton(R.string.st_Set, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				Intent intent = new Intent(ObjMasterEasyActivity.this, WinTypeActivity.class);
				intent.putExtra("wintype", windowType);
				startActivity(intent);
			}
		});

		AlertDialog levelDialog = builder.create();
		levelDialog.show();
	}

	/**
	 * Lists "-" at index 0, built-in sounds 1..40, then any .wav files in the user voice folder
	 * from index 41 on. Tapping a row previews it; Apply sends the chosen name as extra under
	 * "RT".
	 */
	void showRingtoneDialog() {
		int selectedID = -1;

		try {
			// A numeric ringtone preselects that row directly. A file name fails to parse, leaving
			// -1, and is matched in the file loop below instead.
			selectedID = Integer.parseInt(ringtone);
		} catch (Exception e) {
		}
		File userVoiceDir = StrelkaApplication.getUserVoicesDir();
		final ArrayList<String> sounds = new ArrayList<String>(45);
		sounds.add("-");
		for (int i = 1; i < 41; i++) {
			sounds.add(getString(R.string.rdpopt_Sound) + " " + i);
		}
		if (userVoiceDir != null && userVoiceDir.exists()) {
			File[] files = userVoiceDir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String fName = files[i].getName();
				// The extension is the text after the last dot, compared without regard to case. A
				// name with no dot compares the whole name.
				if (fName.substring(fName.lastIndexOf(".") + 1, fName.length()).equalsIgnoreCase("wav")) {
					sounds.add(fName);
					if (fName.equalsIgnoreCase(ringtone)) selectedID = sounds.indexOf(fName);
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rdpopt_Sound);
		builder.setIcon(R.drawable.setring);

		builder.setSingleChoiceItems(sounds.toArray(new String[0]), selectedID, new AlertDialog.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				// Rows 0..40 store their index as text, so "-" becomes "0". Higher rows store the
				// file name, which is why ringtone has two forms.
				if ((which >= 0) && (which <= 40)) ringtone = String.valueOf(which);
				if ((which > 40) && (which < sounds.size())) ringtone = sounds.get(which);
				if (player != null) {
					if (player.isPlaying()) player.stop();
					player.release();
				}
				player = null;
				if (which > 0) {
					// preview the selected sound
					try {
						player = new MediaPlayer();
						player.reset();
						// Built-in sounds are read from assets as soundPrefix plus the number plus
						// ".wav", zero-padded below 10. Example: row 7 opens prefix+"07.wav", row
						// 12 opens prefix+"12.wav".
						if (which <= 40) {
							String sndFile = Alert.soundPrefix + (String) ringtone + ".wav";
							if (which < 10) sndFile = Alert.soundPrefix + "0" + (String) ringtone + ".wav";

							AssetFileDescriptor afd = getResources().getAssets().openFd(sndFile);
							if (afd == null) return;
							player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
							afd.close();
							player.prepare();
							player.start();
						} else {
							// User sounds are played from the user voice folder by file name. Any
							// failure while loading or playing is caught and logged, so the dialog
							// stays open.
							String fName = StrelkaApplication.getUserVoicesDir().getAbsolutePath() + File.separatorChar
									+ ringtone;
							player.setDataSource(fName);
							player.prepare();
							player.start();
						}

					} catch (Exception e) {
						AppLogger.logError(e, 2001, 9020);
					}
				}
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendSettings("RT", null, ringtone);
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog sndDialog = builder.create();
		// Dismissal covers Apply, Cancel and back, so the preview is stopped and freed whichever
		// way the dialog closes.
		sndDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				releasePlayer();
			}
		});
		sndDialog.show();
	}

	/**
	 * Multi-choice dialog over five voice options. All five start enabled on each opening,
	 * regardless of saved values.
	 */
	void showVoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rdpopt_Voice);
		builder.setIcon(R.drawable.setvoi);
		final boolean[] enabled = { true, true, true, true, true };
		builder.setMultiChoiceItems(R.array.rdpopt_Voice, enabled, new AlertDialog.OnMultiChoiceClickListener() {

			@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				try {
					// The try guards against an index outside the five-element flag array, if the
					// string array has more rows.
					enabled[which] = isChecked;
				} catch (Exception e) {
					AppLogger.logError(e, 2001, 1002);
				}
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// The five flags are turned into 1/0 ints in list order and sent under
					// "Voices".
					int[] vs = { (enabled[0] ? 1 : 0), (enabled[1] ? 1 : 0), (enabled[2] ? 1 : 0),
							(enabled[3] ? 1 : 0), (enabled[4] ? 1 : 0) };
					sendSettings("Voices", vs, "");
				} catch (Exception e) {
					AppLogger.logError(e, 2001, 1003);
				}
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog sndDialog = builder.create();
		sndDialog.show();
	}

	/**
	 * Builds the overspeed dialog with a plus and minus button for each limit. A tap steps by 5
	 * and a long press steps by 1, all through adjustLimit.
	 */
	void showOverSpeedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rdpopt_Over);
		builder.setIcon(R.drawable.overspeed);
		View view = getLayoutInflater().inflate(R.layout.overspeeddialog, null);
		if (view == null) return;
		// These views are stored in fields so adjustLimit can update the labels from the button
		// handlers.
		alertText = (TextView) view.findViewById(R.id.textAlert);
		audioText = (TextView) view.findViewById(R.id.textAudio);
		beeperText = (TextView) view.findViewById(R.id.textBeeper);

		Button alertBtnPlus = (Button) view.findViewById(R.id.btnAlertPlus);
		Button alertBtnMinus = (Button) view.findViewById(R.id.btnAlertMinus);
		Button audioBtnPlus = (Button) view.findViewById(R.id.btnAudioPlus);
		Button audioBtnMinus = (Button) view.findViewById(R.id.btnAudioMinus);
		Button beeperBtnPlus = (Button) view.findViewById(R.id.btnBeeperPlus);
		Button beeperBtnMinus = (Button) view.findViewById(R.id.btnBeeperMinus);

		// Each opening starts with all three limits off, not from saved values. adjustLimit(0, 0)
		// then just paints the initial labels.
		alertLimit = -99;
		audioLimit = -99;
		beeperLimit = -99;
		adjustLimit(0, 0);

		alertBtnPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(1, 5);
			}
		});
		alertBtnPlus.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the click handler does not also fire a ±5
			// step.
			@Override public boolean onLongClick(View v) {
				adjustLimit(1, 1);
				return true;
			}
		});
		alertBtnMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(1, -5);
			}
		});
		alertBtnMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				adjustLimit(1, -1);
				return true;
			}
		});

		audioBtnPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(2, 5);
			}
		});
		audioBtnPlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				adjustLimit(2, 1);
				return true;
			}
		});
		audioBtnMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(2, -5);
			}
		});
		audioBtnMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				adjustLimit(2, -1);
				return true;
			}
		});

		beeperBtnPlus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(3, 5);
			}
		});
		beeperBtnPlus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				adjustLimit(3, 1);
				return true;
			}
		});
		beeperBtnMinus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adjustLimit(3, -5);
			}
		});
		beeperBtnMinus.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View v) {
				adjustLimit(3, -1);
				return true;
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Sends the three limits in alert, audio, beeper order. -99 is passed through for
				// any limit that is off.
				sendSettings("OverSpeed", new int[] { alertLimit, audioLimit, beeperLimit }, "");
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setView(view);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	/**
	 * Offers fixed minimum speeds in km/h. Apply saves the chosen one as the type-level "MinSpeed"
	 * setting.
	 */
	void showMinSpeedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.rdpopt_MinSpeed);
		builder.setIcon(R.drawable.setmins);

		// The table must stay sorted ascending, because binarySearch below depends on that order
		// to find the preselected row.
		final int[] speeds = { 5, 10, 15, 20, 30, 40, 50, 60, 70, 80, 90 };
		String[] speedTxt = new String[speeds.length];
		for (int i = 0; i < speeds.length; i++) {
			speedTxt[i] = String.valueOf(speeds[i]) + " " + getString(R.string.st_kmh);
		}

		// If minSpeed is not in the table, binarySearch returns a negative value.
		builder.setSingleChoiceItems(speedTxt, java.util.Arrays.binarySearch(speeds, minSpeed), new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				minSpeed = speeds[which];
			}
		});

		builder.setPositiveButton(R.string.st_Apply, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				sendSettings("MinSpeed", new int[] { minSpeed }, "");
			}
		});

		builder.setNegativeButton(R.string.st_Cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// ------------------------------------------------------------------------
	// activity events
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws. The
		// progress indicators are then driven by sendSettings.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.objectsmastereasy);
		// The action bar icon and up navigation are set only on newer API levels. Any failure is
		// swallowed so the screen still opens.
		if (Build.VERSION.SDK_INT > 14) {
			try {
				getActionBar().setIcon(R.drawable.other1);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (Exception e) {
			}
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// In moto ray mode the city checkbox gets an alternate label. A read failure is logged
			// and leaves the flag false.
			motoRayMode = (preferences.getInt("settings_RayModeMoto", 0) == 1);
		} catch (Exception ex) {
			AppLogger.logError(ex, 2003, 2001, "");
		}

		// The result is set to OK with the launching intent up front, so the caller gets RESULT_OK
		// however this screen is left.
		setResult(Activity.RESULT_OK, getIntent());

		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				setProgressBarVisibility(false);
			}
		});

		// Each toggle starts with its detail panel hidden. In that state the defaults from the
		// layout apply to all profiles, types and alert slots.
		profilesPanel = (LinearLayout) findViewById(R.id.lProfiles);
		alertsPanel = (LinearLayout) findViewById(R.id.lAlerts);
		typesText = (TextView) findViewById(R.id.tTypes);

		profilesToggle = (ToggleButton) findViewById(R.id.tbProfiles);
		typesToggle = (ToggleButton) findViewById(R.id.tbTypes);
		alertsToggle = (ToggleButton) findViewById(R.id.tbAlerts);

		highwayCheck = (CheckBox) findViewById(R.id.cbTrassa);
		cityCheck = (CheckBox) findViewById(R.id.cbGorod);
		megaCheck = (CheckBox) findViewById(R.id.cbMega);
		firstCheck = (CheckBox) findViewById(R.id.cbFirst);
		secondCheck = (CheckBox) findViewById(R.id.cbSecond);
		thirdCheck = (CheckBox) findViewById(R.id.cbThird);
		if (cityCheck != null) cityCheck.setText(motoRayMode ? R.string.settings_CityModeItems1m
				: R.string.settings_CityModeItems1);

		if (profilesPanel != null) profilesPanel.setVisibility(View.GONE);
		if (alertsPanel != null) alertsPanel.setVisibility(View.GONE);
		if (typesText != null) typesText.setVisibility(View.GONE);

		if (profilesToggle != null) {
			profilesToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// A checked toggle means "all": the panel is hidden and every profile box is
					// re-ticked, so hidden boxes can never silently exclude a profile.
					if (profilesToggle.isChecked()) {
						if (profilesPanel != null) profilesPanel.setVisibility(View.GONE);
						if (highwayCheck != null) highwayCheck.setChecked(true);
						if (cityCheck != null) cityCheck.setChecked(true);
						if (megaCheck != null) megaCheck.setChecked(true);
					} else {
						if (profilesPanel != null) profilesPanel.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		if (typesToggle != null) {
			typesToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Switching back to all types clears the custom list, so sendSettings uses
					// every type id again.
					if (typesToggle.isChecked()) {
						if (typesText != null) typesText.setVisibility(View.GONE);
						typeList = "";
						typesText.setText("");
					} else {
						if (typesText != null) typesText.setVisibility(View.VISIBLE);
						// Unchecking opens the type picker. onEvent stores the picked id list and
						// its readable description, while onChanged reverts to all types and
						// re-checks the toggle.
						ColorPickerDialog.showCameraSelection(ObjMasterEasyActivity.this, null, false, new Listener() {

							@Override public void onChanged() {
								typeList = "";
								typesToggle.setChecked(true);
								if (typesText != null) typesText.setVisibility(View.GONE);
							}

							@Override public void onEvent(String value, String description) {
								typeList = value;
								((TextView) findViewById(R.id.tTypes)).setText(description);
							}
						});
					}
				}
			});
		}
		if (alertsToggle != null) {
			alertsToggle.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Same all-or-pick behaviour as the profiles toggle, applied to the three
					// alert slot checkboxes.
					if (alertsToggle.isChecked()) {
						if (alertsPanel != null) alertsPanel.setVisibility(View.GONE);
						if (firstCheck != null) firstCheck.setChecked(true);
						if (secondCheck != null) secondCheck.setChecked(true);
						if (thirdCheck != null) thirdCheck.setChecked(true);
					} else {
						if (alertsPanel != null) alertsPanel.setVisibility(View.VISIBLE);
					}
				}
			});
		}

		// Each entry is built with its view id, icon and title, and is given a description and a
		// click handler that opens the matching dialog.
		MenuItemView distanceItem = new MenuItemView(this, R.id.masterSetDistance, R.drawable.setmins,
				R.string.objset_masterSetDistance, 0, 0);
		distanceItem.setDescr(R.string.objset_masterSetDistanceD);
		distanceItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDistanceDialog();
			}
		});

		MenuItemView windowTypeItem = new MenuItemView(this, R.id.masterSetWinType, R.drawable.setwin,
				R.string.objset_masterSetWinType, 0, 0);
		windowTypeItem.setDescr(R.string.objset_masterSetWinTypeD);
		windowTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWindowTypeDialog();
			}
		});

		MenuItemView ringtoneTypeItem = new MenuItemView(this, R.id.masterSetRingtone, R.drawable.setring,
				R.string.objset_masterSetRingtone, 0, 0);
		ringtoneTypeItem.setDescr(R.string.objset_masterSetRingtoneD);
		ringtoneTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRingtoneDialog();
			}
		});

		MenuItemView voiceTypeItem = new MenuItemView(this, R.id.masterSetVoice, R.drawable.setvoi,
				R.string.objset_masterSetVoice, 0, 0);
		voiceTypeItem.setDescr(R.string.objset_masterSetVoiceD);
		voiceTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVoiceDialog();
			}
		});

		MenuItemView beeperTypeItem = new MenuItemView(this, R.id.masterSetBeeper, R.drawable.beep0,
				R.string.objset_masterSetBeeper, 0, 0);
		beeperTypeItem.setDescr(R.string.objset_masterSetBeeperD);
		beeperTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The beeper, vibration and back entries share showToggleDialog and differ only in
				// texts, icon and the key sent.
				showToggleDialog(R.string.objset_masterSetBeeper, R.string.objset_masterSetBeeperD, R.drawable.beep0,
						"BE");
			}
		});

		MenuItemView vibroTypeItem = new MenuItemView(this, R.id.masterSetVibro, R.drawable.vibr0,
				R.string.objset_masterSetVibro, 0, 0);
		vibroTypeItem.setDescr(R.string.objset_masterSetVibroD);
		vibroTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToggleDialog(R.string.objset_masterSetVibro, R.string.objset_masterSetVibroD, R.drawable.vibr0,
						"VE");
			}
		});

		MenuItemView overTypeItem = new MenuItemView(this, R.id.masterSetOver, R.drawable.overspeed,
				R.string.objset_masterSetOver, 0, 0);
		overTypeItem.setDescr(R.string.objset_masterSetOverD);
		overTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOverSpeedDialog();
			}
		});
		MenuItemView backTypeItem = new MenuItemView(this, R.id.masterSetBack, R.drawable.other0,
				R.string.objset_masterSetBack, 0, 0);
		backTypeItem.setDescr(R.string.objset_masterSetBackD);
		backTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showToggleDialog(R.string.objset_masterSetBack, R.string.objset_masterSetBackD, R.drawable.other0,
						"IsBack");
			}
		});
		MenuItemView minspeedTypeItem = new MenuItemView(this, R.id.masterSetMinSpeed, R.drawable.setmins,
				R.string.objset_masterSetMinSpeed, 0, 0);
		minspeedTypeItem.setDescr(R.string.objset_masterSetMinSpeedD);
		minspeedTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMinSpeedDialog();
			}
		});

	}

	/**
	 * Stops a playing preview before releasing it and always clears the field. This is safe to
	 * call when no player exists.
	 */
	private void releasePlayer() {
		if (player != null) {
			if (player.isPlaying()) player.stop();
			player.release();
		}
		player = null;
	}

	/**
	 * Releases the preview player so it does not outlive the activity if the sound dialog is still
	 * open.
	 */
	@Override protected void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Adds the help menu on top of any default items.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home button behaves like the back key.
		case android.R.id.home:
			super.onBackPressed();
			return true;
		// The help entry opens the manual page in an external browser.
		case R.id.item1:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://gps-help.example/amaster.htm"));
			startActivity(browserIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
