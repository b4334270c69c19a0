// Stand-in for the device's PDF renderer, which Robolectric does not have: on SDK 35 PdfRenderer works through the
// hidden android.graphics.pdf.PdfProcessor and its native pdfium. This shadow takes the page count and the page
// sizes (/MediaBox) from the PDF file it is given, and draws nothing; a file with no pages is refused as real
// pdfium would refuse it.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    fun __constructor__() = Unit

    @Implementation
    fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        val inherited = box.find(text)
        pageSizes = Regex("""(?s)\bobj\b(.*?)\bendobj\b""").findAll(text)
            .map { it.groupValues[1] }
            .filter { Regex("""/Type\s*/Page(?![a-zA-Z])""").containsMatchIn(it) }
            .map { page ->
                val v = (box.find(page) ?: inherited ?: throw IOException("PDF page without /MediaBox")).groupValues
                (v[3].toFloat() - v[1].toFloat()).toInt() to (v[4].toFloat() - v[2].toFloat()).toInt()
            }.toList()
        if (!text.startsWith("%PDF") || pageSizes.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation
    fun getNumPages(): Int = pageSizes.size

    @Implementation
    fun getPageWidth(pageNum: Int): Int = pageSizes[pageNum].first

    @Implementation
    fun getPageHeight(pageNum: Int): Int = pageSizes[pageNum].second

    @Implementation
    fun retainPage(pageNum: Int) = Unit

    @Implementation
    fun releasePage(pageNum: Int) = Unit

    @Implementation
    fun renderPage(pageNum: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, renderFormFields: Boolean) = Unit

    @Implementation
    fun ensurePdfDestroyed() = Unit
}
