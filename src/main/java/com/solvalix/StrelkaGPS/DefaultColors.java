package com.solvalix.StrelkaGPS;

// Default colour strings (Color.parseColor form) of the main-screen colour keys; the background,
// icon, text and description defaults match MainMenu's for the same keys.
public class DefaultColors {
	static final String mainBackground = MainMenu.defaultBgColor;   // colorMainBG
	static final String mainTextRadar = "#FDFDFD";                   // colorMainTxtRadar
	static final String mainTextRadarDescr = "#AAAAAA";              // colorMainTxtRadarDescr
	static final String mainTextDist = "#FFC577";                    // colorMainTxtDist
	static final String mainTextSpeed = "#C7D1C1";                   // colorMainTxtSpeed
	static final String initialTextSpeed = mainTextSpeed;            // before the prefs are read
	static final String mainIndicator = "#33FFCC";                   // colorMainIndicator
}
