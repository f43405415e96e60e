/*
 * Main screen that shows the connected Wi-Fi network's name, local IP, broadcast address and
 * public IP, alongside ad, rating, purchase and settings entry points. On API 28 and up, init asks
 * for the Wi-Fi and location permissions under request code 11 and sends the user to location
 * settings under code 17. When those results come back, onRequestPermissionsResult or
 * onActivityResult shows a loading overlay and runs a 5 s countdown that ends in
 * loadConnectedWifiInfo. A broadcast receiver clears the fields when Wi-Fi is switched off and
 * reloads them 3 s after it is switched on. The public IP is fetched on an IO coroutine and
 * written back on the main thread.
 */
package com.evmerel.wifiexplorer.activities

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.ids.ViewIds
import app.util.dismissDialog
import app.util.AppConfig.getNotificationDelay
import app.util.hasAllPermissions
import app.util.NetworkUtils.isGpsEnabled as isLocationEnabled
import app.util.NetworkUtils.isInternetConnected as isNetworkAvailable
import app.util.NetworkUtils.rateApp as launchPlayStore
import app.util.NetworkUtils.openAppSettings
import app.util.NetworkUtils.openSettingsForRequest as openLocationSettings
import app.util.requestPermissions
import app.util.AdManager.getAdsEnabled as shouldShowAds
import app.util.shouldShowRationale
import app.util.AdManager.showMediumBanner as showBannerAd
import app.util.showBuyAdFreeDialog
import app.util.showGpsPermissionDialog
import app.util.showInternetConnectionDialog
import app.util.showPendingBuyDialog
import app.util.showPermissionDialog
import app.util.showRateUsDialog

import com.common.module.storage.AppPref
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.serverad.OnAdLoaded
import com.evmerel.wifiexplorer.datalayers.serverad.requestAd
import com.evmerel.wifiexplorer.notification.workmanager.NotificationWorkStart

import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

import base.BaseActivity

import callback.ActivityCallback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup

