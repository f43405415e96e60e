package com.evmerel.wifiexplorer.datalayers.serverad

/**
 * Answered by requestAd once the server ad config has been fetched (true) or could not be (false).
 */
interface OnAdLoaded {
    fun adLoad(isLoaded: Boolean)
}
