/*
 * Shows DbSource entries as rows with a name, a summary and a delete button for a SetListActivity.
 * Tapping the name or the summary opens the activity's entry dialog for that item. The delete
 * button works only when the activity's mode is 1: it asks for confirmation and then calls
 * startRequest with "sldel" and the item's id.
 */
package com.solvalix.StrelkaGPS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

class SetListAdapter extends ArrayAdapter<DbSource> {
    private final SetListActivity activity;
    /**
     * The same list passed to ArrayAdapter. getView and the click listeners read entries from it
     * by position.
     */
    public ArrayList<DbSource> items;

    public SetListAdapter(SetListActivity context,
                      ArrayList<DbSource> values) {
        super(context, R.layout.setlistitem, values);
        activity=context;
        items = values;
    }

    static class ViewHolder {
        protected TextView nameView;
        protected TextView summaryView;
        protected ImageButton deleteButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder viewHolder;
        // a fresh row is inflated every time, the convert view is not reused
        LayoutInflater inflater = activity.getLayoutInflater();
        rowView = inflater.inflate(R.layout.setlistitem, null);
        viewHolder = new ViewHolder();
        rowView.setTag(viewHolder);

        viewHolder.nameView = (TextView) rowView.findViewById(R.id.sName);
        viewHolder.summaryView = (TextView) rowView.findViewById(R.id.sSummary);
        viewHolder.deleteButton = (ImageButton) rowView.findViewById(R.id.sDel);

        viewHolder = (ViewHolder) rowView.getTag();

        // A null name or comment leaves the layout's default text. Rows are never reused, so no
        // text from another item can remain.
        if (items.get(position).name!=null) {
         viewHolder.nameView.setText(items.get(position).name);
     }
        if (items.get(position).comment!=null) {
            viewHolder.summaryView.setText(items.get(position).comment);
        }
        // Entries with a null id keep the layout's default button image. Otherwise the delete icon
        // shows in mode 1 and a blank image in any other mode.
        if (items.get(position).id!=null) {
            viewHolder.deleteButton.setImageResource(activity.mode==1 ? R.drawable.del : R.drawable.empty24);
        }

        // The listeners capture position, so they act on whatever item is at that index when
        // tapped.
        viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (activity!=null) {
                    activity.showEntryDialog(items.get(position));
                }
            }
        });
        viewHolder.summaryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (activity!=null) {
                    activity.showEntryDialog(items.get(position));
                }
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity==null) return;
                // The delete listener is attached to every row, so this check alone stops deletion
                // outside mode 1.
                if (activity.mode!=1) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(activity.getString(R.string.setdialog_Title));
                builder.setMessage(R.string.setlist_DelMessage);

                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (activity != null) {
                                    // The deletion goes through the activity's request path with
                                    // the "sldel" command and the item's id. The adapter's list is
                                    // not changed here.
                                    activity.startRequest("sldel", items.get(position).id);
                                }
                            }
                        });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            }
        });

        return rowView;
    }
}
