/*
 * Holds one received push as kept in the in-app list: title, body, time in milliseconds, read flag
 * and message id.
 */
package com.allevio.clientportal

data class StoredNotification(
    val title: String,
    val body: String,
    val timestampMs: Long,
    val read: Boolean,
    val msgId: String
)
