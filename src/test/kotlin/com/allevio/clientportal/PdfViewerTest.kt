/*
 * Opens PdfViewerActivity on a PDF served by PortalStandIn, with ShadowPdfProcessor registered as
 * a shadow. The tests read the screen through Compose semantics: they find the Compose root view,
 * collect each unmerged node's text and content description, and poll until expected labels
 * appear. They cover the cookie sent with the download and paging with the next button. They also
 * cover a two-finger pinch that zooms the page and the failure text on a refused download.
 */
package com.allevio.clientportal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.PortalStandIn
import stubs.ShadowPdfProcessor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfProcessor::class])
class PdfViewerTest {
    /**
     * The server is given a session cookie and the document. A request with another session is
     * expected to fail, as the refused-download test shows.
     */
    private val portal = PortalStandIn().apply {
        sessionCookie = "PHPSESSID=s3cret"
        document = twoPagePdf()
    }

    @After
    fun stopStandIn() = portal.close()

    /**
     * A minimal two-page PDF with a 200x300 page and a 300x200 page under a page tree counting 2,
     * so the viewer labels 1 / 2 and 2 / 2.
     */
    private fun twoPagePdf(): ByteArray = """
        %PDF-1.4
        1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
        2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj
        3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj
        4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >> endobj
        trailer << /Root 1 0 R >>
        %%EOF
    """.trimIndent().toByteArray()

    /**
     * Builds the intent with the URL and cookie extras and runs the activity through setup().
     */
    private fun open(cookie: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
            .putExtra("pdf_url", "${portal.baseUrl}/musteri-gib-belge-goster.php?id=3")
            .putExtra("pdf_cookie", cookie)
        return Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search from the decor view for the first view implementing ViewRootForTest,
     * which is the Compose host. The null assertion fails if there is none.
     */
    private fun composeRoot(activity: Activity): ViewRootForTest {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /**
     * Idles 50 ms of main-looper time so pending recomposition runs. It then returns all semantics
     * nodes unmerged, so each button's text stays on its own node.
     */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return composeRoot(activity).semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    /**
     * Adds content descriptions to the text values, so the page image is found by its Sayfa label.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shown(activity: Activity) = nodes(activity).flatMap { it.texts() }

    @Test
    fun downloadsWithTheSessionCookieAndPagesThrough() {
        // The cookie has an extra pair before the session. The assertion below shows the full
        // header arrives unchanged in a single request.
        val activity = open("lang=tr; PHPSESSID=s3cret")
        waitUntil { "1 / 2" in shown(activity) }
        assertEquals("lang=tr; PHPSESSID=s3cret", portal.cookies.single())
        assertTrue("Sayfa 1" in shown(activity))

        // Invokes the next button's click action through semantics instead of a touch.
        nodes(activity).single { "Sonraki ›" in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { "2 / 2" in shown(activity) }
        assertTrue("Sayfa 2" in shown(activity))
    }

    /**
     * Sends a two-finger pinch centred on (x, y), with the fingers on one row at x ± span/2. The
     * first finger goes down alone with pointer count 1 and the second joins. Ten moves
     * interpolate the span linearly, then the second and first fingers lift. Example, 100 to 300:
     * step 5 has span 200, fingers at x − 100 and x + 100, at 10 + 5·16 = 90 ms.
     */
    private fun pinch(view: View, x: Float, y: Float, fromSpan: Float, toSpan: Float) {
        val ids = arrayOf(MotionEvent.PointerProperties().apply { id = 0 }, MotionEvent.PointerProperties().apply { id = 1 })
        val start = SystemClock.uptimeMillis()
        fun send(time: Long, action: Int, span: Float, count: Int = 2) {
            val coords = arrayOf(-span / 2, span / 2).map { MotionEvent.PointerCoords().apply { this.x = x + it; this.y = y } }
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + time, action, count, ids, coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        send(0, MotionEvent.ACTION_DOWN, fromSpan, 1)
        // The pointer index shifted into the action marks pointer 1 as the finger going down.
        send(10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan)
        for (step in 1..10) send(10L + step * 16, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * step / 10)
        send(200, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan)
        send(210, MotionEvent.ACTION_UP, toSpan, 1)
    }

    @Test
    fun pinchZoomsThePage() {
        val activity = open("PHPSESSID=s3cret")
        waitUntil { "Sayfa 1" in shown(activity) }
        fun page() = nodes(activity).single { "Sayfa 1" in it.texts() }
        val before = page().boundsInRoot
        assertEquals(0f, page().positionInRoot.x)
        // The span grows from 100 to 300, three times wider. With the left edge at 0 and the
        // centre at w/2, scaling by s about the centre puts the left edge at w/2 − s·w/2. That is
        // below −w/2 only when s is above 2.
        pinch(composeRoot(activity).view, before.center.x, before.center.y, 100f, 300f)
        // Scaled about its centre, the page's top-left corner moves out of the view
        waitUntil { page().positionInRoot.x < -before.width / 2 }
    }

    @Test
    fun aRefusedDownloadShowsTheFailureMessage() {
        // The session in this cookie differs from the one the server was given, so the download
        // fails and the failure text replaces the loading text.
        val activity = open("PHPSESSID=wrong")
        waitUntil { "Belge indirilemedi." in shown(activity) }
    }
}
