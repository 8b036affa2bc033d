/*
 * onCreate inflates the binding and then calls initLayout, which limits decoding to QR codes and
 * arms one decode with callback. onResume and onPause start and stop the scanner with the screen,
 * and the callback ends the screen with its result.
 */
package io.lorlefen.mobile.ui

import android.content.Intent
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import io.lorlefen.mobile._common.Common
import io.lorlefen.mobile.component.activity.CommonActivity
import io.lorlefen.mobile.databinding.ActivityQrScanBinding

/**
 * Scans QR codes with the camera while resumed. The first decoded text goes back to the caller
 * under Common.DATA_CODE_STRING.
 */
class QRScanActivity : CommonActivity() {

    private lateinit var binding: ActivityQrScanBinding

    /**
     * Internal so a test can hand it a decoded result directly. It is armed once by decodeSingle,
     * so one scan ends the screen.
     */
    internal val callback = BarcodeCallback { result ->
        setResult(RESULT_OK, Intent().putExtra(Common.DATA_CODE_STRING, result.text))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQrScanBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initLayout()
    }

    override fun initLayout() {
        super.initLayout()
        // The factory has to be set before decodeSingle arms the scan, so that only QR codes are
        // decoded.
        binding.barcodeView.barcodeView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        binding.barcodeView.decodeSingle(callback)
    }

    override fun onResume() {
        super.onResume()
        binding.barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        binding.barcodeView.pause()
    }
}
