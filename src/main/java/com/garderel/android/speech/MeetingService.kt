/*
 * Runs a foreground service whose notification and declared foreground types follow a process-wide
 * set of active mode strings. Callers go through the companion's start and stop, which change the
 * set under its lock and then start, refresh or stop the service. Each delivered start command
 * takes a snapshot of the set and rebuilds the notification from it. Start adds its mode before
 * asking for the service, so the next command always sees it.
 */
package com.garderel.android.speech

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.garderel.android.MainActivity
import com.garderel.shared.speech.SpeechBridge

/**
 * Foreground service that keeps the app — and the microphone — running while a
 * recording or transcription is in progress.
 *
 * The UI starts/stops a meeting through [start]/[stop], which track active modes so
 * one mode can finish without tearing down work started by another.
 */
class MeetingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Copying under the same lock the companion uses keeps modes fixed while the notification
        // is built, even if another thread calls start or stop meanwhile.
        val modes = synchronized(activeModes) { activeModes.toSet() }
        // An empty set means stop removed the last mode, or a refused start rolled its mode back,
        // before this command arrived.
        if (modes.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        val labels = SpeechBridge.notificationLabels()
        // Recording wins for title and text: with both modes active, the recording labels are
        // shown.
        val recording = MODE_RECORDING in modes

        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, labels.channel, NotificationManager.IMPORTANCE_LOW)
            )
        }

        // Tapping the notification brings an existing MainActivity to the front rather than
        // stacking a new one.
        val openApp = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_OPEN_RECORDING, true)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(if (recording) labels.recording else labels.transcribing)
            .setContentText(if (recording) labels.audioLocal else labels.transcriptPending)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    openApp,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()

        // For example, both modes give MICROPHONE or DATA_SYNC, and transcribing alone gives only
        // DATA_SYNC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declare only the capabilities actually in use.
            val type = (if (recording) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
                (if (MODE_TRANSCRIBING in modes) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The set lives only in memory, so a service recreated after the process dies would find
        // it empty.
        return START_NOT_STICKY
    }

    companion object {
        const val EXTRA_OPEN_RECORDING = "open_recording"
        const val MODE_RECORDING = "recording"
        const val MODE_TRANSCRIBING = "transcribing"

        private const val CHANNEL_ID = "meetings"
        private const val NOTIFICATION_ID = 4711
        /**
         * Shared by the companion and every service instance and guarded by synchronizing on
         * itself. Being a set, two starts of one mode leave one entry, which a single stop
         * removes.
         */
        private val activeModes = mutableSetOf<String>()

        fun start(context: Context, mode: String) {
            synchronized(activeModes) { activeModes.add(mode) }
            try {
                ContextCompat.startForegroundService(context, Intent(context, MeetingService::class.java))
            } catch (e: Exception) {
                // Starting a foreground service can be refused. Don't leave a stale
                // "active" mode behind; let the caller handle the failure instead.
                synchronized(activeModes) { activeModes.remove(mode) }
                throw e
            }
        }

        fun stop(context: Context, mode: String) {
            val shouldStop: Boolean
            synchronized(activeModes) {
                activeModes.remove(mode)
                // Deciding inside the lock keeps the emptiness check consistent with the removal.
                shouldStop = activeModes.isEmpty()
            }
            if (shouldStop) {
                context.stopService(Intent(context, MeetingService::class.java))
            } else {
                // Other modes remain, so a fresh start command makes onStartCommand rebuild the
                // notification and foreground type without the removed mode.
                context.startService(Intent(context, MeetingService::class.java))
            }
        }
    }
}
