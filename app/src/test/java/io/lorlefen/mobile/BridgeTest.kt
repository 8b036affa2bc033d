/*
 * Drives MainActivity's Android JavaScript bridge through callBridge and checks what each call
 * leaves behind: the stored preferences, the push tokens registered on stub, any started
 * activities and the URLs loaded into the WebView. Each test starts MainActivity past its splash
 * and calls a bridge method by name. Where the call goes to the server, waitFor then runs the main
 * looper until the round trip settles.
 */
package io.lorlefen.mobile

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile.ui.QRScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** What the page asks of the `Android` bridge. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : AppTestBase() {

    @Test
    fun doLoginStoresTheUserAndRegistersItsPushToken() {
        // stub knows token-7 as user 7 with address 0xabc, and login must copy both values into
        // preferences.
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        // It is set before login so the token registered for user 7 can be checked as fcm-7.
        app.pref.fcmToken = "fcm-7"
        val main = startMain()

        callBridge(main, "doLogin", "token-7")

        // Push-token registration is the last step of login, so the test waits for it before
        // checking the stored user.
        assertTrue(waitFor { stub.pushTokens["7"] != null })
        assertEquals("7", app.pref.uid)
        assertEquals("0xabc", app.pref.address)
        assertEquals("fcm-7", stub.pushTokens["7"]!!["pushToken"])
        assertEquals("Android", stub.pushTokens["7"]!!["device"])
    }

    @Test
    fun doLoginWithATokenTheServerDoesNotKnowStoresNoUser() {
        val main = startMain()

        callBridge(main, "doLogin", "unknown")

        // A false result means five seconds passed with no uid and no address stored.
        assertFalse(waitFor { app.pref.uid != null || app.pref.address != null })
        assertTrue(stub.pushTokens.isEmpty())
        // the progress shown for the login closes
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aPageOfAnotherSiteCannotUseTheBridge() {
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        val main = startMain()
        // A uid set up front shows that a doLogout from the other site leaves it in place.
        app.pref.uid = "1"

        // Only the loaded URL changes here. The bridge calls below then come from another site's
        // page, so none of them may store a token, clear the uid or start a screen.
        main.binding.webView.loadUrl("https://other.example/")
        callBridge(main, "doLogin", "token-7")
        callBridge(main, "doLogout")
        callBridge(main, "openCamera")

        assertEquals("", app.pref.accessToken)
        assertEquals("1", app.pref.uid)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun doLogoutClearsTheUserAndKeepsTheDevice() {
        val main = startMain()
        // Device-level values such as fcmToken and sid are set next to the user's values, to check
        // that logout clears only the user's.
        with(app.pref) { uid = "7"; accessToken = "token-7"; address = "0xabc"; pushCount = 3; fcmToken = "fcm-7"; sid = "sid-1" }

        callBridge(main, "doLogout")

        with(app.pref) {
            assertNull(uid)
            assertEquals("", accessToken)
            assertNull(address)
            assertEquals(0, pushCount)
            assertEquals("fcm-7", fcmToken)
            assertEquals("sid-1", sid)
            assertEquals("1.0", version)
            assertTrue(userAgent!!.endsWith(" _APP_MARKET_ANDROID"))
        }
    }

    @Test
    fun openCameraScansAQrCodeAndHandsItQuotedToThePage() {
        val main = startMain()
        val loaded = mutableListOf<String>()
        // Records every URL the WebView starts loading, including the javascript: URLs through
        // which the scanned code reaches the page.
        main.binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                loaded += url
            }
        }
        // Replays a page load through the new client, so loaded starts with the site's own URL.
        // Only the last two entries come from the scan.
        shadowOf(main.binding.webView).performSuccessfulPageLoadClientCallbacks()

        callBridge(main, "openCamera")
        // openCamera first asks for CAMERA on TedPermission's screen. Only after it is granted is
        // the scanner started for a result.
        grantOnPermissionScreen(Manifest.permission.CAMERA)
        val scanIntent = shadowOf(main).nextStartedActivityForResult
        assertEquals(Common.REQUEST_CODE_SCAN_QR_CODE, scanIntent.requestCode)
        val scan = Robolectric.buildActivity(QRScanActivity::class.java, scanIntent.intent).setup().get()
        // the camera's part: a decoded QR code
        scan.callback.barcodeResult(BarcodeResult(Result("0xab\"c", null, null, BarcodeFormat.QR_CODE), null))

        assertTrue(scan.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // Hands the scanner's result back to MainActivity as the system would, under the same
        // request intent.
        shadowOf(main).receiveResult(scanIntent.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        ShadowLooper.idleMainLooper()
        // The scanned text 0xab"c reaches the page as a JS string literal with its quote escaped,
        // once for each of the two page components, in this order.
        assertEquals(
            listOf(
                "javascript:window.NewOrderProductPageComponent.checkAddressFromApp(\"0xab\\\"c\");",
                "javascript:window.WithdrawalPageComponent.setAddress(\"0xab\\\"c\");"
            ),
            loaded.takeLast(2)
        )
    }
}
