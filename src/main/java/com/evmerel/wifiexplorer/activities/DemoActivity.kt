/*
 * Shows a promotional screen built from cached JSON. init reads the cache file, parses it with
 * Gson into an AdDataResponse, and fills in the logo, description and button text from its
 * changeStatus section. The navigate button opens changeStatus's playStoreUrl, and the skip button
 * opens MainActivity with a comeFromDemo flag. adDataResponse is assigned in init before the
 * listeners are attached, so click handlers can read it.
 */
package com.evmerel.wifiexplorer.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import base.BaseActivity
import callback.ActivityCallback
import app.ids.ViewIds
import app.util.readCacheFile
import com.bumptech.glide.Glide
import com.common.module.model.AdDataResponse
import com.google.gson.Gson
import com.evmerel.wifiexplorer.R

class DemoActivity : BaseActivity(), View.OnClickListener {
    private lateinit var adDataResponse: AdDataResponse
    override fun getLayoutId(): Int? {
        return R.layout.activity_demo
    }

    override fun getPresenter(): ActivityCallback? {
        return null
    }

    override fun onBackPressed() {
        // Closes this activity and every activity below it in the task, not just this screen.
        finishAffinity()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvNavigate -> {
                openUrl(adDataResponse.changeStatus?.playStoreUrl)
            }

            R.id.tvSkip -> {
                navigateToMain()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun openUrl(url: String?) {
        // A null URL does nothing. Otherwise the string is parsed as-is and opened with
        // ACTION_VIEW.
        url?.let {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            startActivity(browserIntent)
        }
    }

    private fun navigateToMain() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // The flag tells MainActivity that it was reached from this screen. finish removes this
        // screen from the back stack.
        mainIntent.putExtra("comeFromDemo", true)
        startActivity(mainIntent)
        finish()
    }
    private fun setClickListeners() {
        findViewById<AppCompatTextView>(ViewIds.tvNavigate).setOnClickListener(this)
        findViewById<AppCompatTextView>(ViewIds.tvSkip).setOnClickListener(this)
    }

    private fun init() {
        val jsonData = readCacheFile(this)
        adDataResponse = Gson().fromJson(jsonData, AdDataResponse::class.java)
        val changeStatus = adDataResponse.changeStatus
        try {
            // A failed image load is caught and logged, so the text setup below still runs.
            Glide.with(this).load(changeStatus?.appLogo).into(findViewById<AppCompatImageView>(ViewIds.ivAppLogo))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        findViewById<AppCompatTextView>(ViewIds.tvDescription)?.text = changeStatus?.description
        val buttonTextInput = changeStatus?.buttonText
        val buttonTextParts: Array<String>? =
            buttonTextInput?.split("##".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        if (buttonTextParts != null && buttonTextParts.size == 2) {
            findViewById<AppCompatTextView>(ViewIds.tvButtonLabel)?.text = buttonTextParts[0]
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = buttonTextParts[1]
        } else {
            // Any other shape, including null, puts the whole text on the button and leaves the
            // label unchanged.
            findViewById<AppCompatTextView>(ViewIds.tvNavigate)?.text = changeStatus?.buttonText
        }
        setClickListeners()
    }
}
