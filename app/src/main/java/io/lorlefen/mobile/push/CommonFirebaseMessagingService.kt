/*
 * Turns incoming Firebase notification messages into system notifications and passes refreshed
 * push tokens to the app. onMessageReceived copies the notification fields and three custom data
 * keys into a Bundle on a worker thread, then posts it to handler. The handler builds the
 * notification, increments the stored push count and broadcasts the new badge count.
 * sendNotification puts the Bundle into a MainActivity intent and, when an image URL is present,
 * waits for Glide before posting. sendNotificationNext creates the channel and posts.
 */
package io.lorlefen.mobile.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import io.lorlefen.mobile.App
import io.lorlefen.mobile.R
import io.lorlefen.mobile._common.UserDefaults
import io.lorlefen.mobile.ui.MainActivity
import io.reactivex.disposables.CompositeDisposable
import java.io.Serializable
import java.util.Calendar
import timber.log.Timber

class CommonFirebaseMessagingService(): FirebaseMessagingService() {

    /**
     * These keys name the message Bundle entries, the notification extras and the MainActivity
     * intent extras; the last three custom keys are also read from the push's data map.
     */
    val KEY_TITLE = "title"
    val KEY_CONTENT = "message"

    val KEY_EVENT = "nikEventType"
    val KEY_PUSH_TYPE = "nikPushType"
    val KEY_URL = "nikTargetUrl"
    val KEY_IMAGE_URL = "imageUrl"

    /**
     * Only the one-argument constructor sets this; when it is null, sendRegistrationToServer and
     * the handler look it up from applicationContext.
     */
    var app: App? = null
    var pref: UserDefaults? = null

    constructor(app: App) : this() {
        this.app = app
    }

