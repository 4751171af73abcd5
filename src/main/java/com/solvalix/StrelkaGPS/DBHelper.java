/*
 * Keeps the camera and user-point data of the app in a local SQLite database and turns it into
 * TrackedPoint lists for the map. Text records are parsed by parseRadarRecord into the radars,
 * _temp or upoints tables. loadRadarsInArea and mergeUserPointsInArea then read a bounding box
 * back, passing rows that carry region data through the native methods and overlaying the user's
 * own points on the camera list. Every operation goes through the one shared database field, so
 * openReadDatabase or openWriteDatabase must run first; until then each method returns its empty
 * or error value. Bulk loads can be wrapped in beginTransaction and commitTransaction, and a
 * partial reload runs backupRadarsExcludingType15, then parseRadarRecord with t == 1, then
 * restoreRadarsFromTemp.
 */
package com.solvalix.StrelkaGPS;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

public class DBHelper extends SQLiteOpenHelper {

	public Context context;
	/**
	 * Half-widths in degrees of the box that mergeUserPointsInArea passes to TrackedPoint.isNearby
	 * when matching a user point to a camera.
	 */
	double toleranceLat = 0.002;
	double toleranceLon = 0.0011;
	   /**
	    * Shared handle for every query. It is set by openReadDatabase, openWriteDatabase and
	    * onUpgrade, and set back to null by close(); each method checks it for null and isOpen
	    * before use.
	    */
	   SQLiteDatabase database = null;
	    
	    private static DBHelper instance = null;
	    
	    /**
	     * Lazy singleton built on the application context, so no Activity is kept alive by it. If
	     * no instance exists yet and ctx is null, it returns null.
	     */
	    public static DBHelper getInstance(Context ctx) {
		    if (instance == null && ctx != null)
		        instance = new DBHelper( ctx.getApplicationContext() );
		    return instance;
		}
	    
