package io.lorlefen.mobile._common

class Common {
    companion object {
        val PRINT_LOG = false

        val getBaseUrl = "https://shop.example"

        /**
         * Request code for the QR scan result. Keep it distinct from other request codes.
         */
        val REQUEST_CODE_SCAN_QR_CODE = 200

        val DATA_CODE_STRING = "DATA_CODE_STRING"
    }
}
