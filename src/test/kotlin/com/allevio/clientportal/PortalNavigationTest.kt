/*
 * Checks how MainActivity's web clients route and handle portal pages. They call WebViewClient and
 * WebChromeClient methods directly, as the WebView would. They then inspect started activities,
 * shadow WebView state, toasts and preferences. Covered are links that open the PDF viewer or the
 * updater, error pages for failed main-frame loads, and refresh with the back-button order. Also
 * covered are the file chooser result handed to the page and the page's client id becoming a push
 * topic. The update API points at PortalStandIn, so any API call shows up in its recorded paths.
 */
package com.allevio.clientportal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class PortalNavigationTest {
    private val portal = PortalStandIn()
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun start() {
        AppUpdateHelper.apiBaseUrl = portal.baseUrl
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Drops activities started during launch, so the tests see only those their own actions
        // start.
        shadowOf(activity).clearNextStartedActivities()
    }

    @After
    fun stopStandIn() = portal.close()

    /**
     * Returns whether the client took over the URL instead of letting the WebView load it.
     */
    private fun navigate(url: String) = controller.webViewClient().shouldOverrideUrlLoading(controller.webView(), url)

    /**
     * A minimal GET request with no headers, marked as main frame or sub-resource as each test
     * needs.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun portalPdfLinksOpenTheViewerAndApkLinksTheUpdater() {
        // The session cookie that the viewer intent is expected to carry.
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=abc")
        for (url in listOf("https://portal.example/belgeler/ekstre.pdf", "/musteri-gib-belge-goster.php?id=7")) {
            assertTrue(navigate(url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(PdfViewerActivity::class.java.name, started.component?.className)
            // A relative link is resolved against the portal address before it reaches the viewer.
            // An absolute one passes through unchanged.
            assertEquals(url.let { if (it.startsWith("/")) "https://portal.example$it" else it }, started.getStringExtra("pdf_url"))
            assertTrue(started.getStringExtra("pdf_cookie")!!.contains("PHPSESSID=abc"))
        }
        // Ordinary portal pages and links on another host are left to the WebView: they start
        // nothing and call no API.
        for (url in listOf(
            "https://portal.example/musteri-giris.php",
            "https://portal.example/musteri-panel.php",
            "https://other.example/ekstre.pdf",
            "https://other.example/musteri-apk-indir.php",
        )) {
            assertFalse(url, navigate(url))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(portal.paths.isEmpty())

        deviceOnlineWithSpace(activity)
        // Only the APK link on the portal host is intercepted, and it first calls the version
        // endpoint. With no release published here, the test expects the version-check failure
        // toast and no download.
        assertTrue(navigate("https://portal.example/musteri-apk-indir.php"))
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.app_update_version_check_failed) }
        assertEquals(listOf("api_app_version.php"), portal.paths)
    }

    @Test
    fun mainFrameErrorsShowTheErrorPage() {
        val client = controller.webViewClient()
        val webView = controller.webView()
        // A failed sub-resource load, even with no error object, leaves the page as it is.
        client.onReceivedError(webView, request("https://portal.example/x.js", false), null)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed main-frame load replaces the page with an error page containing the error
        // description and repeats it in a toast.
        client.onReceivedError(webView, request("https://portal.example/musteri-panel.php", true), error)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals("Sayfa acilamadi: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())

        val response = WebResourceResponse("text/html", "UTF-8", 500, "Server Error", emptyMap(), null)
        // An HTTP error status on the main frame also shows the error page, including the status
        // code.
        client.onReceivedHttpError(webView, request("https://portal.example/musteri-panel.php", true), response)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Sunucu kodu: 500"))
    }

    @Test
    fun refreshReloadsAndBackClosesTheListThenGoesBackThenLeaves() {
        val webView = controller.webView()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // Reads the private listener by reflection to trigger a refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // Two history entries and a finished panel page, so the notification pane can open and
        // back has somewhere to go.
        shadowOf(webView).pushEntryToHistory("https://portal.example/musteri-giris.php")
        shadowOf(webView).pushEntryToHistory("https://portal.example/musteri-panel.php")
        controller.pageFinished("https://portal.example/musteri-panel.php")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        val pane = activity.findViewById<View>(R.id.notificationsPane)
        assertEquals(View.VISIBLE, pane.visibility)
        // Back order: the first press only closes the open pane, the second goes back in WebView
        // history and the third finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.GONE, pane.visibility)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chosenFileReachesThePageAndACancelHandsBackNull() {
        val received = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf")
        }
        val chrome = shadowOf(controller.webView()).webChromeClient!!
        val file = Uri.parse("content://documents/fatura.pdf")
        // Runs the chooser twice, once with a picked file and once cancelled with no data.
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            // True means the activity took the chooser and will call the callback itself.
            assertTrue(chrome.onShowFileChooser(controller.webView(), ValueCallback { received += it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, code, data)
        }
        // The picked file arrives as a one-element array. The cancel delivers null, not an empty
        // array.
        assertEquals(listOf(file), received[0]!!.toList())
        assertNull(received[1])
    }

    @Test
    fun pageClientIdBecomesTheClientTopic() {
        // Finishing a portal page makes the activity evaluate script on it, and the callback gets
        // the JSON-encoded result.
        controller.pageFinished("https://portal.example/musteri-panel.php")
        // The value is a quoted JSON string, and the stored topic drops the quotes: "42" becomes
        // client_42.
        shadowOf(controller.webView()).lastEvaluatedJavascriptCallback.onReceiveValue("\"42\"")
        val prefs = activity.getSharedPreferences("allevio_push_prefs", Context.MODE_PRIVATE)
        assertEquals("client_42", prefs.getString("last_client_topic", null))
    }
}
