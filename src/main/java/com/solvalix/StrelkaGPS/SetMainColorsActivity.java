/*
 * Lets the user preview and change the main window's colours on a screen of sample views. onCreate
 * looks up the preview views, reads nine colour strings from the default shared preferences and
 * paints the previews with them, then gives each of nine menu rows a picker with its own request
 * code from 1001 to 1009 and its own preference key. The picker reports back through
 * onColorSelected, which repaints only the views tied to that code. A separate themes row writes
 * all nine keys at once and repaints every preview itself.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Preview screen for the main-window colours. It implements ColorSelectedListener so the colour
 * picker can report a chosen colour back through onColorSelected.
 */
public class SetMainColorsActivity extends android.support.v4.app.FragmentActivity implements ColorSelectedListener {
    /**
     * Preview views, set by onCreate through findViewById; any of them stays null if the layout
     * lacks its id, which is why every use is guarded.
     */
    ImageView exampleIcon;
    TextView radarText;
    TextView radarDescrText;
    ImageView exampleImage2;
    TextView indicatorView;
    TextView distText;
    TextView speedText;
    TextView speedUnitText;
    TextView stopText;
    ImageView exampleImage3;
    RelativeLayout example1Layout;
    RelativeLayout example2Layout;

    /**
     * Title and summary of the first sample, recoloured by codes 1003 and 1004 and by the theme
     * and startup passes.
     */
    TextView example1Title;
    TextView example1Summary;

    /**
     * Menu rows for the theme list and the nine single-colour pickers; after onCreate sets their
     * click listeners, this class does not read them again.
     */
    MenuItemView themesItem=null;
    MenuItemView bgColorItem=null;
    MenuItemView iconColorItem=null;
    MenuItemView textColorItem=null;
    MenuItemView descrColorItem=null;
    MenuItemView radarTextColorItem=null;
    MenuItemView radarDescrColorItem=null;
    MenuItemView distColorItem=null;
    MenuItemView speedColorItem=null;
    MenuItemView indicatorColorItem=null;
    /**
     * Maps the request code given when the picker was opened to the preview views it governs and
     * applies the colour to them. Only the preview changes, because no preference is touched here.
     * Codes outside 1001 to 1009 do nothing. The codes are tested in separate ifs, but a code
     * matches at most one of them, so at most one block runs.
     */
    @Override
    public void onColorSelected(int requestCode, int color) {

        // Background code 1001 covers both sample layouts so they always share one colour.
        if(requestCode==1001){
            if(example1Layout!=null){
                example1Layout.setBackgroundColor(color);
            }
            if(example2Layout!=null){
                example2Layout.setBackgroundColor(color);
            }
        }
        // Code 1002 tints the sample icon through a colour filter rather than setting a text
        // colour.
        if(requestCode==1002) {
            if (exampleIcon != null) {
                exampleIcon.setColorFilter(color);
            }
        }
        if(requestCode==1003) {
            if (example1Title != null) {
                example1Title.setTextColor(color);
            }
        }
        if(requestCode==1004) {
            if (example1Summary != null) {
                example1Summary.setTextColor(color);
            }
        }
        if(requestCode==1005) {
            if (radarText != null) {
                radarText.setTextColor(color);
            }
        }
        if(requestCode==1006) {
            if (radarDescrText != null) {
                radarDescrText.setTextColor(color);
            }
        }
        if(requestCode==1007) {
            if (distText != null) {
                distText.setTextColor(color);
            }
        }
        // Speed code 1008 recolours five views together: the speed value, its unit, the stop label
        // and both images of the second sample.
        if(requestCode==1008) {
            // Because the checks are nested, if any one of the five views is null then none of
            // them is recoloured. The theme and startup passes work differently and guard each
            // view on its own.
            if ((speedText!= null)&&(speedUnitText!=null)){
                if((exampleImage2!=null)&&(exampleImage3!=null)&&(stopText!=null)) {
                    speedText.setTextColor(color);
                    speedUnitText.setTextColor(color);
                    exampleImage2.setColorFilter(color);
                    exampleImage3.setColorFilter(color);
                    stopText.setTextColor(color);
                }
            }
        }
        // Code 1009 sets the indicator's background, the same way onCreate applies the stored
        // indicator colour.
        if(requestCode==1009) {
            if (indicatorView != null) {
                indicatorView.setBackgroundColor(color);
            }
        }

    }

