/*
 * Takes a payment request from the launching URI's amount, store, key and merchantId parameters,
 * shows the store and amount, and pays on button press. The button first checks biometric
 * availability, then opens a BiometricPrompt. On success three calls run in order: balance lookup,
 * ratio fetch, payment post. One progress HUD is passed down that chain and dismissed on each
 * failure. The request values live in fields set by initLayout and read by the later callbacks.
 * Network failures, a short balance and a completed payment all end the process with
 * exitProcess(0).
 */
package io.lorlefen.mobile.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.kaopiz.kprogresshud.KProgressHUD
import io.lorlefen.mobile.component.activity.CommonActivity
import io.lorlefen.mobile.databinding.ActivityPayBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executor
import javax.inject.Inject
import kotlin.system.exitProcess
import timber.log.Timber

class PayActivity : CommonActivity() {

    @Inject
    lateinit var binding: ActivityPayBinding
    /**
     * Missing or unparsable values become 0.0; initLayout rejects NaN, infinities and negatives.
     */
    private var amount: Double = 0.0
    private var store: String? = null
    private var key: String? = null
    private var merchantId: String? = null
    /**
     * The main-thread executor makes the prompt callbacks run on the UI thread.
     */
    private var executor: Executor? = null
    private var biometricPrompt: BiometricPrompt? = null
    private var promptInfo: BiometricPrompt.PromptInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPayBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initInfo()
        initLayout()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This ends the whole process, not only this screen.
        exitProcess(0)

    }

    override fun initInfo() {
        super.initInfo()

        // Built before initLayout attaches the button listener, so both objects exist when the
        // button is tapped.
        biometricPrompt = setBiometricPrompt()
        promptInfo = setPromptInfo()
    }

    override fun initLayout() {
        super.initLayout()
        val data: Uri? = intent.data
        if (data == null) {
            finish()
            return
        }
        // "amount=12.5" gives 12.5. "amount=abc" gives 0.0 and passes the check below. "amount=-1"
        // closes the screen.
        amount = data.getQueryParameter("amount")?.toDoubleOrNull() ?: 0.0
        if (!amount.isFinite() || amount < 0.0) {
            finish()
            return
        }
        store = data.getQueryParameter("store")
        key = data.getQueryParameter("key")
        merchantId = data.getQueryParameter("merchantId")

        // Without a store parameter the button gets no listener, so payment cannot start.
        if (store != null) {
            Timber.e("merchantId: ${merchantId.toString()}")
            binding.tvStore.text = store
            // Locale.US grouping: 12500.0 formats as "12,500" and 12500.5 as "12,500.5", each
            // followed by the escaped suffix.
            binding.tvPrice.text = "${NumberFormat.getNumberInstance(Locale.US).format(amount)}\uc6d0"
            binding.btnDone.setOnClickListener {
                authenticateToEncrypt()

            }
        }

    }

    /**
     * On Android 11+ a strong biometric or the device credential is accepted. Below that only a
     * biometric is accepted, and a negative button is required. The androidx builder throws if a
     * negative button is set while DEVICE_CREDENTIAL is allowed, or missing when it is not, hence
     * the branch.
     */
    private fun setPromptInfo(): BiometricPrompt.PromptInfo {
        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()

        promptInfoBuilder.apply {

            setTitle("Log in to your account")
            setSubtitle("결제 계정을 한 번 더 확인합니다.")
            // 안드로이드 11
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
            } else {
                setNegativeButtonText("Use account password")

            }

        }

        // Also stored in the field, so this method alone keeps promptInfo current.
        promptInfo = promptInfoBuilder.build()

        return promptInfo!!
    }

    /**
     * The callback toasts on an error and on each unrecognised attempt, leaving the prompt open in
     * the latter case. Only success moves on to the payment chain.
     */
    private fun setBiometricPrompt(): BiometricPrompt {

        executor = ContextCompat.getMainExecutor(this)

        val authenticationCallback: BiometricPrompt.AuthenticationCallback =

            object : BiometricPrompt.AuthenticationCallback() {

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {

                    super.onAuthenticationError(errorCode, errString)

                    Toast.makeText(

                        this@PayActivity,

                        """"지문 인식 ERROR [ errorCode: $errorCode, errString: $errString ]""".trimIndent(), Toast.LENGTH_SHORT

                    ).show()

                }


                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {

                    super.onAuthenticationSucceeded(result)
                    // store and key act as the credentials for the balance call; null values
                    // become empty strings.
                    getBalance(store ?: "", key ?: "")
                }


                override fun onAuthenticationFailed() {

                    super.onAuthenticationFailed()

                    Toast.makeText(this@PayActivity, "지문 인식 실패", Toast.LENGTH_SHORT).show()

                }

            }

        biometricPrompt =
            BiometricPrompt(this, executor!!, authenticationCallback)     // this: Activity

        return biometricPrompt!!

    }



    /**
     * Availability is checked at BIOMETRIC_WEAK level. Success, or the not-enrolled case, leads to
     * the prompt. Other codes show a toast.
     */
    fun authenticateToEncrypt() {

        with(binding){

            Timber.e("authenticateToEncrypt() ")

            val context = this@PayActivity

            val biometricManager = BiometricManager.from(context)

            val errorMessage = when (biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK)) {

                BiometricManager.BIOMETRIC_SUCCESS -> null

                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "Biometric features are currently unavailable."

                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "No biometric features available on this device."

                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {

                    AlertDialog.Builder(context).setTitle("나의앱")  // 프로그램 명으로 바꿔주세요.

                        .setMessage("지문 등록이 필요합니다. 지문등록 설정화면으로 이동하시겠습니까?")

                        .setPositiveButton("확인") { _, _ ->

                            goBiometricSettings()

                        }

                        .setNegativeButton("취소") { dialog, _ ->

                            dialog.cancel()

                        }

                        .show()

                    // Returning null sends this case down the success path below, so
                    // goAuthenticate runs after the dialog is shown.
                    null

                }

                else -> "Fail Biometric facility"

            }


            // 사용 가능한 경우는 BiometricPrompt 를 띄웁니다.

            if (errorMessage == null) {

                goAuthenticate()

            } else {

                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()

            }
        }

    }



    private fun goAuthenticate() {
        Timber.e("goAuthenticate - promptInfo : $promptInfo")
        // Nothing happens if promptInfo was never built.
        promptInfo?.let {

            biometricPrompt?.authenticate(it)

        }

    }



    fun goBiometricSettings() {

        // Biometric enrollment has its own settings screen from Android 11; before it, security settings
        val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Settings.ACTION_BIOMETRIC_ENROLL else Settings.ACTION_SECURITY_SETTINGS
        val intent = Intent(action).apply {

            putExtra(

                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,

                Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL
            )

        }


        // The result returns to loginLauncher.
        loginLauncher.launch(intent)

    }

    // 바이오메트릭 인증화면을 위한 registerForActivityResult
    private val loginLauncher = registerForActivityResult(

        ActivityResultContracts.StartActivityForResult()

    ) { result ->
        Timber.e("registerForActivityResult - result : $result")
        // RESULT_OK reruns the availability check, so newly enrolled biometrics lead straight to
        // the prompt. Other results are only logged.
        if (result.resultCode == RESULT_OK) {
            Timber.e("registerForActivityResult - RESULT_OK")
            authenticateToEncrypt()

        } else {
            Timber.e("registerForActivityResult - NOT RESULT_OK")

        }

    }

    fun failAction() {
        // Ends the process without any message.
        exitProcess(0)
    }

    fun getBalance(userName: String, password: String) {
        // The HUD cannot be cancelled, so the screen stays blocked until a step dismisses it or
        // the process ends.
        val progress = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel("Please wait")
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
            .show()
        disposable.add(
            networkUtil.provideNIKPAYApi().getBalance(networkUtil.NIKHeaders(userName, password), hashMapOf(
                Pair("address", pref.address ?: "")
            ))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                }
                .doOnError {
                    progress.dismiss()
                    failAction()
                }
                .subscribe({ response ->
                    if (networkUtil.checkStatus(this, response.code ?: 400, null)) {
                        // The balance is kept in a field for the comparison in getNIKRatio; a
                        // missing value counts as 0.0.
                        balance = response?.result?.balance ?: (0.0)
                        getNIKRatio(progress)
                    } else {
                        progress.dismiss()
                        failAction()
                    }
                }, {
                    progress.dismiss()
                    failAction()
                }
                )

        )
    }

    private var balance = 0.0
    private var chargeNikoin: Double = 0.0
    /**
     * Converts amount into chargeNikoin by dividing by the fetched ratio and pays only if the
     * balance covers it.
     */
    fun getNIKRatio(kProgressHUD: KProgressHUD){
         disposable.add(
             api.getNIKRatio(networkUtil.defaultHeaders)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                }
                .doOnError {
                    kProgressHUD.dismiss()
                    failAction()
                }
                .subscribe({ response ->
                    if (networkUtil.checkStatus(this, response.code ?: 400, null)) {
                        // A missing ratio defaults to 1, so the charge equals the amount.
                        val ratio = response?.result?.ratio ?: 1
                        // With amount 10000 and ratio 50 the charge is 200.0. A ratio of 0 gives
                        // Infinity, which exceeds any finite balance.
                        chargeNikoin = amount / ratio
                        Timber.e("balance: $balance")
                        Timber.e("chargeNikoin: $chargeNikoin")
                        // With balance 150 and charge 200.0 this branch runs. The HUD is dismissed
                        // before the dialog, and closing the dialog ends the process.
                        if (chargeNikoin > balance) {
                            kProgressHUD.dismiss()
                            AlertDialog.Builder(this)
                                .setTitle("알 림")
                                .setMessage("결제 잔고가 부족합니다.")
                                .setPositiveButton("닫기") { _, _ ->
                                    failAction()

                                }
                                .show()
                        } else {
                            // The same HUD stays up through the payment post.
                            postPayout(kProgressHUD, ratio.toDouble())

                        }


                    } else {
                        kProgressHUD.dismiss()
                        failAction()
                    }
                }, {
                    kProgressHUD.dismiss()
                    failAction()
                }
                )

        )
    }

    /**
     * Posts chargeNikoin, not the original amount, with the same store and key headers used for
     * the balance lookup.
     */
    fun postPayout(kProgressHUD: KProgressHUD, ratio: Double) {
        disposable.add(
            networkUtil.provideNIKPAYApi().postPayment(networkUtil.NIKHeaders(store ?: "", key  ?: ""), hashMapOf(
                Pair("address", pref.address ?: ""),
                Pair("amount", chargeNikoin),
                Pair("method", "nik"),
                Pair("merchantId", merchantId ?: ""),
                Pair("name", store ?: "")

            ))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate {
                }
                .doOnError {
                    kProgressHUD.dismiss()
                    failAction()
                    Timber.e("postPayout:${it.message}")
                }
                .subscribe({ response ->
                    if (networkUtil.checkStatus(this, response.code ?: 400, null)) {
                        // A successful payment ends the process at once; the HUD goes away with
                        // it.
                        exitProcess(0)

                    } else {
                        kProgressHUD.dismiss()
                        failAction()
                    }
                }, {
                    kProgressHUD.dismiss()
                    failAction()
                    Timber.e("postPayout:${it.message}")
                }
                )

        )
    }


}
