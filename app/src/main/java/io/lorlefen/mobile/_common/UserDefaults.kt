/*
 * Wraps one private SharedPreferences file as typed properties for session, push and device data.
 * Each setter writes asynchronously with apply, and each getter supplies its own default.
 * deleteUserInfo clears the file but carries the FCM token, device id, user agent and version
 * across the wipe.
 */
package io.lorlefen.mobile._common

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.webkit.WebView
import io.lorlefen.mobile._utils.DeviceUuidFactory
import timber.log.Timber

class UserDefaults(val context: Context) {

    private val PREFS_FILENAME = "prefs"

    private val KEY_USER_AGENT = "KEY_USER_AGENT"           // 사용자 웹뷰 정보
    private val KEY_VERSION = "KEY_VERSION"                 // 버전 정보
    private val KEY_FCM_TOKEN = "KEY_FCM_TOKEN"             // 푸시를 위한 FCM 토큰값
    private val KEY_PUSH_COUNT = "KEY_PUSH_COUNT"           // 푸시 수신
    private val KEY_SID = "KEY_SID"                         // 사용자 고유 디바이스 id
    private val KEY_UID = "KEY_UID"                         // 사용자 고유 uid
    private val KEY_ACCESS_TOKEN = "KEY_ACCESS_TOKEN"       // 사용자 access_token
    private val KEY_ADDRESS = "KEY_ADDRESS"                 // 배송지 정보

    /**
     * Nullable and internal, yet every accessor dereferences it with !!, so setting it to null
     * makes them throw.
     */
    internal var prefs: SharedPreferences? =
            context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Defaults to an empty string, unlike version, fcmToken, uid and address, which default to
     * null.
     */
    var accessToken: String?
        get() = prefs!!.getString(KEY_ACCESS_TOKEN, "")
        set(accessToken) = prefs!!.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply()

    var userAgent: String?
        get() = prefs!!.getString(KEY_USER_AGENT, "")
        set(userAgent) = prefs!!.edit().putString(KEY_USER_AGENT, userAgent).apply()

    var version: String?
        get() = prefs!!.getString(KEY_VERSION, null)
        set(version) = prefs!!.edit().putString(KEY_VERSION, version).apply()

    var fcmToken: String?
        get() = prefs!!.getString(KEY_FCM_TOKEN, null)
        set(fcmToken) = prefs!!.edit().putString(KEY_FCM_TOKEN, fcmToken).apply()

    var pushCount: Int
        get() = prefs!!.getInt(KEY_PUSH_COUNT, 0)
        set(value) = prefs!!.edit().putInt(KEY_PUSH_COUNT, value).apply()

    var uid: String?
        get() = prefs!!.getString(KEY_UID, null)
        set(uid) = prefs!!.edit().putString(KEY_UID, uid).apply()

    var sid: String?
        get() {
            // A factory is built on each read, and its id serves only as the default. The fallback
            // is not written back.
            val deviceUuidFactory = DeviceUuidFactory(context)
            return prefs!!.getString(KEY_SID, deviceUuidFactory.deviceUuid?.toString())
        }
        set(uuid) = prefs!!.edit().putString(KEY_SID, uuid).apply()

    var address: String?
        get() = prefs!!.getString(KEY_ADDRESS, null)
        set(address) = prefs!!.edit().putString(KEY_ADDRESS, address).apply()

    fun setUserAgent() {
        // Creating a WebView requires the UI thread. The stored value is the WebView's default
        // agent plus a fixed suffix.
        userAgent = WebView(context).settings.userAgentString + " _APP_MARKET_ANDROID"
    }


    fun setVersion() {
        try {
            val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // Writes the same key as the version property.
            prefs!!.edit().putString(KEY_VERSION, version).apply()
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e("PackageManager.NameNotFoundException: ${e.message}")
        }

    }

    /**
     * setVersion와 setUserAgent 를 제외한 사용자정보 초기화(uid, access_token 제거)
     */
    fun deleteUserInfo() {
        // Values are read before clearing. sid may come back as the factory fallback, which then
        // gets stored.
        val pToken = fcmToken
        val sid = sid
        val userAgent = userAgent
        val version = version

        // commit is synchronous, so the clear finishes before the restoring apply writes;
        // accessToken, uid, pushCount and address stay removed.
        prefs?.edit()?.clear()?.commit()
        fcmToken = pToken
        this.userAgent = userAgent
        this.sid = sid
        this.version = version

        // Replaces the userAgent just restored with a freshly built one.
        setUserAgent()
    }
}
