/*
 * Gson model holding an optional integer ratio, left null when the JSON omits it.
 */
package io.lorlefen.mobile._model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class Ratio : Serializable {
    @SerializedName("ratio")
    @Expose
    var ratio: Int? = null
}
