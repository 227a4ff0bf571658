/*
 * Loads the app's data in a fixed chain and reports each stage to one listener. loadData records
 * the listener and starts the chain: user, team, season, match, club, league, pool, and finally
 * the chat dialogs. Each stage starts only from the previous stage's success. Any failure stops
 * the chain with onLoadFailed, except a user load failing with a null error, which is reported as
 * onFetchUserFailed. Categories load alongside the user, and their result is ignored.
 */
package com.tormevan.betpool.model;

import com.google.firebase.database.DatabaseError;
import com.tormevan.betpool.Utils;

public class BetpoolDataLoader {
    private BetpoolDataModel dataModel = BetpoolDataModel.getInstance();
    /**
     * This is taken when the loader is built, so after BetpoolChatModel.clearInstance this loader
     * keeps using the earlier chat model.
     */
    private BetpoolChatModel chatModel = BetpoolChatModel.getInstance();
    /**
     * This is read at callback time, so a second loadData while a chain is running sends the rest
     * of the first chain's callbacks to the new listener.
     */
    private BetpoolDataLoaderListener mainListener;

    public interface BetpoolDataLoaderListener{
        void onUserLoaded();
        void onTeamLoaded();
        void onSeasonLoaded();
        void onMatchLoaded();
        void onClubLoaded();
        void onLeagueLoaded();
        void onPoolLoaded();
        void onFetchUserFailed();
        void onLoadFailed();
    }

    public static BetpoolDataLoader sInstance;
    public static BetpoolDataLoader getInstance(){
        if(sInstance == null){
            sInstance = new BetpoolDataLoader();
        }
        return sInstance;
    }

    public void loadData(BetpoolDataLoaderListener mainListener){
        this.mainListener = mainListener;
        Utils.checkServerTime();
        loadUser();
    }

    private void loadUser(){
        dataModel.loadUser(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onUserLoaded();
                loadTeam();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                // A null error is reported as onFetchUserFailed and any real DatabaseError as
                // onLoadFailed. Either way, the team stage never starts.
                if(databaseError == null)
                    mainListener.onFetchUserFailed();
                else
                    mainListener.onLoadFailed();
            }
        });
        // This starts right after loadUser without waiting for it, so the two run in parallel.
        // Both callbacks are empty, so a failure here neither stops the chain nor reaches
        // mainListener.
        dataModel.loadCategory(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(DatabaseError databaseError) {

            }
        });
    }
    private void loadTeam(){
        dataModel.loadTeam(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onTeamLoaded();
                loadSeason();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
    private void loadSeason(){
        dataModel.loadSeason(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onSeasonLoaded();
                loadMatch();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
    private void loadMatch(){
        dataModel.loadMatch(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onMatchLoaded();
                loadClub();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
    private void loadClub(){
        dataModel.loadClub(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onClubLoaded();
                loadLeague();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
    private void loadLeague(){
        dataModel.loadLeague(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                mainListener.onLeagueLoaded();
                loadPool();
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
    /**
     * Pool is the last data stage. onPoolLoaded waits until the chat dialogs have also loaded, and
     * a failed dialog load is reported as onLoadFailed.
     */
    private void loadPool(){
        dataModel.loadPool(new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                chatModel.loadDialogs(new FirebaseDatabaseListener() {
                    @Override
                    public void onSuccess() {
                        mainListener.onPoolLoaded();
                    }

                    @Override
                    public void onFailure(DatabaseError databaseError) {
                        mainListener.onLoadFailed();
                    }
                });
            }

            @Override
            public void onFailure(DatabaseError databaseError) {
                mainListener.onLoadFailed();
            }
        });
    }
}
