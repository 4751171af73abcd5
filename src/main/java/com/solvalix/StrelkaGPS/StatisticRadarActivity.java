/*
 * Shows one statistic record. Date, comment, coordinates, type icon and rounded speed come from
 * the extras that StatisticActivity puts in its intent, and the child events are loaded from the
 * database by the record id. Intent values are taken only when statid is positive; otherwise the
 * fields keep their defaults. Tapping the coordinates hands a geo URI to any app that can show it.
 */
package com.solvalix.StrelkaGPS;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class StatisticRadarActivity extends android.support.v4.app.FragmentActivity {

	TextView dateView; String dateText="";
	TextView commentView; String comment="";
	TextView detailsView;
	ImageView typeView; String typeCode="";
	TextView speedView; int speed=0; Drawable speedBackground=null;
	TextView coordView; //click
	/**
	 * Stays -1 when the intent carries no statid, and is passed to loadChildStats unchanged.
	 */
	long statId=-1;
	double longitude=0, latitude=0;
	
	/**
	 * setBackground exists only from API 16, so older versions use the deprecated
	 * setBackgroundDrawable.
	 */
	void setBackgroundCompat(TextView view, Drawable pic){
		if(Build.VERSION.SDK_INT<16){
			@SuppressWarnings("deprecation")
			Drawable drawable = pic; 
			view.setBackgroundDrawable(drawable);
		}else{
			setBackgroundApi16(view, pic);			
		}
	}

	@TargetApi(16)
	void setBackgroundApi16(TextView view, Drawable pic){
		view.setBackground(pic);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statradar);
		setResult(RESULT_CANCELED);
		
		Intent intent=getIntent();
		if(intent!=null){
			// The other extras are read only for a positive id; a missing id, or one of zero or
			// less, keeps the empty and zero defaults.
			if(intent.hasExtra("statid")){ statId=intent.getLongExtra("statid", -1);
				if(statId>0){
					dateText=intent.getStringExtra("dt");
					typeCode=intent.getStringExtra("type");
					if(typeCode!=null){if(typeCode.equals("193")) typeCode="199";} //подставим заготовку
					speed=intent.getIntExtra("speed", speed);
					longitude=intent.getDoubleExtra("lng", longitude);
					latitude=intent.getDoubleExtra("lat", latitude);
					comment=intent.getStringExtra("comment");					
				}					
			}
		}
		
		dateView=(TextView)findViewById(R.id.rDT);
		coordView=(TextView)findViewById(R.id.rCoord);
		detailsView=(TextView)findViewById(R.id.rDetails);
		commentView=(TextView)findViewById(R.id.rComment);
		speedView=(TextView)findViewById(R.id.rSpeed);
		typeView=(ImageView)findViewById(R.id.rType);
		
		if(dateView!=null){dateView.setText(dateText);}
		if(commentView!=null){commentView.setText(comment);}
		if(coordView!=null){
			// Shown with five decimals in the default locale, longitude first.
			coordView.setText(String.format("%.5f",longitude)+"\n"+String.format("%.5f", latitude)+"\n"+getString(R.string.st_View));
			coordView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Locale.ENGLISH keeps a dot as the decimal separator the URI needs; geo takes
					// latitude before longitude, and z=14 sets the zoom.
					String uri = String.format(Locale.ENGLISH, "geo:%.5f,%.5f?z=14", latitude, longitude);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});
		}
		
		// Truncates down to a multiple of ten: 67 gives 6.7, the cast gives 6, times 10 is 60.
		// Anything below 10 becomes 0 and shows no number.
		speed=((int)(speed/10f))*10;
						
    	// The full-size icon comes from getIcon here, where the list uses getSmallIcon.
    	RadarAlert ra_alert=RadarAlert.create(StatisticRadarActivity.this, true, typeCode, 0);
    	
    	if(ra_alert!=null){ 
    		int alertPicture=ra_alert.getIcon();
    		if(typeView!=null){
    			if(alertPicture>0){typeView.setBackgroundResource(alertPicture);}
    		}

    		typeCode=ra_alert.alertId;
    	}

    	
		if(speedView!=null) {				    		
	    	String fl="";
	    	if(speed>0){
	    		speedView.setBackgroundResource(R.drawable.spbkg);
	    		fl=String.valueOf(speed);
	    		
	    	} else {
	    		if(speedBackground!=null)
	    			setBackgroundCompat(speedView, speedBackground);
	    		} 

	    	speedView.setText(fl);
	    			
		}
				
				
		DBHelper dbHelper=null; 
		ArrayList<TimedEvent> details=null;
		
		try {
			dbHelper = DBHelper.getInstance(StatisticRadarActivity.this);
			dbHelper.openReadDatabase();
			details=dbHelper.loadChildStats(statId);
			dbHelper.close();
			
		}catch(Exception ex)
		{
			AppLogger.logError(ex, 2004, 1150);

		} finally {
			if(dbHelper!=null){dbHelper.close();}
		}
		
		
		String data="";
		String m=getString(R.string.st_M);
		String kmh=getString(R.string.st_kmh);
		
		if(details!=null){
			if(details.size()>0){
				for(TimedEvent te : details){
					if(te!=null){
						// One line per event: the time as hours, minutes and seconds, then the
						// distance with the metres label, then the real speed with the km/h label.
						data+=String.format("%tT", te.time)+"  "+te.distance+m+"  "+te.realSpeed+kmh+"\n";
					}
				}
			}
		}
		
		if(detailsView!=null) detailsView.setText(data);
		
	}
	
}
