/*
 * Inflates the QR scan layout, whose top view is itself the DecoratedBarcodeView, so one object
 * serves as both root and barcodeView.
 */
package io.lorlefen.mobile.databinding

import android.view.LayoutInflater
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import io.lorlefen.mobile.R

/**
 * View binding of res/layout/activity_qr_scan.xml, as Android's build would generate it.
 */
class ActivityQrScanBinding private constructor(
    val root: DecoratedBarcodeView,
    val barcodeView: DecoratedBarcodeView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityQrScanBinding {
            val root = inflater.inflate(R.layout.activity_qr_scan, null, false) as DecoratedBarcodeView
            // The same view is passed twice: callers add root to the window and drive scanning
            // through barcodeView.
            return ActivityQrScanBinding(root, root)
        }
    }
}
