@file:JvmName("CommonKt")

package io.lorlefen.mobile._common

import android.util.Base64
import java.nio.charset.Charset

/**
 * Base64 of the UTF-8 bytes without line breaks. For example, "ab" becomes "YWI=".
 */
fun String.encode() =
        Base64.encodeToString(this.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
