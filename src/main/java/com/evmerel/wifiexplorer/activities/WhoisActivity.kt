/*
 * Lets the user type a host, pick a WHOIS server from a spinner, and see that server's text reply.
 * A tap on the go button checks connectivity, hides the keyboard and calls findWhoisData. That
 * method validates the host against the web-URL pattern, swaps the go icon for a loading animation
 * and runs lookup on an IO-dispatcher scope. The spinner callback stores the chosen server in a
 * field that the lookup reads. The coroutine writes the reply into the result field, then switches
 * to the main thread to show it, and onDestroy cancels the scope.
 */
package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.os.StrictMode
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils
import app.util.showInternetConnectionDialog
import com.airbnb.lottie.LottieAnimationView
import com.evmerel.wifiexplorer.R
import base.BaseActivity
import callback.ActivityCallback
import java.io.IOException
import java.net.SocketException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.net.whois.WhoisClient

class WhoisActivity : BaseActivity(), ActivityCallback, View.OnClickListener,
    AdapterView.OnItemSelectedListener {
    /**
     * Read again from the host field on every lookup; init also fills it once when the screen
     * opens.
     */
    private var host: String? = null
    /**
     * Set only by the spinner callback. If it is still null when the coroutine runs, the lookup
     * throws, the catch swallows it, and the not-found text is shown.
     */
    private var server: String? = null
    /**
     * Written by the IO coroutine and read by the main-thread block that follows it with
     * withContext.
     */
    private var result: String? = null

    /**
     * This scope is not tied to the activity lifecycle, so onDestroy has to cancel it itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun getLayoutId(): Int? {
        return R.layout.activity_whois
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AdManager.showInterstitial(this)
    }

    /**
     * Loads and shows the ads again when the base class reports completion.
     */
    override fun onComplete() {
        setUpAds()

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivGo -> {
                if (NetworkUtils.isInternetConnected(this)) {
                    NetworkUtils.hideKeyboard(this,findViewById<AppCompatEditText>(ViewIds.etHost))
                    findWhoisData()
                } else
                    showInternetConnectionDialog(this)
            }
        }
    }

    /**
     * Stores the label of the chosen entry. The label "Use default" is later mapped to InterNIC in
     * lookup. A null parent makes the value the text "null" instead of throwing.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            server = parent?.getItemAtPosition(position).toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * Empty or non-URL input sets an error on the field and starts nothing. Valid input such as
     * "example.com" hides the go button and the old result, shows the loading animation, clears
     * result and launches the lookup. If there is no connection, this check does nothing at all.
     */
    private fun findWhoisData() {
        try {
            if (NetworkUtils.isInternetConnected(this)) {
                host = findViewById<AppCompatEditText>(ViewIds.etHost).text.toString()
                if (host!!.isNotEmpty()) {
                    if (Patterns.WEB_URL.matcher(host!!).matches()) {
                        try {
                            findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.GONE
                            findViewById<LottieAnimationView>(ViewIds.lottieLoading)?.visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(ViewIds.layoutResult)?.visibility = View.GONE
                            // Clearing result first means a failed lookup shows the not-found text
                            // rather than the previous reply.
                            result = ""
                            scope.launch {
                                try {
                                    result = lookup(host!!, server!!)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                // Views may only be changed on the main thread, so the update
                                // switches dispatcher. It runs whether or not lookup threw.
                                withContext(Dispatchers.Main) {
                                    findViewById<LottieAnimationView>(ViewIds.lottieLoading).visibility = View.GONE
                                    findViewById<ConstraintLayout>(ViewIds.layoutResult)?.visibility = View.VISIBLE
                                    findViewById<AppCompatTextView>(ViewIds.tvResult).text = result
                                    findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.VISIBLE
                                    // Any empty output, including output from a failed connection,
                                    // is replaced by the not-found message.
                                    if (result?.isEmpty() == true) {
                                        findViewById<AppCompatTextView>(ViewIds.tvResult).text =
                                            getString(R.string.data_not_found)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.VISIBLE
                        }
                    } else
                        findViewById<AppCompatEditText>(ViewIds.etHost).error =
                            getString(R.string.invalid_host_ip)
                } else
                    findViewById<AppCompatEditText>(ViewIds.etHost).error =
                        getString(R.string.invalid_host_ip)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun lookup(hostname: String, server: String): String {
        val response = StringBuilder("")
        val whois = WhoisClient()

        try {
            // Lifts the StrictMode thread checks for the calling thread before the socket is
            // opened.
            val policy = StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
            StrictMode.setThreadPolicy(policy)
            // Fall back to InterNIC when no specific server was chosen
            val whoisServer = if (server == "Use default") "whois.internic.net" else server
            whois.connect(whoisServer)
            // The query is the hostname with "=" in front of it; the reply text is appended as
            // returned.
            response.append(whois.query("=$hostname"))
        } catch (e: SocketException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            whois.disconnect()
        }
        // On a socket or I/O failure this returns whatever was appended so far, often "", which
        // the caller treats as no data. The connection is closed in either case.
        return response.toString()
    }


    private fun setUpAds() {
        // Both ad calls use the class's simple name as a tag. This method runs during init and
        // again from onComplete.
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.adContainer), javaClass.simpleName)
    }

    private fun setClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)
    }

    private fun init() {
        setUpToolbar()
        setUpAds()
        setClickListeners()
        // The spinner entries come from NetworkUtils.whoisServers(). Choosing an entry fires
        // onItemSelected, which fills server.
        val adapter: ArrayAdapter<*> = ArrayAdapter<Any?>(
            this, R.layout.spinner_item,
            NetworkUtils.whoisServers()
        )
        findViewById<AppCompatSpinner>(ViewIds.spinnerServer).adapter = adapter
        findViewById<AppCompatSpinner>(ViewIds.spinnerServer).onItemSelectedListener = this
        host = findViewById<AppCompatEditText>(ViewIds.etHost).text.toString()
        // Moves the cursor to the end of any text already in the host field.
        findViewById<AppCompatEditText>(ViewIds.etHost)?.setSelection(findViewById<AppCompatEditText>(ViewIds.etHost)?.text!!.length)
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvTitle)?.text = getString(R.string.whois)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any lookup coroutine that is still running, so it does not go on to update views
        // after the activity is destroyed.
        scope.cancel()
    }
}
