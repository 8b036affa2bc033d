package io.lorlefen.mobile

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.firebase.provider.FirebaseInitProvider
import com.gun0912.tedpermission.provider.TedPermissionProvider
import io.lorlefen.mobile.ui.IntroActivity
import io.lorlefen.mobile.ui.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * The start: plays Android's part under Robolectric. Launches the app from its launcher against
 * the stub server with one seeded user, prints what each screen shows and writes a PNG of each to
 * target/screens/. Then plays the page: it logs the seeded user in through the Android bridge.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        StubServer.shared.users["start-token"] = StubServer.User("1", "0x5tart")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.lorlefen.mobile.firebaseinitprovider")
        Robolectric.setupContentProvider(TedPermissionProvider::class.java, "io.lorlefen.mobile.tedpermissionprovider")

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        draw(intro)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        show("intro", intro)
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)

        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
        draw(main)
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        show("main-splash", main)
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        show("main", main)

        val bridge = shadowOf(main.binding.webView).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("doLogin", String::class.java).apply { isAccessible = true }.invoke(bridge, "start-token")
        val pref = (RuntimeEnvironment.getApplication() as App).pref
        for (i in 0 until 500) {
            if (pref.uid != null) break
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        println("== page called Android.doLogin: uid=${pref.uid} address=${pref.address}")
    }

    /** Draws a frame of the screen; the first one starts the splash's fade-in. */
    private fun draw(activity: Activity): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun show(name: String, activity: Activity) {
        println("== $name screen: ${activity.javaClass.simpleName}")
        describe(activity.window.decorView, "  ")
        val bitmap = draw(activity)
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (picture: ${file.absolutePath})")
    }

    private fun describe(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " \"${it.text}\"" } ?: ""
        val url = (view as? WebView)?.let { " url=${shadowOf(it).lastLoadedUrl}" } ?: ""
        println("$indent${view.javaClass.simpleName}$id$text$url")
        (view as? ViewGroup)?.let { group -> for (i in 0 until group.childCount) describe(group.getChildAt(i), "$indent  ") }
    }
}
