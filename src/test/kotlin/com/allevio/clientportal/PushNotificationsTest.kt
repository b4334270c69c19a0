/*
 * Exercises push handling under Robolectric: AllevioFirebaseMessagingService, NotificationStore,
 * the posted system notifications, and MainActivity's bell, badge and pane. push() creates the
 * service and delivers a data-only RemoteMessage built from key/value pairs. The tests check that
 * a new token reaches the portal and that each msg_id is posted once, with an icon chosen by type.
 * They check the pane lists newest first with swipe-delete and clear, and opens only after a
 * logged-in page has finished.
 */
package com.allevio.clientportal

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.shadows.ShadowToast
import stubs.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val portal = PortalStandIn()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notificationManager = context.getSystemService(NotificationManager::class.java)

    @Before
    fun pointAtStandIn() {
        // Token registration and other portal calls go to the local server.
        AppUpdateHelper.apiBaseUrl = portal.baseUrl
    }

    @After
    fun stopStandIn() = portal.close()

    /**
     * A new service instance per message, with the pairs as the message's data map.
     */
    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(AllevioFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("portal").apply { data.forEach { addData(it.first, it.second) } }.build())
    }

    @Test
    fun newTokenIsSentToThePortal() {
        Robolectric.buildService(AllevioFirebaseMessagingService::class.java).create().get().onNewToken("tok-1")
        // Registration runs on a background thread, so the test polls until the token arrives.
        waitUntil { portal.tokens.contains("tok-1") }
    }

    @Test
    fun pushIsStoredAndPostedOnceWithTheIconOfItsType() {
        // The type muhasebe_borc picks the debt icon. The second message has no type and gets the
        // default icon.
        push("msg_id" to "m1", "type" to "muhasebe_borc", "title" to "Borç", "body" to "Ödeme günü yaklaştı")
        push("msg_id" to "m2", "title" to "Duyuru", "body" to "Yeni belge")
        val posted = shadowOf(notificationManager).allNotifications
        assertEquals(2, posted.size)
        val borc = posted.single { it.extras.getString("android.title") == "Borç" }
        assertEquals(R.drawable.ic_notif_borc, borc.smallIcon.resId)
        assertEquals(context.getColor(R.color.notification_accent), borc.color)
        // Tapping the notification opens MainActivity with the OPEN_NOTIFICATIONS action.
        val open = shadowOf(borc.contentIntent).savedIntent
        assertEquals("OPEN_NOTIFICATIONS", open.action)
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals(R.drawable.ic_notif_default, posted.single { it.extras.getString("android.title") == "Duyuru" }.smallIcon.resId)

        // With the posted notifications cancelled, repeating msg_id m1 posts nothing and adds no
        // entry. The store still holds two entries, newest first.
        notificationManager.cancelAll()
        push("msg_id" to "m1", "type" to "muhasebe_borc", "title" to "Borç", "body" to "Ödeme günü yaklaştı")
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)
        assertEquals(listOf("Duyuru", "Borç"), NotificationStore.list(context).map { it.title })
    }

    @Test
    fun listOpensAfterLoginWithBadgeSwipeDeleteAndClear() {
        push("msg_id" to "a1", "title" to "Birinci", "body" to "a")
        push("msg_id" to "a2", "title" to "İkinci", "body" to "b")
        // Both pushes arrive before the activity exists, and on launch the badge counts the two
        // unread entries.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val badge = activity.findViewById<TextView>(R.id.notificationsBadge)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("2", badge.text.toString())

        // A logged-in page must have finished before the bell opens the pane. Opening it marks
        // everything read and hides the badge.
        controller.pageFinished("https://portal.example/musteri-panel.php")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notificationsPane).visibility)
        assertEquals(View.GONE, badge.visibility)
        assertEquals(0, NotificationStore.unreadCount(activity))
        val list = activity.findViewById<RecyclerView>(R.id.notificationsList)
        // Measuring and laying out creates the view holders. Position 1 is the older entry because
        // the list is newest first.
        list.measure(1080, 1920)
        list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter!!.itemCount)
        val second = list.findViewHolderForAdapterPosition(1)!!
        assertEquals("Birinci", second.itemView.findViewById<TextView>(R.id.notificationTitle).text.toString())

        // The ItemTouchHelper is the list's first item decoration. Its private callback is read by
        // reflection to simulate a left swipe.
        val swipe = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        swipe.onSwiped(second, ItemTouchHelper.LEFT)
        assertEquals(listOf("İkinci"), NotificationStore.list(activity).map { it.title })
        assertEquals(1, list.adapter!!.itemCount)

        val clear = activity.findViewById<View>(R.id.clearNotificationsButton)
        // Clearing empties the store and cancels the system notifications. It then shows the empty
        // text and disables the button.
        clear.performClick()
        assertTrue(NotificationStore.list(activity).isEmpty())
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notificationsEmpty).visibility)
        assertFalse(clear.isEnabled)
    }

    @Test
    fun withoutLoginTheBellSendsToLoginAndATappedNotificationOpensTheListAfterLogin() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The login page is the last finished portal page, so the bell tap is treated as not
        // logged in.
        controller.pageFinished("https://portal.example/musteri-giris.php")
        controller.webView().loadUrl("about:blank")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        assertEquals("Bildirimleri görmek için önce müşteri girişi yapın.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://portal.example/musteri-giris.php", shadowOf(controller.webView()).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notificationsPane).visibility)

        // A tapped notification's intent stores its message at once but keeps the pane closed
        // until a logged-in page finishes loading.
        controller.newIntent(
            Intent(activity, MainActivity::class.java).setAction("OPEN_NOTIFICATIONS")
                .putExtra("open_notifications", true).putExtra("title", "Tahsilat")
                .putExtra("body", "Teşekkürler").putExtra("msg_id", "t1")
        )
        assertEquals(listOf("Tahsilat"), NotificationStore.list(activity).map { it.title })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.notificationsPane).visibility)
        controller.pageFinished("https://portal.example/musteri-panel.php")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.notificationsPane).visibility)
    }
}
