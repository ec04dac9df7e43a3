package com.tormetia.leader.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tormetia.leader.managers.NotificationsManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called if the registration token is updated. Nothing is done with it here.
     */
    @Override
    public void onNewToken(String token) {
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            scheduleJob();
        }

        // This is checked independently of the data payload, so a message carrying both runs both
        // branches. Only the title and body are passed on, with the other two arguments null.
        RemoteMessage.Notification n = message.getNotification();
        if (n != null) {
            NotificationsManager.sendNotification(this, null, n.getTitle(), n.getBody(), null);
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
    }

}
