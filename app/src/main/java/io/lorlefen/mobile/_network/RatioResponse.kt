/*
 * Gson envelope that extends Common with a result holding a Ratio, which is null when absent.
 */
package io.lorlefen.mobile._network

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import io.lorlefen.mobile._model.Common
import io.lorlefen.mobile._model.Ratio

import java.io.Serializable

class RatioResponse : Common(), Serializable {
    @SerializedName("result")
    @Expose
    var result: Ratio? = null

}
