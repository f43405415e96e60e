/*
 * Shows a menu of twelve network tools and opens the matching tool screen when an item is tapped,
 * after checking what that tool needs first: Wi-Fi turned on, location permissions, location
 * services, an internet connection or usage access. When a check fails, the screen asks for the
 * missing item through a dialog, a permission request or a settings screen. Each such step carries
 * a request code, and the result comes back through onRequestPermissionsResult or
 * onActivityResult, which repeat the checks and continue the same tool's path. isNavigating
 * records whether a tool screen was launched, and onBackPressed uses it to decide whether to show
 * an interstitial ad.
 */
package com.evmerel.wifiexplorer.activities

import app.adapter.WifiExploreAdapter
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseActivity
import callback.ActivityCallback
import listener.CompletionListener
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.WifiExploreModel
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils
import app.util.dismissDialog
import app.util.hasAllPermissions
import app.util.requestPermissions
import app.util.shouldShowRationale
import app.util.showDataUsagePermissionDialog
import app.util.showEnableWifiDialog
import app.util.showGpsPermissionDialog
import app.util.showInternetConnectionDialog
import app.util.showPermissionDialog

class ExploreWifiActivity : BaseActivity(), ActivityCallback, View.OnClickListener, CompletionListener {
    /**
     * Backs the list shown by the adapter; the index of each entry is the position that
     * onItemClick switches on.
     */
    private var exploreItems = ArrayList<WifiExploreModel>()
    /**
     * Assigned in setupRecyclerView, after the list has been filled.
     */
    private lateinit var adapter: WifiExploreAdapter
    /**
     * Used three ways: to check whether both permissions are granted, to request them, and to
     * request them again through the rationale dialog.
     */
    private val wifiPermissions = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION,)
    /**
     * Set to true each time a tool screen is launched, and nothing in this class sets it back to
     * false. After the first launch, every later back press skips the interstitial.
     */
    private var isNavigating = false
    /**
     * The running 5 s countdown back from location settings, if any; cancelled when the screen is
     * destroyed.
     */
    private var progressTimer: CountDownTimer? = null
    override fun getLayoutId(): Int = R.layout.activity_explore_wifi

    override fun getPresenter(): ActivityCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Items are added before the adapter is built, so the adapter receives the full list of twelve
     * entries when it is created and needs no change notification.
     */
    private fun init() {
        setupToolbar()
        loadAds()
        setupBackButton()
        populateWifiItems()
        setupRecyclerView()
    }

    /**
     * Tags both ad calls with this class's simple name. Called once from init and again from
     * onComplete.
     */
    private fun loadAds() {
        AdManager.loadInterstitial(this, this::class.java.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.bannerLayout), this::class.java.simpleName)
    }

    /**
     * The order of these adds fixes the positions 0 to 11 that onItemClick matches. Reordering
     * them without changing the when branches would open the wrong tool.
     */
    private fun populateWifiItems() {
        exploreItems.add(WifiExploreModel(getString(R.string.ip_information),R.drawable.ic_ip_info))
        exploreItems.add(WifiExploreModel(getString(R.string.scan_wifi),R.drawable.ic_scan_wifi))
        exploreItems.add(WifiExploreModel(getString(R.string.connected_wifi),R.drawable.ic_connected_wifi))
        exploreItems.add(WifiExploreModel(getString(R.string.wifi_strength), R.drawable.ic_wifi_strength))
        exploreItems.add(WifiExploreModel(getString(R.string.ping),R.drawable.ic_ping))
        exploreItems.add(WifiExploreModel(getString(R.string.data_usage),R.drawable.ic_data_usage))
        exploreItems.add(WifiExploreModel(getString(R.string.port_scanner),R.drawable.ic_port_scanner))
        exploreItems.add(WifiExploreModel(getString(R.string.traceroute),R.drawable.ic_traceroute))
        exploreItems.add(WifiExploreModel(getString(R.string.whois),R.drawable.ic_whois))
        exploreItems.add(WifiExploreModel(getString(R.string.dns_lookup),R.drawable.ic_dns_lookup))
        exploreItems.add(WifiExploreModel(getString(R.string.ip_calculator),R.drawable.ic_ip_calculator))
        exploreItems.add(WifiExploreModel(getString(R.string.ip_host_convertor),R.drawable.ic_ip_host))
    }

    private fun setupBackButton() {
        // The safe call means that if the view is missing from the layout, no listener is attached
        // and nothing fails.
        findViewById<AppCompatImageView>(ViewIds.backButton)?.setOnClickListener(this)
    }

    private fun setupToolbar() {
        findViewById<AppCompatTextView>(ViewIds.toolbarTitle)?.text = getString(R.string.explore_wifi)
    }

    private fun setupRecyclerView() {
        // The adapter is built over the same exploreItems instance, not a copy made here.
        adapter = WifiExploreAdapter(this, exploreItems, this)
        findViewById<CustomRecyclerView>(ViewIds.exploreList)?.adapter = adapter
    }

    // Request codes: 11/14/15/16 permission requests, 12 usage access settings,
    // 18..21 location settings for IP info, scan, connected Wi-Fi and signal strength.
    override fun onItemClick(position: Int) {
        // Positions 0, 2 and 3 check, in order: Wi-Fi on, then (API 28+) permissions, then
        // location services. Position 1 runs the same checks on every API level. For example,
        // tapping position 1 with Wi-Fi on and both permissions granted but location off shows the
        // GPS dialog; its action opens settings with code 19, and the return is handled by the 19
        // branch of onActivityResult.
        when (position) {
            0 -> {
                if (!NetworkUtils.isWifiEnabled(this)) {
                    showEnableWifiDialog(this)
                    return
                }
                // Below API 28 this tool opens right after the Wi-Fi check, with no permission or
                // location-services check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (hasAllPermissions(this, wifiPermissions)) {
                        if (!NetworkUtils.isGpsEnabled(this)) {
                            showGpsPermissionDialog(this@ExploreWifiActivity) {
                                NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 18)
                            }
                            return
                        }
                        startActivityTo(IPInformationActivity::class.java)
                    } else {
                        requestPermissions(
                            this,
                            wifiPermissions,
                            15
                        )
                    }
                } else {
                    startActivityTo(IPInformationActivity::class.java)
                }
            }
            1 -> {
                if (!NetworkUtils.isWifiEnabled(this)) {
                    showEnableWifiDialog(this)
                    return
                }
                // There is no API-level branch here, so scanning needs both permissions and
                // location services on every Android version.
                if (hasAllPermissions(this, wifiPermissions)) {
                    if (!NetworkUtils.isGpsEnabled(this)) {
                        showGpsPermissionDialog(this@ExploreWifiActivity) {
                            NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 19)
                        }
                        return
                    }
                    startActivityTo(ScanWifiActivity::class.java)
                } else {
                    requestPermissions(
                        this,
                        wifiPermissions,
                        11
                    )
                }
            }

            2 -> {
                if (!NetworkUtils.isWifiEnabled(this)) {
                    showEnableWifiDialog(this)
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (hasAllPermissions(this, wifiPermissions)) {
                        if (!NetworkUtils.isGpsEnabled(this)) {
                            showGpsPermissionDialog(this@ExploreWifiActivity) {
                                NetworkUtils.openSettingsForRequest(
                                    this@ExploreWifiActivity,
                                    requestCode = 20
                                )
                            }
                            return
                        }
                        startActivityTo(ConnectedWifiActivity::class.java)
                    } else {
                        requestPermissions(
                            this,
                            wifiPermissions,
                            14
                        )
                    }
                } else {
                    startActivityTo(ConnectedWifiActivity::class.java)
                }
            }

            3 -> {
                if (!NetworkUtils.isWifiEnabled(this)) {
                    showEnableWifiDialog(this)
                    return
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    if (hasAllPermissions(this, wifiPermissions)) {
                        if (!NetworkUtils.isGpsEnabled(this)) {
                            showGpsPermissionDialog(this@ExploreWifiActivity) {
                                NetworkUtils.openSettingsForRequest(
                                    this@ExploreWifiActivity,
                                    requestCode = 21
                                )
                            }
                            return
                        }
                        startActivityTo(SignalStrengthActivity::class.java)
                    } else {
                        requestPermissions(
                            this,
                            wifiPermissions,
                            16
                        )
                    }
                } else {
                    startActivityTo(SignalStrengthActivity::class.java)
                }
            }

            // Ping, port scan, traceroute, whois and DNS lookup only check for an internet
            // connection. If there is none, they show a dialog and stay on this screen.
            4 -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startActivityTo(PingActivity::class.java)
                } else {
                    showInternetConnectionDialog(this)
                }
            }

            5 -> {
                if (NetworkUtils.hasUsageAccess(this)) {
                    startActivityTo(DataUsageActivity::class.java)
                } else {
                    // Choosing deny does nothing. Choosing allow opens the system usage-access
                    // settings under code 12, and onActivityResult rechecks access when the user
                    // returns.
                    showDataUsagePermissionDialog(this,
                        onAllow = {
                            val intent =
                                Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
                                    // FLAG_ACTIVITY_NO_HISTORY keeps the settings activity out of
                                    // the back stack once the user leaves it.
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                }
                            startActivityForResult(intent, 12)
                        },
                        onDeny = {}
                    )
                }
            }

            6 -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startActivityTo(PortScanActivity::class.java)
                } else {
                    showInternetConnectionDialog(this)
                }
            }

            7 -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startActivityTo(TracerouteActivity::class.java)
                } else {
                    showInternetConnectionDialog(this)
                }
            }

            8 -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startActivityTo(WhoisActivity::class.java)
                } else {
                    showInternetConnectionDialog(this)
                }
            }
            9 -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startActivityTo(DNSLookupActivity::class.java)
                } else {
                    showInternetConnectionDialog(this)
                }
            }
            // The calculator and converter open with no checks. A position outside 0 to 11 matches
            // no branch and does nothing.
            10 -> startActivityTo(IPCalculateActivity::class.java)
            11 -> startActivityTo(IPHostConvertorActivity::class.java)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every request code before dispatch, including codes this method does not
        // handle.
        BaseActivity.setOpenedForResult(false)
        when (requestCode) {
            // Codes 11, 14, 15 and 16 arrive here when requestPermissionsWithRationale opened the
            // app-settings screen under the same code. Permissions are checked again, and the tool
            // opens only if both are now granted; location services are not checked on this path.
            11 -> {
                if(hasAllPermissions(this, wifiPermissions)) {
                    startActivityTo(ScanWifiActivity::class.java)
                }
            }
            15 -> {
                if(hasAllPermissions(this, wifiPermissions)) {
                    startActivityTo(IPInformationActivity::class.java)
                }
            }

            16 -> {
                if (hasAllPermissions(this, wifiPermissions)) {
                    startActivityTo(SignalStrengthActivity::class.java)
                }
            }

            14 -> {
                if (hasAllPermissions(this, wifiPermissions)) {
                    startActivityTo(ConnectedWifiActivity::class.java)
                }
            }

            // Back from location settings: show the progress layout for 5 seconds, then open the screen
            19 -> {
                // Nothing is rechecked on return from location settings, so the tool opens after
                // the delay whether or not location was turned on.
                val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                statusLayout?.visibility = View.VISIBLE
                // With a 5000 ms total and a 1000 ms interval, onTick fires about once a second
                // and does nothing, and onFinish runs after about 5 s. A new timer replaces the
                // reference to any earlier one, so onDestroy cancels only the latest.
                progressTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        // The view is looked up again inside onFinish rather than reusing the
                        // outer statusLayout value. If the view is missing, the safe call skips
                        // hiding it, and the tool still opens.
                        val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                        statusLayout?.visibility = View.GONE
                        startActivityTo(ScanWifiActivity::class.java)
                    }
                }.start()
            }

            18 -> {
                val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                statusLayout?.visibility = View.VISIBLE
                progressTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                        statusLayout?.visibility = View.GONE
                        startActivityTo(IPInformationActivity::class.java)
                    }
                }.start()
            }

            20 -> {
                val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                statusLayout?.visibility = View.VISIBLE
                progressTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                        statusLayout?.visibility = View.GONE
                        startActivityTo(ConnectedWifiActivity::class.java)
                    }
                }.start()
            }

            21 -> {
                val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                statusLayout?.visibility = View.VISIBLE
                progressTimer = object : CountDownTimer(5000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        val statusLayout = findViewById<ConstraintLayout>(ViewIds.progressLayout)
                        statusLayout?.visibility = View.GONE
                        startActivityTo(SignalStrengthActivity::class.java)
                    }
                }.start()
            }

            // If usage access is still missing, nothing happens and the user stays on this screen.
            12 -> {
                if (NetworkUtils.hasUsageAccess(this)) {
                    startActivityTo(DataUsageActivity::class.java) }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11 -> {
                // Only the size of grantedPermissions is used. For example, results [GRANTED,
                // DENIED] give 1 granted out of 2 results, which is not a full grant, so the
                // rationale path runs.
                val grantedPermissions = mutableListOf<String>()
                grantResults.forEachIndexed { index, result -> if (result == PackageManager.PERMISSION_GRANTED) { grantedPermissions.add(permissions[index]) } }
                // The request counts as fully granted only when every returned result is granted.
                // An empty grantResults, as when the request is interrupted, does not count.
                if (grantResults.isNotEmpty() && grantResults.size == grantedPermissions.size) {
                    // A full grant leads straight to the location-services check. Each permission
                    // code pairs with one settings code: 11 with 19, 15 with 18, 16 with 21 and 14
                    // with 20. This pairing makes the settings return land on the same tool.
                    if (!NetworkUtils.isGpsEnabled(this@ExploreWifiActivity)) {
                        showGpsPermissionDialog(this@ExploreWifiActivity) {
                            NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 19)
                        }
                    } else {
                        // startActivityTo sets isNavigating to true as well.
                        isNavigating = true
                        startActivityTo(ScanWifiActivity::class.java)
                    }

                } else {
                    // The dialog reuses this request code, so a repeated system request comes back
                    // to this branch. A trip to app settings comes back to the matching branch of
                    // onActivityResult.
                    requestPermissionsWithRationale(requestCode, getString(R.string.location_permission), getString(R.string.location_permission_message), wifiPermissions)
                }
            }

            15 -> {
                val grantedPermissions = mutableListOf<String>()
                grantResults.forEachIndexed { index, result -> if (result == PackageManager.PERMISSION_GRANTED) { grantedPermissions.add(permissions[index]) } }
                if (grantResults.isNotEmpty() && grantResults.size == grantedPermissions.size) {
                    if (!NetworkUtils.isGpsEnabled(this@ExploreWifiActivity)) {
                        showGpsPermissionDialog(this@ExploreWifiActivity) {
                            NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 18)
                        }
                    } else {
                        isNavigating = true
                        startActivityTo(IPInformationActivity::class.java)
                    }

                } else {
                    requestPermissionsWithRationale(requestCode, getString(R.string.location_permission), getString(R.string.location_permission_message), wifiPermissions)
                }
            }

            16 -> {
                val grantedPermissions = mutableListOf<String>()
                grantResults.forEachIndexed { index, result -> if (result == PackageManager.PERMISSION_GRANTED) { grantedPermissions.add(permissions[index]) } }
                if (grantResults.isNotEmpty() && grantResults.size == grantedPermissions.size) {
                    if (!NetworkUtils.isGpsEnabled(this@ExploreWifiActivity)) {
                        showGpsPermissionDialog(this@ExploreWifiActivity) {
                            NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 21)
                        }
                    } else {
                        isNavigating = true
                        startActivityTo(SignalStrengthActivity::class.java)
                    }

                } else {
                    requestPermissionsWithRationale(requestCode, getString(R.string.location_permission), getString(R.string.location_permission_message), wifiPermissions)
                }
            }

            14 -> {
                val grantedPermissions = mutableListOf<String>()
                grantResults.forEachIndexed { index, result -> if (result == PackageManager.PERMISSION_GRANTED) { grantedPermissions.add(permissions[index]) } }
                if (grantResults.isNotEmpty() && grantResults.size == grantedPermissions.size) {
                    if (!NetworkUtils.isGpsEnabled(this@ExploreWifiActivity)) {
                        showGpsPermissionDialog(this@ExploreWifiActivity) {
                            NetworkUtils.openSettingsForRequest(this@ExploreWifiActivity, requestCode = 20)
                        }
                    } else {
                        isNavigating = true
                        startActivityTo(ConnectedWifiActivity::class.java)
                    }
                } else {
                    requestPermissionsWithRationale(requestCode, getString(R.string.location_permission), getString(R.string.location_permission_message), wifiPermissions)
                }
            }
        }
    }

    /**
     * Called after a denial to ask again through the app's own dialog. dismissDialog runs first,
     * before the permission dialog is shown. Choosing deny does nothing.
     */
    private fun requestPermissionsWithRationale(
        requestCode: Int,
        title: String,
        message: String,
        permissions: Array<String>
    ) {
        dismissDialog()
        showPermissionDialog(this,
            title = title,
            message = message,
            onAllow = {
                if (!shouldShowRationale(this, permissions)) {
                    NetworkUtils.openAppSettings(this, requestCode)
                } else {
                    requestPermissions(this, permissions, requestCode)
                }
            },
            onDeny = {}
        )
    }

    /**
     * Every tool launch goes through here, and each one sets isNavigating before launching, so a
     * later back press skips the interstitial.
     */
    private fun startActivityTo(cls: Class<*>) {
        isNavigating = true
        this.launchActivity(Intent(this, cls))
    }

    override fun onClick(view: View?) {
        // Only a click whose view id is R.id.ivBack is handled. Any other id, or a null view,
        // matches no branch.
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    /**
     * super.onBackPressed runs first. The interstitial is then shown only if no tool screen has
     * been launched from this instance.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (!isNavigating) {
            AdManager.showInterstitial(this) }
    }

    override fun onComplete() {
        // Completion reloads the interstitial and the banner by running loadAds again.
        loadAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this cancel, a pending onFinish would still hide the progress layout and launch
        // a tool screen after this screen was destroyed.
        progressTimer?.cancel()
    }
}
