/*
 * Shows the current user's club: a header with title, description, id, points, pool count, coins,
 * player count and icon, plus a searchable list of the club's pools split into unfinished and
 * finished tabs. Data comes from the BetpoolDataModel singleton, and every asynchronous callback
 * posts a message to UIHandler, which shows or hides the progress dialog or calls updateContents
 * to redraw the header and list on the handler's thread. onCreateView must run first, because it
 * sets myClub, uiHandler and the coin listener that onDestroy later removes; onResume then reloads
 * the pools. Tapping the title or description edits it through a dialog, and tapping the icon runs
 * a picker, an optional media scan and a square crop before the upload.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.ClubMembersActivity;
import com.tormevan.betpool.ui.activity.details.NewPoolActivity;
import com.tormevan.betpool.ui.activity.details.PoolDetailsActivity;
import com.tormevan.betpool.ui.listView.PoolListAdapter;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One onClick switch serves every header view registered in onCreateView and updateHeader.
 */
public class MyClubFragment extends Fragment implements View.OnClickListener {
    /**
     * Inflated layout; every view lookup goes through it, including the search text that
     * getContents reads on each refresh.
     */
    private View rootView;
    private BetpoolDataModel dataModel;

    private ListView listView;
    /**
     * Starts empty and is filled only through changeData in updateContents.
     */
    private PoolListAdapter adapter;
    private TabLayout poolNavigation;

