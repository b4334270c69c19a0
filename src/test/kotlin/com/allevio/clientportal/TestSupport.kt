package com.allevio.clientportal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

/** Runs the main looper until [done] holds: background work of the app posts its results there. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Checked before each round, so a condition that never holds fails the test after
        // timeoutMs instead of hanging it.
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs only tasks already posted; the pause gives background threads time to post
        // more.
        Thread.sleep(10)
    }
}

fun ActivityController<MainActivity>.webView(): WebView = get().findViewById(R.id.webView)

fun ActivityController<MainActivity>.webViewClient(): WebViewClient = shadowOf(webView()).webViewClient

/** The WebView finished loading [url], as it reports a page to the app. */
fun ActivityController<MainActivity>.pageFinished(url: String) {
    webViewClient().onPageFinished(webView(), url)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's part of an update: an internet connection and 400 MB free for the app's folders. */
fun deviceOnlineWithSpace(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    // 100,000 blocks of ShadowStatFs's 4096 bytes give about 409 MB total, free and available for
    // each folder.
    ShadowStatFs.registerStats(context.cacheDir, 100_000, 100_000, 100_000)
    ShadowStatFs.registerStats(context.filesDir, 100_000, 100_000, 100_000)
}
