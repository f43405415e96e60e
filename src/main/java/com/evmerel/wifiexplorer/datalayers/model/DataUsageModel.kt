/*
 * Holds one data-usage row, with every value a nullable string defaulting to empty.
 */
package com.evmerel.wifiexplorer.datalayers.model

class DataUsageModel(
    var date:String? = "",
    var monthYear:String? = "",
    var mobileData:String? = "",
    var wifiData:String? = "",
    var totalData:String? = ""
)
