package analytics

import android.content.Context
import android.util.Log

/**
 * Records each ad event with the screen it happened on, in the app's log under the tag
 * AdEventLogger ("event screen=name app=package").
 */
class AdEventLogger private constructor() {
    private var packageName = ""

    fun initialize(context: Context) {
        packageName = context.packageName
    }

    fun log(event: String, screenName: String) {
        Log.i(TAG, "$event screen=$screenName app=$packageName")
    }

    companion object {
        const val TAG = "AdEventLogger"
        val instance = AdEventLogger()
    }
}
