/*
 * Builds and posts a single notification that opens a URL when tapped, with optional images
 * fetched through BitmapLoader. On Android O and later it first registers the silent TorneZa
 * channel that the builder posts to. It then assembles the builder, adds a big-picture style when
 * either image argument is given, and posts under a fixed id.
 */
package com.torneza

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationShower {
    private fun loadLargeIcon(url: String?, builder: NotificationCompat.Builder) {
        if (url != null && url.isNotEmpty()) {
            val bitmap: Bitmap? = BitmapLoader().loadBitmap(url)
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
            }
        }
    }

    fun showNotification(context: Context, title: String, description: String, url: String, largeIcon: String?, bigPicture: String?) {
        // Channels exist only from API 26 on, and the channel id here must match the one given to
        // the builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "News"
            val descriptionText = ""
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("TorneZa", name, importance)
            channel.description = descriptionText

            channel.setSound(null, null)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)

        val builder = NotificationCompat.Builder(context, "TorneZa")
        builder.setContentTitle(title)
        builder.setContentText(description)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setAutoCancel(true)
        builder.setOngoing(true)

        builder.setContentIntent(pendingIntent)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)

        // Image loads run synchronously on the calling thread, so this call blocks for each
        // download.
        this.loadLargeIcon(largeIcon, builder)

        // The style is added when either argument is non-null, even if it is empty. Empty strings
        // skip loading, and a failed load passes null to the style.
        if (bigPicture != null || largeIcon != null) {
            val style = NotificationCompat.BigPictureStyle()

            if (bigPicture != null && bigPicture.isNotEmpty()) {
                style.bigPicture(BitmapLoader().loadBitmap(bigPicture))
            }

            if (largeIcon != null && largeIcon.isNotEmpty()) {
                style.bigLargeIcon(BitmapLoader().loadBitmap(largeIcon))
            }

            style.setBigContentTitle(title)
            style.setSummaryText(description)
            builder.setStyle(style)
        }

        val notificationManager = NotificationManagerCompat.from(context)
        // The fixed id 10 means each call replaces the notification shown before it instead of
        // adding another.
        notificationManager.notify(10, builder.build())
    }
}