	    /**
	     * Schema version 11 is what drives onUpgrade and onDowngrade when the file on disk is
	     * older or newer.
	     */
	    private DBHelper(Context ctx) {
	        // конструктор суперкласса
	        super(ctx, "radars.db", null, 11);
	        context = ctx;
	        
	    }
	    boolean debugLogging = false;
	    boolean ready = false;
	/**
	 * Parses one text record and inserts it. It returns 0 when the record is rejected or the
	 * insert fails, 1 when a row is inserted, and 3 when a compact t == 0 record of type 0 is
	 * inserted. t selects the layout: 99 uses ';' and all others use ','. With t == 2 or 99 the
	 * first field is stored as fupid; with t == 3 the type codes are remapped through modeWays and
	 * filtered through skipTypes. Rows go to radars for t 0 and 3, to _temp for t 1, and to
	 * upoints for t 2 and 99.
	 */
	public int parseRadarRecord(String radarRec, int t, int modeWays, String[] skipTypes) {
		// Records of 7 characters or fewer are rejected, which guarantees that the compact path
		// below can read symbols[0] to symbols[6] and that substring(7) is never out of range.
		if (database == null || !database.isOpen() || radarRec == null || radarRec.length()<=7) return 0;
		ContentValues cv = new ContentValues();
		float fx = 0;
		float fy = 0;
		int fdirctionType = 0;
		int fdirection = 0;
		int fspeed = 0;
		int ftypeIndex = 0;
		int fstatus = 0;
		String fdescription = "";
		String fName = "";
		String fregion = "";
		String typestr = "";
		int error = 1040;
		try {
			String[] radarRecord = null;
			int startArrayIndx = 0;
			// Lines written by exportUserPoints are ';'-separated, so t == 99 reads that file's
			// layout: fupid, x, y, type, speed, direction type, direction, status and name.
			String delimiter = (t==99)?";":",";
			radarRecord = radarRec.split(delimiter,-1);
			// Only t == 0 falls back to the compact form when a line splits into fewer than 5
			// fields. For any other t such a line, including the comma-separated export header, is
			// rejected in the else branch.
			if (!(radarRecord != null && radarRecord.length >= 5) && t == 0) {
				// compact record: each coordinate as three base-94 characters, then the type code, then the region
				char[] symbols = radarRec.toCharArray();
				byte b0 = (byte) (symbols[0] - 32);
				byte b1 = (byte) (symbols[1] - 32);
				byte b2 = (byte) (symbols[2] - 32);
				byte b3 = (byte) (symbols[3] - 32);
				byte b4 = (byte) (symbols[4] - 32);
				byte b5 = (byte) (symbols[5] - 32);
				int b6 = (byte) symbols[6] + 120;
				// Example for the arithmetic: digits 10, 0, 0 give (10 + 0 + 0) * 3 / 10000 =
				// 0.003.
				fx      = (float) ((float) (b0 + b1 * 94 + b2 * 8836) * 3 / 10000f);
				// The constant 300000 adds 30.0 to every fy, so digits 0, 0, 0 give fy = 30.0.
				fy      = (float) ((float) (b3 + b4 * 94 + b5 * 8836 + 300000) / 10000f);
				// The seventh character is narrowed to a byte and then offset by 120; a few of the
				// resulting codes are folded onto the internal codes below.
				ftypeIndex = b6;
				if (ftypeIndex==175) ftypeIndex = 15;
				if (ftypeIndex==176) ftypeIndex = 16;
				if (ftypeIndex==178) ftypeIndex = 68;
				if (ftypeIndex==152) ftypeIndex = 0;
				typestr = "" + ftypeIndex;
				fdirection = 0;
				// Only compact records fill fregion. For t 1 and 3 it stays empty, and
				// loadRadarsInArea decodes it only when it is longer than 10 characters.
				fregion = radarRec.substring(7);
				fstatus = 1;
			}
			else {
				if (radarRecord == null || radarRecord.length < 5)
					return 0;
				error = 1041;
				String tmp;
				// For t 0 and 1 this first field is read and then dropped. For t 2 and 99 it
				// becomes fupid, and for t 3 it is either a numeric id or, as handled below, the x
				// value itself.
				tmp = radarRecord[startArrayIndx].trim(); startArrayIndx++;
				if (t == 2 || t==99)
					cv.put("fupid", tmp);
				// When the first field already holds a decimal point, the line is taken as
				// starting with x: the index is reset to 0 so the same field is read again as fx.
				if (t == 3 && tmp.contains(".")) {
					radarRecord = radarRec.split(",", -1);
					startArrayIndx = 0;
				}
				// The first field must parse as a float, otherwise the whole line is rejected.
				if (t == 3) {
					try {
						Float.parseFloat(tmp);
					} catch (Exception ignore) {
						return 0;
					}
				}
				tmp = "";
				try {
					if (radarRecord.length>startArrayIndx) {
						tmp = radarRecord[startArrayIndx].trim(); startArrayIndx++;
					}
					// An empty x or y becomes -9999, which the range check below rejects, so both
					// coordinates are required.
					if (tmp.length()>0)
						fx = Float.parseFloat(tmp);
					else  fx = -9999;
					if (radarRecord.length>startArrayIndx) {
						tmp = radarRecord[startArrayIndx].trim(); startArrayIndx++;
					}
					if (tmp.length()>0)
						fy = Float.parseFloat(tmp);
					else  fy = -9999;
					// This field is the type code; tmp holds it until after direction and name are
					// parsed, and a non-integer there rejects the record.
					if (radarRecord.length>startArrayIndx) {
						tmp = radarRecord[startArrayIndx].trim(); startArrayIndx++;
					}
				} catch (NumberFormatException ignore) {
					return 0;
				} catch (Exception ignore) {
					return 0;
				}
				// tmp keeps the type field; it is parsed after the remaining fields
				String field = "";
				if (radarRecord.length>startArrayIndx) {
					field = radarRecord[startArrayIndx].trim(); startArrayIndx++;
				}
				try {
					// An empty or non-numeric speed becomes -1 and is rejected by the speed range
					// check, so speed is in effect required.
					if (field.length()>0)
						fspeed = Integer.parseInt(field);
					else fspeed = -1;
				} catch (Exception ignore) {
					fspeed = -1;
				}
				if (radarRecord.length>startArrayIndx) {
					field = radarRecord[startArrayIndx].trim(); startArrayIndx++;
				}
				try {
					if (field.length()>0)
						fdirctionType = Integer.parseInt(field);
					else fdirctionType = 0;
				} catch (Exception ignore) {
					fdirctionType = 0;
				}
				// In t == 3 lines the last field holds the direction optionally followed by a
				// name. For example "90//Main" gives direction 90 and name "Main". With spaces,
				// "90 Main St" gives direction 90 and the pieces joined without a separator as
				// "MainSt".
				if (t == 3) {
					try {
						field = "";
						if (radarRecord.length>startArrayIndx) {
							field = radarRecord[startArrayIndx].trim();
						}
						String[] avars = null;
						if (field != null) {
							if (field.contains("//"))
								avars = field.split("//");
							else {
								if (field.contains(","))
									avars = field.split(",");
								else if (!field.contains(" ")) {
									avars = new String[1]; avars[0] = field.trim();
								}
								else
									avars = field.split(" ");
							}
						}
							if (avars != null && avars.length > 0 && avars[0] != null)
								fdirection = Integer.parseInt(avars[0].trim());
							else fdirection = -1;

							// At most 9 name pieces (indexes 1 to 9) are joined, and joining stops
							// at the first null piece.
							if (avars != null && avars.length > 1) {
								fName = "";
								for (int i = 1; i < 10 && i < avars.length; i++) {
									if (avars[i] == null) {
										break;
									}
									fName += avars[i].trim();
								}
							}
					} catch (Exception ignore) {
						fdirection = -1;
					}
					fstatus = 1;
				}
				else {
					field = "";
					if (radarRecord.length > startArrayIndx) {
						field = radarRecord[startArrayIndx].trim(); startArrayIndx++;
					}
					try {
						if (field.length()>0)
							fdirection = Integer.parseInt(field);
						else fdirection = -1;
					} catch (Exception ignore) {
						fdirection = -1;
					}
					fstatus = 1;
					try {
						// Only t 2 and 99 carry a status field before the name. A status of 5
						// later adds the "b" suffix to the type.
						if (t == 2 || t==99) {
							if (radarRecord.length > startArrayIndx) {
								field = radarRecord[startArrayIndx].trim();
								startArrayIndx++;
								if (field.length() > 0)
									fstatus = Integer.parseInt(field);
							}
						}
						if (radarRecord.length > startArrayIndx) {
							fName = radarRecord[startArrayIndx].trim();
						}
					} catch (Exception ignore) {
						fstatus = 1;
					}
				}
				// 360 is folded to 0 so that a full-circle direction passes the 0..359 check
				// below.
				if (fdirection == 360) fdirection = 0;
				fdescription = (fName != null)?fName:"";
				fdescription = fdescription.trim();
				try {
					ftypeIndex = Integer.parseInt(tmp);
				} catch (Exception ignore) {
					return 0;
				}
				typestr = tmp;
			}

			// All records, compact ones included, must pass these bounds: coordinates within ±999,
			// speed 0..200, direction 0..359 and direction type 0..2.
			if (fx < -999 || fx > 999 || fy < -999 || fy > 999)
				return 0;
			if (fspeed < 0 || fspeed > 200)
				return 0;
			if (fdirection < 0 || fdirection > 359)
				return 0;
			if (fdirctionType < 0 || fdirctionType > 2)
				return 0;
			// Type 0 or below is rejected for t == 3 before mapping. Each modeWays block reads the
			// unmapped ftypeIndex, so a code is never mapped twice.
			if (t == 3) {
				if (ftypeIndex <= 0) return 0;
				// map the source's type codes to internal ones; each check looks at the original code
				int typeindex = ftypeIndex;
				if (modeWays == 1) {
					if (ftypeIndex == 1) typeindex = 192;
					if (ftypeIndex == 5) typeindex = 199;
					if (ftypeIndex == 2) typeindex = 194;
					if (ftypeIndex == 4) typeindex = 227;
					if (ftypeIndex == 3) typeindex = 68;
				}
				if (modeWays == 2) {
					if (ftypeIndex == 1) typeindex = 192;
					if (ftypeIndex == 2) typeindex = 194;
					if (ftypeIndex == 3) typeindex = 68;
					if (ftypeIndex == 4) typeindex = 227;
					if (ftypeIndex == 5) typeindex = 199;
					if (ftypeIndex == 20) typeindex = 206;
					if (ftypeIndex == 21) typeindex = 197;
					if (ftypeIndex == 22) typeindex = 201;
					if (ftypeIndex == 100) typeindex = 204;
					if (ftypeIndex == 101) typeindex = 204;
					if (ftypeIndex == 102) typeindex = 200;
					if (ftypeIndex == 103) typeindex = 204;
					if (ftypeIndex == 104) typeindex = 202;
					if (ftypeIndex == 105) typeindex = 198;
					if (ftypeIndex == 106) typeindex = 204;
					// A direction type of 1 turns the bearing around; for example 270 + 180 = 450
					// becomes 90.
					if (fdirctionType == 1) {
						fdirection = fdirection + 180;
						if (fdirection > 359) fdirection = fdirection - 360;
					}
					// In modeWays 2 a match in the lower-cased description overrides the numeric
					// mapping. The second word is checked last, so it wins when both appear.
					if (fdescription != null) {
						String lower = fdescription.toLowerCase();
						if (lower.contains("стрелка")) typeindex = 15;
						if (lower.contains("автодория")) typeindex = 227;
					}
				}
				if (modeWays == 3) {
					if (ftypeIndex == 1) typeindex = 192;
					if (ftypeIndex == 5) typeindex = 199;
					if (ftypeIndex == 2) typeindex = 194;
					if (ftypeIndex == 4) typeindex = 227;
					if (ftypeIndex == 3) typeindex = 68;

					if (ftypeIndex == 199) typeindex = 16;

					if (ftypeIndex == 6 || ftypeIndex == 198) typeindex = 197;
					if (ftypeIndex == 16 || ftypeIndex == 208) typeindex = 198;
					if (ftypeIndex == 17 || ftypeIndex == 209) typeindex = 199;
					if (ftypeIndex == 18 || ftypeIndex == 210) typeindex = 200;
					if (ftypeIndex == 19 || ftypeIndex == 211) typeindex = 201;
					if (ftypeIndex == 20 || ftypeIndex == 212) typeindex = 202;
					if (ftypeIndex == 21 || ftypeIndex == 213) typeindex = 203;
					if (ftypeIndex == 31 || ftypeIndex == 223) typeindex = 204;
					if (ftypeIndex == 23 || ftypeIndex == 215) typeindex = 206;
				}
				if (modeWays == 4) {
					if (ftypeIndex == 1) typeindex = 192;
					if (ftypeIndex == 2) typeindex = 194;
					if (ftypeIndex == 3) typeindex = 68;
					if (ftypeIndex == 4) typeindex = 227;
					if (ftypeIndex == 5) typeindex = 199;
					if (ftypeIndex == 20) typeindex = 206;
					if (ftypeIndex == 21) typeindex = 197;
					if (ftypeIndex == 22) typeindex = 201;
					if (ftypeIndex == 100) typeindex = 204;
					if (ftypeIndex == 101) typeindex = 204;
					if (ftypeIndex == 102) typeindex = 200;
					if (ftypeIndex == 103) typeindex = 204;
					if (ftypeIndex == 104) typeindex = 202;
					if (ftypeIndex == 105) typeindex = 198;
					if (ftypeIndex == 106) typeindex = 204;
					if (fdirctionType == 1) {
						fdirection = fdirection + 180;
						if (fdirection > 359) fdirection = fdirection - 360;
					}
				}

				// Source code 193 always ends as 199 whatever modeWays produced.
				if (ftypeIndex == 193) ftypeIndex = 199;
				else ftypeIndex = typeindex;
				typestr = String.valueOf(ftypeIndex);
				// only the listed types are accepted
				if (skipTypes != null && skipTypes.length > 0) {
					boolean skip = true;
					if (skip) {
						for (String vartype : skipTypes) {
							if (vartype.equals(typestr)) {
								skip = false;
								break;
							}
						}
					}
					if (skip) return 0;
				}
				if (fdirection >= 360) fdirection = fdirection - 360;
			}
			// Only the internal codes listed here are stored. 999 is kept only for t == 2 and 0
			// only for compact t == 0 records; every other code returns 0 without touching the
			// database.
			boolean executeInsert = ftypeIndex==192 || ftypeIndex==194 || ftypeIndex==227 || ftypeIndex==68 || ftypeIndex==206 || ftypeIndex==15 ||
					ftypeIndex==16 ||
					ftypeIndex==197 || ftypeIndex==198 || ftypeIndex==199 || ftypeIndex==200 || ftypeIndex==201 || ftypeIndex==202 || ftypeIndex==203
					|| ftypeIndex==204 || ftypeIndex==205
					|| ftypeIndex==155 || ftypeIndex==156 || ftypeIndex==157
					|| ftypeIndex==207 || ftypeIndex==208
					|| ftypeIndex==210 || ftypeIndex==211
					|| (ftypeIndex==999 &&  t==2) || (ftypeIndex==0 &&  t==0);
			if (!executeInsert) return 0;
			String ftype;
			// The "b" suffix on ftype is how status 5 is stored. mergeUserPointsInArea treats such
			// rows as removals, and exportUserPoints turns the suffix back into status 5.
			if (fstatus == 5) {
				ftype = typestr + "b";
			}
			else
				ftype = typestr;

			cv.put("fx", fx);
			cv.put("fy", fy);
			cv.put("ftype", ftype);
			cv.put("fspeed", fspeed);
			cv.put("fdirection", fdirection);
			cv.put("fdirtype", fdirctionType);
			cv.put("ftext", fdescription);
			try {
				// For t == 1 the row goes to _temp, which backupRadarsExcludingType15 must have
				// created first; otherwise the insert fails.
				if (t == 0 || t == 3 || t == 1) {
					cv.put("fregion", fregion);
					database.insert(t == 1 ? "_temp" : "radars", null, cv);
				}
				// User points loaded here get send status 3 unless they carry status 5, which is
				// kept.
				if (t == 2 || t==99) {
					if (fstatus!=5) fstatus = 3;
					cv.put("fsendstatus", fstatus);
					database.insert("upoints", null, cv);
				}
			} catch (Exception ex) {
				AppLogger.logError(ex,1005,1047);
				return 0;
			}
			// The 3 return lets a caller count compact type-0 records apart from ordinary inserts.
			if (ftypeIndex == 0 && t == 0)
				return 3;
			else
				return 1;
		}
		catch (NoSuchElementException nsee)
		{
			AppLogger.logError(nsee,1005,1045,"");
		}
		catch (NumberFormatException nfe)
		{
			AppLogger.logError(nfe,1005,1046,"");
		}
		catch  (Exception ex){
   			AppLogger.logError(ex,1005,error,"");
		}
		finally {
			// The finally block empties the ContentValues on every exit path, including the early
			// returns.
			cv.clear();
		}
		return 0;
	}
	/**
	 * Returns null rather than throwing when the database is not open, so callers must check for
	 * null before using the cursor.
	 */
	Cursor rawQuery(String query) {
		if (database != null && database.isOpen())
			return database.rawQuery(query,null);
		else
			return null;
	}
	Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,String orderBy) {
		if (database != null && database.isOpen())
			return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		else
			return null;
	}
	/**
	 * Saves a point the user entered. With userid > 0 it overwrites the upoints row with that _id;
	 * otherwise it inserts a new row. It returns "" whenever the database was open, even if the
	 * write failed and was only logged.
	 */
	public String insertUserPoint(long userid, String uuid, double x, double y, String typex, int speed, int bearingtype, int bearing, String note)
	{
		if (database != null && database.isOpen())
		{
			ContentValues cv = new ContentValues();
			// fregion of user points holds the creation time in milliseconds as text.
			cv.put("fregion","" + System.currentTimeMillis());
			cv.put("fupid",uuid);
			cv.put("fx",x);
			cv.put("fy",y);
			cv.put("ftype",typex);
			cv.put("fspeed",speed);
			cv.put("fdirection",bearing);
			cv.put("ftext", note);
			cv.put("fdirtype",bearingtype);
			// Send status goes back to 0 on every save, including edits of an existing row.
			cv.put("fsendstatus", 0);
			try {
				if (userid > 0) {
					database.update("upoints",cv,"_id=" + userid, null);
			}
			else
				{
					database.insert("upoints",null, cv);
				}
				
			} catch (Exception ex) {
				AppLogger.logError(ex,1005,1111);
			}
			return "";
		}
		else
			return "Database Error";
	}
	
	/**
	 * Builds TrackedPoints for every radars row inside the box. It returns null when the database
	 * is closed or any step throws, and a possibly empty list otherwise. Rows of type 208 go to
	 * checkPlusMinus instead of the result; when checkPlusMinus is null they are dropped.
	 */
	public ArrayList<TrackedPoint> loadRadarsInArea(double leftx, double rightx, double bottomy, double topy, String ignoreids, ArrayList<TrackedPoint> checkPlusMinus)
	{
		Cursor c = null;
		ArrayList<TrackedPoint> items = null;
		boolean success = false;
		String suid = "";
		// The camtype string array is indexed by the value gz() returns to pick a display name.
		String[] arr = context.getResources().getStringArray(R.array.camtype);
		int error = 1001;
		try {
			if (database != null && database.isOpen())
			{
				items = new ArrayList<TrackedPoint>(20);
				error = 1002;
				// Box bounds and ignoreids are pasted straight into the SQL, so ignoreids must
				// already be a valid comma-separated id list.
				String selection = "SELECT fid, fx, fy, ftype, fspeed, fdirtype, fdirection, ftext, foptdist, fisback, fisComplex, finishid, rayWidth, fregion FROM radars WHERE fx>=" + leftx + " AND fx<=" + rightx + " AND fy>=" + bottomy + " AND fy<=" + topy;
				if (ignoreids!=null && ignoreids.length()>0)
					selection += " AND fid NOT IN (" + ignoreids + ")";
				c = database.rawQuery(selection, null);
				suid = "";
				error = 1003;
				while (c.moveToNext()) {
					long id = c.getLong(0);
					// suid holds the id of the row being processed and is reset to "-" once the
					// row is finished, so a logged error names the row that failed.
					suid = "" + id;
					double x = c.getFloat(1);
					double y = c.getFloat(2);
					// A type that is not a plain integer falls back to 204.
					int typeval = 204;
					try {
						typeval = Integer.parseInt(c.getString(3));
					}
					catch (Exception ignore) {};
					int speedval = c.getInt(4);
					int dirtypeval = c.getInt(5);
					int dirval = c.getInt(6);
					String namex = c.getString(7);
					int optval = c.getInt(8);
					int backval = c.getInt(9);
					int rayWidth = c.getInt(10);
					int flagVal = c.getInt(11);
					int complexVal = c.getInt(12);
					String fregion = c.getString(13);
					byte[] regionData = null;
					// Only region strings longer than 10 characters are Base64-decoded; shorter or
					// null values skip the native step, and the row keeps its stored values.
					if (fregion != null) {
						if (fregion.length() > 10)
							regionData = Base64.decode(fregion,Base64.DEFAULT);
					}
					int fstatus = 0;
					int fdistance = 0;
					// records with region data are decoded by the native library
					if (regionData != null && pR((float)x, (float)y, typeval, speedval, dirval, dirtypeval, optval, backval, rayWidth, flagVal, complexVal, regionData) == 1) {
						x = (float) gx();
						y = (float) gy();
						typeval = gt();
						speedval = gs();
						dirval = ga();
						dirtypeval = gd();
						// This rounds to a multiple of ten: 126 gives (130.999 / 10) = 13, so 130,
						// while 125 gives 12.9999, so 120.
						int acc = (int)(((float)go() + 4.999f) / 10f);
						acc*=10;
						optval = acc;
						backval = gb();
						rayWidth = gc();
						gf();
						complexVal = gw();
						fstatus = gr();
						fdistance = g7();
						int camIndex = gz();
						if (camIndex>0 && camIndex < arr.length) {
							if (typeval == 15 && camIndex == 25) {
								float a = (float) optval;
								String str = context.getString(R.string.st_Lovit);
								// Example: optval 500 gives (int)(3.75) * 100 = 300, and optval
								// 200 takes the branch below and gives (int)(15.0) * 10 = 150.
								int pretext = (int) (0.0075f * a) * 100;
								if (optval < 300)
									pretext = (int) (0.075f * a) * 10;
								str += " " + pretext + context.getString(R.string.st_M);
								namex = str;
							} else {
								namex = arr[camIndex];
							}
							// Distances over 25 are appended to the name. 540 shows as metres,
							// 2500 as "2,5" kilometres and 12000 as "12" kilometres; every '.' in
							// the appended text is replaced with ','.
							if (typeval == 227 && fdistance > 25) {
								if (namex == null) namex = "";
								try {
									String str = " " + fdistance + context.getString(R.string.st_M);
									if (fdistance > 1000)
										str = " " + String.format(Locale.US, "%.1f", (float) fdistance / 1000f) + context.getString(R.string.st_km);
									if (fdistance > 10000)
										str = " " + String.format(Locale.US, "%.0f", (float) fdistance / 1000f) + context.getString(R.string.st_km);
									namex = namex + str.replace(".", ",");
								} catch (Exception ignore) {
								}
							}
						}
					}

					TrackedPoint item = new TrackedPoint(id, x, y, typeval, speedval, dirtypeval, dirval, namex, optval, backval, rayWidth, complexVal, fstatus, fdistance);
					item.status = fstatus;
						// The type-208 check comes before the list add, so such points never reach
						// items.
						if (typeval == 208) {
							if (checkPlusMinus != null) {
								suid = "-";
								checkPlusMinus.add(item);
							}
						} else
							items.add(item);

					// Type 207 also yields a second point of type 907 with id + 300000, speed 0
					// and the direction turned around; for example 30 becomes -150 + 360 = 210.
					if (typeval == 207) {
						double rot = dirval - 180;
						if (rot < 0)
							rot += 360;
						TrackedPoint item2 = new TrackedPoint(id + 300000, x, y, 907, 0, dirtypeval, (int) rot, namex, optval, backval, rayWidth, complexVal, fstatus, fdistance);
						item2.status = fstatus;
						items.add(item2);
					}
					suid = "-";
				}
				success = true;
			}
		} catch (Exception ex) { 
		AppLogger.logError(ex, 1005, error, suid);
		}
		finally {
			if (c != null) 
				c.close();
		}
		// On any failure the partial list is discarded, so callers get either a complete result or
		// null.
		if (success == false)
		{
			if (items != null) { 
				items.clear();
				items = null;
			}
		}
		return items;
	}

	/**
	 * Returns up to 200 child rows of one statparent row in ascending fdist order, or null when
	 * there are none or the database is closed.
	 */
	ArrayList<TimedEvent> loadChildStats(long parentid) {
		ArrayList<TimedEvent> stat = null;
		Cursor c = null;
		try {
			if (database != null && database.isOpen()) {
				c = database.query("statchild", new String[] {"fid", "frealspeed","fdatetime", "fdist"}, "parentid=" + parentid, null, null,null, "fdist", "200");
				if (c != null) {
					while (c.moveToNext()) {
						//id, rspeed, date,dist
						TimedEvent item = new TimedEvent(c.getInt(0), c.getInt(1), c.getLong(2), c.getInt(3));
						if (stat == null) stat = new ArrayList<TimedEvent>(32);
						if (stat != null)
							stat.add(item);
					}
					c.close();
				}
			}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1119);
		}
		finally {
			if (c != null) c.close();
		}
		return stat;
	}
	/**
	 * getReadableDatabase may still return a writable handle. On failure the error is logged and
	 * any earlier handle is closed, so later guards see a closed database.
	 */
	public void openReadDatabase() {
		try {
			database = this.getReadableDatabase();
		}
		catch (Exception ex)
		{
			AppLogger.logError(ex,1005,1100);
			if (database != null) {
				database.close();
			}
		}
	}
	/**
	 * t == 0 rebuilds radars and t == 2 rebuilds upoints; any other value does nothing.
	 */
	public void clearTable(int t)
	{
		try {
			if (database != null && database.isOpen()) {
				if (t == 0) {
					database.execSQL("DROP TABLE IF EXISTS radars");
					if (debugLogging) AppLogger.logDebug("Clear database t=" + t);
					database.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					// The sqlite_sequence row makes the next AUTOINCREMENT fid 100001. It must
					// come after the CREATE, because SQLite creates sqlite_sequence only with the
					// first AUTOINCREMENT table.
					database.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
				}

				if (t == 2) {
					database.execSQL("DROP TABLE IF EXISTS upoints");
					if (debugLogging) AppLogger.logDebug("Clear userpoints t=" + t);
					database.execSQL("CREATE TABLE upoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT,fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, fsendstatus INT)");
				}
			}
			} catch (Exception ex) {
				AppLogger.logError(ex,1005,1103);
			}

		}
	/**
	 * cancel keeps the row with send status 2, which hides it from mergeUserPointsInArea and
	 * exportUserPoints; otherwise the row is deleted. Ids of 0 or less are ignored.
	 */
	public void finishUserPoint(long id, boolean cancel) {
		try {
			if (database != null && database.isOpen() && id>0)
			{
				if (cancel)
					database.execSQL("UPDATE upoints SET fsendstatus=2 WHERE _id=" + id);
				else
					database.execSQL("DELETE FROM upoints WHERE _id=" + id);
			}
		}
		catch (Exception ex)
		{
			AppLogger.logError(ex,1005,1115);
		}
	}
