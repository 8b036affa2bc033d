/*
 * Tests the nik deep links that MainActivity receives. A charge link with an amount and a price
 * posts a charge and opens the NIK app. A payment link with a store, key, merchantId and amount
 * opens PayActivity, which pays the merchant after a biometric confirmation. Each test seeds stub
 * with users, merchants, balances and a ratio, and puts the access token and address in
 * preferences. The payment path ends the process with System.exit, so those tests count exits
 * through trapExit.
 */
package io.lorlefen.mobile

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import io.lorlefen.mobile.ui.PayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The NIK charge and payment deep links. */
@RunWith(RobolectricTestRunner::class)
class NikTest : AppTestBase() {

    /**
     * Builds the ACTION_VIEW intent the system would deliver for a tapped nik link with the given
     * query.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("lorlefen://nik?$query"))

    /**
     * Null while no alert dialog has been shown.
     */
    private fun alertMessage() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    @Test
    fun chargeLinkPostsTheChargeAndOpensTheNikApp() {
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        // With ratio 10, the price 1005 becomes 100.5, which rounds up to 101 and gives a charge
        // of 70.7.
        stub.ratio = 10
        app.pref.accessToken = "token-7"

        val main = startMain(link("amount=1&price=1005"))

        // Starting the NIK app is the last step, after the charge post succeeds.
        assertTrue(waitFor { shadowOf(main).peekNextStartedActivity() != null })
        val charge = stub.charges.single()
        assertEquals("7", charge["userId"])
        assertEquals(70.7, charge["amount"] as Double, 1e-9) // round(1 * 1005 / 10) * 0.7
        val opened = shadowOf(main).nextStartedActivity
        // fairAmount carries the link's price as a Double (1005.0), and token carries the stored
        // access token.
        assertEquals("kongstorynikplace://action?paymentId=1&fairAmount=1005.0&token=token-7", opened.dataString)
        // the token goes to the NIK app alone
        assertEquals("com.modu.mission.kongstory", opened.`package`)
    }

    @Test
    fun chargeTheServerRefusesShowsTheCannotCompleteAlert() {
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        app.pref.accessToken = "token-7"

        // A price of 0 gives a charge the server refuses, so the test waits for the alert instead
        // of an app launch.
        val main = startMain(link("amount=1&price=0"))

        assertTrue(waitFor { alertMessage() == "교환을 완료할 수 없습니다." })
        assertTrue(stub.charges.isEmpty())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun chargeLinkWithoutLoginAsksToLogInAndSendsNothing() {
        // No access token is stored, so the app alerts and posts no charge.
        startMain(link("amount=1&price=1005"))

        assertEquals("로그인 후 다시 시도해주세요.", alertMessage())
        assertTrue(stub.charges.isEmpty())
    }

    /** Opens PayActivity from a payment link and plays a recognised fingerprint after Done. */
    private fun payWithBalance(balance: Double, ratio: Int = 100, address: String = "0xabc", merchantId: String = "m-1"): PayActivity {
        // Every call reassigns the seeded values, so the refusal test can run this helper several
        // times in one loop.
        stub.users["token-7"] = StubServer.User("7", "0xabc")
        stub.merchants["shop"] = "key-1"
        stub.balances["0xabc"] = balance
        stub.ratio = ratio
        app.pref.accessToken = "token-7"
        app.pref.address = address
        // At the default ratio 100, the amount 1000 costs 1000 / 100 = 10. A balance of 50
        // therefore ends at 40, and a balance of 5 is too low.
        val main = startMain(link("store=shop&key=key-1&merchantId=$merchantId&amount=1000"))
        // USE_BIOMETRIC is asked for before PayActivity starts. Granting it lets MainActivity
        // start that screen.
        grantOnPermissionScreen(Manifest.permission.USE_BIOMETRIC)
        val pay = Robolectric.buildActivity(PayActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("shop", pay.binding.tvStore.text.toString())
        assertEquals("1,000원", pay.binding.tvPrice.text.toString())

        // This lets BiometricManager report that authentication is possible, so clicking Done
        // opens the prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(true)
        pay.binding.btnDone.performClick()
        val model = ViewModelProvider(pay).get(BiometricViewModel::class.java)
        // BiometricPrompt keeps its callback in a hidden view model. Reflection fetches it so the
        // test can report a success as the sensor would.
        val callback = BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(model) as BiometricPrompt.AuthenticationCallback
        // AuthenticationResult's constructor is not public, so reflection builds a biometric-type
        // result with no crypto object.
        val result = BiometricPrompt.AuthenticationResult::class.java
            .getDeclaredConstructor(BiometricPrompt.CryptoObject::class.java, Int::class.java)
            .apply { isAccessible = true }
            .newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        callback.onAuthenticationSucceeded(result)
        return pay
    }

    @Test
    fun paymentLinkPaysTheMerchantAfterABiometricSuccess() {
        // A successful payment ends with System.exit, which the trap turns into a counted
        // exception.
        val exit = trapExit()
        payWithBalance(50.0)

        assertTrue(waitFor { exit.exits > 0 })
        assertEquals(40.0, stub.balances["0xabc"]!!, 1e-9)
        val payout = stub.payouts.single()
        assertEquals("m-1", payout["merchantId"])
        assertEquals("shop", payout["name"])
        assertEquals("nik", payout["method"])
        assertEquals(10.0, payout["amount"])
    }

    @Test
    fun paymentWithTooLowABalanceShowsTheAlertAndPaysNothing() {
        payWithBalance(5.0)

        assertTrue(waitFor { alertMessage() == "결제 잔고가 부족합니다." })
        assertTrue(stub.payouts.isEmpty())
        assertEquals(5.0, stub.balances["0xabc"]!!, 1e-9)
    }

    @Test
    fun balanceRatioOrPayoutTheServerRefusesClosesTheProgressAndTheScreen() {
        val exit = trapExit()
        // no stored address refuses the balance, no ratio the ratio, no merchant the payout
        for ((ratio, address, merchantId) in listOf(Triple(100, "", "m-1"), Triple(0, "0xabc", "m-1"), Triple(100, "0xabc", ""))) {
            // Read before each case, because the trap's counter adds up across the loop.
            val exits = exit.exits
            payWithBalance(50.0, ratio, address, merchantId)

            assertTrue(waitFor { exit.exits > exits })
            // In every refusal case the progress dialog must be closed by the time of the exit.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        assertTrue(stub.payouts.isEmpty())
    }

    @Test
    fun payScreenClosesWithoutDataOrWithABadAmount() {
        // One screen gets no intent data and one gets a negative amount. Both must finish in
        // setup.
        val noData = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        val badAmount = Robolectric.buildActivity(PayActivity::class.java, link("store=shop&amount=-5")).setup().get()

        assertTrue(noData.isFinishing)
        assertTrue(badAmount.isFinishing)
    }
}