    /**
     * Builds the screen in a fixed order. The views are looked up first, the menu rows and their
     * handlers come next, and the stored-colour pass runs last, after every view field it paints
     * has been assigned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setContentView must come before any findViewById call, or every lookup returns null and
        // the null checks skip all the previews.
        setContentView(R.layout.setclrmw);
        setTitle(getString(R.string.maincolorstitle));

        example1Layout=(RelativeLayout)findViewById(R.id.example1);
        example2Layout=(RelativeLayout)findViewById(R.id.example2);

        example1Title=(TextView)findViewById(R.id.ex1Title);
        example1Summary=(TextView)findViewById(R.id.ex1Summary);

        exampleIcon=(ImageView)findViewById(R.id.ex1Image);

        radarText=(TextView)findViewById(R.id.ex2Radar);
        radarDescrText=(TextView)findViewById(R.id.ex2Descr);
        exampleImage2=(ImageView)findViewById(R.id.ex2Image);
        exampleImage3=(ImageView)findViewById(R.id.ex2Image1);
        indicatorView=(TextView)findViewById(R.id.ex2Indicator);
        distText=(TextView) findViewById(R.id.ex2Dist);
        speedText=(TextView) findViewById(R.id.ex2Speed);
        speedUnitText=(TextView) findViewById(R.id.ex2kmh);
        stopText=(TextView) findViewById(R.id.ex2Stop);

        // The themes row is drawn with a yellow title and a yellow description. The single-colour
        // rows set no colours of their own.
        themesItem=new MenuItemView(this,R.id.themes,R.drawable.palett,R.string.mainThemes,0,0);
        themesItem.setDescr(R.string.mainThemesSummary);
        themesItem.setTextColor(Color.YELLOW);
        themesItem.setDescrColor(Color.YELLOW);
        themesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens a list dialog of themes. Picking an item runs the handler below, and the
                // Cancel button only closes the dialog without changing anything.
                AlertDialog.Builder ad = new AlertDialog.Builder(SetMainColorsActivity.this);
                ad.setTitle(R.string.mainThemes); // заголовок
                ad.setIcon(R.drawable.setwin1);
                ad.setItems(R.array.settings_ThemesItems, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Each colour starts at a default value, so a list position other than 0
                        // or 1 stores these defaults instead of a preset. The radar text and radar
                        // description fall back to the general text and description defaults.
                        String colBG=DefaultColors.mainBackground;
                        String colIcon=MainMenu.defaultIconColor;
                        String colText=MainMenu.defaultTextColor;
                        String colDescr=MainMenu.defaultDescrColor;
                        String colRadarText=MainMenu.defaultTextColor;
                        String colRadarDescr=MainMenu.defaultDescrColor;
                        String colDist=DefaultColors.mainTextDist;
                        String colSpeed=DefaultColors.mainTextSpeed;
                        String colIndicator=DefaultColors.mainIndicator;
                        // which is the zero-based position in settings_ThemesItems; position 0
                        // replaces all nine defaults with the light preset.
                        if(which==0){ //a light theme
                            colBG="#FDFDFD";
                            colIcon="#FC3737";
                            colText="#070707";
                            colDescr="#505050";
                            colRadarText="#000000";
                            colRadarDescr="#505050";
                            colDist="#000000";
                            colSpeed="#FC3737";
                            colIndicator="#7f7f7f";
                        }
                        // Position 1 replaces all nine with the dark preset. For example, its
                        // background "#2A2A2A" is later parsed to the opaque ARGB value
                        // 0xFF2A2A2A.
                        if(which==1){ //a dark theme
                            colBG="#2A2A2A";
                            colIcon="#D5D7D3";
                            colText="#FEFEFE";
                            colDescr="#BBBBBB";
                            colRadarText="#FEFEFE";
                            colRadarDescr="#C7C7C7";
                            colDist="#FFC577";
                            colSpeed="#57FF57";
                            colIndicator="#33FFCC";
                        }

                        // The nine keys written here are the same keys the picker rows pass to the
                        // colour picker and that onCreate reads, so applying a theme overwrites
                        // any colour picked earlier one by one.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetMainColorsActivity.this);
                        try{
                            SharedPreferences.Editor  editor  = prefs.edit();
                            editor.putString("colorMainBG",colBG);
                            editor.putString("colorMainIcon",colIcon);
                            editor.putString("colorMainText",colText);
                            editor.putString("colorMainDescr",colDescr);
                            editor.putString("colorMainTxtRadar",colRadarText);
                            editor.putString("colorMainTxtRadarDescr",colRadarDescr);
                            editor.putString("colorMainTxtDist",colDist);
                            editor.putString("colorMainTxtSpeed",colSpeed);
                            editor.putString("colorMainIndicator",colIndicator);

                            // commit writes synchronously before any string is parsed. The new
                            // values are therefore stored even if a later Color.parseColor throws
                            // and the preview update stops partway.
                            editor.commit();

                            // Each preview gets its theme colour under its own null check. The two
                            // images, the speed value, the unit and the stop label all take the
                            // speed colour, matching what picker code 1008 does.
                            if(example1Layout!=null){
                                example1Layout.setBackgroundColor(Color.parseColor(colBG));
                            }
                            if(example2Layout!=null){
                                example2Layout.setBackgroundColor(Color.parseColor(colBG));
                            }
                            if(example1Title!=null){
                                example1Title.setTextColor(Color.parseColor(colText));
                            }
                            if(example1Summary!=null){
                                example1Summary.setTextColor(Color.parseColor(colDescr));
                            }
                            if(exampleIcon!=null){
                                exampleIcon.setColorFilter(Color.parseColor(colIcon));
                            }
                            if(exampleImage2!=null){
                                exampleImage2.setColorFilter(Color.parseColor(colSpeed));
                            }
                            if(exampleImage3!=null){
                                exampleImage3.setColorFilter(Color.parseColor(colSpeed));
                            }
                            if(radarText!=null){
                                radarText.setTextColor(Color.parseColor(colRadarText));
                            }
                            if(radarDescrText!=null){
                                radarDescrText.setTextColor(Color.parseColor(colRadarDescr));
                            }
                            if(indicatorView!=null){
                                indicatorView.setBackgroundColor(Color.parseColor(colIndicator));
                            }
                            if(distText!=null){
                                distText.setTextColor(Color.parseColor(colDist));
                            }
                            if(speedText!=null){
                                speedText.setTextColor(Color.parseColor(colSpeed));
                            }
                            if(speedUnitText!=null){
                                speedUnitText.setTextColor(Color.parseColor(colSpeed));
                            }
                            if(stopText!=null){
                                stopText.setTextColor(Color.parseColor(colSpeed));
                            }
                        }
                        catch(Exception ecx){
                            // A failure is only logged, so every preview after the failing call
                            // keeps its old colour.
                            AppLogger.logException(ecx);
                        }
                    }
                });
                ad.setNegativeButton(R.string.st_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.cancel();
                    }
                });
                ad.create().show();

            }
        });
        // Each single-colour row opens the picker with a request code, a title, the same
        // preference key and default string that onCreate reads, and this activity as the
        // ColorSelectedListener that receives onColorSelected.
        bgColorItem=new MenuItemView(this,R.id.clrBG,R.drawable.palett,R.string.colorMainBG,0,0);
        bgColorItem.setDescr(R.string.colorMainBGSummary);
        bgColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1001 must stay in step with the background case in onColorSelected.
                // Changing one without the other sends the chosen colour to the wrong preview
                // views.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1001,R.string.colorMainBG,"colorMainBG",DefaultColors.mainBackground,SetMainColorsActivity.this);

            }
        });
        iconColorItem=new MenuItemView(this,R.id.clrIcons,R.drawable.palett,R.string.colorMainIcon,0,0);
        iconColorItem.setDescr(R.string.colorMainIconSummary);
        iconColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1002 pairs the icon key with the icon default.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1002,R.string.colorMainIcon,"colorMainIcon",MainMenu.defaultIconColor,SetMainColorsActivity.this);
            }
        });
        textColorItem=new MenuItemView(this,R.id.clrTxt,R.drawable.palett,R.string.colorMainText,0,0);
        textColorItem.setDescr(R.string.colorMainTextSummary);
        textColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1003,R.string.colorMainText,"colorMainText",MainMenu.defaultTextColor,SetMainColorsActivity.this);
            }
        });
        descrColorItem=new MenuItemView(this,R.id.clrDescr,R.drawable.palett,R.string.colorMainDescr,0,0);
        descrColorItem.setDescr(R.string.colorMainDescrSummary);
        descrColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1004,R.string.colorMainDescr,"colorMainDescr",MainMenu.defaultDescrColor,SetMainColorsActivity.this);
            }
        });
        radarTextColorItem=new MenuItemView(this,R.id.clrTxtRadar,R.drawable.palett,R.string.colorTxtRadar,0,0);
        radarTextColorItem.setDescr(R.string.colorTxtRadarSummary);
        radarTextColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radar text shares its default with the general text colour but has its own
                // key and code 1005.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1005,R.string.colorTxtRadar,"colorMainTxtRadar",MainMenu.defaultTextColor,SetMainColorsActivity.this);
            }
        });
        radarDescrColorItem=new MenuItemView(this,R.id.clrTxtRadarDescr,R.drawable.palett,R.string.colorTxtRadarDescr,0,0);
        radarDescrColorItem.setDescr(R.string.colorTxtRadarDescrSummary);
        radarDescrColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Likewise, the radar description shares the description default but keeps its own
                // key, colorMainTxtRadarDescr, and code 1006.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1006,R.string.colorTxtRadarDescr,"colorMainTxtRadarDescr",MainMenu.defaultDescrColor,SetMainColorsActivity.this);
            }
        });
        distColorItem=new MenuItemView(this,R.id.clrTxtDist,R.drawable.palett,R.string.colorTxtDist,0,0);
        distColorItem.setDescr(R.string.colorTxtDistSummary);
        distColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1007 drives only the distance text in the preview.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1007,R.string.colorTxtDist,"colorMainTxtDist",DefaultColors.mainTextDist,SetMainColorsActivity.this);
            }
        });
        speedColorItem=new MenuItemView(this,R.id.clrTxtSpeed,R.drawable.palett,R.string.colorTxtSpeed,0,0);
        speedColorItem.setDescr(R.string.colorTxtSpeedSummary);
        speedColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The speed row passes the icon default, which is the same fallback onCreate uses
                // when it reads colorMainTxtSpeed.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1008,R.string.colorTxtSpeed,"colorMainTxtSpeed",MainMenu.defaultIconColor,SetMainColorsActivity.this);
            }
        });
        indicatorColorItem=new MenuItemView(this,R.id.clrIndicator,R.drawable.palett,R.string.colorIndicator,0,0);
        indicatorColorItem.setDescr(R.string.colorIndicatorSummary);
        indicatorColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The indicator colour is applied as a background, not a text colour; see the 1009
                // case in onColorSelected.
                ColorPickerDialog.showColorPickerDefault(SetMainColorsActivity.this,1009,R.string.colorIndicator,"colorMainIndicator",DefaultColors.mainIndicator,SetMainColorsActivity.this);
            }
        });
        // Paints the previews from the stored colours. A key that was never written falls back to
        // the given default string, so with empty preferences the screen shows the defaults.
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        try{
            // All nine strings are parsed before any view is touched. One unparsable stored value
            // therefore throws before any preview changes, and the whole screen keeps the layout's
            // own colours.
            int colBG=Color.parseColor(sp.getString("colorMainBG", DefaultColors.mainBackground));
            int colIcon=Color.parseColor(sp.getString("colorMainIcon", MainMenu.defaultIconColor));
            int colText=Color.parseColor(sp.getString("colorMainText", MainMenu.defaultTextColor));
            int colDescr=Color.parseColor(sp.getString("colorMainDescr", MainMenu.defaultDescrColor));
            int colRadarText=Color.parseColor(sp.getString("colorMainTxtRadar", MainMenu.defaultTextColor));
            int colRadarDescr=Color.parseColor(sp.getString("colorMainTxtRadarDescr", MainMenu.defaultDescrColor));
            int colDist=Color.parseColor(sp.getString("colorMainTxtDist", DefaultColors.mainTextDist));
            // The stored speed colour falls back to the icon default, as in the picker row for
            // code 1008.
            int colSpeed=Color.parseColor(sp.getString("colorMainTxtSpeed", MainMenu.defaultIconColor));
            int colIndicator=Color.parseColor(sp.getString("colorMainIndicator", DefaultColors.mainIndicator));


            // Unlike the 1008 picker case, each view here is guarded separately, so a missing view
            // skips only itself.
            if(example1Layout!=null){
                example1Layout.setBackgroundColor(colBG);
            }
            if(example2Layout!=null){
                example2Layout.setBackgroundColor(colBG);
            }
            if(example1Title!=null){
                example1Title.setTextColor(colText);
            }
            if(example1Summary!=null){
                example1Summary.setTextColor(colDescr);
            }
            if(exampleIcon!=null){
                exampleIcon.setColorFilter(colIcon);
            }
            // These two images take the speed colour, not the icon colour, matching the 1008 case
            // in onColorSelected.
            if(exampleImage2!=null){
                exampleImage2.setColorFilter(colSpeed);
            }
            if(exampleImage3!=null){
                exampleImage3.setColorFilter(colSpeed);
            }
            if(radarText!=null){
                radarText.setTextColor(colRadarText);
            }
            if(radarDescrText!=null){
                radarDescrText.setTextColor(colRadarDescr);
            }
            if(indicatorView!=null){
                indicatorView.setBackgroundColor(colIndicator);
            }
            if(distText!=null){
                distText.setTextColor(colDist);
            }
            if(speedText!=null){
                speedText.setTextColor(colSpeed);
            }
            if(speedUnitText!=null){
                speedUnitText.setTextColor(colSpeed);
            }
            if(stopText!=null){
                stopText.setTextColor(colSpeed);
            }

        }
        catch(Exception ecx){
            // The exception is logged and swallowed, so the screen still opens with the menu rows
            // working and the layout's own colours.
            AppLogger.logException(ecx);
        }

    }


}
