/*
 * Shows tutorial titles as plain text rows in a ListView; changeData swaps the backing list and
 * redraws, and getCount, getItem and getView read that same list.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevan.betpool.R;
import com.tormevan.betpool.data.others.Tutorial;

import java.util.ArrayList;

public class TutorialListAdapter extends ArrayAdapter<Tutorial> {
    private Context mContext;
    private ArrayList<Tutorial> tutorials;

    public TutorialListAdapter(Context context, int resource, ArrayList<Tutorial> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.tutorials = objects;
    }

    public void changeData(ArrayList<Tutorial> objects) {
        this.tutorials = objects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }

    @Override
    public Tutorial getItem(int position) {
        return tutorials.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView provides one and inflates the shared tutorial
        // row layout only otherwise.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.tutorial_list_item, null);
        }
        TextView titleText = (TextView) convertView.findViewById(R.id.tutorial_text);
        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.tutorial_icon);

        // The same row layout carries an icon that TutorialQuestionAdapter shows; GONE removes it
        // from the layout here so the title takes its space.
        iconImageView.setVisibility(View.GONE);

        titleText.setText(tutorials.get(position).title);
        return convertView;
    }

}
