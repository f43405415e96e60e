/*
 * Takes a host from the user, checks it, and starts a traceroute whose hops are gathered into a
 * list shown by a RecyclerView adapter. init builds the TracerouteRunner and an adapter over the
 * hops list. The Go click checks connectivity and calls startTraceroute, which validates the input
 * and, for a valid host, clears hops and calls trace. addHop appends to that list, and showResults
 * hands it to the adapter and restores the Go buttons. While inProgress is set, back presses ask
 * for confirmation before leaving.
 */
package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import app.adapter.TraceRouteAdapter
import app.ids.ViewIds
import app.util.AdManager
import app.util.NetworkUtils
import app.util.showConfirmDialog
import app.util.showInternetConnectionDialog

import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.evmerel.wifiexplorer.R

import base.BaseActivity
import callback.ActivityCallback

import traceroute.TracerouteHop
import traceroute.TracerouteRunner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import java.util.regex.Matcher

/**
 * Runs a traceroute to a user-supplied host and renders each hop in a list.
 */
class TracerouteActivity : BaseActivity(), ActivityCallback, View.OnClickListener {

    private var tracerouteRunner: TracerouteRunner? = null
    private var adapter: TraceRouteAdapter? = null
    /**
     * The adapter is built over this list; addHop appends here, and showResults passes it to the
     * adapter again.
     */
    private var hops: ArrayList<TracerouteHop> = ArrayList()

    private var wasStarted = false
    /**
     * Set when a valid trace starts and cleared by showResults or by confirming the discard in
     * onBackPressed.
     */
    private var inProgress = false

    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private val EXCEED_MATCH = "exceed"
    private val FROM_MATCH = "From"
    private val BRACKET_CLOSE = ")"
    private val BRACKET_OPEN = "("
    private val PING_MATCH = "PING"
    private val FROM_MATCH_2 = "from"
    private val TIME_MATCH = "time="
    private val ERROR_MATCH = "100%"

    private fun init() {
        setUpToolbar()
        setUpAds()
        setUpClickListeners()
        tracerouteRunner = TracerouteRunner(this)
        adapter = TraceRouteAdapter(applicationContext, hops)
        findViewById<CustomRecyclerView>(ViewIds.rvTraceroute).setAdapter(adapter)
        // Places the cursor after any prefilled host text; the !! throws if the field's text is
        // null.
        if (findViewById<AppCompatEditText>(ViewIds.edtHost) != null) {
            findViewById<AppCompatEditText>(ViewIds.edtHost).setSelection(
                findViewById<AppCompatEditText>(
                    ViewIds.edtHost
                )?.text!!.length
            )
        }
    }

    private fun setUpAds() {
        AdManager.loadInterstitial(this, javaClass.simpleName)
        AdManager.showBanner(this, findViewById<RelativeLayout>(ViewIds.rlAds),javaClass.simpleName)
    }

    private fun setUpClickListeners() {
        findViewById<AppCompatImageView>(ViewIds.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.setOnClickListener(this)

    }

    private fun startTraceroute() {
        try {
            // Progress is shown and the Go buttons are hidden before validation; the empty and
            // invalid paths call showResults, which reverses both.
            findViewById<LottieAnimationView>(ViewIds.lottieProgress).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.ivGoIcon)?.visibility = View.GONE
            wasStarted = true
            // Trimming drops leading and trailing characters at or below the space code, so "
            // example.com " becomes "example.com", which Patterns.WEB_URL accepts; an input of
            // only spaces becomes empty.
            val host = findViewById<AppCompatEditText>(ViewIds.edtHost).text.toString().trim { it <= ' ' }
            val webUrlValidator: Matcher = Patterns.WEB_URL.matcher(host)
            val valid = webUrlValidator.matches()
            // Empty input is checked first, so it gets the enter-host message rather than the
            // invalid-host one; neither error path clears hops, so the previous results are handed
            // to the adapter again.
            if (host.isEmpty()) {
                findViewById<AppCompatEditText>(ViewIds.edtHost).error =
                    getString(R.string.enter_traceroute_host)
                showResults()
            } else if (!valid) {
                findViewById<AppCompatEditText>(ViewIds.edtHost).error =
                    getString(R.string.invalid_host_ip)
                showResults()
            } else {
                inProgress = true
                hops.clear()
                showProgress()
                NetworkUtils.hideKeyboard(this, findViewById<AppCompatEditText>(ViewIds.edtHost))
                tracerouteRunner!!.trace(host, 40)
            }
        } catch (e: Exception) {
            // Any exception thrown in this method, including one from the runner call, is printed
            // and otherwise ignored.
            e.printStackTrace()
        }
    }


    // region Custom Funs

    fun addHop(hop: TracerouteHop?) {
        // A null hop throws here instead of being added.
        hops.add(hop!!)
    }

    fun showResults() {
        inProgress = false
        findViewById<LottieAnimationView>(ViewIds.lottieProgress).visibility = View.GONE
        adapter?.setTraceRoutes(hops)
        findViewById<AppCompatImageView>(ViewIds.ivGo)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(ViewIds.ivGoIcon)?.visibility = View.VISIBLE
    }

    private fun showProgress() {
        findViewById<LottieAnimationView>(ViewIds.lottieProgress).visibility = View.VISIBLE
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(ViewIds.tvToolbarTitle)?.text = getString(R.string.traceroute)
    }


    // endregion

    // region Override Funs

    override fun getLayoutId(): Int? {
        return R.layout.activity_traceroute
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun onComplete() {
        setUpAds()
    }

    override fun getPresenter(): ActivityCallback {
        return this
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivGo -> {
                // Without connectivity no trace starts and a dialog is shown instead.
                if (NetworkUtils.isInternetConnected(this)) {
                    startTraceroute()
                } else {
                    showInternetConnectionDialog(this)
                }

            }

        }
    }

    override fun onBackPressed() {
        // With a trace running, back opens a confirmation; positive clears inProgress and calls
        // onBackPressed again, which now takes the else branch, finishes through super and
        // requests the interstitial, while negative leaves everything unchanged.
        if (inProgress) {
            showConfirmDialog(this,
                getString(R.string.traceroute),
                getString(R.string.do_you_want_to_discard_traceroute),
                onPositive = {
                    inProgress = false
                    onBackPressed()
                }
                , onNegative = {

                })
        } else {
            super.onBackPressed()
            AdManager.showInterstitial(this)
        }

    }

    // endregion

}
