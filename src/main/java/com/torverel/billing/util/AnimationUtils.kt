package com.torverel.billing.util

import android.view.View

object AnimationUtils {
    @JvmStatic
    fun fadeInView(view: View) {
        // The view is shown at alpha 0 first, then fades in over 200 ms.
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate()
            .alpha(1f)
            .setDuration(200)
            .withEndAction{
                view.visibility = View.VISIBLE
            }
            .start()
    }
}
