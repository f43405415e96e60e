/*
 * Robolectric tests for the launch path (splash, home, exit, promotion screen) and for the
 * reminder work and notification. setUp points AppConfig.adServerBaseUrl at a loopback port that
 * nothing listens on, so ad-config requests fail unless a test installs a local HttpServer through
 * adServer. tearDown stops every server, restores the saved base URL and proxy selector, turns ads
 * off and deletes the cache file, so no test leaks network or cache state into the next. Results
 * are observed through the started-intent queue, the latest dialog, view texts, the main looper's
 * clock and WorkManager's records.
 */
package com.evmerel.wifiexplorer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.util.AdManager
import app.util.AppConfig
import app.util.deleteCacheFile
import app.util.readCacheFile
import app.util.writeCacheFile
import com.common.module.storage.AppPref
import com.evmerel.wifiexplorer.activities.DemoActivity
import com.evmerel.wifiexplorer.activities.ExitActivity
import com.evmerel.wifiexplorer.activities.ExploreWifiActivity
import com.evmerel.wifiexplorer.activities.MainActivity
import com.evmerel.wifiexplorer.activities.SettingActivity
import com.evmerel.wifiexplorer.activities.SplashActivity
import com.evmerel.wifiexplorer.notification.workmanager.NotificationWorkStart
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class StartAndHomeTest {
    private val app get() = AppHost.app
    /**
     * Holds every server created by serve, so tearDown can stop each one.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * A CopyOnWriteArrayList because HttpServer handler threads append to it while the test thread
     * reads it.
     */
    private val requests = CopyOnWriteArrayList<URI>()
    private lateinit var baseUrl: String
    /**
     * Captured when the instance is built. JUnit builds a new instance for each test, so this is
     * the default before this test runs, and tearDown puts it back.
     */
    private val proxySelector: ProxySelector? = ProxySelector.getDefault()
    /**
     * Config with ads off and the promotion flag on. buttonText carries two labels joined by "##",
     * which the promotion test expects to appear as "Cleaner" and "Install" in separate views.
     */
    private val promotion = """{"isAdsEnabled":false,"changeStatus":{"isStatusChanged":true,"description":"Try our app","buttonText":"Cleaner##Install","playStoreUrl":"https://example.com/app"}}"""

    @Before
    fun setUp() {
        // Saved before it is overwritten, so tearDown can restore it.
        baseUrl = AppConfig.adServerBaseUrl
        AdManager.setAdsEnabled(false)
        // A port that was just bound and released, so requests to the default ad server are
        // refused instead of reaching a real host.
        AppConfig.adServerBaseUrl = "http://127.0.0.1:${closedPort()}/"
    }

    @After
    fun tearDown() {
        // stop(0) closes each server without waiting for exchanges still in progress.
        servers.forEach { it.stop(0) }
        AppConfig.adServerBaseUrl = baseUrl
        AdManager.setAdsEnabled(false)
        ProxySelector.setDefault(proxySelector)
        // Removes any config cached by the test or the app, so a later test never starts with
        // promotion data.
        deleteCacheFile(app)
    }

    /** The launcher's splash runs its animation, shows the version and opens the home screen. */
    @Test
    fun launcherOpensHome() {
        // Providers are started before the launcher runs, as the splash-to-home path here expects.
        AppHost.startProviders()
        val splash = AppHost.launcher()
        val top = AppHost.run(splash) { it is MainActivity }
        assertTrue(top is MainActivity)
        assertTrue(splash.isFinishing)
        assertEquals("Version 1.0.5", splash.findViewById<TextView>(R.id.txv_version).text.toString())
    }

    /** Offline with the promotion flag set, the splash opens the promotion screen instead of home. */
    @Test
    fun offlineSplashWithPromotionOpensDemo() {
        // Caching the config and setting the flag beforehand gives the offline splash promotion
        // data without any network call.
        writeCacheFile(app, promotion)
        AppPref.getInstance().setValue("isStatusChanged", true)
        goOffline()
        val top = AppHost.run(AppHost.launcher()) { it !is SplashActivity }
        assertTrue(top is DemoActivity)
        assertEquals("Try our app", top.findViewById<TextView>(R.id.tvDescription).text.toString())
    }

    /** Online with ads off, the splash starts only once BaseActivity's billing answer arrives. */
    @Test
    fun onlineSplashWaitsForBillingAnswer() {
        // Only create() is run, so the splash is not yet visible or resumed, and the main looper
        // still holds its queued work.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        val motion = splash.findViewById<MotionLayout>(R.id.motionSplash)
        assertEquals(View.GONE, motion.visibility)
        // Running the queued main-looper work delivers the answer that makes the motion layout
        // visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, motion.visibility)
    }

    /** The Wi-Fi on broadcast fills the card after 3 s (public IP through a local proxy); off clears it; closing home stops listening. */
    @Test
    fun wifiBroadcastsFillAndClearCard() {
        // This server acts as the HTTP proxy and answers every proxied request with the fixed
        // address. CONNECT gets 403 from serve, so only plain HTTP lookups succeed through it.
        val proxy = serve { "203.0.113.7" }
        // Loopback URLs bypass the proxy so the closed ad-server port is still hit directly; every
        // other host goes through the local proxy.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "127.0.0.1") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", proxy.address.port)))
            // Left empty, so a failed proxy connection is ignored instead of being reported.
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        grantWifiPermissions(gps = true)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // setWifiEnabled is deprecated, but on the shadow it still switches the reported state on.
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("HomeNet")
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"))
        shadowOf(wifi).setConnectionInfo(info)
        AppHost.startProviders()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = home.get()

        // The broadcast is delivered on the main looper, and the card fills only after a 3 s
        // delay. idleFor moves the looper clock forward by exactly that much.
        sendWifiState(WifiManager.WIFI_STATE_ENABLED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(main.getString(R.string.connected_wifi), text(main, R.id.tvWifiStatus))
        // Compared with the value WifiInfo reports instead of the raw name, which WifiInfo may
        // wrap in quotes.
        assertEquals(info.ssid, text(main, R.id.tvWifiName))
        assertEquals("192.168.1.23", text(main, R.id.tvIpAddress))
        // The public IP comes from a background network call, so it is polled for instead of read
        // once.
        assertTrue(AppHost.waitFor { text(main, R.id.tvPublicIp) == "203.0.113.7" })

        sendWifiState(WifiManager.WIFI_STATE_DISABLED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.getString(R.string.not_any_wifi_connected), text(main, R.id.tvWifiStatus))
        assertEquals("-", text(main, R.id.tvWifiName))
        assertEquals("-", text(main, R.id.tvIpAddress))
        assertEquals("-", text(main, R.id.tvPublicIp))

        home.destroy()
        // No receiver left for the Wi-Fi state action shows that destroying home unregistered it.
        assertEquals(0, shadowOf(app).getReceiversForIntent(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).size)
    }

    /** With the permissions held but GPS off, home shows the GPS dialog, whose OK opens location settings. */
    @Test
    fun gpsOffShowsGpsDialog() {
        // The permissions are granted, but the GPS provider is reported off.
        grantWifiPermissions(gps = false)
        AppHost.startProviders()
        AppHost.start(MainActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog).contains(app.getString(R.string.dlg_gps_title)))
        dialog.findViewById<View>(R.id.tvOk).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /** The rate icon opens the rate dialog, whose Rate now opens the store page. */
    @Test
    fun rateIconOpensRateDialog() {
        val main = startHome()
        main.findViewById<View>(R.id.ivRateHome).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tvRateNow).performClick()
        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
    }

    /** The buy icon's dialog runs the purchase through billing, which answers unpaid: no pro icon. */
    @Test
    fun buyDialogRunsUnpaidPurchase() {
        // The flag is written before home starts, so the buy icon is visible on that start.
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        val main = startHome()
        val buy = main.findViewById<View>(R.id.ivInApp)
        assertEquals(View.VISIBLE, buy.visibility)
        buy.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The buy button's id comes from the module's R class, not from the app's.
        dialog.findViewById<View>(com.module.R.id.tvBuy).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        // The default passed is true, so reading false proves the purchase stored an unpaid
        // result.
        assertFalse(AppPref.getInstance().getPref("REMOVE_ADS_KEY", true))
        assertEquals(View.GONE, main.findViewById<View>(R.id.ivPro).visibility)
        assertEquals(View.VISIBLE, buy.visibility)
    }

    /** Offline, the buy icon gives the internet-connection dialog. */
    @Test
    fun buyOfflineShowsConnectionDialog() {
        AppPref.getInstance().setValue("IS_FROM_PLAY_STORE", true)
        val main = startHome()
        // Going offline after home has started means only the click sees the lost connection.
        goOffline()
        main.findViewById<View>(R.id.ivInApp).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.dlg_internet_title)))
    }

    /** The menu icon opens settings and the explore button opens the explore grid. */
    @Test
    fun homeOpensSettingsAndExplore() {
        val main = startHome()
        main.findViewById<View>(R.id.ivEnd).performClick()
        assertEquals(SettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        main.findViewById<View>(R.id.ivExploreWifi).performClick()
        assertEquals(ExploreWifiActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    /** Back opens the exit screen; its Cancel closes only it and Exit finishes the app. */
    @Test
    fun backOpensExitScreen() {
        val main = startHome()
        // Back starts the exit screen and leaves home running.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, intent.component?.className)
        // Two separate exit screens are started from the same intent, so Cancel and Exit are each
        // checked on a fresh instance.
        val cancel = AppHost.start(ExitActivity::class.java, intent)
        cancel.findViewById<View>(R.id.cvCancel).performClick()
        assertTrue(cancel.isFinishing)
        val exit = AppHost.start(ExitActivity::class.java, intent)
        exit.findViewById<View>(R.id.tvExit).performClick()
        assertTrue(exit.isFinishing)
    }

    /** A server config with the promotion flag opens the promotion screen and puts the demo banner in a screen's ad slot. */
    @Test
    fun serverPromotionOpensDemoAndBanner() {
        AppConfig.adServerBaseUrl = adServer(promotion)
        val main = startHome()
        // The config arrives from a background request, so the test waits for home to finish
        // instead of checking at once.
        assertTrue(AppHost.waitFor { main.isFinishing })
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(DemoActivity::class.java.name, intent.component?.className)
        // single() fails unless exactly one /app/getAds request arrived, and it must carry the
        // package as appKey.
        assertEquals("appKey=com.evmerel.wifiexplorer", requests.single().query)
        val demo = AppHost.start(DemoActivity::class.java, intent)
        assertEquals("Try our app", text(demo, R.id.tvDescription))
        assertEquals("Cleaner", text(demo, R.id.tvButtonLabel))
        assertEquals("Install", text(demo, R.id.tvNavigate))

        // A different screen is used to show the demo banner filling the shared ad slot.
        val banner = AppHost.start(SettingActivity::class.java).findViewById<ViewGroup>(R.id.rlAds)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Try our app", banner.findViewById<TextView>(R.id.tvDescription).text.toString())
        assertEquals("Cleaner", banner.findViewById<TextView>(R.id.tvName).text.toString())
    }

    /** A config without the promotion flag keeps home and turns ads on as it says. */
    @Test
    fun serverConfigWithoutPromotionKeepsHome() {
        AppConfig.adServerBaseUrl = adServer("""{"isAdsEnabled":true,"changeStatus":{"isStatusChanged":false}}""")
        val main = startHome()
        // The config is cached once the request completes. The looper is then idled so that
        // main-thread handling of that config runs before the checks.
        assertTrue(AppHost.waitFor { readCacheFile(app).isNotEmpty() })
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        assertFalse(startedScreens().contains(DemoActivity::class.java.name))
        assertTrue(AdManager.getAdsEnabled())
    }

    /** With no server answering, home stays and nothing is cached. */
    @Test
    fun noAdServerKeepsHome() {
        val main = startHome()
        // The predicate never holds, so this call only lets time pass for a request to the closed
        // port to fail.
        AppHost.waitFor(1_500) { false }
        assertFalse(main.isFinishing)
        assertFalse(startedScreens().contains(DemoActivity::class.java.name))
        assertEquals("", readCacheFile(app))
    }

    /** Opening home enqueues the reminder work with the configured delay. */
    @Test
    fun homeSchedulesReminder() {
        AppHost.startProviders()
        // Work already recorded is noted first, so only the work this start enqueues is counted.
        val before = reminderWork().map { it.id }
        AppHost.start(MainActivity::class.java)
        // single() fails if starting home enqueued no reminder or more than one.
        val work = reminderWork().filter { it.id !in before }.single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The work database is queried off the test thread, with a 5 s limit.
        val delay = CompletableFuture.supplyAsync {
            WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString()).initialDelay
        }.get(5, TimeUnit.SECONDS)
        // WorkSpec keeps the initial delay in milliseconds, so the configured minutes are
        // converted before comparing.
        assertEquals(TimeUnit.MINUTES.toMillis(AppConfig.notificationDelayMinutes), delay)
    }

    /**
     * Reminder work is found by a tag equal to the worker's class name.
     */
    private fun reminderWork(): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(NotificationWorkStart::class.java.name).get(5, TimeUnit.SECONDS)

    /** The reminder worker posts one notification that opens the app marked as launched from it. */
    @Test
    fun reminderWorkerPostsNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val executor = Executors.newSingleThreadExecutor()
        try {
            // WorkerParameters are built by hand so the worker can be constructed and run
            // directly. The progress and foreground updaters return futures that never complete.
            val params = WorkerParameters(
                UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, executor,
                WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
                ProgressUpdater { _, _, _ -> SettableFuture.create() },
                ForegroundUpdater { _, _, _ -> SettableFuture.create() }
            )
            // doWork() runs on the test thread, so the notification is posted before the call
            // returns.
            assertEquals(ListenableWorker.Result.success(), NotificationWorkStart(app, params).doWork())
        } finally {
            // Shut down in finally so the executor thread does not outlive a failing run.
            executor.shutdownNow()
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        // savedIntent is the intent wrapped in the notification's PendingIntent.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opened.component?.className)
        assertTrue(opened.getBooleanExtra(AppConfig.launchedFromNotifKey, false))
    }

    private fun startHome(): MainActivity {
        AppHost.startProviders()
        return AppHost.start(MainActivity::class.java)
    }

    /**
     * Drains the started-intent queue until it returns null, so later reads of that queue see
     * nothing.
     */
    private fun startedScreens(): List<String> =
        generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    private fun goOffline() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }

    private fun grantWifiPermissions(gps: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
    }

    /**
     * Sends the broadcast through the app. Delivery happens on the main looper, which is why
     * callers idle it afterwards.
     */
    private fun sendWifiState(state: Int) {
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))
    }

    private fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Same depth-first walk as in SettingsTest: every TextView text under the dialog's decor view,
     * in tree order.
     */
    private fun texts(dialog: Dialog): List<String> {
        val found = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) found += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }

    /**
     * Records only /app/getAds requests but answers every path with the same JSON. The returned
     * base URL ends in a slash.
     */
    private fun adServer(json: String): String {
        val server = serve { exchange ->
            if (exchange.requestURI.path == "/app/getAds") requests += exchange.requestURI
            json
        }
        return "http://127.0.0.1:${server.address.port}/"
    }

    /**
     * Binds to loopback on an ephemeral port and serves one handler for every path. The body is
     * computed per exchange and sent as JSON, with 403 for CONNECT and 200 otherwise. The server
     * is registered for shutdown in tearDown.
     */
    private fun serve(body: (HttpExchange) -> String): HttpServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body(exchange).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (exchange.requestMethod == "CONNECT") 403 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        servers += server
        return server
    }

    /**
     * Binds an ephemeral loopback port and closes the socket at once through use, leaving a port
     * number that nothing is listening on.
     */
    private fun closedPort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}
