/*
 * Shows saved statistic records as a list built from a grouped join of statparent rows with their
 * statchild rows, keeping for each parent its highest real speed and its latest child time. A
 * SimpleCursorAdapter maps query columns to row views, and StatisticViewBinder formats each one;
 * tapping a row copies that row's values into extras for StatisticRadarActivity. The clear-all
 * dialog and each row's delete button both change the database and then call reloadCursor, which
 * puts a fresh cursor into the shared adapter. The database is opened on create and resume and
 * closed on pause and destroy, so the list is re-queried on every resume.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.Calendar;

public class StatisticActivity extends Activity {
	/**
	 * Shared by the lifecycle methods, reloadCursor and the clear-all dialog; opened for reading
	 * in onCreate and onResume, closed in onPause and onDestroy.
	 */
	DBHelper dbHelper;
	/**
	 * Current query result; reloadCursor replaces it, and the item click listener reads it by
	 * position, so its column order must match the SELECT there.
	 */
	Cursor cursor;
	SimpleCursorAdapter adapter;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statlist);
		setTitle(getString(R.string.stattitle));
		// Default result for the caller until something else is set.
		setResult(RESULT_CANCELED);

		dbHelper = DBHelper.getInstance(this);
		dbHelper.openReadDatabase();
		
		
		// The adapter does not exist yet, so the cursor is only stored here and reaches the
		// adapter through createAdapter below.
		reloadCursor();

		// Each name pairs by position with the view id in to; the binder recognises columns by
		// their target view id, so both arrays must change together.
		String[] from = new String[] {
				"ftype",
				"fspeed", "fx",
				"fy", "ftext", "rspeed", "fdt", "_id"};

		int[] to = new int[] { R.id.statitemradar,
				R.id.statitemspeed, R.id.statitemLng, R.id.statitemLat, R.id.statitemDescr, R.id.statitemRspeed, R.id.statitemDT, R.id.statitemdel };


		adapter = createAdapter(this, R.layout.statlistitem, cursor, from, to);

		adapter.setViewBinder(new StatisticViewBinder());

		listView = (ListView) findViewById(R.id.stlist);
		listView.setAdapter(adapter);

		View emptyView = findViewById(R.id.empty);
		// Shown instead of the list while the cursor has no rows.
		listView.setEmptyView(emptyView);

		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				Intent in=new Intent(StatisticActivity.this, StatisticRadarActivity.class);
	
				// Reads straight from the shared cursor, so the position must refer to the cursor
				// the adapter is showing; columns follow the SELECT: 0 _id, 1 ftype, 2 fspeed, 3
				// fx, 4 fy, 5 ftext, 6 rspeed, 7 fdt.
				cursor.moveToPosition(position);
	
				// Same type code substitution as the row binder and the detail screen, so all
				// three show the same type.
				String fT=cursor.getString(1);
				if(fT!=null){
					if(fT.equals("193"))
						fT="199"; //подставим заготовку
				}
	
				int speed=cursor.getInt(2);
				// fx is passed on as longitude and fy as latitude.
				double flng=cursor.getDouble(3);
				double flat=cursor.getDouble(4);
				String fd=cursor.getString(5);
				// Column 7 is fdt, the latest child time in milliseconds; below it becomes
				// two-digit day, month and year joined by dots.
				long dt=cursor.getLong(7); //long
				
				Calendar c2 =Calendar.getInstance();
				c2.setTimeInMillis(dt);
				String sDT=String.format("%td.%tm.%ty", c2, c2,c2);
				
				
				
				in.putExtra("dt",sDT);
				in.putExtra("type",fT);
				in.putExtra("speed",speed);
				in.putExtra("lng",flng);
				in.putExtra("lat",flat);
				in.putExtra("comment",fd);
				// The adapter passes the row's _id as id, which the detail screen uses to load
				// that record's child events.
				in.putExtra("statid",id);
				
				startActivityForResult(in, 1001);
				
			}
		});

		
		Button statClearButton=(Button)findViewById(R.id.statClearButton);
		statClearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//диалог удаления
		    	AlertDialog.Builder builder = new AlertDialog.Builder(StatisticActivity.this);
		    	builder.setMessage(getString(R.string.db_statDelAllSummary))
		    	       .setCancelable(false)
		    	       .setTitle(R.string.db_statDelAllTitle)
		    	       .setIcon(android.R.drawable.ic_dialog_info)
		    	       .setPositiveButton(getString(R.string.st_OK), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   // Statistics are emptied by recreating the tables; the list is then
		    	        	   // re-queried so it shows the empty result.
		    	        	   if(dbHelper!=null) {dbHelper.createStatTables();}
		    	        	   
		    	        	   reloadCursor();
		    	        	   
					           adapter.changeCursor(cursor);
					          	adapter.notifyDataSetChanged();

		    	           }
		    	       })
		    	       .setNegativeButton(getString(R.string.st_Cancel), new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	                dialog.cancel();

		    	           }
		    	       });
		    	AlertDialog alert = builder.create();
		    	alert.show();

				
			}
		});

		
		registerForContextMenu(listView);
	}
	
	
	void reloadCursor(){

	    // The old cursor stops being managed before it is replaced, so the activity no longer
	    // requeries it; changeCursor below also closes it.
	    if(cursor!=null){stopManagingCursor(cursor);}
		try{
		if(dbHelper!=null){
			// The left outer join keeps parents that have no children, and for them rspeed and fdt
			// come back null. Grouping folds each parent's children into one row, with the newest
			// _id first.
			cursor = dbHelper.rawQuery("SELECT _id, ftype, fspeed, fx, fy, ftext, max(statchild.frealspeed) AS rspeed, max(statchild.fdatetime) AS fdt FROM statparent "+
				  "left outer join statchild on statparent._id=statchild.parentid group by _id, fx, fy, ftype, fspeed, ftext ORDER BY _id DESC");
			

		}
		// The adapter is null on the first call from onCreate, so the cursor is only stored then.
		if((adapter!=null)&&(cursor!=null)){
			adapter.changeCursor(cursor);
			} 
		}
		catch(Exception ex)
		{
			// On failure the cursor field keeps its previous value, which is then managed again
			// below.
			AppLogger.logError(ex, 1038, 1001);
		}
		// The activity deactivates and requeries managed cursors along with its own lifecycle.
		if(cursor!=null){startManagingCursor(cursor);}

}
	
	
	SimpleCursorAdapter createAdapter(Context context, int layout, Cursor c, String[] from, int[] to){
		// Below API 11 the constructor without flags is used. From API 11 flags are 0, which means
		// no content observer and no automatic requery, so the list changes only through
		// reloadCursor.
		if(Build.VERSION.SDK_INT<11){return createAdapterLegacy(this, R.layout.statlistitem, cursor, from, to);}
		else{return createAdapterApi11(this, R.layout.statlistitem, cursor, from, to);}
	}
	
	@TargetApi(11)
	SimpleCursorAdapter createAdapterApi11(Context context, int layout, Cursor c, String[] from, int[] to){
		return new SimpleCursorAdapter(this, R.layout.statlistitem, cursor, from, to, 0);
	}
	
	SimpleCursorAdapter createAdapterLegacy(Context context, int layout, Cursor c, String[] from, int[] to){
		return new SimpleCursorAdapter(this, R.layout.statlistitem, cursor, from, to);
	}
	

	
	@Override
	protected void onDestroy() {
		// Cursor and helper are closed before the activity goes away.
		if(cursor!=null){cursor.close();}
		if(dbHelper!=null){dbHelper.close();}
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
	    // The database is closed while paused; onResume reopens it and runs a fresh query.
	    stopManagingCursor(cursor);
		if(dbHelper!=null){dbHelper.close();}
	}


	@Override
	protected void onResume() {
		super.onResume();
		if(dbHelper!=null){dbHelper.openReadDatabase();}	
		reloadCursor();
	}

	
    /**
     * Fills row views by their id. Returning true means the view was filled here; false lets the
     * adapter use its default text binding.
     */
    private class StatisticViewBinder implements SimpleCursorAdapter.ViewBinder {

    	@Override
    	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

    	    
    	    //скорость на дороге
    	    if(view.getId() == R.id.statitemspeed){
    	    	int Csp=cursor.getInt(columnIndex);
    	   	    try{
    	   	    	
    	   	     ((TextView)view).setBackgroundColor(Color.TRANSPARENT);  
    	    	// A speed of zero or less shows neither a number nor a badge.
    	    	if(Csp>0){    		
    	    		((TextView)view).setBackgroundResource(R.drawable.spbkg); 
    	    		((TextView)view).setText(String.valueOf(Csp));
    	    	}else{
    	    		((TextView)view).setText("");
    	    	}
 	   	    }catch(Exception ex){
 	   	    	AppLogger.logError(ex, 1038, 1021);
 	   	    }
    	    return true;}
    	    
    	  //скорость на радаре
    	    if(view.getId() == R.id.statitemRspeed){
    	    	int Csp=cursor.getInt(columnIndex);    	   
    	    	((TextView)view).setText(String.valueOf(Csp));
    	    return true;}
    	    
    	    //тип
    	    if(view.getId() == R.id.statitemradar){
    	    	try{
    	    	String s_type=cursor.getString(columnIndex);
    	    	if(s_type!=null){
    		    	if(s_type.equals("193"))
    		    		s_type="199"; //подставим заготовку
    	    	}
    	
    	    	RadarAlert ra_alert=RadarAlert.create(StatisticActivity.this, false, s_type, 0);
    	    	
    	    	if((ra_alert!=null)&&(view!=null)){    	    		    	    		
    	    		int redIcon=ra_alert.getSmallIcon();
    	    		     	    		
    	    		// Only a positive resource id is applied as the type icon.
    	    		if(redIcon>0){    		
	    	    		((ImageView)view).setBackgroundColor(Color.TRANSPARENT);
	    	    		((ImageView)view).setBackgroundResource(redIcon);    	    		
    	    		} 
    	    	}
    	    	
    	    	}catch(Exception ex){
    	    		AppLogger.logError(ex, 1038, 1011);
    	    	}
    	    return true;}
    	
	    	  if(view.getId() == R.id.statitemLng){
	    		  // Four decimal places in the default locale, so the decimal separator follows
	    		  // the device language.
	    		  Double d=cursor.getDouble(columnIndex);
    	    	    ((TextView)view).setText(String.format("%.4f",d));
    	  return true;  }  		
	  			
	  			  if(view.getId() == R.id.statitemLat){
	  				  Double d=cursor.getDouble(columnIndex);
	    	    	    ((TextView)view).setText(String.format("%.4f",d));	    	    	    
	    	  return true;  } 
	  		
	    	    if(view.getId() == R.id.statitemdel){
	    	    	// The row's _id is kept in the tag, so one click listener deletes whichever
	    	    	// row the button belongs to now, even after the view is recycled.
	    	    	int intid = cursor.getInt(columnIndex);
	    	    	((ImageButton)view).setTag(intid);
	    	    	
	    
	    	    	((ImageButton)view).setFocusable(false);
	    	    	((ImageButton)view).setOnClickListener(new View.OnClickListener() {
				    		public void onClick(View v) {		    		
				    			// Read from the tag at click time. The button was made unfocusable
				    			// above so that the row itself still receives item clicks.
				    			final int id=(Integer)v.getTag();
				    			
				    			// Ids of zero or less open no dialog.
				    			if(id>0){
				    			//диалог
				    			AlertDialog.Builder builder = new AlertDialog.Builder(StatisticActivity.this);
				    			builder.setIcon(android.R.drawable.ic_dialog_alert);
				    			builder.setTitle(getString(R.string.db_statDelOneTitle));    	    	
				    	    	builder.setMessage(R.string.db_statDelOneSummary);
				    	    	builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    	            public void onClick(DialogInterface dialog,  int which) {
				    		            	DBHelper dbx=null;
				    		            	try{
				    		            		// The helper is opened for writing only for this
				    		            		// delete and closed in finally; reloadCursor then
				    		            		// re-queries the list.
				    		            		dbx = DBHelper.getInstance(StatisticActivity.this);
				    		            		dbx.openWriteDatabase();
				    		            		dbx.deleteStatistic(id);
				    		            		
				    		            		reloadCursor();
				    		   		       
				    		            	}catch(Exception ex){	       		        	   
				    		            		AppLogger.logError(ex, 1038, 1031);
				    		            	}finally{
				    		            		if(dbx!=null){
				    		            			dbx.close();
				    		            		}
				    		            	}
				    		        	   
				    	           }
				    	       });
				    	       builder.setNegativeButton(android.R.string.no, null);	
				    	    	
				    	       AlertDialog alert = builder.create();
				    	       alert.show();		    	    						    	    	
				    			
				    			}
    	    		}});
	    	return true;  }   	  
	    	  
	    	  
	    	  //описание
    	    if(view.getId() == R.id.statitemDescr ) {  
    	    	
    	    	

    	    	String fullDescr= cursor.getString(columnIndex);
    	    	if(fullDescr!=null) { 
    	    		// Only the first 40 characters appear in the list; the detail screen receives
    	    		// the full text.
    	    		if(fullDescr.length()>40) 
    	    			fullDescr=fullDescr.substring(0,40);
    	    		((TextView)view).setText(fullDescr);	
    	    	} else ((TextView)view).setText("");
    	    		
    	  return true; }	    	    
   
	    	
   	  //время
	  if(view.getId() == R.id.statitemDT ) {     	    	
	    	long dt= cursor.getLong(columnIndex);
	    	
	    	Calendar c2 =Calendar.getInstance();
			c2.setTimeInMillis(dt);
			// %tF gives year-month-day, and %tR gives hours and minutes on a 24-hour clock.
			String sDateTime=String.format("%tF %tR", c2, c2);
			
			
	    	    ((TextView)view).setText(sDateTime);	
	  return true; }	    	    
    	    
    		// Any other mapped view falls back to the adapter's default binding.
    		return false;
    	}
    	}

}
