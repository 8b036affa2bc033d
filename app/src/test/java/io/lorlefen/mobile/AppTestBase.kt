package io.lorlefen.mobile

import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.gun0912.tedpermission.provider.TedPermissionProvider
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/**
 * Does what Android does for the manifest's providers, which Robolectric leaves out.
 */
abstract class AppTestBase {
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun setUpProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "io.lorlefen.mobile.firebaseinitprovider")
        Robolectric.setupContentProvider(TedPermissionProvider::class.java, "io.lorlefen.mobile.tedpermissionprovider")
    }

    @After
    fun clearFirebase() {
        FirebaseApp.clearInstancesForTest()
    }
}
