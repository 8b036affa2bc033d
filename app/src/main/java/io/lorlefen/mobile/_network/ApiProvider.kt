/*
 * Builds Retrofit implementations of Api, the header maps those calls expect, and a status check
 * for replies. Both providers assemble a fresh OkHttp client with a logging interceptor, an
 * RxJava2 async call adapter and a Gson converter. They differ only in base URL, which comes from
 * a system property with a fallback. The header getters read the user agent and access token from
 * app.pref on every access, so a changed token is used on the next request.
 */
package io.lorlefen.mobile._network

import android.content.Context
import android.util.ArrayMap
import android.widget.Toast

import io.lorlefen.mobile.App
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile._common.encode

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class ApiProvider(val app: App) {

    fun provideMyApi(): Api {
        // A new Retrofit and client are built on every call and nothing is cached, so a caller
        // that wants reuse must keep the returned Api.
        return Retrofit.Builder()
            .baseUrl(getBaseUrl)
            .client(provideOkHttpClient(provideLoggingInterceptor()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }


    fun provideNIKPAYApi(): Api {
        // Same setup as provideMyApi but aimed at the host named by the lorlefen.nikpay.url
        // property.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("lorlefen.nikpay.url", "https://external-api.shop.example/v1/"))
            .client(provideOkHttpClient(provideLoggingInterceptor()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Api::class.java)
    }


    private fun provideOkHttpClient(interceptor: HttpLoggingInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // OkHttp retries connection failures on its own before any error reaches the Observable.
        builder.retryOnConnectionFailure(true)
            .addInterceptor(interceptor)
        return builder.build()
    }

    private fun provideLoggingInterceptor(): HttpLoggingInterceptor {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // With PRINT_LOG off, the interceptor keeps its default level, which logs nothing.
        if (Common.PRINT_LOG) {
            httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // keep credentials out of the log output
            httpLoggingInterceptor.redactHeader("Authorization")
        }
        return httpLoggingInterceptor
    }

    /**
     * A new map is built on each read, so a token saved to app.pref after login reaches the next
     * request. Authorization is sent as a Bearer token only when the stored token is non-empty,
     * and a null or empty token sends none.
     */
    val defaultHeaders: ArrayMap<String, Any> get() {
        val header = ArrayMap<String, Any>()
        header["Content-Type"] = "application/json"
        // Throws NullPointerException if no user agent is stored, and the same holds in every
        // header set below.
        header["User-Agent"] = app.pref.userAgent!!
        if (!app.pref.accessToken.isNullOrEmpty()) {
            header["Authorization"] = "Bearer " + app.pref.accessToken
        }
        return header
    }

    /**
     * Same as defaultHeaders, but it also declares UTF-8 and asks for JSON replies.
     */
    val postHeaders: ArrayMap<String, Any> get() {
        val header = ArrayMap<String, Any>()
        header["Content-Type"] = "application/json;charset=UTF-8"
        header["Accept"] = "application/json"
        header["Accept-Charset"] = "utf-8"
        header["User-Agent"] = app.pref.userAgent!!
        if (!app.pref.accessToken.isNullOrEmpty()) {
            header["Authorization"] = "Bearer " + app.pref.accessToken
        }
        return header
    }


    /**
     * Uses Basic authorization built from the joined userName:password string passed through the
     * encode extension. Unlike the other header sets, it ignores the stored access token.
     */
    fun NIKHeaders(userName: String, password: String): ArrayMap<String, Any> {
        val header = ArrayMap<String, Any>()
        header["Content-Type"] = "application/json;charset=UTF-8"
        header["Accept"] = "application/json"
        header["Accept-Charset"] = "utf-8"
        header["User-Agent"] = app.pref.userAgent!!
        header["Authorization"] = "Basic " + "$userName:$password".encode()
        return header
    }


    /**
     * Returns true for any code below 300 with no toast, for example 200. For 300 or more it
     * returns false, first toasting the message when it is non-null, so 404 with a message shows
     * that message and returns false.
     */
    fun checkStatus(context: Context, code: Int, message: String?): Boolean {
        if (code >= 300) {
            try {
                if (code == ApiProvider.ERROR_CODE_NONE_MEMBER ||
                    code == ApiProvider.ERROR_CODE_INVALID_TOKEN ||
                    code == ApiProvider.ERROR_CODE_EXPIRED_TOKEN ||
                    code == ApiProvider.ERROR_CODE_OFFLINE_MEMBER
                ) {
                    return false
                }
                message?.let {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // If anything in the check throws, the error is logged and the result is still
                // false.
                Timber.e("checkStatus error: ${e.message}")
                message?.let {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                return false
            }
            return false
        }
        return true
    }

    companion object {
        /**
         * Read once when the companion is initialized, so changing the property later does not
         * change the base URL of any client built afterwards.
         */
        val getBaseUrl: String = System.getProperty("lorlefen.api.url", "https://api.shop.example/")

        val ERROR_CODE_INVALID_TOKEN = 3

        val ERROR_CODE_EXPIRED_TOKEN = 4

        val ERROR_CODE_NONE_MEMBER = 6

        val ERROR_CODE_OFFLINE_MEMBER = 8
    }
}
