/*
 * Receives Firebase push messages and turns each one into a stored history entry and, when the
 * user allows notifications, a system notification that opens MainActivity with extras asking it
 * to show notifications. onMessageReceived drives everything. It makes sure the channel exists,
 * takes the title and body from the notification block or the data payload, and drops repeats
 * using a rolling list of recent keys kept in private SharedPreferences. It then saves the message
 * through NotificationStore and builds and posts the notification. Token refreshes are handed to
 * PushTokenRegistrar. shouldSkipDuplicate and rememberMessage share the recent-key list and must
 * run in that order for a repeat to be caught.
 */
package com.allevio.clientportal

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AllevioFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // FCM calls this whenever it issues a new token, so the registrar sees every replacement
        // token.
        PushTokenRegistrar.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // On Android O and later a notification cannot be posted to a missing channel, so the
        // channel is created before anything else, even for the very first message.
        ensureChannel()

        // Each field prefers the notification block, then the data map, then a fixed fallback, so
        // a data-only message still shows text.
        val title = message.notification?.title ?: message.data["title"] ?: "Allevio"
        val body = message.notification?.body ?: message.data["body"] ?: "Yeni bildiriminiz var."

        val msgId = message.data["msg_id"].orEmpty().trim()
        // The timestamp arrives as a string in the data payload. A missing or non-numeric value
        // falls back to the receive time, but the raw string is kept so the intent can forward it
        // unchanged.
        val timestampRaw = message.data[""].orEmpty().trim()
        val timestampMs = timestampRaw.toLongOrNull() ?: System.currentTimeMillis()

        // A key already in the recent list means this message was handled before, so nothing is
        // stored or shown.
        if (shouldSkipDuplicate(msgId, timestampMs, title, body)) {
            return
        }
        rememberMessage(msgId, timestampMs, title, body)

        // Storing happens before the permission check, so the in-app list still gets the message
        // when system notifications are turned off.
        NotificationStore.appendIfNew(
            context = this,
            title = title,
            body = body,
            msgId = msgId,
            timestampMs = timestampMs
        )

        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            return
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = "OPEN_NOTIFICATIONS"
            putExtra("open_notifications", true)
            putExtra("title", title)
            putExtra("body", body)
            if (msgId.isNotEmpty()) {
                putExtra("msg_id", msgId)
            }
            if (timestampRaw.isNotEmpty()) {
                putExtra("", timestampRaw)
            }
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of
            // stacking a new one, and delivers this intent to it through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A per-message request code keeps the PendingIntents apart. With one shared code,
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications still in the
        // shade.
        val requestCode = notificationRequestCode(msgId, timestampMs)
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val iconRes = resolveNotificationIcon(message.data)
        val largeIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        val accentColor = ContextCompat.getColor(this, R.color.notification_accent)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setLargeIcon(largeIcon)
            .setColor(accentColor)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .apply {
                // Before Android O, sound and vibration come from these defaults. From O on, the
                // channel's settings apply instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    setDefaults(Notification.DEFAULT_ALL)
                }
            }
            .build()

        // notify can throw SecurityException when the notification permission is missing. It is
        // swallowed because the message is already stored.
        try {
            NotificationManagerCompat.from(this).notify(
                notificationId(msgId, timestampMs),
                notification
            )
        } catch (_: SecurityException) {
            // Bildirim izni yoksa store yine de guncel kalsin.
        }
    }

    /**
     * Reads the newline-separated key list written by rememberMessage and checks whether this
     * message's key is in it. A missing or empty list never matches.
     */
    private fun shouldSkipDuplicate(
        msgId: String,
        timestampMs: Long,
        title: String,
        body: String
    ): Boolean {
        val prefs = getSharedPreferences(PREFS_DEDUPE, MODE_PRIVATE)
        val cached = prefs.getString(KEY_RECENT_MSG_IDS, "") ?: ""
        val ids = cached.split('\n').filter { it.isNotBlank() }
        val key = dedupeKey(msgId, timestampMs, title, body)
        return ids.contains(key)
    }

    /**
     * Moves this key to the front of the list and trims from the end, so only the newest
     * MAX_RECENT_MSG_IDS keys survive. For example, with 40 keys stored, adding a new one drops
     * the oldest. Removing the key first keeps it from appearing twice.
     */
    private fun rememberMessage(msgId: String, timestampMs: Long, title: String, body: String) {
        val prefs = getSharedPreferences(PREFS_DEDUPE, MODE_PRIVATE)
        val ids = prefs.getString(KEY_RECENT_MSG_IDS, "").orEmpty()
            .split('\n')
            .filter { it.isNotBlank() }
            .toMutableList()

        val key = dedupeKey(msgId, timestampMs, title, body)
        ids.remove(key)
        ids.add(0, key)

        while (ids.size > MAX_RECENT_MSG_IDS) {
            ids.removeAt(ids.lastIndex)
        }

        prefs.edit().putString(KEY_RECENT_MSG_IDS, ids.joinToString("\n")).apply()
    }

    /**
     * The message id is the key when present. Otherwise timestamp, title and body together form
     * the key, so two messages with the same text but different timestamps are kept apart.
     */
    private fun dedupeKey(msgId: String, timestampMs: Long, title: String, body: String): String {
        return when {
            msgId.isNotEmpty() -> msgId
            timestampMs > 0L -> "$timestampMs|$title|$body"
            else -> "raw:$title|$body|${System.currentTimeMillis()}"
        }
    }

    /**
     * Masking the sign bit makes the hash a non-negative Int; for example, hashCode -5 becomes
     * 2147483643. The same msgId always maps to the same id, so a resent message replaces its own
     * notification rather than adding a second one.
     */
    private fun notificationId(msgId: String, timestampMs: Long): Int {
        val base = if (msgId.isNotEmpty()) msgId else timestampMs.toString()
        return (base.hashCode() and 0x7FFFFFFF)
    }

    /**
     * The result lies in 1001..101000; for example, id 123456 gives 1001 + 23456 = 24457.
     * Different ids can share a code.
     */
    private fun notificationRequestCode(msgId: String, timestampMs: Long): Int {
        return 1001 + (notificationId(msgId, timestampMs) % 100000)
    }

    /**
     * An explicit icon value wins over the type mapping even when it names no known icon. For
     * example, icon "x" with type "muhasebe_borc" still yields the default drawable.
     */
    private fun resolveNotificationIcon(data: Map<String, String>): Int {
        val iconKey = data["icon"]?.trim()?.lowercase()
            ?: data["type"]?.trim()?.lowercase()?.let(::typeToIconKey)
            ?: "default"

        return when (iconKey) {
            "borc" -> R.drawable.ic_notif_borc
            "tesekkur" -> R.drawable.ic_notif_tesekkur
            "dogum" -> R.drawable.ic_notif_dogum
            "ozel" -> R.drawable.ic_notif_ozel
            "kurum" -> R.drawable.ic_notif_kurum
            else -> R.drawable.ic_notif_default
        }
    }

    /**
     * Several types share one icon key, and any unlisted type maps to "default".
     */
    private fun typeToIconKey(type: String): String {
        return when (type) {
            "muhasebe_borc" -> "borc"
            "muhasebe_tesekkur" -> "tesekkur"
            "birthday_greeting", "birthday_greeting_auto" -> "dogum"
            "manual_ozel_gun" -> "ozel"
            "manual_notification", "due_reminder", "due_reminder_test" -> "kurum"
            else -> "default"
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        // A channel's sound and vibration are fixed once it exists, so an existing channel is left
        // alone, and edits to the settings below do not reach it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Muhasebe, kurum odemeleri ve diger musteri bildirimleri"
            enableVibration(true)
            vibrationPattern = longArrayOf()
            setSound(
                soundUri,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val PREFS_DEDUPE = "allevio_push_dedupe"
        private const val KEY_RECENT_MSG_IDS = "recent_msg_ids"
        /**
         * Upper bound on the recent-key list kept by rememberMessage.
         */
        private const val MAX_RECENT_MSG_IDS = 40
        /**
         * ensureChannel only creates a channel under this id when none exists, so changing the id
         * is the way to get new channel settings applied.
         */
        private const val CHANNEL_ID = "allevio_alerts_v2"
        private const val CHANNEL_NAME = "Allevio Bildirimler"
    }
}
