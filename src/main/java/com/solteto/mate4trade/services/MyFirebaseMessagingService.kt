package com.solteto.mate4trade.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solteto.mate4trade.R
import com.solteto.mate4trade.activities.MainActivity

/**
 * Firebase Messenging Service for use by Mate4Trade
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Incremented per message and used as both the notification id and the PendingIntent
         * request code, so each push gets its own notification and its own intent extras. Kept for
         * the process, as the service is created again for each message.
         */
        var notificationID = 0
    }
    private val TAG: String = "Push Message"

    /**
     * A stored "type" of 2, or no stored value since 2 is the default, sets "redirect" to true
     * synchronously each time the service is created.
     */
    override fun onCreate() {
        super.onCreate()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val type = prefs.getInt("type",2)
        if (type == 2){
            prefs.edit().putBoolean("redirect",true).commit()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, remoteMessage.toString())

        notificationID++

        //Extract Message Data
        remoteMessage.notification?.let {
            val id = it.title
            val message = it.body
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            // Any type other than 1, including the default 2, takes the tappable-notification path
            // below.
            val type = prefs.getInt("type", 2)

            if (type != 1) {
                //Open Up the Message
                val intent = Intent(this, MainActivity::class.java)
                val bundle = Bundle()
                intent.putExtra("id", id)
                intent.putExtra("isClickable", true)
                intent.putExtra("dd", bundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

                // The distinct request code keeps FLAG_UPDATE_CURRENT from overwriting an earlier
                // notification's "id" extra.
                val pendingIntent = PendingIntent.getActivity(
                    this, notificationID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                val channelId = "1"
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val notificationBuilder =
                    NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_noti_icon)
                        .setContentTitle(id)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)

                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                //Setup Notification Manager for Oreo + only
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel =
                        NotificationChannel(channelId, "mate4trade", NotificationManager.IMPORTANCE_DEFAULT)
                    notificationManager.createNotificationChannel(channel)
                }

                notificationManager.notify(notificationID, notificationBuilder.build())
                val intent2 = Intent("PushNotification");
                intent2.putExtra("id", id);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent2);
            } else {
                // This path has no content intent, so tapping only dismisses it, and the fixed id
                // 0 makes each new message replace the previous one.
                val notification = NotificationCompat.Builder(applicationContext)
                    .setContentTitle(id)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_noti_icon)
                    .setChannelId("mate4trade")
                    .setAutoCancel(true)
                    .build()

                // Setup the channel this notification is posted to, for Oreo + only
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .createNotificationChannel(NotificationChannel("mate4trade", "mate4trade", NotificationManager.IMPORTANCE_DEFAULT))
                }
                val notificationManager2 = NotificationManagerCompat.from(applicationContext)
                notificationManager2.notify(0, notification);
                // Both paths broadcast the notification title as "id" so in-app listeners can
                // react while the app is open.
                val intent2 = Intent("PushNotification");
                intent2.putExtra("id", id);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent2);
            }
        }
    }
}