    /**
     * Holds only the most recently created dialog, which showProgressDialog replaces.
     */
    private ProgressDialog progressDialog;
    private UIHandler uiHandler;
    /**
     * Handle returned by listenMyClubCoin, kept so onDestroy can pass the same object to
     * clearListenMyClubCoin.
     */
    private ValueEventListener valueEventListener;
    TabLayout tabLayout;
    TabLayout topLayout;
    private TextView club_coins_total;
    private LinearLayout club_coins_layout;
    /**
     * Bottom tab bar: positions 0 to 4 open the store, club joining, pools, statistics and profile
     * screens through the host, which must be a MainActivity for the cast to succeed; any other
     * position passes a null fragment and title.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int index = tab.getPosition();
            Fragment fragment = null;
            String title = null;
            switch (index) {
                case 0:
                    fragment = new StoreFragment();
                    title = getString(R.string.store);
                    break;
                case 1:
                    fragment = new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 2:
                    fragment = new PoolFragment();
                    title = getString(R.string.bet_pools);
                    break;
                case 3:
                    fragment = new StatisticsFragment();
                    title = getString(R.string.statistics);
                    break;
                case 4:
                    fragment = new ProfileFragment();
                    title = getString(R.string.profile);
                    break;
            }
            ((MainActivity) getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Top tabs: position 0 opens club joining; position 1 opens club creation when the user has no
     * club id, otherwise a fresh instance of this fragment.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int index = tab.getPosition();
            Fragment fragment = null;
            String title = null;
            switch (index) {
                case 0:
                    fragment = new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 1:
                    fragment =
                            BetpoolDataModel.getInstance().user.clubId == null ? new CreateClubFragment() :
                                    new MyClubFragment();
                    title = getString(R.string.club);
                    break;
            }
            ((MainActivity) getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Resolved once in onCreateView from the user's club id, then read by the header, the coin
     * total, the pool filter and every submit call.
     */
    private Club myClub;
    /**
     * Temporary file handed to the image picker in openDialog; it is saved and restored so
     * onActivityResult can still scan it after the fragment is recreated.
     */
    private File cameraOutput;
    /**
     * Pool tab position: 0 lists unfinished pools and 1 finished ones; getContents adds nothing
     * for any other value.
     */
    private int curTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.manage_club_fragment, null);
        // Handler's no-argument constructor binds to the looper of the thread running
        // onCreateView, so all posted messages are handled there.
        uiHandler = new UIHandler(this);

        dataModel = BetpoolDataModel.getInstance();
        // Must be set before updateHeader and the coin listener below, both of which read myClub.
        myClub = dataModel.getClub(dataModel.user.clubId);
        if (savedInstanceState != null) {
            // Restores the camera file path saved by onSaveInstanceState.
            cameraOutput = (File) savedInstanceState.getSerializable("cameraOutput");
        }

        updateHeader();

        poolNavigation = (TabLayout) rootView.findViewById(R.id.pool_navigation);
        poolNavigation.addOnTabSelectedListener(poolListener);

        tabLayout = (TabLayout) rootView.findViewById(R.id.bottom_tab);
        topLayout = (TabLayout) rootView.findViewById(R.id.tab_navigation);
        // Tab 1 is selected before topListener is added, so this initial selection triggers no
        // navigation; adding the listener first would replace the fragment as soon as it is built.
        topLayout.getTabAt(1).select();

        topLayout.addOnTabSelectedListener(topListener);
        // Same ordering as the top bar: select first, then attach the listener.
        tabLayout.getTabAt(1).select();
        tabLayout.addOnTabSelectedListener(listener);

        rootView.findViewById(R.id.upload_club_icon).setOnClickListener(this);
        rootView.findViewById(R.id.team_title).setOnClickListener(this);
        rootView.findViewById(R.id.team_description).setOnClickListener(this);
        rootView.findViewById(R.id.club_coins_layout).setOnClickListener(this);
        club_coins_total = (TextView) rootView.findViewById(R.id.club_coins_total);
        // Initial coin figure; later changes arrive through updateContents.
        club_coins_total.setText(String.valueOf(myClub.clubCoins));

        // Every reported coin change posts MSG_UPDATE_RECENT, which redraws the coin total, header
        // and list; failures are ignored and the last values stay on screen.
        valueEventListener = dataModel.listenMyClubCoin(myClub, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(DatabaseError databaseError) {

            }
        });

        listView = (ListView) rootView.findViewById(R.id.list_view);
        // Starts with an empty list, because pools appear only after loadPoolData succeeds.
        adapter = new PoolListAdapter(getActivity(), 0, new ArrayList<Pool>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A pool opens its details only when its user list holds the current uid, and the
                // pool id is passed under the key "extra"; otherwise a message dialog appears
                // whose OK button just closes it.
                if (adapter.getItem(position).users.contains(dataModel.user.uid)) {
                    Intent intent = new Intent(getContext(), PoolDetailsActivity.class);
                    intent.putExtra("extra", adapter.getItem(position).id);
                    startActivity(intent);
                }
                else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.join_club_needed_prompt)
                            .setPositiveButton(R.string.ok, null)
                            .create().show();
                }
            }
        });

        // Attached last because each keystroke calls updateContents, which needs the adapter and
        // club_coins_total already set.
        initSearchBar();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from an activity started here reloads and refilters
        // the list.
        loadPoolData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when onCreateView never ran, in which case there is no listener to remove.
        if (valueEventListener != null) {
            dataModel.clearListenMyClubCoin(myClub, valueEventListener);
        }
    }

    /**
     * Looks up every header view on each call and fills it from myClub, so calling it again after
     * the data model changes refreshes the whole header.
     */
    private void updateHeader() {
        TextView title = (TextView) rootView.findViewById(R.id.team_title);
        TextView description = (TextView) rootView.findViewById(R.id.team_description);
        TextView id = (TextView) rootView.findViewById(R.id.club_id);
        TextView points = (TextView) rootView.findViewById(R.id.team_points);
        TextView players = (TextView) rootView.findViewById(R.id.team_players);
        TextView poolCount = (TextView) rootView.findViewById(R.id.match_count);
        TextView clubCoinsCount = (TextView) rootView.findViewById(R.id.club_coins);
        RelativeLayout joinTeam = (RelativeLayout) rootView.findViewById(R.id.join_team);

        RoundedImageView icon = (RoundedImageView) rootView.findViewById(R.id.squad_icon);

        title.setText(myClub.title);
        // A null description shows the no_description string instead.
        description.setText(myClub.description == null ? getString(R.string.no_description) : myClub.description);
        id.setText(myClub.id);
        points.setText(String.valueOf(myClub.points));
        poolCount.setText(String.valueOf(myClub.poolIds.size()));
        clubCoinsCount.setText(String.valueOf(myClub.clubCoins));
        // Shows current over maximum players, for example 3 player ids and maxPlayers 10 give
        // "3/10".
        players.setText(myClub.playerIds.size() + "/" + myClub.maxPlayers);
        if (myClub.iconUri != null) {
            // Picasso shows the default icon until the remote image loads.
            Picasso.with(getActivity())
                    .load(myClub.iconUri)
                    .placeholder(R.drawable.club_icon_default)
                    .into(icon);
        }
        else {
            icon.setImageResource(R.drawable.club_icon_default);
        }

        // These listeners are registered again on every refresh, replacing the earlier ones with
        // the same target.
        rootView.findViewById(R.id.create_pool).setOnClickListener(this);
        rootView.findViewById(R.id.members_details).setOnClickListener(this);
    }

    /**
     * Shows progress, then asks the data model to load pools; success hides the dialog and
     * redraws, while failure only hides it and leaves the previous list.
     */
    private void loadPoolData() {
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
        dataModel.loadPool(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                // Hide is posted before update, so both messages run in that order on the handler.
                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Gives each of the first five bottom tabs a custom view inflated from arena_bottom_tab_item
     * with its drawable drawn above the text; it needs tabLayout set and holding at least five
     * tabs.
     */
    private void createTabIcons() {
        TextView storeIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(storeIcon);

        TextView profileIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        profileIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(profileIcon);

        TextView poolIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        poolIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(poolIcon);

        TextView clanIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        clanIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(clanIcon);

        TextView statisticsIcon = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.arena_bottom_tab_item, null);
        statisticsIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(statisticsIcon);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.club_coins_layout:
                ((MainActivity) getActivity()).replaceFragment(new StoreFragment(), "Store");
                break;
            case R.id.create_pool:
                startActivity(new Intent(getContext(), NewPoolActivity.class));
                break;
            case R.id.members_details:
                startActivity(new Intent(getContext(), ClubMembersActivity.class));
                break;
            case R.id.upload_club_icon:
                // The permission check runs, then the picker opens straight after it.
                Utils.verifyStoragePermissions(getActivity());
                openDialog();
                break;
            case R.id.team_title:
                View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
                final EditText etTitle = (EditText) titleView.findViewById(R.id.edit_text);
                etTitle.setHint(R.string.club_title_hint);
                // Title input is limited to a single line.
                etTitle.setSingleLine(true);
                if (myClub.title != null) {
                    etTitle.setText(myClub.title);
                }
                AlertDialog titleDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.club_title_hint)
                        .setView(titleView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String title = etTitle.getText().toString();
                                // Empty input sends nothing, and the dialog simply closes.
                                if (!TextUtils.isEmpty(title)) {
                                    // Progress is shown before the submit and hidden in both
                                    // callbacks; only success redraws the header.
                                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                                    dataModel.submitClubTitle(myClub, title, new FirebaseDatabaseListener() {
                                        @Override
                                        public void onSuccess() {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                                        }

                                        @Override
                                        public void onFailure(DatabaseError databaseError) {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                titleDialog.show();

                break;
            case R.id.team_description:
                View descriptionView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
                final EditText etDescription = (EditText) descriptionView.findViewById(R.id.edit_text);
                etDescription.setHint(R.string.club_description_hint);
                // The description is also limited to a single line.
                etDescription.setSingleLine(true);
                if (myClub.description != null) {
                    etDescription.setText(myClub.description);
                }
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.club_description_hint)
                        .setView(descriptionView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String description = etDescription.getText().toString();
                                // Same rule as the title: empty text is not submitted.
                                if (!TextUtils.isEmpty(description)) {
                                    uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
                                    dataModel.submitClubDescription(myClub, description,
                                            new FirebaseDatabaseListener() {
                                        @Override
                                        public void onSuccess() {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                                        }

                                        @Override
                                        public void onFailure(DatabaseError databaseError) {
                                            uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                                        }
                                    });
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();

                break;
        }
    }

    /**
     * Each call closes the dialog an earlier, overlapping load left open and builds a new one, as
     * hideProgressDialog acts only on the most recently created one.
     */
    private void showProgressDialog() {
        hideProgressDialog();
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    /**
     * Acts on whichever dialog was created last.
     */
    private void hideProgressDialog() {
        Utils.hideProgressDialog(progressDialog);
    }

    /**
     * Redraws the coin total, the header and the filtered pool list from the current data model
     * state, without loading anything.
     */
    private void updateContents() {
        club_coins_total.setText(String.valueOf(myClub.clubCoins));
        updateHeader();
        adapter.changeData(getContents());
    }



    /**
     * Pool tabs: switching records the new position and reloads, and the filter in getContents
     * then uses curTab.
     */
    TabLayout.OnTabSelectedListener poolListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            curTab = tab.getPosition();
            loadPoolData();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Filters the data model's pool list down to this club's pools, then by search text and tab,
     * and returns them sorted by title.
     */
    private ArrayList<Pool> getContents() {
        String keyword = ((EditText) rootView.findViewById(R.id.search_text)).getText().toString();

        ArrayList<Pool> candidates = new ArrayList<>();
        ArrayList<Pool> pools = BetpoolDataModel.getInstance().poolList;
        for (Pool pool : pools) {
            Club club = dataModel.getClub(pool.clubId);
            // Keeps a pool only when its club exists, is this club and lists the current user as a
            // player.
            if (club != null && club.id.equals(myClub.id) && club.playerIds.contains(dataModel.user.uid)) {
                if (TextUtils.isEmpty(keyword)) {
                    // Tab 0 keeps every pool not yet finished; tab 1 keeps only finished ones.
                    if (curTab == 0 && pool.getStatus() != Pool.STATUS_FINISHED) {
                        candidates.add(pool);
                    }
                    else if (curTab == 1 && pool.getStatus() == Pool.STATUS_FINISHED) {
                        candidates.add(pool);
                    }
                }
                else {
                    // Case-insensitive substring match; for example, keyword "CUP" matches the
                    // title "World cup final".
                    if (pool.title.toLowerCase().contains(keyword.toLowerCase())) {
                        if (curTab == 0 && pool.getStatus() != Pool.STATUS_FINISHED) {
                            candidates.add(pool);
                        }
                        else if (curTab == 1 && pool.getStatus() == Pool.STATUS_FINISHED) {
                            candidates.add(pool);
                        }
                    }
                }
            }
        }
        // Uses String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha" because
        // uppercase letters come first.
        Collections.sort(candidates, new Comparator<Pool>() {
            @Override
            public int compare(Pool o1, Pool o2) {
                return o1.title.compareTo(o2.title);
            }
        });
        return candidates;
    }

    private void initSearchBar() {
        final EditText editText = ((EditText) rootView.findViewById(R.id.search_text));

        // Every text change refilters the already loaded pools locally, with no new load.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContents();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void promptReloadList() {
        showSquadDetailsFragment();
    }

    private void showSquadDetailsFragment() {
    }

    // Upload Club Photo
    private void openDialog() {
        try {
            // createTempFile adds a unique part between the prefix and ".jpg", so each tap creates
            // a new file in the app's external pictures folder.
            cameraOutput = File.createTempFile("tmp_picture", ".jpg",
                    getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            if (cameraOutput != null) {
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws.
                Uri photoUri = FileProvider.getUriForFile(getActivity(),
                        "com.tormevan.betpool.file.provider", cameraOutput);
                // Request code 1001 is the one onActivityResult checks for the picked image.
                Utils.showImageDialog(getActivity(), photoUri, 1001);
            }
        }
        catch (IOException e) {
            // On an IOException the stack trace is printed and no picker appears.
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be writing into cameraOutput when this fragment is recreated.
        outState.putSerializable("cameraOutput", cameraOutput);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Two stages: code 1001 brings back the picked or captured image and starts the crop, and
        // the crop's result code then starts the upload.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A null data uri is taken to mean the image was written to cameraOutput, so that file
            // is used instead.
            Uri uri = data != null ? data.getData() : null;
            if (uri == null) {
                // The file is scanned first, and the crop starts with the uri that the scan
                // reports.
                MediaScannerConnection.scanFile(getActivity(),
                        new String[] { cameraOutput.getAbsolutePath() },
                        null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, final Uri uri) {
                                // runOnUiThread moves the crop launch from the scan callback onto
                                // the main thread.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Crops to a 1:1 square and requests a 256 by 256 output.
                                        CropImage.activity(uri)
                                                .setAspectRatio(1, 1)
                                                .setRequestedSize(256, 256)
                                                .start(getActivity());
                                    }
                                });
                            }
                        });
            }
            else {
                CropImage.activity(uri)
                        .setAspectRatio(1, 1)
                        .setRequestedSize(256, 256)
                        .start(getActivity());
            }

        }

        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            Uri resultUri = result.getUri();
            uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);
            // Uploads the cropped file; success hides progress and redraws the header with the new
            // icon, while failure only hides progress.
            dataModel.updateClubPhoto(getActivity(), resultUri, myClub, new FirebaseDatabaseListener() {
                @Override
                public void onSuccess() {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                    uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
                }

                @Override
                public void onFailure(DatabaseError databaseError) {
                    uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
                }
            });
        }
    }

    public void promptJoinFailure() {

    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a discarded
     * fragment in memory.
     */
    private static class UIHandler extends Handler {
        /**
         * Message codes posted by the data model callbacks; any other code is ignored.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;

        private WeakReference<MyClubFragment> fragmentRef;

        public UIHandler(MyClubFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MyClubFragment fragment = fragmentRef.get();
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
            }
        }
    }

}
