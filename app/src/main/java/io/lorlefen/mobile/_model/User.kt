package io.lorlefen.mobile._model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class User : Serializable {
    @SerializedName("id")
    @Expose
    var id: String? = null

    /**
     * The user's wallet. Its "address" is stored as the user's address.
     */
    @SerializedName("klaytnAccount")
    @Expose
    var klaytnAccount: Map<String, Any>? = null

    @SerializedName("balance")
    @Expose
    var balance: Double? = null
}