/**
 * Stores a point's recorded events as one statparent row plus one statchild row per non-null
 * event. Points without a uuid or without events are skipped.
 */
void saveStatistic(TrackedPoint tmp) {
	if (tmp == null) return;
	if (tmp.events == null) return;
	if (tmp.uuid == null) return;
	if (tmp.events.size()<1) return;
	try {
		if (database != null && database.isOpen()) {
			ContentValues item = new ContentValues();
			item.put("fregion","");
			item.put("fupid", tmp.uuid);
			item.put("fx", tmp.lon);
			item.put("fy", tmp.lat);
			item.put("ftype", tmp.label);
			item.put("fspeed", tmp.speed);
			item.put("fdirection", tmp.bearing);
			item.put("ftext", tmp.note);
			item.put("fdirtype",tmp.accuracy);
			// fupid is UNIQUE in statparent, so replace swaps out an earlier row with the same
			// uuid, and the returned rowid becomes parentid for the child rows.
			long parentid = database.replace("statparent", null, item);
			for (TimedEvent key: tmp.events)
			{
				if (key==null) continue;
				ContentValues citem = new ContentValues();
				citem.put("parentid", parentid);
				citem.put("frealspeed", key.realSpeed);
				citem.put("fdatetime", key.time.getTimeInMillis());
				citem.put("fdist", key.distance);
				database.insert("statchild",null, citem);
			}
			// Clearing uuid and events makes a repeated call for the same point return at the
			// guards instead of saving the events twice.
			tmp.uuid = null;
			tmp.events.clear();
			tmp.events = null;
			}
	} catch (Exception ex) {
		AppLogger.logError(ex, 1005, 1015);
	}
}
	/**
	 * Overlays user points that are not in send status 2 onto items in place. A normal point
	 * replaces every item that isNearby matches, or is appended when none match; a "b" point
	 * removes every item it matches.
	 */
	public void mergeUserPointsInArea(ArrayList<TrackedPoint> items, double leftx, double rightx, double bottomy, double topy, String ignoreids)
	{
		if (items == null)
			return;
		Cursor c = null;
		int error = 1003;
		String suid = "";
		try {
			if (database != null && database.isOpen())
			{
				// Columns 8 to 12 are literal zeros, so the TrackedPoints built here always get 0
				// for those five values.
				String selection = "SELECT _id, fx, fy, ftype, fspeed, fdirtype, fdirection, ftext, 0, 0, 0, 0, 0, fregion  FROM upoints WHERE fx>=" + leftx + " AND fx<=" + rightx + " AND fy>=" + bottomy + " AND fy<=" + topy + " AND fsendstatus<>2";
				if (ignoreids!=null && ignoreids.length()>0)
					selection += " AND _id NOT IN (" + ignoreids + ")";
				error = 1004;
				c = database.rawQuery(selection,null);
				suid = "";
				error = 1005;
				while (c.moveToNext())
				{
					suid = "" + c.getLong(0);
					float y = c.getFloat(1);
					float x = c.getFloat(2);
					String spectype = c.getString(3);
					int spectypeInt = c.getInt(4);
					int dt = c.getInt(5);
					int b = c.getInt(6);
					boolean userpoint = true;

					// a "b" mark removes the matching points instead of replacing them
					if (spectype.contains("b"))
					{
						userpoint = false;
					}
					// The suffix is stripped before matching, so a removal point compares against
					// the plain type code.
					spectype = spectype.replace("b", "");
					boolean found = false;
					// The loop runs backwards, so items.remove(i) never shifts an index that is
					// still to be visited.
					for (int i=items.size()-1; i>=0; i--)
					{
						TrackedPoint current = items.get(i);
						if (current == null) continue;
						if (current.isNearby(y, x, spectype,toleranceLat,toleranceLon, b, dt))
						{
							if (userpoint == true)
							{
								found = true;
								items.set(i,new TrackedPoint(c.getLong(0), y, x, spectype, spectypeInt, c.getInt(5), b, c.getString(7), c.getInt(8),c.getInt(9),c.getInt(10),c.getInt(11),c.getInt(12),0));
							}
							else
							{
								items.remove(i);
							}
						}
					}
					// Appended points join items at once, so rows read later in this loop can also
					// match or remove them.
					if (!found && userpoint) {
						TrackedPoint item = new TrackedPoint(c.getLong(0), y, x, spectype, spectypeInt, c.getInt(5), b, c.getString(7),c.getInt(8),c.getInt(9),c.getInt(10),c.getInt(11),c.getInt(12),0);
						suid = "-";
						items.add(item);
					}
				}
			}
			} catch (Exception ex) {
			AppLogger.logError(ex, 1005, error, suid);
			}
			finally {
			if (c != null) 
				c.close();
		}
	}
	/**
	 * true marks every user point with status 2; false drops and recreates the whole upoints
	 * table.
	 */
	public void markAllUserPointsSent(boolean newstat)
	{
		if (newstat) {
			try {
				if (database != null && database.isOpen()) {
					database.execSQL("UPDATE upoints SET fsendstatus=2");
				}
			} catch (Exception ex) {
				AppLogger.logError(ex,1005,1116);
			}
		}
		else
		{
			clearTable(2);
		}
	}

	boolean hasColumn(String tableName, String columnToCheck) {
		Cursor mCursor = null;
		boolean update = false;
		try {
			if (database != null && database.isOpen())
			{
				mCursor = database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
				while (mCursor.moveToNext()) {
					if (mCursor.getString(1).equals(columnToCheck)) {
						update = true;
						break;
					}
				}
			}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1102);
		}
		finally {
			if (mCursor != null)
			mCursor.close();
		}
		return update;
	}


