/*
 * Hosts the site in a full-screen WebView and links it to native features. A splash fades in, and
 * three seconds later the page is shown and any pending charge deep link is handled. Pages call
 * back through AndroidBridge; its login call stores the token and runs getMyInfo, which then
 * reruns requestCharge. The charge path chains getNIKRatio, getMyInfo(amount, fairAmount) and
 * postCharge, and each step starts the next only on a success status. Links, downloads, file
 * picks, JavaScript dialogs and popup windows go through the two client classes, and a popup lives
 * in a Dialog tracked by the dialog and windowWebView fields.
 */
package io.lorlefen.mobile.ui

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.gun0912.tedpermission.TedPermissionResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.tedpark.tedpermission.rx2.TedRx2Permission

import gun0912.tedbottompicker.TedRxBottomPicker

import io.lorlefen.mobile.R
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile._network.RatioResponse
import io.lorlefen.mobile._network.Request
import io.lorlefen.mobile._network.UserResponse
import io.lorlefen.mobile.component.activity.CommonActivity
import io.lorlefen.mobile.databinding.ActivityMainBinding
import io.reactivex.android.schedulers.AndroidSchedulers

import java.net.URISyntaxException

import org.json.JSONObject

import timber.log.Timber

/**
 * Acts as the pull-to-refresh listener for binding.refreshLayout. pref, app, api, networkUtil and
 * disposable come from CommonActivity, and every network subscription below is added to
 * disposable.
 */
class MainActivity : CommonActivity(), SwipeRefreshLayout.OnRefreshListener
{
    internal lateinit var binding: ActivityMainBinding
    private var cookieManager: CookieManager? = null
    // Time of the last back press that showed the exit toast, in milliseconds. It stays zero until
    // the first such press.
    private var time: Long = 0
    // Always empty, so the first page load adds no extra request headers.
    private val extraHeaders: Map<String, String> = HashMap()
    lateinit var kProgressHUD: KProgressHUD
    // Both are non-null only between onCreateWindow and the popup's dismissal, and the dismiss
    // listener resets both together.
    var windowWebView: WebView? = null
    var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Cookies are switched on before initLayout issues the first load, so the very first
        // request already accepts and sends them.
        setCookieAllow(binding.webView)

        initInfo()
        initLayout()

