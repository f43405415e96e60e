/*
 * Describes one network device by name, IP, MAC and manufacturer, with a default background
 * drawable resource.
 */
package com.evmerel.wifiexplorer.datalayers.model

import com.evmerel.wifiexplorer.R

class WifiDeviceModel(
    var deviceName: String = "",
    var ipAddress: String = "",
    var macAddress: String = "",
    var manufacturer: String = "",
    var backgroundDrawable:Int = R.drawable.drawable_device_bg1
)
