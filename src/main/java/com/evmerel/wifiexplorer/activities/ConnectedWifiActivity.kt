package com.evmerel.wifiexplorer.activities

import app.adapter.ConnectedDeviceAdapter
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseActivity
import callback.ActivityCallback
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.WifiDeviceModel
import app.ids.ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.IpAddressData
import app.util.AdManager
import app.util.showConfirmDialog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.regex.Pattern

class ConnectedWifiActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    private var isScanning = false
    private var adapter: ConnectedDeviceAdapter? = null
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    private var neighborEntries = ArrayList<WifiDeviceModel>() // Entries read from the neighbor table
    private val adapterItems = ArrayList<WifiDeviceModel>() // Holds the items for the adapter
    private var ssid = "" // Store the connected SSID

    private val toolbarTitle get() = findViewById<AppCompatTextView>(ViewIds.toolbarTitle)
    private val backButton get() = findViewById<AppCompatImageView>(ViewIds.backButton)
    private val rootLayout get() = findViewById<RelativeLayout>(ViewIds.rootLayout)
    private val recyclerView get() = findViewById<CustomRecyclerView>(ViewIds.recyclerView)
    private val progressBar get() = findViewById<ProgressBar>(ViewIds.progressBar)
    private val loadingAnimation get() = findViewById<LottieAnimationView>(ViewIds.scanLoadingAnimation)
    private val ssidTitle get() = findViewById<AppCompatTextView>(ViewIds.ssidTitle)
    private val deviceCount get() = findViewById<AppCompatTextView>(ViewIds.deviceCount)
    private val containerLayout get() = findViewById<ConstraintLayout>(ViewIds.containerLayout)

    override fun getLayoutId(): Int? = R.layout.activity_connected_wifi

    /**
     * While a scan runs, back asks for confirmation first. Confirming clears isScanning and calls
     * this again, so the second call takes the normal exit path.
     */
    public override fun onBackPressed() {
        if (isScanning) {
            val title = getString(R.string.connected_wifi)
            val message = getString(R.string.do_you_want_to_discard_the_search_process_of_connected_wifi)
            showConfirmDialog(
                this,
                title = title,
                message = message,
                onPositive = ::onDiscardConfirmed,
                onNegative = ::onDiscardCancelled
            )
        } else {
            super.onBackPressed()
            AdManager.showInterstitial(this)
        }
    }

    private fun onDiscardCancelled(view: View) {
    }

    private fun onDiscardConfirmed(view: View) {
        isScanning = false
        onBackPressed()
    }

    override fun getPresenter(): ActivityCallback = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        trackScreen()
        setUpBackButton()
        // The adapter is built on adapterItems, the same list the scan appends to, so it shows the
        // local device and every device found.
        adapter = ConnectedDeviceAdapter(this, adapterItems)
        recyclerView.adapter = adapter
        scanWifiDevices()
    }

    private fun setUpBackButton() {
        backButton?.setOnClickListener(this)
    }

    private fun setUpToolbar() {
        toolbarTitle?.text = getString(R.string.connected_wifi)
    }

    private fun scanWifiDevices() {
        coroutineScope.launch {
            isScanning = true
            val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val rawIpAddress = wifiManager.connectionInfo.ipAddress
            val ipAddress = InetAddress.getByAddress(ByteBuffer.allocate(Integer.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putInt(rawIpAddress).array()).hostAddress
            ssid = wifiManager.connectionInfo.ssid.toString()

            // When the SSID comes back as the unknown value, the name is taken from the active
            // network's extraInfo instead, if there is one.
            if (ssid.equals(getString(R.string.unknownssid), ignoreCase = true)) {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val wifiInfo = connectivityManager.activeNetworkInfo
                ssid = wifiInfo?.extraInfo ?: ssid
            }

            val prefix = ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1)
            // Must run before buildLocalDevice, because findMacAddress only looks up MACs in the
            // entries read here. Each device that answers a probe reads it again, since its entry
            // may appear only after the probe.
            readNeighborTable()
            var index = 2
            val totalDevices = 255
            val localDevice = buildLocalDevice()
            // The local device is always the first item, ahead of any probed address. The list is
            // the adapter's, so it changes only on the main thread.
            runOnUiThread {
                adapterItems.add(localDevice) // Add local device to the list
                setProgressMax()
            }
            // This probes 255 addresses in order, each with a 100 ms reachability timeout, so a
            // full pass takes up to about 25.5 seconds.
            for (i in 0 until totalDevices) {
                // Stops here once the screen is gone and the scope cancelled.
                ensureActive()
                val testIp = prefix + i

                runOnUiThread {
                    updateProgress(i)
                }

                val address = InetAddress.getByName(testIp)
                // A probe that fails with an I/O error, as when the network drops, counts as no reply.
                val reachable = try { address.isReachable(100) } catch (e: IOException) { false }

                if (reachable) {
                    runOnUiThread {
                        // The loading animation is hidden on the first reply and stays hidden
                        // after that.
                        hideLoadingAnimation()
                    }
                    val deviceName = IpAddressData(testIp).ipAddressToDeviceName
                    val scannedDevice = WifiDeviceModel()
                    scannedDevice.ipAddress = testIp
                    readNeighborTable()
                    scannedDevice.macAddress = findMacAddress(testIp)
                    if (deviceName.isEmpty()) {
                        scannedDevice.deviceName = getString(R.string.unknown_device)
                    } else {
                        scannedDevice.deviceName = deviceName
                    }

                    // index starts at 2 and wraps from 6 back to 1, so backgrounds go 2, 3, 4, 5,
                    // 1, 2, and so on, in discovery order.
                    if (index == 6) index = 1
                    scannedDevice.backgroundDrawable = getDrawableForIndex(index)
                    index++

                    runOnUiThread {
                        adapterItems.add(scannedDevice) // Add scanned device to the list
                        refreshDeviceList() // Update UI when a device is found
                    }
                }
            }

            // Update UI after scanning
            withContext(Dispatchers.Main) {
                progressBar?.visibility = View.GONE
                isScanning = false
            }
        }
    }

    private fun setProgressMax() { progressBar?.max = 255 }

    private fun updateProgress(progress: Int) { progressBar?.progress = progress }

    private fun getDrawableForIndex(index: Int): Int {
        return when (index) {
            1 -> R.drawable.drawable_device_bg1
            2 -> R.drawable.drawable_device_bg2
            3 -> R.drawable.drawable_device_bg3
            4 -> R.drawable.drawable_device_bg4
            5 -> R.drawable.drawable_device_bg5
            else -> R.drawable.drawable_device_bg1
        }
    }

    private fun buildLocalDevice(): WifiDeviceModel {
        val currentHost = WifiDeviceModel()
        currentHost.ipAddress = getLocalIpAddress()
        currentHost.macAddress = findMacAddress(currentHost.ipAddress)
        currentHost.manufacturer = Build.MANUFACTURER
        currentHost.deviceName = Build.MODEL + " " + getString(R.string.my_device)
        return currentHost
    }

    private fun hideLoadingAnimation() { loadingAnimation?.visibility = View.GONE }

    private fun refreshDeviceList() {
        ssidTitle?.text = ssid
        adapter?.setDevices(adapterItems)
        // Scrolls to the device added most recently.
        recyclerView?.scrollToPosition(adapterItems.size - 1)
        deviceCount?.text = getString(R.string.device_using_wifi, adapterItems.size.toString())
        recyclerView?.visibility = View.VISIBLE
        containerLayout?.visibility = View.VISIBLE
    }

    private fun getLocalIpAddress(): String {
        var localIpAddress = ""
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val networkInterface = en.nextElement()
                val enumIpAddress = networkInterface.inetAddresses
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    // Every non-loopback IPv4 address overwrites the previous one, so the last one
                    // enumerated is returned. If none is found or the lookup throws, the result
                    // stays empty.
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        localIpAddress = inetAddress.getHostAddress()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return localIpAddress
    }

    private fun findMacAddress(ipAddress: String?): String {
        // This default is returned when the IP has no neighbor entry. If several entries share the
        // IP, the last one wins.
        var macAddress = "00:00:00:00:00:00"
        for (entry in neighborEntries) {
            if (entry.ipAddress == ipAddress) {
                macAddress = entry.macAddress.toString()
            }
        }
        return macAddress
    }

    private fun readNeighborTable() {
        neighborEntries.clear()
        var process: Process? = null

        try {
            process = Runtime.getRuntime().exec("ip neighbor")
            // The output is read only after the command exits with status 0. On any other status,
            // neighborEntries stays empty.
            process.waitFor()

            if (process.exitValue() == 0) {
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?

                // The output has no header line, so every line is an entry.
                while (reader.readLine().also { line = it } != null) {
                    line?.let { currentLine ->
                        val ipAddress = currentLine.substring(0, currentLine.indexOf(" "))

                        // Matches 2 to 6 colon-separated groups of one or two hex digits, such as
                        // "aa:bb:cc:dd:ee:ff". Group 1 is the whole run.
                        val pattern = Pattern.compile("((([0-9,A-F,a-f]{1,2}:){1,5})[0-9,A-F,a-f]{1,2})")

                        val matcher = pattern.matcher(currentLine)
                        if (matcher.find()) {
                            val macAddress = matcher.group(1)

                            // Entries whose MAC equals mac_address_empty are dropped, and the
                            // stored MAC is uppercased.
                            if (macAddress != null && !macAddress.equals(getString(R.string.mac_address_empty), ignoreCase = true)) {
                                val entry = WifiDeviceModel()
                                entry.macAddress = macAddress.uppercase(Locale.US)
                                entry.ipAddress = ipAddress

                                val inetAddress = InetAddress.getByName(ipAddress)
                                // The text is an IP literal, so no name lookup is needed. Only
                                // IPv4 neighbors are kept.
                                if (inetAddress is Inet4Address) {
                                    neighborEntries.add(entry)
                                }
                            }
                        }
                    }
                }
                reader.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closes the command's streams, whatever its exit status.
            process?.destroy()
        }
    }

    private fun trackScreen() {
        AdManager.loadInterstitial(this, this.javaClass.simpleName)
        AdManager.showBanner(this, rootLayout, this.javaClass.simpleName)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    override fun onComplete() {
        trackScreen()
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
    }
}
