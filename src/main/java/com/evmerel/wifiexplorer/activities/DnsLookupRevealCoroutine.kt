package com.evmerel.wifiexplorer.activities

import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import app.ids.ViewIds

/**
 * Reveals DNS lookup result views by stopping the loading animation and showing the results.
 */
fun revealResults(activity: DNSLookupActivity) {
    // Handler() binds to the calling thread's looper, so this must be called from a looper thread
    // such as the main one. The views change after 100 ms.
    Handler().postDelayed({ showResultViews(activity) }, 100)
}

private fun showResultViews(activity: DNSLookupActivity) {
    activity.findViewById<LottieAnimationView>(ViewIds.loadingAnimation).visibility = View.GONE
    activity.findViewById<AppCompatImageView>(ViewIds.resultIcon)?.visibility = View.VISIBLE
    activity.findViewById<AppCompatImageView>(ViewIds.secondaryResultIcon)?.visibility = View.VISIBLE
}
