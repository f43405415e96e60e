/*
 * Runs the splash screen: it swaps the logo for a motion layout, plays its transition, then loads
 * an interstitial ad and starts a countdown. The ad loading, the ad failing plus three seconds, or
 * the countdown ending leads to a permission check and then to navigation. Navigation happens only
 * once because of hasNavigated. A denied permission leads to a rationale dialog, which can request
 * again, open app settings or move on. Until canExit is set, stopping the activity or pressing
 * back ends the whole process.
 */
package com.evmerel.wifiexplorer.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.airbnb.lottie.LottieAnimationView
import com.common.module.storage.AppPref
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.evmerel.wifiexplorer.R
import base.BaseActivity
import kotlin.system.exitProcess
import callback.ActivityCallback
import app.util.AdManager
import app.util.NetworkUtils
import app.util.dismissDialog
import app.util.hasAllPermissions
import app.util.requestPermissions
import app.util.shouldShowRationale
import app.util.showPermissionDialog

@SuppressLint("CustomSplashScreen")
class SplashActivity : BaseActivity(), ActivityCallback {

    /**
     * Length of the countdown in milliseconds, set by computeAdDelay just before the timer is
     * built; it is zero until then.
     */
    private var adDelayMillis = 0
    private var countDownTimer: CountDownTimer? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * Set by the first navigateNext call, so later calls from the timer, the ad callbacks or the
     * dialogs do nothing.
     */
    private var hasNavigated = false
    /**
     * While false, onStop and onBackPressed kill the process. It turns true on navigation or when
     * the user is sent to app settings.
     */
    private var canExit = false
    /**
     * Set once and never cleared, so checkPermissionsAndProceed asks only once; later results
     * arrive through onRequestPermissionsResult.
     */
    private var isPermissionRequested = false

    override fun getLayoutId(): Int = R.layout.activity_splash
    override fun getPresenter(): ActivityCallback = this

    fun getDelay(): Int = adDelayMillis

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActive(false)

        // Users who removed ads or have a pending purchase navigate at once. The code below still
        // runs init, and hasNavigated stops any second navigation.
        if (AppPref.getInstance().getPref("REMOVE_ADS_KEY", false)) {
            proceedToNext()
        } else if (AppPref.getInstance().getPref("IS_PURCHASE_PENDING", false)) {
            proceedToNext()
        }

