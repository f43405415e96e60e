/*
 * Pairs a display name with an icon resource id that callers must supply.
 */
package com.evmerel.wifiexplorer.datalayers.model

class WifiExploreModel(
    var name: String="",
    var icon: Int
)
