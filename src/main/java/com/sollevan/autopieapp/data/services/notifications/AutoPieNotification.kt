/*
 * Posts per-run result notifications and builds the ongoing notification for the running service.
 * Both channels are created in init, before any notification can be built, because on Android 8
 * and later a notification whose channel doesn't exist is not shown. sendNotification wraps an
 * OutputViewerActivity intent carrying the log path and command name in a PendingIntent. It uses
 * the process id both as the request code and as the notification id, and a missing permission is
 * only logged.
 */
package com.sollevan.autopieapp.data.services.notifications

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.sollevan.OutputViewerActivity
import com.sollevan.R
import com.sollevan.autopieapp.data.CommandModel
import com.sollevan.autopieapp.data.preferences.AutoPieConfigPathProvider
import timber.log.Timber

/**
 * Command notifications. Tapping one opens the run's log in OutputViewerActivity.
 */
class AutoPieNotification(
    private val application: Application,
    private val configPathProvider: AutoPieConfigPathProvider,
) {
    private val manager = NotificationManagerCompat.from(application)

    init {
        createChannels()
    }

    private fun createChannels() {
        // Channels exist only from API 26; below it, NotificationCompat ignores the channel ids
        // given to the builders.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val system = application.getSystemService(NotificationManager::class.java) ?: return
        system.createNotificationChannel(
            NotificationChannel(COMMANDS_CHANNEL_ID, "Commands", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Results of commands" }
        )
        // Low importance makes the running notification silent.
        system.createNotificationChannel(
            NotificationChannel(RUNNING_CHANNEL_ID, "Running commands", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Shown while commands run" }
        )
    }

    /**
     * One notification per process id, so each step of a multi-stage command replaces the last.
     */
    fun sendNotification(
        title: String,
        body: String,
        card: CommandModel,
        filePath: String,
        processId: Int,
        multistage: Boolean,
    ) {
        val intent = Intent(application, OutputViewerActivity::class.java)
            .putExtra("logFile", filePath)
            .putExtra("commandName", card.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The process id as request code gives each run its own PendingIntent; with a shared code,
        // FLAG_UPDATE_CURRENT would rewrite the extras of other runs' notifications.
        // FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            application,
            processId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // For multistage runs, setOnlyAlertOnce keeps later steps posted under the same id from
        // sounding again.
        val notification = NotificationCompat.Builder(application, COMMANDS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(multistage)
            .build()
        // A SecurityException is logged and the notification dropped, so a run never fails over
        // notification permission.
        try {
            manager.notify(processId, notification)
        } catch (e: SecurityException) {
            Timber.w(e, "Notification permission missing")
        }
    }

    /** The notification a running ForegroundService shows. */
    fun foregroundNotification(text: String): Notification =
        NotificationCompat.Builder(application, RUNNING_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Running command")
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

    companion object {
        const val COMMANDS_CHANNEL_ID = "autopie_commands"
        const val RUNNING_CHANNEL_ID = "autopie_running"
        // Notifications are keyed by id, not by channel, so this id shares its key space with the
        // process ids sendNotification posts under.
        const val FOREGROUND_NOTIFICATION_ID = 1
    }
}
