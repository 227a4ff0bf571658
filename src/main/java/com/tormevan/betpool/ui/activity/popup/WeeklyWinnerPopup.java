/*
 * Shows a single weekly winner: the pool id, user id, prize amount, timestamp and points arrive as
 * intent extras, and onCreate binds the views and calls updateContent once. updateContent looks up
 * the pool and user in the shared BetpoolDataModel and fills the week label, name, points, prize
 * and photo. If either record is not cached, the layout is left untouched. Nothing here reloads
 * data, so the popup only reflects what was cached when it opened. The weak-referenced UIHandler
 * maps message codes to the network error dialog and other handlers.
 */
package com.tormevan.betpool.ui.activity.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

public class WeeklyWinnerPopup extends Activity implements View.OnClickListener {

    /**
     * Time used to find the pool's week; 0 when the extra is absent.
     */
    private long timestamp;
    private String poolId;
    private String uid;

    /**
     * Points and amount are shown verbatim as text, each 0 when its extra is absent.
     */
    private int point;
    private int amount;

    private RoundedImageView winnerThumb;
    private TextView weekNumber;
    private TextView winnerName;
    private TextView winnerPoint;
    private TextView winnerPrize;

    private BetpoolDataModel dataModel;

    private UIHandler uiHandler;

    private static final long DURATION = 3000;

    /**
     * OK closes the popup as well as the dialog; this is reached only through MSG_SHOW_NET_ERROR.
     */
    private void showNetErrorDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.splash_load_data_failed)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window changes precede setContentView, which requestWindowFeature requires.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.weekly_winner_popup);

        dataModel = BetpoolDataModel.getInstance();
        uiHandler = new UIHandler(this);

        winnerThumb = findViewById(R.id.winner_thumb);
        weekNumber = findViewById(R.id.week_label);
        winnerName = findViewById(R.id.username);
        winnerPoint = findViewById(R.id.week_points);
        winnerPrize = findViewById(R.id.tickets);

        // Missing string extras come back as null and are passed to the data model lookups as they
        // are.
        poolId = getIntent().getStringExtra("poolId");
        uid = getIntent().getStringExtra("uid");
        amount = getIntent().getIntExtra("amount", 0);
        timestamp = getIntent().getLongExtra("timestamp", 0);
        point = getIntent().getIntExtra("point", 0);

        findViewById(R.id.close_button).setOnClickListener(this);
        findViewById(R.id.confirm_button).setOnClickListener(this);

        updateContent();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id)
        {
            case R.id.close_button:
            {
                onBackPressed();
                break;
            }
            case R.id.confirm_button:
            {
                finish();
                break;
            }
        }
    }

    private void updateContent() {

        if (dataModel != null)
        {
            Pool pool = dataModel.getPool(poolId);
            User winner = dataModel.getUser(uid);

            // Both records must be cached; otherwise every view keeps its layout default.
            if (pool != null && winner != null)
            {
                // getCurWeek may find no week for the timestamp, in which case the label shows
                // week 0; a found week with index 3 shows 3.
                Season.Week w = pool.getCurWeek(timestamp);
                weekNumber.setText(String.format(getString(R.string.week_winner), w == null ? 0 : w.index));
                winnerName.setText(winner.username);
                // Amount fills the tickets view, e.g. 25 becomes "25".
                winnerPrize.setText(String.valueOf(amount));
                winnerPoint.setText(String.valueOf(point));

                // Picasso shows the default photo while loading; with no photo URI the default is
                // set directly and no request is made.
                if (winner.photoUri != null)
                {
                    Picasso.with(this)
                            .load(winner.photoUri)
                            .placeholder(R.drawable.player_photo_default)
                            .into(winnerThumb);
                }
                else
                {
                    winnerThumb.setImageResource(R.drawable.player_photo_default);
                }
            }
        }
    }

    /**
     * The weak reference lets a closed popup be collected while messages are still queued.
     */
    private static class UIHandler extends Handler {

        public static final int MSG_SET_PROGRESS = 1000;
        public static final int MSG_SHOW_NET_ERROR = 1001;
        public static final int MSG_SHOW_MAIN_SCREEN = 1002;
        public static final int MSG_SHOW_SIGN_IN = 1003;
        private WeakReference<WeeklyWinnerPopup> popupRef;

        public UIHandler(WeeklyWinnerPopup popup) {
            popupRef = new WeakReference<>(popup);
        }

        @Override
        public void handleMessage(Message msg) {
            final WeeklyWinnerPopup popup = popupRef.get();
            if (popup == null) {
                return;
            }

            // Codes without a case, such as MSG_SHOW_SIGN_IN, are ignored.
            switch (msg.what) {
                case MSG_SET_PROGRESS:
                {
                    // Expects arg1 as the progress value and obj as a String; any other obj type
                    // throws ClassCastException.
                    popup.updateProgress(msg.arg1, (String) msg.obj);
                    break;
                }
                case MSG_SHOW_NET_ERROR:
                {
                    popup.showNetErrorDialog();
                    break;
                }
                case MSG_SHOW_MAIN_SCREEN:
                {
                    popup.showMainActivity();
                    break;
                }
            }
        }
    }

    private void updateProgress(int progress, String typeName) {
    }

    private void showMainActivity() {
    }

    private void showLoginActivity() {
    }
}
