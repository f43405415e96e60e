package com.common.module.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.evmerel.wifiexplorer.R

/**
 * Shows the page of the "url" extra.
 */
class PrivacyPolicyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comman_activity_webview_all)
        findViewById<AppCompatTextView>(R.id.tvToolbarTitle)?.text = getString(R.string.label_privacy_policy)
        findViewById<AppCompatImageView>(R.id.ivEnd)?.visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.ivEnd)?.setOnClickListener { finish() }
        findViewById<WebView>(R.id.wvAll)?.let {
            it.webViewClient = WebViewClient()
            intent.getStringExtra("url")?.let(it::loadUrl)
        }
    }
}
