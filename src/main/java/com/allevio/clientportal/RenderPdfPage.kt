package com.allevio.clientportal

import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import java.io.File

/**
 * Any failure while rendering, such as a bad file or page index, yields null instead of throwing.
 */
fun renderPdfPageOrNull(file: File, pageIndexState: MutableIntState): Bitmap? = runCatching {
    renderPdfPage(file, readPageIndex(pageIndexState))
}.getOrNull()