        // Callbacks that call dismiss run on the main thread after onCreate returns, so the
        // lateinit HUD exists by then.
        kProgressHUD = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)

        // QR code scan callback
        if (requestCode == Common.REQUEST_CODE_SCAN_QR_CODE)
        {
            // A cancelled scan or a missing extra yields an empty address, and both page calls are
            // still made.
            val address = data?.getStringExtra(Common.DATA_CODE_STRING) ?: ""
            // Quote the scanned text as a JS string literal
            val quotedAddress = JSONObject.quote(address)
            // JSONObject.quote adds the surrounding quotes and escapes inner quotes and
            // backslashes. For example, the scanned text a"b is passed as "a\"b", so it stays one
            // JS argument.
            binding.webView.loadUrl("javascript:window.NewOrderProductPageComponent.checkAddressFromApp($quotedAddress);")
            binding.webView.loadUrl("javascript:window.WithdrawalPageComponent.setAddress($quotedAddress);")
        }
    }

    override fun onResume()
    {
        super.onResume()

        // Undoes the webView.onPause call made in onPause.
        binding.webView.onResume()

        try
        {
            // Any failure while reading or acting on the push is swallowed by the catch below, and
            // the page is left as it is.
            if (intent.extras != null)
            {
                val type = intent.extras?.getString(app.pushService.KEY_PUSH_TYPE) ?: ""
                val url = intent.extras?.getString(app.pushService.KEY_URL) ?: ""
                Timber.e("url: $url")
                if (type.isNotEmpty())
                {
                    // Handled once: a later resume finds no push type
                    intent.removeExtra(app.pushService.KEY_PUSH_TYPE)
                    // Push opened: "click" loads the URL in the web view, "window" opens it externally
                    if (type == "click")
                    {
                        if (url.contains("http")) binding.webView.loadUrl(url) else binding.webView.loadUrl("https://$url")
                    } else if (type == "window")
                    {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = if (!url.contains("http")) Uri.parse("https://$url") else Uri.parse(url)
                        startActivity(intent)
                    }
                }
            }
        }
        catch (e: Exception)
        {
        }
    }

    override fun onPause()
    {
        super.onPause()
        // Pairs with onResume: the WebView is paused while the activity is not in front.
        binding.webView.onPause()
    }

    override fun onBackPressed()
    {
        // Back is resolved in this order: first the main page's history, then the popup (its own
        // history, else closing it), and only then the exit gesture.
        if (binding.webView.canGoBack())
        {
            binding.webView.goBack()
        } else if (dialog != null)
        {
            if (windowWebView != null && windowWebView!!.canGoBack()) windowWebView!!.goBack() else dialog!!.dismiss()
        } else
        {
            // Exiting needs two presses within 2000 ms. A press at 10000 ms shows the toast and
            // stores 10000, and a second press at 11500 ms (a difference of 1500) exits. A second
            // press at 12500 ms would only show the toast again and restart the window.
            if (System.currentTimeMillis() - time >= 2000)
            {
                time = System.currentTimeMillis()
                Toast.makeText(
                    applicationContext,
                    "뒤로 버튼을 한번 더 누르면 종료합니다.",
                    Toast.LENGTH_SHORT
                ).show()
            } else if (System.currentTimeMillis() - time < 2000)
            {
                // The activity is finished first, and then the whole process ends.
                super.onBackPressed()
                finish()
                System.exit(0)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView)
    {
        // Clearing history, cache and view first means every view set up here, popup views
        // included, starts with nothing to go back to.
        webView.clearHistory()
        webView.clearCache(true)
        webView.clearView()

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // Pages are always fetched from the network, never from the HTTP cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.loadsImagesAutomatically = true
        webSettings.builtInZoomControls = true
        webSettings.setSupportZoom(false)
        // Multiple-window support plus automatic window opening makes window.open and target links
        // reach ChromeClient.onCreateWindow instead of loading in place.
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccess = true
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.allowContentAccess = true
        webSettings.databaseEnabled = true
        webSettings.defaultTextEncodingName = "UTF-8"

        // Uses the user agent that initInfo stored through pref.setUserAgent before initLayout
        // calls this.
        webSettings.userAgentString = pref.userAgent
        // Each view gets its own bridge bound to it, so the bridge's origin check reads the URL of
        // the page that made the call.
        webView.addJavascriptInterface(AndroidBridge(webView), "Android")
        webView.setDownloadListener(DownloadListener { dUrl, _, contentDisposition, mimetype, _ ->
            val request = DownloadManager.Request(Uri.parse(dUrl))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The guessed name is stripped of the text fileName=, of semicolons and of double
            // quotes. For example, fileName="a.pdf"; reduces to a.pdf.
            var fileName = URLUtil.guessFileName(dUrl, contentDisposition, mimetype)
            fileName = fileName.replace("fileName=", "")
            fileName = fileName.replace(";", "")
            fileName = fileName.replace("\"", "")
            val directory = Environment.DIRECTORY_DOWNLOADS
            // Any name containing .bin is saved under a fixed .apk name instead.
            fileName = if (fileName.contains(".bin")) "LORLEFEN.apk" else fileName
            // Files go to the public Downloads folder, and the system shows a notification when
            // the download completes.
            request.setDestinationInExternalPublicDir(directory, fileName)
            val dm: DownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(
                applicationContext,
                getString(R.string.toast_noti_1),
                Toast.LENGTH_LONG
            ).show()
        })
    }

    // Enables cookies on the shared CookieManager and, from Lollipop on, third-party cookies for
    // this view. Any failure is swallowed, which leaves the cookie settings at their defaults.
    private fun setCookieAllow(webView: WebView)
    {
        try
        {
            if (cookieManager == null) cookieManager = CookieManager.getInstance()
            cookieManager?.setAcceptCookie(true)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cookieManager?.setAcceptThirdPartyCookies(webView, true)
            }
        }
        catch (e: Exception)
        {
        }
    }

    override fun initInfo()
    {
        // Runs before initLayout, so the user agent and version are stored before setupWebView
        // reads pref.userAgent.
        super.initInfo()
        pref.setUserAgent()
        pref.setVersion()

        app.getCurrentPushToken()

        try
        {
            // The stored push count is zeroed and the launcher badge is redrawn. A failure here is
            // only logged and does not stop start-up.
            pref.pushCount = 0
            app.pushService.updateIconBadge(applicationContext)
        }
        catch (e: Exception)
        {
            Timber.e("badge reset fail: " + e.message)
        }
    }

    override fun initLayout()
    {
        super.initLayout()

        // Settings and the bridge are applied before the first loadUrl.
        setupWebView(binding.webView)

        binding.refreshLayout.setOnRefreshListener(this)

        // Load web site
        binding.webView.loadUrl(Common.getBaseUrl, extraHeaders)
        binding.webView.webViewClient = AndroidWebViewClient()
        binding.webView.webChromeClient = ChromeClient()

        // The splash image and subtitle fade from transparent to opaque over 2000 ms and keep the
        // final opacity.
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 2000
        fadeIn.fillAfter = true
        binding.img.startAnimation(fadeIn)
        binding.subText.startAnimation(fadeIn)

        val handler = Handler(Looper.getMainLooper())
        // At 3000 ms, one second after the fade ends, the splash container is removed and the page
        // is shown. requestCharge runs only then, so a charge deep link is processed once the page
        // is visible.
        handler.postDelayed({
            // Remove the splash image after the delay
            binding.baseLayout.removeView(binding.img.parent as ConstraintLayout)
            binding.webView.visibility = View.VISIBLE
            binding.baseLayout.setBackgroundColor(resources.getColor(android.R.color.white))
            requestCharge()
        }, 3000)
    }

    override fun onRefresh()
    {
        // Cookies are cleared before the reload, and the refresh spinner is turned off later in
        // onPageFinished.
        app.clearCookies(this)
        binding.webView.reload()
    }

    // Handles a launch by a VIEW deep link. Without a stored token it shows an alert and stops.
    // With a token, a store parameter sends the link on to PayActivity once the biometric
    // permission is granted; otherwise a positive amount starts the ratio, user and charge chain.
    // It runs from the splash timer and again after each login, so a link that arrived before
    // login is processed once the user signs in.
    private fun requestCharge()
    {
        // The HUD is hidden each time this runs, whether or not a link is handled.
        kProgressHUD.dismiss()
        if (intent.action == Intent.ACTION_VIEW)
        {
            val uri = intent.data ?: return
            val token = app.pref.accessToken
            if (token.isNullOrEmpty())
            {
                AlertDialog.Builder(this)
                    .setMessage("로그인 후 다시 시도해주세요.")
                    .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                    .setCancelable(false)
                    .create()
                    .show()

                return
            }

            // A missing or non-numeric amount or price reads as 0.0. With amount 0 and no store
            // parameter, nothing further happens.
            val amount = uri.getQueryParameter("amount")?.toDoubleOrNull() ?: 0.0
            val price = uri.getQueryParameter("price")?.toDoubleOrNull() ?: 0.0
            val store = uri.getQueryParameter("store")
            uri.getQueryParameter("key")
            val merchantId = uri.getQueryParameter("merchantId")

            // Any store parameter, even an empty one, selects the payment screen instead of a
            // charge.
            if (store != null)
            {
                // NIK결제
                Timber.e("merchantId: $merchantId")

                TedRx2Permission.with(this)
                    .setPermissions(Manifest.permission.USE_BIOMETRIC)
                    .request()
                    .subscribe(
                        { permission: TedPermissionResult ->
                            if (permission.isGranted)
                            {
                                val intent = Intent(this, PayActivity::class.java)
                                intent.data = uri
                                // SINGLE_TOP reuses a PayActivity already at the top of the stack
                                // instead of stacking a second one, and it receives the same link
                                // data.
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            } else
                            {
                                Toast.makeText(
                                    this, """
             권한 수락 거절
             ${permission.deniedPermissions}
             """.trimIndent(), Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        { })
            } else
            {
                // 충전
                if (amount > 0)
                {
                    // The first argument is amount times price: amount=10 and price=2 pass 20.0.
                    // The price itself travels on as fairAmount.
                    getNIKRatio(amount * price, price)
                }
            }
        }
    }

    // Fetches the conversion ratio and, on a success status, passes the converted sum to
    // getMyInfo(amount, fairAmount). Request errors reach the empty handler, so the chain simply
    // stops.
    fun getNIKRatio(amount: Double, fairAmount: Double)
    {
        disposable.add(
            api
                .getNIKRatio(networkUtil.defaultHeaders)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { }
                .doOnError { }
                .subscribe(
                    { response: RatioResponse ->
                        if (networkUtil.checkStatus(this, response.code ?: 400, null))
                        {
                            // A missing ratio counts as 1. The amount is divided by the ratio,
                            // rounded to a whole number and then scaled to 70 percent. For
                            // example, 20.0 with ratio 3 gives round(6.67) = 7, and 7 * 70 / 100 =
                            // 4.9.
                            val ratio = response.result?.ratio ?: 1
                            getMyInfo(Math.round(amount / ratio) * 70.0 / 100.0, fairAmount)
                        }
                    }, { }
                )
        )
    }

    // Login follow-up started by doLogin. It saves the account address and user id, registers the
    // push token and reruns requestCharge. The HUD shown by doLogin is hidden when the request
    // ends.
    fun getMyInfo()
    {
        disposable.add(
            api
                .getMyInfo(networkUtil.defaultHeaders)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { kProgressHUD.dismiss() }
                .doOnError { }
                .subscribe(
                    { response: UserResponse ->
                        if (networkUtil.checkStatus(this, response.code ?: 400, null))
                        {
                            // If the account map or its address is absent, the template stores the
                            // text null.
                            pref.address = "${response.result?.klaytnAccount?.get("address")}"
                            pref.uid = response.result?.id
                            app.registerPushToken()

                            requestCharge()
                        }
                    }, { }
                )
        )
    }

    // Charge-chain step: reads the user id and passes it, with the converted amount, to
    // postCharge. A missing id is sent as an empty string.
    fun getMyInfo(amount: Double, fairAmount: Double)
    {
        disposable.add(
            api
                .getMyInfo(networkUtil.defaultHeaders)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { }
                .doOnError { }
                .subscribe(
                    { response: UserResponse ->
                        if (networkUtil.checkStatus(this, response.code ?: 400, null))
                        {
                            postCharge(response.result?.id ?: "", amount, fairAmount)
                        }
                    }, { }
                )
        )
    }

    // Posts the charge for userId. On success it opens the payment link in the single app named by
    // setPackage, and if that app is missing it opens its store web page. A failing status shows
    // an alert instead.
    fun postCharge(userId: String, amount: Double, fairAmount: Double)
    {
        disposable.add(
            api
                .postNIKCharge(networkUtil.postHeaders, Request.NIKChargePacket(userId, amount))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate { }
                .doOnError { }
                .subscribe(
                    { response: UserResponse ->
                        if (networkUtil.checkStatus(this, response.code ?: 400, null))
                        {
                            try
                            {
                                // The response's payment id, the fairAmount and the current access
                                // token all go into the link's query, for example
                                // paymentId=p1&fairAmount=2.0&token=....
                                val url =
                                    "kongstorynikplace://action?paymentId=${response.result?.id ?: ""}&fairAmount=$fairAmount&token=${app.pref.accessToken}"
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data = Uri.parse(url)
                                // The link carries the token: only the NIK app may receive it
                                intent.setPackage("com.modu.mission.kongstory")
                                startActivity(intent)
                            }
                            catch (e: ActivityNotFoundException)
                            {
                                // No app accepted the package-restricted link, so the store page
                                // for that package is opened instead.
                                val intent = Intent()
                                intent.action = Intent.ACTION_VIEW
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                intent.addCategory(Intent.CATEGORY_DEFAULT)
                                intent.data =
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.modu.mission.kongstory&hl=en_US&gl=US")
                                startActivity(intent)
                            }
                            catch (e: Exception)
                            {
                            }
                        } else
                        {
                            AlertDialog.Builder(this)
                                .setMessage("교환을 완료할 수 없습니다.")
                                .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                                .setCancelable(false)
                                .create()
                                .show()
                        }
                    }, { }
                )
        )
    }

    // Whether a URL is on the site's own origin
    private fun isSite(url: String?): Boolean
    {
        // A null URL parses as empty with no scheme, so it never matches. Scheme and authority
        // must both match, and since authority includes the port, the same host under another
        // scheme or with an added port counts as a different site.
        val uri = Uri.parse(url ?: "")
        val site = Uri.parse(Common.getBaseUrl)
        return uri.scheme == site.scheme && uri.authority == site.authority
    }

    // Answers only the site's own pages in the web view that holds it
    private inner class AndroidBridge(private val webView: WebView)
    {
        /**
         * JavaScript interface methods run on a WebView background thread. Each call therefore
         * posts to the main looper before it reads webView.url or touches the UI.
         */
        @JavascriptInterface
        fun doLogin(data: String = "")
        {
            Handler(Looper.getMainLooper()).post {
                if (!isSite(webView.url)) return@post
                Timber.e("doLogin function message")
                // The page's argument is stored as the access token unchanged. A call without an
                // argument stores an empty token.
                app.pref.accessToken = data

                kProgressHUD.show()
                // getMyInfo hides this HUD when its request ends.
                getMyInfo()
            }
        }

        @JavascriptInterface
        fun doLogout(data: String = "")
        {
            // Logout clears the saved user data only when the current page is on the site.
            Handler(Looper.getMainLooper()).post { if (isSite(webView.url)) pref.deleteUserInfo() }
        }

        @JavascriptInterface
        fun openCamera(data: String = "")
        {
            Handler(Looper.getMainLooper())
                .post({
                    if (!isSite(webView.url)) return@post
                    // The scanner starts only after the camera permission is granted. Its result
                    // comes back through onActivityResult under REQUEST_CODE_SCAN_QR_CODE.
                    TedRx2Permission.with(this@MainActivity)
                        .setPermissions(Manifest.permission.CAMERA)
                        .request()
                        .subscribe(
                            { permission: TedPermissionResult ->
                                if (permission.isGranted)
                                {
                                    val intent = Intent(this@MainActivity, QRScanActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivityForResult(intent, Common.REQUEST_CODE_SCAN_QR_CODE)
                                } else
                                {
                                    Toast.makeText(
                                        this@MainActivity, """
             권한 수락 거절
             ${permission.deniedPermissions}
             """.trimIndent(), Toast.LENGTH_SHORT
                                    ).show()
                                }
                            },
                            { })
                })
        }
    }

    // Decides which links the main view loads itself and which are handed to other apps.
    inner class AndroidWebViewClient : WebViewClient()
    {
        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
        {
            try
            {
                // Only logs the path and leaves the decision to the base class, whose default
                // passes the URL on to the String overload below.
                Timber.e(request?.url?.path)

            }
            catch (e: Exception)
            {
                Timber.e("shouldOverrideUrlLoading error: " + e.message)
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean
        {
            try
            {
                Timber.e("shouldOverrideUrlLoading url: $url")

            }
            catch (e: Exception)
            {
                Timber.e("shouldOverrideUrlLoading error: " + e.message)
            }

            // Handled schemes return true so the WebView does not try to load them. Anything else
            // returns false and loads normally in the main view.
            if (url!!.startsWith("intent://"))
            {
                var intent: Intent? = null
                try
                {
                    // The parsed intent is made BROWSABLE and loses its explicit component and
                    // selector, so it resolves only against activities that accept browsable
                    // links.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    if (intent != null)
                    {
                        startActivity(intent)
                    }
                }
                catch (e: URISyntaxException)
                {
                }
                catch (e: ActivityNotFoundException)
                {
                    // When no app handles the intent, the package named in the intent URI, if any,
                    // is opened on its store page.
                    val packageName = intent?.getPackage()
                    if (!packageName.isNullOrEmpty())
                    {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                        )
                    }
                }
                return true
            }
            else if (url.startsWith("https://play.google.com/store/apps/details?id=") || url.startsWith("market://details?id="))
            {
                val uri = Uri.parse(url)
                // Web store links and market links both become a market link for the same id. A
                // link without an id is consumed without opening anything.
                val appId = uri.getQueryParameter("id")
                if (appId != null && appId != "")
                {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appId")
                    )
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    startActivity(intent)
                }
                return true
            }
            else if (url.startsWith("tel:"))
            {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                startActivity(intent)
                // The dialer opens with the number filled in, and the current page reloads.
                view?.reload()
                return true
            }
            else if (url.startsWith("mailto:"))
            {
                val mail = url.replace("mailto:", "")
                val i = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", mail, null)
                )
                startActivity(Intent.createChooser(i, getString(R.string.title_mail)))
                return true
            }

            return false
        }

        override fun onPageFinished(view: WebView?, url: String?)
        {
            // Writes in-memory cookies to storage after each page so they outlast the process. It
            // then stops the pull-to-refresh spinner and hides the HUD.
            CookieManager.getInstance().flush()
            super.onPageFinished(view, url)
            binding.refreshLayout.isRefreshing = false
            kProgressHUD.dismiss()
        }
    }

    // Handles page-level browser features: file picking, permission prompts, popup windows and
    // JavaScript dialogs.
    internal inner class ChromeClient : WebChromeClient()
    {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean
        {
            // Storage permissions are requested before the picker opens. On each answered path,
            // filePathCallback gets a single value: the chosen images, or null on an empty pick, a
            // picker error or a denial.
            TedRx2Permission.with(this@MainActivity)
                .setPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                .request()
                .subscribe(
                    { permission: TedPermissionResult ->
                        if (permission.isGranted)
                        {
                            TedRxBottomPicker.with(this@MainActivity)
                                .setCompleteButtonText(getString(R.string.done))
                                .setEmptySelectionText(getString(R.string.notice_pick_empty))
                                .setSelectMaxCount(1)
                                .showCameraTile(false)
                                .showMultiImage()
                                .subscribe(
                                    { uris, throwable ->
                                        if (throwable == null)
                                        {
                                            // A selection of zero images is reported as null, the
                                            // same as a cancel.
                                            if (uris.size > 0)
                                            {
                                                filePathCallback?.onReceiveValue(uris.toTypedArray())
                                            } else
                                            {
                                                filePathCallback?.onReceiveValue(null)
                                            }
                                        } else
                                        {
                                            filePathCallback?.onReceiveValue(null)
                                            Toast.makeText(
                                                this@MainActivity,
                                                throwable.message.toString(),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })
                        } else
                        {
                            filePathCallback?.onReceiveValue(null)
                            Toast.makeText(
                                this@MainActivity, """
             권한 수락 거절
             ${permission.deniedPermissions}
             """.trimIndent(), Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    { })

            // Returning true tells the WebView that the chooser is handled here and that its
            // result will arrive through filePathCallback.
            return true
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest?)
        {
            // Only the site's own pages get the camera and microphone
            runOnUiThread { if (isSite(request?.origin?.toString())) request?.grant(request.resources) else request?.deny() }
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean
        {
            // The popup view gets the same settings, bridge and download handling as the main
            // view.
            val newWebView = WebView(this@MainActivity)
            setupWebView(newWebView)

            val dialog = Dialog(this@MainActivity)
            dialog.setContentView(newWebView)
            // onBackPressed reads the open popup from these fields
            this@MainActivity.dialog = dialog
            windowWebView = newWebView
            // Dismissing by any means, including back or window.close, clears both fields, so back
            // then returns to the main view.
            dialog.setOnDismissListener { this@MainActivity.dialog = null; windowWebView = null }

            // The dialog window is stretched to fill the screen in both directions.
            val params = dialog.window!!.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window!!.attributes = params
            dialog.show()

            newWebView.webChromeClient = object : WebChromeClient()
            {
                override fun onCloseWindow(window: WebView)
                {
                    // A page calling window.close() dismisses the dialog, which also runs the
                    // dismiss listener above.
                    run { dialog.dismiss() }
                }
            }

            newWebView.webViewClient = object : WebViewClient()
            {
                @TargetApi(Build.VERSION_CODES.N)
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean
                {
                    // Every navigation in the popup is taken away from the popup view: the finally
                    // block returns true on every path. Most branches hand the link off and close
                    // the dialog.
                    val webUri = request?.url.toString()
                    try
                    {
                        // Substring tests run in this order, and the first match wins. PDFs and
                        // the listed external hosts open in another app through ACTION_VIEW.
                        if (webUri.contains(".pdf"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUri))
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains("youtube.com"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(webUri)
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains("pf.kakao.com"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(webUri)
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains("instagram.com"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(webUri)
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains("blog.naver.com"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(webUri)
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains("twitter.com"))
                        {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse(webUri)
                            startActivity(intent)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.contains(Common.getBaseUrl))
                        {
                            // Links back to the site load in the main view, and the popup closes.
                            binding.webView.loadUrl(webUri)
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.startsWith("intent://"))
                        {
                            // Same intent handling as the main client. The outer finally still
                            // returns true even if starting the store page throws.
                            var intent: Intent? = null
                            try
                            {
                                try
                                {
                                    intent = Intent.parseUri(webUri, Intent.URI_INTENT_SCHEME)
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                    intent.component = null
                                    intent.selector = null
                                    if (intent != null)
                                    {
                                        startActivity(intent)
                                    }
                                }
                                catch (e: URISyntaxException)
                                {
                                }
                                catch (e: ActivityNotFoundException)
                                {
                                    val packageName = intent?.getPackage()
                                    if (!packageName.isNullOrEmpty())
                                    {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=$packageName")
                                            )
                                        )
                                    }
                                }
                                return true
                            }
                            finally
                            {
                                return true
                            }
                        }
                        else if (webUri.startsWith("https://play.google.com/store/apps/details?id=") || webUri.startsWith(
                                "market://details?id="
                            )
                        )
                        {
                            // Same store-link handling as the main client, except the popup stays
                            // open.
                            val uri = Uri.parse(webUri)
                            val appId = uri.getQueryParameter("id")
                            if (appId != null && appId != "")
                            {
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$appId")
                                )
                                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                startActivity(intent)
                            }
                            return true
                        }
                        else if (webUri.startsWith("tel:"))
                        {
                            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(webUri))
                            startActivity(intent)
                            view?.reload()
                            dialog.dismiss()
                            return true
                        }
                        else if (webUri.startsWith("mailto:"))
                        {
                            val mail = webUri.replace("mailto:", "")
                            val i = Intent(
                                Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", mail, null)
                            )
                            startActivity(Intent.createChooser(i, getString(R.string.title_mail)))
                            dialog.dismiss()
                            return true
                        }
                        else
                        {
                            // Any other URL, plain web pages included, leaves the app through
                            // ACTION_VIEW and closes the popup.
                            val mIntent = Intent(Intent.ACTION_VIEW)
                            mIntent.data = Uri.parse(webUri)
                            startActivity(mIntent)
                            dialog.dismiss()
                            return true
                        }
                    }
                    finally
                    {
                        return true
                    }

                }
            }

            // The new view is handed back through the transport, and sending the message lets the
            // opening page's window.open receive it. Returning true confirms that a window was
            // created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = newWebView

            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView)
        {
            super.onCloseWindow(window)
            // If the closing view is not a child of the main view, removeView leaves it unchanged.
            binding.webView.removeView(window)
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean
        {
            // Each JS alert becomes a native dialog. Because it cannot be cancelled, OK is the
            // only way out, and it always calls result.confirm so the page's script continues.
            Timber.e("onJsAlert: " + message)
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    result.confirm()
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }

        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean
        {
            // OK confirms and No cancels, so the page's confirm() returns true or false. With
            // cancelling disabled, one of the two buttons always resolves the JsResult.
            AlertDialog.Builder(this@MainActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    result.confirm()
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.no) { dialog, _ ->
                    result.cancel()
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()
                .show()
            return true
        }
    }
}
