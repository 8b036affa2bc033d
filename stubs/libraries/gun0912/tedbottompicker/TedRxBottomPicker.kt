/*
 * Stand-in for gun0912's TedBottomPicker (gun0912.tedbottompicker.TedRxBottomPicker), which no
 * registry here serves: asks the device's image picker for images and emits their URIs, at most
 * setSelectMaxCount of them, and an empty list when none is picked. The device's picker draws its
 * own buttons and tiles.
 */
package gun0912.tedbottompicker

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.reactivex.Single

object TedRxBottomPicker {
    @JvmStatic
    fun with(activity: ComponentActivity) = Builder(activity)

    class Builder(private val activity: ComponentActivity) {
        private var selectMaxCount = Int.MAX_VALUE

        fun setCompleteButtonText(text: String) = this

        fun setEmptySelectionText(text: String) = this

        fun setSelectMaxCount(count: Int) = apply { selectMaxCount = count }

        fun showCameraTile(show: Boolean) = this

        fun showMultiImage(): Single<List<Uri>> = Single.create { emitter ->
            var launcher: ActivityResultLauncher<String>? = null
            launcher = activity.activityResultRegistry.register(
                "TedRxBottomPicker", ActivityResultContracts.GetMultipleContents()
            ) { uris ->
                launcher?.unregister()
                emitter.onSuccess(uris.take(selectMaxCount))
            }
            launcher.launch("image/*")
        }
    }
}
