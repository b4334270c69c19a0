/*
 * Downloads a portal PDF with the caller's cookie header and shows it one page at a time, with
 * previous and next controls and pinch zoom. PdfViewerActivity reads the URL and cookie extras and
 * hands them to PdfScreen. PdfScreen runs downloadPdf on the IO dispatcher in an effect keyed on
 * the URL. downloadPdf writes the body to a fixed cache file, counts its pages with PdfRenderer
 * and returns both as a LoadedPdf. Until then the screen shows a loading text, or a failure text
 * if the download threw. The page index, zoom scale and offsets are Compose states shared by the
 * buttons, the page renderer, PdfPanZoomHandler and the image's graphicsLayer.
 */
package com.allevio.clientportal

import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Portaldaki PDF'i oturum çerezleriyle indirip sayfa sayfa gösterir. */
class PdfViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings. An empty URL makes URL() throw, so the screen shows
        // its failure text. An empty cookie sends no Cookie header.
        val url = intent.getStringExtra("pdf_url").orEmpty()
        val cookie = intent.getStringExtra("pdf_cookie").orEmpty()
        // Every document goes to the same cache path, so each download overwrites the previous
        // one.
        val target = File(cacheDir, "pdf/belge.pdf")
        setContent { PdfScreen(url, cookie, target) }
    }
}

/**
 * Result of a finished download: the saved file and its page count, which bounds the page buttons.
 */
private class LoadedPdf(val file: File, val pageCount: Int)

@Composable
private fun PdfScreen(url: String, cookie: String, target: File) {
    /**
     * Null until the download succeeds. It stays null on failure, and message is set instead.
     */
    var pdf by remember { mutableStateOf<LoadedPdf?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    /**
     * Zero-based. The label shows it plus one.
     */
    val pageIndex = remember { mutableIntStateOf(0) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    /**
     * Remembered once, so the handler keeps the same three state objects that graphicsLayer reads
     * below.
     */
    val panZoom = remember { PdfPanZoomHandler(scale, offsetX, offsetY) }

    /**
     * Runs on first composition and again only if the URL changes. Any throwable from the download
     * becomes the failure message, including a non-2xx status or a file PdfRenderer cannot open.
     */
    LaunchedEffect(url) {
        try {
            pdf = withContext(Dispatchers.IO) { downloadPdf(url, cookie, target) }
        } catch (_: Throwable) {
            message = "Belge indirilemedi."
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        val loaded = pdf
        // Returns early from the Column lambda, so nothing below is composed until a document is
        // loaded.
        if (loaded == null) {
            BasicText(message ?: "Belge yükleniyor…", Modifier.padding(16.dp))
            return@Column
        }
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example with 2 pages: at index 0 previous is disabled, the label reads 1 / 2, and
            // next is enabled because 0 < 1. After next, index 1 gives 2 / 2 and next is disabled.
            BasicText("‹ Önceki", Modifier.clickable(enabled = pageIndex.intValue > 0) {
                pageIndex.intValue -= 1
            }.padding(8.dp))
            BasicText("${pageIndex.intValue + 1} / ${loaded.pageCount}")
            BasicText("Sonraki ›", Modifier.clickable(enabled = pageIndex.intValue < loaded.pageCount - 1) {
                pageIndex.intValue += 1
            }.padding(8.dp))
        }
        // Re-rendered only when the document or page index changes, so zooming reuses the same
        // bitmap. A null result shows the page error text instead of the image.
        val bitmap = remember(loaded, pageIndex.intValue) { renderPdfPageOrNull(loaded.file, pageIndex) }
        // The gesture handler is keyed on the document, so it restarts if a different document
        // loads. clipToBounds keeps the zoomed image inside this box.
        Box(
            Modifier.fillMaxWidth().weight(1f).clipToBounds()
                .pointerInput(loaded, panZoom),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap == null) {
                BasicText("Sayfa gösterilemedi.")
            } else {
                // Scale and translation are read from the shared states in the layer block, so a
                // pinch moves the image without re-rendering the page bitmap.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Sayfa ${pageIndex.intValue + 1}",
                    modifier = Modifier.fillMaxSize().graphicsLayer {
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offsetX.floatValue
                        translationY = offsetY.floatValue
                    },
                )
            }
        }
    }
}

/**
 * Blocking, so it is called on the IO dispatcher. Timeouts are in milliseconds. A status outside
 * 200..299, such as a refused session, throws before any file is written.
 */
private fun downloadPdf(url: String, cookie: String, target: File): LoadedPdf {
    val conn = URL(url).openConnection() as HttpURLConnection
    try {
        conn.connectTimeout = 20_000
        conn.readTimeout = 60_000
        if (cookie.isNotBlank()) conn.setRequestProperty("Cookie", cookie)
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        // The pdf folder under the cache may not exist yet, and FileOutputStream would fail
        // without it.
        target.parentFile?.mkdirs()
        conn.inputStream.use { input -> FileOutputStream(target).use { input.copyTo(it) } }
    } finally {
        // Runs on success and on failure.
        conn.disconnect()
    }
    // Reads the page count from the saved file after the connection is closed. use() closes both
    // the descriptor and the renderer. A body that is not a valid PDF throws here.
    val pages = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { it.pageCount }
    }
    return LoadedPdf(target, pages)
}