    private val disposable = CompositeDisposable()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages with a notification payload are handled; data-only messages do nothing.
        // Any exception while copying is logged and the message is dropped.
        remoteMessage.notification?.run {
            object : Thread() {
                override fun run() {
                    try {
                        Timber.e("Message data payload: ${remoteMessage.data.toString()}")
                        Timber.e("Message Notification Body: ${Gson().toJson(remoteMessage.notification)}")

                        val message = Message()
                        val data = Bundle()

                        data.putString(KEY_CONTENT, remoteMessage.notification!!.body)
                        data.putString(KEY_TITLE, remoteMessage.notification!!.title)
                        // A missing image URL becomes an empty string, which sends
                        // sendNotification down the plain-text path.
                        data.putString(KEY_IMAGE_URL, (remoteMessage.notification?.imageUrl ?: "").toString())

                        data.putString(KEY_PUSH_TYPE, remoteMessage.data[KEY_PUSH_TYPE])
                        data.putString(KEY_URL, remoteMessage.data[KEY_URL])
                        data.putString(KEY_EVENT, remoteMessage.data[KEY_EVENT])

                        message.data = data

                        handler.sendMessage(message)
                    }
                    catch (e: Exception) {
                        Timber.e("Push Toast Error: ${e.message}")
                    }
                }
            }.start()
        }
    }

    override fun onNewToken(token: String) {
        Timber.e("Refreshed token")
        sendRegistrationToServer(token)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable.clear()
    }

    /**
     * Stores the token in the app's preferences and asks the app to register it. If the app cannot
     * be resolved, both steps are skipped through the safe calls.
     */
    fun sendRegistrationToServer(token: String) {
        // As in the handler: a service the system started has no app reference yet.
        if (app == null) {
            app = applicationContext as? App
        }
        app?.pref?.fcmToken = token
        app?.registerPushToken()
    }

    /**
     * It is created without a Looper argument, so handleMessage runs on the thread that
     * constructed the service rather than on the worker thread.
     */
    val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (app == null) {
                app = applicationContext as? App
            }
            pref = UserDefaults(this@CommonFirebaseMessagingService)

            sendNotification(msg)
            // The count is read through a fresh UserDefaults and written through app.pref; for
            // example, 4 becomes 5. If app is null, the write is skipped but the notification is
            // still shown.
            app?.pref?.pushCount = (pref?.pushCount!!+1)

            // This runs after the count update, so the broadcast carries the value just written.
            updateIconBadge(applicationContext)
        }
    }

    internal fun sendNotification(message: Message?) {
        val title = message?.data?.getString(KEY_TITLE)
        val content = message?.data?.getString(KEY_CONTENT)
        val pushType = message?.data?.getString(KEY_PUSH_TYPE)
        val event = message?.data?.getString(KEY_EVENT)
        val imageUrl = message?.data?.getString(KEY_IMAGE_URL) ?: ""
        val url = message?.data?.getString(KEY_URL)
        // The millisecond time truncated to Int keeps its low 32 bits. It serves as both the
        // notification id and the PendingIntent request code, so messages in different
        // milliseconds get separate notifications and intents.
        val id = Calendar.getInstance().timeInMillis.toInt()

        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra(KEY_EVENT, event)
            putExtra(KEY_PUSH_TYPE, pushType)
            putExtra(KEY_TITLE, title)
            putExtra(KEY_CONTENT, content)
            putExtra(KEY_URL, url)
            putExtra(KEY_IMAGE_URL, imageUrl)

            // When the notification is tapped, activities above an existing MainActivity in the
            // task are removed.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(baseContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher_round)
            .setColor(resources.getColor(R.color.colorPrimary))
            .setContentTitle(title)
            .setContentText(content)
            .setExtras(message?.data)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        // With an image URL, the notification appears only once a Glide callback runs; without
        // one, it is posted immediately.
        if (imageUrl.isNotEmpty()) {

            try {
                Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            try {
                                // Passing null to bigLargeIcon hides the large icon in the
                                // expanded view, so the picture appears once there while the
                                // collapsed view shows it as the large icon.
                                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(resource).setBigContentTitle(title).setSummaryText(content).bigLargeIcon(null))
                                builder.setLargeIcon(resource)
                                sendNotificationNext(this@CommonFirebaseMessagingService, channelId, id, builder)
                            } catch (e: Exception) {
                                Timber.e("11 test error: ${e.message}")
                            }
                        }

                        // Runs when Glide clears the target. It reloads the URL synchronously with
                        // submit().get() and falls back to text style on any error. Posting reuses
                        // the same id, which replaces any notification already shown under it.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            try {
                                val bm = Glide.with(this@CommonFirebaseMessagingService).asBitmap().load(imageUrl).submit().get()
                                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bm).setBigContentTitle(title).setSummaryText(content).bigLargeIcon(null))
                                builder.setLargeIcon(bm)
                                sendNotificationNext(this@CommonFirebaseMessagingService, channelId, id, builder)
                            } catch (e: Exception) {
                                builder.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).setSummaryText(content))
                                sendNotificationNext(this@CommonFirebaseMessagingService, channelId, id, builder)
                            }
                        }

                        // An image that fails to load leaves the notification in text style.
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            builder.setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).setSummaryText(content))
                            sendNotificationNext(this@CommonFirebaseMessagingService, channelId, id, builder)
                        }
                    })
            } catch (e: Exception) {
                // Only exceptions thrown while starting the Glide request are caught here; each
                // callback handles its own errors.
                Timber.e("22 test error: ${e.message}")
            }
        } else sendNotificationNext(this, channelId, id, builder)
    }

    private fun sendNotificationNext(service: CommonFirebaseMessagingService, channelId: String, id: Int, builder: NotificationCompat.Builder) {
        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // From API 26 a notification needs a channel. The channel's id string is also used as its
        // visible name, and the channel is created again before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(
                channelId,
                service.getString(R.string.default_notification_channel_id),
                NotificationManager.IMPORTANCE_DEFAULT
            ))
        }
        notificationManager.notify(id, builder.build())
    }

    /**
     * Broadcasts the current push count with the package name and a class name for launchers that
     * handle this badge action. Any exception is logged and the badge is left as it was.
     */
    fun updateIconBadge(context: Context) {
        try {
            with (Intent("android.intent.action.BADGE_COUNT_UPDATE")) {
                putExtra("badge_count", app?.pref?.pushCount as Serializable?)
                putExtra("badge_count_package_name", "io.lorlefen.mobile")
                putExtra("badge_count_class_name", "io.lorlefen.mobile.ui.IntroActivity")
                context.sendBroadcast(this)
            }
        } catch (e: Exception) {
            Timber.e("33 test error: ${e.message}")
        }
    }
}
