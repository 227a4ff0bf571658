/*
 * Shows the clubs the user can browse and search, with a bottom and a top tab bar that ask the
 * host MainActivity to swap in another fragment. On each resume it asks BetpoolDataModel to load
 * clubs. The load callback posts messages to UIHandler, which shows or hides a progress dialog and
 * refreshes the list adapter on the thread that created the handler. Typing in the search box
 * filters the model's clubList into the adapter through getContents. Tapping a row opens
 * ClubDetailsActivity for that club.
 */
package com.tormevan.betpool.ui.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.R;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.details.ClubDetailsActivity;
import com.tormevan.betpool.ui.activity.details.TutorialActivity;
import com.tormevan.betpool.ui.listView.ClubListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class JoinClubFragment extends Fragment {

    private ListView listView;
    private ClubListAdapter adapter;


    private ProgressDialog progressDialog;
    private UIHandler uiHandler;

    private View rootView;
    TabLayout tabLayout,topLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from the container are applied; rootView
        // is kept because initSearchBar and getContents look up the search box through it later.
        rootView = inflater.inflate(R.layout.join_club_fragment, null);
        // Created here, on the thread running onCreateView, so the handler's messages are handled
        // on that thread's looper.
        uiHandler = new UIHandler(this);
        tabLayout = (TabLayout) rootView.findViewById(R.id.bottom_tab);
        topLayout=(TabLayout) rootView.findViewById(R.id.tab_navigation);
        // Each tab is selected before its listener is attached, so these initial selections fire
        // no callback and do not make replaceFragment rebuild this screen.
        topLayout.getTabAt(0).select();

        topLayout.addOnTabSelectedListener(topListener);
        tabLayout.getTabAt(1).select();
        tabLayout.addOnTabSelectedListener(listener);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        // The adapter starts empty and is filled only when updateRecent runs after a successful
        // load or a search edit.
        adapter = new ClubListAdapter(getActivity(), getActivity(), this, 0, new ArrayList<Club>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Club club = adapter.getItem(position);

                Intent intent = new Intent(getContext(), ClubDetailsActivity.class);
                // The details screen receives only the club id, under the key "extra".
                intent.putExtra("extra", club.id);
                startActivity(intent);
            }
        });

        // Must run after rootView is assigned, since the watcher is attached to the search box
        // inside it.
        initSearchBar();

        rootView.findViewById(R.id.open_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume means that returning from the details, create or tutorial
        // screens shows the current club list.
        loadSquadData();
    }

    private void loadSquadData(){
        // Dialog work goes through the handler, so it runs on the handler's thread rather than on
        // the thread that calls loadSquadData.
        uiHandler.sendEmptyMessage(UIHandler.MSG_SHOW_PROGRESS);

        BetpoolDataModel.getInstance().loadClub(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // The hide message is queued before the update message, and the handler handles
                // them in that order, so the dialog closes before the list is refreshed.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);

                uiHandler.sendEmptyMessage(UIHandler.MSG_UPDATE_RECENT);
            }

            @Override
            public void onFailure(DatabaseError e) {
                // A failed load only closes the dialog, and the list keeps whatever it showed
                // before.
                uiHandler.sendEmptyMessage(UIHandler.MSG_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Bottom bar: tab position 0 to 4 maps to store, club, pools, statistics and profile. Position
     * 1 is this screen, so selecting it builds a fresh JoinClubFragment.
     */
    TabLayout.OnTabSelectedListener listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int i=tab.getPosition();
            Fragment fragment=null;
            String title = null;
            switch(i){
                case 0:
                    fragment=new StoreFragment();
                    title = getString(R.string.store);
                    break;
                case 1:
                    fragment = new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 2:
                    fragment=new PoolFragment();
                    title = getString(R.string.bet_pools);
                    break;
                case 3:
                    fragment=new StatisticsFragment();
                    title = getString(R.string.statistics);
                    break;
                case 4:
                    fragment=new ProfileFragment();
                    title = getString(R.string.profile);
                    break;
            }

            ((MainActivity)getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Top bar: position 0 is this browse list, and position 1 is the user's own club area.
     */
    TabLayout.OnTabSelectedListener topListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int i=tab.getPosition();
            Fragment fragment=null;
            String title = null;
            switch(i){
                case 0:
                    fragment=new JoinClubFragment();
                    title = getString(R.string.club);
                    break;
                case 1:
                    // A user whose clubId is null is sent to create a club; any other user sees
                    // MyClubFragment.
                    fragment = BetpoolDataModel.getInstance().user.clubId == null ? new CreateClubFragment() : new MyClubFragment();
                    title = getString(R.string.club);
                    break;
            }

            ((MainActivity)getActivity()).replaceFragment(fragment, title);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Gives each of the five bottom tabs a custom TextView with its icon drawn above the text.
     */
    private void createTabIcons() {

        TextView storeIcon = (TextView) LayoutInflater.from(getActivity()).
                inflate(R.layout.arena_bottom_tab_item, null);
        storeIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_store, 0, 0);
        tabLayout.getTabAt(0).setCustomView(storeIcon);

        TextView profileIcon = (TextView) LayoutInflater.from(getActivity()).
                inflate(R.layout.arena_bottom_tab_item, null);
        profileIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_profile, 0, 0);
        tabLayout.getTabAt(1).setCustomView(profileIcon);

        TextView poolIcon = (TextView) LayoutInflater.from(getActivity()).
                inflate(R.layout.arena_bottom_tab_item, null);
        poolIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_pool, 0, 0);
        tabLayout.getTabAt(2).setCustomView(poolIcon);

        TextView clanIcon = (TextView) LayoutInflater.from(getActivity()).
                inflate(R.layout.arena_bottom_tab_item, null);
        clanIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_clan, 0, 0);
        tabLayout.getTabAt(3).setCustomView(clanIcon);

        TextView statisticsIcon = (TextView) LayoutInflater.from(getActivity()).
                inflate(R.layout.arena_bottom_tab_item, null);
        statisticsIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_statistics, 0, 0);
        tabLayout.getTabAt(4).setCustomView(statisticsIcon);
    }

    private void showProgressDialog(){
        // A new dialog is built on every show, and the field keeps only the latest one, which is
        // the one hideProgressDialog passes to Utils.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressStyle);
        Utils.showProgressDialog(progressDialog);
    }

    private void hideProgressDialog(){
        Utils.hideProgressDialog(progressDialog);
    }

    private void updateRecent(){
        // Re-reads the search text and the model's list each time, so it reflects both the newest
        // load and the current query.
        adapter.changeData(getContents());
    }

    public void promptJoinFailure(){
    }

    public void promptReloadList(){
        showSquadDetailsFragment();
    }

    private void showSquadDetailsFragment(){
    }

    private void initSearchBar() {
        EditText searchText = (EditText)rootView.findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every single character change re-filters the whole club list.
                updateRecent();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private ArrayList<Club> getContents() {
        // The query is read from the view on each call rather than kept in a field.
        String text = ((EditText)rootView.findViewById(R.id.search_text)).getText().toString();

        if (TextUtils.isEmpty(text)) {
            // With an empty query, the model's own clubList object is handed to the adapter rather
            // than a new list.
            return BetpoolDataModel.getInstance().clubList;
        } else {
            ArrayList<Club> list = new ArrayList<>();
            for (Club club: BetpoolDataModel.getInstance().clubList) {
                // Case-insensitive substring match. For example, the query "EAG" gives "eag",
                // which is found in "eagles united", so that club is kept.
                if (club.title.toLowerCase().contains(text.toLowerCase())) {
                    list.add(club);
                }
            }
            return list;
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so pending messages from a slow load do not
     * keep a destroyed fragment in memory.
     */
    private static class UIHandler extends Handler{

        /**
         * Message codes used by loadSquadData: show the dialog, hide it, and refresh the list.
         */
        public static final int MSG_SHOW_PROGRESS = 1000;
        public static final int MSG_HIDE_PROGRESS = 1001;
        public static final int MSG_UPDATE_RECENT = 1002;

        private WeakReference<JoinClubFragment> fragmentRef;

        public UIHandler(JoinClubFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void handleMessage(Message msg) {

            JoinClubFragment fragment = fragmentRef.get();
            // A collected fragment is skipped; a fragment the user left only closes its dialog.
            if (fragment == null || !fragment.isAdded() && msg.what != MSG_HIDE_PROGRESS) return;

            switch (msg.what){
                case MSG_SHOW_PROGRESS:
                    fragment.showProgressDialog();
                    break;
                case MSG_HIDE_PROGRESS:
                    fragment.hideProgressDialog();
                    break;
                case MSG_UPDATE_RECENT:
                    fragment.updateRecent();
                    break;
            }
        }
    }
}
