package app.network

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

/**
 * Reads device-wide traffic (received plus sent bytes) from [NetworkStatsManager].
 * Every failure, including a null manager, gives 0.
 */
class NetworkUsageReader(private val networkStatsManager: NetworkStatsManager?) {

    @Suppress("UNUSED_PARAMETER")
    fun wifiBytesBetween(context: Context, start: Long, end: Long): Long {
        return bytesBetween(ConnectivityManager.TYPE_WIFI, "", start, end)
    }

    fun mobileBytesBetween(start: Long, end: Long): Long {
        return bytesBetween(ConnectivityManager.TYPE_MOBILE, null, start, end)
    }

    private fun bytesBetween(networkType: Int, subscriberId: String?, start: Long, end: Long): Long {
        val manager = networkStatsManager ?: return 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 0
        return try {
            val bucket = manager.querySummaryForDevice(networkType, subscriberId, start, end)
                ?: return 0
            bucket.rxBytes + bucket.txBytes
        } catch (e: Exception) {
            0
        }
    }
}
