/*
 * Fills a dialog list with one row per RadarAlert, showing its small icon and title. Rows are
 * recycled through a ViewHolder kept in the row's tag, and the label's tag is reset on every call
 * so it holds the alert of the row's current position.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class RadarTypeAdapter2 extends ArrayAdapter<RadarAlert>{
    private final Context context;
    /**
     * The same array given to the superclass, indexed directly by position.
     */
    private final RadarAlert[] items;

    public RadarTypeAdapter2(Context context, RadarAlert[] values) {
        super(context, R.layout.radartypedialogsitem, values);
        this.context = context;
        items=values;
    }

    static class ViewHolder {
        protected TextView labelView;
        protected ImageView iconView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
                // The context is cast to Activity, so this adapter must be built with an activity,
                // not the application context.
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                    convertView = inflater.inflate(R.layout.radartypedialogsitem , null);
                    // configure view holder
                    ViewHolder viewHolder1 = new ViewHolder();
                    viewHolder1.iconView = (ImageView) convertView.findViewById(R.id.icon);
                    viewHolder1.labelView = (TextView) convertView.findViewById(R.id.label);
                    convertView.setTag(viewHolder1);
                    viewHolder1.labelView.setTag(items[position]);
            } else {

                ViewHolder viewHolder1 = (ViewHolder) convertView.getTag();
                // A recycled row may have shown another alert, so the label tag is refreshed here
                // as well.
                viewHolder1.labelView.setTag(items[position]);
            }

            // fill data
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.iconView.setImageResource(items[position].getSmallIcon());
            holder.labelView.setText(items[position].getTitle());

            return convertView;
        }
}
