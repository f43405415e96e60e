/*
 * Robolectric tests that start the app's Wi-Fi activities against shadowed system services and
 * check what they show, plus a few pure helpers (security labels, channel numbers). Each test
 * shapes the device first, chiefly through connect, scan, the ip-packed DhcpInfo, servePublicIp
 * and statsService, then starts an activity through AppHost and waits, idles the main looper or
 * lays out lists before reading views. servePublicIp swaps the JVM-wide ProxySelector and opens a
 * socket, so tearDown must run after it to put both back. setUp turns Wi-Fi on for every test, and
 * a test that needs it off turns it off itself.
 */
package com.evmerel.wifiexplorer

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import app.util.NetworkUtils
import com.evmerel.wifiexplorer.activities.ConnectedWifiActivity
import com.evmerel.wifiexplorer.activities.DataUsageActivity
import com.evmerel.wifiexplorer.activities.IPInformationActivity
import com.evmerel.wifiexplorer.activities.ScanWifiActivity
import com.evmerel.wifiexplorer.activities.SignalStrengthActivity
import com.evmerel.wifiexplorer.utils.speedometer.GpsSpeedometerView
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Instant
import kotlin.concurrent.thread
import network.WifiSecurity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The Robolectric runner runs these on the JVM, with shadows standing in for WifiManager,
 * ConnectivityManager and the service registry.
 */
@RunWith(RobolectricTestRunner::class)
class WifiToolsTest {
    /**
     * Getters, not stored values, so each access reads AppHost.app and the system service as they
     * are at that moment.
     */
    private val app get() = AppHost.app
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Taken when the instance is built, before any test replaces it. JUnit builds one instance per
     * test, so this is always the selector in force before that test.
     */
    private val defaultProxySelector = ProxySelector.getDefault()
    /**
     * Set only by servePublicIp; in other tests it stays null and tearDown skips the close.
     */
    private var server: ServerSocket? = null

    @Before
    fun setUp() {
        // Runs before every test; ipInformationWithWifiOffOpens switches this off again inside its
        // own body.
        wifi.isWifiEnabled = true
    }

    @After
    fun tearDown() {
        // The default ProxySelector is global to the JVM, so without this, later tests would send
        // HTTP through a proxy whose socket is already closed.
        ProxySelector.setDefault(defaultProxySelector)
        // Closing makes the blocked accept in servePublicIp throw, which ends that thread's loop.
        server?.close()
    }

    /** IP information shows the connection, DHCP and public-IP details; refresh offline asks to turn Wi-Fi on. */
    @Test
    fun ipInformationShowsDetails() {
        // Started before the activity so its public-IP request already goes through the local
        // proxy and reads back 198.51.100.7.
        servePublicIp("198.51.100.7")
        connect("192.168.1.23")
        // DhcpInfo holds IPv4 addresses as ints with the first octet in the low byte, hence the ip
        // helper.
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply {
            gateway = ip(192, 168, 1, 1)
            dns1 = ip(192, 168, 1, 53)
            dns2 = ip(8, 8, 8, 8)
            serverAddress = gateway
        })
        val activity = AppHost.start(IPInformationActivity::class.java)
        // The container turning visible is taken as the sign that loading finished;
        // AppHost.waitFor gets a 10_000 limit, and its result is asserted.
        assertTrue(AppHost.waitFor(10_000) { activity.findViewById<View>(R.id.clMainContainer).visibility == View.VISIBLE })
        assertEquals("\"HomeNet\"", text(activity, R.id.tvSSID))
        // -45 comes from setRssi in connect.
        assertEquals("-45 dBm", text(activity, R.id.tvSignalStrength))
        assertEquals("192.168.1.23", text(activity, R.id.tvLocalIp))
        assertEquals("192.168.1.1", text(activity, R.id.tvRouterAddress))
        assertEquals("192.168.1.53", text(activity, R.id.tvDnsAddress1))
        assertEquals("8.8.8.8", text(activity, R.id.tvDnsAddress2))
        assertEquals("198.51.100.7", text(activity, R.id.tvPublicIp))

