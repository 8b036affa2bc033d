/*
 * Tests MainActivity's WebView: its settings and splash, pull to refresh, the back key, link
 * routing in the main view and in popups, the file chooser, downloads, JavaScript dialogs and page
 * permission requests. Each test takes the activity's WebViewClient, WebChromeClient or
 * DownloadListener from Robolectric's WebView shadow and calls it as the WebView engine would. It
 * then checks the started intents, dialogs, toasts and the loads the shadow recorded. Popups come
 * from openPopup, which plays the page's window.open by handing onCreateWindow a WebViewTransport
 * message and taking back the WebView the activity put in it.
 */
package io.lorlefen.mobile

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import com.gun0912.tedpermission.TedPermissionActivity
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile.ui.MainActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowJsResult
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** MainActivity's WebView, its clients and the back key. */
@RunWith(RobolectricTestRunner::class)
class WebScreenTest : AppTestBase() {

    @Test
    fun mainScreenLoadsTheSiteAndShowsItAfterTheSplash() {
        // Built without startMain, so the state during the splash can be checked first.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.binding.webView

        // The site is loaded at creation, behind the splash, with the stored user agent.
        assertEquals(Common.getBaseUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals(app.pref.userAgent, webView.settings.userAgentString)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") != null)
        // no plain-http parts in the site's pages, no file pages reaching other files
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
        // The WebView stays invisible for the 3 s splash and is visible afterwards.
        assertEquals(View.INVISIBLE, webView.visibility)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, webView.visibility)
        // The splash image's grandparent is null because its container has been taken out of the
        // view tree.
        assertNull(main.binding.img.parent.parent)

        // pull to refresh: cookies cleared and the page reloaded; the page's end stops the spinner
        CookieManager.getInstance().setCookie(Common.getBaseUrl, "session=1")
        main.binding.refreshLayout.isRefreshing = true
        // onRefresh clears the cookies and reloads the page. The spinner stays on until the page
        // finishes.
        main.onRefresh()
        assertFalse(CookieManager.getInstance().hasCookies())
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // Plays the engine's page-finished callback, which turns the spinner off.
        shadowOf(webView).webViewClient.onPageFinished(webView, Common.getBaseUrl)
        assertFalse(main.binding.refreshLayout.isRefreshing)
    }

    @Test
    fun backGoesBackInHistoryThenWarnsThenExits() {
        // The last back press calls System.exit. The trap counts it instead of letting it end the
        // test's process.
        val exit = trapExit()
        val main = startMain()
        // While there is history, back goes back in the main WebView instead of warning.
        shadowOf(main.binding.webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.binding.webView).goBackInvocations)

        // an open popup goes back in its own history, then closes
        shadowOf(main.binding.webView).setCanGoBack(false)
        // An open popup takes back presses before the main view does.
        val popup = openPopup(main)
        shadowOf(popup).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        main.onBackPressed()
        // Runs pending main-looper work before the dialog's state is read.
        ShadowLooper.idleMainLooper()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        main.onBackPressed()
        // With no history and no popup, the first back only warns with a toast.
        assertEquals("뒤로 버튼을 한번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // runCatching swallows the SecurityException the trap throws in place of the exit.
        runCatching { main.onBackPressed() }
        assertTrue(main.isFinishing)
        assertEquals(1, exit.exits)
    }

    /**
     * A main-frame GET with a user gesture, as the engine passes it to shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's window.open: a popup WebView in a dialog. */
    private fun openPopup(main: MainActivity): WebView {
        // The activity's onCreateWindow places the popup WebView in this transport, which the
        // helper then returns.
        val transport = main.binding.webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // Not a dialog but a user gesture, as for a window.open from a click.
        shadowOf(main.binding.webView).webChromeClient.onCreateWindow(main.binding.webView, false, true, message)
        return transport.webView
    }

    @Test
    fun linksGoToTheirAppsOrTheMainWebView() {
        val main = startMain()
        val webView = main.binding.webView
        // Registers an activity that handles market: links, so store fallbacks can resolve.
        val market = ComponentName("com.android.vending", "Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(market)
        shadowOf(app.packageManager).addIntentFilterForActivity(market, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("market")
        })
        // The client must claim each routed URL by returning true. The result is the intent the
        // activity started, or null.
        fun mainView(url: String): Intent? {
            assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            return shadowOf(main).nextStartedActivity
        }
        // An intent: URL naming a package. It is launched when the package resolves, and otherwise
        // the store page for that package opens.
        val scanner = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"

        // Activity checks are off here, so the launch goes through even though nothing handles the
        // scanner intent.
        assertEquals("com.example.scanner", mainView(scanner)!!.`package`)
        // With checks on, the scanner intent does not resolve, so the fallback opens the market
        // details for its package.
        shadowOf(app).checkActivities(true)
        assertEquals("market://details?id=com.example.scanner", mainView(scanner)!!.dataString)
        shadowOf(app).checkActivities(false)
        // A store web link is rewritten to a market: details link for the same id.
        assertEquals("market://details?id=com.example.app", mainView("https://play.google.com/store/apps/details?id=com.example.app")!!.dataString)
        // tel: opens the dialer. mailto: starts an intent that wraps a SENDTO intent under
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_DIAL, mainView("tel:0212345678")!!.action)
        val mail = mainView("mailto:help@shop.example")!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("help@shop.example", mail.data!!.schemeSpecificPart)
        // The site's own pages are not claimed, so false lets the main WebView load them itself.
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://shop.example/item")))

