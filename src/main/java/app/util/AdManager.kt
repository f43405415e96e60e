/*
 * Decides for each screen whether to show a Google Mobile Ads banner, a medium rectangle or an
 * interstitial, or the app's own promotion banner instead, using shared-preference flags and the
 * in-memory adsEnabled switch. The promotion flag "isStatusChanged" is checked first. Otherwise an
 * ad loads only when IS_FROM_PLAY_STORE is true, REMOVE_ADS_KEY is false and adsEnabled is true.
 * At most one preloaded interstitial is held: loadInterstitial fills it and attaches callbacks
 * through setFullScreenCallback, showInterstitial displays it, and once it shows the field is
 * cleared and a new load starts. Clicks and impressions are logged with the caller's screen name.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView

import analytics.AdEventLogger
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.evmerel.wifiexplorer.R

/**
 * A singleton, so its two fields live for the process and are shared by every screen that calls
 * in.
 */
object AdManager {
    /**
     * Null means no interstitial is ready. loadInterstitial does nothing while this holds an ad,
     * so it has to be cleared after a show before another ad can load.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Starts false, so no ad of any kind loads until setAdsEnabled(true) is called. The promotion
     * banner path does not read this flag.
     */
    private var adsEnabled: Boolean = false

    /**
     * The load callbacks also call this, with null when a load fails.
     */
    fun setInterstitialAd(ad: InterstitialAd?) {
        interstitialAd = ad
    }

