package io.lorlefen.mobile._utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * One stable UUID for the device: made from ANDROID_ID, or at random where there is none, and kept
 * in its own preferences file so every later factory returns the same one.
 */
class DeviceUuidFactory(context: Context) {
    val deviceUuid: UUID?

    init {
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        val stored = prefs.getString("device_id", null)
        deviceUuid = if (stored != null) {
            UUID.fromString(stored)
        } else {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            val uuid = androidId?.let { UUID.nameUUIDFromBytes(it.toByteArray(Charsets.UTF_8)) } ?: UUID.randomUUID()
            prefs.edit().putString("device_id", uuid.toString()).apply()
            uuid
        }
    }
}
