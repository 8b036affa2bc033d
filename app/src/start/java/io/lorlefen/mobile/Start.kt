package io.lorlefen.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import io.lorlefen.mobile.ui.IntroActivity
import io.lorlefen.mobile.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * The start: plays Android's part under Robolectric (with the tests' host parts from AppTestBase).
 * Launches the app from its launcher against the stub server with one seeded user, prints what each screen shows and writes a PNG of each to
 * target/screens/. Then plays the page: it logs the seeded user in through the Android bridge.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTestBase() {

    @Test
    fun start() {
        stub.users["start-token"] = StubServer.User("1", "0x5tart")

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        show("intro", intro)
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
        show("main-splash", main)
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS)
        show("main", main)

        callBridge(main, "doLogin", "start-token")
        waitFor { app.pref.uid != null }
        println("== page called Android.doLogin: uid=${app.pref.uid} address=${app.pref.address}")
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== $name screen: ${activity.javaClass.simpleName}")
        describe(root, "  ")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: ${file.absolutePath})")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // A direct draw does not advance the splash's fade-in: show it at its end.
        view.clearAnimation()
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
        val url = (view as? WebView)?.let { " url=${shadowOf(it).lastLoadedUrl}" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text$url")
        (view as? ViewGroup)?.let { group -> for (i in 0 until group.childCount) describe(group.getChildAt(i), "$indent  ") }
    }
}
