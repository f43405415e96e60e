/*
 * Holds app-wide settings as mutable fields of one singleton object, which other files read
 * directly. Among them are screen size, storage paths, DNS record type names, ad event names, the
 * cached ad file name and ad server settings.
 */
package app.util

import android.os.Environment
import java.io.File

/**
 * The app's settings.
 */
object AppConfig {
    val retryLimit = 9
    var shownFlag: Boolean = false
    /**
     * showPermissionDialog reads screenWidth to size its dialog, so it should be set before that
     * dialog is shown.
     */
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    var photoBlenderDir: String =
        (Environment.getExternalStorageDirectory().toString() + File.separator
                + "Photo Blender")
    /**
     * The derived directories are built once, from the value photoBlenderDir has when the object
     * is first initialised; changing photoBlenderDir later does not update them.
     */
    var photoBlenderImagesDir: String = (photoBlenderDir
            + File.separator + "Photo Blender Images")
    var tempDir: String = (photoBlenderDir
            + File.separator + ".temp")
    var launchedFromNotifKey: String = "launchedFromNotif"
    /**
     * Display names for DNS resource record types, one string per type.
     */
    var nsRecordType = "NS"
    var aRecordType = "A"
    var cnameRecordType = "CNAME"
    var soaRecordType = "SOA"
    var ptrRecordType = "PTR"
    var mxRecordType = "MX"
    var txtRecordType = "TXT"
    var aaaaRecordType = "AAAA"
    var dlvRecordType = "DLV"
    var dnskeyRecordType = "DNSKEY"
    var dsRecordType = "DS"
    var dataRecordType = "DATA"
    var internetAddressRecordType = "InternetAddressRR"
    var nsecRecordType = "NSEC"
    var nsec3RecordType = "NSEC3"
    var nsec3paramRecordType = "NSEC3PARAM"
    var openpgpkeyRecordType = "OPENPGPKEY"
    var optRecordType = "OPT"
    var rrsigRecordType = "RRSIG"
    var srvRecordType = "SRV"
    var tlsaRecordType = "TLSA"
    var unknownRecordType = "UNKNOWN"
    /**
     * Event names for ad impressions and clicks, one impression and one click name per ad format.
     */
    var rectBannerImpEvent = "WE_RectBanner_Imp"
    var rectBannerClickEvent = "WE_RectBanner_click"
    var interImpEvent = "WE_Inter_Imp"
    var interClickEvent = "WE_Inter_Click"
    var bannerImpEvent = "WE_Banner_Imp"
    var bannerClickEvent = "WE_Banner_Click"
    var nativeImpEvent = "WE_Native_Imp"
    var nativeClickEvent = "WE_Native_Click"
    var openImpEvent = "WE_Open_Imp"
    var openClickEvent = "WE_Open_Click"
    /**
     * DataFileStore joins this name to the app's data directory to locate the cached ad file.
     */
    internal var adDataFileName = "adDataFile"

    /**
     * Where requestAd fetches the server ad config; a run or test points it at a server on this
     * machine with the system property wifiexplorer.adServerUrl or by setting it.
     */
    var adServerBaseUrl: String = System.getProperty("wifiexplorer.adServerUrl") ?: "https://ads.invalid/"
    var adServerAppKey: String = "com.evmerel.wifiexplorer"
    /**
     * Minutes from opening the home screen until the reminder notification.
     */
    var notificationDelayMinutes: Long = 24 * 60L

    /**
     * Returns minutes, as stored; callers convert to other units themselves.
     */
    fun getNotificationDelay(): Long = notificationDelayMinutes
}
