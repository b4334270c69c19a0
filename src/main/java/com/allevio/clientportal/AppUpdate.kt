/*
 * Holds a release's version name, version code, notes and download URL.
 */
package com.allevio.clientportal

data class AppUpdate(
    val versionName: String,
    val versionCode: Int,
    val notes: String,
    val downloadUrl: String
)
