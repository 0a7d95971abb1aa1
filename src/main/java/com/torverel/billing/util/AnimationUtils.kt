package com.torverel.billing.util

import android.view.View

object AnimationUtils {
    @JvmStatic
    fun fadeInView(view: View) {
        // Visibility becomes VISIBLE only after the 200 ms alpha fade ends.
        view.animate()
            .alpha(1f)
            .setDuration(200)
            .withEndAction{
                view.visibility = View.VISIBLE
            }
            .start()
    }
}
