package io.lorlefen.mobile

import io.lorlefen.mobile.ui.IntroActivity
import io.lorlefen.mobile.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTestBase() {

    @Test
    fun introLeadsToMainWithUserAgentVersionAndPushCountStored() {
        app.pref.pushCount = 5
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)

        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component?.className)
        assertTrue(intro.isFinishing)
        assertTrue(app.pref.userAgent!!.endsWith(" _APP_MARKET_ANDROID"))
        assertEquals("1.0", app.pref.version)
        assertEquals(0, app.pref.pushCount)
    }
}
