/*
 * Shows each RadarAlert as a row with an icon, a title and a checkbox whose state is written back
 * through setEnabled. Rows are recycled through a ViewHolder kept in the row's tag, and the alert
 * a row currently shows is kept in the label's tag. As a result, the single listener set when a
 * row is inflated always acts on the alert the row shows now.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

class RadarTypeAdapter extends ArrayAdapter<RadarAlert> {
	  private final Context context;
	  private final RadarAlert[] radarTypes;

	  static class ViewHolder {
		  protected ImageView icon;
		  protected TextView label;
		  protected CheckBox check;
	  }
	  
	  public RadarTypeAdapter(Context context, RadarAlert[] radarTypes) {
	    super(context, R.layout.radartypedialogitem, radarTypes);
	    this.context = context;
	    this.radarTypes = radarTypes;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  View rowView = convertView;
		  
		  if (rowView == null) {
		      // The context must be an Activity, because its inflater is reached by a cast.
		      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		      rowView = inflater.inflate(R.layout.radartypedialogitem, null);

		      ViewHolder viewHolder = new ViewHolder();
		      viewHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
		      viewHolder.label = (TextView) rowView.findViewById(R.id.label);
		      viewHolder.check = (CheckBox) rowView.findViewById(R.id.check);

		      viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		          @Override
		          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		              // The tag is read when the event fires, so a reused row updates its current
		              // alert rather than the one it showed when it was inflated.
		              RadarAlert element = (RadarAlert) viewHolder.label.getTag();
		              if (element != null) element.setEnabled(buttonView.isChecked());
		          }
		        });
		      
		      rowView.setTag(viewHolder);
		         
		      // Set the data to the viewHolder
		      viewHolder.label.setTag(radarTypes[position]);
		    } else {
		    	((ViewHolder) rowView.getTag()).label.setTag(radarTypes[position]);
		    }
		    ViewHolder holder = (ViewHolder) rowView.getTag();
		    holder.icon.setImageResource(radarTypes[position].getSmallIcon());
		    holder.label.setText(radarTypes[position].getTitle());
		    // This runs after the tag update, so a listener call caused by setChecked writes the
		    // row's own value back to its own alert.
		    holder.check.setChecked(radarTypes[position].enabled);
	    	
	    return rowView;
	  }
}