    fun showBanner(context: Context, adContainer: ViewGroup?, screenName: String): Unit = with(context) {
        val showStatusToggle =
            AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)
        // This flag overrides every ad condition below, including REMOVE_ADS_KEY and adsEnabled.
        if (showStatusToggle) {
            // Show the app's own promotion banner instead of an ad, in place of any earlier one
            val demoBanner = LayoutInflater.from(this).inflate(R.layout.layout_demo_banner, adContainer, false)
            adContainer?.removeAllViews()
            adContainer?.addView(demoBanner)
            setDataToDemoBanner(this, demoBanner)
            adContainer?.visibility = View.VISIBLE
        } else {
            val isFromPlayStore =
                AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
            // When this is false, the container is left exactly as it was: same visibility, same
            // children.
            if (isFromPlayStore) {
                val removeAds =
                    AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
                // Only visibility changes here. Any ad view already in the container stays
                // attached.
                if (removeAds || !adsEnabled) {
                    adContainer?.visibility = View.GONE
                } else if (adContainer != null && adContainer.childCount == 0) {
                    val adView = AdView(this).apply {
                        // Fits the banner to the full screen width, measured in dp.
                        this.adSize = getAdaptiveBannerSize(context)
                        this.adUnitId = "BANNER_AD_UNIT_ID"
                    }
                    adContainer.removeAllViews()
                    adContainer.addView(adView)
                    adContainer.visibility = View.VISIBLE
                    val request: AdRequest = AdRequest.Builder().build()
                    adView.loadAd(request)
                    adView.adListener = object : AdListener() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            // An empty container passes the childCount check above, so the next
                            // showBanner call retries.
                            adContainer.removeAllViews()
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            AdEventLogger.instance.log(AppConfig.bannerClickEvent, screenName)
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                            AdEventLogger.instance.log(AppConfig.bannerImpEvent, screenName)
                        }

                        override fun onAdLoaded() {
                            // Read again because the preference or adsEnabled may have changed
                            // while the request was in flight. In that case the loaded ad stays
                            // hidden.
                            val removeAds = AppPref.getInstance().sharedPreferences.getBoolean(
                                "REMOVE_ADS_KEY",
                                false
                            )
                            if (removeAds || !adsEnabled) {
                                adContainer.visibility = View.GONE
                            } else {
                                adContainer?.visibility = View.VISIBLE
                                super.onAdLoaded()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the cached ad only under the same three ad conditions. With nothing cached the call
     * does nothing and does not start a load.
     */
    fun showInterstitial(activity: Activity): Unit = with(activity) {
        val isFromPlayStore =
            AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        if (isFromPlayStore) {
            val removeAds =
                AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!removeAds && adsEnabled) {
                interstitialAd?.show(this)
            }
        }
    }

    /**
     * Uses the same gating as showBanner but with a fixed 300x250 medium rectangle. Unlike
     * showBanner, the container is made visible only in onAdLoaded.
     */
    fun showMediumBanner(activity: Context, adContainer: ViewGroup?, context: Context, screenName: String): Unit = with(activity) {
        val showStatusToggle =
            AppPref.getInstance().sharedPreferences.getBoolean("isStatusChanged", false)
        if (showStatusToggle) {
            // Show the app's own promotion banner instead of an ad, in place of any earlier one
            val demoBanner = LayoutInflater.from(this)
                .inflate(R.layout.layout_demo_banner, adContainer, false)
            adContainer?.removeAllViews()
            adContainer?.addView(demoBanner)
            setDataToDemoBanner(this, demoBanner)
            adContainer?.visibility = View.VISIBLE
        } else {
            val isFromPlayStore =
                AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
            if (isFromPlayStore) {
                val removeAds =
                    AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
                if (removeAds || !adsEnabled) {
                    adContainer?.visibility = View.GONE
                } else if (adContainer != null && adContainer.childCount == 0) {
                    val adView = AdView(this).apply {
                        this.adSize = AdSize.MEDIUM_RECTANGLE
                        this.adUnitId = "RECT_BANNER_AD_UNIT_ID"
                    }
                    adContainer.removeAllViews()
                    adContainer.addView(adView)
                    val request: AdRequest = AdRequest.Builder().build()
                    adView.loadAd(request)
                    adView.adListener = object : AdListener() {
                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            super.onAdFailedToLoad(loadAdError)
                            // Leaving the container empty lets the next showMediumBanner call
                            // pass the childCount check and try again.
                            adContainer.removeAllViews()
                        }

                        override fun onAdLoaded() {
                            val removeAds = AppPref.getInstance().sharedPreferences.getBoolean(
                                "REMOVE_ADS_KEY",
                                false
                            )
                            // The same late re-check as the standard banner: if the ad became
                            // unwanted during loading, the container is hidden.
                            if (removeAds || !adsEnabled) {
                                adContainer.visibility = View.GONE
                            } else {
                                adContainer?.visibility = View.VISIBLE
                                super.onAdLoaded()
                            }
                        }

                        override fun onAdClicked() {
                            super.onAdClicked()
                            AdEventLogger.instance.log(
                                AppConfig.rectBannerClickEvent,
                                screenName
                            )
                        }

                        override fun onAdImpression() {
                            super.onAdImpression()
                            AdEventLogger.instance.log(AppConfig.rectBannerImpEvent, screenName)
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts the pixel width to dp for the SDK. For example, widthPixels 1080 at density 2.625
     * gives 411.43, which truncates to 411.
     */
    private fun getAdaptiveBannerSize(context: Context): AdSize {
        val display = context.resources.displayMetrics
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            context,
            (display.widthPixels / display.density).toInt()
        )
    }

    fun getAdsEnabled(): Boolean {
        return adsEnabled
    }

    /**
     * Preloads a single interstitial under the same three conditions as the banners. The early
     * return while an ad is cached keeps at most one held. A failed load stores null, so the next
     * call tries again.
     */
    fun loadInterstitial(context: Context, screenName: String): Unit = with(context) {
        val isFromPlayStore =
            AppPref.getInstance().sharedPreferences.getBoolean("IS_FROM_PLAY_STORE", false)
        if (isFromPlayStore) {
            val removeAds =
                AppPref.getInstance().sharedPreferences.getBoolean("REMOVE_ADS_KEY", false)
            if (!removeAds && adsEnabled) {
                if (interstitialAd != null) {
                    return
                }
                val adRequest = AdRequest.Builder().build()
                InterstitialAd.load(
                    this,
                    "INTERSTITIAL_AD_UNIT_ID",
                    adRequest,
                    object : InterstitialAdLoadCallback() {
                        override fun onAdLoaded(interstitialAd: InterstitialAd) {
                            setInterstitialAd(interstitialAd)
                            // Attaches the callbacks as soon as the ad is cached, so they are in
                            // place before any show. Here the receiver is the Context from
                            // with(context).
                            setFullScreenCallback(screenName)
                        }

                        override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                            setInterstitialAd(null)
                        }
                    })

            }
        }

    }


    /**
     * Any exception from startActivity is swallowed.
     */
    private fun openPlayStoreUrl(context: Context, url: String) {
        // An empty URL is skipped without starting an activity.
        if (!TextUtils.isEmpty(url)) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                context.startActivity(intent)
            } catch (e: Exception) {
                // No activity can open the link; ignore
            }
        }
    }

    /**
     * Declared as an extension on Context so that the receiver can be passed to loadInterstitial
     * once the ad shows. It acts on whichever interstitial is in the field when called.
     */
    fun Context.setFullScreenCallback(screenName: String) {
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // AppConfig.shownFlag is true only from a successful show until dismissal.
                AppConfig.shownFlag = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                AppConfig.shownFlag = false
            }

            override fun onAdShowedFullScreenContent() {
                AppConfig.shownFlag = true
                // The field must be cleared before the reload, because loadInterstitial returns
                // early while it is non-null.
                interstitialAd = null
                loadInterstitial(this@setFullScreenCallback, screenName)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                AdEventLogger.instance.log(AppConfig.interClickEvent, screenName)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                AdEventLogger.instance.log(AppConfig.interImpEvent, screenName)
            }
        }
    }

    /**
     * Takes effect on later calls and on banners still loading, since their onAdLoaded re-reads
     * this flag.
     */
    fun setAdsEnabled(enabled: Boolean) {
        adsEnabled = enabled
    }


    /**
     * Fills the promotion banner from the cached JSON parsed into AdDataResponse. Its changeStatus
     * section supplies the logo, description, button text and store URL.
     */
    private fun setDataToDemoBanner(context: Context, view: View) {
        val rlMain = view.findViewById<RelativeLayout>(R.id.rlMain)
        val ivMainLogo = view.findViewById<ImageView>(R.id.ivLogo)
        val tvDescription = view.findViewById<AppCompatTextView>(R.id.tvDescription)
        val tvName = view.findViewById<AppCompatTextView>(R.id.tvName)
        val tvNavigate = view.findViewById<AppCompatTextView>(R.id.tvNavigate)

        val cachedJson = readCacheFile(context)
        val adDataResponse: AdDataResponse = Gson().fromJson(cachedJson, AdDataResponse::class.java)
        val adConfig = adDataResponse.changeStatus

        try {
            // If loading the logo fails, the error is printed and the text fields are still
            // filled.
            Glide.with(context).load(adConfig?.appLogo).into(ivMainLogo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        tvDescription.text = adConfig?.description

        // Button text may hold "name##action"
        val buttonTextParts =
            adConfig?.buttonText?.split("##")?.dropLastWhile { it.isEmpty() }
                ?.toTypedArray()
        if (buttonTextParts != null && buttonTextParts.size == 2) {
            tvName.text = buttonTextParts[0]
            tvNavigate.text = buttonTextParts[1]
        } else {
            tvNavigate.text = adConfig?.buttonText
        }
        // The whole root layout is clickable, and the click handler keeps the response parsed
        // above.
        rlMain.setOnClickListener {
            onDemoBannerClicked(adDataResponse, context, it)
        }
    }

    private fun onDemoBannerClicked(adDataResponse: AdDataResponse, context: Context, v: View) {
        // If changeStatus or its URL is null, the click does nothing.
        adDataResponse.changeStatus?.playStoreUrl?.let {
            openPlayStoreUrl(context, it)
        }
    }
}
