/*
 * Builds the service addresses once and wraps each backend call in a fire-and-forget HTTP request.
 * Every call method creates its own AsyncHttpClient, fills RequestParams with the given ids, and
 * passes the caller's JsonHttpResponseHandler, which receives the reply later. The boolean
 * returned only says whether the request was queued without throwing; server replies and errors
 * reach the caller only through the handler. The address constants are fixed when the class loads,
 * so the betpool.server property has to be set before API is first used.
 */
package com.tormevan.betpool.model;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class API{
    public final static String GET_POOL_POINTS = url("https://cloud-functions.example/poolLeaderboardRequest");
    public final static String GET_BET_STATISTICS = url("https://cloud-functions.example/betStatistics");
    public final static String GET_BET_STATISTICS_SINGLE = url("https://cloud-functions.example/betStatisticsSingle");
    public final static String GET_TEAM_STATISTICS = url("https://cloud-functions.example/teamStatistics");
    public final static String GET_LEAGUE_STATISTICS = url("https://cloud-functions.example/leaguesStatistics");
    public final static String GET_SPORT_STATISTICS = url("https://cloud-functions.example/sportStatistics");
    public final static String POST_POOL_FINISHED = url("https://cloud-functions.example/poolFinishRequest");
    public final static String GET_POOL_DETAILS = url("https://cloud-functions.example/poolDetails");

    // The setting betpool.server (e.g. http://127.0.0.1:8080), when set, replaces the base of a service address.
    static String url(String u){
        String server = System.getProperty("betpool.server");
        return server == null ? u : server + u.substring(u.indexOf('/', 8));
    }

    /**
     * Asks for a pool's leaderboard. weekNum is added only when week is above zero, so week 3
     * sends poolId and weekNum=3, while 0 or a negative week sends poolId alone.
     */
    public static boolean getPoolPoints(Context c, String poolId, int week, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("poolId",poolId);
            if (week > 0) params.put("weekNum", week);
            client.get(c,GET_POOL_POINTS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both filters are always sent on the same request, and this method does not check either one
     * for null.
     */
    public static boolean getBetStatistics(Context c, String teamId, String leagueId, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("teamId",teamId);
            params.put("leagueId",leagueId);
            client.get(c,GET_BET_STATISTICS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean getBetStatisticsSingle(Context c, String userId, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userId",userId);
            client.get(c,GET_BET_STATISTICS_SINGLE,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Team, league and sport statistics are requested the same way, keyed only by userId, and
     * differ only in the address they call.
     */
    public static boolean getTeamStatistics(Context c, String userId, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userId",userId);

            client.get(c,GET_TEAM_STATISTICS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    public static boolean getLeagueStatistics(Context c , String userId, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userId",userId);

            client.get(c,GET_LEAGUE_STATISTICS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static boolean getSportStatistics(Context c, String userId, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("userId",userId);
            client.get(c,GET_SPORT_STATISTICS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * This is the only POST here, with poolId and owner sent as form parameters. A true result
     * still does not mean the pool was marked finished.
     */
    public static boolean postPoolFinished(Context c, String poolId, String owner, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("poolId",poolId);
            params.put("owner",owner);
            client.post(c,POST_POOL_FINISHED,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Sends the requesting user's id as userId alongside poolId.
     */
    public static boolean getPoolDetails(Context c, String poolId,String uid, JsonHttpResponseHandler handler){
        try{
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("poolId",poolId);
            params.put("userId",uid);

            client.get(c,GET_POOL_DETAILS,params,handler);
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


}
