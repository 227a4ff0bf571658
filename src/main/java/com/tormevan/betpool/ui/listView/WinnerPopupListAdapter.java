/*
 * Lists a pool's winners in a popup, one row per winner record with rank badge, username, photo,
 * points and ticket amount. Users are looked up by winnerId in the BetpoolDataModel singleton, and
 * photos load asynchronously through Picasso. changeData swaps the backing list and redraws.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WinnerPopupListAdapter extends ArrayAdapter<Pool.WinnerRecord> {
    private Context mContext;
    /**
     * Backing list for getCount, getItem and getView.
     */
    private ArrayList<Pool.WinnerRecord> data;
    private Pool pool;

    public WinnerPopupListAdapter(Context context, int resource, ArrayList<Pool.WinnerRecord> objects, Pool pool) {
        super(context, resource, objects);
        this.mContext = context;
        this.data = objects;
        this.pool = pool;
    }

    public void changeData(ArrayList<Pool.WinnerRecord> objects) {
        this.data = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Pool.WinnerRecord getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given, so every view below is set for each position to
        // replace what an earlier winner left.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.pool_winner_item, null);
        }

        ImageView winnerIcon = (ImageView) convertView.findViewById(R.id.winner_icon);
        LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.winner_layout);
        RoundedImageView winnerThumb = (RoundedImageView) convertView.findViewById(R.id.winner_thumb);
        TextView usernameText = (TextView) convertView.findViewById(R.id.username);
        TextView pointText = (TextView) convertView.findViewById(R.id.week_points);
        TextView ticketsText = (TextView) convertView.findViewById(R.id.tickets);

        BetpoolDataModel dataModel = BetpoolDataModel.getInstance();

        // Only ranks 1 to 3 get a badge and background. Any other rank clears both, since a
        // recycled view may still show them.
        switch (data.get(position).rank) {
            case 1:
                winnerIcon.setImageResource(R.drawable.gold_badge);
                linearLayout.setBackgroundResource(R.drawable.winner_background_gold);
                break;
            case 2:
                winnerIcon.setImageResource(R.drawable.silver_badge);
                linearLayout.setBackgroundResource(R.drawable.winner_background_silver);
                break;
            case 3:
                winnerIcon.setImageResource(R.drawable.bronze_badge);
                linearLayout.setBackgroundResource(R.drawable.winner_background_copper);
                break;
            default:
                winnerIcon.setImageDrawable(null);
                linearLayout.setBackground(null);
                break;
        }

        // A user that is not found shows the unknown string as name and the default photo.
        User user = dataModel.getUser(data.get(position).winnerId);
        usernameText.setText((user != null) ? user.username : mContext.getString(R.string.unknown));
        // Cancelling first keeps a Picasso load still pending for this recycled ImageView from
        // later replacing the default photo with another winner's picture.
        if (user == null || user.photoUri == null) {
            Picasso.with(mContext).cancelRequest(winnerThumb);
            winnerThumb.setImageResource(R.drawable.player_photo_default);
        } else {
            // Loading into this target replaces any earlier request for it, and the placeholder
            // shows while the photo downloads.
            Picasso.with(mContext).load(user.photoUri).placeholder(R.drawable.player_photo_default).into(winnerThumb);
        }
        // Converted with String.valueOf so setText receives text; an int passed directly would be
        // taken as a string resource id.
        pointText.setText(String.valueOf(data.get(position).point));

        ticketsText.setText(String.valueOf(data.get(position).amount));

        return convertView;
    }

}
