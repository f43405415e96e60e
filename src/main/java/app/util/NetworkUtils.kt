package app.util

import android.app.Activity
import android.app.AppOpsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.WifiDeviceModel

/**
 * Network, settings and store helpers the screens share.
 */
object NetworkUtils {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
    private lateinit var appContext: Context

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    @Suppress("DEPRECATION")
    fun isInternetConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun isWifiEnabled(context: Context): Boolean =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled

    fun isGpsEnabled(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .isProviderEnabled(LocationManager.GPS_PROVIDER)

    /**
     * Whether the user has granted this app usage access in system settings.
     */
    @Suppress("DEPRECATION")
    fun hasUsageAccess(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun hideKeyboard(context: Context, view: View?) {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        view?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * The Wi-Fi channel of a frequency in MHz: 2412 to 2472 are channels 1 to 13, 2484 is 14, and
     * 5 GHz channels count in 5 MHz steps from 5000, and 6 GHz channels (5955 to 7115) in 5 MHz steps
     * from 5950. Any other frequency gives -1.
     */
    fun getChannelFromFrequency(frequency: Int): Int = when (frequency) {
        2484 -> 14
        in 2412..2472 -> (frequency - 2407) / 5
        in 5000..5900 -> (frequency - 5000) / 5
        in 5955..7115 -> (frequency - 5950) / 5
        else -> -1
    }

    /**
     * This device, the router (the .1 address) or any other device.
     */
    fun getDeviceIcon(model: WifiDeviceModel, context: Context): Int = when {
        model.manufacturer.isNotEmpty() -> R.drawable.ic_mobile
        model.ipAddress.endsWith(".1") -> R.drawable.ic_router
        else -> R.drawable.ic_device
    }

    fun getRecordTypes(): List<String> = listOf(
        AppConfig.nsRecordType, AppConfig.aRecordType, AppConfig.cnameRecordType, AppConfig.soaRecordType,
        AppConfig.ptrRecordType, AppConfig.mxRecordType, AppConfig.txtRecordType, AppConfig.aaaaRecordType,
        AppConfig.dlvRecordType, AppConfig.dnskeyRecordType, AppConfig.dsRecordType, AppConfig.dataRecordType,
        AppConfig.internetAddressRecordType, AppConfig.nsecRecordType, AppConfig.nsec3RecordType,
        AppConfig.nsec3paramRecordType, AppConfig.openpgpkeyRecordType, AppConfig.optRecordType,
        AppConfig.rrsigRecordType, AppConfig.srvRecordType, AppConfig.tlsaRecordType, AppConfig.unknownRecordType
    )

    /**
     * The first entry lets WhoisActivity pick its default server.
     */
    fun whoisServers(): List<String> = listOf(
        "Use default", "whois.iana.org", "whois.verisign-grs.com", "whois.arin.net",
        "whois.ripe.net", "whois.apnic.net", "whois.lacnic.net", "whois.afrinic.net"
    )

    @Suppress("DEPRECATION")
    fun isInstalledFromPlayStore(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) == PLAY_STORE_PACKAGE

    fun openAppSettings(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivityForResult(intent, requestCode)
    }

    fun openSettingsForRequest(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
    }

    /**
     * Opens this app's store page, in the store app when there is one, else in the browser.
     */
    fun rateApp(context: Context) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")))
        }
    }

    fun shareApp(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text + "\nhttps://play.google.com/store/apps/details?id=" + context.packageName)
        }
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)))
    }
}
