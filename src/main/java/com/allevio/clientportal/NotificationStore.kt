/*
 * Keeps the in-app notification history as a JSON array string under one SharedPreferences key,
 * with the newest entry first. Every operation reads the whole array, builds a new one and writes
 * it back with apply. There is no in-memory cache, so each call sees the last written state.
 * appendIfNew adds entries and skips repeats, and list maps entries to StoredNotification for
 * display. markAllRead, removeAt and clear rewrite or delete the saved array. Stored text that
 * cannot be parsed is treated as an empty history.
 */
package com.allevio.clientportal

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object NotificationStore {
    private const val PREFS = "allevio_push_store"
    private const val KEY_ITEMS = "items"
    /**
     * Cap on stored entries; appendIfNew drops the oldest entries beyond it.
     */
    private const val MAX_ITEMS = 100

    /**
     * Appends without a message id, so repeats are detected only by timestamp, title and body.
     */
    fun append(context: Context, title: String, body: String, timestampMs: Long = System.currentTimeMillis()) {
        appendIfNew(context, title, body, msgId = "", timestampMs = timestampMs)
    }

    fun appendIfNew(
        context: Context,
        title: String,
        body: String,
        msgId: String = "",
        timestampMs: Long = System.currentTimeMillis()
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = readArray(prefs.getString(KEY_ITEMS, null))
        val normalizedId = msgId.trim()

        // With a message id, only the id decides whether an entry is a repeat, and stored entries
        // without an id never match.
        if (normalizedId.isNotEmpty()) {
            var i = 0
            while (i < current.length()) {
                val existing = current.optJSONObject(i)
                if (existing?.optString("msg_id", "")?.trim() == normalizedId) {
                    return
                }
                i += 1
            }
        } else if (timestampMs > 0L) {
            // Without an id, a repeat needs the same timestamp, title and body. A timestamp of
            // zero or less skips the check, so the entry is always added.
            var i = 0
            while (i < current.length()) {
                val existing = current.optJSONObject(i)
                if (
                    existing != null &&
                    existing.optLong("", 0L) == timestampMs &&
                    existing.optString("title", "") == title &&
                    existing.optString("body", "") == body
                ) {
                    return
                }
                i += 1
            }
        }

        val newItem = JSONObject()
            .put("title", title)
            .put("body", body)
            .put("", timestampMs)
            .put("read", false)
        if (normalizedId.isNotEmpty()) {
            newItem.put("msg_id", normalizedId)
        }

        // The new entry goes first and older ones follow until MAX_ITEMS is reached. For example,
        // with 100 entries stored, the new entry plus the first 99 old ones are kept.
        val updated = JSONArray()
        updated.put(newItem)
        var i = 0
        while (i < current.length() && updated.length() < MAX_ITEMS) {
            updated.put(current.getJSONObject(i))
            i += 1
        }
        prefs.edit().putString(KEY_ITEMS, updated.toString()).apply()
    }

    fun list(context: Context): List<StoredNotification> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = readArray(prefs.getString(KEY_ITEMS, null))
        // Non-object entries are skipped, and missing fields get defaults, with a timestamp of 0
        // when none was stored.
        return (0 until array.length()).mapNotNull { idx ->
            val row = array.optJSONObject(idx) ?: return@mapNotNull null
            StoredNotification(
                title = row.optString("title", "Allevio"),
                body = row.optString("body", ""),
                timestampMs = row.optLong("", 0L),
                read = row.optBoolean("read", false),
                msgId = row.optString("msg_id", "")
            )
        }
    }

    /**
     * Reads and parses the whole store on each call.
     */
    fun unreadCount(context: Context): Int {
        return list(context).count { !it.read }
    }

    fun markAllRead(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = readArray(prefs.getString(KEY_ITEMS, null))
        if (current.length() == 0) return

        // Each entry is rebuilt with only the known fields and with read set to true. Non-object
        // entries are dropped from the rewritten array.
        val updated = JSONArray()
        var i = 0
        while (i < current.length()) {
            val item = current.optJSONObject(i)
            if (item != null) {
                val row = JSONObject()
                    .put("title", item.optString("title", "Allevio"))
                    .put("body", item.optString("body", ""))
                    .put("", item.optLong("", 0L))
                    .put("read", true)
                val msgId = item.optString("msg_id", "").trim()
                if (msgId.isNotEmpty()) {
                    row.put("msg_id", msgId)
                }
                updated.put(row)
            }
            i += 1
        }
        prefs.edit().putString(KEY_ITEMS, updated.toString()).apply()
    }

    /**
     * index is a position in the stored array, newest first. A negative or too-large index returns
     * false without writing anything.
     */
    fun removeAt(context: Context, index: Int): Boolean {
        if (index < 0) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = readArray(prefs.getString(KEY_ITEMS, null))
        if (index >= current.length()) return false

        val updated = JSONArray()
        var i = 0
        while (i < current.length()) {
            if (i != index) {
                updated.put(current.getJSONObject(i))
            }
            i += 1
        }
        prefs.edit().putString(KEY_ITEMS, updated.toString()).apply()
        return true
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ITEMS)
            .apply()
    }

    private fun readArray(raw: String?): JSONArray {
        // Null, blank or unparsable text yields an empty array, so callers never get an exception
        // from bad stored data.
        if (raw.isNullOrBlank()) return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Throwable) {
            JSONArray()
        }
    }
}
