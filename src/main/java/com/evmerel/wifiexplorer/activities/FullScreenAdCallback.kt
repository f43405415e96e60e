package com.evmerel.wifiexplorer.activities

import com.google.android.gms.ads.FullScreenContentCallback
import o2.AdEventLogger
import app.util.AppConfig

/**
 * Logs interstitial clicks and impressions, tagged with the given name.
 */
class FullScreenAdCallback(private val adName: String) : FullScreenContentCallback() {
    override fun onAdClicked() {
        AdEventLogger.logEvent(AppConfig.getInterClickEvent(), this.adName)
        super.onAdClicked()
    }

    override fun onAdImpression() {
        AdEventLogger.logEvent(AppConfig.getInterImpEvent(), this.adName)
        super.onAdImpression()
    }
}
