/*
 * Process-wide store of the betting app's data, held in public lists and refreshed from the
 * Firebase Realtime Database. Load methods read a node once and rebuild the matching list through
 * fill. The global pool's bets and the coin listeners stay attached and update objects as the
 * database changes. Write methods start one or more database tasks and report to the listener
 * through write once all have finished; a failed write does not undo the in-memory change. Lookups
 * scan the loaded lists, so they give null until the matching load has completed.
 */
package com.tormevan.betpool.model;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Club;
import com.tormevan.betpool.data.main.GlobalPool;
import com.tormevan.betpool.data.main.League;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.main.Team;
import com.tormevan.betpool.data.main.User;
import com.tormevan.betpool.data.others.Transaction;
import com.tormevan.betpool.data.others.Tutorial;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * Singleton holding the app's data as read from the Realtime Database (layout in the nodes named
 * below). Loads rebuild a list in place; writes change the local copy first, then the stored one.
 */
public class BetpoolDataModel {

    /**
     * Created lazily by getInstance; the static helpers below never use it.
     */
    public static BetpoolDataModel sInstance;

    /**
     * A placeholder with a null uid until getInstance(uid) or loadUser replaces it, so paths built
     * from user.uid before then carry no real uid.
     */
    public User user = new User(null);
    public ArrayList<User> userList = new ArrayList<>();
    public ArrayList<Team> teamList = new ArrayList<>();
    public ArrayList<Season> seasonList = new ArrayList<>();
    public ArrayList<Match> matchList = new ArrayList<>();
    public ArrayList<Club> clubList = new ArrayList<>();
    public ArrayList<League> leagueList = new ArrayList<>();
    public ArrayList<Pool> poolList = new ArrayList<>();
    public ArrayList<String> categoryList = new ArrayList<>();
    public ArrayList<Transaction> transactionList = new ArrayList<>();
    public ArrayList<Tutorial> tutorialList = new ArrayList<>();

    /**
     * Kept out of poolList and created on the first getGlobalPool call.
     */
    private GlobalPool globalPool;

    public static BetpoolDataModel getInstance() {
        if (sInstance == null)
            sInstance = new BetpoolDataModel();
        return sInstance;
    }

    /**
     * Replaces user with a fresh User for uid, dropping any loaded fields of the previous one.
     */
    public static BetpoolDataModel getInstance(String uid) {
        getInstance().user = new User(uid);
        return sInstance;
    }

    // lookups

