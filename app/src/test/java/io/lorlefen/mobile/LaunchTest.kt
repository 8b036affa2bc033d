/*
 * Checks what IntroActivity and App do at launch and when the app comes back from the background,
 * using BADGE_COUNT_UPDATE broadcasts as the sign that the badge was pushed. The first test runs
 * the intro past its 2.5 s wait and expects MainActivity started, preferences filled and a
 * crash-reporting Timber tree planted. The second test plays a hidden UI with onTrimMemory and
 * then a resume.
 */
package io.lorlefen.mobile

import android.content.ComponentCallbacks2
import android.webkit.CookieManager
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile.ui.IntroActivity
import io.lorlefen.mobile.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import timber.log.Timber

/** The launch, coming back from the background, crash-report logging. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTestBase() {

    /**
     * Counts all badge broadcasts sent so far. The second test compares counts before and after,
     * because the launch has already sent one.
     */
    private fun badgeBroadcasts() = shadowOf(app).broadcastIntents.count { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }

    @Test
    fun introLeadsToMainWithUserAgentVersionAndPushCountStored() {
        app.pref.pushCount = 5
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)

        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
        assertTrue(app.pref.userAgent!!.endsWith(" _APP_MARKET_ANDROID"))
        assertEquals("1.0", app.pref.version)
        // The pushCount of 5 seeded above is reset to 0 at launch, and exactly one badge broadcast
        // goes out.
        assertEquals(0, app.pref.pushCount)
        assertTrue(app.pref.sid!!.isNotEmpty())
        assertEquals(1, badgeBroadcasts())
        assertTrue(Timber.forest().any { it.javaClass.simpleName == "CrashReportingTree" })
    }

    @Test
    fun comingBackFromTheBackgroundUpdatesTheBadgeAndClearsCookiesOnce() {
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup()
        val launched = badgeBroadcasts()
        CookieManager.getInstance().setCookie(Common.getBaseUrl, "session=1")

        // TRIM_MEMORY_UI_HIDDEN marks the app as backgrounded. The next resume then counts as a
        // return, which adds one broadcast and clears the cookies.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        intro.pause().resume()
        assertEquals(launched + 1, badgeBroadcasts())
        assertFalse(CookieManager.getInstance().hasCookies())

        // A second pause and resume with no new trim is not a return, so the count stays at
        // launched + 1.
        intro.pause().resume()
        assertEquals(launched + 1, badgeBroadcasts())
    }
}
