/*
 * Drives MainActivity's update flow against a local PortalStandIn server that records every
 * requested path. Each test publishes a release with a chosen version code and sets network and
 * storage state. It then launches the activity or follows an APK link. It checks the requested
 * paths, toasts, dialogs and the APK files left in the two update folders. Publishing 29 is
 * treated as newer than the installed build and 28 as current.
 */
package com.allevio.clientportal

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val portal = PortalStandIn()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Both folders are checked, so an APK left in either one fails the empty-list assertions.
     */
    private val updates = listOf(File(context.cacheDir, "updates"), File(context.filesDir, "updates"))

    /**
     * Points both the update API and the activity's portal address at the local server before any
     * activity is built.
     */
    @Before
    fun pointAtStandIn() {
        AppUpdateHelper.apiBaseUrl = portal.baseUrl
        MainActivity.portalBaseUrl = portal.baseUrl
    }

    @After
    fun restore() {
        MainActivity.portalBaseUrl = "https://portal.example"
        portal.close()
    }

    /**
     * The version name is the code minus one in the 1.0 series, so publish(29) advertises 1.0.28.
     * The payload is 4096 arbitrary bytes, not a real APK.
     */
    private fun publish(code: Int) {
        portal.release = PortalStandIn.Release(code, "1.0.${code - 1}", "Hata düzeltmeleri", ByteArray(4096) { it.toByte() })
    }

    /**
     * Names of the files in either folder. A missing folder counts as empty.
     */
    private fun apks() = updates.flatMap { it.listFiles()?.toList().orEmpty() }.map { it.name }

    /**
     * Idles the main looper for 1.5 s of simulated time, so work the activity posts with a delay
     * at launch can run.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /**
     * The latest dialog shown, or null if there is none.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun dialogMessage() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun launchDownloadsANewerReleaseAndTheInstallStepRefusesAnApkThatIsNotThisApp() {
        // 29 is newer than 28, so launching checks the version and then downloads.
        publish(29)
        deviceOnlineWithSpace(context)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        launch()
        // The flow shows the install-prompt toast, then the rejected APK ends it with the
        // download-failed toast.
        waitUntil { ShadowToast.showedToast(text(R.string.app_update_download_failed)) }
        assertEquals(listOf("api_app_version.php", "musteri-apk-indir.php"), portal.paths)
        assertTrue(ShadowToast.showedToast(text(R.string.app_update_install_prompt)))
        // matchesInstalledApp stays in force: the stand-in's APK is not this app, so it is deleted, not installed
        assertEquals(emptyList<String>(), apks())
    }

    @Test
    fun launchWithTheCurrentReleaseOrNoSpaceWritesNothingAndRemovesStaleFiles() {
        // Same version as installed: only the version check is made, and the leftover APK from an
        // older release is deleted.
        publish(28)
        deviceOnlineWithSpace(context)
        updates[0].mkdirs()
        File(updates[0], "allevio-27.apk").writeBytes(ByteArray(2048))
        launch()
        waitUntil { "api_app_version.php" in portal.paths }
        assertEquals(emptyList<String>(), apks())

        publish(29)
        // After the reset no free space is reported, so the newer release must not be downloaded.
        ShadowStatFs.reset()
        launch()
        // Two version checks in total, one per launch.
        waitUntil { portal.paths.size == 2 }
        Thread.sleep(300) // time for a download that must not come
        assertEquals(listOf("api_app_version.php", "api_app_version.php"), portal.paths)
        assertEquals(emptyList<String>(), apks())
    }

    @Test
    fun apkLinkChecksTheVersionAsksForInstallPermissionThenDownloads() {
        publish(29)
        deviceOnlineWithSpace(context)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Calls the client directly, as a tapped APK link in the page would.
        controller.webViewClient().shouldOverrideUrlLoading(controller.webView(), "${portal.baseUrl}/musteri-apk-indir.php")
        waitUntil { dialogMessage() == text(R.string.app_update_pre_install_hint) }
        assertEquals(listOf("api_app_version.php"), portal.paths)

        // Pressing the hint dialog's negative button continues to the download. The allow-install
        // dialog then names 1.0.28, and allevio-29.apk stays on disk.
        dialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { dialogMessage() == text(R.string.app_update_allow_install, "1.0.28") }
        assertEquals(listOf("api_app_version.php", "musteri-apk-indir.php"), portal.paths)
        assertEquals(listOf("allevio-29.apk"), apks())
    }

    @Test
    fun apkLinkAnswersNoNetworkAndAlreadyUpToDate() {
        // deviceOnlineWithSpace has not been called yet, so the first link gets the no-network
        // toast at once, with no wait.
        publish(28)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val link = "${portal.baseUrl}/musteri-apk-indir.php"
        controller.webViewClient().shouldOverrideUrlLoading(controller.webView(), link)
        assertEquals(text(R.string.app_update_no_network), ShadowToast.getTextOfLatestToast())

        deviceOnlineWithSpace(context)
        controller.webViewClient().shouldOverrideUrlLoading(controller.webView(), link)
        // With 28 published, the dialog shows version name 1.0.27 and no download is requested.
        waitUntil { dialogMessage() == text(R.string.app_update_already_latest, "1.0.27") }
        assertFalse("musteri-apk-indir.php" in portal.paths)
    }
}
