/*
 * Screen for display-mode settings. onCreate loads stored values from the default
 * SharedPreferences into the fields, sets the checkboxes, seek bar and two color swatches from
 * them, and attaches listeners that write each change back. The checkboxes and color pickers save
 * at once, the seek bar saves when the drag ends, and the multi-choice dialog from
 * showOtherOptionsDialog saves only on Apply. MenuItemView headers either expand or collapse
 * hidden sections or open other activities. The fields are the state shared between the load step
 * and every listener, so the load must run before any control is set from them. Flags are stored
 * as int 0/1 and colors as strings read with Color.parseColor.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The framework action bar is reached with getActionBar in onCreate, even though the class extends
 * the support FragmentActivity.
 */
public class ScreenModeActivity extends android.support.v4.app.FragmentActivity {
    /**
     * Stored under settings_ScreenTurnOn as an int; only the value 1 ticks the checkbox, so any
     * other stored number shows as unticked.
     */
    int screenTurnOn=1;
    /**
     * Forced to false whenever hideStart is switched off through the hide checkbox, so it can only
     * be true while hideStart is true.
     */
    boolean animateStart=true;
    boolean hideStart=true;
    /**
     * These three flags are toggled live by showOtherOptionsDialog and restored from its snapshot
     * on Cancel.
     */
    boolean hudMode=false;
    boolean lockScreen=true;
    boolean andFont=false;
    SharedPreferences prefs=null;
    int bgColor=Color.GRAY;
    int speedColor=Color.WHITE;
    /**
     * Percentage for the fast-add button size, in the range 0 to 250 that the seek bar allows; the
     * default of 100 shows the large label.
     */
    int fastAddSize=100;
    CheckBox screenTurnOnBox;
    CheckBox fonCheckBox;
    CheckBox animateCheckBox;

    LinearLayout bwOptionsLayout;
    LinearLayout alertTypeLayout;

    /**
     * Set only in onCreate from the stored configuration; it decides whether the main colors
     * header opens its activity or the pro info dialog.
     */
    boolean licensed=false;
    ScrollView scrollView;
    TextView bgColorView;
    TextView speedColorView;
    TextView sizeText;
    SeekBar sizeSeekBar;

    /**
     * Used below API 16, where View.setBackground does not exist; the deprecated setter applies
     * the same drawable there.
     */
    @SuppressWarnings("deprecation")
    private void setDrawableBackgroundLegacy(View view, Drawable d) { // for backwards compat
        if (view != null) view.setBackgroundDrawable(d);
    }

