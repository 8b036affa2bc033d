/*
 * Sets up the application process: it builds the dependency graph, stores the device id and app
 * version, installs a logging tree, and tracks whether the UI is in the background. onTrimMemory
 * with the UI-hidden level marks the app as backgrounded. The next activity resume or screen-off
 * broadcast clears that flag and runs notifyForeground, which refreshes the icon badge and wipes
 * WebView cookies. Push registration is a chain: getCurrentPushToken stores the Firebase token,
 * then registerPushToken sends it only when an access token is stored.
 */
package io.lorlefen.mobile

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import androidx.multidex.MultiDexApplication
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import io.lorlefen.mobile._common.UserDefaults
import io.lorlefen.mobile._network.Api
import io.lorlefen.mobile._network.ApiProvider
import io.lorlefen.mobile._network.Request
import io.lorlefen.mobile._utils.DeviceUuidFactory
import io.lorlefen.mobile._utils.FakeCrashLibrary
import io.lorlefen.mobile.component.app.AppComponent
import io.lorlefen.mobile.component.app.AppModule
import io.lorlefen.mobile.component.app.DaggerAppComponent
import io.lorlefen.mobile.push.CommonFirebaseMessagingService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import timber.log.Timber

class App : MultiDexApplication() {
    lateinit var component: AppComponent
        private set

    @Inject lateinit var pref: UserDefaults
    @Inject lateinit var api: Api
    @Inject lateinit var networkUtil: ApiProvider
    @Inject lateinit var pushService: CommonFirebaseMessagingService

    private val disposable = CompositeDisposable()

    /**
     * Drops VERBOSE and DEBUG entries, and every other priority passes its message to
     * FakeCrashLibrary. A throwable is reported separately only for ERROR and WARN, so INFO or
     * ASSERT with a throwable log just the message.
     */
    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return
            }

            // 크래시 로그 시작
            try {
                // Untagged entries go with an empty tag. The catch below keeps a reporting
                // failure from propagating out of logging.
                FakeCrashLibrary.log(priority, tag ?: "", message)

                // 에러 보고
                if (t != null) {
                    when (priority) {
                        Log.ERROR -> FakeCrashLibrary.logError(t)
                        Log.WARN -> FakeCrashLibrary.logWarning(t)
                    }
                }
            } catch (ex: Exception) { }
            // 크래시 로그 종료
        }
    }

    override fun onCreate() {
        super.onCreate()

        component = DaggerAppComponent
                .builder()
                .appModule(AppModule(this))
                .build()
        // Must run right after the build: pref, api, networkUtil and pushService are lateinit and
        // throw if read before injection.
        component.inject(this)

        // pref
        if (pref.sid == null) {
            // The sid getter already falls back to a DeviceUuidFactory id, so this branch runs
            // only when no sid is stored and that fallback is null as well.
            val deviceUuidFactory = DeviceUuidFactory(this)
            pref.sid = deviceUuidFactory.deviceUuid?.toString()
        }

        // version
        try {
            // On NameNotFoundException the version stored earlier is kept.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pref.version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e("App version error: ${e.message}")
        }

        // Timber
        Timber.plant(CrashReportingTree())

        // lifecycle: leave the background state on activity resume or screen-off broadcast
        val screenOffFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // Only onActivityResumed acts. Both this hook and the receiver below check isBackground
        // first, so notifyForeground runs once per background period, whichever fires first.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                if (isBackground) {
                    isBackground = false
                    notifyForeground()
                }
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })

        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (isBackground) {
                    isBackground = false
                    notifyForeground()
                }
            }
        }, screenOffFilter)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // The UI-hidden level arrives when the app's UI is no longer visible; other trim levels
        // leave the flag unchanged.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            isBackground = true
            notifyBackground()
        }
    }

    /**
     * Starts false, so the first resume after launch does not call notifyForeground.
     */
    private var isBackground: Boolean = false

    private fun notifyForeground() {
        Timber.e("notifyForeground")
        try {
            // 배지 초기화
            pushService.updateIconBadge(this)

            // Shares the try with the badge update, so if that throws, the cookies are left in
            // place.
            clearCookies(this)
        } catch (e: Exception) {
            Timber.e("badge reset fail: ${e.message}")
        }
    }

    private fun notifyBackground() {
        Timber.e("notifyBackground")
    }

    fun getCurrentPushToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener<String> { task ->
            if (!task.isSuccessful) {
                Timber.e("getInstanceId failed: ${task.exception!!}")
                return@OnCompleteListener
            }

            // The token is stored before the upload, so registerPushToken reads it back from pref
            // rather than taking a parameter.
            pref.fcmToken = task.result

            Timber.e("getInstanceId: ${if (pref.fcmToken.isNullOrEmpty()) "empty" else "received"}")
            registerPushToken()
        })
    }

    fun registerPushToken() {
        // accessToken reads as an empty string when unset, so before any login this returns and no
        // token is sent.
        if (pref.accessToken.isNullOrEmpty()) {
            return
        }

        val headers = networkUtil.postHeaders
        // A null uid is sent as an empty string. A null reply code is passed to checkStatus as
        // 400, and errors are swallowed.
        disposable.add(
                api.registerPushToken(headers, pref.uid ?: "", Request.registerPushTokenPacket(pref.fcmToken, Build.VERSION.RELEASE, pref.version))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnTerminate { }
                        .doOnError { }
                        .subscribe(
                                { common -> networkUtil.checkStatus(this, common.code ?: 400, null) },
                                { error -> }
                        )
        )
    }

    fun clearCookies(context: Context) {
        // removeAllCookies runs asynchronously with no callback; flush then asks the cookie store
        // to persist its current state.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }
}
