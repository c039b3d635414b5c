/*
 * Turns a list of ListModel entries into list rows, one TextView per entry showing its getStatus
 * text, and reuses a recycled row when the list view passes one back.
 */
package com.fenratix.bluetoothprinting;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each row of the status list as the status text of its ListModel.
 */
public class CustomListAdapter extends BaseAdapter {

    private final ArrayList<ListModel> data;
    private final LayoutInflater inflater;

    /**
     * Keeps the caller's list itself rather than a copy, so entries the caller adds later are
     * counted by getCount and shown on the next layout pass.
     */
    public CustomListAdapter(Activity activity, ArrayList<ListModel> data, Resources resources) {
        this.data = data;
        inflater = activity.getLayoutInflater();
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The row id is just the position, so ids are not stable when entries move.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to be one this adapter inflated from li_row_status, whose root
        // must be a TextView; it only gets new text.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = (TextView) inflater.inflate(R.layout.li_row_status, parent, false);
        }
        row.setText(data.get(position).getStatus());
        return row;
    }
}