/**
 * Same pattern as openReadDatabase, but a failure here leaves the app with no writable handle.
 */
public void openWriteDatabase() {
	try {
		database = this.getWritableDatabase();
	}
	catch (Exception ex)
	{
		AppLogger.logError(ex,1005,1101);
		if (database != null) {
			database.close();
		}
	}
}
/**
 * Child rows are deleted before the parent row; ids of 0 or less are ignored.
 */
void deleteStatistic(long parentid) {
	try {
		
		if (database != null && database.isOpen() && parentid>0)
		{
			database.execSQL("DELETE FROM statchild WHERE parentid=" + parentid);
			database.execSQL("DELETE FROM statparent WHERE _id=" + parentid);
		}
	}
		catch (Exception ex)
		{
		AppLogger.logError(ex,1005,1115);
		}		
}
	/**
	 * ids is pasted as-is into SQL IN lists and must already be a quoted, comma-separated list,
	 * since fupid is text. A null ids throws inside the try and is only logged.
	 */
	public void removeSentUserPoints(String ids)
	{
		try {
				if ((ids.length()>0)){
					if (database != null && database.isOpen())
					{
						// Rows in status 1 move to 3, and rows in status 2 are deleted; rows in
						// other states are left as they are.
						database.execSQL("UPDATE upoints SET fsendstatus=3 WHERE fsendstatus=1 AND fupid IN (" + ids + ")");
						database.delete("upoints", "fsendstatus=2 AND fupid IN (" + ids + ")", null);
					}
				}
		}
		catch (Exception ex)
		{
			AppLogger.logError(ex,1005,1114);
		}
	}
	public boolean isDatabaseOpen() {
		if (database == null) return false;
		boolean result = database.isOpen();
		return result;
	}

	/**
	 * Any open transaction is ended without being marked successful, so its changes are rolled
	 * back. The field is set to null afterwards so every guard sees a closed database.
	 */
	@Override
	public void close() {
		super.close();
		if (database != null && database.isOpen()) {
			if (database.inTransaction()) database.endTransaction();
			database.close();
			database.releaseReference();
		}
		database = null;
	}

	/**
	 * An open transaction is ended first without success, so starting a new one discards
	 * unfinished work instead of nesting.
	 */
	void beginTransaction() {
		if (database != null && database.isOpen()) {
			if (database.inTransaction())
				database.endTransaction();
			database.beginTransaction();
		}
	}
	/**
	 * Does nothing when no transaction is open, so calling it twice is harmless.
	 */
	void commitTransaction() {
		if (database != null)
			if (database.inTransaction()) {
				database.setTransactionSuccessful();
				database.endTransaction();
			}
	}
	/**
	 * endTransaction without setTransactionSuccessful rolls the transaction back.
	 */
	void rollbackTransaction() {
		if (database != null)
			if (database.inTransaction()) {
				database.endTransaction();
			}
	}
	// read after a successful pR() call
	native int g7();
	native int ga();
	native int gb();
	native int gc();
	native int gd();
	native int gf();
	native int go();
	native int gr();
	native int gs();
	native int gt();
	native int gw();
	native double gx();
	native double gy();
	native int gz();
	native int pR(float x, float y, int type, int speed, int direction, int dirtype, int orig_optdist, int dirwidth, int optdist, int flags, int complex, byte[] region);

    static {
        // The library is loaded when the class is initialised, so the native methods above can be
        // bound before any instance calls them.
        System.loadLibrary("aa");
    }
	/**
	 * Copies radars into a freshly created _temp table, leaving out rows whose type is 15.
	 * parseRadarRecord with t == 1 can then add rows there before restoreRadarsFromTemp swaps the
	 * table back in.
	 */
	public void backupRadarsExcludingType15() {
		if (database == null || !database.isOpen()) return;
		try {
			database.execSQL("DROP TABLE IF EXISTS _temp");
			database.execSQL("CREATE TABLE _temp (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
					"fx FLOAT," +
					"fy FLOAT," +
					"ftype TEXT," +
					"fspeed INT," +
					"fdirtype INT," +
					"fdirection INT," +
					"ftext TEXT, " +
					"fregion TEXT, " +
					"foptdist INT, " +
					"fisback INT, " +
					"fisComplex INT, " +
					"finishid INT, " +
					"rayWidth INT)");
			// SELECT * works only because _temp is created with the same column list and order as
			// radars.
			database.execSQL("INSERT INTO _temp SELECT * FROM radars WHERE ftype!=15");
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1106);
		}
	}

	/**
	 * Rebuilds radars from _temp inside one transaction. On failure the drop is rolled back and
	 * the old radars table remains.
	 */
	public void restoreRadarsFromTemp() {
		if (database == null || !database.isOpen()) return;
		try {
			database.beginTransaction();
			database.execSQL("DROP TABLE IF EXISTS radars");
			database.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
					"fx FLOAT," +
					"fy FLOAT," +
					"ftype TEXT," +
					"fspeed INT," +
					"fdirtype INT," +
					"fdirection INT," +
					"ftext TEXT, " +
					"fregion TEXT, " +
					"foptdist INT, " +
					"fisback INT, " +
					"fisComplex INT, " +
					"finishid INT, " +
					"rayWidth INT)");
			// Copying with SELECT * keeps the fid values, so ids seen before the reload stay valid
			// for the rows that were copied.
			database.execSQL("INSERT INTO radars SELECT * FROM _temp");
			database.execSQL("DROP TABLE IF EXISTS _temp");
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception ex) {
			AppLogger.logError(ex, 1005, 1107);
			rollbackTransaction();
		}
	}

	/**
	 * Returns -1 when the database is closed or the query fails. The bound "0" compares as text,
	 * so rows whose ftype is '0' (compact type-0 records) are not counted.
	 */
	public int countRadars() {
		int count = -1;
		if (database == null || !database.isOpen()) return count;
		Cursor cursor = null;
		try {
			cursor = database.query(
					"radars",
					new String[]{"COUNT(*)"},
					"ftype>?",
					new String[]{"0"},
					null, null, null
			);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1108);
		} finally {
			if (cursor != null) cursor.close();
		}
		return count;
	}
	/**
	 * Counts every upoints row whatever its status, or returns -1 on failure.
	 */
	public int countUserPoints() {
		int count = -1;
		if (database == null || !database.isOpen()) return count;
		Cursor cursor = null;
		try {
			cursor = database.query(
					"upoints",
					new String[]{"COUNT(*)"},
					null, null,
					null, null, null
			);
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1110);
		} finally {
			if (cursor != null) cursor.close();
		}
		return count;
	}
	/**
	 * Writes all user points not in status 2 to a fixed file under external storage and returns
	 * "OK", or "Error! " plus a reason. "OK" is returned once the file exists, even when the
	 * database was closed and only an empty file was created.
	 */
	public String exportUserPoints() {
		String result = "Error! ";
		Cursor cursor = null;
		try {
			String path = "";
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				String resDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "strelka" + File.separatorChar;
				path = resDir;
			}
			if (path.length()<=0)
				return "Error! " + "No Card";
			File fileDir = new File(path);
			if (!fileDir.exists())
				fileDir.mkdirs();
			File logFile = null;
			if (fileDir.exists() && fileDir.isDirectory() )	{
				logFile = new File(path + "strelka_userpoints.upt");
			}
			if (logFile != null) {
				if (!logFile.exists())
					logFile.createNewFile();
				if (database != null && database.isOpen() && logFile != null) {
					FileWriter fw = new FileWriter(logFile);
					// The header is comma-separated, so reading the file back with t == 99 rejects
					// it as a line with fewer than 5 fields.
					fw.write("IDX,X,Y,TYPE,SPEED,DIRCOUNT,DIRECTION,SCREENNAME\n");
					// With all columns selected, indexes follow the upoints schema: 1 fupid, 2 fx,
					// 3 fy, 4 ftype, 5 fspeed, 6 fdirtype, 7 fdirection, 8 ftext.
					cursor = database.query("upoints",null,"fsendstatus<>2",null,null,null,null);
					if (cursor != null)
					{
						while (cursor.moveToNext()) {
							String sname = cursor.getString(8);
							if (sname==null) sname = "";
							String type = "";
							String ftype = cursor.getString(4);
							// The "b" suffix becomes status 5 and any other point is written as 3,
							// matching how parseRadarRecord restores the suffix and the status on
							// import.
							boolean accent = ftype.contains("b");
							type = ftype.replace("b","");
							int status = accent? 5:3;
							String cmd = cursor.getString(1) + ";" + cursor.getFloat(2) + ";" + cursor.getFloat(3) +
									";" + type + ";" + cursor.getInt(5) + ";" + cursor.getInt(6) +
									";" + cursor.getInt(7) + ";" + status + ";" + sname;
							fw.write(cmd + "\n");
						}
					}
					fw.flush();
					fw.close();
				}
				result = "OK";
			}
		} catch (Exception ex) {
			result += "\n" + ex.getMessage();
			AppLogger.logError(ex, 1005, 1112);
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return  result;
	}
		/**
		 * Gives every upoints row a new random UUID and resets its send status to 0, all in one
		 * transaction; onUpgrade uses it after adding the fupid column.
		 */
		public void assignUuidsToUserPoints() {
			Cursor cursor = null;
			try {
				if (database != null && database.isOpen()) {
					cursor = database.query("upoints", null, null,null, null, null, null);
					if (cursor != null) {
						database.beginTransaction();
						while (cursor.moveToNext()) {
							String id = UUID.randomUUID().toString();
							int key = cursor.getInt(0);
							// The UUID is put straight into the SQL string; this is valid only
							// because randomUUID text contains just hex digits and dashes.
							database.execSQL("UPDATE upoints SET fupid='" + id + "', fsendstatus=0 WHERE _id=" + key);
						}
						database.setTransactionSuccessful();
						database.endTransaction();
						cursor.close();
					}
				}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,1117);
		}
		finally {
			if (cursor != null) cursor.close();
		}
	}
	/**
	 * Drops and recreates both statistics tables, removing all saved statistics.
	 */
	public void createStatTables() {
		try {
			if (database != null && database.isOpen()) {
				database.execSQL("DROP TABLE IF EXISTS statchild");
				database.execSQL("DROP TABLE IF EXISTS statparent");	
				database.execSQL("CREATE TABLE statparent (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT UNIQUE, fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT)");
				database.execSQL("CREATE TABLE statchild (fid INTEGER PRIMARY KEY AUTOINCREMENT, parentid INT, frealspeed INT, fdatetime LONG,fdist INT)");
			}
	} catch (Exception ex) { 
		AppLogger.logError(ex,1005,1118);
	}

}

	/**
	 * Runs only when the database file does not exist yet, and creates all four tables at the
	 * current schema.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
	try {   
		// создаем таблицу radars
		database.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
				"fx FLOAT," +
				"fy FLOAT," +
				"ftype TEXT," +
				"fspeed INT," +
				"fdirtype INT," +
				"fdirection INT," +
				"ftext TEXT, " +
				"fregion TEXT, " +
				"foptdist INT, " +
				"fisback INT, " +
				"fisComplex INT, " +
                "finishid INT, " +
				"rayWidth INT)");
		// Seeds the radars fid sequence so the first camera row gets fid 100001.
		database.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
		database.execSQL("CREATE TABLE upoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT,fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, fsendstatus INT)");
		database.execSQL("CREATE TABLE statparent (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT UNIQUE, fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT)");
		database.execSQL("CREATE TABLE statchild (fid INTEGER PRIMARY KEY AUTOINCREMENT, parentid INT, frealspeed INT, fdatetime LONG,fdist INT)");

	} catch (Exception ex) {
		AppLogger.logError(ex,1005,901);
	}


	}

	/**
	 * Only the 6 to 5 step rebuilds radars. Any other downgrade leaves the tables as they are,
	 * because this override does not raise the base class error.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// For 6 to 5 the rebuilt radars table is left empty.
		if (oldVersion == 6 && newVersion == 5)
		{
			try {
			       	db.execSQL("DROP TABLE IF EXISTS radars");
					db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "fx FLOAT," +
                            "fy FLOAT," +
                            "ftype TEXT," +
                            "fspeed INT," +
                            "fdirtype INT," +
                            "fdirection INT," +
                            "ftext TEXT, " +
                            "fregion TEXT, " +
                            "foptdist INT, " +
                            "fisback INT, " +
                            "fisComplex INT, " +
                            "finishid INT, " +
                            "rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
				} catch (Exception ex) {
					AppLogger.logError(ex,1005,931);
				}
			}
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// hasColumn and assignUuidsToUserPoints read the shared field rather than db, so it is
		// assigned first.
		database = db;
		try {
			 // Steps run in ascending order from the old version; one failing statement ends the
			 // whole chain, and the error is only logged.
			 if (oldVersion<3 && db != null)
			    {
			       	db.execSQL("DROP TABLE IF EXISTS radars");
			        db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
			        // Existing user points are copied through utmp so the table can be rebuilt
			        // with the newer columns. fupid and fsendstatus start as null and are filled
			        // by the version 5 step below.
			        db.execSQL("CREATE TABLE utmp AS SELECT * FROM upoints");
			        db.execSQL("DROP TABLE IF EXISTS upoints");
			        db.execSQL("CREATE TABLE upoints (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT,fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT, fsendstatus INT)");
			        db.execSQL("INSERT INTO upoints (fx,fy,ftype,fspeed,fdirtype,fdirection,ftext) SELECT fx,fy,ftype,fspeed,fdirtype,fdirection,ftext FROM utmp");
			        db.execSQL("DROP TABLE IF EXISTS utmp");
			        
			    }
			    
			   	if (oldVersion<4 && db != null && !hasColumn("radars","foptdist")) {
			       	db.execSQL("ALTER TABLE radars ADD COLUMN foptdist INT");	     		
			    	}
		   	
			   	if (oldVersion<5 && db != null) {
			   		// add UUID
			   		if (!hasColumn("upoints", "fupid"))
			   			db.execSQL("ALTER TABLE upoints ADD COLUMN fupid TEXT");
			   		// Every row gets a fresh UUID, including rows that already had one.
			   		assignUuidsToUserPoints();
			   	}
			   	// Steps written with == newVersion run only when that exact version is the target.
			   	// An upgrade from 5 to 11 runs the version 7 and version 11 steps but skips the 6,
			   	// 8 and 10 rebuilds.
			   	if (oldVersion<6 && newVersion == 6)
			   	{
			       	db.execSQL("DROP TABLE IF EXISTS radars");
			        db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
			   	}
			   	// This step uses >= and so runs for any target of 7 or above, rebuilding the
			   	// statistics tables empty.
			   	if (oldVersion<7 && newVersion>=7) {
			   		db.execSQL("DROP TABLE IF EXISTS statparent");
					db.execSQL("DROP TABLE IF EXISTS statchild");
					db.execSQL("CREATE TABLE statparent (_id INTEGER PRIMARY KEY AUTOINCREMENT,fupid TEXT UNIQUE, fx FLOAT,fy FLOAT,ftype TEXT,fspeed INT,fdirtype INT,fdirection INT,ftext TEXT, fregion TEXT)");
					db.execSQL("CREATE TABLE statchild (fid INTEGER PRIMARY KEY AUTOINCREMENT, parentid INT, frealspeed INT, fdatetime LONG,fdist INT)");
			   	}
			   	


				if (oldVersion<8 && newVersion==8) {
					db.execSQL("DROP TABLE IF EXISTS radars");
					db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
				}

				if (oldVersion < 10 && newVersion == 10) {
					db.execSQL("DROP TABLE IF EXISTS radars");
					db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
				}

				// Each upgrade to 11 from an older version drops radars and recreates it empty
				// with a reseeded fid sequence, while upoints and the statistics tables are kept.
				if (oldVersion<11 && newVersion==11) {
					db.execSQL("DROP TABLE IF EXISTS radars");
					db.execSQL("CREATE TABLE radars (fid INTEGER PRIMARY KEY AUTOINCREMENT," +
							"fx FLOAT," +
							"fy FLOAT," +
							"ftype TEXT," +
							"fspeed INT," +
							"fdirtype INT," +
							"fdirection INT," +
							"ftext TEXT, " +
							"fregion TEXT, " +
							"foptdist INT, " +
							"fisback INT, " +
							"fisComplex INT, " +
                            "finishid INT, " +
							"rayWidth INT)");
					db.execSQL("INSERT INTO sqlite_sequence (seq,name) VALUES (100000,'radars')");
				}
		} catch (Exception ex) {
			AppLogger.logError(ex,1005,921);
		}

	}

}