    /**
     * Only reached when SDK_INT is 16 or higher, which is why the TargetApi annotation is enough
     * to allow the newer call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setViewBackground(View v,  Drawable d){ // for new API versions
        if(v!=null) v.setBackground(d);
    }

    /**
     * Picks the label by size band: below 25 shows the small text with no percent, 25 to 69 shows
     * the medium text with the percent, and 70 or more keeps the large text. For example, 50 gives
     * the medium label followed by " 50%".
     */
    void updateSizeLabel(){
        String s=getString(R.string.settings_FastAddSizeL)+" "+fastAddSize+"%";
        if(fastAddSize<25)
            s=getString(R.string.settings_FastAddSizeS);
        else  if(fastAddSize<70)
            s=getString(R.string.settings_FastAddSizeM)+" "+fastAddSize+"%";
        sizeText.setText(s);
    }
    /**
     * The item clicks change the fields immediately, so the old values are captured first so that
     * Cancel can roll them back. Only Apply persists them.
     */
    public void showOtherOptionsDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.screenModeOther);
        dialog.setIcon(R.drawable.other0);
        final boolean oldHudMode=hudMode, oldLockScreen=lockScreen, oldAndFont=andFont;
        // The order of the initial checked array must match the item order in the string array,
        // because the click handler maps which 0, 1 and 2 to hudMode, lockScreen and andFont.
        dialog.setMultiChoiceItems(R.array.settings_screenModeOther, new boolean[]{hudMode, lockScreen,andFont}, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(which==0) hudMode=isChecked;
                if(which==1) lockScreen=isChecked;
                if(which==2) andFont=isChecked;
            }
        });
        dialog.setPositiveButton(R.string.st_Apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(prefs!=null) {
                    SharedPreferences.Editor e=prefs.edit();
                    e.putInt("settings_HUD", hudMode?1:0);
                    e.putInt("settings_LockScreen", lockScreen?1:0);
                    e.putInt("settings_andFont",andFont?1:0);
                    // apply writes in the background, unlike the synchronous commit calls used by
                    // the other controls on this screen.
                    e.apply();
                }
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restores the snapshot taken when the dialog was built, undoing any toggles made
                // while it was open.
                hudMode=oldHudMode;
                lockScreen=oldLockScreen;
                andFont=oldAndFont;
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screenmodeactivity);
        setTitle(getString(R.string.settings_ScreenMode));
        // The action bar icon and up navigation are only set on API 15 and above. Any exception
        // here, such as a null action bar, is swallowed so the screen still opens.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                getActionBar().setIcon(R.drawable.setbrt);
                getActionBar().setHomeButtonEnabled(true);
                getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {}
        }


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // the main colors screen is unlocked when the stored key matches part of the package name
        String[] str = new SettingsStore(this, getPackageName()).loadConfig();
        // Takes the five characters at indices 4 through 8 of the package name and compares them
        // with the first value returned by loadConfig.
        String mptail = getPackageName().substring(4,9);
        if (str != null && str[0].equals(mptail)) licensed=true;


        // All reads share one try block. If one read throws, for example a ClassCastException from
        // a key stored with another type or an IllegalArgumentException from parseColor on a
        // malformed color string, the reads after it are skipped and those fields keep their
        // declared defaults.
        if(prefs!=null)
            try {
                screenTurnOn= prefs.getInt("settings_ScreenTurnOn",screenTurnOn);
                animateStart= prefs.getInt("settings_AnimateStart",1)==1;
                hideStart= prefs.getInt("settings_HideStart",1)==1;
                hudMode= prefs.getInt("settings_HUD", 0)==1;
                lockScreen= prefs.getInt("settings_LockScreen", 1)==1;
                andFont= prefs.getInt("settings_andFont",0)==1;
                fastAddSize= prefs.getInt("settings_FastAddBtnSize",fastAddSize);
                // The colors are read last, so a bad color string still leaves the int and flag
                // settings above it loaded.
                bgColor=Color.parseColor(prefs.getString("fbBgColor","#D0303030"));
                speedColor=Color.parseColor(prefs.getString("fbSpeedColor","#FFFFFF"));
            }
            catch (Exception e) {AppLogger.logError(e, 1040, 1001);}

        scrollView=(ScrollView) findViewById(R.id.scroll);
        screenTurnOnBox=(CheckBox) findViewById(R.id.cbTurnScreen);
        fonCheckBox=(CheckBox) findViewById(R.id.cbFon);
        animateCheckBox=(CheckBox) findViewById(R.id.cbAnimate);
        sizeText=(TextView) findViewById(R.id.twSize);
        bgColorView=(TextView) findViewById(R.id.twBgColor);
        speedColorView=(TextView) findViewById(R.id.twSpeedColor);
        sizeSeekBar=(SeekBar)findViewById(R.id.sbSize);
        bwOptionsLayout=(LinearLayout)findViewById(R.id.bwOptions);
        alertTypeLayout=(LinearLayout)findViewById(R.id.alertTypeLayout);

        if(fonCheckBox!=null) {
            // The checkbox is set before its listener is attached, so this initial state triggers
            // no write.
            fonCheckBox.setChecked(hideStart);
            fonCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideStart = fonCheckBox.isChecked();
                    // Turning hiding off forces animateStart to false even if the animate checkbox
                    // stays ticked. Turning hiding back on recomputes it from that checkbox, so
                    // both the stored flag and the checkbox visibility follow hideStart.
                    animateStart = hideStart && animateCheckBox != null && animateCheckBox.isChecked();
                    try {
                        // Two separate edits, each committed synchronously. The catch also covers
                        // a null prefs, which would otherwise throw here.
                        prefs.edit().putInt("settings_HideStart", hideStart ? 1 : 0).commit();
                        prefs.edit().putInt("settings_AnimateStart", animateStart ? 1 : 0).commit();
                    } catch (Exception e) {
                        AppLogger.logError(e, 1040, 1002);
                    }
                    if(animateCheckBox!=null)
                        animateCheckBox.setVisibility(hideStart?View.VISIBLE:View.GONE);
                }
            });
        }

        if(animateCheckBox!=null) {
            if(animateCheckBox!=null)
                animateCheckBox.setVisibility(hideStart?View.VISIBLE:View.GONE);
            animateCheckBox.setChecked(animateStart);
            animateCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animateStart = animateCheckBox.isChecked();
                    try {
                        prefs.edit().putInt("settings_AnimateStart", animateStart ? 1 : 0).commit();
                    } catch (Exception e) {
                        AppLogger.logError(e, 1040, 1002);
                    }
                }
            });
        }
        if(screenTurnOnBox!=null) {
            // The stored int is mapped to a ticked box only when it equals 1. The click writes
            // back exactly 1 or 0.
            screenTurnOnBox.setChecked(screenTurnOn==1);
            screenTurnOnBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screenTurnOn = screenTurnOnBox.isChecked() ? 1 : 0;
                    try {
                        prefs.edit().putInt("settings_ScreenTurnOn", screenTurnOn).commit();
                    } catch (Exception e) {
                        AppLogger.logError(e, 1040, 1002);
                    }

                }
            });
        }
        // The window-type section starts collapsed, and tapping the header below toggles it.
        if(alertTypeLayout!=null) alertTypeLayout.setVisibility(View.GONE);
        MenuItemView ht=new MenuItemView(this, R.id.screenModeWins,R.drawable.setwin,R.string.screenModeWins,R.drawable.info,22);
        ht.setDescr(R.string.screenModeWins1);
        ht.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertTypeLayout!=null) {
                    alertTypeLayout.setVisibility(alertTypeLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The scroll is posted so that it runs after the layout pass that follows the
                    // visibility change. At that point getBottom reflects the expanded section,
                    // and the view scrolls to show its end.
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, alertTypeLayout.getBottom());
                            }
                        });
                }
            }
        });

        // The fast-add options section also starts collapsed and is toggled by its header in the
        // same way as the window-type section.
        if(bwOptionsLayout!=null) bwOptionsLayout.setVisibility(View.GONE);
        MenuItemView ht1=new MenuItemView(this, R.id.screenModeFB,R.drawable.setwin,R.string.screenModeFB,R.drawable.info,27);
        ht1.setDescr(R.string.screenModeFB1);
        ht1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bwOptionsLayout!=null) {
                    bwOptionsLayout.setVisibility(bwOptionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, bwOptionsLayout.getBottom());
                            }
                        });
                }
            }
        });

        MenuItemView ht2=new MenuItemView(this, R.id.screenModeFBs,R.drawable.mother,R.string.screenModeFBs,R.drawable.info,23);
        ht2.setDescr(R.string.screenModeFBs1);
        ht2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the separate FastAddSettings screen; nothing is passed in the intent.
                Intent mIntent = new Intent(ScreenModeActivity.this, FastAddSettings.class);
                startActivity(mIntent);
            }
        });

        MenuItemView ht3=new MenuItemView(this, R.id.screenModeColorsMain,R.drawable.setwdg,R.string.screenModeColorsMain,R.drawable.info,28);
        ht3.setDescr(R.string.screenModeColorsMain1);
        ht3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The licensed flag is only computed once in onCreate, so a change to the stored
                // configuration takes effect only when the screen is recreated.
                if(licensed) {
                    Intent mIntent = new Intent(ScreenModeActivity.this, SetMainColorsActivity.class);
                    startActivity(mIntent);
                } else ColorPickerDialog.showProInfoDialog(ScreenModeActivity.this);
            }
        });


        MenuItemView ht4=new MenuItemView(this, R.id.screenModeOther,R.drawable.other0,R.string.screenModeOther,R.drawable.info,31);
        ht4.setDescr(R.string.screenModeOther1);
        ht4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOtherOptionsDialog();
            }
        });

        if(sizeText!=null)
            updateSizeLabel();
        if(sizeSeekBar!=null) {
            // Fixes the range at 0 to 250, which covers every size band in updateSizeLabel.
            sizeSeekBar.setMax(250);
            // The progress is set before the change listener is attached, so loading the stored
            // size neither rewrites the label twice nor saves anything.
            sizeSeekBar.setProgress(fastAddSize);
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Updates the field and the label on every step of a drag, while the value is
                    // only written to preferences in onStopTrackingTouch, giving one write per
                    // drag.
                    fastAddSize = progress;
                    if (sizeText != null)
                        updateSizeLabel();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (prefs != null)
                        try {
                            prefs.edit().putInt("settings_FastAddBtnSize", fastAddSize).commit();
                        } catch (Exception e) {
                            AppLogger.logError(e, 2023, 1011);
                        }
                }
            });
        }

        if(bgColorView!=null) {
            // The swatch is a copy of the fbbg drawable tinted with Mode.SRC, so the chosen color
            // replaces the drawable's own pixels within its shape.
            Drawable drawable=getResources().getDrawable(R.drawable.fbbg);
            drawable.setColorFilter(bgColor, Mode.SRC);
            if(Build.VERSION.SDK_INT < 16)
                setDrawableBackgroundLegacy(bgColorView,drawable);
            else setViewBackground(bgColorView, drawable);
            bgColorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScreenModeActivity.this);
                    builder.setTitle(R.string.settings_FastAddBgColorB);
                    final ColorPickerView picker =new ColorPickerView(ScreenModeActivity.this);
                    picker.setColor(bgColor);
                    builder.setView(picker);
                    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {@Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The color string is saved before the field and swatch are updated. If
                        // anything throws, the exception is logged and the swatch keeps showing
                        // the previous color.
                        try {String c=picker.getColorString();
                            prefs.edit().putString("fbBgColor",c).commit();
                            bgColor=picker.getColor();
                            Drawable drawable=getResources().getDrawable(R.drawable.fbbg);
                            drawable.setColorFilter(bgColor, Mode.SRC);
                            if(Build.VERSION.SDK_INT < 16)
                                setDrawableBackgroundLegacy(bgColorView,drawable);
                            else setViewBackground(bgColorView, drawable);
                        } catch (Exception e) { AppLogger.logException(e); }
                    }
                    });

                    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {@Override
                    public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.show();
                }
            });

        }

        if(speedColorView!=null) {
            // Same swatch and picker flow as the background color, but for the speed color under
            // the fbSpeedColor key.
            Drawable drawable=getResources().getDrawable(R.drawable.fbbg);
            drawable.setColorFilter(speedColor, Mode.SRC);
            if(Build.VERSION.SDK_INT < 16)
                setDrawableBackgroundLegacy(speedColorView,drawable);
            else setViewBackground(speedColorView, drawable);
            speedColorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ScreenModeActivity.this);
                    builder.setTitle(R.string.settings_FastAddSpeedColorB);
                    final ColorPickerView picker =new ColorPickerView(ScreenModeActivity.this);
                    picker.setColor(speedColor);
                    builder.setView(picker);
                    builder.setPositiveButton(R.string.st_OK, new DialogInterface.OnClickListener() {@Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {String c=picker.getColorString();
                            prefs.edit().putString("fbSpeedColor", c).commit();
                            // The field takes the picker's int color while preferences hold its
                            // string form; onCreate turns that string back into the same int
                            // through parseColor.
                            speedColor=picker.getColor();
                            Drawable drawable=getResources().getDrawable(R.drawable.fbbg);
                            drawable.setColorFilter(speedColor, Mode.SRC);
                            if(Build.VERSION.SDK_INT < 16)
                                setDrawableBackgroundLegacy(speedColorView,drawable);
                            else setViewBackground(speedColorView, drawable);
                        } catch (Exception e) { AppLogger.logException(e); }
                    }
                    });

                    builder.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {@Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                    });
                    builder.show();
                }
            });

        }

        if(alertTypeLayout!=null) {
            // The six window-type buttons are looked up inside alertTypeLayout rather than in the
            // whole content view.
            Button b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton1);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",1);
                    // The request code equals the wintype extra, so buttons 1 through 6 each
                    // launch WinTypeActivity with a matching pair from 1 to 6.
                    startActivityForResult(i, 1);
                }
            });
            b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton2);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",2);
                    startActivityForResult(i, 2);
                }
            });
            b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton3);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",3);
                    startActivityForResult(i, 3);
                }
            });
            b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton4);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",4);
                    startActivityForResult(i, 4);
                }
            });
            b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton5);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",5);
                    startActivityForResult(i, 5);
                }
            });
            b=(Button) alertTypeLayout.findViewById(R.id.wintypebutton6);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(ScreenModeActivity.this, WinTypeActivity.class);
                    i.putExtra("wintype",6);
                    startActivityForResult(i, 6);
                }
            });

        }

    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the shared help menu, whose item1 entry is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.helpmenu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home or up button closes this screen the same way the back key
                // does.
                super.onBackPressed();
                return true;
            case R.id.item1:
                // Opens an external web page through ACTION_VIEW, so the system picks the browser
                // that handles it.
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maker.example/avis.htm"));
                startActivity(launchBrowser);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
