/*
 * Builds and posts notifications. createNotificationBuilder first registers a channel for the
 * given id on Android O and later, then returns a preconfigured compat builder for that channel.
 * showNotification posts a finished notification through the system NotificationManager under a
 * tag and id pair.
 */
package com.velneria.accountbook.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.velneria.meirisheng.R

object NotificationHelper {

    /**
     * @param tag A string identifier for this notification.  May be `null`.
     * @param id An identifier for this notification.  The pair (tag, id) must be unique
     *   within your application.
     */
    @JvmStatic
    @JvmOverloads
    fun showNotification(context: Context, id: Int, notification: Notification, tag: String? = null) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(tag, id, notification)
    }

    /**
     * On API 26 and later, registers a channel whose name and importance depend on the id: "1"
     * gets the auto_backup label, "2" gets the background_tip label at low importance, and any
     * other id gets app_name at default importance. Below API 26 nothing is registered, and the id
     * is returned unchanged either way.
     */
    private fun createChannel(context: Context, channelId: String): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelName = context.getString(
                when (channelId) {
                    "1" -> R.string.auto_backup
                    "2" -> R.string.background_tip
                    else -> R.string.app_name
                }
            )

            val importance =
                when (channelId) {
                    "2" -> NotificationManager.IMPORTANCE_LOW
                    else -> NotificationManager.IMPORTANCE_DEFAULT
                }

            nm.createNotificationChannel(NotificationChannel(channelId, channelName, importance))
        }
        return channelId
    }

    @JvmStatic
    fun createNotificationBuilder(context: Context, channel: String): NotificationCompat.Builder {
        // On API 26 and later a notification needs an existing channel, so the channel is
        // registered before the builder that targets it is created.
        createChannel(context, channel)
        return NotificationCompat.Builder(context, channel).apply {
            setSmallIcon(R.mipmap.ic_launcher_round)
            setWhen(System.currentTimeMillis())
            // Ongoing marks the notification as one the user cannot swipe away.
            setOngoing(true)
            priority = NotificationCompat.PRIORITY_LOW
            setAutoCancel(true)
        }
    }
}
