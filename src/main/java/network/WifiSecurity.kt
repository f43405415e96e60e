/*
 * Classifies a network by substring tests on its capabilities text, falling back to "Open" when
 * that text is null or matches no token.
 */
package network

import android.net.wifi.ScanResult

/**
 * Names the security of a scanned network from its capabilities string, e.g. "[WPA2-PSK-CCMP][ESS]".
 */
object WifiSecurity {

    fun label(scanResult: ScanResult): String {
        val capabilities = scanResult.capabilities ?: return "Open"
        // Order matters because the first match wins: a string holding both "WPA2" and "SAE" gives
        // WPA3, and "RSN" is caught here before the plain "WPA" test, which "WPA2" would also
        // pass.
        return when {
            capabilities.contains("EAP") -> "Enterprise"
            capabilities.contains("SAE") -> "WPA3"
            capabilities.contains("WPA2") || capabilities.contains("RSN") -> "WPA2"
            capabilities.contains("WPA") -> "WPA"
            capabilities.contains("WEP") -> "WEP"
            else -> "Open"
        }
    }
}
