package com.evmerel.wifiexplorer.datalayers.model

/**
 * Frequency, networkId, passsword and status have no defaults and must be passed.
 */
class ScanWifiModel(
    var wifiName: String = "",
    var bssid: String = "",
    var capabilitites: String = "",
    var frequency: Int,
    var signalStrength: Int = 0,
    var networkId: Int,
    var passsword: Int,
    var status: Int,
)
