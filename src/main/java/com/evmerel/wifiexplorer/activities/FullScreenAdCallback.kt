/*
 * Logs a click or impression event tagged with the given ad name when a full-screen ad reports
 * one, then hands the event on to the base callback.
 */
package com.evmerel.wifiexplorer.activities

import com.google.android.gms.ads.FullScreenContentCallback
import analytics.AdEventLogger
import app.util.AppConfig

class FullScreenAdCallback(private val adName: String) : FullScreenContentCallback() {
    override fun onAdClicked() {
        AdEventLogger.instance.log(AppConfig.interClickEvent, this.adName)
        super.onAdClicked()
    }

    override fun onAdImpression() {
        AdEventLogger.instance.log(AppConfig.interImpEvent, this.adName)
        super.onAdImpression()
    }
}
