/*
 * Handles an alarm broadcast by logging it and posting a silent, low-priority notification whose
 * text is the current time in milliseconds. On Android O and later a channel is registered first,
 * and the builder targets it through the same id string.
 */
package com.torneza.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.torneza.R
import com.torneza.logMessage

class DailyAlarmReceiver:BroadcastReceiver() {
    private fun showNotification(context: Context, message:String){
        // Creating a channel whose id already exists does not reset its importance, so this can
        // run on every alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "Torneza channel"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(channelId, "Alarm Manager", importance)
            mChannel.description = "This is Alarm Manager"
            mChannel.setSound(null,null)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.createNotificationChannel(mChannel)

        }


        // A fixed id makes each alarm replace the previous notification rather than add another.
        val notifyId = 68


        val builder = NotificationCompat.Builder(
            context,
            "Torneza channel"
        )
        builder.setContentText(message)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setAutoCancel(true)
        // Ongoing keeps the user from swiping the notification away.
        builder.setOngoing(true)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)



        NotificationManagerCompat.from(context).notify(notifyId, builder.build())

    }


    override fun onReceive(context: Context, intent: Intent?) {
        logMessage("DailyAlarmReceiver daily start")
        showNotification(context, System.currentTimeMillis().toString())
    }


}
