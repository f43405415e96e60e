/*
 * Shows a full-screen exit prompt. Cancel and back close only this screen, while the exit action
 * closes every activity in the task through finishAffinity.
 */
package com.evmerel.wifiexplorer.activities

import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import base.BaseActivity
import callback.ActivityCallback
import app.ids.ViewIds
import com.evmerel.wifiexplorer.R

class ExitActivity : BaseActivity(), ActivityCallback {
    override fun getLayoutId(): Int? {
        return R.layout.activity_exit
    }

    override fun getPresenter(): ActivityCallback {
        return this@ExitActivity
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onComplete() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setClickListeners()
        // Stretches the window to match its parent in both directions, so the prompt covers the
        // whole screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onResume() {
        super.onResume()
    }
    private fun setClickListeners() {
        findViewById<CardView>(ViewIds.cvCancel)?.setOnClickListener { finish() }
        // finishAffinity also finishes the activities below this one in the task.
        findViewById<AppCompatTextView>(ViewIds.tvExit)?.setOnClickListener { finishAffinity() }
    }

}
