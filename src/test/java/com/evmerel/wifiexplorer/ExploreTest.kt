/*
 * Checks the explore screen's tool grid. Each tap lays the list out, clicks a row by adapter
 * position and runs the looper; the test then inspects the dialog shown or the activity requested.
 * Positions follow the order gridShowsTwelveTools pins down: 0 is IP information, 4 ping, 5 data
 * usage and 10 the calculator. nextStartedActivity removes the intent it returns, so each check
 * sees only starts since the last one.
 */
package com.evmerel.wifiexplorer

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.ids.ViewIds
import com.evmerel.wifiexplorer.activities.DataUsageActivity
import com.evmerel.wifiexplorer.activities.ExploreWifiActivity
import com.evmerel.wifiexplorer.activities.IPCalculateActivity
import com.evmerel.wifiexplorer.activities.IPInformationActivity
import com.evmerel.wifiexplorer.activities.PingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    private val app get() = AppHost.app
    private val wifiManager get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * These are the two permissions the IP information gate requests together.
     */
    private val locationPermissions = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION)
    private lateinit var activity: ExploreWifiActivity

    @Before
    fun setUp() {
        activity = AppHost.start(ExploreWifiActivity::class.java)
    }

    /** The grid lists the twelve tools in the order the screen's taps follow. */
    @Test
    fun gridShowsTwelveTools() {
        val list = laidOutList()
        assertEquals(12, list.adapter!!.itemCount)
        // Rows are read through their view holders, which the tall layout in laidOutList has
        // created.
        val names = (0 until 12).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(ViewIds.tvExploreName).text.toString()
        }
        val expected = listOf(
            R.string.ip_information, R.string.scan_wifi, R.string.connected_wifi, R.string.wifi_strength,
            R.string.ping, R.string.data_usage, R.string.port_scanner, R.string.traceroute,
            R.string.whois, R.string.dns_lookup, R.string.ip_calculator, R.string.ip_host_convertor
        ).map { app.getString(it) }
        assertEquals(expected, names)
    }

    /** IP information passes the Wi-Fi, permission and GPS gates in turn, each with its own prompt. */
    @Test
    fun ipInformationGates() {
        // The gates are checked in order, and each step's settings carry into the next; with Wi-Fi
        // off, the tap stops at the Wi-Fi dialog and starts nothing.
        wifiManager.isWifiEnabled = false
        tap(0)
        AppHost.assertDialog(R.string.dlg_enable_wifi_title)
        assertNull(shadowOf(activity).nextStartedActivity)

        wifiManager.isWifiEnabled = true
        tap(0)
        // With Wi-Fi on but permissions missing, the tap requests both location permissions under
        // request code 15.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(15, request.requestCode)
        assertEquals(locationPermissions.toList(), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(*locationPermissions)
        // With permissions granted but GPS off, the GPS dialog appears, and its OK opens the
        // location settings for a result under code 18.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tap(0)
        val gps = AppHost.assertDialog(R.string.dlg_gps_title)
        gps.findViewById<View>(R.id.tvOk).performClick()
        // The settings screen is started for a result, so it shows up in
        // nextStartedActivityForResult together with its request code.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        assertEquals(18, settings.requestCode)

        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Every gate now passes, so the tap starts the IP information screen.
        tap(0)
        assertEquals(IPInformationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Ping needs an internet connection: offline shows the connection dialog, online opens PingActivity. */
    @Test
    fun pingNeedsInternet() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The default active network is kept so it can be put back for the online half.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        tap(4)
        AppHost.assertDialog(R.string.dlg_internet_title)
        assertNull(shadowOf(activity).nextStartedActivity)

        connectivity.setActiveNetworkInfo(online)
        tap(4)
        assertEquals(PingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Data usage asks for usage access until the app op is allowed, then opens DataUsageActivity. */
    @Test
    fun dataUsageNeedsUsageAccess() {
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // MODE_DEFAULT counts as not granted for the usage-stats op, so the tap shows the
        // usage-access dialog.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        tap(5)
        val dialog = AppHost.assertDialog(R.string.dlg_data_usage_title)
        assertNull(shadowOf(activity).nextStartedActivity)
        dialog.findViewById<View>(R.id.tvOk).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.action)
        assertEquals(12, settings.requestCode)

        // Once the op is MODE_ALLOWED, the gate passes.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        tap(5)
        assertEquals(DataUsageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** The IP calculator opens with Wi-Fi off and offline, and the back icon closes the grid. */
    @Test
    fun calculatorOpensFreelyAndBackCloses() {
        // Both Wi-Fi and connectivity are off, which shows the calculator has no gate.
        wifiManager.isWifiEnabled = false
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap(10)
        assertEquals(IPCalculateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<AppCompatImageView>(ViewIds.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    private fun laidOutList(): RecyclerView = AppHost.laidOut(activity.findViewById(ViewIds.exploreList))

    /**
     * Lays the list out anew before each tap so a row exists for the position, and idles the
     * looper so any dialog or start request is in place before the checks.
     */
    private fun tap(position: Int) {
        laidOutList().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
