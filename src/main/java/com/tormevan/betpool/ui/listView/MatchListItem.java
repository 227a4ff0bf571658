/*
 * Shows one match as a list row whose checked state is kept in the Match object rather than in the
 * view. bindView looks up the child views, then fills the league icon, season title, both team
 * icons and names, and the start and end times. The team details come from the shared
 * BetpoolDataModel. The Checkable methods and the checkbox listener all read or write
 * data.checked, so the list's selection and the checkbox stay in step.
 */
package com.tormevan.betpool.ui.listView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.squareup.picasso.Picasso;

public class MatchListItem extends RelativeLayout implements Checkable {

    private Context mContext;
    /**
     * Null until bindView runs; isChecked copes with that, but setChecked and toggle read this
     * field and the checkbox without checking, so they need a bound row.
     */
    private Match data = null;
    private TextView startDate, endDate;
    private TextView teamATitle, teamBTitle;
    private TextView seasonTitle;
    private RoundedImageView teamAIcon, teamBIcon;
    private RoundedImageView leagueIcon;
    private CheckBox checkBox;

    public MatchListItem(Context context) {
        super(context);
        mContext = context;
    }

    public MatchListItem(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
    }

    public MatchListItem(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mContext = context;
    }


    /**
     * The child views are looked up again on every bind, since nothing records that they were
     * already found.
     */
    private void initView(){
        checkBox = findViewById(R.id.checkbox);
        leagueIcon = findViewById(R.id.league_icon);
        seasonTitle = findViewById(R.id.season_title);
        teamAIcon = findViewById(R.id.teamA_icon);
        teamBIcon = findViewById(R.id.teamB_icon);
        teamATitle = findViewById(R.id.teamA_title);
        teamBTitle = findViewById(R.id.teamB_title);
        startDate = findViewById(R.id.start);
        endDate = findViewById(R.id.end);
    }

    public void bindView(Match data, League league, Season season, boolean actionMode){
        // Replaced before the checkbox is touched, so the listener left from the previous bind
        // writes the new match's own value back into the new match when setChecked fires it.
        this.data = data;
        BetpoolDataModel dataModel = BetpoolDataModel.getInstance();

        initView();

        // Outside action mode the checkbox is GONE, but the checked flag is still copied onto it.
        checkBox.setVisibility(actionMode ? VISIBLE : GONE);
        checkBox.setChecked(this.data.checked);

        // Each bind sets a fresh listener that copies the box's state into whichever match is
        // bound at the moment the box changes.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MatchListItem.this.data.checked = checkBox.isChecked();
            }
        });

        // With no icon URI the bundled league drawable is shown, and a load still pending from the
        // row's previous match is cancelled. The same drawable is the Picasso placeholder while loading.
        if(league.iconUri != null) {
            Picasso.with(mContext).load(league.iconUri).placeholder(R.drawable.challenger_league).into(leagueIcon);
        }else{
            Picasso.with(mContext).cancelRequest(leagueIcon);
            leagueIcon.setImageResource(R.drawable.challenger_league);
        }
        seasonTitle.setText(season.title);

        // Teams are resolved by id from the shared data model and may be null. Icon loads still
        // pending from the row's previous match are cancelled first.
        Team teamA = dataModel.getTeam(data.teamA);
        Team teamB = dataModel.getTeam(data.teamB);
        Picasso.with(mContext).cancelRequest(teamAIcon);
        Picasso.with(mContext).cancelRequest(teamBIcon);
        if( teamA != null && teamA.iconUri != null)
            Picasso.with(mContext).load(teamA.iconUri).placeholder(R.drawable.club_icon_default_white).into(teamAIcon);
        else
            teamAIcon.setImageResource(R.drawable.club_icon_default_white);
        if( teamB != null && teamB.iconUri != null)
            Picasso.with(mContext).load(teamB.iconUri).placeholder(R.drawable.club_icon_default_white).into(teamBIcon);
        else
            teamBIcon.setImageResource(R.drawable.club_icon_default_white);

        // A team id with no match in the data model shows the unknown string instead of a name.
        teamATitle.setText(teamA == null ? mContext.getString(R.string.unknown) : teamA.title);
        teamBTitle.setText(teamB == null ? mContext.getString(R.string.unknown) : teamB.title);

        // Utils.getDateTimeString turns the match's start and end values into the text shown.
        startDate.setText(Utils.getDateTimeString(data.start));
        endDate.setText(Utils.getDateTimeString(data.end));

    }

    @Override
    public void setChecked(boolean b) {
        // Updates the match first; setting the box then fires its listener, which writes the same
        // value again.
        this.data.checked = b;
        checkBox.setChecked(b);
    }

    @Override
    public boolean isChecked() {
        // Before any bind the row reports unchecked.
        return this.data == null ? false : this.data.checked;
    }

    @Override
    public void toggle() {
        // Flips the value stored in the match, then copies it to the checkbox.
        this.data.checked = !this.data.checked;
        checkBox.setChecked(this.data.checked);
    }
}
