/*
 * Gson envelope that extends Common with a result holding the User, or null when the reply has
 * none.
 */
package io.lorlefen.mobile._network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.lorlefen.mobile._model.Common
import io.lorlefen.mobile._model.User

import java.io.Serializable

class UserResponse : Common(), Serializable {
    @SerializedName("result")
    @Expose
    var result: User? = null
}
