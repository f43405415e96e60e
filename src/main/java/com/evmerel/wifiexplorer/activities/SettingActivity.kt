/*
 * Builds and runs the settings screen. init reads the shared-preference flags REMOVE_ADS_KEY,
 * IS_FROM_PLAY_STORE and EEA_USER to decide which rows stay visible, then shows a banner, preloads
 * an interstitial and sends every row's taps to onClick. onClick dispatches on the tapped view's
 * id, and most actions that need the network check connectivity first. onComplete re-reads the
 * same flags after the activity's callback fires, hiding ad and purchase rows once ads are removed
 * and prompting about any pending purchase.
 */
package com.evmerel.wifiexplorer.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.activity.PrivacyPolicyActivity
import com.common.module.storage.AppPref
import consent.ConsentForm
import com.evmerel.wifiexplorer.R
import app.ids.ViewIds
import base.BaseActivity
import callback.ActivityCallback
import app.util.AdManager
import app.util.NetworkUtils
import app.util.showBuyAdFreeDialog
import app.util.showInternetConnectionDialog
import app.util.showPendingBuyDialog
import app.util.showRateUsDialog
import app.util.showUpdateCheckDialog

class SettingActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.activity_settings

    /**
     * The interstitial loaded in init is requested only after the default back handling has run.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        AdManager.showInterstitial(this)
    }

    /**
     * The activity serves as its own ActivityCallback, so the onComplete defined below is the
     * callback implementation it supplies.
     */
    override fun getPresenter(): ActivityCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * A null view, or an id not matched below, falls through the when and does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.llConsent -> handleConsent()
            R.id.llPrivacy -> handlePrivacy()
            R.id.llLicenses -> openLicenses()
            R.id.llCheckUpdate ->{
                showUpdateCheckDialog(this);
            }
            R.id.llRateApp -> showRateUsDialog(this, onRateNow=::onRateClick)

            // The purchase dialog opens only when online; otherwise the user gets the connection
            // dialog instead.
            R.id.llInApp -> if (NetworkUtils.isInternetConnected(this)) {
               showBuyAdFreeDialog(this, ::onBuyClick)
            } else showInternetConnectionDialog(this)

            R.id.llShareApp -> {
                val text: String = getString(R.string.share_app_message)
                NetworkUtils.shareApp(this, text)
            }

            // The toolbar end icon is set to a back arrow in init, so tapping it goes through
            // onBackPressed and its interstitial.
            R.id.ivEnd -> onBackPressed()
        } // end when
    } // end onClick


    /**
     * Offline taps show the connection dialog. If ads are already removed, the form is skipped and
     * the consent row is hidden instead.
     */
    private fun handleConsent() {
        if (NetworkUtils.isInternetConnected(this)) {
            val removeAds = AppPref.getInstance().sharedPreferences
                .getBoolean("REMOVE_ADS_KEY", false)
            if (!removeAds) {
                showConsentForm()
            } else {
                findViewById<LinearLayout>(ViewIds.llConsent).visibility = View.GONE
            }
        } else {
            showInternetConnectionDialog(this)
        }
    }

    private fun showConsentForm() {
        // The callback receives whether the form was actually shown. When it is false, the user
        // gets a message instead.
        ConsentForm.show(this) { shown ->
            if (!shown) showMessage(getString(R.string.consent_form_unavailable), false)
        }
    }

    private fun handlePrivacy() {
        if (NetworkUtils.isInternetConnected(this)) openPrivacyPolicy()
        else showInternetConnectionDialog(this)
    }

    private fun openLicenses() {
        launchActivity(Intent(this, LicenseDetailActivity::class.java))
    }


    private fun init() {
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatTextView?>(ViewIds.tvToolbarTitle)?.text = getString(R.string.settings)
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setImageResource(R.drawable.ic_back)

        val isRemoveAds = AppPref.getInstance().sharedPreferences.getBoolean(
            "REMOVE_ADS_KEY", false
        )
        val isFromPlayStore = AppPref.getInstance().sharedPreferences.getBoolean(
            "IS_FROM_PLAY_STORE", false
        )
        // Consent and ad-free rows are only offered for Play Store installs that still show ads
        if (isRemoveAds || !isFromPlayStore) {
            findViewById<LinearLayout?>(ViewIds.llConsent)?.visibility = View.GONE
            findViewById<LinearLayout?>(ViewIds.llInApp)?.visibility = View.GONE
        }

        // The EEA check runs independently of the rule above, so the consent row stays only for
        // EEA Play Store installs that still show ads. Example: a Play Store install with ads and
        // EEA_USER false keeps the in-app row but loses the consent row.
        val isEEA =
            AppPref.getInstance().sharedPreferences.getBoolean("EEA_USER", false)
        if (!isEEA) {
            findViewById<LinearLayout?>(ViewIds.llConsent)?.visibility = View.GONE
        }

        // The container lookup is nullable, and the class's simple name is passed as the tag for
        // both ad calls.
        val bannerContainer = findViewById<RelativeLayout?>(ViewIds.rlAds)
        AdManager.showBanner(this, bannerContainer, SettingActivity::class.java.simpleName)
        AdManager.loadInterstitial(this, SettingActivity::class.java.simpleName)
        // Listeners are attached to hidden rows too, but a row set to GONE cannot receive taps.
        setClickListeners()
    } // end init

    /**
     * Re-reading the flag here lets a purchase that completes while this screen is open hide the
     * banner and consent row; otherwise the banner is shown again.
     */
    override fun onComplete() {
        val isRemoveAds = AppPref.getInstance().sharedPreferences.getBoolean(
            "REMOVE_ADS_KEY", false
        )
        if (isRemoveAds) {
            findViewById<RelativeLayout?>(ViewIds.rlAds)?.visibility = View.GONE
            findViewById<LinearLayout?>(ViewIds.llConsent)?.visibility = View.GONE
        } else {
            val bannerContainer = findViewById<RelativeLayout?>(ViewIds.rlAds)
            AdManager.showBanner(this, bannerContainer, SettingActivity::class.java.simpleName)
        }

        val isRemoveAds1 = AppPref.getInstance().sharedPreferences.getBoolean(
            "REMOVE_ADS_KEY", false
        )
        if (isRemoveAds1) {
            findViewById<LinearLayout?>(ViewIds.llInApp)?.visibility = View.GONE
        }

        val pending = AppPref.getInstance().sharedPreferences.getBoolean(
            "IS_PURCHASE_PENDING", false
        )
        // The pending dialog appears every time onComplete runs while IS_PURCHASE_PENDING remains
        // true.
        if (pending) {
            showPendingBuyDialog(this)

        }

    } // end onComplete

    /**
     * All eight views share this activity as their listener, and onClick dispatches on the view's
     * id.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView?>(ViewIds.ivEnd)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llCheckUpdate)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llLicenses)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llPrivacy)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llConsent)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llRateApp)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llShareApp)?.setOnClickListener(this)
        findViewById<LinearLayout?>(ViewIds.llInApp)?.setOnClickListener(this)
    } // end setClickListeners

    private fun openPrivacyPolicy() {
        // The policy address travels to PrivacyPolicyActivity under the "url" extra.
        val intent = Intent(this, PrivacyPolicyActivity::class.java)
           intent.putExtra("url", "http://policy.example:8081/consent/policy/Publisher")
          startActivity(intent)
    }

    /**
     * Takes a View so that it matches the onRateNow callback type that showRateUsDialog accepts.
     */
    private fun onRateClick(v: View) {
        NetworkUtils.rateApp(this)
    }
    private fun onBuyClick(v: View){
        purchaseRemoveAds()
    }
}
