package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.adapter.PingInfoAdapter
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils
import app.util.showInternetConnectionDialog
import base.BaseActivity
import callback.ActivityCallback
import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Pings a user-supplied host four times and lists ping's output line by line as it arrives.
 */
class PingActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    private val scope = CoroutineScope(Dispatchers.IO)
    private val pingResults = ArrayList<String>()
    private var adapter: PingInfoAdapter? = null
    private var process: Process? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_ping
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        setClickListeners()
        setUpRecyclerView()
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.ping)
    }

    private fun setUpAds() {
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds), javaClass.simpleName)
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)
    }

    private fun setUpRecyclerView() {
        adapter = PingInfoAdapter(pingResults)
        findViewById<CustomRecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    private fun startPing() {
        val etHost = findViewById<AppCompatEditText>(ViewIds.etHost)
        val host = etHost.text.toString().trim()
        if (host.isEmpty()) {
            etHost.error = getString(R.string.ping_enter_host)
        } else if (!Patterns.WEB_URL.matcher(host).matches()) {
            etHost.error = getString(R.string.invalid_host_ip)
        } else {
            NetworkUtils.hideKeyboard(this, etHost)
            pingResults.clear()
            adapter?.setPingResults(pingResults)
            showLoading(true)
            scope.launch {
                try {
                    // stderr is merged so ping's own error messages are listed too.
                    val started = ProcessBuilder("ping", "-c", "4", host)
                        .redirectErrorStream(true)
                        .start()
                    process = started
                    val reader = BufferedReader(InputStreamReader(started.inputStream))
                    var line: String? = reader.readLine()
                    while (line != null) {
                        if (line.isNotBlank()) {
                            val text: String = line
                            withContext(Dispatchers.Main) { addResult(text) }
                        }
                        line = reader.readLine()
                    }
                    reader.close()
                    started.waitFor()
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) { addResult(getString(R.string.ping_failed)) }
                }
                withContext(Dispatchers.Main) { showLoading(false) }
            }
        }
    }

    private fun addResult(text: String) {
        pingResults.add(text)
        adapter?.setPingResults(pingResults)
    }

    private fun showLoading(loading: Boolean) {
        findViewById<LottieAnimationView>(ViewIds.lottieLoading)?.visibility =
            if (loading) View.VISIBLE else View.GONE
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility =
            if (loading) View.GONE else View.VISIBLE
    }

    override fun onComplete() {
        setUpAds()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivGo -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    startPing()
                } else {
                    showInternetConnectionDialog(this)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A running ping is stopped with the screen.
        process?.destroy()
        scope.cancel()
    }
}
