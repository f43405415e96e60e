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
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Tries a fixed set of well-known TCP ports on a host and lists each open one, e.g. "22  SSH".
 */
class PortScanActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    companion object {
        /** Port to service name, scanned in this order. */
        val SERVICE_PORTS: Map<Int, String> = linkedMapOf(
            21 to "FTP",
            22 to "SSH",
            23 to "Telnet",
            25 to "SMTP",
            53 to "DNS",
            80 to "HTTP",
            110 to "POP3",
            143 to "IMAP",
            443 to "HTTPS",
            445 to "SMB",
            3306 to "MySQL",
            3389 to "RDP",
            5432 to "PostgreSQL",
            8080 to "HTTP-Alt"
        )

        private const val CONNECT_TIMEOUT_MS = 300
    }

    private val scope = CoroutineScope(Dispatchers.IO)
    private val openPorts = ArrayList<String>()
    private var adapter: PingInfoAdapter? = null

    override fun getLayoutId(): Int? {
        return R.layout.activity_port_scan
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
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.port_scanner)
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
        adapter = PingInfoAdapter(openPorts)
        findViewById<CustomRecyclerView>(ViewIds.recyclerView).adapter = adapter
    }

    private fun startScan() {
        val etHost = findViewById<AppCompatEditText>(ViewIds.etHost)
        val host = etHost.text.toString().trim()
        if (host.isEmpty()) {
            etHost.error = getString(R.string.port_scan_enter_host)
        } else if (!Patterns.WEB_URL.matcher(host).matches()) {
            etHost.error = getString(R.string.invalid_host_ip)
        } else {
            NetworkUtils.hideKeyboard(this, etHost)
            openPorts.clear()
            adapter?.setPingResults(openPorts)
            showLoading(true)
            scope.launch {
                val address = try {
                    InetAddress.getByName(host)
                } catch (e: Exception) {
                    null
                }
                if (address == null) {
                    withContext(Dispatchers.Main) {
                        etHost.error = getString(R.string.invalid_host_ip)
                        showLoading(false)
                    }
                    return@launch
                }
                var found = 0
                for ((port, service) in SERVICE_PORTS) {
                    if (isPortOpen(address, port)) {
                        found++
                        withContext(Dispatchers.Main) { addResult("$port  $service") }
                    }
                }
                withContext(Dispatchers.Main) {
                    if (found == 0) {
                        addResult(getString(R.string.port_scan_none_open))
                    }
                    showLoading(false)
                }
            }
        }
    }

    private fun isPortOpen(address: InetAddress, port: Int): Boolean {
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS) }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun addResult(text: String) {
        openPorts.add(text)
        adapter?.setPingResults(openPorts)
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
                    startScan()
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
        scope.cancel()
    }
}