class MainActivity : BaseActivity(), ActivityCallback, OnAdLoaded, View.OnClickListener {
    // Looked-up views are cached by id
    private val viewCache = mutableMapOf<Int, View>()
    /**
     * The first lookup of an id goes to findViewById and stores the view, and later lookups return
     * the stored one. A null result is not stored, so a missing view is looked up again on every
     * call.
     */
    private fun findById(viewId: Int): View? = viewCache[viewId] ?: findViewById<View>(viewId)?.also {
        viewCache[viewId] = it
    }
    /**
     * Set in registerWifiReceiver. loadConnectedWifiInfo dereferences it with !!, so that method
     * must not run before init.
     */
    private var wifiManager: WifiManager? = null
    /**
     * True when the launching intent carries the "comeFromDemo" extra. adLoad then skips the
     * redirect to DemoActivity.
     */
    private var cameFromDemo: Boolean = false
    /**
     * Runs the public-IP lookup off the main thread. Each loadConnectedWifiInfo call launches a
     * new job in it.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * Only requested on API 33 and up, under request code 1234, which no result branch handles.
     */
    private val notificationPermissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    /**
     * The running 5 s loading countdown, if any; cancelled when the screen is destroyed.
     */
    private var loadingTimer: CountDownTimer? = null
    /**
     * Requested together under request code 11. Every entry must be granted before the Wi-Fi
     * details are loaded.
     */
    private var wifiPermissions: Array<String> = arrayOf(
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.ACCESS_FINE_LOCATION
    )
    override fun getLayoutId(): Int? = R.layout.activity_main
    override fun getPresenter(): ActivityCallback = this
    /**
     * Only the enabled and disabled states are acted on. Other values, including the
     * WIFI_STATE_UNKNOWN default for a missing extra, fall through the when and do nothing.
     */
    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                WifiManager.WIFI_STATE_ENABLED -> {
                    // The reload is posted to the main looper 3000 ms after the enabled broadcast,
                    // because it updates views.
                    Handler(Looper.getMainLooper()).postDelayed({ loadConnectedWifiInfo() }, 3000)
                }
                WifiManager.WIFI_STATE_DISABLED -> {
                    findById(ViewIds.tvIpAddress)?.let {
                        if (it is TextView) it.text = "-"
                    }
                    findById(ViewIds.tvBroadcastAddress)?.let {
                        if (it is TextView) it.text = "-"
                    }
                    findById(ViewIds.tvPublicIp)?.let {
                        if (it is TextView) it.text = "-"
                    }
                    (findById(ViewIds.tvWifiName) as AppCompatTextView).text = "-"
                    (findById(ViewIds.tvWifiStatus) as AppCompatTextView).text = getString(R.string.not_any_wifi_connected)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * The order matters. registerWifiReceiver must run before any loadConnectedWifiInfo call,
     * because it is what sets wifiManager.
     */
    private fun init() {
        cameFromDemo = intent.hasExtra("comeFromDemo")
        setClickListeners()
        setUpToolbar()
        scheduleNotificationWork()
        initAds()
        loadPurchaseState()
        registerWifiReceiver()
        // Below API 28 no permission request or location check is made here, so the loading
        // countdown is never started from init.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!hasAllPermissions(this, wifiPermissions)) {
                requestPermissions(this, wifiPermissions, 11)
            } else if (!isLocationEnabled(this)) {
                showGpsPermissionDialog(this) { onSettingsRationaleClick(it) }
            }
        }
        // Only one request can be pending: while the location one is, the notification one is
        // asked once its result arrives.
        if (hasAllPermissions(this, wifiPermissions)) {
            requestNotificationPermission()
        }
    }

    /**
     * The receiver is registered for the activity's whole lifetime and unregistered in onDestroy.
     */
    private fun registerWifiReceiver() {
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.EXTRA_WIFI_STATE)
        filter.addAction(WifiManager.EXTRA_PREVIOUS_WIFI_STATE)
        registerReceiver(wifiStateReceiver, filter)
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    private fun openExploreWifi() {
        launchActivity(Intent(this, ExploreWifiActivity::class.java))
    }

    private fun openSettings() {
        launchActivity(Intent(this, SettingActivity::class.java))
    }

    private fun scheduleNotificationWork() {
        // The delay is in minutes. Each onCreate replaces the pending request, so one reminder is
        // due that long after the latest opening.
        val delayMinutes = getNotificationDelay()
        // The worker class name serves as the unique work name, so the REPLACE policy always
        // targets the same queued request.
        val workRequest = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(NotificationWorkStart::class.java.name, ExistingWorkPolicy.REPLACE, workRequest)
    }

    private fun initAds() {
        loadAds()
    }

    @Suppress("Deprecation")
    private fun loadConnectedWifiInfo() {
        try {
            findById(ViewIds.clLoading)?.let {
                if (it is ConstraintLayout) it.visibility = View.GONE
            }
            (findById(ViewIds.tvWifiStatus) as AppCompatTextView).text = getString(R.string.connected_wifi)
            val wifiInfo = wifiManager!!.connectionInfo
            val ipAddress: String = wifiInfo.ipAddress.let(Formatter::formatIpAddress)
            findById(ViewIds.tvIpAddress)?.let {
                if (it is TextView) it.text = ipAddress
            }
            val ssid: String = wifiInfo.ssid.toString()
            (findById(ViewIds.tvWifiName) as AppCompatTextView).text = ssid
            // If the shown name matches the unknownssid string, the active network's extraInfo is
            // shown instead, falling back to the raw ssid when extraInfo is null.
            if ((findById(ViewIds.tvWifiName) as AppCompatTextView).text.toString().equals(getString(R.string.unknownssid), ignoreCase = true)) {
                val connManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                (findById(ViewIds.tvWifiName) as AppCompatTextView).text = connManager.activeNetworkInfo?.extraInfo ?: ssid
            }
            // The IP is read back from the view it was just written to. A dotted numeric literal
            // is parsed by InetAddress.getByName without a DNS lookup.
            showBroadcastAddress(InetAddress.getByName((findById(ViewIds.tvIpAddress) as AppCompatTextView?)?.text.toString()))
            // Written on the IO thread and read after withContext inside the same coroutine, so
            // the main-thread update sees the final value.
            var publicIP = ""
            coroutineScope.launch {
                try {
                    // OkHttp's execute() blocks, which is acceptable here because the coroutine
                    // runs on Dispatchers.IO.
                    val request = Request.Builder().url("https://api.ipify.org/").build()
                    val response: Response = OkHttpClient().newCall(request).execute()
                    publicIP = response.body!!.string().trim()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Second lookup service when the first one fails
                    try {
                        // The fallback service's page body text is taken and trimmed. If this also
                        // fails, publicIP stays empty, so the field is cleared rather than left
                        // showing an old value.
                        publicIP = Jsoup.connect("http://checkip.amazonaws.com/").ignoreContentType(true).get().select("body").text().trim()
                    } catch (e: IOException) {
                        publicIP = ""
                        e.printStackTrace()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
                // View updates must happen on the main thread, so only this final step switches
                // dispatcher.
                withContext(Dispatchers.Main) {
                    findById(ViewIds.tvPublicIp)?.let {
                        if (it is TextView) it.text = publicIP
                    }
                }
            }
            applyGradientToWifiName()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showBroadcastAddress(address: InetAddress?): InetAddress? {
        var result: InetAddress? = null
        try {
            val networkInterface: NetworkInterface = NetworkInterface.getByInetAddress(address)
            val iterator = networkInterface.interfaceAddresses.iterator()
            var broadcast: InetAddress? = null
            while (iterator.hasNext()) {
                broadcast = iterator.next().broadcast
                if (broadcast == null) continue
                findById(ViewIds.tvBroadcastAddress)?.let {
                    if (it is TextView) it.text = broadcast!!.toString().replace("/", "")
                }
            }
            result = broadcast
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * The banner is shown or hidden on every resume, so changes to the ad setting take effect on
     * return. The in-app icon is hidden unless the IS_FROM_PLAY_STORE pref is true.
     */
    public override fun onResume() {
        if (shouldShowAds()) {
            showBannerAd(this, findById(ViewIds.rlAds) as RelativeLayout?, this, MainActivity::class.java.simpleName)
        } else {
            findById(ViewIds.rlAds)?.visibility = View.GONE
        }
        showProAdFreeIcon()
        val isNotFromPlayStore = !AppPref.getInstance().getPref("IS_FROM_PLAY_STORE", false)
        if (isNotFromPlayStore) findById(ViewIds.ivInApp)?.visibility = View.GONE
        super.onResume()
    }

    /**
     * super is not called, so back never finishes this activity directly. It always opens
     * ExitActivity.
     */
    public override fun onBackPressed() {
        launchActivity(Intent(this, ExitActivity::class.java))
    }

    override fun onDestroy() {
        // Paired with the registration in registerWifiReceiver().
        unregisterReceiver(wifiStateReceiver)
        // Cancelling the timer stops onFinish from touching views after the activity is gone.
        loadingTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Repeats the ad and pro-icon logic from onResume, then checks again for a pending purchase.
     */
    override fun onComplete() {
        if (shouldShowAds()) {
            showBannerAd(this, findById(ViewIds.rlAds) as RelativeLayout?, this, MainActivity::class.java.simpleName)
        } else {
            findById(ViewIds.rlAds)?.visibility = View.GONE
        }
        showProAdFreeIcon()
        loadPurchaseState()
    }

    /**
     * When REMOVE_ADS_KEY is set, the pro badge replaces the in-app icon. Otherwise only the badge
     * is hidden, and the in-app icon keeps whatever visibility setUpToolbar or onResume gave it.
     */
    private fun showProAdFreeIcon() {
        if (AppPref.getInstance().getPref("REMOVE_ADS_KEY", false)) {
            findById(ViewIds.ivInApp)?.visibility = View.GONE
            findById(ViewIds.ivPro)?.visibility = View.VISIBLE
        } else {
            findById(ViewIds.ivPro)?.visibility = View.GONE
        }
    }

    /**
     * Ids that are not listed, including a null view, are ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivInApp -> onInAppClick()
            R.id.ivRateHome -> onRateClick()
            R.id.ivEnd -> openSettings()
            R.id.ivExploreWifi -> openExploreWifi()
        }
    }
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasAllPermissions(this, notificationPermissions)) {
                requestPermissions(this, notificationPermissions, 1234)
            }
        }
    }
    private fun loadAds() {
        requestAd(this)
    }

    /**
     * The base class's opened-for-result flag is cleared before the request code is handled.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        BaseActivity.setOpenedForResult(false)
        when (requestCode) {
            // Reached after returning from app settings, which retryPermissionRequest opens under
            // code 11. If the permissions are still missing, nothing happens.
            11 -> {
                if (hasAllPermissions(this, wifiPermissions)) {
                    if (!isLocationEnabled(this)) {
                        showGpsPermissionDialog(this) { onLocationRationaleClick(it) }
                    } else {
                        findById(ViewIds.clLoading)?.let { if (it is ConstraintLayout) it.visibility = View.VISIBLE }
                        // The countdown runs 5000 ms, with ticks every 1000 ms that do nothing.
                        // Only onFinish acts. The field keeps the latest timer so onDestroy can
                        // cancel it.
                        loadingTimer = object : CountDownTimer(5000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                loadConnectedWifiInfo()
                            }
                        }.start()
                    }
                }
            }
            // Reached after returning from location settings, which is opened under code 17. While
            // location is still off, the dialog is shown again, which can loop until the user
            // enables it.
            17 -> {
                if (!isLocationEnabled(this)) {
                    showGpsPermissionDialog(this) { onLocationRetryClick(it) }
                } else {
                    findById(ViewIds.clLoading)?.let { if (it is ConstraintLayout) it.visibility = View.VISIBLE }
                    loadingTimer = object : CountDownTimer(5000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {}
                        override fun onFinish() {
                            loadConnectedWifiInfo()
                        }
                    }.start()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            11 -> {
                // Called before the outcome is checked, so the notification prompt follows the
                // location prompt whether or not it was granted.
                requestNotificationPermission()
                // For example, grantResults of [GRANTED, DENIED] leaves one permitted entry out of
                // two, so the rationale branch runs.
                val permitted = mutableListOf<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        permitted.add(permissions[i])
                    }
                }
                // Every entry must be granted. Empty grantResults, from an interrupted request,
                // count as not granted.
                if (grantResults.isNotEmpty() && permitted.size == grantResults.size) {
                    if (!isLocationEnabled(this)) {
                        showGpsPermissionDialog(this) { onPermissionsGrantedRetry(it) }
                    } else {
                        findById(ViewIds.clLoading)?.let { if (it is ConstraintLayout) it.visibility = View.VISIBLE }
                        loadingTimer = object : CountDownTimer(5000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {}
                            override fun onFinish() {
                                loadConnectedWifiInfo()
                            }
                        }.start()
                    }
                } else {
                    showPermissionRationale(requestCode, getString(R.string.location_permission), getString(R.string.location_permission_message), wifiPermissions)
                }
            }
            // Handled the same way as code 17 in onActivityResult: it re-prompts for location or
            // starts the loading countdown.
            17 -> {
                if (!isLocationEnabled(this)) {
                    showGpsPermissionDialog(this) { onScanLocationRationale(it) }
                } else {
                    findById(ViewIds.clLoading)?.let { if (it is ConstraintLayout) it.visibility = View.VISIBLE }
                    loadingTimer = object : CountDownTimer(5000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            loadConnectedWifiInfo()
                        }
                    }.start()
                }
            }
        }
    }

    /**
     * These five click handlers all ignore the view and open location settings under code 17,
     * whose result onActivityResult handles.
     */
    private fun onLocationRationaleClick(view: View) {
        openLocationSettings(this, 17)
    }

    private fun onSettingsRationaleClick(view: View) {
        openLocationSettings(this, 17)
    }

    private fun onLocationRetryClick(view: View) {
        openLocationSettings(this, 17)
    }

    private fun onPermissionsGrantedRetry(view: View) {
        openLocationSettings(this, 17)
    }

    private fun onScanLocationRationale(view: View) {
        openLocationSettings(this, 17)
    }

    /**
     * The gradient width comes from the connected_wifi string's measured width, not from the SSID
     * shown. With CLAMP, glyphs beyond that width keep the last color. The view is fetched without
     * the cache, and a missing view throws into loadConnectedWifiInfo's catch.
     */
    private fun applyGradientToWifiName() {
        val txtWifiName = findViewById<TextView>(ViewIds.tvWifiName)
        val textPaint = txtWifiName.paint
        val width = textPaint.measureText(getString(R.string.connected_wifi))
        val textShader: Shader = LinearGradient(
            0f, 0f, width, txtWifiName.textSize,
            intArrayOf(
                Color.parseColor("#FCBC03"),
                Color.parseColor("#DD52E1"),
                Color.parseColor("#33A7E2")
            ), null, Shader.TileMode.CLAMP
        )
        txtWifiName.setTextColor(ContextCompat.getColor(this, R.color.white))
        txtWifiName.paint.shader = textShader
    }

    /**
     * The purchase dialog needs a connection. Offline, only the connection dialog is shown.
     */
    private fun onInAppClick() {
        if (isNetworkAvailable(this)) {
            showBuyAdFreeDialog(this) { onInAppReady(it) }
        } else {
            showInternetConnectionDialog(this)
        }
    }

    private fun onInAppReady(view: View) {
        purchaseRemoveAds()
    }

    private fun onRateClick() {
        showRateUsDialog(this) { rateApp(it) }
    }

    private fun rateApp(view: View) {
        launchPlayStore(this)
    }

    /**
     * Runs from init and from onComplete, so the pending-purchase dialog can appear more than once
     * while IS_PURCHASE_PENDING stays true.
     */
    private fun loadPurchaseState() {
        val isPurchasePending = AppPref.getInstance().getPref("IS_PURCHASE_PENDING", false)
        if (isPurchasePending) {
            showPendingBuyDialog(this)
        }
    }

    /**
     * Clears the title text and shows the rate, menu and in-app icons. onResume and
     * showProAdFreeIcon may hide the in-app icon again afterwards.
     */
    private fun setUpToolbar() {
        findById(ViewIds.ivInApp)?.visibility = View.VISIBLE
        findById(ViewIds.tvToolbarTitle)?.let { if (it is TextView) it.text = "" }
        findById(ViewIds.ivEnd)?.visibility = View.VISIBLE
        findById(ViewIds.ivRateHome)?.visibility = View.VISIBLE
        findById(ViewIds.ivEnd)?.let {
            (it as AppCompatImageView).setImageResource(R.drawable.ic_menu)
        }
    }

    /**
     * All four views share this activity as their listener, and onClick tells them apart by id.
     */
    private fun setClickListeners() {
        findById(ViewIds.ivRateHome)?.setOnClickListener(this)
        findById(ViewIds.ivEnd)?.setOnClickListener(this)
        findById(ViewIds.ivInApp)?.setOnClickListener(this)
        findById(ViewIds.ivExploreWifi)?.setOnClickListener(this)
    }

    /**
     * isLoaded is not used. When the activity was not opened from the demo and the isStatusChanged
     * pref is set, DemoActivity is opened and this screen finishes.
     */
    override fun adLoad(isLoaded: Boolean) {
        if (!cameFromDemo && AppPref.getInstance().getPref("isStatusChanged", false)) {
            if (AppPref.getInstance().getPref("isStatusChanged", false)) {
                startActivity(Intent(this, DemoActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Any open dialog is dismissed first. The positive action retries the request, and the
     * negative action does nothing.
     */
    private fun showPermissionRationale(requestCode: Int, title: String, msg: String, permissions: Array<String>) {
        dismissDialog()
        showPermissionDialog(this, title, msg, { retryPermissionRequest(it, permissions, requestCode) }) { noopClick(it) }
    }

    private fun noopClick(view: View) {}

    /**
     * When the system reports that no rationale should be shown, app settings are opened under the
     * same code, so the return lands in onActivityResult. Otherwise the permissions are requested
     * again and the result comes back to onRequestPermissionsResult.
     */
    private fun retryPermissionRequest(view: View, permissions: Array<String>, requestCode: Int) {
        if (!shouldShowRationale(this, permissions)) {
            openAppSettings(this, requestCode)
        } else {
            requestPermissions(this, permissions, requestCode)
        }
    }
}
