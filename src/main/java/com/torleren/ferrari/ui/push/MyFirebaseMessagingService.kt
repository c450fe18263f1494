/*
 * Receives Firebase Cloud Messaging pushes and passes each one that carries a notification payload
 * to AnalyticsTracker.handleMessage, with this service as the context. Creation of the service is
 * logged at error level, and a new token only reaches the superclass.
 */
package com.torleren.ferrari.ui.push

import analytics.AnalyticsTracker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import logging.AppLogger

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        AppLogger.e("MyFirebaseMsgService", "onCreate")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Messages whose notification is null are dropped here and never reach the analytics tracker.
        if (remoteMessage.notification == null) return else handleMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    private fun handleMessage(message: RemoteMessage?) {
        AnalyticsTracker.handleMessage(this, message)
    }

    companion object

}
