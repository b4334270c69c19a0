/*
 * Looks up the newest client build from the portal API, downloads its APK into an app-private
 * updates folder, checks that the APK has this app's package name and signing certificate, and
 * hands it to the system installer through a FileProvider URI. Network and file work runs on one
 * background thread, while dialogs, toasts and most preference edits are posted back to the main
 * thread. Some state must survive a trip to the install-permission settings screen: the pending
 * version code, the APK path and the manual download URL. That state lives in one
 * SharedPreferences file. The busy flag stops an automatic check and a manual download from
 * running at the same time. Automatic checks enter through checkOnLaunch or check, user requests
 * through downloadNow, and a return from settings through resumePendingManualDownload.
 */
package com.allevio.clientportal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * A singleton, so the executor, the handler, the busy flag and the recheck flag are shared by
 * every activity that calls in.
 */
object AppUpdateHelper {

    private const val PREFS = "allevio_app_update"
    private const val KEY_LAST_CHECK = "last_check_ms"
    /**
     * Written together with KEY_PENDING_APK by savePendingInstall and removed together by
     * clearPendingInstall; a value of 28 or less is treated as no pending install.
     */
    private const val KEY_PENDING_VERSION = "pending_version_code"
    private const val KEY_PENDING_APK = "pending_apk_path"
    /**
     * Stored trimmed, and possibly empty; an empty value makes resumePendingManualDownload return
     * without doing anything.
     */
    private const val KEY_PENDING_MANUAL_URL = "pending_manual_url"

    /** 2 saat */
    private const val CHECK_INTERVAL_MS = 2L * 60L * 60L * 1000L
    /** İndirme ve güncelleme için en az boş alan */
    private const val MIN_FREE_BYTES = 20L * 1024L * 1024L

    /**
     * With a single thread, version fetches, downloads and the resume-install fetch run one after
     * another, so a queued task waits for any running download.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Claimed with compareAndSet by check and startManualDownload and released in their finally
     * blocks; downloadNow and resumePendingManualDownload only read it.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Only touched on the main thread and never reset, so at most one offline retry is scheduled
     * per process.
     */
    private var launchRecheckScheduled = false

    /** Portal API'nin adresi; testler ve yerel çalıştırmalar yerel sunucuya çevirir. */
    var apiBaseUrl = "https://allevio-portal.example"

