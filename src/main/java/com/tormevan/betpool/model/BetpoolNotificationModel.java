/*
 * Keeps one lazily created shared instance; clearInstance drops it so the next getInstance builds
 * a new one.
 */
package com.tormevan.betpool.model;

import android.content.Context;

public class BetpoolNotificationModel {

    // instance control
    private static BetpoolNotificationModel sInstance;
    public static BetpoolNotificationModel getInstance(){
        if(sInstance == null){
            sInstance = new BetpoolNotificationModel();
        }
        return sInstance;
    }
    public static void clearInstance(){ sInstance = null; }

    // functions for notification; chat notifications are currently not sent
    public void sendChatNotification(Context context, final String target, final String dialogId, final String text){
    }
}
