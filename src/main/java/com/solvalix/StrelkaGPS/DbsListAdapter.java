/*
 * Binds each database entry (PickerSettings) to a list row with an enable checkbox, a name, a
 * summary and a command icon, and changes the shared items list in place as the user taps. The
 * checkbox writes its state into the entry's offset field. A click handler then limits how many
 * entries are enabled and keeps the built-in ones mutually exclusive. Tapping the name or summary
 * of an entry whose index is above 1000 or negative opens DBSEditActivity for a result. The icon
 * either shows help or confirms deletion, and the click and delete paths call
 * activity.setEditMode(true) to mark the list as changed.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class DbsListAdapter extends ArrayAdapter<PickerSettings> {

    private final DBSActivity activity;

    /**
     * The same list handed to ArrayAdapter; the handlers change entries in it and remove from it
     * by position, so the adapter and the caller share one list.
     */
    public ArrayList<PickerSettings> items;

    public DbsListAdapter(DBSActivity activity, ArrayList<PickerSettings> items) {
        super(activity, R.layout.dbslistitem, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Holds the row's child views; it is stored as the row's tag and read back further down.
     */
    static class ViewHolder {
        protected TextView nameView;
        protected TextView summaryView;
        protected CheckBox enableBox;
        protected ImageButton cmdButton;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, then wires listeners that
     * capture position, so each handler acts on whatever entry sits at that position in items when
     * it fires.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        final LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.dbslistitem, null);

        final ViewHolder holder = new ViewHolder();
        view.setTag(holder);

        holder.enableBox = view.findViewById(R.id.dbsEnable);
        // The entry itself is kept as the checkbox tag so the checked-change listener can update
        // it without going through position.
        holder.enableBox.setTag(items.get(position));
        holder.nameView = view.findViewById(R.id.dbsName);
        holder.summaryView = view.findViewById(R.id.dbsSummary);
        holder.cmdButton = view.findViewById(R.id.dbsCmdImage);


        // Mirrors the checkbox into offset as 1 when checked and 0 when not; the click handler
        // below relies on offset already holding the new state, since a CheckBox toggles before
        // its click listener runs.
        holder.enableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final PickerSettings element = (PickerSettings) holder.enableBox.getTag();
                if (element != null)
                    element.offset = buttonView.isChecked() ? 1 : 0;
            }
        });


        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Indices 0 to 999 get a dark background, setting them apart from entries above 1000 or
        // below 0.
        if (items.get(position).index < 1000 && items.get(position).index >= 0) {
            int colorr = Color.rgb(30, 30, 30);
            view.setBackgroundColor(colorr);
        }

        int drawRid;

        // Indices 0, 1, 2, 100 and 300 show the info icon; every other index, including 1000 and
        // negatives, falls back to the delete icon, and the check for values above 1000 sets it
        // again.
        drawRid = this.items.get(position).index == 0 ? R.drawable.info : R.drawable.del;
        drawRid = this.items.get(position).index == 1 ? R.drawable.info : drawRid;
        drawRid = this.items.get(position).index == 2 ? R.drawable.info : drawRid;
        drawRid = this.items.get(position).index == 100 ? R.drawable.info : drawRid;
        drawRid = this.items.get(position).index == 300 ? R.drawable.info : drawRid;

        drawRid = this.items.get(position).index > 1000 ? R.drawable.del : drawRid;

        viewHolder.cmdButton.setImageResource(drawRid);

        // The checked-change listener is already attached, so if this call changes the box state
        // it also rewrites offset as 1 or 0.
        viewHolder.enableBox.setChecked(this.items.get(position).offset != 0);
        if (this.items.get(position).label != null) {
            viewHolder.nameView.setText(this.items.get(position).label);
        }

        if (this.items.get(position).title != null) {
            viewHolder.summaryView.setText(this.items.get(position).title);
        }
        viewHolder.enableBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PickerSettings element = items.get(position);
                // Counts enabled entries including this toggle; for example, five already on plus
                // this one gives 6.
                int enbCount = 0;
                int i;
                for (i = 0; i < items.size(); i++) {
                    if (items.get(i).offset == 1) {
                        enbCount++;
                    }
                }
                // If nothing is enabled, the entry at position 0 is switched on in the data so at
                // least one entry stays enabled.
                if (enbCount == 0){
                    items.get(0).offset = 1;
                }
                // More than five enabled undoes this toggle, so at most five stay on; with the
                // example count of 6 the box is unchecked and offset reset to 0.
                if (enbCount > 5 && v instanceof CheckBox) {
                    ((CheckBox) v).setChecked(false);
                    items.get(position).offset = 0;
                    AppLogger.showToast(activity, R.drawable.erricon, activity.getString(R.string.st_Error), activity.getString(R.string.dbs_MaxEnDBError), Toast.LENGTH_LONG);
                }

                // Enabling index 0, 1 or 2 clears the other two of positions 0, 1 and 2 plus the
                // last position, so only one of them stays on; these lines expect the built-in
                // entries to sit at those positions.
                if (element.index == 0 && element.offset == 1) {
                    items.get(1).offset = 0;
                    items.get(2).offset = 0;
                    items.get(items.size() - 1).offset = 0;
                }
                if (element.index == 1 && element.offset == 1) {
                    items.get(0).offset = 0;
                    items.get(2).offset = 0;
                    items.get(items.size() - 1).offset = 0;
                }
                if (element.index == 2 && element.offset == 1) {
                    items.get(1).offset = 0;
                    items.get(0).offset = 0;
                    items.get(items.size() - 1).offset = 0;
                }
                // Enabling index 100 clears positions 0, 1 and 2 but leaves the last entry as it
                // is.
                if (element.index == 100 && element.offset == 1) {
                    items.get(1).offset = 0;
                    items.get(0).offset = 0;
                    items.get(2).offset = 0;
                }

                activity.setEditMode(true);
            }
        });
        // Only entries with an index above 1000 or below 0 open the editor; the activity receives
        // the result under request code 975, and id, pos and the entry's fields travel as extras.
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selectedIndex = items.get(position).index;
                if (selectedIndex > 1000 || selectedIndex < 0) {
                    Intent editIntent = new Intent(activity, DBSEditActivity.class);
                    editIntent.putExtra("id", selectedIndex);
                    editIntent.putExtra("pos", position);
                    editIntent.putExtra("dbname", items.get(position).label);
                    editIntent.putExtra("dbformat", items.get(position).minValue);
                    editIntent.putExtra("dbtypes", items.get(position).suffix);
                    editIntent.putExtra("dburl", items.get(position).hint);
                    editIntent.putExtra("dbdescr", items.get(position).title);
                    activity.startActivityForResult(editIntent, 975);
                }
            }
        });
        // Launches the same edit as a tap on the name, so either text opens the editor.
        viewHolder.summaryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selectedIndex = items.get(position).index;
                if (selectedIndex > 1000 || selectedIndex < 0) {
                    Intent editIntent = new Intent(activity, DBSEditActivity.class);
                    editIntent.putExtra("id", selectedIndex);
                    editIntent.putExtra("pos", position);
                    editIntent.putExtra("dbname", items.get(position).label);
                    editIntent.putExtra("dbformat", items.get(position).minValue);
                    editIntent.putExtra("dbtypes", items.get(position).suffix);
                    editIntent.putExtra("dburl", items.get(position).hint);
                    editIntent.putExtra("dbdescr", items.get(position).title);
                    activity.startActivityForResult(editIntent, 975);
                }
            }
        });
        viewHolder.cmdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Each built-in index opens its own help page through ColorPickerDialog.showHelp.
                if (items.get(position).index == 0) {
                    ColorPickerDialog.showHelp(activity, 2);
                }
                if (items.get(position).index == 1) {
                    ColorPickerDialog.showHelp(activity, 14);
                }
                if (items.get(position).index == 2) {
                    ColorPickerDialog.showHelp(activity, 16);
                }
                if (items.get(position).index == 100) {
                    ColorPickerDialog.showHelp(activity, 15);
                }
                if (items.get(position).index == 300) {
                    ColorPickerDialog.showHelp(activity, 19);
                }
                // Deletion is offered only for indices above 1000 or exactly -1, and only after a
                // yes/no confirmation.
                if (items.get(position).index > 1000 || items.get(position).index == -1) {
                    final int pos = position;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);

                    builder.setTitle(activity.getString(R.string.dbs_DelTitle));
                    builder.setMessage(R.string.dbs_DelSummary);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Removes by the position captured when the row was built; any
                                // exception is logged with fixed codes instead of being thrown.
                                items.remove(pos);
                                activity.setEditMode(true);

                            } catch (Exception e) {
                                AppLogger.logError(e, 1006, 3041);
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                    builder.show();
                }
            }
        });

        return (view);
    }
}
