/*
 * Holds alert settings read from the default SharedPreferences, plus a map of RadarAlert types
 * keyed by id string. loadPreferences fills the scalar fields for one mode and replaces the map;
 * the main constructor then adds extra types with counters from 1000. The adapter builders copy
 * the map into a TreeMap ordered by radius or by counter. buildXml exports modes 0 to 2 and leaves
 * the map null, and loadFromXml saves each parsed type to preferences, so lookups and adapters
 * need a loaded map.
 */
package com.solvalix.StrelkaGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Xml;
import android.widget.ArrayAdapter;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;

public class RadarSettings {
	/**
	 * Mode numbers index RAY_WIDE_BY_MODE, so loadPreferences accepts 0 to 3 and maps a negative
	 * mode to MODE_ONE.
	 */
	static int MODE_ZERO = 0;
	static int MODE_ONE = 1;
	static int MODE_TWO = 2;
	static int MODE_THREE = 3;

	static int DEFAULT_ZOOM = 15;
	static int DEFAULT_ANGLE = 70;
	/**
	 * Default ray width per mode, for example 75 for mode 1. A stored settings_RayWide value for
	 * the mode overrides it, and the result is raised to at least MIN_RAY_WIDE.
	 */
	static int[] RAY_WIDE_BY_MODE = new int[] {100, 75, 50, 50};
	static int MIN_RAY_WIDE = 20;
	static int DEFAULT_DISTANCE = 150;
	
	/**
	 * Order of creation in loadPreferences, which sets each type's counter and so the row order of
	 * createFilteredAdapter.
	 */
	static String[] RADAR_TYPE_IDS = new String[] {"192", "206", "15", "227", "16", "156", "68", "194", "155", "197", "198", "199", "200", "201", "202", "203", "204", "207", "907", "208", "210", "211", "777"};
	
	/**
	 * These ids get no b variant and are left out of every adapter. The one exception is
	 * createFilteredAdapter, which keeps 777 when withExtraTypes is set.
	 */
	static String[] EXCLUDED_TYPE_IDS = new String[] {"777"};
	
	int rayWide;
	boolean sayRayMode = true;
	int screenWin = 0;
	int screenTurnOn = 1;
	int audioTakeFocus = 0;
	int audioModeBT = 0;
	int audioRoute = 0;
	int audioChannel = 0;
	boolean isSoundOnCall = true;
	boolean enabled = true;
	boolean completeVoice = true;
	boolean audioMaxVolume = false;
	/**
	 * After loading, a negative level means the matching max-volume flag is off: a stored 80 with
	 * the flag off becomes -80.
	 */
	int audioMaxVolumeLevel = 100;
	boolean beeperMaxVolume = false;
	int beeperMaxVolumeLevel = 100;
	int otnVolume = 99;
	int otnBeeperVolume = 99;
	int audioDelay = 0;
	int voices = 1;
	boolean rayModeMoto = false;
	
	static float MAX_DISTANCE = 5000;
	static float SECOND_DISTANCE = 2000;
	static float THIRD_DISTANCE = 2000;
	static float[] DISTANCE_STEPS = new float[] {5, 7, 8, 9};
	
	Context context;
	/**
	 * Replaced by loadPreferences and set to null by buildXml; the single-argument constructor
	 * leaves it null.
	 */
	private HashMap<String, RadarAlert> radarTypes;
	boolean settingsLoaded = false;
	boolean withExtraTypes = false;
	
