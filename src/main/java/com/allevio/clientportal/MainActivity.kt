/*
 * Hosts a customer portal in a WebView and adds native features around it: file uploads, PDF and
 * APK link handling, a locally stored notification list with an unread badge, and push topic
 * subscription. Page traffic flows through the WebViewClient. Navigations and download events are
 * checked for APK and PDF links, which go to AppUpdateHelper or PdfViewerActivity. Each finished
 * page recomputes the login flag and resyncs the push topic from an attribute on the page body.
 * Notification intents are saved to NotificationStore, and a request to open the pane before login
 * waits in openNotificationsAfterLogin until onPageFinished sees a logged-in page. Push topic
 * state lives in a private SharedPreferences file, so subscriptions are tracked across restarts.
 */
package com.allevio.clientportal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var notificationsPane: LinearLayout
    private lateinit var notificationsList: RecyclerView
    private lateinit var notificationsEmpty: TextView
    private lateinit var notificationsAdapter: NotificationsAdapter
    private lateinit var clearNotificationsButton: Button
    private lateinit var notificationsButton: TextView
    private lateinit var notificationsBadge: TextView
    /**
     * Held between onShowFileChooser and the picker result. WebView expects each callback to be
     * answered once, so every path that drops it first passes null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Recomputed from each finished main-frame URL by isClientAuthenticated. It decides whether
     * the notifications pane opens at once or after the next logged-in page.
     */
    private var isClientLoggedIn: Boolean = false
    /**
     * Set when notifications are requested before login. onPageFinished consumes it once and opens
     * the pane after a logged-in page finishes.
     */
    private var openNotificationsAfterLogin: Boolean = false
    /**
     * Throttle stamp for registerPushToken. It starts at 0, so the first call always passes.
     */
    private var lastPushTokenAttemptMs: Long = 0L
    /**
     * URL whose load onPageStarted stopped to open a PDF, so the onPageFinished that still follows
     * for it returns early instead of launching the viewer twice.
     */
    private var pdfStoppedOnStartUrl: String? = null

    /**
     * Delivers the picked URI to the pending WebView callback, or null on cancel or empty data,
     * which tells the page no file was chosen. The field is cleared first so a later chooser never
     * sees a spent callback.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null
            val data = result.data?.data
            if (result.resultCode == Activity.RESULT_OK && data != null) {
                callback.onReceiveValue(arrayOf(data))
            } else {
                callback.onReceiveValue(null)
            }
        }

    /**
     * Runs whether the permission was granted or denied. force bypasses the 60-second throttle
     * because onCreate made an attempt moments earlier.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            registerPushToken(true)
        }

    /**
     * Trailing slashes are trimmed from the base so exactly one slash precedes the page name.
     */
    private fun getCustomerPortalUrl(): String {
        val baseUrl = portalBaseUrl.trimEnd('/')
        return "$baseUrl/musteri-giris.php"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        notificationsPane = findViewById(R.id.notificationsPane)
        notificationsList = findViewById(R.id.notificationsList)
        notificationsEmpty = findViewById(R.id.notificationsEmpty)
        clearNotificationsButton = findViewById(R.id.clearNotificationsButton)
        notificationsButton = findViewById(R.id.notificationsButton)
        notificationsBadge = findViewById(R.id.notificationsBadge)
        // The adapter must exist before handleNotificationIntent or any pane refresh touches it.
        setupNotificationsList()

        // Saves any notification carried by the launch intent before the badge is first drawn
        // further down.
        handleNotificationIntent(intent)
        AppUpdateHelper.checkOnLaunch(this)
        requestNotificationPermissionIfNeeded()
        // Not forced, so it is throttled, but the first call passes because the stamp is still 0.
        registerPushToken()

        // Cookies are accepted so the portal session persists and openExternalPdf can read it from
        // CookieManager for the PDF viewer.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.allowFileAccess = true
        // Appends an app marker with version and build code to the stock user agent. The same
        // version appears on the error page.
        settings.userAgentString = settings.userAgentString.replace("", "") +
            " AllevioApp/1.0.27 code/28"
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = false
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        // Exposes openPdf to page scripts under the given name. Bridge calls arrive off the UI
        // thread, which is why openPdf posts to runOnUiThread.
        webView.addJavascriptInterface(PortalJsInterface(), "AllevioPortal")

        // A PDF MIME type is first offered to the PDF viewer. The APK check runs only when the
        // type is not PDF or the viewer declined. Any other download is ignored.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (mimeType == null || !mimeType.contains("pdf", ignoreCase = true) || !handleExternalPdfUrl(url)) {
                if (shouldHandleApkDownload(url, mimeType)) {
                    startApkDownload(url)
                }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Both overloads route through handlePortalNavigation. Returning true cancels the
            // WebView load because a native handler took the URL.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                handlePortalNavigation(url)

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                handlePortalNavigation(request?.url?.toString())

            // Catches PDF URLs when loading starts: the viewer is launched, the load is stopped,
            // and the WebView steps back in history.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (openExternalPdf(url)) {
                    // Recorded before stopping so the matching onPageFinished skips this URL.
                    pdfStoppedOnStartUrl = url
                    clearWebLoading(view)
                    restorePortalAfterPdf()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)
                // Subresource failures are ignored. Only main-frame failures replace the page with
                // the error view.
                if (request?.isForMainFrame == true) {
                    swipeRefresh.isRefreshing = false
                    showErrorPage("Sayfa acilamadi", error?.description?.toString().orEmpty().ifBlank { "Bilinmeyen hata" })
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    swipeRefresh.isRefreshing = false
                    // A missing response shows as code 0.
                    val code = errorResponse?.statusCode ?: 0
                    showErrorPage("HTTP hatasi", "Sunucu kodu: $code")
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Any certificate error cancels the load rather than proceeding.
                handler?.cancel()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                // Second half of the onPageStarted handshake: this finish belongs to a load
                // already handled as a PDF.
                if (url != null && url == pdfStoppedOnStartUrl) {
                    pdfStoppedOnStartUrl = null
                    return
                }
                // A PDF detected only at finish is handled the same way as in onPageStarted.
                if (openExternalPdf(url)) {
                    clearWebLoading(view)
                    restorePortalAfterPdf()
                    return
                }
                // Recomputed on every finished page, so reaching the login or logout page clears
                // the flag.
                isClientLoggedIn = isClientAuthenticated(url)
                syncPortalClientTopicFromPage()
                // The deferred open is consumed once, and only after a logged-in page.
                if (isClientLoggedIn && openNotificationsAfterLogin) {
                    openNotificationsAfterLogin = false
                    showNotificationsPane()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // A new chooser request while one is pending answers the old one with null, since
                // every callback must be resolved.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                // When the params cannot build an intent, the callback is dropped and false tells
                // WebView no chooser was shown.
                val intent = fileChooserParams?.createIntent() ?: run {
                    this@MainActivity.filePathCallback = null
                    return false
                }

                filePickerLauncher.launch(intent)
                return true
            }
        }

        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }

        // When logged out, a tap shows a hint and loads the login page instead of the pane.
        notificationsButton.setOnClickListener {
            if (isClientLoggedIn) {
                showNotificationsPane()
                return@setOnClickListener
            }
            Toast.makeText(
                this,
                "Bildirimleri görmek için önce müşteri girişi yapın.",
                Toast.LENGTH_LONG,
            ).show()
            openPortal(getCustomerPortalUrl())
        }

        // Clears stored entries and every posted system notification, then reopens the pane so the
        // list, empty state and badge refresh.
        clearNotificationsButton.setOnClickListener {
            NotificationStore.clear(this)
            NotificationManagerCompat.from(this).cancelAll()
            Toast.makeText(this, getString(R.string.notifications_cleared), Toast.LENGTH_SHORT).show()
            showNotificationsPane()
        }

        updateNotificationsBadge()

        // In a fresh onCreate isClientLoggedIn is still false, so a notifications launch loads the
        // login page and defers the pane until login.
        val startWithNotifications = intent?.getBooleanExtra("open_notifications", false) == true ||
            intent?.action == "OPEN_NOTIFICATIONS"
        if (startWithNotifications) {
            if (!isClientLoggedIn) {
                openNotificationsAfterLogin = true
                openPortal(getCustomerPortalUrl())
            }
        } else {
            openPortal(getCustomerPortalUrl())
        }

        // Back closes the pane first, then walks WebView history. At the root the callback
        // disables itself and re-dispatches, so the next handler or the default behavior runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (notificationsPane.visibility == View.VISIBLE) {
                    showPortalPane()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onDestroy() {
        // Answers a still-pending chooser so the WebView is not left waiting.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Returning to the foreground resyncs the topic, badge and pending update download, and
        // reloads an open pane so entries added meanwhile appear.
        syncPortalClientTopicFromPage()
        updateNotificationsBadge()
        AppUpdateHelper.resumePendingManualDownload(this)
        registerPushToken()
        if (notificationsPane.visibility == View.VISIBLE) {
            refreshNotificationsPane()
        }
    }

    /**
     * Loading a URL always switches back to the WebView pane.
     */
    private fun openPortal(url: String) {
        showPortalPane()
        webView.loadUrl(url)
    }

    private fun showPortalPane() {
        swipeRefresh.visibility = View.VISIBLE
        notificationsPane.visibility = View.GONE
    }

    private fun handleNotificationIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) {
            return
        }
        // Title and body come from the app's own keys first, then from the gcm.- and
        // google.-prefixed notification keys.
        val title = sourceIntent.getStringExtra("title")
            ?: sourceIntent.getStringExtra("gcm.notification.title")
            ?: sourceIntent.getStringExtra("google.notification.title")
        val body = sourceIntent.getStringExtra("body")
            ?: sourceIntent.getStringExtra("gcm.notification.body")
            ?: sourceIntent.getStringExtra("google.notification.body")
        // Only intents with some text are stored. The message id is empty when absent, and the
        // push time is 0 when missing or not a number.
        if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
            val msgId = sourceIntent.getStringExtra("msg_id")?.trim().orEmpty()
            val pushTime = sourceIntent.getStringExtra("")?.trim()?.toLongOrNull() ?: 0L
            NotificationStore.appendIfNew(
                this,
                title = title ?: "Allevio",
                body = body.orEmpty(),
                msgId = msgId,
                timestampMs = pushTime,
            )
            updateNotificationsBadge()
        }
        // The open request can come as a boolean extra, as the action, or as the string "1", since
        // data payloads carry strings.
        val shouldOpen = sourceIntent.getBooleanExtra("open_notifications", false) ||
            sourceIntent.action == "OPEN_NOTIFICATIONS" ||
            sourceIntent.getStringExtra("open_notifications") == "1"
        if (shouldOpen) {
            if (isClientLoggedIn) {
                showNotificationsPane()
            } else {
                openNotificationsAfterLogin = true
            }
        }
    }

    /**
     * APK links are checked before PDF links. Returning true for either cancels the WebView
     * navigation.
     */
    private fun handlePortalNavigation(url: String?): Boolean {
        if (startApkDownload(url)) {
            return true
        }
        return handleExternalPdfUrl(url)
    }

    /**
     * A package-archive MIME type is enough on its own. Otherwise the URL must contain the APK
     * page name or end in .apk, ignoring case; for example "…/app.APK" lowercases to end with
     * ".apk" and passes.
     */
    private fun shouldHandleApkDownload(url: String?, mimeType: String?): Boolean {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) {
            return false
        }
        val lower = value.lowercase(Locale.ROOT)
        if (mimeType?.contains("package-archive", ignoreCase = true) == true) {
            return true
        }
        return lower.contains("musteri-apk-indir.php") ||
            lower.endsWith(".apk")
    }

    /**
     * Called with a null MIME type, so only the URL tests apply. A matching link on another host
     * returns false and the WebView loads it normally.
     */
    private fun startApkDownload(url: String?): Boolean {
        val value = url?.trim().orEmpty()
        if (value.isEmpty() || !shouldHandleApkDownload(value, null)) {
            return false
        }
        if (!isPortalHost(value)) {
            return false
        }
        AppUpdateHelper.downloadNow(this, value)
        return true
    }

    /**
     * The target is resolved against the base first, so "/x.apk" counts as the portal host. A
     * blank base host never matches.
     */
    private fun isPortalHost(url: String): Boolean {
        val baseHost = Uri.parse(portalBaseUrl).host?.lowercase(Locale.ROOT).orEmpty()
        val targetHost = Uri.parse(resolvePortalUrl(url)).host?.lowercase(Locale.ROOT).orEmpty()
        return baseHost.isNotBlank() && baseHost == targetHost
    }

    private fun handleExternalPdfUrl(url: String?): Boolean {
        return openExternalPdf(url)
    }

    /**
     * Absolute http(s) URLs pass through unchanged; anything else is joined to the slash-trimmed
     * base with exactly one slash. For example, both "docs/a.pdf" and "/docs/a.pdf" become base +
     * "/docs/a.pdf".
     */
    private fun resolvePortalUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) {
            return value
        }
        if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
            return value
        }
        val baseUrl = portalBaseUrl.trimEnd('/')
        return if (value.startsWith("/")) "$baseUrl$value" else "$baseUrl/$value"
    }

    /**
     * Returns true only when the viewer was launched. Callers rely on that to stop or cancel the
     * WebView load.
     */
    private fun openExternalPdf(url: String?): Boolean {
        val resolved = resolvePortalUrl(url?.trim().orEmpty())
        if (resolved.isEmpty()) {
            return false
        }
        val lower = resolved.lowercase(Locale.ROOT)
        val baseHost = Uri.parse(portalBaseUrl).host?.lowercase(Locale.ROOT).orEmpty()
        val targetHost = Uri.parse(resolved).host?.lowercase(Locale.ROOT).orEmpty()
        // Unlike isPortalHost, a blank host on either side does not reject the URL; only two
        // known, different hosts do.
        if (baseHost.isNotBlank() && targetHost.isNotBlank() && baseHost != targetHost) {
            return false
        }
        // Detection is by URL text only: a .pdf suffix or the document page name. For example,
        // "…/a.pdf?v=2" fails the suffix test and must match the page name instead.
        val looksLikePdf = lower.endsWith(".pdf") ||
            lower.contains("musteri-gib-belge-goster.php")
        if (!looksLikePdf) {
            return false
        }
        val cookieManager = CookieManager.getInstance()
        // The viewer gets the cookies for the target and for the current page, joined with "; "
        // when both exist. Before any page has loaded, the login page URL is used as the current
        // page.
        val targetCookie = cookieManager.getCookie(resolved).orEmpty()
        val baseCookie = cookieManager.getCookie(webView.url ?: getCustomerPortalUrl()).orEmpty()
        val mergedCookies = when {
            targetCookie.isNotBlank() && baseCookie.isNotBlank() -> "$targetCookie; $baseCookie"
            targetCookie.isNotBlank() -> targetCookie
            else -> baseCookie
        }
        startActivity(
            Intent(this, PdfViewerActivity::class.java)
                .putExtra("pdf_url", resolved)
                .putExtra("pdf_cookie", mergedCookies)
        )
        return true
    }

    private fun clearWebLoading(view: WebView?) {
        swipeRefresh.isRefreshing = false
        view?.stopLoading()
    }

    /**
     * After 150 ms the refresh spinner is cleared and the WebView steps back one history entry, if
     * any, leaving the PDF URL.
     */
    private fun restorePortalAfterPdf() {
        webView.postDelayed({
            swipeRefresh.isRefreshing = false
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }, 150L)
    }

    private fun setupNotificationsList() {
        notificationsAdapter = NotificationsAdapter()
        notificationsList.layoutManager = LinearLayoutManager(this)
        notificationsList.adapter = notificationsAdapter

        // Swipe-to-delete: left swipes only, with dragging disabled through drag flags 0 and
        // onMove returning false.
        val deleteBackground = ColorDrawable(
            ContextCompat.getColor(this, R.color.notification_swipe_delete)
        )
        val deleteLabel = getString(R.string.notification_swipe_delete_label)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // Converts 16 scaled pixels to px so the label follows the user's font size setting.
            textSize = 16 * resources.displayMetrics.scaledDensity
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT,
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // NO_POSITION means the row is already gone, so there is nothing to delete.
                val position = viewHolder.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                // The store is updated first. If removal fails, the whole list is reloaded from
                // the store instead of dropping the row, which keeps adapter positions and store
                // indices in step.
                if (!NotificationStore.removeAt(this@MainActivity, position)) {
                    refreshNotificationsPane()
                    return
                }
                notificationsAdapter.removeAt(position)
                updateNotificationsEmptyState()
                updateNotificationsBadge()
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean,
            ) {
                // Fills the strip exposed by the swipe and centers the label in it. For example,
                // right 1000 and dX -300 give left 700 and textX 850. ascent + descent is usually
                // negative, so subtracting half of it moves the baseline down to center the text
                // vertically.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0f) {
                    val itemView = viewHolder.itemView
                    val left = itemView.right + dX.toInt()
                    deleteBackground.setBounds(left, itemView.top, itemView.right, itemView.bottom)
                    deleteBackground.draw(c)
                    val textY = itemView.top + itemView.height / 2f -
                        (labelPaint.descent() + labelPaint.ascent()) / 2f
                    val textX = itemView.right - ((itemView.right - left) / 2f)
                    c.drawText(deleteLabel, textX, textY, labelPaint)
                }
                // The super call still moves the row itself.
                super.onChildDraw(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isCurrentlyActive,
                )
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(notificationsList)
    }

    private fun updateNotificationsEmptyState() {
        // Follows the adapter count, not the store, so a swipe updates the empty state
        // immediately.
        val isEmpty = notificationsAdapter.itemCount == 0
        notificationsEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        clearNotificationsButton.isEnabled = !isEmpty
    }

    private fun showNotificationsPane() {
        swipeRefresh.visibility = View.GONE
        notificationsPane.visibility = View.VISIBLE
        // Opening the pane marks everything read, so the badge is set to 0 directly instead of
        // being re-read.
        NotificationStore.markAllRead(this)
        updateNotificationsBadge(0)
        refreshNotificationsPane()
    }

    private fun refreshNotificationsPane() {
        notificationsAdapter.submitList(NotificationStore.list(this))
        updateNotificationsEmptyState()
    }

    private fun updateNotificationsBadge(countOverride: Int? = null) {
        // countOverride skips the store lookup.
        val count = countOverride ?: NotificationStore.unreadCount(this)
        notificationsBadge.text = count.toString()
        notificationsBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    private fun isClientAuthenticated(url: String?): Boolean {
        // Logged in means a URL containing "/musteri-" that is not the login or logout page. For
        // example, "…/musteri-panel.php" is true, "…/musteri-giris.php?a=1" is false, and "…/" is
        // false.
        val normalized = url.orEmpty().lowercase(Locale.ROOT)
        if (normalized.isBlank()) {
            return false
        }
        if (normalized.contains("/musteri-giris.php") || normalized.contains("/musteri-cikis.php")) {
            return false
        }
        return normalized.contains("/musteri-")
    }

    private fun requestNotificationPermissionIfNeeded() {
        // The notification runtime permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun registerPushToken(force: Boolean = false) {
        // Attempts are limited to one per minute unless forced. The stamp is set before the async
        // fetch, so a failed fetch also waits a minute. On success the token goes to
        // PushTokenRegistrar and the topic is resynced.
        val now = System.currentTimeMillis()
        val minInterval = 60_000L
        if (!force && now - lastPushTokenAttemptMs < minInterval) {
            return
        }
        lastPushTokenAttemptMs = now

        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                val token = task.result
                if (token == null) {
                    return@addOnCompleteListener
                }
                PushTokenRegistrar.register(token)
                syncPortalClientTopicFromPage()
            }
        } catch (_: Throwable) {
            // Firebase hatalari sessizce yok sayilir.
        }
    }

    private fun syncPortalClientTopicFromPage() {
        // Reads data-portal-client-id from the current page body. The result is empty when the
        // attribute is absent, in which case syncPushTopics keeps the cached topic.
        try {
            webView.evaluateJavascript(
                "(function(){var b=document.body;return (b&&b.getAttribute('data-portal-client-id'))||'';})()",
            ) { raw ->
                syncPushTopics(parseJsEvalString(raw))
            }
        } catch (_: Throwable) {
            // Hatalar sessizce yok sayilir.
        }
    }

    /**
     * The page's client id wins; a page without it reuses the last seen client topic, so
     * navigating away does not unsubscribe. For example, id 42 yields "client_42", which is saved,
     * replaces a prior "client_7" subscription and is recorded. Repeat calls with the same id
     * return at the equality check.
     */
    private fun syncPushTopics(clientId: String) {
        try {
            val prefs = getSharedPreferences(PREFS_PUSH, MODE_PRIVATE)
            val newTopic = if (clientId.isNotBlank()) "client_$clientId" else ""
            val cachedTopic = prefs.getString(PREF_LAST_CLIENT_TOPIC, "").orEmpty()
            val previousTopic = prefs.getString(PREF_SUBSCRIBED_TOPIC, "").orEmpty()
            val desiredTopic = if (newTopic.isNotBlank()) newTopic else cachedTopic

            if (newTopic.isNotBlank()) {
                prefs.edit().putString(PREF_LAST_CLIENT_TOPIC, newTopic).apply()
            }

            // Runs on every sync, but after the first cleanup the flag is false, so it returns at
            // once.
            cleanupLegacyAllUsersSubscription(prefs)

            // Only when no client topic was ever seen is the old subscription dropped.
            if (desiredTopic.isBlank()) {
                if (previousTopic.isNotBlank()) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(previousTopic)
                    prefs.edit().remove(PREF_SUBSCRIBED_TOPIC).apply()
                }
                return
            }

            if (desiredTopic == previousTopic) {
                return
            }

            if (previousTopic.isNotBlank() && previousTopic != desiredTopic) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(previousTopic)
            }
            FirebaseMessaging.getInstance().subscribeToTopic(desiredTopic)
            prefs.edit().putString(PREF_SUBSCRIBED_TOPIC, desiredTopic).apply()
        } catch (_: Throwable) {
            // Topic hatalari sessizce yok sayilir.
        }
    }

    private fun cleanupLegacyAllUsersSubscription(prefs: SharedPreferences) {
        if (!prefs.getBoolean(PREF_ALL_USERS_SUBSCRIBED, false)) {
            return
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_users")
        prefs.edit().putBoolean(PREF_ALL_USERS_SUBSCRIBED, false).apply()
    }

    private fun parseJsEvalString(rawValue: String?): String {
        if (rawValue == null) {
            return ""
        }
        var value = rawValue.trim()
        if (value == "null" || value.isEmpty()) {
            return ""
        }
        if (value.length >= 2 && value.first() == '"' && value.last() == '"') {
            value = value.substring(1, value.length - 1)
        }
        return value
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .trim()
    }

    /**
     * Page scripts call openPdf. Loading is cleared and the viewer opened on the UI thread, and
     * the page gets no result back.
     */
    private inner class PortalJsInterface {
        @JavascriptInterface
        fun openPdf(url: String) {
            runOnUiThread {
                clearWebLoading(webView)
                openExternalPdf(url)
            }
        }
    }

    private fun showErrorPage(title: String, detail: String) {
        // The message shows as a toast and as an inline page with the version and login URL. A
        // null base URL gives the page no origin.
        Toast.makeText(this, "$title: $detail", Toast.LENGTH_LONG).show()
        val html = """
            <html><body style="font-family:sans-serif;padding:16px;">
            <h3 style="margin:0 0 8px 0;">$title</h3>
            <p style="margin:0 0 10px 0;">$detail</p>
            <p style="margin:0;color:#666;">Sürüm: 1.0.27</p>
            <p style="margin:6px 0 0;color:#666;">Müşteri URL: ${getCustomerPortalUrl()}</p>
            </body></html>
        """.trimIndent()
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    companion object {
        /**
         * Keys in the private preferences file shared by syncPushTopics and
         * cleanupLegacyAllUsersSubscription.
         */
        private const val PREFS_PUSH = "allevio_push_prefs"
        private const val PREF_SUBSCRIBED_TOPIC = "subscribed_topic"
        private const val PREF_ALL_USERS_SUBSCRIBED = "all_users_subscribed"
        private const val PREF_LAST_CLIENT_TOPIC = "last_client_topic"

        /** Portalın adresi; testler ve yerel çalıştırmalar yerel sunucuya çevirir. */
        var portalBaseUrl = "https://portal.example"
    }
}
