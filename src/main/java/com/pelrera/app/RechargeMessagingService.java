/*
 * Firebase messaging entry point that hands new tokens and data-message fields to
 * FirebaseRecharge.
 */
package com.pelrera.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class RechargeMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token){FirebaseRecharge.rememberToken(this,token);}
    @Override public void onMessageReceived(RemoteMessage message){Map<String,String> data=message.getData();
        // Keys missing from the data map reach FirebaseRecharge.receive as null.
        FirebaseRecharge.receive(this,data.get("type"),data.get("actorId"),data.get("installationId"),data.get("noticeId"));}
}
