/*
 * Shows the current Wi-Fi connection's details on one screen. onCreate runs init, which gets the
 * Wi-Fi and connectivity services and starts loadIpInformation. That work runs on the IO scope: it
 * reads WifiInfo, asks one web service for the public address and falls back to a second, reads
 * the wlan0 hardware address and the broadcast address, then switches to the main thread to fill
 * the views. The activity's fields carry the results between these two phases, so each refresh
 * overwrites them in place.
 */
package com.evmerel.wifiexplorer.activities

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.wifiexplorer.R
import base.BaseActivity
import callback.ActivityCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.util.AdManager
import app.util.NetworkUtils
import app.util.showEnableWifiDialog
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Acts as its own ActivityCallback: getPresenter returns this, and onComplete reloads the ads.
 */
class IPInformationActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    private var wifiManager: WifiManager? = null
    private var connectivityManager: ConnectivityManager? = null

    private var dhcpInfo: DhcpInfo? = null

    private var wifiInfo: WifiInfo? = null

    /**
     * Network and socket calls run on this IO scope; every view update switches to the main thread
     * first. It is cancelled when the screen is destroyed.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Written on the IO thread and read on the main thread. They start empty and are assigned only
     * while Wi-Fi is enabled, so with Wi-Fi off the views show the empty text or the previous
     * load's values.
     */
    private var signalStrength: String = ""
    private var ssid: String = ""
    private var linkSpeed: String = ""
    private var timeZone: String = ""
    /**
     * Never reset before a load, so a value found earlier stays on screen if a later lookup finds
     * no broadcast.
     */
    private var broadcastAddress: InetAddress? = null
    private var localIp: String = ""
    private var macAddress: String = ""
    private var publicIp: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_ipinformation
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is requested after the default back handling has run.
        AdManager.showInterstitial(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        setUpClickListeners()
        // Starts as the n_a text, so this is what shows if Wi-Fi is off or the fallback lookup
        // fails with an error that is not an IOException.
        publicIp = getString(R.string.n_a)
        wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        loadIpInformation()
    }

    /**
     * Each interface address that has a broadcast overwrites the result, so the last such entry
     * decides; an address with no broadcast, such as IPv6, leaves it as it is.
     */
    private fun findBroadcastAddress(actualAddress: InetAddress?) {
        try {
            val iterator: MutableIterator<*>
            // If no interface holds the address, this is null and the !! throws; the catch below
            // then leaves broadcastAddress unchanged.
            val networkInterface = NetworkInterface.getByInetAddress(actualAddress)
            iterator = networkInterface!!.interfaceAddresses.iterator()

            while (true) {
                if (!iterator.hasNext()) {
                    break
                }
                (iterator.next() as InterfaceAddress).broadcast?.let { broadcastAddress = it }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns null if there is no wlan0 interface or enumeration throws, "" if wlan0 has no
     * hardware address, and otherwise colon-separated hex without zero padding, e.g. bytes 0x02,
     * 0xAB give "2:ab".
     */
    private fun readWlanMacAddress(): String? {
        try {
            for (netint in Collections.list<NetworkInterface>(NetworkInterface.getNetworkInterfaces())) {
                if (netint.name.equals("wlan0", ignoreCase = true)) {
                    val hardwareAddress = netint.hardwareAddress
                    return if (hardwareAddress == null) {
                        ""
                    } else {
                        val buffer = StringBuilder()
                        for (i in hardwareAddress.indices) {
                            buffer.append(
                                Integer.toHexString(
                                    hardwareAddress[i].toInt() and 0xFF
                                ) + ":"
                            )
                        }
                        // Drops the trailing colon; the buffer is empty only for a zero-length
                        // address.
                        if (buffer.length > 0) {
                            buffer.deleteCharAt(buffer.length - 1)
                        }
                        buffer.toString()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvAppbarTitle)?.text =
            getString(R.string.ip_information)
        findViewById<AppCompatImageView>(R.id.ivRefresh)?.visibility = View.VISIBLE
    }

    private fun setUpAds() {
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(R.id.adLayout), javaClass.simpleName)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView?>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView?>(R.id.ivRefresh)?.setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n", "HardwareIds")
    private fun loadIpInformation() {
        // Hides the content and the refresh icon while loading, so no second refresh can start
        // until the main-thread block shows them again.
        findViewById<LottieAnimationView?>(R.id.progressBar)?.visibility = View.VISIBLE
        findViewById<ConstraintLayout?>(R.id.clMainContainer)?.visibility = View.GONE
        findViewById<AppCompatImageView?>(R.id.ivRefresh)?.visibility = View.GONE
        coroutineScope.launch {
            // When Wi-Fi is disabled, all reads are skipped and the UI block below shows whatever
            // the fields already hold.
            if (wifiManager?.isWifiEnabled!!) {
                wifiInfo = wifiManager!!.connectionInfo
                // An RSSI of -55 gives "-55 dBm".
                signalStrength = "${wifiInfo?.rssi} dBm"
                // The SSID is updated only once the supplicant has finished associating; otherwise
                // the previous value stays.
                if (wifiInfo?.supplicantState == SupplicantState.COMPLETED) {
                    ssid = wifiInfo?.ssid.toString()
                    // When WifiInfo reports the unknown-SSID text (compared ignoring case), the
                    // active network's extra info is used as the name instead.
                    if (ssid.equals(getString(R.string.unknownssid), true)) {
                        @Suppress("DEPRECATION")
                        ssid = connectivityManager?.activeNetworkInfo!!.extraInfo
                    }
                }
                linkSpeed = "${wifiInfo?.linkSpeed} mbps"
                timeZone = TimeZone.getDefault().displayName
                localIp = Formatter.formatIpAddress(wifiInfo?.ipAddress!!)
                try {
                    // Using HTTP client
                    val client = OkHttpClient()
                    val request = Request.Builder().url(getString(R.string.ipify_url)).build()
                    val call = client.newCall(request)
                    // execute blocks the calling thread, which is why the whole load runs on the
                    // IO scope; any exception here hands over to the Jsoup fallback.
                    val response = call.execute()
                    publicIp = response.body!!.string().trim()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Using JSoup for another web domain
                    try {
                        val doc: Document =
                            Jsoup.connect(getString(R.string.checkip_url)).ignoreContentType(true)
                                .get()
                        // ignoreContentType lets a plain-text reply be parsed, and the trimmed
                        // body text is taken as the address.
                        publicIp = doc.select("body").text().trim()
                    } catch (e: IOException) {
                        // Only an IOException clears the value; any other Throwable leaves
                        // publicIp as it was, either the n_a text or an earlier result.
                        publicIp = ""
                        e.printStackTrace()
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
                // Setting macAddress
                macAddress = readWlanMacAddress() ?: ""
                // Falls back to WifiInfo's address when the wlan0 read gives null or an empty
                // string.
                if (macAddress == "") {
                    macAddress = wifiInfo?.macAddress!!
                }
                // Finding Broadcast Address
                findBroadcastAddress(InetAddress.getByName(localIp))
                // Initializing DHCP Info
                dhcpInfo = wifiManager?.dhcpInfo
            }
            // Views are touched only here on the main thread, after all the IO work above has
            // finished.
            withContext(Dispatchers.Main) {
                findViewById<LottieAnimationView?>(R.id.progressBar)?.visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvSignalStrength).text = signalStrength
                findViewById<AppCompatTextView>(R.id.tvSSID).text = ssid
                findViewById<AppCompatTextView?>(R.id.tvLinkSpeed)?.text = linkSpeed
                findViewById<AppCompatTextView?>(R.id.tvTimeZone)?.text = timeZone
                findViewById<AppCompatTextView?>(R.id.tvLocalIp)?.text = localIp
                findViewById<AppCompatTextView?>(R.id.tvMacAddress)?.text = macAddress
                findViewById<AppCompatTextView?>(R.id.tvPublicIp)?.text = publicIp
                broadcastAddress?.let {
                    findViewById<AppCompatTextView?>(R.id.tvBroadCastAddress)?.text =
                        it.toString().replace("/", "")
                }
                // With no DHCP details read yet, as with Wi-Fi off, these keep their texts.
                dhcpInfo?.let {
                    findViewById<AppCompatTextView?>(R.id.tvRouterAddress)?.text =
                        Formatter.formatIpAddress(it.gateway)
                    findViewById<AppCompatTextView>(R.id.tvDnsAddress1).text =
                        Formatter.formatIpAddress(it.dns1)
                    findViewById<AppCompatTextView>(R.id.tvDnsAddress2).text =
                        Formatter.formatIpAddress(it.dns2)
                }
                findViewById<AppCompatTextView?>(R.id.tvLoopback)?.text =
                    "127.0.0.1"
                findViewById<AppCompatTextView?>(R.id.tvFrequency)?.text =
                    "${wifiInfo?.frequency} MHz"
                findViewById<AppCompatTextView?>(R.id.tvBSSID)?.text = wifiInfo?.bssid.toString()
                findViewById<AppCompatTextView?>(R.id.tvLease)?.text =
                    dhcpInfo?.leaseDuration.toString()
                dhcpInfo?.let {
                    findViewById<AppCompatTextView?>(R.id.tvServerAddress)?.text =
                        Formatter.formatIpAddress(it.serverAddress)
                }
                findViewById<AppCompatTextView?>(R.id.tvNetworkId)?.text =
                    wifiInfo?.networkId.toString()
                findViewById<LottieAnimationView?>(R.id.progressBar)?.visibility = View.GONE
                findViewById<ConstraintLayout?>(R.id.clMainContainer)?.visibility = View.VISIBLE
                findViewById<AppCompatImageView?>(R.id.ivRefresh)?.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivRefresh -> {
                // A refresh starts only when NetworkUtils reports a connection; otherwise the
                // enable-Wi-Fi dialog is shown.
                if (!NetworkUtils.isInternetConnected(this)) {
                    showEnableWifiDialog(this)
                } else {
                    findViewById<AppCompatImageView?>(R.id.ivRefresh)?.visibility = View.GONE
                    findViewById<LottieAnimationView?>(R.id.progressBar)?.visibility = View.VISIBLE
                    loadIpInformation()
                }
            }
        }
    }

    /**
     * Reloads the interstitial and banner whenever the callback fires.
     */
    override fun onComplete() {
        setUpAds()
    }

    override fun onDestroy() {
        super.onDestroy()
        // withContext checks for cancellation, so a load still running when the screen is
        // destroyed does not reach its view updates.
        coroutineScope.cancel()
    }
}
