/*
 * Supplies one row per club. Each row is inflated from the join-club layout and bound through
 * ClubListItem.bindView with the club and the activity given to the constructor. changeData
 * replaces the list and redraws.
 */
package com.tormevan.betpool.ui.listView;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Club;

import java.util.ArrayList;

public class ClubListAdapter extends ArrayAdapter<Club> implements View.OnClickListener{

    /**
     * getCount and getItem read this field rather than the base class's list, so changeData alone
     * controls what is shown.
     */
    private ArrayList<Club> data;
    private Context mContext;
    private int resourceId;
    /**
     * Passed to every row, which hands it on with its join request.
     */
    private Activity activity;
    private Fragment fragment;

    public ClubListAdapter(Context context, Activity activity, Fragment fragment, int resource, ArrayList<Club> objects) {
        super(context, resource, objects);
        this.data = objects;
        this.mContext = context;
        this.resourceId = resource;
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Club getItem(int i) {
        return data.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The layout's root must be a ClubListItem, because the view is cast to it below.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.join_club_list_item, null);
        }

        Club item = data.get(position);
        ((ClubListItem)convertView).bindView(item, activity);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Swaps only this adapter's list; the base ArrayAdapter keeps the list given at construction.
     */
    public void changeData(ArrayList<Club> items) {
        data = items;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    private void updateClubDetails() {

    }
}
