/*
 * Retrofit service interface declaring the app's HTTP endpoints, each returning an RxJava
 * Observable. Every method takes its headers as a map, usually from ApiProvider's header getters.
 * Gson parses each reply into Common, UserResponse or RatioResponse. ApiProvider builds
 * implementations of this interface against two base URLs.
 */
package io.lorlefen.mobile._network

import android.util.ArrayMap

import io.lorlefen.mobile._model.Common
import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

interface Api {


    /**
     * 회원 정보 가져오기
     *
     * @return UserResponse
     */
    @GET("my")
    fun getMyInfo(@HeaderMap header: ArrayMap<String, Any>): Observable<UserResponse>

    /**
     * 니크 -> 현금 교환
     */
    @POST("payout")
    fun postPayment(
        @HeaderMap header: ArrayMap<String, Any>,
        @Body packet: HashMap<String, Any>
    ): Observable<Common>

    /**
     * PUSH 토큰 등록
     */
    @PUT("user/{userId}/push-token")
    fun registerPushToken(
        @HeaderMap header: ArrayMap<String, Any>,
        @Path("userId") userId: String,
        @Body packet: HashMap<String, Any>
    ): Observable<Common>

    /**
     * Each entry in the query map becomes a URL query parameter, and the reply is parsed as
     * UserResponse.
     */
    @GET("balance")
    fun getBalance(
        @HeaderMap header: ArrayMap<String, Any>,
        @QueryMap packet: HashMap<String, Any>
    ): Observable<UserResponse>

    /**
     * Sends no body or query, and the ratio arrives as RatioResponse.result.ratio.
     */
    @GET("ratio/won-nik")
    fun getNIKRatio(
        @HeaderMap header: ArrayMap<String, Any>
    ): Observable<RatioResponse>

    /**
     * Gson serializes the body map as a JSON object, and Request.NIKChargePacket builds one with
     * userId and amount.
     */
    @POST("charge/payment")
    fun postNIKCharge(
        @HeaderMap header: ArrayMap<String, Any>,
        @Body packet: ArrayMap<String, Any>
    ): Observable<UserResponse>
}
