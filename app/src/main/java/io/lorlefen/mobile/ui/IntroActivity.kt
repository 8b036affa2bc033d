/*
 * Shows a splash screen that fades its image in over 2 seconds while startup setup runs (user
 * agent, version, push token, badge reset). After 2.5 seconds a delayed callback on the shared
 * handler replaces the whole task with MainActivity. onDestroy clears that handler so leaving
 * early cancels the switch.
 */
package io.lorlefen.mobile.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import io.lorlefen.mobile.component.activity.CommonActivity
import io.lorlefen.mobile.databinding.ActivityIntroBinding
import javax.inject.Inject
import timber.log.Timber

class IntroActivity : CommonActivity() {

    @Inject
    lateinit var binding: ActivityIntroBinding

    /**
     * Delay in milliseconds. It is 500 ms longer than the 2000 ms fade, so the image sits fully
     * visible for about half a second.
     */
    private val SPLASH_DISPLAY_LENGTH = 2500
    /**
     * The no-argument Handler binds to the looper of the thread building the activity, which is
     * the main thread, so the callback runs there.
     */
    private val handler = Handler()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)
        initInfo()
        initLayout()

        handler.postDelayed({
            val intent = Intent(this, MainActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the current task, so MainActivity becomes its root
            // and Back cannot return to the splash.
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }, SPLASH_DISPLAY_LENGTH.toLong())
    }

    override fun onDestroy() {
        super.onDestroy()
        // A splash left before its delay starts no main screen
        handler.removeCallbacksAndMessages(null)
    }

    override fun initInfo() {
        super.initInfo()
        pref.setUserAgent()
        pref.setVersion()
        app.getCurrentPushToken()
        try {
            // The count is zeroed before the badge refresh so the icon shows no badge; any
            // exception is only logged and startup goes on.
            pref.pushCount = 0
            app.pushService.updateIconBadge(applicationContext)
        } catch (e: Exception) {
            Timber.e("badge reset fail: ${e.message}")
        }
    }

    override fun initLayout() {
        super.initLayout()

        val aniFade: Animation = AlphaAnimation(0.0f, 1.0f)
        aniFade.duration = 2000
        // fillAfter keeps the image at full opacity once the fade ends instead of reverting.
        aniFade.fillAfter = true

        binding.img.startAnimation(aniFade)
    }
}
