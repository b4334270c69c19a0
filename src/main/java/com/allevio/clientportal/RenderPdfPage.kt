package com.allevio.clientportal

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * Any failure while rendering, such as a bad file or page index, yields null instead of throwing.
 */
fun renderPdfPageOrNull(file: File, pageIndexState: MutableIntState): Bitmap? = runCatching {
    renderPdfPage(file, pageIndexState.intValue)
}.getOrNull()

/** Renders one page at its own size on a white background; the renderer and the file are closed again. */
fun renderPdfPage(file: File, pageIndex: Int): Bitmap =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            renderer.openPage(pageIndex).use { page ->
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bitmap
            }
        }
    }
