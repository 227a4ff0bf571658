/*
 * A list row that shows an image, a name and win, total and ratio figures, used by the three
 * statistics adapters. bindView looks up the child views, then loads the image with Picasso or
 * falls back to a drawable the caller supplies, and writes the text fields.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.squareup.picasso.Picasso;

public class StatisticsItem extends RelativeLayout {

    private Context mContext;
    private RoundedImageView icon;
    private TextView name, win, total, ratio;

    public StatisticsItem(Context context) {
        super(context);
        this.mContext = context;
    }

    public StatisticsItem(Context context, AttributeSet attrs){
        super(context, attrs);
        this.mContext = context;
    }

    public StatisticsItem(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * Children are looked up again on every bind.
     */
    private void initView(){
        icon = findViewById(R.id.icon);
        name = findViewById(R.id.name);
        win = findViewById(R.id.win);
        total = findViewById(R.id.total);
        ratio = findViewById(R.id.ratio);
    }


    /**
     * defaultImage is a drawable resource id and iconUri may be null.
     */
    public void bindView(int defaultImage, String iconUri, String nameString, int win, int total, float ratio){

        initView();

        // A null URI shows defaultImage, which also serves as the placeholder while Picasso loads.
        // A load still pending from the row's previous item is cancelled first.
        Picasso.with(mContext).cancelRequest(icon);
        if(iconUri != null)
            Picasso.with(mContext).load(iconUri).placeholder(defaultImage).into(icon);
        else
            icon.setImageResource(defaultImage);

        name.setText(nameString);
        this.win.setText(String.valueOf(win));
        this.total.setText(String.valueOf(total));
        // Two decimals with a literal percent sign appended; for example 62.5f shows as "62.50%".
        // Formatting uses the device's default locale, so the decimal separator may be a comma.
        this.ratio.setText(String.format("%.2f%%", ratio));
    }
}
