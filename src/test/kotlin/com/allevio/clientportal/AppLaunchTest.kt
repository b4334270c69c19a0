/*
 * Checks under Robolectric that the launcher intent starts MainActivity ready for the portal. The
 * test expects the login page loaded, a JavaScript bridge registered and JavaScript and cookies
 * enabled. It also expects the app's user-agent suffix and a notification permission request.
 */
package com.allevio.clientportal

import android.Manifest
import android.webkit.CookieManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    @Test
    fun launcherIntentOpensCustomerLoginWithBridgeAndAsksForNotifications() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup() runs create, start and resume, so everything asserted here happens during a
        // normal launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://portal.example/musteri-giris.php", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AllevioPortal"))
        assertTrue(webView.settings.javaScriptEnabled)
        // The suffix carries version code 28, the same code the update tests compare published
        // releases against.
        assertTrue(webView.settings.userAgentString.endsWith(" AllevioApp/1.0.27 code/28"))
        assertTrue(CookieManager.getInstance().acceptCookie())
        // The last permission request asks for exactly the notification permission.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )
    }
}