        // With no active network info, the refresh that follows should find no connection and ask
        // for Wi-Fi to be turned on.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.ivRefresh).performClick()
        AppHost.assertDialog(R.string.dlg_enable_wifi_title)
    }

    /** With Wi-Fi off, IP information still opens, keeping its placeholders where no DHCP details were read. */
    @Test
    fun ipInformationWithWifiOffOpens() {
        wifi.isWifiEnabled = false
        val activity = AppHost.start(IPInformationActivity::class.java)
        assertTrue(AppHost.waitFor(10_000) { activity.findViewById<View>(R.id.clMainContainer).visibility == View.VISIBLE })
        // Neither connect nor setDhcpInfo ran, so the router field should keep its placeholder
        // text.
        assertEquals(app.getString(R.string.label_value_placeholder), text(activity, R.id.tvRouterAddress))
    }

    /** The scan lists open and saved networks first with the matching lock icons; taps give the connect dialog or the settings prompt; refresh rescans; back closes. */
    @Test
    fun scanListsNetworks() {
        // Android requires fine location to read scan results, so it is granted before the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        connect("192.168.1.23")
        // WifiConfiguration SSIDs carry quotes; this marks "Saved" as a known network.
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Saved\"" })
        // Levels are chosen so the expected order cannot come from signal strength alone: open
        // Cafe (-65) and saved Saved (-55) must come before Office (-80) and HomeNet (-40), the
        // strongest.
        shadowOf(wifi).setScanResults(listOf(
            scan("Office", "[WPA2-PSK-CCMP][ESS]", -80), scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -40),
            scan("Cafe", "[ESS]", -65), scan("Saved", "[WPA2-PSK-CCMP][ESS]", -55)
        ))
        val activity = AppHost.start(ScanWifiActivity::class.java)
        // The broadcast only reaches its receivers once the main looper is idled on the next line.
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()

        // findViewHolderForAdapterPosition only finds holders that are laid out, so the list goes
        // through AppHost.laidOut before the rows are read.
        val list = AppHost.laidOut(activity.findViewById(ViewIds.wifiRecyclerView))
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Cafe", "Saved", "Office", "HomeNet"), rows.map { it.findViewById<TextView>(ViewIds.tvWifiName).text.toString() })
        // The shadow's createdFromResId gives the drawable resource each lock icon was made from.
        val locks = rows.map { shadowOf(it.findViewById<ImageView>(ViewIds.ivLock).drawable).createdFromResId }
        // Saved shows the unlocked icon even though its capabilities say WPA2.
        assertEquals(listOf(R.drawable.ic_un_lock, R.drawable.ic_un_lock, R.drawable.ic_lock, R.drawable.ic_lock), locks)

        // Office is secured and not saved, so a tap should raise the settings prompt. It is
        // dismissed so the next assertDialog checks a fresh dialog.
        rows[2].performClick()
        AppHost.assertDialog(R.string.dlg_wifi_setting_title).dismiss()
        // HomeNet, the current connection, should open the connect dialog instead.
        rows[3].performClick()
        AppHost.assertDialog(R.string.dlg_connect).dismiss()

        activity.findViewById<View>(ViewIds.refreshButton).performClick()
        // Checked before idling: during a rescan the animation shows and the list hides, and the
        // list comes back only after the looper runs.
        assertEquals(View.VISIBLE, activity.findViewById<View>(ViewIds.scanningAnimation).visibility)
        assertEquals(View.GONE, list.visibility)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.visibility)

        activity.findViewById<View>(ViewIds.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    /** Security labels: no or empty capabilities are "Open", EAP wins over WPA2, WPA2-PSK is "WPA2". */
    @Test
    fun securityLabels() {
        // A null capabilities string must not throw; it counts as open.
        assertEquals("Open", WifiSecurity.label(ScanResult().apply { capabilities = null }))
        assertEquals("Open", WifiSecurity.label(scan("Cafe", "", -50)))
        assertEquals("Enterprise", WifiSecurity.label(scan("Work", "[WPA2-EAP-CCMP][ESS]", -50)))
        assertEquals("WPA2", WifiSecurity.label(scan("Home", "[WPA2-PSK-CCMP][ESS]", -50)))
    }

    /** Devices lists this device first as "My Device", then each loopback address that answers, named by reverse lookup or "Unknown device", and counts them. */
    @Test
    fun devicesOnNetwork() {
        // A loopback address keeps the device scan on 127.x addresses, which answer on the test
        // machine.
        connect("127.0.0.1")
        val activity = AppHost.start(ConnectedWifiActivity::class.java)
        // The longer 20_000 limit allows for probing addresses; a hidden progress bar is taken as
        // the end of the scan.
        assertTrue(AppHost.waitFor(20_000) { activity.findViewById<View>(ViewIds.progressBar).visibility == View.GONE })

        val list = activity.findViewById<RecyclerView>(ViewIds.recyclerView)
        // Scrolling to the top ensures positions 0 to 3 are the rows laid out and bound.
        list.scrollToPosition(0)
        AppHost.laidOut(list)
        val rows = (0 until 4).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // Looks rows up by IP text, so only the first row's position is asserted, not the order of
        // the rest.
        fun name(ip: String) = rows.first { it.findViewById<TextView>(ViewIds.tvIpAddress).text == ip }
            .findViewById<TextView>(ViewIds.tvDeviceName).text.toString()
        // endsWith, because the name in the first row may carry text before the "My Device"
        // string.
        assertTrue(rows[0].findViewById<TextView>(ViewIds.tvDeviceName).text.endsWith(app.getString(R.string.my_device)))
        assertEquals("localhost", name("127.0.0.1"))
        assertEquals(app.getString(R.string.unknown_device), name("127.0.0.2"))
        // The count string is formatted with the adapter's item count as text, so it tracks
        // however many devices answered.
        assertEquals(app.getString(R.string.device_using_wifi, list.adapter!!.itemCount.toString()), text(activity, ViewIds.deviceCount))
        assertEquals("\"HomeNet\"", text(activity, ViewIds.ssidTitle))
    }

    /** With the SSID unknown and no active network to name it, the devices scan still runs and shows the SSID as unknown. */
    @Test
    fun devicesWithUnknownSsidAndNoNetwork() {
        // With ssid null, setSSID is skipped, so the shadow keeps its default SSID.
        connect("127.0.0.1", ssid = null)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = AppHost.start(ConnectedWifiActivity::class.java)
        assertTrue(AppHost.waitFor(20_000) { activity.findViewById<View>(ViewIds.progressBar).visibility == View.GONE })
        assertEquals(app.getString(R.string.unknownssid), text(activity, ViewIds.ssidTitle))
    }

    /** Signal strength shows channel, frequency, link speed and RSSI after a scan, and the gauge reads 100 - |RSSI|. */
    @Test
    fun signalStrengthShowsConnection() {
        connect("192.168.1.23")
        val activity = AppHost.start(SignalStrengthActivity::class.java)
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // Channel 6 comes from 2437 MHz: (2437 - 2412) / 5 + 1 = 6.
        assertEquals(" Channel : 6", text(activity, ViewIds.tvChannel))
        assertEquals("Frequency : 2437 MHz", text(activity, ViewIds.tvFrequency))
        assertEquals("LinkSpeed : 72  Mbps", text(activity, ViewIds.tvLinkSpeed))
        assertEquals("-45", text(activity, ViewIds.tvRssi))
        // 100 - |-45| = 55.
        assertEquals(55, activity.findViewById<GpsSpeedometerView>(ViewIds.gpsSpeedometer).getCurrentNumber())
    }

    /** Channels: 2.4 GHz counts from 2412, 2484 is 14, 5 GHz counts in 5 MHz steps from 5000, 6 GHz from 5950, others are -1. */
    @Test
    fun channelFromFrequency() {
        // 2437 gives (2437-2412)/5+1 = 6; 2484 is the special 14; 5180 gives (5180-5000)/5 = 36;
        // 5955 gives (5955-5950)/5 = 1; 2400 is below 2412, so -1.
        assertEquals(listOf(6, 14, 36, 1, -1), listOf(2437, 2484, 5180, 5955, 2400).map(NetworkUtils::getChannelFromFrequency))
    }

    /** Data usage lists 31 days of Wi-Fi and mobile bytes from the stats service, today first, and totals them. */
    @Test
    fun dataUsageListsDaysAndTotals() {
        // Robolectric controls SystemClock; setting it to the real current instant keeps it in
        // step with Instant-based date code, so "Today" is the real day.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // Registered under the stats service name, so the framework's network stats lookups reach
        // the proxies from statsService.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, statsService(wifiBytes = 1_048_576, mobileBytes = 1_024))
        val activity = AppHost.start(DataUsageActivity::class.java)
        assertTrue(AppHost.waitFor(10_000) { activity.findViewById<View>(ViewIds.lottieLoader).visibility == View.GONE })

        val list = AppHost.laidOut(activity.findViewById(ViewIds.rvDataUsage))
        // 31 days, each answered with the same byte counts by the fake session.
        assertEquals(31, list.adapter!!.itemCount)
        val today = list.findViewHolderForAdapterPosition(0)!!.itemView
        // Each day has 1,048,576 Wi-Fi bytes (1 MB) and 1,024 mobile bytes (1 KB); their sum,
        // 1,049,600, still shows as "1 MB".
        assertEquals(listOf("Today", "1 MB", "1 KB", "1 MB"), listOf(ViewIds.tvDate, ViewIds.tvWifiData, ViewIds.tvMobileData, ViewIds.tvTotalData)
            .map { today.findViewById<TextView>(it).text.toString() })
        // 31 × 1 MB = 31 MB and 31 × 1 KB = 31 KB. The total, 31 × 1,049,600 = 32,537,600 bytes,
        // is 31.03 MB.
        assertEquals("31 MB", text(activity, ViewIds.tvTotalWifiUsage))
        assertEquals("31 KB", text(activity, ViewIds.tvTotalMobileUsage))
        assertEquals("31.03 MB", text(activity, ViewIds.tvTotalUsage))
    }

    /**
     * Builds the shadow WifiInfo that every connected test relies on: 2437 MHz (channel 6), -45
     * dBm and 72 Mbps, at the given IP address.
     */
    private fun connect(address: String, ssid: String? = "HomeNet") {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            if (ssid != null) setSSID(ssid)
            setBSSID("02:00:00:00:00:01")
            // COMPLETED is the state in which the supplicant has finished associating with the
            // network.
            setSupplicantState(SupplicantState.COMPLETED)
            setInetAddress(InetAddress.getByName(address))
            setFrequency(2437)
            setRssi(-45)
            setLinkSpeed(72)
        }
        shadowOf(wifi).setConnectionInfo(info)
    }

    private fun scan(ssid: String, capabilities: String, level: Int) = ScanResult().apply {
        SSID = ssid
        // The last BSSID digit is the SSID length mod 10, so Cafe, Saved, Office and HomeNet get
        // 4, 5, 6 and 7, and each BSSID differs.
        BSSID = "02:00:00:00:00:0${ssid.length % 10}"
        this.capabilities = capabilities
        this.level = level
        frequency = 2437
    }

    /**
     * Packs octets with a in the low byte: ip(192, 168, 1, 1) = 0x0101A8C0. A d of 128 or more
     * sets the sign bit, but the bit pattern stays right.
     */
    private fun ip(a: Int, b: Int, c: Int, d: Int) = a or (b shl 8) or (c shl 16) or (d shl 24)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A proxy on 127.0.0.1 for every URL: refuses HTTPS tunnels and answers plain requests with the address. */
    private fun servePublicIp(address: String) {
        // Port 0 takes any free port, bound to loopback only, and the socket is kept in server for
        // tearDown.
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { server = it }
        // Daemon, so a thread stuck in accept cannot keep the JVM alive.
        thread(isDaemon = true) {
            while (true) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                client.use {
                    val reader = it.getInputStream().bufferedReader()
                    // orEmpty covers a client that closes without sending a request line.
                    val request = reader.readLine().orEmpty()
                    // Reads headers up to the blank line or end of stream, so the reply is written
                    // only after the request has been fully read.
                    while (!reader.readLine().isNullOrEmpty()) Unit
                    val reply = if (request.startsWith("CONNECT")) "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n"
                    else "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: ${address.length}\r\nConnection: close\r\n\r\n$address"
                    it.getOutputStream().write(reply.toByteArray())
                }
            }
        }
        // Every URI is sent to the local proxy, so the app's public-IP request needs no real
        // network.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), socket.localPort)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) = Unit
        })
    }

    /** The system's network stats service, answering each device summary with the given bytes for Wi-Fi or mobile. */
    private fun statsService(wifiBytes: Long, mobileBytes: Long): INetworkStatsService {
        // A dynamic proxy stands in for the session; only the device-summary call gives data.
        val session = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetworkStatsSession::class.java)) { _, method, args ->
            when (method.name) {
                "getDeviceSummaryForNetwork" -> {
                    // The first argument is the NetworkTemplate; a Wi-Fi match rule picks
                    // wifiBytes, and any other rule picks mobileBytes.
                    val bytes = if ((args[0] as NetworkTemplate).matchRule == NetworkTemplate.MATCH_WIFI) wifiBytes else mobileBytes
                    // Splits bytes into received and sent so their sum is exact even when odd:
                    // 1,024 gives 512 + 512, and 5 would give 2 + 3.
                    NetworkStats(0L, 1).insertEntry("if0", bytes / 2, 1L, bytes - bytes / 2, 1L)
                }
                "asBinder" -> Binder()
                else -> null
            }
        }
        // The service proxy hands out the session from openSessionForUsageStats; that call,
        // asBinder and the session's device summary are the calls that get answers.
        return java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INetworkStatsService::class.java)) { _, method, _ ->
            when (method.name) {
                "openSessionForUsageStats" -> session
                "asBinder" -> Binder()
                else -> null
            }
        } as INetworkStatsService
    }
}
