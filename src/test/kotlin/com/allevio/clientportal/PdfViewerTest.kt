package com.allevio.clientportal

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
    private val portal = PortalStandIn().apply {
        sessionCookie = "PHPSESSID=s3cret"
        document = twoPagePdf()
    }

    @After
    fun stopStandIn() = portal.close()

    private fun twoPagePdf(): ByteArray = """
        %PDF-1.4
        1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj
        2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj
        3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj
        4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >> endobj
        trailer << /Root 1 0 R >>
        %%EOF
    """.trimIndent().toByteArray()

    private fun open(cookie: String): Activity {
        val intent = Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
            .putExtra("pdf_url", "${portal.baseUrl}/musteri-gib-belge-goster.php?id=3")
            .putExtra("pdf_cookie", cookie)
        return Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return find(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shown(activity: Activity) = nodes(activity).flatMap { it.texts() }

    @Test
    fun downloadsWithTheSessionCookieAndPagesThrough() {
        val activity = open("lang=tr; PHPSESSID=s3cret")
        waitUntil { "1 / 2" in shown(activity) }
        assertEquals("lang=tr; PHPSESSID=s3cret", portal.cookies.single())
        assert("Sayfa 1" in shown(activity))

        nodes(activity).single { "Sonraki ›" in it.texts() }.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { "2 / 2" in shown(activity) }
        assert("Sayfa 2" in shown(activity))
    }

    @Test
    fun aRefusedDownloadShowsTheFailureMessage() {
        val activity = open("PHPSESSID=wrong")
        waitUntil { "Belge indirilemedi." in shown(activity) }
    }
}
