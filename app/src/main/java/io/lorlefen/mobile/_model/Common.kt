package io.lorlefen.mobile._model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The fields every response shares. Null when the response has no "code" key.
 */
open class Common : Serializable {
    @SerializedName("code")
    @Expose
    var code: Int? = null
}
