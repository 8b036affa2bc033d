/*
 * Builds request bodies as maps that Gson turns into JSON. The push-token packet always names the
 * device as Android and adds pushToken, os and app only when each is non-null, so a null value
 * leaves its key out.
 */
package io.lorlefen.mobile._network

import android.util.ArrayMap

object Request {

    fun NIKChargePacket(userId: String, amount: Double): ArrayMap<String, Any> {
        val packet = ArrayMap<String, Any>()
        packet["userId"] = userId
        packet["amount"] = amount
        return packet
    }

    fun registerPushTokenPacket(token: String?, os: String?, app: String?): HashMap<String, Any> {
        val packet = HashMap<String, Any>()
        packet["device"] = "Android"
        token?.let {
            packet["pushToken"] = token
        }
        os?.let {
            packet["os"] = os
        }
        app?.let {
            packet["app"] = app
        }
        return packet
    }

}
