/*
 * Builds list rows from an array of RadarAlert. Each row shows the alert's small icon and its
 * title, with the priority added in brackets when it is positive, plus the alert's own extra view
 * in the summary area. Rows are inflated fresh on each call and made non-focusable and
 * non-clickable.
 */
package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class MenuItemAdapter extends ArrayAdapter<RadarAlert> {

    private final Context context;
    private final RadarAlert[] items;

    /**
     * context must be an Activity, because getView casts it to get the inflater.
     */
    public MenuItemAdapter(Context context,	RadarAlert[] itemsc) {
        super(context, R.layout.mitem, itemsc);
        this.context = context;
        this.items = itemsc;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        final CharSequence text;
        final int loc;
        text = items[position].getTitle();
        loc = items[position].priority;
        // Priority 3 gives "Title [3]", while 0 or below leaves the title alone.
        final CharSequence post = loc > 0 ? text + " [" + String.valueOf(loc) + "]" : text;
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        ViewGroup rowView = (ViewGroup) inflater.inflate(R.layout.mitem, parent,
                false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.mitemimage);
        TextView textView = (TextView) rowView.findViewById(R.id.mitemtitle);
        ImageButton imageButton = (ImageButton) rowView.findViewById(R.id.minfobutton);
        textView.setText(post);
        LinearLayout extViewLayout = (LinearLayout) rowView.findViewById(R.id.mitemsummary);

        imageView.setImageResource(items[position].getSmallIcon());
        if (imageButton != null) imageButton.setVisibility(View.GONE);
        // The summary is emptied before the item's extra view is added.
        extViewLayout.removeAllViews();

        final View extra = items[position].getExtraView();
        if (extra != null) extViewLayout.addView(extra);

        // Blocking descendant focus keeps controls inside the extra view from taking focus.
        rowView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowView.setFocusable(false);
        rowView.setClickable(false);
        return rowView;

    }
}
