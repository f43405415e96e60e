/*
 * Single-method callback that hands the implementer the tapped row's whole ScanWifiModel, not just
 * its index.
 */
package listener

import com.evmerel.wifiexplorer.datalayers.model.ScanWifiModel

/**
 * Reports the scanned network whose row was tapped.
 */
interface ConnectWifiListener {
    fun onConnectClicked(scanWifiModel: ScanWifiModel)
}
