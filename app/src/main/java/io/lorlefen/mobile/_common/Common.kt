/*
 * Holds app-wide constants in a companion object and adds a String extension producing single-line
 * Base64 of UTF-8 bytes.
 */
package io.lorlefen.mobile._common

import android.util.Base64
import java.nio.charset.Charset

class Common {
    companion object {
        val PRINT_LOG = false

        val getBaseUrl = "https://shop.example"

        val REQUEST_CODE_SCAN_QR_CODE = 200

        val DATA_CODE_STRING = "DATA_CODE_STRING"
    }
}

/**
 * For example, "ab" becomes "YWI=".
 */
fun String.encode() =
        Base64.encodeToString(this.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