    public User getUser(String uid) {
        for (User u : userList) {
            if (u.uid.equals(uid)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Unknown uids are skipped, so the result keeps the input order but can be shorter than uids.
     */
    public ArrayList<User> getUsers(ArrayList<String> uids) {
        ArrayList<User> result = new ArrayList<>();
        for (String uid : uids) {
            User u = getUser(uid);
            if (u != null) result.add(u);
        }
        return result;
    }

    /**
     * Gives the same result as getUsers.
     */
    public ArrayList<User> getAllUsers(ArrayList<String> uids) {
        return getUsers(uids);
    }

    public Club getClub(String id) {
        for (Club c : clubList) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    public Club getMyClub() {
        return getClub(user.clubId);
    }

    // The signed-in user's own coins in the given club.
    public int getMyClubCoins(String clubId) {
        Club club = getClub(clubId);
        // An unknown club gives 0 rather than failing.
        return club == null ? 0 : club.getClubCoins(user.uid);
    }

    /**
     * Counts the club's pools whose status is anything but finished, among those already loaded
     * into poolList.
     */
    public int getClubLivePoolCount(Club club) {
        int count = 0;
        for (Pool p : poolList) {
            if (club.id.equals(p.clubId) && p.getStatus() != Pool.STATUS_FINISHED) {
                count++;
            }
        }
        return count;
    }

    public Pool getPool(String id) {
        // The "global" id is never in poolList, because fill skips it, so it is routed to the
        // single GlobalPool.
        if ("global".equals(id)) return getGlobalPool();
        for (Pool p : poolList) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    // One GlobalPool, its bets kept live from pool/global/bets.
    public GlobalPool getGlobalPool() {
        if (globalPool == null) {
            globalPool = new GlobalPool();
            // The listener stays attached and refills globalPool.bets on each change. Holders of
            // the list see updates, but a Bet fetched earlier is replaced, not updated.
            ref("pool/global/bets").addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    fill("bet", globalPool.bets, snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        }
        return globalPool;
    }

    public Match getMatch(String id) {
        for (Match m : matchList) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    public Team getTeam(String id) {
        for (Team t : teamList) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    public Season getSeason(String id) {
        for (Season s : seasonList) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public League getLeague(String id) {
        for (League l : leagueList) {
            if (l.id.equals(id)) {
                return l;
            }
        }
        return null;
    }

    public Bet getBet(String poolId, String matchId, String uid) {
        Pool pool = getPool(poolId);
        return pool == null ? null : pool.getBet(matchId, uid);
    }

    public Bet getBet(String betId) {
        // Copies poolList before appending the global pool, so poolList itself is unchanged. The
        // search stops at the first bet with that id.
        ArrayList<Pool> pools = new ArrayList<Pool>(poolList);
        pools.add(getGlobalPool());
        for (Pool p : pools) {
            for (Bet b : p.bets) {
                if (betId.equals(b.id)) {
                    return b;
                }
            }
        }
        return null;
    }

    public Tutorial getTutorial(String id) {
        for (Tutorial t : tutorialList) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    // loads

    // Fails with a null error when the signed-in user has no record.
    public void loadUser(final FirebaseDatabaseListener listener) {
        load("user", userList, new FirebaseDatabaseListener() {
            @Override
            public void onSuccess() {
                // Reads the whole user node, then picks the signed-in account from it, so a
                // FirebaseAuth session must exist when the load completes.
                User me = getUser(FirebaseAuth.getInstance().getCurrentUser().getUid());
                if (me == null) {
                    listener.onFailure(null);
                } else {
                    // Uses the instance inside userList, so later edits to user also show up in
                    // getUser lookups.
                    user = me;
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(DatabaseError error) {
                listener.onFailure(error);
            }
        });
    }

    public void loadCategory(FirebaseDatabaseListener listener) {
        load("category", categoryList, listener);
    }

    public void loadTeam(FirebaseDatabaseListener listener) {
        load("team", teamList, listener);
    }

    public void loadSeason(FirebaseDatabaseListener listener) {
        load("season", seasonList, listener);
    }

    public void loadMatch(FirebaseDatabaseListener listener) {
        load("match", matchList, listener);
    }

    public void loadClub(FirebaseDatabaseListener listener) {
        load("club", clubList, listener);
    }

    public void loadLeague(FirebaseDatabaseListener listener) {
        load("league", leagueList, listener);
    }

    public void loadPool(FirebaseDatabaseListener listener) {
        load("pool", poolList, listener);
    }

    public void loadTutorial(FirebaseDatabaseListener listener) {
        load("tutorial", tutorialList, listener);
    }

    /**
     * The node is keyed by user.uid, so user must be set first. fill takes "transaction" from the
     * first path segment to pick the parser.
     */
    public void loadTransaction(Context context, FirebaseDatabaseListener listener) {
        load("transaction/" + user.uid, transactionList, listener);
    }

    // Refreshes the given tutorial in place.
    public void reloadTutorial(final Tutorial tutorial, final FirebaseDatabaseListener listener) {
        ref("tutorial/" + tutorial.id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A deleted tutorial leaves the passed object as it was and still reports success.
                if (snapshot.getValue() != null) {
                    Tutorial fresh = Tutorial.fromMap((HashMap<String, Object>) snapshot.getValue());
                    tutorial.title = fresh.title;
                    // Only title and questions are copied, so anything holding the caller's object
                    // sees the refreshed content.
                    tutorial.questions = fresh.questions;
                }
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onFailure(error);
            }
        });
    }

    // live listeners

    public ValueEventListener listenUserCoin(final FirebaseDatabaseListener listener) {
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each change of goldenCoin updates user in place before onSuccess runs; a removed
                // node keeps the last value.
                if (snapshot.getValue() != null) user.goldenCoin = Integer.parseInt(snapshot.getValue().toString());
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onFailure(error);
            }
        };
        // Stays attached until clearListenUserCoin is called with the returned listener. That call
        // must happen while user.uid is unchanged, because the path is rebuilt from it.
        ref("user/" + user.uid + "/goldenCoin").addValueEventListener(valueListener);
        return valueListener;
    }

    public void clearListenUserCoin(ValueEventListener listener) {
        ref("user/" + user.uid + "/goldenCoin").removeEventListener(listener);
    }

    // Keeps clubCoins and coinsMap of the given club (and of the listed one) up to date.
    public ValueEventListener listenClubCoin(final Club club, final FirebaseDatabaseListener listener) {
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    Club fresh = Club.fromMap((HashMap<String, Object>) snapshot.getValue());
                    // Updates both the caller's object and the instance in clubList, which may be
                    // different objects; a null lookup is skipped.
                    for (Club c : new Club[]{club, getClub(club.id)}) {
                        if (c == null) continue;
                        c.clubCoins = fresh.clubCoins;
                        c.coinsMap = fresh.coinsMap;
                    }
                }
                // onSuccess runs even when the club node is missing.
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onFailure(error);
            }
        };
        // Stays attached until clearListenClubCoin is called with the same club and the returned
        // listener.
        ref("club/" + club.id).addValueEventListener(valueListener);
        return valueListener;
    }

    public ValueEventListener listenMyClubCoin(Club club, FirebaseDatabaseListener listener) {
        return listenClubCoin(club, listener);
    }

    public void clearListenClubCoin(Club club, ValueEventListener listener) {
        ref("club/" + club.id).removeEventListener(listener);
    }

    public void clearListenMyClubCoin(Club club, ValueEventListener listener) {
        clearListenClubCoin(club, listener);
    }

    // user writes

    public void saveUser(FirebaseDatabaseListener listener) {
        // Swaps the cached copy for user, removing nothing when no copy exists. setValue then
        // overwrites the whole stored record.
        userList.remove(getUser(user.uid));
        userList.add(user);
        write(listener, ref("user/" + user.uid).setValue(user.getDataMap()));
    }

    public void submitUserLocation(Context context, String location, FirebaseDatabaseListener listener) {
        user.location = location;
        // Only the location child is written; the rest of the record is left as it is.
        write(listener, set("user/" + user.uid + "/location", location));
    }

    public void uploadUserPhoto(Context context, Uri uri, FirebaseDatabaseListener listener) {
        try {
            // If the copy fails, the failure goes to the listener and nothing is written.
            user.photoUri = keepPhoto(context, uri);
        } catch (IOException e) {
            listener.onFailure(DatabaseError.fromException(e));
            return;
        }
        write(listener, set("user/" + user.uid + "/photoUri", user.photoUri));
    }

    public void postUserCoinAdded(int amount, boolean unused, FirebaseDatabaseListener listener) {
        // Writes the new total computed from the local value, not an increment: a local 100 plus
        // 25 writes 125, whatever the stored value is.
        user.goldenCoin += amount;
        write(listener, set("user/" + user.uid + "/goldenCoin", user.goldenCoin));
    }

    public void postUserCoinConsume(int amount, boolean unused, FirebaseDatabaseListener listener) {
        // Consuming is adding the negated amount; consuming 30 from 100 writes 70.
        postUserCoinAdded(-amount, unused, listener);
    }

    // club writes

    public void saveClub(Club club, FirebaseDatabaseListener listener) {
        // updateChildren changes only the keys in the map and keeps the club's other children.
        write(listener, ref("club/" + club.id).updateChildren(club.getDataMap()));
    }

    // Creates the club with the signed-in user as owner and first player.
    public void submitClub(Context context, Uri iconUri, Club club, FirebaseDatabaseListener listener) {
        try {
            if (iconUri != null) club.iconUri = keepPhoto(context, iconUri);
        } catch (IOException e) {
            listener.onFailure(DatabaseError.fromException(e));
            return;
        }
        // push().getKey() makes the id on the device, so the club can enter clubList before any
        // write completes.
        club.id = ref("club").push().getKey();
        club.owner = user.uid;
        club.timestamp = Utils.getCurTime();
        club.pointsMap = new HashMap<>();
        club.coinsMap = new HashMap<>();
        club.playerIds.add(user.uid);
        clubList.add(club);
        // The club record and the owner's clubId and clubName are written together, and the
        // listener hears once after both finish.
        write(listener, ref("club/" + club.id).setValue(club.getNewDataMap()), setUserClub(user.uid, club.id, club.title));
    }

    public void submitClubTitle(Club club, String title, FirebaseDatabaseListener listener) {
        club.title = title;
        write(listener, set("club/" + club.id + "/title", title));
    }

    public void submitClubDescription(Club club, String description, FirebaseDatabaseListener listener) {
        club.description = description;
        write(listener, set("club/" + club.id + "/description", description));
    }

    public void updateClubPhoto(Context context, Uri uri, Club club, FirebaseDatabaseListener listener) {
        try {
            club.iconUri = keepPhoto(context, uri);
        } catch (IOException e) {
            listener.onFailure(DatabaseError.fromException(e));
            return;
        }
        write(listener, set("club/" + club.id + "/iconUri", club.iconUri));
    }

    // Asks the owner to let the signed-in user in.
    public void joinClub(Context context, Club club, FirebaseDatabaseListener listener) {
        club.pendingIds.add(user.uid);
        // The request is stored as a child keyed by uid, so a repeated request sets the same child
        // again.
        write(listener, set("club/" + club.id + "/pendingIds/" + user.uid, user.uid));
        // The notification is sent right away, without waiting for the write.
        TormevanNotificationModel.getInstance().sendClubRequestNotification(context, club.owner, club.id);
    }

    public void acceptClubUser(Context context, Club club, String uid, FirebaseDatabaseListener listener) {
        club.pendingIds.remove(uid);
        club.playerIds.add(uid);
        // Three writes complete as one group: set with null removes the pending entry, the player
        // is added, and the user's club fields are set.
        write(listener, set("club/" + club.id + "/pendingIds/" + uid, null), set("club/" + club.id + "/playerIds/" + uid, uid),
                setUserClub(uid, club.id, club.title));
        TormevanNotificationModel.getInstance().sendClubAcceptNotification(context, uid, club.id);
    }

    public void declineClubUser(Context context, Club club, String uid, FirebaseDatabaseListener listener) {
        club.pendingIds.remove(uid);
        write(listener, set("club/" + club.id + "/pendingIds/" + uid, null));
        TormevanNotificationModel.getInstance().sendClubRejectedNotification(context, uid, club.id);
    }

    public void removeClubUser(Context context, Club club, String uid, FirebaseDatabaseListener listener) {
        club.playerIds.remove(uid);
        // Clearing the user's club goes through setUserClub with nulls, which removes both stored
        // fields.
        write(listener, set("club/" + club.id + "/playerIds/" + uid, null), setUserClub(uid, null, null));
        TormevanNotificationModel.getInstance().sendClubRemoveNotification(context, uid, club.id);
    }

    // Moves coins from the club's wallet to the member's coins.
    public void exchangeClubCoins(String uid, int amount, boolean unused, Club club, FirebaseDatabaseListener listener) {
        // Both balances change together. If the club holds 500, getClubCoins(uid) gives 20 and the
        // amount is 100, the club is left with 400 and the member with 120, and both totals are
        // written.
        club.clubCoins -= amount;
        club.coinsMap.put(uid, (long) (club.getClubCoins(uid) + amount));
        write(listener, set("club/" + club.id + "/clubCoins", club.clubCoins),
                set("club/" + club.id + "/coinsMap/" + uid, club.coinsMap.get(uid)));
    }

    public void takeOutClubCoins(String uid, int amount, boolean unused, Club club, FirebaseDatabaseListener listener) {
        // Negating the amount moves coins from the member back to the club; an amount of 30 gives
        // the club +30 and the member -30.
        exchangeClubCoins(uid, -amount, unused, club, listener);
    }

    // pool writes

    // The member joins and is left with the given coins in the pool's club.
    public void joinPool(Pool pool, Club club, int coins, FirebaseDatabaseListener listener) {
        pool.users.add(user.uid);
        // Sets the member's club coins to coins outright instead of adding. The pool membership
        // and the coin entry are written as one group.
        club.coinsMap.put(user.uid, (long) coins);
        write(listener, set("pool/" + pool.id + "/users/" + user.uid, user.uid),
                set("club/" + club.id + "/coinsMap/" + user.uid, (long) coins));
    }

    // The club pays the pool's prize (initCoin); its other players are told of the new pool.
    public void postNewPool(Context context, Pool pool, Club club, FirebaseDatabaseListener listener) {
        pool.id = ref("pool").push().getKey();
        pool.timestamp = Utils.getCurTime();
        // initCoin comes off the club's balance: a balance of 500 with initCoin 200 leaves 300,
        // which is written as the new clubCoins.
        club.clubCoins -= pool.initCoin;
        club.poolIds.add(pool.id);
        poolList.add(pool);
        write(listener, ref("pool/" + pool.id).setValue(pool.getNewDataMap()),
                set("club/" + club.id + "/poolIds/" + pool.id, pool.id), set("club/" + club.id + "/clubCoins", club.clubCoins));
        // Every player except the creator is notified, without waiting for the writes.
        for (String uid : club.playerIds)
            if (!uid.equals(user.uid))
                TormevanNotificationModel.getInstance().sendPoolCreatedNotification(context, uid, pool.id);
    }

    public void postBet(Pool pool, Match match, String winner, FirebaseDatabaseListener listener) {
        // The key comes from the pool's bets node, so the same id is used locally and in storage.
        Bet bet = new Bet(ref("pool/" + pool.id + "/bets").push().getKey());
        bet.uid = user.uid;
        bet.matchId = match.id;
        bet.leagueId = match.leagueId;
        bet.seasonId = match.seasonId;
        bet.teamA = match.teamA;
        bet.teamB = match.teamB;
        bet.winner = winner;
        bet.matchStartDate = match.start;
        // The time the bet is placed, from the server-corrected clock; matchStartDate is copied
        // from the match.
        bet.startDate = Utils.getCurTime();
        pool.bets.add(bet);
        write(listener, ref("pool/" + pool.id + "/bets/" + bet.id).setValue(bet.getNewDataMap()));
    }

    public void updateBetWinner(Pool pool, Bet bet, String winner, FirebaseDatabaseListener listener) {
        bet.winner = winner;
        write(listener, set("pool/" + pool.id + "/bets/" + bet.id + "/winner", winner));
    }

    // transactions

    public void postTransaction(Context context, Transaction transaction, FirebaseDatabaseListener listener) {
        postTransaction(context, transaction, user.uid, listener);
    }

    // Files the transaction in the history of the given user.
    public void postTransaction(Context context, Transaction transaction, String uid, FirebaseDatabaseListener listener) {
        // The key is made under the target user's node. Only a transaction for the signed-in user
        // enters transactionList, which holds that user's history.
        transaction.id = ref("transaction/" + uid).push().getKey();
        transaction.timestamp = Utils.getCurTime();
        if (uid.equals(user.uid)) transactionList.add(transaction);
        write(listener, ref("transaction/" + uid + "/" + transaction.id).setValue(transaction.getNewDataMap()));
    }

    // helpers

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    private static Task<Void> set(String path, Object value) {
        // A null value removes the child; this is how pending entries, players and club fields are
        // cleared.
        return value == null ? ref(path).removeValue() : ref(path).setValue(value);
    }

    private Task<Void> setUserClub(String uid, String clubId, String clubName) {
        // Updates both the copy in userList and user when uid is the signed-in account, since the
        // two may be separate objects.
        for (User u : new User[]{getUser(uid), uid.equals(user.uid) ? user : null}) {
            if (u == null) continue;
            u.clubId = clubId;
            u.clubName = clubName;
        }
        // Returns one task for both fields, so write can wait on it along with the other tasks.
        return Tasks.whenAll(set("user/" + uid + "/clubId", clubId), set("user/" + uid + "/clubName", clubName));
    }

    // Reports the end of all the writes to the listener, if any.
    private static void write(final FirebaseDatabaseListener listener, Task<?>... tasks) {
        // whenAll fails if any task fails, and the listener is called once for the whole group.
        Tasks.whenAll(tasks).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The writes still run when no listener is given; only the report is skipped.
                if (listener == null) return;
                if (task.isSuccessful()) {
                    listener.onSuccess();
                    return;
                }
                // Strips ExecutionException wrappers so that the reported error carries the
                // underlying cause.
                Exception e = task.getException();
                while (e instanceof ExecutionException && e.getCause() instanceof Exception) e = (Exception) e.getCause();
                listener.onFailure(DatabaseError.fromException(e));
            }
        });
    }

    private static void load(final String path, final ArrayList list, final FirebaseDatabaseListener listener) {
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The first path segment picks the parser; "transaction/abc" is parsed as
                // "transaction".
                fill(path.split("/")[0], list, snapshot);
                listener.onSuccess();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onFailure(error);
            }
        });
    }

    // Rebuilds the list from the children of a node; kind is the node's root name.
    private static void fill(String kind, ArrayList list, DataSnapshot snapshot) {
        // Clearing first means a node with no children leaves the list empty, and holders of the
        // list see the new contents.
        list.clear();
        for (DataSnapshot child : snapshot.getChildren()) {
            Object value = child.getValue();
            // A child whose value is not a map is passed to the parser as null.
            HashMap<String, Object> map = value instanceof HashMap ? (HashMap<String, Object>) value : null;
            switch (kind) {
                case "user": list.add(User.fromMap(map)); break;
                case "team": list.add(Team.fromMap(map)); break;
                case "season": list.add(Season.fromMap(map)); break;
                case "match": list.add(new Match(map)); break;
                case "club": list.add(Club.fromMap(map)); break;
                case "league": list.add(League.fromMap(map)); break;
                // The global pool under pool/global is skipped here, because getGlobalPool serves
                // it.
                case "pool": if (!"global".equals(child.getKey())) list.add(Pool.fromMap(map)); break;
                case "bet": list.add(Bet.fromMap(map)); break;
                case "transaction": list.add(Transaction.fromMap(map)); break;
                case "tutorial": list.add(Tutorial.fromMap(map)); break;
                // Other kinds, such as category, keep a String value as it is and otherwise store
                // the child key.
                default: list.add(value instanceof String ? value : child.getKey());
            }
        }
    }

    // Copies a picked photo into the app's files, where Picasso loads it again by its file:// uri.
    private static String keepPhoto(Context context, Uri uri) throws IOException {
        // Each call creates a new uniquely named file, so earlier photos are kept.
        File file = File.createTempFile("photo", ".jpg", context.getFilesDir());
        // try-with-resources closes the input stream even if the copy fails.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target file, and Files.copy would otherwise refuse it.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return Uri.fromFile(file).toString();
    }
}
