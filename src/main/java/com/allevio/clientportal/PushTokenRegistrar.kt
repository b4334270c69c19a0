/*
 * Sends a device push token to the portal's token endpoint as a form POST on a background thread,
 * ignoring every failure.
 */
package com.allevio.clientportal

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

object PushTokenRegistrar {
    /**
     * One worker thread, so registrations run one at a time in call order and never on the
     * caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /** Cihazın FCM anahtarını portal API'sine kaydeder; hatalar sessizce yok sayılır. */
    fun register(token: String) {
        executor.execute {
            try {
                // Trailing slashes are removed so the endpoint path joins the base with exactly
                // one slash.
                val base = AppUpdateHelper.apiBaseUrl.trimEnd('/')
                val conn = URL("$base/api_push_token.php").openConnection() as HttpURLConnection
                try {
                    conn.connectTimeout = 12_000
                    conn.readTimeout = 12_000
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.setRequestProperty("User-Agent", "AllevioApp/1.0.27")
                    // The token is URL-encoded as the single form field.
                    conn.outputStream.use { it.write("token=${URLEncoder.encode(token, "UTF-8")}".toByteArray()) }
                    // Reading the status sends the request and waits for the reply. The value
                    // itself is discarded.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Throwable) {
                // Kayit hatalari sessizce yok sayilir.
            }
        }
    }
}
