/*
 * Tests CommonFirebaseMessagingService and MainActivity's handling of opened pushes. deliver
 * builds a RemoteMessage from gcm.n.* keys and nik* data keys and calls onMessageReceived
 * directly. The tests then read the posted notifications from NotificationManager's shadow, along
 * with the pushCount preference and the badge broadcasts. Opened pushes are MainActivity intents
 * carrying nikPushType and nikTargetUrl. onNewToken is also called directly, and its registration
 * is checked on stub.
 */
package io.lorlefen.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import io.lorlefen.mobile.push.CommonFirebaseMessagingService
import io.lorlefen.mobile.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Pushes received and opened, and the push token. */
@RunWith(RobolectricTestRunner::class)
class PushTest : AppTestBase() {

    /**
     * Re-read on every access, so waitFor sees notifications posted after the call.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Firebase's part: hands the service a message as it would arrive. */
    private fun deliver(notification: Boolean, image: String? = null) {
        val bundle = Bundle().apply {
            // Present only when notification is true. The data-only test leaves this key out and
            // expects nothing posted.
            if (notification) putString("gcm.n.e", "1")
            putString("gcm.n.title", "Sale")
            putString("gcm.n.body", "Today only")
            // Set only when an image is given, so the first delivery carries no picture.
            image?.let { putString("gcm.n.image", it) }
            putString("nikPushType", "click")
            putString("nikTargetUrl", "shop.example/event")
            putString("nikEventType", "event-1")
        }
        // Each delivery builds a new service instance.
        Robolectric.setupService(CommonFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * Reads the badge_count of each badge broadcast in order, or -1 when the extra is absent.
     */
    private fun badgeCounts() = shadowOf(app).broadcastIntents
        .filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }.map { it.getIntExtra("badge_count", -1) }

    @Test
    fun pushPostsANotificationCountsItAndUpdatesTheBadge() {
        deliver(notification = true)

        // Polls for up to five seconds until the first notification appears.
        assertTrue(waitFor { notifications.isNotEmpty() })
        val notification = notifications.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("event-1", notification.extras.getString("nikEventType"))
        // The tap intent targets MainActivity and carries the push's type and target URL.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("click", tap.getStringExtra("nikPushType"))
        assertEquals("shop.example/event", tap.getStringExtra("nikTargetUrl"))
        assertEquals(1, app.pref.pushCount)
        // The badge follows pushCount, so after the first push both are 1.
        assertEquals(1, badgeCounts().last())

        // with an image, Glide loads it and the notification shows it big
        stub.files["sale.png"] = app.resources.openRawResource(R.mipmap.ic_launcher_round).readBytes()
        // The URL points at stub's file store, where the line above placed real image bytes, so
        // the load succeeds.
        deliver(notification = true, image = stub.url + "files/sale.png")
        assertTrue(waitFor { notifications.size == 2 })
        assertTrue(notifications.any {
            it.extras.getString(Notification.EXTRA_TEMPLATE) == Notification.BigPictureStyle::class.java.name
        })
        assertEquals(2, app.pref.pushCount)

        // an image that fails to load: the notification comes in text style
        deliver(notification = true, image = stub.url + "files/missing.png")
        // missing.png was never stored, so the load fails, yet a third notification still appears.
        assertTrue(waitFor { notifications.size == 3 })
    }

    @Test
    fun dataOnlyMessagePostsNothing() {
        deliver(notification = false)

        // Five seconds pass with no notification, and the push count stays 0.
        assertFalse(waitFor { notifications.isNotEmpty() })
        assertEquals(0, app.pref.pushCount)
    }

    @Test
    fun openedPushLoadsClickUrlsInTheWebViewAndOpensWindowUrlsOutside() {
        // A shared base intent. Each case copies it and adds its own nikPushType.
        val push = Intent(app, MainActivity::class.java).putExtra("nikTargetUrl", "shop.example/event")

        val click = startMain(Intent(push).putExtra("nikPushType", "click"))
        // Only set up, not idled past the splash. The outside open is already checked after setup.
        val window = Robolectric.buildActivity(MainActivity::class.java, Intent(push).putExtra("nikPushType", "window")).setup()

        // The target has no scheme, and the app loads it with https added.
        assertEquals("https://shop.example/event", shadowOf(click.binding.webView).lastLoadedUrl)
        val opened = shadowOf(window.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://shop.example/event", opened.dataString)
        // back from the viewer: the push is not opened again
        window.pause().resume()
        assertNull(shadowOf(window.get()).nextStartedActivity)
    }

    @Test
    fun newTokenIsStoredAndRegisteredForTheLoggedInUser() {
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        app.pref.accessToken = "token-7"
        app.pref.uid = "7"

        // Called directly, as on a token refresh. With uid and accessToken stored, the app also
        // registers the new token for user 7.
        Robolectric.setupService(CommonFirebaseMessagingService::class.java).onNewToken("fcm-new")

        assertEquals("fcm-new", app.pref.fcmToken)
        assertTrue(waitFor { stub.pushTokens["7"] != null })
        val packet = stub.pushTokens["7"]!!
        assertEquals("fcm-new", packet["pushToken"])
        assertEquals("Android", packet["device"])
        // The packet also carries the OS release and the stored app version.
        assertEquals(Build.VERSION.RELEASE, packet["os"])
        assertEquals(app.pref.version, packet["app"])
    }
}
