package com.solvalix.StrelkaGPS;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

// One settings-style row (icon, title, description, optional help button). It is not a View of
// its own: it wraps a row already in the activity's layout (an include of R.layout.menuitem
// under the row id), so setContentView must run before it is built.
public class MenuItemView {
	View row;
	ImageView icon;
	TextView title;
	TextView descr;

	// helpIcon > 0 shows the help button with that image; its click shows help text helpIndex.
	public MenuItemView(final Activity act, int rowId, int iconRes, int titleRes, int helpIcon, final int helpIndex) {
		row = act.findViewById(rowId);
		icon = (ImageView) row.findViewById(R.id.mitemimage);
		title = (TextView) row.findViewById(R.id.mitemtitle);
		descr = (TextView) row.findViewById(R.id.mitemsummary);
		icon.setImageResource(iconRes);
		title.setText(titleRes);
		ImageButton help = (ImageButton) row.findViewById(R.id.minfobutton);
		if (helpIcon > 0) {
			help.setImageResource(helpIcon);
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ColorPickerDialog.showHelp(act, helpIndex);
				}
			});
		} else help.setVisibility(View.GONE);
	}

	public void setDescr(int resId) { descr.setText(resId); }

	public void setDescr(CharSequence text) { descr.setText(text); }

	public void setSummary(int resId) { setDescr(resId); }

	public void setOnClickListener(View.OnClickListener l) { row.setOnClickListener(l); }

	public void setVisibility(int visibility) { row.setVisibility(visibility); }

	public void setTextColor(int color) { title.setTextColor(color); }

	public void setDescrColor(int color) { descr.setTextColor(color); }

	public void setOneColor(int color) { setTextColor(color); setDescrColor(color); }

	public void hideIcon() { icon.setVisibility(View.GONE); }

	public void setTitleGravity(int gravity) { title.setGravity(gravity); }

	public void setDescrGravity(int gravity) { descr.setGravity(gravity); }
}
