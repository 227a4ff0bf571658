// Replacement for the app's cloud functions and for the push service (legacy send endpoint), written
// for this project: a loopback HTTP server that computes each answer from the database replacement's
// data and keeps the push messages it receives.
package com.tormevan.betpool.stub;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormevan.betpool.Utils;
import com.tormevan.betpool.data.main.Bet;
import com.tormevan.betpool.data.main.Match;
import com.tormevan.betpool.data.main.Pool;
import com.tormevan.betpool.data.main.Season;
import com.tormevan.betpool.data.others.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CloudFunctions {
    private static HttpServer server;
    private static final List<JSONObject> pushes = new ArrayList<>();

    /** Starts the server once on 127.0.0.1 and points the setting betpool.server at it. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", CloudFunctions::handle);
            // The server's threads inherit this daemon thread's kind, so they never keep the JVM up.
            Thread t = new Thread(server::start);
            t.setDaemon(true);
            t.start();
            t.join();
            System.setProperty("betpool.server", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        return System.getProperty("betpool.server");
    }

    /** The JSON bodies posted to the push endpoint so far, oldest first. */
    public static List<JSONObject> getReceivedPushes() {
        synchronized (pushes) {
            return new ArrayList<>(pushes);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String answer;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String name = ex.getRequestURI().getPath().substring(ex.getRequestURI().getPath().lastIndexOf('/') + 1);
            Map<String, String> q = params("POST".equals(ex.getRequestMethod()) ? body : ex.getRequestURI().getRawQuery());
            Object result = null;
            switch (name) {
                case "send": {
                    synchronized (pushes) {
                        pushes.add(new JSONObject(body));
                    }
                    break;
                }
                case "poolLeaderboardRequest": {
                    Pool p = pool(q.get("poolId"));
                    JSONArray a = new JSONArray();
                    int week = q.containsKey("weekNum") ? Integer.parseInt(q.get("weekNum")) : 0;
                    for (Map.Entry<String, Integer> e : points(p, season(p), matches(), week).entrySet())
                        a.put(new JSONObject().put("uid", e.getKey()).put("point", e.getValue()));
                    result = a;
                    break;
                }
                case "poolDetails": {
                    Pool p = pool(q.get("poolId"));
                    Season s = season(p);
                    Map<String, Match> ms = matches();
                    String uid = q.get("userId");
                    long now = Utils.getCurTime();
                    Map<String, Integer> all = points(p, s, ms, 0);
                    int won = 0;
                    for (int w = 1; w < week(s, now); w++) {
                        Map<String, Integer> wp = points(p, s, ms, w);
                        int top = wp.isEmpty() ? 0 : Collections.max(wp.values());
                        if (top > 0 && wp.getOrDefault(uid, 0) == top)
                            won++;
                    }
                    result = new JSONObject().put("totalPoint", all.getOrDefault(uid, 0)).put("overallRank", rank(all, uid))
                            .put("curWeekRank", rank(points(p, s, ms, s == null ? 0 : week(s, Math.min(now, s.end))), uid))
                            .put("totalWeekWon", won);
                    break;
                }
                case "poolFinishRequest": {
                    String id = q.get("poolId");
                    Pool p = pool(id);
                    if (p.finished || !q.get("owner").equals(db().readValue("club/" + p.clubId + "/owner")))
                        throw new IllegalStateException("The pool is finished or not the owner's");
                    Map<String, Integer> pts = points(p, null, matches(), 0);
                    List<String> ranked = new ArrayList<>(pts.keySet());
                    ranked.sort((a, b) -> pts.get(b) - pts.get(a));
                    int[] coins = {p.winnerCoin1, p.winnerCoin2, p.winnerCoin3};
                    String[] notes = {Transaction.NOTE_POOL_PRIZE_WINNER_1, Transaction.NOTE_POOL_PRIZE_WINNER_2, Transaction.NOTE_POOL_PRIZE_WINNER_3};
                    for (int i = 0; i < 3 && i < ranked.size() && pts.get(ranked.get(i)) > 0; i++) {
                        String uid = ranked.get(i);
                        Pool.WinnerRecord w = new Pool.WinnerRecord();
                        w.winnerId = uid;
                        w.rank = i + 1;
                        w.point = pts.get(uid);
                        w.amount = coins[i];
                        db().writeValue("pool/" + id + "/winners/" + uid, w.getDataMap());
                        db().writeValue("pool/" + id + "/winner" + w.rank, uid);
                        String coinPath = "club/" + p.clubId + "/coinsMap/" + uid;
                        Object had = db().readValue(coinPath);
                        db().writeValue(coinPath, (had == null ? 0 : ((Number) had).longValue()) + w.amount);
                        Transaction t = Transaction.getPoolPrizeTransaction(id, uid, w.amount, notes[i]);
                        t.id = db().getReference("transaction").child(uid).push().getKey();
                        t.timestamp = Utils.getCurTime();
                        db().writeValue("transaction/" + uid + "/" + t.id, t.getDataMap());
                    }
                    db().writeValue("pool/" + id + "/finished", true);
                    break;
                }
                case "betStatistics": {
                    String team = q.get("teamId"), league = q.get("leagueId");
                    Map<String, Match> ms = matches();
                    Map<String, int[]> m = new TreeMap<>();
                    for (Bet b : allBets())
                        if ((team == null || team.equals(b.teamA) || team.equals(b.teamB)) && (league == null || league.equals(b.leagueId)))
                            count(m, b.uid, outcome(b, ms));
                    result = statistics(m);
                    break;
                }
                case "betStatisticsSingle":
                case "teamStatistics":
                case "leaguesStatistics":
                case "sportStatistics": {
                    String uid = q.get("userId");
                    Map<String, Match> ms = matches();
                    Map<String, int[]> m = new TreeMap<>();
                    for (Bet b : allBets()) {
                        if (!uid.equals(b.uid))
                            continue;
                        int o = outcome(b, ms);
                        if (name.equals("betStatisticsSingle"))
                            count(m, uid, o);
                        else if (name.equals("teamStatistics")) {
                            count(m, b.teamA, o);
                            count(m, b.teamB, o);
                        } else
                            count(m, name.equals("leaguesStatistics") ? b.leagueId : (String) db().readValue("league/" + b.leagueId + "/category"), o);
                    }
                    if (name.equals("betStatisticsSingle")) {
                        m.putIfAbsent(uid, new int[3]);
                        result = statistics(m).getJSONObject(0);
                    } else
                        result = statistics(m);
                    break;
                }
                default:
                    code = 404;
            }
            answer = new JSONObject().put("success", code == 200).putOpt("result", result).toString();
        } catch (Exception e) {
            code = 400;
            answer = "{\"success\":false,\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        reply(ex, code, answer);
    }

    private static void reply(HttpExchange ex, int code, String answer) throws IOException {
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null)
            for (String kv : query.split("&"))
                if (kv.indexOf('=') > 0)
                    m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return m;
    }

    private static FirebaseDatabase db() {
        return FirebaseDatabase.getInstance();
    }

    @SuppressWarnings("unchecked")
    private static Pool pool(String id) {
        return Pool.fromMap((HashMap<String, Object>) db().readValue("pool/" + id));
    }

    @SuppressWarnings("unchecked")
    private static Season season(Pool p) {
        HashMap<String, Object> s = (HashMap<String, Object>) db().readValue("season/" + p.seasonId);
        return s == null ? null : Season.fromMap(s);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Match> matches() {
        Map<String, Match> r = new HashMap<>();
        Object all = db().readValue("match");
        if (all != null)
            for (Map.Entry<String, Object> e : ((Map<String, Object>) all).entrySet())
                r.put(e.getKey(), new Match((HashMap<String, Object>) e.getValue()));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static List<Bet> allBets() {
        List<Bet> r = new ArrayList<>();
        Object pools = db().readValue("pool");
        if (pools != null)
            for (Object p : ((Map<String, Object>) pools).values()) {
                Object bets = ((Map<String, Object>) p).get("bets");
                if (bets != null)
                    for (Object b : ((Map<String, Object>) bets).values())
                        r.add(Bet.fromMap((HashMap<String, Object>) b));
            }
        return r;
    }

    // 1 won, 0 lost, -1 while its match has no winner.
    private static int outcome(Bet b, Map<String, Match> ms) {
        Match m = ms.get(b.matchId);
        return m == null || m.winner == null ? -1 : m.winner.equals(b.winner) ? 1 : 0;
    }

    // The pool's season week of a time, counted as Pool.getCurWeek(matchTime) counts it.
    private static int week(Season s, long time) {
        return s == null ? 0 : (int) ((weekStart(time) - weekStart(s.start)) / 604800000) + 1;
    }

    private static long weekStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.clear(Calendar.MINUTE);
        c.clear(Calendar.SECOND);
        c.clear(Calendar.MILLISECOND);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return c.getTimeInMillis();
    }

    // Won bets per user of the pool, in the given season week or, for week 0, the whole season.
    private static Map<String, Integer> points(Pool p, Season s, Map<String, Match> ms, int week) {
        Map<String, Integer> r = new TreeMap<>();
        for (String uid : p.users)
            r.put(uid, 0);
        for (Bet b : p.bets)
            if (outcome(b, ms) == 1 && (week == 0 || week(s, ms.get(b.matchId).start) == week))
                r.merge(b.uid, 1, Integer::sum);
        return r;
    }

    private static int rank(Map<String, Integer> points, String uid) {
        int mine = points.getOrDefault(uid, 0), rank = 1;
        for (int v : points.values())
            if (v > mine)
                rank++;
        return rank;
    }

    private static void count(Map<String, int[]> m, String key, int o) {
        if (key == null)
            return;
        int[] c = m.computeIfAbsent(key, k -> new int[3]);
        if (o >= 0)
            c[1 - o]++;
        c[2]++;
    }

    private static JSONArray statistics(Map<String, int[]> m) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, int[]> e : m.entrySet())
            a.put(new JSONObject().put("result", new JSONObject().put("uid", e.getKey())
                    .put("win", e.getValue()[0]).put("lose", e.getValue()[1]).put("total", e.getValue()[2])));
        return a;
    }
}
