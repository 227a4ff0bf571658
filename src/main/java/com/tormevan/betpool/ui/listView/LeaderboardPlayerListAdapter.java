/*
 * Lays out a leaderboard as one podium row for the first three users, followed by one row for each
 * remaining user. Each entry shows name, location, photo and a score looked up by uid. changeData
 * replaces the users and scores and sorts the list by score before redrawing, so positions in data
 * are ranks. No view types are declared, so getView tells the two row layouts apart by whether a
 * recycled view contains second_layout, and inflates the other layout when it does not match.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LeaderboardPlayerListAdapter extends ArrayAdapter<User>
        implements View.OnClickListener {

    private ArrayList<User> data;
    /**
     * Points per user uid, filled by changeData. Until then it is empty, every lookup returns
     * null, and String.valueOf turns that into the text null.
     */
    private HashMap<String, Integer> scoreMap;
    private Context mContext;

    public LeaderboardPlayerListAdapter(Context context, ArrayList<User> listItems) {
        // Resource 0 is passed because getView always inflates its own layouts.
        super(context, 0, listItems);
        data = listItems;
        mContext = context;
        scoreMap = new HashMap<>();
    }

    @Override
    public int getCount() {
        // Row count, not user count. 0 users give 0 rows, 1 to 3 users give 1 podium row, and n of
        // 4 or more give n minus 2 rows. E.g. 10 users give 8 rows: the podium plus 7 rows for
        // data[3] to data[9].
        if(data.size() == 0)
            return 0;
        else if(data.size() < 4)
            return 1;
        else
            return data.size() - 2;
    }

    @Override
    public User getItem(int position) {
        // Indexes data directly, unlike getView, where any row n above 0 shows data[n + 2].
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // A view without second_layout is a regular row recycled into position 0, so it is
            // replaced with the podium layout.
            if (null == convertView || convertView.findViewById(R.id.second_layout) == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.leaderboard_top_three_item, null);

            // Each podium slot is filled only when that rank exists; the first slot has no hiding
            // branch, since position 0 is only requested when data has at least one user.
            if(data.size() > 0) { // First
                User item = data.get(0);

                TextView txtName = (TextView) convertView.findViewById(R.id.first_name);
                TextView txtLoc = (TextView) convertView.findViewById(R.id.first_location);
                RoundedImageView imgIcon = (RoundedImageView) convertView.findViewById(R.id.first_icon);
                TextView txtPoints = (TextView) convertView.findViewById(R.id.first_points);

                if(txtName != null)
                    txtName.setText(item.username);
                if(txtLoc != null)
                    txtLoc.setText(item.getLocation(mContext));
                ((ImageView)convertView.findViewById(R.id.first_golden_sticker)).setVisibility(View.GONE);
                if(txtPoints != null)
                    txtPoints.setText(String.valueOf(scoreMap.get(item.uid)));

                if(imgIcon != null) {
                    // Cancelled first so a load started for an earlier occupant of this recycled
                    // view cannot finish after the new image is set.
                    Picasso.with(mContext).cancelRequest(imgIcon);
                    if(item.photoUri != null)
                        Picasso.with(mContext)
                                .load(item.photoUri)
                                .placeholder(R.drawable.player_photo_default)
                                .into(imgIcon);
                    else
                        imgIcon.setImageResource(R.drawable.player_photo_default);
                }
            }

            // The slot is made visible again because a recycled podium view may have hidden it for
            // a shorter list.
            if(data.size() > 1) { // Second
                convertView.findViewById(R.id.second_layout).setVisibility(View.VISIBLE);
                User item = data.get(1);

                TextView txtName = (TextView) convertView.findViewById(R.id.second_name);
                TextView txtLoc = (TextView) convertView.findViewById(R.id.second_location);
                RoundedImageView imgIcon = (RoundedImageView) convertView.findViewById(R.id.second_icon);
                TextView txtPoints = (TextView) convertView.findViewById(R.id.second_points);

                if(txtName != null)
                    txtName.setText(item.username);
                if(txtLoc != null)
                    txtLoc.setText(item.getLocation(mContext));
                ((ImageView)convertView.findViewById(R.id.second_golden_sticker)).setVisibility(View.GONE);
                if(txtPoints != null)
                    txtPoints.setText(String.valueOf(scoreMap.get(item.uid)));

                if(imgIcon != null) {
                    Picasso.with(mContext).cancelRequest(imgIcon);
                    if(item.photoUri != null)
                        Picasso.with(mContext)
                                .load(item.photoUri)
                                .placeholder(R.drawable.player_photo_default)
                                .into(imgIcon);
                    else
                        imgIcon.setImageResource(R.drawable.player_photo_default);
                }
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space in the podium layout.
                convertView.findViewById(R.id.second_layout).setVisibility(View.INVISIBLE);
            }

            if(data.size() > 2) { // Third
                convertView.findViewById(R.id.third_layout).setVisibility(View.VISIBLE);
                User item = data.get(2);

                TextView txtName = (TextView) convertView.findViewById(R.id.third_name);
                TextView txtLoc = (TextView) convertView.findViewById(R.id.third_location);
                RoundedImageView imgIcon = (RoundedImageView) convertView.findViewById(R.id.third_icon);
                TextView txtPoints = (TextView) convertView.findViewById(R.id.third_points);

                if(txtName != null)
                    txtName.setText(item.username);
                if(txtLoc != null)
                    txtLoc.setText(item.getLocation(mContext));
                ((ImageView)convertView.findViewById(R.id.third_golden_sticker)).setVisibility(View.GONE);
                if(txtPoints != null)
                    txtPoints.setText(String.valueOf(scoreMap.get(item.uid)));

                if(imgIcon != null) {
                    Picasso.with(mContext).cancelRequest(imgIcon);
                    if(item.photoUri != null)
                        Picasso.with(mContext)
                                .load(item.photoUri)
                                .placeholder(R.drawable.player_photo_default)
                                .into(imgIcon);
                    else
                        imgIcon.setImageResource(R.drawable.player_photo_default);
                }
            } else {
                convertView.findViewById(R.id.third_layout).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        // The opposite check: a recycled podium view contains second_layout and is replaced with a
        // regular row.
        if (null == convertView || convertView.findViewById(R.id.second_layout) != null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.leaderboard_list_item, null);
        }

        TextView txtName = (TextView) convertView.findViewById(R.id.player_name);
        TextView txtLoc = (TextView) convertView.findViewById(R.id.player_location);
        TextView txtRanking = (TextView) convertView.findViewById(R.id.player_rank);
        RoundedImageView imgIcon = (RoundedImageView) convertView.findViewById(R.id.player_icon);
        TextView txtPoints = (TextView) convertView.findViewById(R.id.player_points);

        // The podium uses indexes 0 to 2 in a single row, so regular rows are offset by 2. E.g.
        // position 1 shows data[3] and position 5 shows data[7].
        User item = data.get(position + 2);

        if(txtName != null)
            txtName.setText(item.username);
        ((ImageView)convertView.findViewById(R.id.golden_sticker)).setVisibility(View.GONE);
        if(txtLoc != null)
            txtLoc.setText(item.getLocation(mContext));
        // Rank is position plus 3, zero-padded to two digits: position 1 shows 04 and position 9
        // shows 12; ranks of 100 or more print in full.
        if(txtRanking != null)
            txtRanking.setText(String.format("%1$02d", (position + 3)));
        if(txtPoints != null)
            txtPoints.setText(String.valueOf(scoreMap.get(item.uid)));

        if(imgIcon != null) {
            Picasso.with(mContext).cancelRequest(imgIcon);
            if(data.get(position + 2).photoUri != null)
                Picasso.with(mContext)
                        .load(data.get(position + 2).photoUri)
                        .placeholder(R.drawable.player_photo_default)
                        .into(imgIcon);
            else
                imgIcon.setImageResource(R.drawable.player_photo_default);
        }
        return convertView;
    }

    /**
     * Sorts the given list in place, which reorders the caller's list, and keeps both references
     * for later lookups in getView.
     */
    public void changeData(ArrayList<User> list, HashMap<String, Integer> scoreMap) {
        data = list;
        this.scoreMap = scoreMap;

        Collections.sort(data, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                // Higher score first: lhs 12 and rhs 20 give 8, which places rhs earlier. Unboxing
                // means every uid in the list needs an entry in scoreMap, or the sort throws
                // NullPointerException.
                int scoreDiff = LeaderboardPlayerListAdapter.this.scoreMap.get(rhs.uid) - LeaderboardPlayerListAdapter.this.scoreMap.get(lhs.uid);
                if(scoreDiff != 0)
                    return scoreDiff;
                // Equal scores are ordered by username in reverse: with the same points, bob comes
                // before amy.
                return rhs.username.compareTo(lhs.username);
            }
        });

        // The redraw comes after sorting so each row reads its rank from the sorted order.
        notifyDataSetChanged();
    }


    @Override
    public void onClick(View v) {
    }
}
