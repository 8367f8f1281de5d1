/*
 * Runs for each arriving push message and relays it over EventBus. The Intent is only built and
 * posted, never started, so the subscriber to NotificationRecievedEvent decides what happens next.
 */
package com.sytato.stppalma;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

// hands each push message's data to MainActivity as the extras of an Intent
public class SytatoMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        // Every data pair becomes a String extra. A message with no data still posts an Intent,
        // just one with no extras.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        EventBus.getDefault().post(new NotificationRecievedEvent(intent));
    }
}
