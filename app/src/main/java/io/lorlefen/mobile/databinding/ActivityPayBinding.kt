/*
 * Inflates the payment screen layout and keeps its LinearLayout root, the store and price text
 * views and the Done button, which the pay screen fills and listens on.
 */
package io.lorlefen.mobile.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import io.lorlefen.mobile.R

/**
 * View binding of res/layout/activity_pay.xml, as Android's build would generate it.
 */
class ActivityPayBinding private constructor(
    val root: LinearLayout,
    val tvStore: TextView,
    val tvPrice: TextView,
    val btnDone: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityPayBinding {
            // No parent is given, so the views stay detached until the activity sets root as its
            // content.
            val root = inflater.inflate(R.layout.activity_pay, null, false) as LinearLayout
            return ActivityPayBinding(
                root, root.findViewById(R.id.tv_store), root.findViewById(R.id.tv_price), root.findViewById(R.id.btn_done)
            )
        }
    }
}