        // a popup's links: documents and other sites open outside, the site's own go to the main view
        for (url in listOf("https://cdn.example/terms.pdf", "https://other.example/")) {
            // A new popup for each URL, because each outside open closes the popup's dialog.
            val popup = openPopup(main)
            shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request(url))
            assertEquals(url, shadowOf(main).nextStartedActivity.dataString)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        // A link from a popup to the site itself loads in the main view and closes the popup.
        val popup = openPopup(main)
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://shop.example/item/1"))
        assertEquals("https://shop.example/item/1", shadowOf(webView).lastLoadedUrl)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // window.close
        val closing = openPopup(main)
        // The popup's dialog stays open until the page calls window.close.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(closing).webChromeClient.onCloseWindow(closing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fileChooserHandsThePickedImagesOrNullToThePage() {
        val main = startMain()
        // Each entry is what the page's ValueCallback received, in order. Null means no file.
        val received = mutableListOf<Array<Uri>?>()
        val image = Uri.parse("content://media/external/images/media/1")

        // RESULT_OK must hand over the picked image, and RESULT_CANCELED must hand over null.
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadowOf(main.binding.webView).webChromeClient
                .onShowFileChooser(main.binding.webView, ValueCallback { received += it }, null)
            // The chooser first asks for both storage permissions on TedPermission's screen, and
            // only then starts the picker.
            grantOnPermissionScreen(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            // the device's gallery picks one image, or none
            val pick = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            // The same data Uri comes back in both cases, so only the result code decides what the
            // page gets.
            shadowOf(main).receiveResult(pick, resultCode, Intent().setData(image))
            ShadowLooper.idleMainLooper()
        }

        // storage permission denied: the page hears of no file too
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(main.binding.webView).webChromeClient
            .onShowFileChooser(main.binding.webView, ValueCallback { received += it }, null)
        // This permission screen was started by the request, and the system's denial is reported
        // to it directly under TedPermission's request code.
        val screen = Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        screen.onRequestPermissionsResult(TedPermissionActivity.REQ_CODE_PERMISSION_REQUEST, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowLooper.idleMainLooper()

        assertArrayEquals(arrayOf(image), received[0])
        assertNull(received[1])
        // Three callbacks in all: the pick, the cancel and the denial. Each chooser gets exactly
        // one answer.
        assertEquals(3, received.size)
        assertNull(received[2])
    }

    @Test
    fun downloadIsEnqueuedUnderTheCleanedName() {
        val main = startMain()

        // The file lands in the Download folder as LORLEFEN.apk, whatever name the URL or the
        // content disposition gives.
        shadowOf(main.binding.webView).downloadListener.onDownloadStart(
            "https://shop.example/download/app.bin", "agent", "attachment; filename=\"app.bin\"", "application/octet-stream", 10
        )

        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://shop.example/download/app.bin", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/LORLEFEN.apk"))
        assertEquals(app.getString(R.string.toast_noti_1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageDialogsAnswerTheJsResultAndPagePermissionsAreGranted() {
        val main = startMain()
        val chrome = shadowOf(main.binding.webView).webChromeClient
        // Empty receivers. The answers are read back from the JsResult objects themselves.
        val alerted = JsResult { }
        val confirmed = JsResult { }

        chrome.onJsAlert(main.binding.webView, Common.getBaseUrl, "Saved", alerted)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Saved", shadowOf(alert).message)
        // The positive button confirms the alert's JsResult. The page's alert call returns only
        // once its JsResult is answered.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(alerted.result)
        chrome.onJsConfirm(main.binding.webView, Common.getBaseUrl, "Delete?", confirmed)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete?", shadowOf(confirm).message)
        // The negative button must cancel the JsResult, so the page's confirm returns false.
        confirm.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(Shadow.extract<ShadowJsResult>(confirmed).wasCancelled())

        // the site's pages get the camera and microphone, another site's are denied
        val answers = mutableListOf<Array<String>?>()
        // The first origin is the site itself and the second is another site. Each request is
        // answered exactly once.
        for (origin in listOf(Common.getBaseUrl, "https://other.example")) chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += resources }
            override fun deny() { answers += null }
        })
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers[0])
        // The other site's request is denied outright rather than left pending.
        assertEquals(listOf(null), answers.drop(1))
    }
}
