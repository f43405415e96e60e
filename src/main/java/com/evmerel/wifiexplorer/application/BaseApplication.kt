/*
 * Sets up process-wide services at startup and tracks whether the app is in the foreground.
 * onCreate stores the singleton instance, initializes preferences, network utilities, window
 * dimensions, Firebase and ad event logging, then registers this class as an observer of the
 * process lifecycle. ON_START and ON_STOP then update the shared flag that isInForeground reads,
 * and a stop re-enables BaseActivity.appOpenManager unless AppConfig.shownFlag is set.
 */
package com.evmerel.wifiexplorer.application

import analytics.AdEventLogger
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import base.BaseActivity
import com.common.module.storage.AppPref
import com.common.module.utils.setBaseWindowDimensions
import com.google.firebase.FirebaseApp
import app.util.AppConfig
import app.util.NetworkUtils
import java.util.Date
import java.util.Random

class BaseApplication : MultiDexApplication(), LifecycleEventObserver {

    companion object {
        private var isForeground: Boolean = true

        @JvmStatic
        fun isInForeground(): Boolean {
            return isForeground
        }

        /**
         * Set in onCreate; reading it before the application has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: BaseApplication
    }

    // Seconds since the epoch as an id, or a random number if that fails
    fun generateId(): Int {
        var id: Int = 0
        try {
            // Milliseconds are divided down to seconds, and the modulo keeps the value within Int
            // range; for example, 1,700,000,000,000 ms becomes 1,700,000,000.
            id = (Date().time / 1000L % Integer.MAX_VALUE).toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback ids fall between 10 and 9008 inclusive.
            id = Random().nextInt(8999) + 10
        }
        return id
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        MultiDex.install(this)
        AppPref.initialize(this)
        NetworkUtils.initialize(this)
        setBaseWindowDimensions(this)

        FirebaseApp.initializeApp(this);
        AdEventLogger.instance.initialize(this)

        // watch app life cycle event from LifecycleOwner class
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> isForeground = true
            Lifecycle.Event.ON_STOP -> {
                isForeground = false
                if (!AppConfig.shownFlag) {
                    BaseActivity.appOpenManager.setEnabled(true)
                }
            }

            else -> {}
        }
    }

}
