/*
 * Renders one row per club member with that member's club coin balance, and gives each row two
 * actions: a dialog that either assigns coins to the member or takes coins out, and a confirmed
 * removal from the club. Each action checks the entered amount locally, shows progress, then calls
 * the shared BetpoolDataModel singleton with a FirebaseDatabaseListener. On success it records
 * transactions and refreshes the row, or asks a ClubMembersActivity host to reload. Progress goes
 * to the host's own indicator when the host is a ClubMembersActivity, and otherwise to a
 * ProgressDialog kept in a field. The rows shown come from the data field, which changeData swaps
 * out.
 */
package com.tormevan.betpool.ui.listView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * List adapter whose rows act on the club given at construction, using the given activity both as
 * context and as the owner of dialogs.
 */
public class ClubMemberDetailsAdapter extends ArrayAdapter<User>
        implements View.OnClickListener {

    /**
     * Backing list read by getCount, getItem and getView; changeData replaces it, while the
     * ArrayAdapter superclass keeps the list passed to the constructor.
     */
    private ArrayList<User> data;
    private Context mContext;
    private int resourceId;
    private Activity activity;
    /**
     * Club whose per-member balances are displayed and which is passed to every model call made
     * from a row.
     */
    private Club myClub;

    /**
     * Set by showProgressDialog only when the host is not a ClubMembersActivity;
     * hideProgressDialog closes whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;

    public ClubMemberDetailsAdapter(Activity context, Club myClub, int layoutId, ArrayList<User> listItems) {
        super(context, layoutId, listItems);
        data = listItems;
        mContext = context;
        resourceId = layoutId;
        activity = context;
        this.myClub = myClub;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public User getItem(int position) {
        return data.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when none is recycled, so every property set below must be
        // reset for each position, whatever the row showed before.
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.member_details_list_item, null);
        }

        // Uid of the signed-in user, used here only to hide the remove action on that user's own
        // row.
        String uid = BetpoolDataModel.getInstance().user.uid;

        TextView nameText = (TextView) convertView.findViewById(R.id.player_name);
        final TextView memberCoin = (TextView) convertView.findViewById(R.id.member_coin);
        LinearLayout exchangeButton = (LinearLayout) convertView.findViewById(R.id.exchange_button);
        LinearLayout removeButton = (LinearLayout) convertView.findViewById(R.id.remove_button);
        RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.player_icon);

        final User item = data.get(position);

        // Visibility is set both ways on every call because a recycled row may come from the
        // signed-in user's row, where it was hidden.
        convertView.findViewById(R.id.remove_button).setVisibility(uid.equals(item.uid) ? View.GONE : View.VISIBLE);

        nameText.setText(item.username);
        // The balance comes from the club for this member's uid, not from the User object.
        memberCoin.setText(String.valueOf(myClub.getClubCoins(item.uid)));

        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(ClubMemberDetailsAdapter.this.activity);
                View editTextLayout = inflater.inflate(R.layout.dialog_edit_text, null);
                final EditText etCoins = (EditText) editTextLayout.findViewById(R.id.edit_text);
                etCoins.setHint(R.string.input_exchange_coin);
                etCoins.setSingleLine(true);
                etCoins.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                new AlertDialog.Builder(ClubMemberDetailsAdapter.this.activity)
                        .setTitle(String.format(mContext.getString(R.string.exchange_club_coin), item.username))
                        .setView(editTextLayout)
                        .setPositiveButton(R.string.assign, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String coinText = etCoins.getText().toString();

                                try {
                                    // The keyboard allows a decimal point but Integer.parseInt
                                    // does not, so input such as 2.5 or an empty field throws and
                                    // ends in the invalid-coin dialog.
                                    int value = Integer.parseInt(coinText);

                                    // Assigning is limited by the club pool from getMyClub(), not
                                    // by the member's balance; e.g. pool 50 with value 60 shows
                                    // not_enough_coin, value 50 proceeds, and a value of 0 also
                                    // passes.
                                    if(BetpoolDataModel.getInstance().getMyClub().clubCoins >= value) {
                                        showProgressDialog();

                                        // The false flag and myClub are passed through to the
                                        // model; all follow-up UI work waits for the listener.
                                        BetpoolDataModel.getInstance().exchangeClubCoins(item.uid, value, false, myClub, new FirebaseDatabaseListener() {
                                            @Override
                                            public void onSuccess() {
                                                // add transaction
                                                BetpoolDataModel.getInstance().postTransaction(null, Transaction.getClubExchangeTransaction(myClub.id, item.uid, value), null);
                                                // The same exchange transaction is posted twice,
                                                // once through the three-argument overload and once
                                                // through the four-argument one that also takes the
                                                // member's uid.
                                                BetpoolDataModel.getInstance().postTransaction(null, Transaction.getClubExchangeTransaction(myClub.id, item.uid, value), item.uid, null);

                                                // refresh member coins
                                                ClubMemberDetailsAdapter.this.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // After success the balance is read again from
                                                        // myClub and set on the UI thread, whatever thread
                                                        // delivers the listener callback.
                                                        memberCoin.setText(String.valueOf(myClub.getClubCoins(item.uid)));
                                                    }
                                                });

                                                hideProgressDialog();
                                            }

                                            @Override
                                            public void onFailure(DatabaseError error) {
                                                // Failure only clears the progress indicator; no
                                                // message is shown and the row's balance text is
                                                // left as it was.
                                                hideProgressDialog();
                                            }
                                        });
                                    } else {
                                        Utils.showDialog(ClubMemberDetailsAdapter.this.activity, R.string.not_enough_coin);
                                    }
                                } catch(Exception e) {
                                    // Any exception raised inside the try, not only a parse
                                    // failure, ends here with the invalid-coin dialog.
                                    Utils.showDialog(ClubMemberDetailsAdapter.this.activity, R.string.invalid_coin);
                                }
                            }
                        })
                        .setNeutralButton(R.string.take_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String coinText = etCoins.getText().toString();

                                try {
                                    int value = Integer.parseInt(coinText);

                                    // Taking out is limited by the member's own entry in the
                                    // coinsMap of getMyClub(). A member with no entry counts as 0,
                                    // so any positive amount is refused. Example: balance 30 with
                                    // value 30 proceeds, value 31 shows not_enough_coin.
                                    Long coins = BetpoolDataModel.getInstance().getMyClub().coinsMap.get(item.uid);
                                    int memberCoins = 0;
                                    if(coins != null)
                                        memberCoins = coins.intValue();

                                    if(memberCoins >= value) {
                                        showProgressDialog();

                                        BetpoolDataModel.getInstance().takeOutClubCoins(item.uid, value, false, myClub, new FirebaseDatabaseListener() {
                                            @Override
                                            public void onSuccess() {
                                                // add transaction
                                                BetpoolDataModel.getInstance().postTransaction(null, Transaction.getClubTakeOutTransaction(myClub.id, item.uid, value), null);
                                                // Follows the assign path: the take-out transaction
                                                // is posted through both overloads before the row's
                                                // balance is refreshed.
                                                BetpoolDataModel.getInstance().postTransaction(null, Transaction.getClubTakeOutTransaction(myClub.id, item.uid, value), item.uid, null);

                                                // refresh member coins
                                                ClubMemberDetailsAdapter.this.activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        memberCoin.setText(String.valueOf(myClub.getClubCoins(item.uid)));
                                                    }
                                                });

                                                hideProgressDialog();
                                            }

                                            @Override
                                            public void onFailure(DatabaseError error) {
                                                hideProgressDialog();
                                            }
                                        });
                                    } else {
                                        Utils.showDialog(ClubMemberDetailsAdapter.this.activity, R.string.not_enough_coin);
                                    }
                                } catch(Exception e) {
                                    Utils.showDialog(ClubMemberDetailsAdapter.this.activity, R.string.invalid_coin);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        });

        // Removal of this member, guarded only by a yes/no confirmation; no balance check is made.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ClubMemberDetailsAdapter.this.activity)
                        .setMessage(R.string.remove_member_prompt)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showProgressDialog();
                                BetpoolDataModel.getInstance().removeClubUser(ClubMemberDetailsAdapter.this.activity, myClub, item.uid, new FirebaseDatabaseListener() {
                                    @Override
                                    public void onSuccess() {
                                        // A ClubMembersActivity host reloads its contents and
                                        // hideProgressDialog is not called here; any other host
                                        // just has its progress hidden.
                                        if(ClubMemberDetailsAdapter.this.activity instanceof ClubMembersActivity)
                                            ((ClubMembersActivity) ClubMemberDetailsAdapter.this.activity).loadContents(false);
                                        else
                                            hideProgressDialog();
                                    }

                                    @Override
                                    public void onFailure(DatabaseError error) {
                                        // On failure the member stays in the list and only
                                        // progress is cleared.
                                        hideProgressDialog();
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .create()
                        .show();
            }
        });

        // Any pending load is cancelled and rows without a photo get the default image set
        // explicitly, because a recycled row may still hold or await the previous member's picture.
        Picasso.with(mContext).cancelRequest(imageView);
        if(item.photoUri != null)
            Picasso.with(mContext)
                    .load(item.photoUri)
                    .placeholder(R.drawable.player_photo_default)
                    .into(imageView);
        else
            imageView.setImageResource(R.drawable.player_photo_default);

        return convertView;
    }

    /**
     * Swaps the list read by the overridden getters and getView, then redraws; the reference is
     * stored as given, not copied.
     */
    public void changeData(ArrayList<User> list) {
        data = list;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * On a ClubMembersActivity this delegates to its showProgress; otherwise it builds a new
     * ProgressDialog on the UI thread and stores it so hideProgressDialog can close it.
     */
    private void showProgressDialog() {
        if(activity instanceof ClubMembersActivity)
            ((ClubMembersActivity) activity).showProgress();
        else
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog = new ProgressDialog(mContext, R.style.ProgressStyle);
                    Utils.showProgressDialog(progressDialog);
                }
            });
    }

    /**
     * Must pair with showProgressDialog on the same host. The non-ClubMembersActivity path posts
     * the close of the dialog held in progressDialog to the UI thread.
     */
    private void hideProgressDialog() {
        if(activity instanceof ClubMembersActivity)
            ((ClubMembersActivity) activity).hideProgress();
        else
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.hideProgressDialog(progressDialog);
                }
            });
    }
}
