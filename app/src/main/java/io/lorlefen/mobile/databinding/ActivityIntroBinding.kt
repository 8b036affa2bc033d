/*
 * Inflates the intro layout and keeps its root ConstraintLayout and the img view, each found once
 * by id, so the screen reaches them without further lookups.
 */
package io.lorlefen.mobile.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import io.lorlefen.mobile.R

/**
 * View binding of res/layout/activity_intro.xml, as Android's build would generate it.
 */
class ActivityIntroBinding private constructor(
    val root: ConstraintLayout,
    val img: ImageView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityIntroBinding {
            // No parent is given, so root stays detached until the activity sets it as its
            // content.
            val root = inflater.inflate(R.layout.activity_intro, null, false) as ConstraintLayout
            return ActivityIntroBinding(root, root.findViewById(R.id.img))
        }
    }
}
