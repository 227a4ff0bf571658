/*
 * Runs an in-app store screen that sells coin packages through the Play Billing library and grants
 * free coins for watching a rewarded video ad. When the view is created, it loads the ad, connects
 * the billing client and queries SKU details into skuDetails. It then fills six package rows from
 * BetpoolPurchasePackage and wires each buy button to purchase with a fixed SKU string. A finished
 * purchase comes back through onPurchasesUpdated, which adds coins either to the current user or
 * to the user's club, saves through BetpoolDataModel and posts a transaction record. Billing, ad
 * and database callbacks that touch the screen post message codes to UIHandler, which runs dialogs
 * and refreshes on the thread that created it and holds the fragment only weakly.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.others.BetpoolPurchasePackage;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the purchases listener given to the billing client and the rewarded ad
 * listener, so purchase results and ad events arrive at the methods below.
 */
public class StoreFragment extends Fragment implements PurchasesUpdatedListener, RewardedVideoAdListener {
    private View rootView;
    /**
     * Holds the store's answer to the SKU query. prepareBillingClient resets it to an empty list,
     * and only an OK query response replaces it. Until then, purchase finds no match and shows the
     * billing error.
     */
    private List<SkuDetails> skuDetails;
    TabLayout tabLayout;
    private ProgressDialog progressDialog;

    /**
     * Taken once in onCreateView. Club coin purchases add to this same object in place and then
     * save it through saveClub.
     */
    private Club myClub;
    private BetpoolDataModel dataModel;
    private BillingClient billingClient;
    private RewardedVideoAd mRewardedVideoAd;
    private UIHandler uiHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with no parent, so layout parameters from container are not applied
        // to the root.
        rootView = inflater.inflate(R.layout.store_fragment, null);

        // The handler must exist before prepareBillingClient and the ad load, because
        // prepareBillingClient posts to it at once and their callbacks post to it later.
        uiHandler = new UIHandler(this);

        tabLayout = rootView.findViewById(R.id.bottom_tab);
        // Tab 0 is selected before the listener is added, so this selection does not trigger
        // onTabSelected and replace the store with a new StoreFragment.
        tabLayout.getTabAt(0).select();
        tabLayout.addOnTabSelectedListener(listener);

        BetpoolPurchasePackage.getPackages();

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        // The listener is set before loadAd so that load success or failure reaches this fragment.
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        dataModel = BetpoolDataModel.getInstance();
        myClub = dataModel.getMyClub();

        billingClient = BillingClient.newBuilder(getActivity())
                .setListener(this).build();
        prepareBillingClient();

        tabLayout = rootView.findViewById(R.id.bottom_tab);
        tabLayout.addOnTabSelectedListener(listener);