        // Stored here and read back by computeAdDelay and navigateNext.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", NetworkUtils.isInstalledFromPlayStore(this))
        if (NetworkUtils.isInternetConnected(this)) {
            // When online with ads disabled and not removed, init is skipped here; onComplete is
            // then the path that starts it.
            if (AdManager.getAdsEnabled() || AppPref.getInstance().getPref("REMOVE_ADS_KEY", false)) {
                init()
            }
        } else {
            init()
        }
    }

    override fun onComplete() {
        init()
    }

    private fun init() {
        updateSplashViews()
        // The transition starts 100 ms after the views are swapped, posted on the main looper.
        Handler(Looper.getMainLooper()).postDelayed({
            startSplashAnimation(this)
        }, 100)
    }

    private fun updateSplashViews() {
        findViewById<LottieAnimationView>(R.id.splashLogoView)?.visibility = View.GONE
        findViewById<MotionLayout>(R.id.motionSplash)?.visibility = View.VISIBLE
    }

    private fun startSplashAnimation(activity: SplashActivity) {
        findViewById<MotionLayout>(R.id.motionSplash)?.transitionToEnd()
        if (findViewById<MotionLayout>(R.id.motionSplash) != null) {
            findViewById<MotionLayout>(R.id.motionSplash).setTransitionListener(object : MotionLayout.TransitionListener {
                override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}
                override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}
                override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
                override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                    // The ad, the timer and the version text are only set up when the layout has
                    // the version view.
                    val isVersionTextView = findViewById<TextView>(R.id.txv_version) != null
                    if (isVersionTextView) {
                        BaseActivity.setActive(false)
                        setVersionText()
                        // Loading is asynchronous; its callbacks cancel whatever timer exists when
                        // they fire.
                        loadInterstitialAd()
                        computeAdDelay()
                        // The activity parameter is passed because inside this listener object,
                        // this refers to the listener.
                        countDownTimer = SplashCountDownTimer(activity, activity.getDelay().toLong())
                        countDownTimer!!.start()
                    }
                }
            })
        }
    }

    private fun setVersionText() {
        findViewById<TextView>(R.id.txv_version)?.text =
            getString(R.string.version) + "1.0.5"
    }

    private fun loadInterstitialAd() {
        // With ads disabled nothing loads, so the countdown alone moves the splash on.
        if (AdManager.getAdsEnabled()) {
            val adRequest = AdRequest.Builder().build()
            InterstitialAd.load(this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                adRequest,
                object : InterstitialAdLoadCallback() {
                    // On failure the timer is stopped and the splash waits a fixed 3 s instead of
                    // the full countdown.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        interstitialAd = null
                        cancelTimer()
                        Handler(Looper.getMainLooper()).postDelayed({
                            cancelTimer()
                            checkPermissionsAndProceed()
                        }, 3000)
                    }

                    override fun onAdLoaded(loadedAd: InterstitialAd) {
                        interstitialAd = loadedAd
                        cancelTimer()
                        // interstitialAd is already assigned above, so navigateNext can show it.
                        checkPermissionsAndProceed()
                        setAdCallback(javaClass.simpleName)
                    }
                })
        }
    }

    private fun setAdCallback(className: String) {
        interstitialAd?.fullScreenContentCallback =
            FullScreenAdCallback(className)
    }

    private fun checkPermissionsAndProceed() {
        if (isPermissionRequested) return
        // An empty permission list skips straight to navigation.
        if (getPermissions().isNotEmpty()) {
            if (hasAllPermissions(this@SplashActivity, getPermissions())) {
                navigateNext()
            } else {
                isPermissionRequested = true
                dismissDialog()
                requestPermissions(this, getPermissions(), getRequestCode())
            }
        } else {
            navigateNext()
        }
    }

    private fun computeAdDelay() {
        val removeAds: Boolean = AppPref.getInstance().getPref("REMOVE_ADS_KEY", false)
        // Example: a Play Store install that is online with ads kept gets 15000 ms; removing ads,
        // being offline or a non-Play Store install each drop it to 3000 ms.
        adDelayMillis = if (removeAds) 3000 else 15000
        if (!NetworkUtils.isInternetConnected(this)) {
            adDelayMillis = 3000
        }

        if (!AppPref.getInstance().getPref("IS_FROM_PLAY_STORE", false)) {
            adDelayMillis = 3000
        }
    }

    private fun navigateNext() {

        if (!hasNavigated) {
            hasNavigated = true

            val isConnected =  NetworkUtils.isInternetConnected(this)
            // DemoActivity opens only when offline and isStatusChanged is true; every other case
            // goes to MainActivity.
            if (!isConnected && AppPref.getInstance().getPref("isStatusChanged", false)
            ) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            } else {
                launchActivity(Intent(this, MainActivity::class.java))
            }

            // The interstitial is shown only for Play Store installs, after the next activity has
            // been launched; if no ad has loaded, nothing shows.
            if (AppPref.getInstance().getPref("IS_FROM_PLAY_STORE", false)) {
                interstitialAd?.show(this)
            }
            // This must be set before finish so that the coming onStop does not kill the process.
            canExit = true
            finish()
        }
    }

    private fun proceedToNext() {
        navigateNext()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == getRequestCode()) {
            val grantedPermissions = ArrayList<String>()
            // grantResults and permissions share indexes, so each granted result maps to its
            // permission name.
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                }
            }
            // A cancelled request gives empty results, which count as not granted, so the
            // rationale offers to ask again or to go on.
            if (grantResults.isNotEmpty() && grantedPermissions.size == grantResults.size) {
                // All granted
                proceedToNext()
            } else {
                // Not all granted
                val title: String = getString(R.string.contact_permission_msg)
                val message: String = getString(R.string.allow_read_phone_state_permission_text_2)
                showPermissionRationale(requestCode, title, message)
            }
        }
    }

    private fun showPermissionRationale(requestCode: Int, title: String, message: String) {
        dismissDialog()
        showPermissionDialog(
            this@SplashActivity,
            title,
            message,
            { _ -> onRationalePositive(requestCode) },
            { _ -> onRationaleNegative() }
        )
    }

    private fun onRationaleNegative() {
        proceedToNext()
    }

    private fun onRationalePositive(requestCode: Int) {
        // If shouldShowRationale returns false after a denial, the system dialog will not appear
        // again, so the user is sent to app settings. The return from settings comes back through
        // onActivityResult with the same request code, and canExit keeps the trip from killing the
        // process.
        if (!shouldShowRationale(this, getPermissions())) {
            NetworkUtils.openAppSettings(this, requestCode)
            canExit = true
        } else {
            // Otherwise the permissions are asked for again, and the answer comes back to
            // onRequestPermissionsResult.
            requestPermissions(this, getPermissions(), requestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == getRequestCode()) {
            // Checks again after coming back from settings; a grant goes on, anything less shows
            // the rationale again.
            if (hasAllPermissions(this, getPermissions())) {
                proceedToNext()
            } else {
                val title = getString(R.string.contact_permission_msg)
                val message = getString(R.string.allow_read_phone_state_permission_text_2)
                showPermissionRationale(requestCode, title, message)
            }
        }
    }

    private fun cancelTimer() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onBackPressed() {
        // Before navigation, back ends the whole app instead of only closing the splash.
        if (!canExit) {
            exitApp()
        }
        super.onBackPressed()
    }

    override fun onStop() {
        // Any stop before navigation, such as leaving for the home screen, also ends the process.
        if (!canExit) {
            exitApp()
        }
        super.onStop()
    }

    private fun exitApp() {
        // The task goes to the background and the activity finishes before the process is killed.
        moveTaskToBack(true)
        finish()
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Ticks once a second but ignores them; only onFinish acts, calling the outer activity's
     * private permission check, which a nested class may reach.
     */
    class SplashCountDownTimer(private val activity: SplashActivity, millisInFuture: Long) :
        CountDownTimer(millisInFuture, 1000) {
        override fun onFinish() {
            activity.checkPermissionsAndProceed()
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }
}
