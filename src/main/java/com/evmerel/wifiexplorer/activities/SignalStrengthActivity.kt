/*
 * Shows the current Wi-Fi connection's name, channel, frequency, link speed and RSSI, along with a
 * gauge driven by signal strength. onCreate runs init, which ends in startScanning; that method
 * gets the WifiManager, registers scanReceiver and requests a scan. Each scan-results broadcast
 * makes the receiver read the connection info and rewrite the views. The refresh button asks for
 * another scan so the receiver fires again, and the receiver stays registered until onDestroy.
 */
package com.evmerel.wifiexplorer.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils

import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.utils.speedometer.GpsSpeedometerView

import base.BaseActivity
import callback.ActivityCallback

import kotlin.math.abs

/**
 * Displays live Wi-Fi signal strength, channel and link-speed details.
 *
 * Listens for scan-result broadcasts and refreshes the UI accordingly.
 */
class SignalStrengthActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    /**
     * Assigned in startScanning before the receiver is registered, so both onReceive and the
     * refresh click can rely on it; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var wifiManager: WifiManager

    /**
     * Registered for both RSSI-changed and scan-results actions, but only the scan-results action
     * updates the views; a null intent throws at the !! below.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context?, intent: Intent?) {
            val action: String? = intent!!.action
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                val connectionInfo = wifiManager.connectionInfo
                findViewById<AppCompatTextView>(ViewIds.tvWifiName).text = connectionInfo.ssid

                // The name is read back from the view so it can be compared; when it matches the
                // unknown-SSID string, the active network's extraInfo replaces it, and with no
                // active network the unknown name stays.
                val ssid = findViewById<AppCompatTextView>(ViewIds.tvWifiName).text.toString()
                if (ssid.equals(getString(R.string.unknownssid), ignoreCase = true)) {
                    val connectivityManager =
                        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                    val activeNetworkInfo = connectivityManager.activeNetworkInfo
                    if (activeNetworkInfo != null) {
                        findViewById<AppCompatTextView>(ViewIds.tvWifiName).text =
                            activeNetworkInfo.extraInfo
                    }
                }
                // WifiInfo reports frequency in MHz and link speed in Mbps, which the labels below
                // assume.
                val frequency = connectionInfo.frequency
                val channel = NetworkUtils.getChannelFromFrequency(frequency)

                findViewById<AppCompatTextView>(ViewIds.tvChannel).text = " Channel : $channel"
                findViewById<AppCompatTextView>(ViewIds.tvFrequency).text = "Frequency : $frequency MHz"
                findViewById<AppCompatTextView>(ViewIds.tvLinkSpeed).text =
                    "LinkSpeed : ${connectionInfo.linkSpeed}  Mbps"

                // RSSI is a negative dBm value, so 100 minus its magnitude grows with signal
                // strength: -45 dBm gives 55 on the gauge, and -30 gives 70, the maximum set in
                // startScanning.
                val rssi = connectionInfo.rssi
                val absRssi = abs(rssi)
                findViewById<GpsSpeedometerView>(ViewIds.gpsSpeedometer).setCurrentNumber(100 - absRssi)
                findViewById<AppCompatTextView>(ViewIds.tvRssi).text = rssi.toString()
            }
        }
    }

    private var scanAnimation: Animation? = null

    private fun init() {
        setUpToolbar()
        setUpClickListeners()
        setUpAds()
        // Loaded before startScanning so the first scan has an animation to start; the same
        // instance is replayed on each refresh, running for 2000 ms.
        scanAnimation = AnimationUtils.loadAnimation(this, R.anim.object_rotate)
        scanAnimation?.duration = 2000
        startScanning()

    }

    private fun setUpAds() {
        // Runs from init and again from onComplete, so the interstitial and banner are requested
        // each time.
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds),javaClass.simpleName)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivRefreshWifiStrength)?.setOnClickListener(this)
    }

    private fun startScanning() {
        findViewById<GpsSpeedometerView>(ViewIds.gpsSpeedometer).setMaxNumber(70f)
        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Registering before startScan means the broadcast for this first scan reaches the
        // receiver; onDestroy undoes the registration.
        registerReceiver(scanReceiver, IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        })
        wifiManager.startScan()
        findViewById<AppCompatImageView>(ViewIds.ivRotate)?.startAnimation(scanAnimation)
    }


    // region Custom Funs

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.wifi_strength)

    }


    // endregion


    // region Override Funs

    override fun getLayoutId(): Int? {
        return R.layout.activity_signal_strength
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onComplete() {
        setUpAds()
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    override fun onClick(view: View?) {
        // Back goes through onBackPressed so the interstitial is requested; refresh requests a new
        // scan and replays the animation, and the views change only when the receiver gets
        // results.
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivRefreshWifiStrength -> {
                wifiManager.startScan()
                findViewById<AppCompatImageView>(ViewIds.ivRotate)?.startAnimation(scanAnimation)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the registration in startScanning().
        unregisterReceiver(scanReceiver)
    }

    // endregion

}
