/*
 * Inflates the main layout and keeps its views: the top FrameLayout, the splash image and its
 * text, the swipe-refresh container and the WebView. The main screen reads them all through this
 * one object.
 */
package io.lorlefen.mobile.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import io.lorlefen.mobile.R

/**
 * View binding of res/layout/activity_main.xml, as Android's build would generate it.
 */
class ActivityMainBinding private constructor(
    val root: FrameLayout,
    val baseLayout: FrameLayout,
    val img: ImageView,
    val subText: TextView,
    val refreshLayout: SwipeRefreshLayout,
    val webView: WebView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as FrameLayout
            // root is passed twice because the layout's top FrameLayout is itself the base layout,
            // so root and baseLayout are one object.
            return ActivityMainBinding(
                root, root, root.findViewById(R.id.img), root.findViewById(R.id.sub_text),
                root.findViewById(R.id.refresh_layout), root.findViewById(R.id.web_view)
            )
        }
    }
}