	/**
	 * A negative mode is treated as MODE_ONE. Extra types get counters from 1000 upward, and the
	 * counter advances only when create returns a type, so these types sort after the standard
	 * ones by counter. Type 1000 needs only extraTypes; the other ids also need isPro.
	 */
	RadarSettings(Context context, boolean isPro, boolean addType999, boolean extraTypes, int mode, boolean extraPointsWithDependence, int mode2) {
		this.context = context;
		withExtraTypes = extraTypes;
		loadPreferences(isPro, mode < 0 ? RadarSettings.MODE_ONE : mode, addType999, extraPointsWithDependence);
		RadarAlert radarType;
		int extraIdentificator = 1000;
			if (extraTypes) {
				radarType = RadarAlert.create(context, isPro, "1000", mode < 0 ? RadarSettings.MODE_ONE : mode);
				if (radarType != null) {
					radarType.counter = extraIdentificator;
					radarTypes.put("1000", radarType);
					extraIdentificator++;
				}
			}
			
			if (extraTypes) {
				if (isPro) {
					radarType = RadarAlert.create(context, isPro, "1001", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("1001", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "2000", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("2000", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "2001", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("2001", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "2002", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("2002", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "3000", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("3000", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "4000", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("4000", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "4001", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("4001", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "4010", mode < 0 ? RadarSettings.MODE_ONE : mode);	
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("4010", radarType);
						extraIdentificator++;
					}
					radarType = RadarAlert.create(context, isPro, "4020", mode < 0 ? RadarSettings.MODE_ONE : mode);
					if (radarType != null) {
						radarType.counter = extraIdentificator;
						radarTypes.put("4020", radarType);
					}
				}
			}
	}
	
	RadarSettings(Context context) {
		this.context = context;
	}

	/**
	 * Loads mode v with type 999 and without b variants.
	 */
	RadarSettings(Context context, boolean isPro, int v) {
		this.context = context;
		loadPreferences(isPro, v, true, false);
	}
	
	RadarAlert getRadarType(String radarTypeId) {
		return radarTypes.get(radarTypeId);
	}
		
	/**
	 * Scales rayWide by a factor k and turns it, over height, into an angle in degrees capped at
	 * 30. With pro active, k is 1.15 when larTypes is off or for a motorbike, and 1 otherwise;
	 * mode 0 then multiplies k by 1.2 and mode 1 by 1.1. For example, rayWide 100 with k 1.38 and
	 * height 300 gives atan(0.46), about 24.7 degrees. Height 100 gives about 54 degrees, which is
	 * capped to 30.
	 */
	float computeRayAngle(int height, boolean isMotobike, int mode, boolean isProActive, boolean larTypes, int extraIdentificator) {
		double k = 1;
		
		if (isProActive) {
			if (false == larTypes || isMotobike) k = 1.15f;
			
			if (mode == 0) {
				k *= 1.2f; 
			}
			if (mode == 1) {
				k *= 1.10f; 
			}
		}

		double d = rayWide * k;
		
		// A height of 0 makes the ratio infinite and atan gives 90 degrees, which the cap brings
		// down to 30.
		double rad = Math.atan(d / height);

		double angle = 57.2957795 * rad;
			
		if (angle>30) angle = 30;
		
		return (float) angle;
	}
	
	/**
	 * Rows come out by descending radius, with excluded ids dropped. The comparator looks every
	 * key up in radarTypes, which works because the keys are taken from that map.
	 */
	ArrayAdapter<RadarAlert> createTypeAdapter() {
		Map<String,RadarAlert> rt = new TreeMap<>(new DescendingNComparator(this.radarTypes));
		Iterator it = radarTypes.entrySet().iterator();
		Map.Entry<String,RadarAlert> m;
		
		while (it.hasNext()) {
			m = (Map.Entry<String,RadarAlert>) it.next();
			if (isNotExcluded(m.getKey())) {
				rt.put(m.getKey(), m.getValue());
			}
		}			
		RadarAlert[] r = rt.values().toArray(new RadarAlert[] {});
		return new RadarTypeAdapter(context, r);
	}

	/**
	 * Reloads preferences for modes 0, 1 and 2 in turn, with pro on and type 999 included, and
	 * writes each mode's types inside a P element whose r is the mode. Types appear in HashMap
	 * iteration order and AC is always written as 0. Afterwards the scalar fields hold mode 2's
	 * values and radarTypes is null.
	 */
	String buildXml(String title, String descr) {
		String xml = "<?xml version='1.0' encoding='utf-8' ?><strelkasettings title='" + escapeXml(title) + "' descr='" + escapeXml(descr) + "'><common AC='0' />";
		Iterator<Map.Entry<String, RadarAlert>> it;
		Map.Entry<String,RadarAlert> m;
		for (int i=0; i<3; i++) {
			xml += "<P r='" + i + "'>";
			loadPreferences(true, i, true, false);
			if (radarTypes != null) {
				it = radarTypes.entrySet().iterator();
				while (it.hasNext()) {
					m = it.next();
					xml += m.getValue().toXml();
				}
				if (radarTypes != null) radarTypes.clear();
				radarTypes = null;			
				xml += "</P>";
			}
		}
		xml += "</strelkasettings>";
		return xml;
	}

	// Escapes characters that would break a quoted XML attribute value
	static String escapeXml(String value) {
		// & is replaced first so that the entities added by the later replacements are not escaped
		// again. A null value is written as the text null.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}

	/**
	 * Walks the document with a pull parser. P sets the current group from its r attribute, RT
	 * with a T attribute creates a type for that group, RDP elements pass options to the open
	 * type, and the RT end tag saves that type to preferences. Input shorter than 40 characters is
	 * ignored. An exception is logged and stops parsing, while types already saved stay saved.
	 * settingsLoaded becomes true only at the closing strelkasettings tag.
	 */
	void loadFromXml(Context context, String xml) {
		XmlPullParser parser = Xml.newPullParser();
		if (parser == null || xml == null || xml.length() < 40) return;
		
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			boolean done = false;
		    RadarAlert radarType = null;
		    int radar = -1;
		    while (eventType != XmlPullParser.END_DOCUMENT && !done){
		    	String name;
		    	switch (eventType){
		    		case XmlPullParser.START_DOCUMENT:
		    			break;
		    		case XmlPullParser.START_TAG:
		    			name = parser.getName();
		    			
		    			if (name.equalsIgnoreCase("strelkasettings")) {
		    			}
		    			if (name.equalsIgnoreCase("common")) {
		    				int c = 0;
		    				try {
		    					for (int i=0; i<parser.getAttributeCount(); i++ ) {
									if (parser.getAttributeName(i).equals("AC")) {
										c = Integer.parseInt(parser.getAttributeValue(i));
									}
								}
							} catch (Exception e) {}
		    				// Codes 1 to 5 each pick a stream. A code of 0, or a missing or
		    				// unparsable AC, leaves audioChannel unchanged.
		    				if (c == 1) audioChannel = AudioManager.STREAM_NOTIFICATION;
							if (c == 2) audioChannel = AudioManager.STREAM_SYSTEM;	
							if (c == 3) audioChannel = AudioManager.STREAM_ALARM;
							if (c == 4) audioChannel = AudioManager.STREAM_VOICE_CALL;
							if (c == 5) audioChannel = AudioManager.STREAM_RING;
		    			}
		    			if (name.equalsIgnoreCase("P")) {
		    				int radargroup = -1;
		    				try {
		    					for (int i=0; i<parser.getAttributeCount(); i++ ) {
		    						if (parser.getAttributeName(i).equals("r")) {
		    							// A non-numeric r becomes group 0 instead of being
		    							// skipped.
		    							radargroup = parseIntSafe(parser.getAttributeValue(i));
		    						}
		    					}
		    				} catch (Exception e) {
							}
		    				radar = radargroup;
		    			}
						if (radar>=0 && name.equalsIgnoreCase("RT")) {
		    				String command = "";
		    				radarType = null;
	    					try {
	    						for (int i=0; i<parser.getAttributeCount(); i++ ) {
	    							if (parser.getAttributeName(i).equals("T")) {
	    								command = parser.getAttributeValue(i);
	    								// The group number is passed as the mode. Without a T
	    								// attribute radarType stays null, and any RDP tags are
	    								// skipped until the next RT.
	    								if (command != null) radarType = RadarAlert.create(context, true, command, radar);
	    								break;
	    							}
	    						}
	    					} catch (Exception e) {
	    						radarType = null;
	    					}
    						if (radarType != null) {
    							radarType.readXml(parser);
    						}
		    			}
						if (radar>=0 && radarType != null && name.equalsIgnoreCase("RDP")) {
							radarType.readOption(parser);
						}
		    			
		    			
		    			break;
		    		case XmlPullParser.END_TAG:
		    			name = parser.getName();
		    			if (name.equalsIgnoreCase("RT") && radarType != null){
		    				radarType.savePreferences();
		    				radarType = null;
		    			} else if (name.equalsIgnoreCase("P")) {
		    				radar = -1;
		    			} else if (name.equalsIgnoreCase("strelkasettings")) {
		    				settingsLoaded = true;
		    	    		done = true;
		    			}
		    			break;
		    	}
		        eventType = parser.next();
		    }	
		} catch (Exception e) {
			AppLogger.logError(e, 2003, 1081);
			
		}
		
		
	}
	
	/**
	 * Resets settingsLoaded, replaces the map, reads the shared settings and then creates the
	 * types for the mode. If a read throws, the error is logged; fields read before it keep their
	 * new values and the rest keep their defaults.
	 */
	void loadPreferences(boolean isProActive, int mode, boolean addType999, boolean extraPointsWithDependence) {
		settingsLoaded = false;
		radarTypes = new HashMap<String, RadarAlert>();
		
		if (mode < 0) mode = RadarSettings.MODE_ONE;
		
		rayWide = RadarSettings.RAY_WIDE_BY_MODE[mode];
		// Default stream. settings_audioChannel codes 1 to 5 replace it, and any other code keeps
		// it.
		audioChannel = AudioManager.STREAM_MUSIC;
	    try {
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    	
	    	sayRayMode = (pref.getInt("settings_SayRayMode", 1) == 1) ? true : false;


			screenWin = pref.getInt("settings_ScreenWin", screenWin);
			screenTurnOn = pref.getInt("settings_ScreenTurnOn", screenTurnOn);
			audioTakeFocus = pref.getInt("settings_audioTakeFocus", audioTakeFocus);
			audioRoute = pref.getInt("settings_audioRoute", audioRoute);
			int aaudioChannel = pref.getInt("settings_audioChannel", 0);
			if (aaudioChannel == 1) audioChannel = AudioManager.STREAM_NOTIFICATION;
			if (aaudioChannel == 2) audioChannel = AudioManager.STREAM_SYSTEM;
			if (aaudioChannel == 3) audioChannel = AudioManager.STREAM_ALARM;
			if (aaudioChannel == 4) audioChannel = AudioManager.STREAM_VOICE_CALL;
			if (aaudioChannel == 5) audioChannel = AudioManager.STREAM_RING;
			completeVoice = pref.getInt("settings_completeVoice", 1) == 1  ? true : false;
			isSoundOnCall = pref.getInt("settings_isSoundOnCall", 1) == 1  ? true : false;
			audioMaxVolume = pref.getInt("settings_audioMaxVolume", 0) == 1  ? true : false;
			audioMaxVolumeLevel = pref.getInt("settings_audioMaxVolumeLevel", 100);
			beeperMaxVolume = pref.getInt("settings_beeperMaxVolume", 0) == 1  ? true : false;
			beeperMaxVolumeLevel = pref.getInt("settings_beeperMaxVolumeLevel", 100);
			otnVolume = pref.getInt("settings_otnVolume", otnVolume);
			otnBeeperVolume = pref.getInt("settings_otnBeeperVolume", otnBeeperVolume);
			audioModeBT = pref.getInt("settings_audioModeBT", audioModeBT); 

	    	if (mode >= 0) {
	    		rayWide = pref.getInt("settings_RayWide" + mode, rayWide);
	    	}
	    	
	    	audioDelay = pref.getInt("settings_audioDelay", audioDelay);
			voices = pref.getInt("voices", voices);
            rayModeMoto = pref.getInt("settings_RayModeMoto", 0) == 1  ? true : false;
	   
	    } catch (Exception e) {
	    	AppLogger.logError(e, 2003, 2001, "");
	    } 
	    
	    if (audioMaxVolume == false) audioMaxVolumeLevel = -audioMaxVolumeLevel;
	    if (beeperMaxVolume == false) beeperMaxVolumeLevel = -beeperMaxVolumeLevel;
	    if (rayWide<MIN_RAY_WIDE) rayWide = MIN_RAY_WIDE;

		// The counter advances only for types that are created, and a b variant takes the number
		// after its base id. With b variants on and every type created, 192 gets 0, 192b gets 1
		// and 206 gets 2; 999 takes the next free number.
		int counter = 0;
	    
		for (String id: RADAR_TYPE_IDS) {
			RadarAlert radarType = RadarAlert.create(context, isProActive, id, mode);
			if (radarType != null) {
				if (radarTypes != null) {
					radarType.counter = counter;
					radarTypes.put(id, radarType);
					counter++;
				}
			}

			if (extraPointsWithDependence && isProActive && isNotExcluded(id)) {
				radarType = RadarAlert.create(context, isProActive, id + "b", mode);
				if (radarType != null) {
					if (radarTypes != null) {
						radarType.counter = counter;
						radarTypes.put(id + "b", radarType);
						counter++;
					}
				}
			}
		}

		if (addType999) {
			RadarAlert radarType = RadarAlert.create(context, isProActive, "999", mode);
			if (radarType != null) {
				if (radarTypes != null) {
					radarType.counter =  counter;
					radarTypes.put("999", radarType);
				}
			}
		}
	}
	
	/**
	 * Linear scan of EXCLUDED_TYPE_IDS; id must not be null.
	 */
	boolean isNotExcluded(String id) {
		boolean excluded = false;
		for (String s: EXCLUDED_TYPE_IDS) {
			if (id.equals(s)) {
				excluded = true;
				break;
			}
		}
		return !excluded;
	}
	 
	int parseIntSafe(String value) {
		int r = 0;
		if (value == null) return r;
    	try {
    		r = Integer.parseInt(value);
		} catch (Exception e) {
		}
    	return r;
	}

	/**
	 * Rows follow ascending counter, which is creation order with extra types last. 777 gets in
	 * only through the withExtraTypes check, because isNotExcluded rejects it.
	 */
	ArrayAdapter<RadarAlert> createFilteredAdapter() { 
		Map<String,RadarAlert> rt = new TreeMap<>(new DescendingMComparator(this.radarTypes));
		
		Iterator it = radarTypes.entrySet().iterator();
		Map.Entry<String,RadarAlert> m;
		
		while (it.hasNext()) {
			m = (Map.Entry<String,RadarAlert>) it.next();
			if (isNotExcluded(m.getKey())) {
				rt.put(m.getKey(), m.getValue());
			}
			if (withExtraTypes && m.getKey().equals("777")) {
				rt.put(m.getKey(), m.getValue());
			}
		}			
		RadarAlert[] r = rt.values().toArray(new RadarAlert[] {});
		return new RadarTypeAdapter2(context, r);
	}

	ArrayAdapter<RadarAlert> createSortedAdapter() {
		// Same selection and radius order as createTypeAdapter, shown through MenuItemAdapter.
		Map<String,RadarAlert> rt = new TreeMap<>(new DescendingNComparator(this.radarTypes));
		Iterator it = radarTypes.entrySet().iterator();
		Map.Entry<String,RadarAlert> m;
		
		while (it.hasNext()) {
			m = (Map.Entry<String,RadarAlert>) it.next();
			if (isNotExcluded(m.getKey())) {
				rt.put(m.getKey(), m.getValue());
			}
		}			
		RadarAlert[] r = rt.values().toArray(new RadarAlert[] {});
		return new MenuItemAdapter(context, r);
	}
	
	/**
	 * Empties the map in place, so later adapters and lookups find no types. The map must already
	 * be loaded.
	 */
	void clearTypes() {
		radarTypes.clear();
	}
 
}
