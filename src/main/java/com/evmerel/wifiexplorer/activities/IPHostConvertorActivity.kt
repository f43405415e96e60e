/*
 * Takes a host name or IP address typed by the user and shows the resolved address together with
 * the host name looked up for that address. A click on the go icon runs ipHostConverter, which
 * checks connectivity and non-blank input, hides the old result and shows a loader. It then
 * resolves on an IO coroutine and switches to the main thread to hide the loader and show the
 * text. A failed lookup marks the input field with an error. Ads are loaded at start and again
 * from onComplete, and an interstitial is shown on back.
 */
package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.wifiexplorer.R
import base.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import callback.ActivityCallback
import java.net.InetAddress

class IPHostConvertorActivity : BaseActivity(), ActivityCallback, View.OnClickListener {
    override fun getPresenter(): ActivityCallback = this

    override fun getLayoutId(): Int = R.layout.activity_iphost_convertor

    /**
     * Work launched on this scope runs on the IO dispatcher, so the blocking DNS lookups below
     * stay off the main thread. It is cancelled when the screen is destroyed.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        setUpToolbar()

        setClickListeners()
        //Loading Banner Ad
        loadBannerAd()

        // Moves the cursor to the end of any text already in the host field.
        findViewById<EditText>(ViewIds.etHost)?.let { edit ->
            edit.setSelection(edit.getText().length)
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.ip_host_convertor)
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)
    }

    private fun loadBannerAd() {
        // Loads the interstitial that onBackPressed later shows, then places a banner in the ad
        // container.
        AdManager.loadInterstitial(this, IPHostConvertorActivity::class.java.simpleName)
        AdManager.showBanner(
            this,
            findViewById<RelativeLayout>(ViewIds.adContainer),
            IPHostConvertorActivity::class.java.simpleName,
        )
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> onBackPressed()
            R.id.ivGo -> {
                ipHostConverter()
            }
        }
    }
    private fun ipHostConverter() {
        val isConnected = NetworkUtils.isInternetConnected(this@IPHostConvertorActivity)
        if (isConnected) {
            val etHost = findViewById<AppCompatEditText>(ViewIds.etHost)
            // Input that is empty or only whitespace skips the lookup and sets an error on the
            // field instead.
            if (etHost.getText().toString().trim().isNotEmpty()) {
                NetworkUtils.hideKeyboard(this@IPHostConvertorActivity, etHost)
                val host = etHost.getText().toString().trim()
                var result = ""

                // The previous result stays hidden and the loader spins until the coroutine
                // reaches its main-thread block.
                findViewById<AppCompatTextView>(ViewIds.tvResult)?.visibility = View.GONE
                findViewById<LottieAnimationView>(ViewIds.loader)?.visibility = View.VISIBLE

                scope.launch {
                    // Resolve the entered host, then look up the host name of the resolved address
                    try {
                        val address = InetAddress.getByName(host)
                        val numericAddress = InetAddress.getByName(address.getHostAddress())
                        result = address.getHostAddress() + "\n" + numericAddress.getHostName()
                    } catch (e: Exception) {
                        // reportInvalidHost changes views, so it is posted to the UI thread
                        // instead of running on the IO thread.
                        runOnUiThread {
                            result = reportInvalidHost()
                        }
                    }
                    // Views may only be touched on the main thread; if result is still empty here,
                    // tvResult stays hidden.
                    withContext(Dispatchers.Main) {

                        findViewById<LottieAnimationView>(ViewIds.loader)?.visibility = View.GONE

                        if (!result.isEmpty()) {
                            findViewById<AppCompatTextView>(ViewIds.tvResult)?.visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(ViewIds.tvResult).text = result
                        }
                    }
                }
            } else {
                etHost.setError(getString(R.string.invalid_host_ip))
            }
        } else {
            showMessage(getString(R.string.no_connectivity), true)
        }

    }

    /**
     * Hides the loader, flags the host field and returns the same error text for use as the
     * result.
     */
    private fun reportInvalidHost(): String {
        findViewById<LottieAnimationView>(ViewIds.loader)?.visibility = View.GONE
        findViewById<AppCompatEditText>(ViewIds.etHost).setError(getString(R.string.invalid_host_ip))
        return getString(R.string.invalid_host_ip)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    //Inherited method from ActivityCallback interface
    override fun onComplete() {
        //Loading Banner Ad
        loadBannerAd()
    }

    /**
     * Cancelling the scope means a lookup still running when the screen goes away cannot reach the
     * view updates, because withContext checks for cancellation before switching.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
