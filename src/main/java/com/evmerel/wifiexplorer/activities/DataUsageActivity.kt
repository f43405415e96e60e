/*
 * Shows the phone's network traffic for each of the last 31 days, split into Wi-Fi and mobile,
 * plus overall totals. init sets up the toolbar, back button and ads, shows a loader, then starts
 * a background coroutine. That coroutine runs loadLast31Days, which queries a NetworkUsageReader
 * once per day window, adds to the running totals and fills usageList. Back on the main thread it
 * hides the loader, binds usageList to the list and writes the three totals. The byte and window
 * fields are written only by that background loop, before the main-thread block reads them.
 */
package com.evmerel.wifiexplorer.activities

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.adapter.DataUsageAdapter
import app.ids.ViewIds
import base.BaseActivity
import callback.ActivityCallback
import app.network.NetworkUsageReader
import app.util.AdManager
import app.util.formatDay
import app.util.formatMonthYear
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import com.evmerel.wifiexplorer.datalayers.model.DataUsageModel
import java.text.DecimalFormat
import java.util.Calendar
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataUsageActivity : BaseActivity(), ActivityCallback, View.OnClickListener {
    /**
     * Bounds of the day being queried; each loop pass sets the end first and then moves the start
     * back one midnight.
     */
    private var dayStartMillis: Long = 0
    private var dayEndMillis: Long = 0
    private var wifiBytes: Long = 0
    private var mobileBytes: Long = 0
    private lateinit var wifiUsageText: String
    private lateinit var mobileUsageText: String
    /**
     * Sums over all 31 days. They are never reset, so each run of loadLast31Days adds onto the
     * previous sums.
     */
    private var totalWifiBytes = 0L
    private var totalMobileBytes = 0L
    /**
     * Stats queries run on the Default pool to keep them off the main thread. It is cancelled when
     * the screen is destroyed.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    /**
     * Filled newest day first (index 0 is today) and handed to the adapter as it is.
     */
    private val usageList = java.util.ArrayList<DataUsageModel>()
    override fun getLayoutId(): Int? {
        return R.layout.activity_data_usage
    }

    override fun getPresenter(): ActivityCallback {
        return this@DataUsageActivity
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The interstitial is requested after the normal back handling has run.
        AdManager.showInterstitial(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> onBackPressed()
        }
    }

    override fun onComplete() {
        // Repeats the same ad setup that init already runs.
        setUpScreenTracking()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Formats a byte count as a human-readable string.
     * - Returns "0" if bytes <= 0
     * - Uses 1024-based units (B, KB, MB, GB, TB)
     * - Shows up to 2 decimal places
     */
    private fun formatBytes(bytes: Long): String {
        // Covers zero, which would otherwise reach log10(0) and give negative infinity.
        if (bytes <= 0) return "0"

        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // The unit index is the floor of log base 1024. For example, 1,500,000 bytes gives 6.18 /
        // 3.01 = 2.05, so the index is 2 (MB), and 1,500,000 / 1,048,576 is 1.43, which prints
        // "1.43 MB".
        val digitGroups = (log10(bytes.toDouble()) / log10(1024.0)).toInt()
        val formattedValue = bytes / 1024.0.pow(digitGroups.toDouble())

        // Keeps at least one integer digit and up to two decimals, and drops trailing zeros, so
        // 1024 bytes prints "1 KB".
        val format = DecimalFormat("###0.##")
        return "${format.format(formattedValue)} ${units[digitGroups]}"
    }

    /**
     * Gathers the last 31 days' traffic, split into Wi-Fi and mobile,
     * then stores it in [usageList].
     */
    private fun loadLast31Days() {
        val calendar = Calendar.getInstance()
        // The date parts are captured once so that each pass can set an absolute date. The default
        // lenient Calendar resolves day 0 or negative days into the previous month, so day 0
        // becomes that month's last day.
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)

        // Reader for usage stats
        val networkStatsManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            applicationContext.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
        } else {
            null
        }
        // Below API 23 the reader receives null instead of a stats manager.
        val usageReader = NetworkUsageReader(networkStatsManager)

        // Collect data for last 31 days
        for (i in 0 until 31) {
            // On the first pass the end is the current moment, so today's window runs from
            // midnight to now. On each later pass the end is the midnight set by the previous
            // pass, so every window covers exactly one calendar day.
            dayEndMillis = calendar.timeInMillis
            calendar.set(currentYear, currentMonth, currentDay - i, 0, 0, 0)
            dayStartMillis = calendar.timeInMillis

            wifiBytes = usageReader.wifiBytesBetween(this, dayStartMillis, dayEndMillis)
            mobileBytes = usageReader.mobileBytesBetween(dayStartMillis, dayEndMillis)

            // Accumulate totals
            totalMobileBytes += mobileBytes
            totalWifiBytes += wifiBytes

            // Format the results
            wifiUsageText = formatBytes(wifiBytes)
            mobileUsageText = formatBytes(mobileBytes)

            // The day total is formatted from the raw byte sum, not from the two formatted
            // strings.
            val totalUsageText = formatBytes(wifiBytes + mobileBytes)

            // Determine label for day ("Today" if dayStartMillis is today)
            val dayName = if (DateUtils.isToday(dayStartMillis)) {
                "Today"
            } else {
                // Only the first window starts at today's midnight, so only the first row gets the
                // fixed "Today" label.
                dayStartMillis.formatDay()
            }

            val monthYearString = dayStartMillis.formatMonthYear()

            // One entry per day, giving 31 rows.
            usageList.add(
                DataUsageModel(
                    date = dayName,
                    monthYear = monthYearString,
                    wifiData = wifiUsageText,
                    mobileData = mobileUsageText,
                    totalData = totalUsageText
                )
            )
        }
    }

    private fun setUpScreenTracking() {
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds), javaClass.simpleName)
    }
    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
    }

    private fun setUpAdapter() {
        // Initialize adapter and assign it to RecyclerView
        val adapter = DataUsageAdapter(this, usageList)
        // Called only after the loop has finished, so the adapter receives the complete list.
        findViewById<CustomRecyclerView>(ViewIds.rvDataUsage).adapter = adapter
    }

    private fun init() {
        setUpToolbar()
        setUpClickListeners()
        setUpScreenTracking()
        // The loader stays visible until the coroutine's main-thread block hides it.
        findViewById<LottieAnimationView>(ViewIds.lottieLoader)?.visibility = View.VISIBLE
        // Gathers the usage in the background, then shows it on the main thread
        coroutineScope.launch {
            // loadLast31Days does not suspend, so cancelling the scope cannot stop the loop once
            // it has started.
            loadLast31Days()
            // Every view change happens on the main thread, after the data has been fully
            // gathered.
            withContext(Dispatchers.Main) {
                findViewById<LottieAnimationView>(ViewIds.lottieLoader)?.visibility = View.GONE
                setUpAdapter()
                findViewById<AppCompatTextView>(ViewIds.tvTotalMobileUsage)?.text = formatBytes(totalMobileBytes)
                findViewById<AppCompatTextView>(ViewIds.tvTotalWifiUsage)?.text = formatBytes(totalWifiBytes)
                val totalBytes: Long = totalMobileBytes + totalWifiBytes
                findViewById<AppCompatTextView>(ViewIds.tvTotalUsage)?.text = formatBytes(totalBytes)
            }
        }

    }
    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text =  getString(R.string.data_usage)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the background job, so its main-thread block is not entered once the screen is
        // gone.
        coroutineScope.cancel()
    }
}
