package io.lorlefen.mobile

import android.content.Intent
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.gun0912.tedpermission.TedPermissionActivity
import com.gun0912.tedpermission.provider.TedPermissionProvider
import io.lorlefen.mobile.ui.MainActivity
import java.security.Permission
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/**
 * Does what Android does for the manifest's providers, which Robolectric leaves out, and gives the
 * tests the stub server and the host's parts they play.
 */
abstract class AppTestBase {
    val app: App get() = RuntimeEnvironment.getApplication() as App
    val stub get() = StubServer.shared

    @Before
    fun setUpProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.lorlefen.mobile.firebaseinitprovider")
        Robolectric.setupContentProvider(TedPermissionProvider::class.java, "io.lorlefen.mobile.tedpermissionprovider")
        stub.reset()
    }

    @After
    fun tearDown() {
        FirebaseApp.clearInstancesForTest()
        System.setSecurityManager(null)
    }

    /** MainActivity, past its 3 s splash. */
    fun startMain(intent: Intent? = null): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        return main
    }

    /** The page calls Android.[name]([argument]). */
    fun callBridge(main: MainActivity, name: String, argument: String = "") {
        val bridge = shadowOf(main.binding.webView).getJavascriptInterface("Android")
        bridge.javaClass.getMethod(name, String::class.java).apply { isAccessible = true }.invoke(bridge, argument)
        ShadowLooper.idleMainLooper()
    }

    /** Runs the main looper until [done], while the app's requests go to the stub; false after 5 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** The user grants [permissions] on TedPermission's screen, which it starts for each request. */
    fun grantOnPermissionScreen(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        val intent = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(TedPermissionActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
    }

    /** Counts System.exit calls, which would end the test's process, and throws instead. */
    fun trapExit(): ExitTrap = ExitTrap().also { System.setSecurityManager(it) }

    class ExitTrap : SecurityManager() {
        @Volatile var exits = 0

        override fun checkPermission(perm: Permission) {}

        override fun checkExit(status: Int) {
            exits++
            throw SecurityException("System.exit($status)")
        }
    }
}
