/*
 * Lists nearby Wi-Fi networks: a scan starts on create or on refresh, a broadcast receiver turns
 * the results into ScanWifiModel rows, and the adapter shows them. While scanning, the animation
 * is shown and the list, refresh button and connected-network panel are hidden; when results
 * arrive this is reversed. Saved networks are found by matching scan SSIDs against the configured
 * network list, which is read only when fine location permission is granted. Tapping a row opens
 * either a connect dialog for the connected network or a prompt that leads to the system Wi-Fi
 * settings.
 */
package com.evmerel.wifiexplorer.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.adapter.ScanWifiAdapter
import app.ids.ViewIds
import app.util.AdManager
import app.util.showConnectWifiDialog
import app.util.showNavigateWifiSettingDialog
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.ScanWifiModel
import base.BaseActivity
import callback.ActivityCallback
import listener.ConnectWifiListener
import network.WifiSecurity
import java.util.Collections

class ScanWifiActivity : BaseActivity(),
    ActivityCallback, View.OnClickListener, ConnectWifiListener{

    /**
     * Rows handed to the adapter; cleared and refilled on every scan-results broadcast, so it
     * holds only the latest scan.
     */
    private val wifiModels: ArrayList<ScanWifiModel> = ArrayList()
    /**
     * Configured SSIDs with their surrounding quotes removed, in the same order as
     * wifiConfigurations; isSsidSaved reads both lists by the same index.
     */
    private val savedSsids = ArrayList<String>()

    private lateinit var wifiManager: WifiManager
    /**
     * Stays an empty list when fine location permission is missing, so no network then counts as
     * saved.
     */
    private var wifiConfigurations: List<WifiConfiguration>? = null
    private lateinit var scanWifiAdapter: ScanWifiAdapter
    private val scanReceiver = ScanResultReceiver()
    /**
     * Shared scratch value written by isSsidSaved and the receiver loop; it carries the result of
     * the last lookup.
     */
    private var savedState = 0


    /**
     * The scan starts before the adapter exists; this works because the results broadcast is
     * delivered on the main thread only after onCreate returns, and by then setUpRecyclerView has
     * set scanWifiAdapter.
     */
    private fun init() {
        setUpToolbar()
        setUpStatusBar()
        setUpClickListeners()
        startWifiScan()
        setUpRecyclerView()
    }

    /**
     * The refresh button calls this again, so the loading state is restored and the receiver is
     * registered again before each new scan.
     */
    private fun startWifiScan() {
        findViewById<ConstraintLayout>(ViewIds.connectedWifiLayout)?.visibility = View.GONE
        findViewById<LottieAnimationView>(ViewIds.scanningAnimation)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.refreshButton)?.visibility = View.GONE
        findViewById<CustomRecyclerView>(ViewIds.wifiRecyclerView)?.visibility = View.GONE


        wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION)
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        registerReceiver(scanReceiver, intentFilter)
        // Results arrive later through scanReceiver, not from this call.
        wifiManager.startScan()
    }



    override fun getLayoutId(): Int? = R.layout.activity_scan_wifi

    private fun setUpStatusBar() {
        AdManager.loadInterstitial(this,this.javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.bannerContainer),this.javaClass.simpleName)

    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.toolbarTitle)?.text = getString(R.string.scan_wifi)
        findViewById<AppCompatImageView>(ViewIds.refreshButton)?.visibility = View.GONE
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.backButton)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.refreshButton)?.setOnClickListener(this)

    }

    private fun setUpRecyclerView() {
        scanWifiAdapter = ScanWifiAdapter(this, wifiModels,this)
        findViewById<CustomRecyclerView>(ViewIds.wifiRecyclerView)?.adapter = scanWifiAdapter
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    /**
     * Acts only on SCAN_RESULTS_AVAILABLE_ACTION; RSSI change broadcasts are received but ignored.
     */
    private inner class ScanResultReceiver : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent!!.action
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                val scanResults = wifiManager.scanResults
                wifiModels.clear()
                // Reset to empty first so the index loop below has a list even when permission is
                // denied.
                wifiConfigurations = ArrayList()
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    wifiConfigurations = wifiManager.configuredNetworks
                }
                savedSsids.clear()
                // WifiConfiguration SSIDs are wrapped in double quotes, so the first and last
                // characters are cut; for example, a stored "Home" in quotes becomes Home.
                for (i in wifiConfigurations?.indices!!) {
                    savedSsids.add(
                        wifiConfigurations?.get(i)?.SSID.toString().substring(
                            1,
                            wifiConfigurations?.get(i)?.SSID.toString().length - 1
                        )
                    )
                }
                // The label shows the SSID as connectionInfo returns it, still in quotes;
                // onConnectClicked strips them later.
                if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    findViewById<AppCompatTextView>(ViewIds.connectedWifiName)!!
                        .text = wifiManager.connectionInfo?.ssid
                }
                for (scanResult in scanResults) {
                    // savedState becomes 1 when this SSID is among the configured networks and 0
                    // otherwise, and it goes into the model; flagOpen reuses the same lookup
                    // unless the security label is Open.
                    savedState = isSsidSaved(scanResult.SSID.toString())
                    // Open networks are flagged as needing no password
                    val flagOpen = if (WifiSecurity.label(scanResult) == "Open") 1 else isSsidSaved(scanResult.SSID.toString())
                    val scanWifiModel = ScanWifiModel(
                        scanResult.SSID.toString(),
                        scanResult.BSSID.toString(),
                        scanResult.capabilities,
                        scanResult.frequency,
                        scanResult.level,
                        0,
                        savedState,
                        flagOpen
                    )
                    // Results whose SSID equals the connected-name label text are left out, so
                    // that network is not repeated in the list.
                    if (findViewById<AppCompatTextView>(ViewIds.connectedWifiName)!!.text.toString() != scanResult.SSID.toString()) wifiModels.add(
                        scanWifiModel
                    )
                }
                // Puts higher status first; Collections.sort is stable, so entries with equal
                // status keep their scan order.
                Collections.sort(wifiModels, ScanResultComparator())
                scanWifiAdapter.setScanResults(wifiModels)
                findViewById<ConstraintLayout>(ViewIds.connectedWifiLayout)?.visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.scanningAnimation)?.visibility = View.GONE
                findViewById<AppCompatImageView>(ViewIds.refreshButton)?.visibility = View.VISIBLE
                findViewById<CustomRecyclerView>(ViewIds.wifiRecyclerView)?.visibility = View.VISIBLE

            }
        }

        private inner class ScanResultComparator : Comparator<ScanWifiModel> {
            override fun compare(o1: ScanWifiModel?, o2: ScanWifiModel?): Int {
                return if (o1?.status!! > o2?.status!!) -1 else if (o1.status < o2.status) 1 else 0
            }
        }
    }


    /**
     * signalStrength is read as dBm: above -50 is excellent, -60 to -50 is good, -70 to -60 is
     * fair, and below -70 is normal. A boundary value goes to the first range that matches, so -60
     * gives good and -70 gives fair.
     */
    override fun onConnectClicked(scanWifiModel: ScanWifiModel) {
    var signalQuality = getString(R.string.normal)
        if (scanWifiModel.signalStrength > -50) signalQuality = getString(R.string.eexcellent) else if (scanWifiModel.signalStrength >= -60 && scanWifiModel.signalStrength <= -50) signalQuality = getString(R.string.good) else if (scanWifiModel.signalStrength >= -70 && scanWifiModel.signalStrength <= -60) signalQuality = getString(
            R.string.fair
        ) else if (scanWifiModel.signalStrength < -70) signalQuality = getString(R.string.normal)
        // Strips the quotes around the connected SSID label; substring throws if the label has
        // fewer than two characters.
        val ssid: String =
            findViewById<AppCompatTextView>(ViewIds.connectedWifiName)!!.text.toString().substring(1,findViewById<AppCompatTextView>(ViewIds.connectedWifiName)!!.text.toString().length-1)

    // Only the connected network gets the connect dialog. For the others, the settings prompt
    // appears only when password is not 1.
    if(ssid==scanWifiModel.wifiName){
        showConnectWifiDialog(this,scanWifiModel.wifiName,signalQuality,(::onConnectPromptClick),(::onPasswordPromptClick))
    }else{
        if(scanWifiModel.password!=1){
            showNavigateWifiSettingDialog(this,::launchWifiSettingsFromDialog)
        }
    }

    }

    /**
     * A linear search that stops at the first match. savedSsids must already be rebuilt from
     * wifiConfigurations, since both lists are walked by the same index. With an empty list the
     * loop does not run and the previous savedState is returned.
     */
    fun isSsidSaved(ssid: String): Int {
        if (wifiConfigurations != null) {
            for (i in wifiConfigurations!!.indices) {
                if (savedSsids[i] == ssid) {
                    savedState = 1
                    break
                } else {
                    savedState = 0
                }
            }
        }
        return savedState
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from Wi-Fi settings (request code 13) clears the opened-for-result flag.
        BaseActivity.setOpenedForResult(false)
    }

    /**
     * The interstitial is requested after the activity has started finishing.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            // Refresh reruns the whole scan flow, including the loading state.
            R.id.ivRefresh -> startWifiScan()
        }
    }

    /**
     * Reruns ad loading and the banner setup when the callback fires.
     */
    override fun onComplete() {
        setUpStatusBar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters scanReceiver so no results are delivered after the activity is gone.
        unregisterReceiver(scanReceiver)
    }

    private fun onConnectPromptClick(view: View) {
      showNavigateWifiSettingDialog(this,::launchWifiSettingsFromDialog)

    }


    private fun onPasswordPromptClick(view: View) {
      showNavigateWifiSettingDialog(this,::launchWifiSettingsFromDialog)
    }

    private fun launchWifiSettingsFromDialog(view: View) {
        // Request code 13 marks this launch; onActivityResult resets the opened-for-result flag on
        // any return.
        startActivityForResult(Intent(Settings.ACTION_WIFI_SETTINGS), 13)
    }

}
