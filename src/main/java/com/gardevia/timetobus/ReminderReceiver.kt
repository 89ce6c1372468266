/*
 * On each broadcast, makes sure a high-importance channel exists, then posts one auto-cancelling
 * notification. Its text carries the reminderTime extra that the alarm intent was given.
 */
package com.gardevia.timetobus

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Woken by the alarm that DialogReminder sets: posts the reminder notification.
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel that already exists does not duplicate it, so repeating this on every
        // alarm still leaves a single channel.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("Напоминания об автобусе")
                .build()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notifications_active_24px)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Автобус отправляется в ${intent.getStringExtra("reminderTime")}")
            .setAutoCancel(true)
            .build()
        // The fixed id makes a later reminder replace an earlier notification that is still shown,
        // instead of stacking beside it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        /**
         * Changing this string creates a new channel, and the old one stays on the device with the
         * user's settings.
         */
        const val CHANNEL_ID = "reminder_channel"
        private const val NOTIFICATION_ID = 1
    }
}
