package com.evmerel.wifiexplorer.datalayers.model

/**
 * Frequency, networkId, password and status have no defaults and must be passed.
 */
class ScanWifiModel(
    var wifiName: String = "",
    var bssid: String = "",
    var capabilities: String = "",
    var frequency: Int,
    var signalStrength: Int = 0,
    var networkId: Int,
    var password: Int,
    var status: Int,
)
