package com.common.module.utils

import android.content.Context
import app.util.AppConfig

/**
 * Stores the screen size in pixels, which every dialog sizes itself from.
 */
fun setBaseWindowDimensions(context: Context) {
    val metrics = context.resources.displayMetrics
    AppConfig.screenWidth = metrics.widthPixels
    AppConfig.screenHeight = metrics.heightPixels
}