        // The rows are filled from BetpoolPurchasePackage data, not from skuDetails. The shown
        // coin counts and prices therefore do not wait for the billing query.
        updateContents();
        rootView.findViewById(R.id.open_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TutorialActivity.class));            }
        });
        return rootView;
    }

    private void loadRewardedVideoAd() {
        // The ad unit id comes from a string resource. A failed load arrives in
        // onRewardedVideoAdFailedToLoad with its error code.
        mRewardedVideoAd.loadAd(getString(R.string.video_ad_id),
                new AdRequest.Builder().build());
    }

    /**
     * Maps each tab position to a fragment replacement done by the host activity, which is cast to
     * MainActivity. Position 0 builds a fresh StoreFragment, so billing and ad setup run again.
     * Unselect and reselect do nothing.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
                case 0:

                    ((MainActivity) getActivity()).replaceFragment(new StoreFragment(),
                            getString(R.string.store));
                    break;
                case 1:

                    ((MainActivity) getActivity()).replaceFragment(new JoinClubFragment(),
                            getString(R.string.club));
                    break;
                case 2:

                    ((MainActivity) getActivity()).replaceFragment(new PoolFragment(),
                            getString(R.string.bet_pools));
                    break;
                case 3:

                    ((MainActivity) getActivity()).replaceFragment(new StatisticsFragment(),
                            getString(R.string.statistics));
                    break;
                case 4:

                    ((MainActivity) getActivity()).replaceFragment(new ProfileFragment(),
                            getString(R.string.profile));
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private void createTabIcons() {

        TextView tabOne = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        TextView tabThree = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabThree.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        TextView tabFour = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabFour.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(tabFour);

        TextView tabFive = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        tabFive.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(tabFive);
    }

    /**
     * Shows progress, empties skuDetails and connects the billing client. On an OK setup it
     * queries the SKUs listed by BetpoolPurchasePackage.getSKUList. Every branch, including a
     * dropped connection, ends by posting MSG_HIDE_PROGRESS. On the OK path that post waits until
     * the query answers, so the dialog stays up for both steps.
     */
    private void prepareBillingClient() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        skuDetails = new ArrayList<>();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                if (resultCode == BillingClient.BillingResponse.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // The SKUs are queried as subscriptions. Any id the store does not return is
                    // absent from skuDetails, and buying it leads to the error dialog.
                    params.setSkusList(BetpoolPurchasePackage.getSKUList()).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> detailsList) {
                            if (responseCode == BillingClient.BillingResponse.OK) {
                                // The list is replaced only here. On a non-OK response it stays
                                // empty.
                                skuDetails = detailsList;
                                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                            } else {
                                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                            }
                        }
                    });

                } else if (resultCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    // The handler processes messages in the order they are posted, so the retry
                    // dialog is requested before the progress dialog is closed.
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR_RETRY);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                } else {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Asks for confirmation first. On OK it searches skuDetails linearly for the first entry whose
     * SKU equals id. Progress is shown before the billing flow launches, and onPurchasesUpdated is
     * what hides it again.
     */
    private void purchase(final String id) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.show_billing_prompt)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SkuDetails skuDetail = null;
                        for (SkuDetails detail : skuDetails) {
                            if (detail.getSku().equals(id)) {
                                skuDetail = detail;
                                break;
                            }
                        }
                        // skuDetail is null when the query failed, has not answered yet, or did
                        // not return this id.
                        if (skuDetail != null) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetail)
                                    .build();
                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                            billingClient.launchBillingFlow(getActivity(), flowParams);
                        } else {
                            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_ERROR);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).create().show();
    }

    /**
     * Only the first purchase in the list is looked at, and its SKU picks the package. coins is
     * checked before clubCoins, so a package with both credits only the user. For example, a
     * package with coins 100 and clubCoins 0 raises goldenCoin by 100 and records a user
     * transaction.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            final BetpoolPurchasePackage purchasePackage = BetpoolPurchasePackage.getPurchasePackage(purchases.get(0).getSku());
            if (purchasePackage != null && purchasePackage.coins > 0) {
                // The balance is raised in memory before saveUser writes it. The transaction
                // record and the content refresh happen only after the save succeeds.
                dataModel.user.goldenCoin += purchasePackage.coins;
                dataModel.saveUser(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        // The user uid and the flag true mark a user store transaction. The club
                        // branch below passes the club id and false instead.
                        dataModel.postTransaction(null, Transaction.getStoreTransaction(dataModel.user.uid, purchasePackage.coins, purchasePackage.priceCAD, true), null);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError error) {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            } else if (purchasePackage != null && purchasePackage.clubCoins > 0) {
                // The increment goes into the cached myClub object, which saveClub then writes
                // whole.
                myClub.clubCoins += purchasePackage.clubCoins;
                dataModel.saveClub(myClub, new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        dataModel.postTransaction(null, Transaction.getStoreTransaction(myClub.id, purchasePackage.clubCoins, purchasePackage.priceCAD, false), null);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                        uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    }

                    @Override
                    public void onFailure(DatabaseError error) {
                        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    }
                });
            }
        } else {
            // Any non-OK response, such as a cancelled flow, only closes the progress dialog
            // opened by purchase.
            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        Log.e("ARENA_STORE", "onRewardedVideoAdLoaded");
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.e("ARENA_STORE", "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoStarted() {
        Log.e("ARENA_STORE", "onRewardedVideoStarted");
        // Closes the progress dialog that the ad button showed just before calling show.
        uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.e("ARENA_STORE", "onRewardedVideoAdClosed");
    }

    /**
     * Credits the reward amount through postUserCoinAdded with the flag false. Only a non-null
     * reward with a positive amount does anything. On success the rows are refreshed. On failure
     * the ad error dialog is shown with a fixed code in arg1, and progress is closed either way.
     */
    @Override
    public void onRewarded(RewardItem reward) {
        Log.e("ARENA_STORE", "onRewarded");

        if (reward != null && reward.getAmount() > 0) {
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
            dataModel.postUserCoinAdded(reward.getAmount(), false, new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }

                @Override
                public void onFailure(DatabaseError error) {
                    uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.MSG_SHOW_ERROR_AD, 8, 0));
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            });
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.e("ARENA_STORE", "onRewardedVideoAdLeftApplication");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.e("ARENA_STORE", "onRewardedVideoAdFailedToLoad");
        // The load error code i travels in arg1 of the message, and showErrorAd formats it into
        // the dialog text.
        uiHandler.sendMessage(uiHandler.obtainMessage(UIHandler.MSG_SHOW_ERROR_AD, i, 0));
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.e("ARENA_STORE", "onRewardedVideoCompleted");
    }

    /**
     * Turns message codes into UI calls on the looper it was built on. The fragment is held
     * through a WeakReference so that queued messages do not keep a destroyed fragment in memory.
     */
    private static class UIHandler extends Handler {
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;
        public static final int MSG_SHOW_ERROR = 1003;
        public static final int MSG_SHOW_ERROR_RETRY = 1004;
        public static final int MSG_SHOW_ERROR_AD = 1005;

        private WeakReference<StoreFragment> fragmentRef;

        public UIHandler(StoreFragment fragment) {
            fragmentRef = new WeakReference<StoreFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StoreFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;
            switch (msg.what) {
                case MSG_SHOW_PROGRESS:
                    fragment.showProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS:
                    fragment.hideProgressDialog();
                    break;
                case MSG_UPDATE_RECENT:
                    fragment.updateContents();
                    break;
                case MSG_SHOW_ERROR:
                    fragment.showError();
                    break;
                case MSG_SHOW_ERROR_RETRY:
                    fragment.showErrorRetry();
                    break;
                case MSG_SHOW_ERROR_AD:
                    fragment.showErrorAd(msg.arg1);
                    break;
            }
        }
    }

    public void promptJoinFailure() {
    }

    private void showProgressDialog() {
        // A new dialog is built on every show and stored in progressDialog, so hideProgressDialog
        // always passes the most recent one to Utils.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * Runs from onCreateView and again on each MSG_UPDATE_RECENT. It looks up each package by its
     * fixed SKU string, writes the amount and a "$"-prefixed priceCAD, and rebinds every click
     * listener. The coin rows show coins, and the club rows show clubCoins, which matches the two
     * branches of onPurchasesUpdated.
     */
    private void updateContents() {
        // Ad
        ((LinearLayout) rootView.findViewById(R.id.betpool_play_ad_video)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the ad has loaded is ignored. After show, progress stays up until
                // onRewardedVideoStarted hides it.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                }
            }
        });

        // Coin - Bronze
        BetpoolPurchasePackage coinBronze = BetpoolPurchasePackage.getPurchasePackage("2_betpool_coin_package_bronze");
        TextView bronzeCoin = (TextView) rootView.findViewById(R.id.coins_bronze_coins);
        TextView bronzePrice = (TextView) rootView.findViewById(R.id.coins_bronze_price);
        LinearLayout bronzeBuy = (LinearLayout) rootView.findViewById(R.id.coins_bronze_buy);
        bronzeCoin.setText(String.valueOf(coinBronze.coins));
        bronzePrice.setText("$" + coinBronze.priceCAD);
        bronzeBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This string must match a SKU returned by the billing query, or purchase shows
                // the billing error.
                purchase("2_betpool_coin_package_bronze");
            }
        });

        // Coin - Silver
        BetpoolPurchasePackage coinSilver = BetpoolPurchasePackage.getPurchasePackage("2_betpool_coin_package_silver");
        TextView silverCoin = (TextView) rootView.findViewById(R.id.coins_silver_coins);
        TextView silverPrice = (TextView) rootView.findViewById(R.id.coins_silver_price);
        LinearLayout silverBuy = (LinearLayout) rootView.findViewById(R.id.coins_silver_buy);
        silverCoin.setText(String.valueOf(coinSilver.coins));
        silverPrice.setText("$" + coinSilver.priceCAD);
        silverBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("2_betpool_coin_package_silver");
            }
        });

        // Coin - Gold
        BetpoolPurchasePackage coinGold = BetpoolPurchasePackage.getPurchasePackage("2_betpool_coin_package_gold");
        TextView goldCoin = (TextView) rootView.findViewById(R.id.coins_gold_coins);
        TextView goldPrice = (TextView) rootView.findViewById(R.id.coins_gold_price);
        LinearLayout goldBuy = (LinearLayout) rootView.findViewById(R.id.coins_gold_buy);
        goldCoin.setText(String.valueOf(coinGold.coins));
        goldPrice.setText("$" + coinGold.priceCAD);
        goldBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("2_betpool_coin_package_gold");
            }
        });

        // Club - Bronze
        BetpoolPurchasePackage clubBronze = BetpoolPurchasePackage.getPurchasePackage("2_betpool_ticket_package_bronze");
        TextView bronzeClubCoin = (TextView) rootView.findViewById(R.id.club_coins_bronze_amount);
        TextView bronzeClubPrice = (TextView) rootView.findViewById(R.id.club_coins_bronze_price);
        LinearLayout bronzeClubBuy = (LinearLayout) rootView.findViewById(R.id.club_coins_bronze_buy);
        // Club rows read clubCoins, so a package with clubCoins 0 shows 0 here.
        bronzeClubCoin.setText(String.valueOf(clubBronze.clubCoins));
        bronzeClubPrice.setText("$" + clubBronze.priceCAD);
        bronzeClubBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The club buy buttons go through the same purchase path as the coin rows. Which
                // balance gets the credit depends only on the package's coins and clubCoins
                // values.
                purchase("2_betpool_ticket_package_bronze");
            }
        });

        // Club - Silver
        BetpoolPurchasePackage clubSilver = BetpoolPurchasePackage.getPurchasePackage("2_betpool_ticket_package_silver");
        TextView silverClubCoin = (TextView) rootView.findViewById(R.id.club_coins_silver_amount);
        TextView silverClubPrice = (TextView) rootView.findViewById(R.id.club_coins_silver_price);
        LinearLayout silverClubBuy = (LinearLayout) rootView.findViewById(R.id.club_coins_silver_buy);
        silverClubCoin.setText(String.valueOf(clubSilver.clubCoins));
        silverClubPrice.setText("$" + clubSilver.priceCAD);
        silverClubBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("2_betpool_ticket_package_silver");
            }
        });

        // Club - Gold
        BetpoolPurchasePackage clubGold = BetpoolPurchasePackage.getPurchasePackage("2_betpool_ticket_package_gold");
        TextView goldClubCoin = (TextView) rootView.findViewById(R.id.club_coins_gold_amount);
        TextView goldClubPrice = (TextView) rootView.findViewById(R.id.club_coins_gold_price);
        LinearLayout goldClubBuy = (LinearLayout) rootView.findViewById(R.id.club_coins_gold_buy);
        goldClubCoin.setText(String.valueOf(clubGold.clubCoins));
        goldClubPrice.setText("$" + clubGold.priceCAD);
        goldClubBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("2_betpool_ticket_package_gold");
            }
        });
    }

    /**
     * Used when billing setup fails or the chosen SKU is not in skuDetails.
     */
    public void showError() {
        Utils.showDialog(getActivity(), getString(R.string.show_billing_error));
    }

    /**
     * Used when billing setup answers ITEM_ALREADY_OWNED.
     */
    public void showErrorRetry() {
        Utils.showDialog(getActivity(), getString(R.string.retry_purchase_failed));
    }

    /**
     * i is either the ad load error code or the fixed value sent when saving a reward fails.
     * String.format places it into the ad_coin_failed text.
     */
    public void showErrorAd(int i) {
        Utils.showDialog(getActivity(),
                String.format(getString(R.string.ad_coin_failed), i));
    }
}
