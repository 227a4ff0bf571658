/*
 * Shows one match in a list row: league, season, both teams, start time and scores, along with the
 * signed-in user's bet, and lets the user place or change that bet. bindView stores the match,
 * pool and bet, looks up the child views and fills them. updateBet then sets the status icon, the
 * header colour and the bet button's handler from the match status, winner and start time. While
 * the row is attached, a Timer ticks every second and posts a countdown refresh to the UI thread.
 * A bet write shows a spinner, and when it finishes the row redraws its bet state.
 */
package com.tormevan.betpool.ui.listView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Constants;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.view.NumPadSmallView;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class BetListItem extends RelativeLayout {

    private Context mContext;
    private RoundedImageView leagueIcon;
    private TextView seasonTitle;
    private RoundedImageView teamAIcon;
    private RoundedImageView teamBIcon;
    private TextView teamATitle;
    private TextView teamBTitle;
    private TextView startDate;
    private TextView teamAScore;
    private TextView teamBScore;
    private LinearLayout betButton;
    private TextView betText;
    private ImageView statusIcon;
    private View headerBackground;
    private NumPadSmallView numPadView;

    /**
     * Set by bindView. Because rows are recycled, these belong to whichever match was bound last,
     * and the click handlers and timer read them when they run.
     */
    private Match data = null;
    private Pool pool = null;
    private Bet bet = null;
    private ProgressDialog progressDialog;
    /**
     * Exists only while the row is attached to a window, so a detached row stops posting countdown
     * updates.
     */
    private Timer countDown = null;

    public BetListItem(Context context) {
        super(context);
        this.mContext = context;
    }

    public BetListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public BetListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * Runs at the start of every bindView, before any of the view fields are used.
     */
    private void initView() {
        leagueIcon = findViewById(R.id.league_icon);
        headerBackground = findViewById(R.id.header_background);
        seasonTitle = findViewById(R.id.season_title);
        teamAIcon = findViewById(R.id.teamA_icon);
        teamBIcon = findViewById(R.id.teamB_icon);
        teamATitle = findViewById(R.id.teamA_title);
        teamBTitle = findViewById(R.id.teamB_title);
        startDate = findViewById(R.id.start);
        teamAScore = findViewById(R.id.teamA_score);
        teamBScore = findViewById(R.id.teamB_score);
        betButton = findViewById(R.id.bet_button);
        betText = findViewById(R.id.bet_result);
        statusIcon = findViewById(R.id.status_icon);
        numPadView = findViewById(R.id.num_pad_view);
    }

    /**
     * Called on the Timer thread; post moves the work to the UI thread, where views may be
     * touched. The null checks cover ticks that arrive before the first bindView.
     */
    private void updateTimer() {
        post(new Runnable() {
            @Override
            public void run() {
                if(data != null && numPadView != null) {
                    numPadView.updateTime(data.start);
                }
            }
        });
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new Timer on each attach, because a cancelled java.util.Timer cannot be rescheduled.
        // The first tick runs at once, then every 1000 ms.
        countDown = new Timer();
        countDown.schedule(new CountDownTimer(this), 0, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(countDown != null) {
            // cancel stops further ticks, and purge drops the cancelled task from the queue.
            countDown.cancel();
            countDown.purge();
            countDown = null;
        }
    }

    public void bindView(Pool pool, Match match, Bet bet) {

        this.data = match;
        this.pool = pool;
        this.bet = bet;

        final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        initView();

        // The match's league and season must be known to the data model, since their fields are
        // read directly below without checks.
        League league = dataModel.getLeague(match.leagueId);
        Season season = dataModel.getSeason(match.seasonId);

        // When there is no icon URL, any pending Picasso load into this recycled view is cancelled
        // first, so an image meant for an earlier match cannot replace the default.
        if(league.iconUri != null) {
            Picasso.with(mContext)
                    .load(league.iconUri)
                    .placeholder(R.drawable.challenger_league)
                    .into(leagueIcon);
        } else {
            Picasso.with(mContext).cancelRequest(leagueIcon);
            leagueIcon.setImageResource(R.drawable.challenger_league);
        }
        seasonTitle.setText(season.title);

        final Team teamA = dataModel.getTeam(match.teamA);
        final Team teamB = dataModel.getTeam(match.teamB);

        // A team missing from the data model gets the default crest here and the unknown label
        // below; team B follows the same rule.
        if (teamA != null && teamA.iconUri != null) {
            Picasso.with(mContext)
                    .load(teamA.iconUri)
                    .placeholder(R.drawable.club_icon_default_white)
                    .into(teamAIcon);
        } else {
            Picasso.with(mContext).cancelRequest(teamAIcon);
            teamAIcon.setImageResource(R.drawable.club_icon_default_white);
        }

        if (teamB != null && teamB.iconUri != null) {
            Picasso.with(mContext)
                    .load(teamB.iconUri)
                    .placeholder(R.drawable.club_icon_default_white)
                    .into(teamBIcon);
        } else {
            Picasso.with(mContext).cancelRequest(teamBIcon);
            teamBIcon.setImageResource(R.drawable.club_icon_default_white);
        }

        teamATitle.setText(teamA == null ? mContext.getString(R.string.unknown) : teamA.title);
        teamBTitle.setText(teamB == null ? mContext.getString(R.string.unknown) : teamB.title);

        startDate.setText(Utils.getDateTimeString(match.start));

        // A score of -1 means not yet scored, so scores of -1 and 2 show as "-" and "2".
        teamAScore.setText(match.teamAScore == -1 ? "-" : String.valueOf(match.teamAScore));
        teamBScore.setText(match.teamBScore == -1 ? "-" : String.valueOf(match.teamBScore));

        updateBet(pool);
    }

    /**
     * Picks the status in order: postponed (red header), then canceled (grey header), otherwise a
     * normal header with a locked, pending, correct or wrong icon. It finishes by rewiring the bet
     * button's handler.
     */
    private void updateBet(Pool pool) {

        BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        final Team teamA = dataModel.getTeam(data.teamA);
        final Team teamB = dataModel.getTeam(data.teamB);
        if(data.status != null && data.status.equals(Match.STATUS_POSTPONED)) {
            statusIcon.setImageResource(R.drawable.postponed);
            headerBackground.setBackgroundResource(R.drawable.league_top_bg_red);
        } else if(data.status != null && data.status.equals(Match.STATUS_CANCELED)) {
            statusIcon.setImageResource(R.drawable.canceled);
            headerBackground.setBackgroundResource(R.drawable.league_top_bg_grey);
        } else {

            // For example, with a 20:00 start, a match with no bet shows locked from just after
            // 19:00, or at once if a winner is already set.
            if (bet == null) {
                // Betting locks one hour before the match starts
                statusIcon.setImageResource(data.winner != null || Utils.getCurTime() > data.start - 3600000L ?
                        R.drawable.locked : R.drawable.pending);
                betText.setText(R.string.bet);
                headerBackground.setBackgroundResource(R.drawable.league_top_bg);
            } else {
                // Correct when the two winner ids are equal and wrong otherwise. Until the match
                // has a winner, an existing bet stays pending.
                if(bet.winner != null && data.winner != null) {
                    statusIcon.setImageResource(bet.winner.equals(data.winner) ? R.drawable.correct : R.drawable.wrong);
                    headerBackground.setBackgroundResource(R.drawable.league_top_bg);
                } else {
                    statusIcon.setImageResource(R.drawable.pending);
                    headerBackground.setBackgroundResource(R.drawable.league_top_bg);
                }

                // The bet label is the draw text, the chosen team's title, or unknown when that
                // team id is not in the data model.
                if (Constants.WINNER_DRAW.equals(bet.winner)) {
                    betText.setText(R.string.draw);
                } else {
                    Team team = dataModel.getTeam(bet.winner);
                    if (team != null)
                        betText.setText(team.title);
                    else
                        betText.setText(R.string.unknown);
                }
            }
        }
        // Replaced on every updateBet, so it tests the last bound match. Checks run in order:
        // missing team, postponed, canceled, then locked (winner set or within an hour of start).
        // A first bet opens the choice with no charge, while changing a bet first asks the user to
        // confirm the coin price.
        betButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(teamA == null || teamB == null) {
                    Utils.showDialog(mContext, R.string.bet_invalid_team);
                } else if(data.status != null && data.status.equals(Match.STATUS_POSTPONED)) {
                    Utils.showDialog(mContext, R.string.bet_unavailable_postponed);
                } else if(data.status != null && data.status.equals(Match.STATUS_CANCELED)) {
                    Utils.showDialog(mContext, R.string.bet_unavailable_canceled);
                } else if (data.winner != null || Utils.getCurTime() >= data.start - 3600000L) {
                    Utils.showDialog(mContext, R.string.bet_unavailable);
                } else {
                    if (bet == null) {
                        showPostBetDialog(0);
                    } else {
                        Utils.showQueryDialog(mContext, String.format(mContext.getString(R.string.bet_change_coin_prompt), Constants.BET_UPDATE_COIN_PRICE),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showPostBetDialog(Constants.BET_UPDATE_COIN_PRICE);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Only whether coinToPurchase is zero matters: zero posts a new bet, and anything else takes
     * the change path, which always charges the fixed update price.
     */
    private void showPostBetDialog(final int coinToPurchase) {
        final BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
        final Team teamA = dataModel.getTeam(data.teamA);
        final Team teamB = dataModel.getTeam(data.teamB);
        // The tapped pool and bet, since the row may be rebound to another match before the coin
        // path's callbacks run.
        final Pool tappedPool = pool;
        final Bet tappedBet = bet;
        // Dialog indices map to winners: 0 is team A's id, 1 is team B's id and 2 is the draw
        // constant. Both teams are non-null here because the button handler refuses to get this
        // far otherwise.
        String[] items = new String[]{teamA.title, teamB.title, mContext.getString(R.string.draw)};
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.bet_result)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final String winner;
                        switch (which) {
                            case 0:
                                winner = teamA.id;
                                break;
                            case 1:
                                winner = teamB.id;
                                break;
                            default:
                                winner = Constants.WINNER_DRAW;
                                break;
                        }

                        // The spinner is shown before any write and hidden in every success and
                        // failure branch below.
                        showProgressDialog();
                        if (coinToPurchase != 0) {
                            // Changing a bet is a chain: consume coins, then update the stored
                            // bet's winner, then log a retry transaction. A failure at either of
                            // the first two steps ends the chain and only hides the spinner.
                            dataModel.postUserCoinConsume(Constants.BET_UPDATE_COIN_PRICE, false,
                                    new FirebaseDatabaseListener() {
                                @Override
                                public void onSuccess() {

                                    dataModel.updateBetWinner(tappedPool, tappedBet, winner, new FirebaseDatabaseListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Logged only after both the coin charge and the
                                            // winner update have succeeded.
                                            dataModel.postTransaction(null,
                                                    Transaction.getBetRetryTransaction(tappedBet.id, dataModel.user.uid, Constants.BET_UPDATE_COIN_PRICE),
                                                    null);
                                            hideProgressDialog();
                                        }

                                        @Override
                                        public void onFailure(DatabaseError error) {
                                            hideProgressDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(DatabaseError error) {
                                    hideProgressDialog();
                                }
                            });
                        } else {
                            // On success, the new bet is read back into the field, so the redraw
                            // in hideProgressDialog shows the choice and a later tap takes the
                            // change path.
                            dataModel.postBet(pool, data, winner, new FirebaseDatabaseListener() {
                                @Override
                                public void onSuccess() {
                                    bet = dataModel.getBet(pool.id, data.id, dataModel.user.uid);
                                    hideProgressDialog();
                                }

                                @Override
                                public void onFailure(DatabaseError error) {
                                    hideProgressDialog();
                                }
                            });
                        }
                    }
                }).create().show();
    }

    /**
     * Builds a new dialog on each call and keeps it in the field, so hideProgressDialog closes the
     * one just shown.
     */
    private void showProgressDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(mContext, R.style.ProgressStyle);
                Utils.showProgressDialog(progressDialog);
            }
        });
    }
    /**
     * Goes through the same post queue as showProgressDialog, so it runs after the show. It
     * redraws the bet state first, so the row shows the result when the spinner closes.
     */
    private void hideProgressDialog() {
        post(new Runnable() {
            @Override
            public void run() {
                updateBet(pool);
                Utils.hideProgressDialog(progressDialog);
            }
        });
    }
    /**
     * A static nested class, so the task keeps only its explicit reference to the row. Each tick
     * forwards to updateTimer, which moves the work to the UI thread.
     */
    private static class CountDownTimer extends TimerTask {

        private BetListItem itemView;
        public CountDownTimer(BetListItem itemView) {
            this.itemView = itemView;
        }

        @Override
        public void run() {
            this.itemView.updateTimer();
        }
    }
}
