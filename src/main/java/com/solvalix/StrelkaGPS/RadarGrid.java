/*
 * Builds a TableLayout grid of tappable cells, each bound to an alert-type id string, sized from
 * the given width and height and from a stored column count. Mode 1 runs inside
 * FastAddCamActivity, where a tap sends that cell's action to the activity, but only after
 * scheduleDelayElapsed's timer has fired. Mode 2 lets the user pick a new type for a cell and
 * saves it under "fbt_" plus the cell position. Each cell keeps its id, position, icon and label
 * in view tags, which the click handlers and highlightTag read later. Callers construct the grid,
 * place getTable()'s result in a layout, and in mode 1 call scheduleDelayElapsed to enable taps.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class RadarGrid {
	Context context;
	int mode;
	/**
	 * Set only in mode 1, where the cast requires the context to be a FastAddCamActivity.
	 */
	FastAddCamActivity fastAddActivity;
	TableLayout table;
	SharedPreferences prefs;
	boolean motoRayMode = false;
	
	/**
	 * Stays false until delayRunnable runs, so mode-1 taps and long presses are ignored until
	 * then. It is never reset to false.
	 */
	private boolean delayElapsed = false;
	
	private Runnable delayRunnable = new Runnable() {
		@Override
		public void run() {
			delayElapsed = true;
		}
	};

	RadarGrid(Context context, int w, int h, int mode) {
		this.context = context;
		this.mode = mode;
		if (this.mode == 1)
		    this.fastAddActivity = (FastAddCamActivity) context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Size-based default: a height over 900 or a width over 650 gives 4 columns and 5 rows,
		// otherwise 3 and 4.
		int cols = 3;
		int rows = 4;
		if (h > 900 || w > 650) {
			cols = 4;
			rows = 5;
		}
		
		try {
			// A stored fb_numcols overrides the size default. If a read throws, the error is
			// logged and the values held before that read are kept.
			cols = prefs.getInt("fb_numcols", cols);
			motoRayMode = prefs.getInt("settings_RayModeMoto", 0) == 1;
		} catch (Exception ex) {
			AppLogger.logError(ex, 2024, 1001);
		}
		
		// The column count is clamped to 2 through 5, and each count has a fixed row count (2 and
		// 3 get 4 rows, 4 gets 5, 5 gets 6). The size-based rows are dropped here, so a stored 7
		// becomes a 5 by 6 grid.
		if (cols<=2) {
			cols = 2;
			rows = 4;
		}
		if (cols==3) {
			cols=3;
			rows=4;
		}
		if (cols==4) {
			cols=4;
			rows=5;
		}
		if (cols>=5) {
			cols=5;
			rows=6;
		}
		
		// The grid is transposed when the width is greater than the height.
		boolean vertical = false;
		if (w > h) {
			vertical = true;
		}

		// when wider than tall, the grid is transposed
		int gridRows = rows;
		int gridCols = cols;
		if (vertical) {
			gridRows = cols;
			gridCols = rows;
		}

		// The icon is half the smaller cell side. For example, w=720 and h=1280 with 3 columns and
		// 4 rows gives cells of 240 by 320 and an icon of 120.
		int cellW = w / gridCols;
		int cellH = h / gridRows;
		int iconSize = 0;

		double rsTemp;
		if (cellW < cellH)
			rsTemp = cellW;
		else
			rsTemp = cellH;
		
		rsTemp *= 0.5;
		iconSize = (int) rsTemp;

		table = new TableLayout(this.context);
		table.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		
		// Default ids by position, used only when no "fbt_" entry is stored. The lists have 8, 9,
		// 20 and 30 entries, so with 3 columns positions 9 to 11 fall past the list and get
		// "1000".
		String[] val = { "4010", "1001", "15", "192", "206", "16", "68",
				"199" };
		if (cols == 3) {
			val = new String[] { "4010", "2002", "1001", "15", "192", "206",
					"16", "68", "199" };
		}

		if (cols == 4) {
			val = new String[] { "4010", "2002", "2001", "1001", "15", "192",
					"206", "16", "68", "155", "199", "156", "200", "201",
					"202","207", "3000", "4000", "4001", "1000" };
		}

		if (cols == 5) {
			val = new String[] { "4010", "2002", "2001", "4020", "1001",
					"15", "192", "156", "206", "16", "68", "155", "199",
					"1000", "207", "777", "777", "777", "777", "777",
					"200", "201", "202", "198", "197", "3000", "4000",
					"4001", "1000", "1000" };
		}
		
		for (int i = 0; i < gridRows; i++) {
			TableRow row = new TableRow(this.context);

			for (int ii = 0; ii < gridCols; ii++) {
				// Positions run row by row over the transposed grid, so one position keeps its
				// stored type in both orientations while its place on screen moves.
				int pos = i * gridCols + ii;
				String camId = "";
				RadarAlert ra = null;
				try {
					// A stored value wins even when empty, and an empty id leaves ra null.
					if (prefs.contains("fbt_" + pos))
						camId = prefs.getString("fbt_" + pos, "");
					else
					if (pos < val.length)
						camId = val[pos];
					else
					    camId = "1000";
					
					if (camId != null && camId.length() > 0) {
						ra = RadarAlert.create(this.context, true, camId, 0);
					}
				} catch (Exception ex) {
					AppLogger.logError(ex, 2024, 1011);
				}
				// A cell whose RadarAlert could not be made is left out of its row, except in mode
				// 2, where it is drawn blank so the user can assign it.
				if (ra != null || mode == 2) {
					
					boolean isExists = false;
					// In mode 1, "1000" cells are drawn with an empty icon and no text. In any
					// mode other than 1 or 2, every cell is drawn blank.
					if (mode == 2
							|| (mode == 1
							&& !camId.equals("1000"))) {
						isExists = true;
					}

					LinearLayout group = new LinearLayout(this.context);
					// Tag keys: rdpopt_Over holds the id, rdpopt_Over0 the position, rdpopt_Over1
					// the icon view and rdpopt_Over2 the label. The plain tag is the position
					// string that highlightTag looks up.
					group.setTag(R.string.rdpopt_Over, camId);
					group.setLayoutParams(new TableRow.LayoutParams(
							TableRow.LayoutParams.WRAP_CONTENT,
							TableRow.LayoutParams.WRAP_CONTENT));
					group.setGravity(Gravity.CENTER_HORIZONTAL);
					group.setOrientation(LinearLayout.VERTICAL);

					ImageView imageview = new ImageView(this.context);
					imageview.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
					imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					imageview.setBackgroundResource(R.drawable.fastbuttonselector);

					if (ra != null && isExists) {
						int iRes = 0;
						// Icon and label for "4010" follow AlertManager.enabled when the grid is
						// built; the label shows st_OffShort while it is enabled.
						if (ra.alertId.equals("4010")) {
							iRes = AlertManager.enabled ? R.drawable.r4010a
									: R.drawable.r4010;
						} else {
							if (ra.alertId.equals("2001")) {
								iRes = motoRayMode ? R.drawable.r2001m
										: R.drawable.r2001;
							} else {
								iRes = ra.getIcon();
							}
						}
						
						imageview.setImageResource(iRes);
						if (ra.alertId.equals("2002")
								|| ra.alertId.equals("2001")
								|| ra.alertId.equals("2000")) {
							// Ids 2000, 2001 and 2002 are tinted green, and mode-2 reassignment
							// applies the same tint.
							imageview.setColorFilter(Color.GREEN);
						}
					}
					else
						imageview.setImageResource(R.drawable.empty);

					TextView tv = new TextView(this.context);
					if (ra != null && isExists) {
						if (ra.alertId.equals("4010")) {
							int tRes = AlertManager.enabled ? R.string.st_OffShort : R.string.st_OnShort;
							tv.setText(tRes);
						} else {
							if (ra.alertId.equals("2001")) {
							int tRes = motoRayMode ? R.string.rs2001m
									    : R.string.rs2001;
							tv.setText(tRes);
							} else {
								CharSequence ct = null;
								if (ra.alertId.equals("777")) {
									ct = context.getString(R.string.rs777);
						    		try {
						    			// Each position has its own "porogSpeedLimit" value, 90 by
						    			// default, shown as a number with the unit only within 50
						    			// to 150. For example, a stored 120 at position 5 reads as
						    			// 120 followed by the unit, while 200 keeps the generic
						    			// rs777 label. Any read error also keeps that label.
						    			int porogSpeedLimit = prefs.getInt("porogSpeedLimit"+pos, 90);
						    			if (porogSpeedLimit >= 50 && porogSpeedLimit <= 150) 
						    				ct = "" + porogSpeedLimit + context.getString(R.string.st_kmh);
						    		} catch (Exception ex) {
						    		}
									if (ct != null)
							    	    tv.setText(ct);
								}
								else {
							        ct = ra.getDescription();
							        tv.setText(ct);
								}
							}
						}
					} else {
						CharSequence text = "";
						tv.setText(text);
					}
					
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
					tv.setGravity(Gravity.CENTER);

					group.removeAllViews();
					group.addView(imageview);
					group.addView(tv);
					
					group.setTag(""+pos);
					group.setTag(R.string.rdpopt_Over0, ""+pos);
					group.setTag(R.string.rdpopt_Over1, imageview);
					group.setTag(R.string.rdpopt_Over2, tv);
					
					// In mode 2, a long press on a "777" cell opens PorogActivity with the
					// position as "fbidx", so the limit is edited for that cell only. Every other
					// case returns false.
					group.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							String camId = (String) v
									.getTag(R.string.rdpopt_Over);
							
							RadarAlert ra = null;
							if (mode == 1 && delayElapsed) {
							if (camId != null && camId.length() > 0) {
								ra = RadarAlert.create(context, true, camId, 0);
							}
							if (ra == null)
									return false;

							if (!camId.equals("1000")) {
									if (camId.equals("777")) {

									}
								}
							}
							
							// fast settings
							if (mode == 2) {
								String pos = (String) v
										.getTag(R.string.rdpopt_Over0);
								if (pos != null && pos.length() > 0) {
									if (camId.equals("777")) {
										Intent i = new Intent(context,
												PorogActivity.class);
										i.putExtra("fbidx", pos);
										context.startActivity(i);
										return true;
									}

								}
							}

							return false;
						}
					});
					
					group.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View v) {
							// The id is read from the tag at click time, so a type picked in mode
							// 2 takes effect without rebuilding the grid.
							String camId = (String) v
									.getTag(R.string.rdpopt_Over);
							final String pos = (String) v
									.getTag(R.string.rdpopt_Over0);
							RadarAlert ra = null;
							
							// Mode-1 dispatch by id: "1000" does nothing, "777" sends the position
							// rather than the id, the listed ids call their activity actions, and
							// any other id is saved as a waypoint.
							if (mode == 1 && delayElapsed) {
							if (camId != null && camId.length() > 0) {
								ra = RadarAlert.create(context, true, camId, 0);
							}
							if (ra == null)
									return;

							if (!camId.equals("1000")) {
									if (camId.equals("777")
									&& fastAddActivity != null) {
									if (fastAddActivity != null)
										fastAddActivity.sendTypeToService(pos);
								} else {
									if (camId.equals("1001")
											&& fastAddActivity != null) {
											if (fastAddActivity != null)
												fastAddActivity.stopTrackingAndFinish();
									} else {
										if (camId.equals("2000")
												&& fastAddActivity != null) {
												if (fastAddActivity != null)
													fastAddActivity.sendSpeedToService(0);
										} else {
											if (camId.equals("2001")
													&& fastAddActivity != null) {
													if (fastAddActivity != null)
														fastAddActivity.sendSpeedToService(1);
											} else {
												if (camId.equals("2002")
														&& fastAddActivity != null) {
														if (fastAddActivity != null)
															fastAddActivity.sendSpeedToService(2);
												} else {
												
												if (camId.equals("3000")
														&& fastAddActivity != null) {
														if (fastAddActivity != null)
															fastAddActivity.applyDirection();
												} else {
													if (camId.equals("4000")
															&& fastAddActivity != null) {
														if (fastAddActivity != null)
															fastAddActivity.openSettings();
													} else {
														if (camId
																.equals("4001")
																&& fastAddActivity != null) {
															if (fastAddActivity != null)
																fastAddActivity.openAllRadars();
														} else {
															if (camId
																	.equals("4020")
																	&& fastAddActivity != null) {
																	if (fastAddActivity != null)
																		fastAddActivity.openMain();
															} else {
																if (camId
																		.equals("4010")
																		&& fastAddActivity != null) {

																	if (fastAddActivity != null)
																		fastAddActivity.toggleSound();

																	// The icon and label are refreshed from
																	// AlertManager.enabled read after toggleSound
																	// returns.
																	ImageView iv = (ImageView) v
																			.getTag(R.string.rdpopt_Over1);
																	TextView tv = (TextView) v
																			.getTag(R.string.rdpopt_Over2);
																	if (iv != null)
																		iv.setImageResource(AlertManager.enabled ? R.drawable.r4010a
																				: R.drawable.r4010);

																	if (tv != null) {
																		tv.setText(AlertManager.enabled ? R.string.st_OffShort
																				: R.string.st_OnShort);
																	}

																} else {
																	if (fastAddActivity != null)
																		fastAddActivity.saveWaypoint(camId);
																}
															}
														}
													}
												}
											}
											}
										}
									}
								}
							}
							}
							
							// fast settings
							
							if (mode == 2) {
								
								final ImageView iv = (ImageView) v
										.getTag(R.string.rdpopt_Over1);
								final TextView tv = (TextView) v
										.getTag(R.string.rdpopt_Over2);
								
								// Mode 2 opens a chooser filled from RadarSettings' filtered list
								// of types.
								final ArrayAdapter adapter = new RadarSettings(
										context, true,
											true, true,
													-1,
													false,
													0).createFilteredAdapter();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(
										context);
								builder.setTitle(R.string.up_ChooseType);
								builder.setAdapter(adapter,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												if (item >= adapter.getCount()) {
													return;
												}

												RadarAlert ra = (RadarAlert) adapter
														.getItem(item);
												if (ra == null)
													return;
												if (iv != null && tv != null && pos!=null && pos.length()>0) {
													// Clearing the filter first stops an earlier green
													// or yellow tint from carrying over to the new icon.
													iv.clearColorFilter();
													iv.setImageResource(ra
															.getIcon());
													
										if (ra.alertId.equals("2001"))
											iv.setImageResource(motoRayMode ? R.drawable.r2001m
													: R.drawable.r2001);

									if (ra.alertId.equals("2002")
											|| ra.alertId
													.equals("2001")
											|| ra.alertId
													.equals("2000")) {
										iv.setColorFilter(Color.GREEN);
									}
													
													tv.setText(ra
															.getDescription());
													
										if (ra.alertId.equals("2001"))
											tv.setText(motoRayMode ? R.string.rs2001m
													: R.string.rs2001);

										if (ra.alertId.equals("777")) {
											AppLogger
													.showToast(
															context,
															R.drawable.infod,
															context.getString(R.string.settings_otherPorog),
															context.getString(R.string.other_PorogToastMsg),
															Toast.LENGTH_LONG);

											CharSequence ct = context.getString(R.string.rs777);
							        		try {
							        			int porogSpeedLimit = prefs.getInt("porogSpeedLimit"+pos, 90);
							        			if (porogSpeedLimit >= 50 && porogSpeedLimit <= 150) 
							        				ct = "" + porogSpeedLimit + context.getString(R.string.st_kmh);
							        		} catch (Exception ex) {
							        		}
											if (ct != null)
									    	    tv.setText(ct);
										}
													
										// The new id goes into the tag for later clicks and into
										// "fbt_" plus the position for the next time the grid is
										// built. apply() writes asynchronously.
										v.setTag(R.string.rdpopt_Over, ra.alertId);
										prefs.edit().putString("fbt_"+pos, ra.alertId).apply();
												}
											}
										});
								builder.show();
							}
						}
					});

					row.addView(group);
				}
			}
			table.addView(row);
		}
		table.setStretchAllColumns(true);
		table.setShrinkAllColumns(true);
	}

	TableLayout getTable() {
		return table;
	}

	
	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one, such as the main thread. The runnable then sets the flag on that thread.
	 */
	void scheduleDelayElapsed(long timeoutMilliseconds) {
		Handler h = new Handler();
		h.postDelayed(delayRunnable, timeoutMilliseconds);
	}
	
	/**
	 * Finds a cell by its plain position tag, such as "4", and tints its icon yellow. A position
	 * that is not in the grid changes nothing.
	 */
	void highlightTag(String tag) {
		if (tag != null) {
			LinearLayout foundedLayout = (LinearLayout) table.findViewWithTag(tag);
			ImageView iv = null;
			
			if (foundedLayout != null)
			iv = (ImageView) foundedLayout.getTag(R.string.rdpopt_Over1);
			if (iv != null)
			iv.setColorFilter(Color.YELLOW);
		}
	}
}
