package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evmerel.wifiexplorer.R
import base.BaseActivity
import callback.ActivityCallback
import java.io.IOException

class LicenseDetailActivity : BaseActivity() {
    override fun getPresenter(): ActivityCallback? = null

    override fun getLayoutId(): Int = R.layout.comman_activity_webview_all

    /**
     * Joined with pathSeparator and a file name, for example "license/notice.html".
     */
    private val assetDir = "license"
    private val pathSeparator = "/"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }

    private fun init() {
        setUpToolbar()
        // The margins are in pixels; the cast requires the WebView's parent to give it margin
        // layout params.
        val params = findViewById<WebView>(R.id.wvAll)?.getLayoutParams() as ViewGroup.MarginLayoutParams
        params.setMargins(20, 0, 20, 0)
        findViewById<WebView>(R.id.wvAll)?.layoutParams = params

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary))

        loadUrl()
    }

    private fun loadUrl() {
        findViewById<WebView>(R.id.wvAll)?.let {
            // Passing true clears the disk cache as well as the memory cache.
            it.clearCache(true)
            it.settings.setBuiltInZoomControls(true)
            // The scale is in percent.
            it.setInitialScale(2)
            // Wide viewport with overview mode lays the page out at its own width and fits it to
            // the screen, and the built-in zoom lets the user enlarge it.
            it.settings.setLoadWithOverviewMode(true)
            it.settings.setUseWideViewPort(true)

            try {
                val licenseFiles: Array<String> =
                    assets.list(assetDir)!!
                // Empty names and non-HTML entries are skipped; each match is loaded in turn into
                // the same WebView.
                for (fileName in licenseFiles) {
                    if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".html")) {
                        it.loadUrl("file:///android_asset/$assetDir$pathSeparator$fileName")
                    }
                }
            } catch (e: IOException) {
                // A listing failure is only printed, so the WebView stays empty.
                e.printStackTrace()
            }
        }
    }

    private fun setUpToolbar() {
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text =
            getString(R.string.license_credits)
        // The end icon is made visible and works as the back button for this screen.
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener { view -> onBackClick(view) }
    }

    private fun onBackClick(view: View?) {
        onBackPressed()
    }
}