    /**
     * Waits 1.5 s before the first check; the activity is tested again after the delay because the
     * posted lambda may outlive it.
     */
    fun checkOnLaunch(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        mainHandler.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            performLaunchCheck(activity)
        }, 1500)
    }

    private fun performLaunchCheck(activity: AppCompatActivity) {
        // When offline, this path schedules a retry instead of running check; check would only
        // record the timestamp and give up.
        if (!hasNetwork(activity)) {
            scheduleLaunchRecheck(activity)
            return
        }
        // force skips the two-hour throttle and silent suppresses the no-network and failure
        // toasts.
        check(activity, force = true, silent = true)
    }

    /**
     * Retries once, 3 s later; if the device is still offline, nothing more is scheduled.
     */
    private fun scheduleLaunchRecheck(activity: AppCompatActivity) {
        if (launchRecheckScheduled) return
        launchRecheckScheduled = true
        mainHandler.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) return@postDelayed
            if (hasNetwork(activity)) {
                check(activity, force = true, silent = true)
            }
        }, 3000)
    }

    fun check(activity: AppCompatActivity, force: Boolean = false, silent: Boolean = false) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Cleanup and the pending-install resume run before the busy test, so an already
        // downloaded APK can still be offered while another job is running.
        purgeStaleLocalUpdateState(activity)
        resumePendingInstall(activity)
        if (busy.get()) return

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Example: the last check was at 10:00 and an unforced call comes at 11:30, so 1.5 h is
        // under 2 h and the call returns; at 12:01 it proceeds. The default of 0 lets the first
        // call through.
        if (!force && now - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL_MS) return

        // The timestamp is written before the network test, so an offline attempt still counts
        // toward the interval.
        prefs.edit().putLong(KEY_LAST_CHECK, now).apply()
        // compareAndSet closes the gap left after the earlier get; a call that loses the race
        // returns silently.
        if (!busy.compareAndSet(false, true)) return

        if (!hasNetwork(activity)) {
            // Released here because no executor task will run, and so no finally block will
            // release it.
            busy.set(false)
            if (!silent) {
                activity.runOnUiThread {
                    Toast.makeText(activity, R.string.app_update_no_network, Toast.LENGTH_LONG).show()
                }
            }
            return
        }

        executor.execute {
            try {
                val remote = fetchRemoteVersion()
                // A null result means the fetch failed or the server reported nothing available,
                // and the check ends quietly.
                when {
                    remote == null -> Unit
                    isAlreadyUpToDate(remote) -> activity.runOnUiThread {
                        purgeLocalUpdateState(activity)
                    }
                    // autoLaunch makes deliverApk start the installer straight away instead of
                    // showing the release-notes dialog.
                    available(remote) && !isAlreadyUpToDate(remote) -> deliverApk(activity, remote, autoLaunch = true)
                }
            } catch (_: Throwable) {
                if (!silent) {
                    showDownloadFailed(activity)
                }
            } finally {
                // Released once deliverApk returns; any UI work it posted with runOnUiThread may
                // still be pending at that point.
                busy.set(false)
            }
        }
    }

    /**
     * Called on the main thread, so the busy, network and space checks give immediate toast or
     * dialog feedback. busy is only claimed later, by startManualDownload.
     */
    fun downloadNow(activity: AppCompatActivity, downloadUrl: String? = null) {
        if (activity.isFinishing || activity.isDestroyed) return
        resumePendingInstall(activity)
        if (busy.get()) {
            Toast.makeText(activity, activity.getString(R.string.app_update_download_in_progress), Toast.LENGTH_SHORT).show()
            return
        }
        if (!hasNetwork(activity)) {
            Toast.makeText(activity, R.string.app_update_no_network, Toast.LENGTH_LONG).show()
            return
        }
        // Storage is tested before any network call, so the user sees the low-storage dialog
        // without waiting for a version fetch.
        if (!hasEnoughSpace(activity)) {
            showLowStorageDialog(activity)
            return
        }
        executor.execute {
            try {
                val remote = resolveDownloadTarget(downloadUrl)
                // A null result means the version endpoint failed, so no download is attempted and
                // the saved manual URL is cleared.
                if (remote == null) {
                    showVersionCheckFailed(activity)
                    return@execute
                }
                when {
                    isAlreadyUpToDate(remote) -> {
                        activity.runOnUiThread { purgeLocalUpdateState(activity) }
                        showAlreadyUpToDate(activity, remote)
                    }
                    else -> activity.runOnUiThread {
                        beginManualDownloadAfterVersionCheck(activity, remote, downloadUrl)
                    }
                }
            } catch (_: Throwable) {
                showDownloadFailed(activity)
            }
        }
    }

    /** İndirmeden önce önce doğrulanmış sürüm sonrası kurulum iznine yönlendirir. */
    private fun beginManualDownloadAfterVersionCheck(
        activity: AppCompatActivity,
        remote: RemoteVersion,
        downloadUrl: String?,
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (isAlreadyUpToDate(remote)) {
            purgeLocalUpdateState(activity)
            showAlreadyUpToDate(activity, remote)
            return
        }

        // The URL is saved before any permission dialog, so resumePendingManualDownload can
        // restart the download after the user returns from settings.
        savePendingManualUrl(activity, downloadUrl)

        // Shared by the dialog's continue button and the direct path, so both show the same toast
        // and start the same download.
        val onContinueDownload = {
            Toast.makeText(activity, R.string.app_update_starting, Toast.LENGTH_SHORT).show()
            startManualDownload(activity, remote)
        }

        // The download itself does not need the install permission; without it, the user may open
        // settings or continue anyway, and beginInstallFlow asks again once the APK is ready.
        if (!canInstallPackages(activity)) {
            showPreInstallPermissionDialog(activity, onContinueDownload)
            return
        }

        onContinueDownload()
    }

    /** İzinden dönünce bekleyen güncellemeyi sürdürür. */
    fun resumePendingManualDownload(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed || busy.get()) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key and a blank value both become empty and stop the resume here.
        val pendingUrl = prefs.getString(KEY_PENDING_MANUAL_URL, null)?.trim().orEmpty()
        if (pendingUrl.isEmpty()) return
        if (!canInstallPackages(activity)) return
        if (!hasNetwork(activity) || !hasEnoughSpace(activity)) return

        // Removed before the background work starts, so a second resume call does not start the
        // same download twice; beginManualDownloadAfterVersionCheck saves it again.
        prefs.edit().remove(KEY_PENDING_MANUAL_URL).apply()
        executor.execute {
            try {
                // pendingUrl is non-blank at this point, so it takes precedence over the server's
                // download URL in resolveDownloadTarget.
                val remote = resolveDownloadTarget(pendingUrl)
                if (remote == null) {
                    showVersionCheckFailed(activity)
                    return@execute
                }
                when {
                    isAlreadyUpToDate(remote) -> {
                        activity.runOnUiThread { purgeLocalUpdateState(activity) }
                        showAlreadyUpToDate(activity, remote)
                    }
                    else -> activity.runOnUiThread {
                        beginManualDownloadAfterVersionCheck(activity, remote, pendingUrl)
                    }
                }
            } catch (_: Throwable) {
                showDownloadFailed(activity)
            }
        }
    }

    private fun startManualDownload(activity: AppCompatActivity, remote: RemoteVersion) {
        // busy is claimed on the main thread, so a second tap during a download gets the
        // in-progress toast instead of queuing another job.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(activity, activity.getString(R.string.app_update_download_in_progress), Toast.LENGTH_SHORT).show()
            return
        }
        executor.execute {
            try {
                if (isAlreadyUpToDate(remote)) {
                    showAlreadyUpToDate(activity, remote)
                    return@execute
                }
                deliverApk(activity, remote, autoLaunch = false)
            } catch (e: Throwable) {
                // The STORAGE marker from downloadApk leads to the low-storage dialog; HTTP, IO
                // and other errors get the generic failure toast.
                if (e is IllegalStateException && e.message == "STORAGE") showStorageFailed(activity)
                else showDownloadFailed(activity)
            } finally {
                busy.set(false)
            }
        }
    }

    private fun isAlreadyUpToDate(remote: RemoteVersion): Boolean {
        // Example: versionCode 28 counts as current and 29 does not. A code of 0 or less skips
        // this test and falls through to the name comparison.
        if (remote.versionCode > 0 && remote.versionCode <= 28) return true
        val remoteName = normalizeVersionName(remote.versionName)
        val localName = normalizeVersionName("1.0.27")
        // Example: a remote name of 1.0.27 matches the local name and counts as current; a blank
        // remote name never matches.
        return remoteName.isNotBlank() && remoteName == localName
    }

    private fun normalizeVersionName(name: String): String =
        name.trim().removePrefix("").removePrefix("")

    private fun showAlreadyUpToDate(activity: AppCompatActivity, remote: RemoteVersion) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            clearPendingManualUrl(activity)
            // Falls back to the local version name when the server sent no name.
            val label = remote.versionName.ifBlank { "1.0.27" }
            AlertDialog.Builder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(activity.getString(R.string.app_update_already_latest, label))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    private fun showVersionCheckFailed(activity: AppCompatActivity) {
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            // The saved URL is cleared so that a failed version check is not retried automatically
            // on resume.
            clearPendingManualUrl(activity)
            Toast.makeText(activity, R.string.app_update_version_check_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Zaten güncel sürümde kalan pending kurulum ve önbelleğe alınmış APK'ları temizler. */
    private fun purgeLocalUpdateState(activity: AppCompatActivity) {
        clearPendingInstall(activity)
        clearPendingManualUrl(activity)
        clearCachedApks(activity)
    }

    /**
     * An unset pending version reads as 0 and passes this test. Cached APKs are therefore deleted
     * on every check unless a pending version above 28 is recorded. Example: 28 is cleared, 30 is
     * kept.
     */
    private fun purgeStaleLocalUpdateState(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pendingVersion = prefs.getInt(KEY_PENDING_VERSION, 0)
        if (pendingVersion <= 28) {
            clearPendingInstall(activity)
            clearCachedApks(activity)
        }
    }

    private fun clearCachedApks(activity: AppCompatActivity) {
        // Both candidate folders are swept because updatesDir may have stored the APK in either
        // one; only files ending in .apk are removed.
        listOf(File(activity.cacheDir, "updates"), File(activity.filesDir, "updates"))
            .filter { it.isDirectory }
            .forEach { dir ->
                dir.listFiles()?.forEach { file ->
                    if (file.isFile && file.name.endsWith(".apk", ignoreCase = true)) {
                        file.delete()
                    }
                }
            }
    }

    private fun savePendingManualUrl(activity: AppCompatActivity, downloadUrl: String?) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_MANUAL_URL, downloadUrl?.trim().orEmpty())
            .apply()
    }

    private fun clearPendingManualUrl(activity: AppCompatActivity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_MANUAL_URL)
            .apply()
    }

    private fun resolveDownloadTarget(downloadUrl: String?): RemoteVersion? {
        val remote = fetchRemoteVersion() ?: return null
        val base = apiBaseUrl.trimEnd('/')
        // Precedence: a non-blank explicit URL, then the server's URL, then the default script
        // under the base. Example: an argument of spaces trims to blank, so the server's URL is
        // used.
        val url = downloadUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: remote.downloadUrl.takeIf { it.isNotBlank() }
            ?: "$base/musteri-apk-indir.php"
        // copy keeps the server's version code, name and notes and replaces only the URL.
        return remote.copy(downloadUrl = url)
    }

    @Throws(IOException::class)
    private fun deliverApk(activity: AppCompatActivity, remote: RemoteVersion, autoLaunch: Boolean) {
        if (isAlreadyUpToDate(remote)) {
            activity.runOnUiThread {
                purgeLocalUpdateState(activity)
                if (!autoLaunch) showAlreadyUpToDate(activity, remote)
            }
            return
        }

        // A file of more than 1024 bytes for the same version code is reused and skips the network
        // entirely.
        val cached = cachedApkFile(activity, remote.versionCode)
        if (cached != null) {
            activity.runOnUiThread {
                clearPendingManualUrl(activity)
                beginInstallFlow(activity, remote, cached, autoLaunch)
            }
            return
        }

        activity.runOnUiThread {
            // Falls back to the numeric code when the server sent no version name.
            val label = remote.versionName.ifBlank { remote.versionCode.toString() }
            Toast.makeText(
                activity,
                activity.getString(R.string.app_update_downloading, label),
                Toast.LENGTH_LONG
            ).show()
        }

        // Blocks this executor thread until the file is written; exceptions propagate to the
        // caller's catch block.
        val apkFile = downloadApk(activity, remote)
        activity.runOnUiThread {
            clearPendingManualUrl(activity)
            beginInstallFlow(activity, remote, apkFile, autoLaunch)
        }
    }

    private fun showDownloadFailed(activity: AppCompatActivity) {
        activity.runOnUiThread {
            Toast.makeText(activity, activity.getString(R.string.app_update_download_failed), Toast.LENGTH_LONG).show()
        }
    }

    private fun showStorageFailed(activity: AppCompatActivity) {
        activity.runOnUiThread { showLowStorageDialog(activity) }
    }

    private fun hasNetwork(context: Context): Boolean {
        // A missing connectivity service is treated as online; no active network or no
        // capabilities is treated as offline.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun hasEnoughSpace(context: Context): Boolean {
        // Either folder is enough, matching the choice updatesDir makes. Example: 5 MB free in
        // cache and 50 MB in files gives true.
        return freeBytes(context.cacheDir) >= MIN_FREE_BYTES ||
            freeBytes(context.filesDir) >= MIN_FREE_BYTES
    }

    private fun freeBytes(dir: File?): Long {
        if (dir == null) return 0L
        return try {
            // A folder that cannot be created, a null folder and a failed StatFs all report 0, so
            // none of them passes the 20 MB threshold.
            if (!dir.exists() && !dir.mkdirs()) return 0L
            StatFs(dir.absolutePath).availableBytes
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Builds a dialog, so it must run on the main thread; both callers ensure that, directly or
     * through runOnUiThread.
     */
    private fun showLowStorageDialog(activity: AppCompatActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_low_storage)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showPreInstallPermissionDialog(activity: AppCompatActivity, onContinueDownload: () -> Unit) {
        if (activity.isFinishing || activity.isDestroyed) return
        // The positive button only opens settings, and the saved URL lets the download resume
        // later; the negative button downloads without the permission; cancelling does neither.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(R.string.app_update_pre_install_hint)
            .setCancelable(true)
            .setPositiveButton(R.string.app_update_open_settings) { _, _ ->
                openInstallPermissionSettings(activity)
            }
            .setNegativeButton(R.string.app_update_continue_download) { _, _ ->
                onContinueDownload()
            }
            .show()
    }

    /**
     * Built only by fetchRemoteVersion, with the URL later swapped by resolveDownloadTarget.
     */
    private data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val downloadUrl: String,
        val releaseNotes: String
    )

    private fun available(remote: RemoteVersion): Boolean =
        remote.downloadUrl.isNotBlank() && remote.versionCode > 0

    /**
     * Returns null on a connection, HTTP or JSON failure, or when the server reports nothing
     * available; otherwise it fills in defaults.
     */
    private fun fetchRemoteVersion(): RemoteVersion? {
        val base = apiBaseUrl.trimEnd('/')
        val url = URL("$base/api_app_version.php")
        val conn = try {
            (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 12_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "AllevioApp/1.0.27")
            }
        } catch (_: Throwable) {
            return null
        }
        return try {
            // Any status outside 200 to 299 counts as no update information.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("", false)) return null
            if (!json.optBoolean("available", false)) return null
            // A missing version_code becomes 0, which available rejects.
            val code = json.optInt("version_code", 0)
            val name = json.optString("version_name", "").trim()
            val dl = json.optString("download_url", "").trim()
                .ifBlank { "$base/musteri-apk-indir.php" }
            val notes = json.optString("release_notes", "").trim()
            RemoteVersion(code, name, dl, notes)
        } catch (_: Throwable) {
            null
        } finally {
            // Disconnects in every case, including the early null returns inside the try block.
            conn.disconnect()
        }
    }

    /**
     * Prefers the cache folder, then the files folder, taking the first one that exists or can be
     * created and has 20 MB free in it or in its parent. cachedApkFile and downloadApk each call
     * this, so a change in free space between calls can send them to different folders.
     */
    private fun updatesDir(activity: AppCompatActivity): File {
        val candidates = listOf(
            File(activity.cacheDir, "updates"),
            File(activity.filesDir, "updates")
        )
        for (dir in candidates) {
            if (!dir.exists() && !dir.mkdirs()) continue
            if (freeBytes(dir) >= MIN_FREE_BYTES || freeBytes(dir.parentFile) >= MIN_FREE_BYTES) {
                return dir
            }
        }
        // With neither candidate qualifying, the files folder is used anyway.
        return File(activity.filesDir, "updates").apply { mkdirs() }
    }

    private fun cachedApkFile(activity: AppCompatActivity, versionCode: Int): File? {
        val file = File(updatesDir(activity), "allevio-$versionCode.apk")
        // Files of 1024 bytes or less are treated as incomplete and not reused.
        return file.takeIf { it.isFile && it.length() > 1024L }
    }

    @Throws(IOException::class)
    private fun downloadApk(activity: AppCompatActivity, remote: RemoteVersion): File {
        if (!hasEnoughSpace(activity)) {
            // The exact STORAGE message is what startManualDownload matches to show the
            // low-storage dialog.
            throw IllegalStateException("STORAGE")
        }
        val out = File(updatesDir(activity), "allevio-${remote.versionCode}.apk")
        if (out.isFile && out.length() > 1024L) {
            return out
        }
        // Removes a small leftover file before downloading over it.
        if (out.isFile) out.delete()

        val conn = (URL(remote.downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            // The read timeout is far longer than the version fetch's because a whole APK is
            // streamed.
            readTimeout = 120_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "AllevioApp/1.0.27")
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            BufferedInputStream(conn.inputStream).use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
        } catch (e: Throwable) {
            // A partial file is deleted so a later attempt does not reuse it.
            if (out.isFile) out.delete()
            throw e
        } finally {
            conn.disconnect()
        }

        if (!out.isFile || out.length() <= 1024L) {
            throw IllegalStateException("STORAGE")
        }
        return out
    }

    private fun beginInstallFlow(activity: AppCompatActivity, remote: RemoteVersion, apkFile: File, autoLaunch: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (isAlreadyUpToDate(remote)) {
            purgeLocalUpdateState(activity)
            if (!autoLaunch) showAlreadyUpToDate(activity, remote)
            return
        }
        // Saved before the permission check so resumePendingInstall can launch this APK once the
        // user grants the permission.
        savePendingInstall(activity, remote.versionCode, apkFile)

        if (!canInstallPackages(activity)) {
            showAllowInstallDialog(activity, remote)
            return
        }

        // The automatic flow opens the installer at once, while the manual flow first shows the
        // ready dialog with release notes.
        if (autoLaunch) {
            Toast.makeText(activity, activity.getString(R.string.app_update_install_prompt), Toast.LENGTH_LONG).show()
            launchInstaller(activity, apkFile)
        } else {
            showInstallDialog(activity, remote, apkFile)
        }
    }

    /** İzin verildikten sonra veya uygulama açılışında bekleyen kurulumu başlatır. */
    private fun resumePendingInstall(activity: AppCompatActivity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pendingVersion = prefs.getInt(KEY_PENDING_VERSION, 0)
        // 0, the value when nothing is saved, takes this branch too and only runs the stale
        // cleanup.
        if (pendingVersion <= 28) {
            purgeStaleLocalUpdateState(activity)
            return
        }
        val path = prefs.getString(KEY_PENDING_APK, "") ?: ""
        val apkFile = if (path.isNotBlank()) File(path) else null
        if (apkFile == null || !apkFile.isFile) {
            purgeStaleLocalUpdateState(activity)
            return
        }
        // Without the permission it waits silently; the saved state is kept for a later call.
        if (!canInstallPackages(activity)) return
        executor.execute {
            // A failed fetch returns null and the install still goes ahead; only a fetch
            // confirming the app is current cancels it.
            val remoteCheck = fetchRemoteVersion()
            if (remoteCheck != null && isAlreadyUpToDate(remoteCheck)) {
                activity.runOnUiThread { purgeLocalUpdateState(activity) }
                return@execute
            }
            activity.runOnUiThread {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    launchInstaller(activity, apkFile)
                }
            }
        }
    }

    private fun showAllowInstallDialog(activity: AppCompatActivity, remote: RemoteVersion) {
        val label = remote.versionName.ifBlank { remote.versionCode.toString() }
        // Not cancelable; choosing later keeps the pending install saved, so the next check offers
        // it again.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(activity.getString(R.string.app_update_allow_install, label))
            .setCancelable(false)
            .setPositiveButton(R.string.app_update_open_settings) { _, _ ->
                openInstallPermissionSettings(activity)
            }
            .setNegativeButton(R.string.app_update_later, null)
            .show()
    }

    private fun showInstallDialog(activity: AppCompatActivity, remote: RemoteVersion, apkFile: File) {
        val label = remote.versionName.ifBlank { remote.versionCode.toString() }
        val message = buildString {
            append(activity.getString(R.string.app_update_ready, label))
            if (remote.releaseNotes.isNotBlank()) {
                append("\n\n")
                append(remote.releaseNotes)
            }
        }
        // Not cancelable and has no negative button, so Install is the only way to close it.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_update_title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.app_update_install) { _, _ ->
                launchInstaller(activity, apkFile)
            }
            .show()
    }

    /**
     * Below API 26 the permission is treated as granted.
     */
    private fun canInstallPackages(activity: AppCompatActivity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.packageManager.canRequestPackageInstalls()
        }
        return true
    }

    /**
     * Does nothing below API 26, because the per-app install settings screen exists only from that
     * level.
     */
    private fun openInstallPermissionSettings(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )
        }
    }

    private fun launchInstaller(activity: AppCompatActivity, apkFile: File) {
        if (!apkFile.isFile) {
            Toast.makeText(activity, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        // A file whose package or certificate does not match is deleted, so it is not offered
        // again.
        if (!matchesInstalledApp(activity, apkFile)) {
            apkFile.delete()
            Toast.makeText(activity, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
            return
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK lets it start as a
            // separate task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (_: Throwable) {
            Toast.makeText(activity, R.string.app_update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** APK'nın bu uygulamanın paket adını ve imza sertifikasını taşıdığını doğrular. */
    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(activity: AppCompatActivity, apkFile: File): Boolean {
        val pm = activity.packageManager
        val pkg = activity.packageName
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                    ?: return false
                if (archive.packageName != pkg) return false
                val info = archive.signingInfo ?: return false
                val has = { sig: android.content.pm.Signature ->
                    pm.hasSigningCertificate(pkg, sig.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
                if (info.hasMultipleSigners()) {
                    val signers = info.apkContentsSigners
                    !signers.isNullOrEmpty() && signers.all(has)
                } else {
                    val history = info.signingCertificateHistory
                    !history.isNullOrEmpty() && history.any(has)
                }
            } else {
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                    ?: return false
                if (archive.packageName != pkg) return false
                val archiveSigs = archive.signatures
                val installedSigs = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
                !archiveSigs.isNullOrEmpty() && !installedSigs.isNullOrEmpty() &&
                    archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun savePendingInstall(activity: AppCompatActivity, versionCode: Int, apkFile: File) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PENDING_VERSION, versionCode)
            .putString(KEY_PENDING_APK, apkFile.absolutePath)
            .apply()
    }

    /**
     * Removes both pending-install keys in one edit.
     */
    private fun clearPendingInstall(activity: AppCompatActivity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_VERSION)
            .remove(KEY_PENDING_APK)
            .apply()
    }
}
